/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;

/** Makes peer connections, sources and tracks; initialize must run once per process first. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private boolean disposed;

    public static final class InitializationOptions {
        final android.content.Context context;

        private InitializationOptions(android.content.Context context) { this.context = context; }

        public static Builder builder(android.content.Context context) { return new Builder(context); }

        public static final class Builder {
            private final android.content.Context context;

            Builder(android.content.Context context) { this.context = context; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    public static final class Builder {
        AudioDeviceModule audioDeviceModule;
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        public Builder setAudioDeviceModule(AudioDeviceModule module) { audioDeviceModule = module; return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { encoderFactory = factory; return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { decoderFactory = factory; return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    /** Null once the factory is disposed, as the real factory answers then. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public void dispose() { disposed = true; }
}
