/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One connection as text: descriptions carry an m-line per transceiver with its direction, the
 * signaling state moves as in JSEP, the first local description gathers one host candidate, and
 * the connection counts as connected once both descriptions are applied in the stable state and a
 * remote candidate has been added.
 */
public class PeerConnection {
    /**
     * These enums hold only the values this stub uses, while the library's also have the NEW,
     * DISCONNECTED and CLOSED connection states, the provisional-answer signaling states and more.
     */
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum PeerConnectionState { CONNECTED, FAILED }
    public enum IceConnectionState { CONNECTED }
    public enum IceGatheringState { GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local, remote, stableLocal, stableRemote;
    private SignalingState state = SignalingState.STABLE;
    private final long session = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private int version;
    private boolean gathered, connected;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() { return remote; }
    public SignalingState signalingState() { return state; }
    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        if (state == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed");
        RtpTransceiver transceiver = new RtpTransceiver(type, init.direction, "remote-" + transceivers.size());
        transceiver.getSender().setStreams(init.streamIds);
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * The SdpObserver is called synchronously on the caller's thread, where the library calls it
     * later from its own signaling thread.
     */
    public void createOffer(SdpObserver callback, MediaConstraints constraints) {
        if (state == SignalingState.CLOSED) { callback.onCreateFailure("PeerConnection is closed"); return; }
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(null)));
    }

    public void createAnswer(SdpObserver callback, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) { callback.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer."); return; }
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(sections(remote.description))));
    }

    public void setLocalDescription(SdpObserver callback, SessionDescription description) {
        String error = null;
        if (description.type == SessionDescription.Type.ROLLBACK) {
            if (state == SignalingState.HAVE_LOCAL_OFFER) { local = stableLocal; signaling(SignalingState.STABLE); }
            else if (state == SignalingState.HAVE_REMOTE_OFFER) { remote = stableRemote; signaling(SignalingState.STABLE); }
            else error = "Called in wrong state: " + state;
        } else if (description.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE) {
            stableLocal = local; stableRemote = remote; local = description; signaling(SignalingState.HAVE_LOCAL_OFFER);
        } else if (description.type == SessionDescription.Type.ANSWER && state == SignalingState.HAVE_REMOTE_OFFER) {
            local = description; signaling(SignalingState.STABLE);
        } else error = "Failed to set local " + description.type + " sdp: Called in wrong state: " + state;
        if (error != null) { callback.onSetFailure(error); return; }
        callback.onSetSuccess();
        if (description.type != SessionDescription.Type.ROLLBACK && !gathered) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One loopback host candidate on a random port stands in for gathering, and the ICE
            // servers in the configuration are never contacted, unlike the library, which gathers
            // from local interfaces and STUN or TURN servers.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + ThreadLocalRandom.current().nextInt(49152, 65536) + " typ host generation 0"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connect();
    }

    public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
        List<String[]> sections = sections(description.description);
        if (description.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE) {
            stableLocal = local; stableRemote = remote; remote = description;
            // An offer with more m-lines than transceivers adds receive-only transceivers for them.
            for (int index = transceivers.size(); index < sections.size(); index++)
                transceivers.add(new RtpTransceiver(sections.get(index)[0].equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                    : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, "remote-" + index));
            signaling(SignalingState.HAVE_REMOTE_OFFER);
        } else if (description.type == SessionDescription.Type.ANSWER && state == SignalingState.HAVE_LOCAL_OFFER) {
            remote = description; signaling(SignalingState.STABLE);
        } else { callback.onSetFailure("Failed to set remote " + description.type + " sdp: Called in wrong state: " + state); return; }
        callback.onSetSuccess();
        // Each receiver the remote side sends to is announced once.
        for (int index = 0; index < sections.size() && index < transceivers.size(); index++) {
            RtpTransceiver transceiver = transceivers.get(index);
            if (!transceiver.announced && sections.get(index)[1].startsWith("send")) {
                transceiver.announced = true;
                observer.onTrack(transceiver);
            }
        }
        connect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == SignalingState.CLOSED || !candidate.sdp.startsWith("candidate:")) return false;
        remoteCandidates.add(candidate);
        connect();
        return true;
    }

    public void close() {
        if (state == SignalingState.CLOSED) return;
        state = SignalingState.CLOSED;
        for (RtpTransceiver transceiver : transceivers) transceiver.direction = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
    }

    public void dispose() { close(); transceivers.clear(); }

    private void signaling(SignalingState next) {
        state = next;
        observer.onSignalingChange(next);
    }

    private void connect() {
        // The connection is declared connected from the signaling state and the stored candidates
        // alone, with no connectivity check, so FAILED is never reported, while the library
        // reports it when ICE checks fail.
        if (connected || state != SignalingState.STABLE || local == null || remote == null || remoteCandidates.isEmpty()) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The description of the transceivers; an answer takes each direction against the offer's. */
    private String describe(List<String[]> offered) {
        // The text carries only m-lines, mid, direction and msid, while the library's descriptions
        // also hold ICE credentials, DTLS fingerprints and codec lists.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int index = 0; index < transceivers.size(); index++) {
            RtpTransceiver transceiver = transceivers.get(index);
            boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            boolean send = transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            boolean receive = transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            if (offered != null) {
                if (index >= offered.size()) break;
                String theirs = offered.get(index)[1];
                send &= theirs.equals("sendrecv") || theirs.equals("recvonly");
                receive &= theirs.startsWith("send");
            }
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(index).append("\r\na=")
                .append(send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive").append("\r\n");
            for (String stream : transceiver.getSender().streams)
                sdp.append("a=msid:").append(stream).append(' ').append(video ? "video" : "audio").append(index).append("\r\n");
        }
        return sdp.toString();
    }

    /** The m-lines of a description as {media, direction}. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new String[] {line.substring(2).split(" ", 2)[0], "sendrecv"});
            else if (!sections.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)"))
                sections.get(sections.size() - 1)[1] = line.substring(2);
        }
        return sections;
    }
}
