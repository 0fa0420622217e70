/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
