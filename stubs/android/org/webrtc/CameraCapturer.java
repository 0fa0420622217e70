/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import android.content.Context;

/** A camera capturer that records its state: initialised, capturing, stopped, disposed. */
class CameraCapturer implements CameraVideoCapturer {
    final String deviceName;
    CapturerObserver observer;
    boolean capturing, disposed;

    CameraCapturer(String deviceName) { this.deviceName = deviceName; }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) throw new IllegalStateException("CameraCapturer must be initialized");
        capturing = true;
    }

    public void stopCapture() throws InterruptedException { capturing = false; }

    public void dispose() { capturing = false; disposed = true; }
}
