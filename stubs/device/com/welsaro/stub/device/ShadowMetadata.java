/*
 * Stand-in, host side: Robolectric's MediaMetadataRetriever knows no durations. For a file it
 * reads the duration from the MP4 movie header (moov/mvhd: time scale and duration), as the
 * platform's extractor does for an M4A recording. Listed in robolectric.properties.
 */
package com.welsaro.stub.device;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowMetadata extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            long duration = duration(ByteBuffer.wrap(Files.readAllBytes(Path.of(path))), 0, Files.size(Path.of(path)));
            if (duration >= 0) addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        } catch (IOException | RuntimeException unreadable) {
            // Not an MP4 file: no duration, as on a phone.
        }
        super.setDataSource(path);
    }

    /** Milliseconds from the first mvhd box inside moov between from and to, or -1. */
    private static long duration(ByteBuffer data, long from, long to) {
        while (from + 8 <= to) {
            long size = Integer.toUnsignedLong(data.getInt((int) from)), header = 8;
            String type = new String(new byte[] {data.get((int) from + 4), data.get((int) from + 5), data.get((int) from + 6), data.get((int) from + 7)});
            if (size == 1) { size = data.getLong((int) from + 8); header = 16; }
            else if (size == 0) size = to - from;
            if (size < header || from + size > to) return -1;
            if (type.equals("moov")) return duration(data, from + header, from + size);
            if (type.equals("mvhd")) {
                int at = (int) (from + header), version = data.get(at);
                long scale = Integer.toUnsignedLong(data.getInt(at + (version == 1 ? 20 : 12)));
                long length = version == 1 ? data.getLong(at + 24) : Integer.toUnsignedLong(data.getInt(at + 16));
                return scale == 0 ? -1 : length * 1000 / scale;
            }
            from += size;
        }
        return -1;
    }
}
