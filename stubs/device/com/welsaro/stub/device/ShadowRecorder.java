/*
 * Stand-in, host side: the phone's microphone. Robolectric's MediaRecorder writes no file; with
 * the system property "microphone" naming a recorded audio file, a recording that stops leaves
 * those bytes where the recorder writes, as the microphone would have. Without it the recording
 * stays empty. Listed in robolectric.properties.
 */
package com.welsaro.stub.device;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String heard = System.getProperty("microphone");
        if (heard == null || getOutputPath() == null) return;
        try { Files.copy(new File(heard).toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException error) { throw new UncheckedIOException(error); }
    }
}
