/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Keeps the consent result and the projection callback; no screen content is captured. */
public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
    final Intent permission;
    final MediaProjection.Callback callback;
    CapturerObserver observer;
    boolean capturing, disposed;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permission = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) throw new IllegalStateException("ScreenCapturerAndroid must be initialized");
        capturing = true;
    }

    public void stopCapture() { capturing = false; }

    public void dispose() { capturing = false; disposed = true; }
}
