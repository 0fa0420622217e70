/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media is recorded or played.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setMicrophoneMute(boolean mute);
    void release();
}
