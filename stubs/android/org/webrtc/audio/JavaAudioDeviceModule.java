/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media is recorded or played:
 * the module keeps its sample rate, its mute state and the error callback a recorder would call.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public static class Builder {
        private final Context context;
        private int sampleRate = 48000;
        private AudioRecordErrorCallback errorCallback;

        Builder(Context context) { this.context = context; }

        public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { errorCallback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(sampleRate, errorCallback); }
    }

    final int sampleRate;
    final AudioRecordErrorCallback errorCallback;
    volatile boolean microphoneMute, released;

    private JavaAudioDeviceModule(int sampleRate, AudioRecordErrorCallback errorCallback) {
        this.sampleRate = sampleRate;
        this.errorCallback = errorCallback;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    @Override public void release() { released = true; }
}
