/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

/** The GL context shared by renderers and video codecs; here there is no GL. */
public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return context; }
            public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
