/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** One m-line: a sender, a receiver with its remote track, and the direction offered for it. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
        }
    }

    private final MediaStreamTrack.MediaType type;
    private final RtpSender sender = new RtpSender();
    private final RtpReceiver receiver;
    RtpTransceiverDirection direction;
    /** Whether onTrack already announced the receiver. */
    boolean announced;

    RtpTransceiver(MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, String remoteId) {
        this.type = type;
        this.direction = direction;
        receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            ? new VideoTrack(remoteId) : new AudioTrack(remoteId));
    }

    public MediaStreamTrack.MediaType getMediaType() { return type; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }

    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
