/*
 * Runs a mesh of WebRTC peer connections, one per remote participant id, all sharing one local
 * audio track and one optional video track. The public entry points queue their work on one
 * single-thread executor, so the peer map, the tracks and the negotiation flags are only changed
 * on that thread. Each SDP step blocks that thread on an Sdp latch until its callback arrives.
 * Offers, answers, ICE candidates and status texts go out through Events, which also learns of
 * remote video tracks. finish must be the last call: it sets closed, then disposes peers, tracks,
 * factory, audio device and EGL on the executor before shutting it down.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeMeetingRtc implements AutoCloseable {
  /**
   * Host-side callbacks: send carries signaling to the peer with the given id, and state with an
   * empty id is used for meeting-wide messages.
   */
  interface Events {
    void send(String to, String type, String payload);
    void state(String id, String text);
    void video(String id, String name, VideoTrack track);
  }
  /**
   * Per-remote state: pending holds candidates until remote is set by a remote description, and
   * renegotiate records an offer that had to be deferred.
   */
  private static final class Peer {
    String id, name;
    PeerConnection pc;
    RtpSender audio, video;
    final List<IceCandidate> pending = new ArrayList<>();
    boolean remote, renegotiate;
  }
  /**
   * One-shot bridge from an asynchronous SdpObserver callback to a blocking wait; a fresh instance
   * is needed per operation because the latch only counts down once.
   */
  private final class Sdp implements SdpObserver {
    final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    SessionDescription description;
    String error;
    public void onCreateSuccess(SessionDescription value) { description = value; done.countDown(); }
    public void onSetSuccess() { done.countDown(); }
    public void onCreateFailure(String value) { error = value; done.countDown(); }
    public void onSetFailure(String value) { error = value; done.countDown(); }
    // Waits up to 12 seconds for the callback, giving up early once the meeting is closed.
    void await() {
      try {
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(12);
        while (!done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
          if (closed || System.nanoTime() > deadline) throw new IllegalStateException("SDP negotiation ended");
        }
        if (error != null) throw new IllegalStateException("SDP negotiation failed");
      } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IllegalStateException("Meeting closed"); }
    }
  }
  /**
   * Guarded by the class lock so PeerConnectionFactory.initialize runs once per process even when
   * several meetings are created.
   */
  private static boolean initialized;
  private final ExecutorService serial = Executors.newSingleThreadExecutor();
  final EglBase egl = EglBase.create();
  private final Map<String, Peer> peers = new HashMap<>();
  private final List<PeerConnection.IceServer> ice = new ArrayList<>();
  private final Events events;
  private final JavaAudioDeviceModule audioDevice;
  private final PeerConnectionFactory factory;
  private final String self;
  private AudioSource audioSource;
  /**
   * Volatile because microphone(false) and finish read it on the caller thread while executor jobs
   * assign it.
   */
  private volatile AudioTrack audio;
  private VideoTrack video;
  /**
   * Read by WebRTC callback threads and by queued jobs, so a finish on another thread is seen by
   * both.
   */
  private volatile boolean closed;

  PeerConnectionFactory factory() { return factory; }

  NativeMeetingRtc(Context context, JSONArray iceServers, String self, Events events) throws Exception {
    this.events = events;
    this.self = self;
    synchronized (NativeMeetingRtc.class) {
      if (!initialized) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        initialized = true;
      }
    }
    audioDevice = JavaAudioDeviceModule.builder(context.getApplicationContext()).setSampleRate(48_000).setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
      public void onWebRtcAudioRecordInitError(String message) { events.state("", "麦克风初始化失败，请重新开启"); }
      public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode code, String message) { events.state("", "麦克风启动失败，请重新开启"); }
      public void onWebRtcAudioRecordError(String message) { events.state("", "麦克风连接中断，请重新开启"); }
    }).createAudioDeviceModule();
    // Capture starts muted; only microphone(true) unmutes it.
    audioDevice.setMicrophoneMute(true);
    // Encoder and decoder share the EGL context also exposed to callers through egl, so rendered
    // and encoded frames use the same context.
    factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDevice).setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
    for (int i = 0; i < iceServers.length(); i++) {
      JSONObject value = iceServers.getJSONObject(i);
      // The urls field may be a JSON array or a single string, so both forms are accepted;
      // username and credential fall back to optString defaults when absent.
      JSONArray raw = value.optJSONArray("urls");
      List<String> urls = new ArrayList<>();
      if (raw == null) urls.add(value.getString("urls"));
      else for (int j = 0; j < raw.length(); j++) urls.add(raw.getString(j));
      ice.add(PeerConnection.IceServer.builder(urls).setUsername(value.optString("username")).setPassword(value.optString("credential")).createIceServer());
    }
  }

  /**
   * Jobs are dropped once closed, and checked again when they run, so work queued just before
   * finish does nothing. Any exception becomes a meeting-wide failure text, and rejection after
   * shutdown is ignored.
   */
  private void job(Runnable task) {
    if (closed) return;
    try { serial.execute(() -> { if (closed) return; try { task.run(); } catch (Exception error) { if (!closed) events.state("", "连接失败，请重新加入会议"); } }); }
    catch (RejectedExecutionException ignored) {}
  }
  /**
   * Returns the existing peer for a known id, so the name passed later is ignored; a new peer is
   * stored only after its connection was created.
   */
  private Peer add(String id, String name) {
    Peer old = peers.get(id);
    if (old != null) return old;
    Peer peer = new Peer(); peer.id = id; peer.name = name;
    PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(ice); configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    peer.pc = factory.createPeerConnection(configuration, new PeerConnection.Observer() { public void onSignalingChange(PeerConnection.SignalingState value) {} public void onIceConnectionChange(PeerConnection.IceConnectionState value) {} public void onIceConnectionReceivingChange(boolean value) {} public void onIceGatheringChange(PeerConnection.IceGatheringState value) {}
      // Incoming data channels are closed and disposed at once; local candidates are forwarded as
      // ice messages, and a send failure is reported for that peer only.
      public void onIceCandidate(IceCandidate value) { if (closed) return; try { events.send(id, "ice", MainActivity.obj("candidate", value.sdp, "sdpMid", value.sdpMid, "sdpMLineIndex", value.sdpMLineIndex).toString()); } catch (Exception error) { events.state(id, "信令发送失败"); } } public void onIceCandidatesRemoved(IceCandidate[] value) {} public void onAddStream(MediaStream stream) {} public void onRemoveStream(MediaStream stream) {} public void onDataChannel(DataChannel value) { value.close(); value.dispose(); } public void onRenegotiationNeeded() {}
      public void onConnectionChange(PeerConnection.PeerConnectionState state) { if (!closed) events.state(id, state == PeerConnection.PeerConnectionState.CONNECTED ? "已连接" : state == PeerConnection.PeerConnectionState.FAILED ? "连接失败，请重新加入" : "连接中"); }
      // Both onAddTrack and onTrack report video, so the host may see the same remote track more
      // than once.
      public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { if (receiver.track() instanceof VideoTrack) events.video(id, name, (VideoTrack) receiver.track()); }
      public void onTrack(RtpTransceiver transceiver) { if (transceiver.getReceiver().track() instanceof VideoTrack) events.video(id, name, (VideoTrack) transceiver.getReceiver().track()); } });
    if (peer.pc == null) throw new IllegalStateException("Cannot create peer");
    peers.put(id, peer);
    return peer;
  }
  /**
   * The offerer adds one audio and one video transceiver only when none exist; every transceiver
   * then gets its sender recorded and its direction refreshed. Example: with the microphone off,
   * audio becomes RECV_ONLY while video stays SEND_RECV.
   */
  private void tracks(Peer peer, boolean offerer) {
    if (offerer && peer.pc.getTransceivers().isEmpty()) {
      peer.pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpTransceiver.RtpTransceiverInit(audio == null ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.SEND_RECV, java.util.Collections.singletonList("qynote")));
      peer.pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, java.util.Collections.singletonList("qynote")));
    }
    for (RtpTransceiver transceiver : peer.pc.getTransceivers()) {
      RtpSender sender = transceiver.getSender(); sender.setStreams(java.util.Collections.singletonList("qynote"));
      if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
        peer.audio = sender;
        transceiver.setDirection(audio == null ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
      }
      else if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) { peer.video = sender; transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV); }
    }
  }
  /**
   * Attaches the current tracks without handing ownership to the sender, since this class disposes
   * them itself.
   */
  private void bind(Peer peer) { if (peer.audio != null) peer.audio.setTrack(audio, false); if (peer.video != null) peer.video.setTrack(video, false); }
  /**
   * Creates an offer or answer, applies it locally, attaches the tracks and sends it; each await
   * throws on failure, which job turns into a failure message.
   */
  private void local(Peer peer, boolean offer) {
    Sdp created = new Sdp();
    if (offer) peer.pc.createOffer(created, new MediaConstraints()); else peer.pc.createAnswer(created, new MediaConstraints());
    created.await();
    Sdp local = new Sdp();
    peer.pc.setLocalDescription(local, created.description);
    local.await();
    bind(peer);
    try { events.send(peer.id, offer ? "offer" : "answer", MainActivity.obj("type", offer ? "offer" : "answer", "sdp", created.description.description).toString()); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }
  private void negotiate(Peer peer) {
    // Offering is only possible once a remote description exists and signaling is stable;
    // otherwise the flag defers it until signal finishes the pending exchange.
    if (peer.pc.getRemoteDescription() == null || peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) { peer.renegotiate = true; return; }
    peer.renegotiate = false; local(peer, true);
  }

  void offer(String id, String name) { job(() -> { Peer peer = add(id, name); tracks(peer, true); local(peer, true); }); }
  void signal(String type, JSONObject data) { job(() -> {
    try {
      // The message carries the sender id, an optional name and its payload as a JSON string.
      String id = data.getString("id"), name = data.optString("name"); Peer peer = add(id, name); JSONObject value = new JSONObject(data.getString("payload"));
      if (type.equals("ice")) {
        IceCandidate candidate = new IceCandidate(value.optString("sdpMid"), value.optInt("sdpMLineIndex"), value.getString("candidate"));
        // Candidates arriving before the remote description are queued.
        if (peer.remote) peer.pc.addIceCandidate(candidate); else { if (peer.pending.size() >= 128) throw new IllegalStateException("ICE queue full"); peer.pending.add(candidate); }
        return;
      }
      // Answers are dropped unless a local offer is waiting, so stray or repeated answers change
      // nothing.
      if (type.equals("answer") && peer.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return;
      // Offer collision: the side with the lower id keeps its offer, the other rolls back.
      if (type.equals("offer") && peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
        // Example: self "a" receiving from "b" compares below zero, so this side ignores the
        // offer; "b" receiving from "a" rolls back and answers.
        if (self.compareTo(id) < 0) return;
        // Senders are detached before the rollback, and bind or local reattaches them afterwards.
        if (peer.video != null) peer.video.setTrack(null, false);
        if (peer.audio != null) peer.audio.setTrack(null, false);
        Sdp rollback = new Sdp(); peer.pc.setLocalDescription(rollback, new SessionDescription(SessionDescription.Type.ROLLBACK, "")); rollback.await();
      }
      Sdp remote = new Sdp();
      peer.pc.setRemoteDescription(remote, new SessionDescription(type.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, value.getString("sdp"))); remote.await();
      peer.remote = true;
      // As answerer, directions and senders are set on the transceivers that the remote offer
      // created.
      if (type.equals("offer")) tracks(peer, false);
      // Queued candidates can only be added now that the remote description is set.
      for (IceCandidate candidate : peer.pending) peer.pc.addIceCandidate(candidate); peer.pending.clear();
      if (type.equals("offer")) local(peer, false); else bind(peer);
      // Performs an offer that microphone deferred while this exchange was in flight.
      if (peer.renegotiate) negotiate(peer);
    } catch (Exception error) { throw new IllegalStateException(error); }
  }); }
  void microphone(boolean enabled) {
    // Muting happens at once on the caller thread, so audio stops without waiting for queued jobs.
    if (!enabled) { audioDevice.setMicrophoneMute(true); if (audio != null) audio.setEnabled(false); }
    job(() -> {
      if (enabled) {
        // The audio track is created lazily on first enable and reused until disabled.
        if (audio == null) { audioSource = factory.createAudioSource(new MediaConstraints()); audio = factory.createAudioTrack("audio", audioSource); }
        audioDevice.setMicrophoneMute(false); audio.setEnabled(true);
      } else {
        // Senders drop the track before it and its source are disposed.
        for (Peer peer : peers.values()) if (peer.audio != null) peer.audio.setTrack(null, false);
        if (audio != null) { audio.dispose(); audio = null; }
        if (audioSource != null) { audioSource.dispose(); audioSource = null; }
      }
      // Every peer is renegotiated so the audio direction switches between SEND_RECV and
      // RECV_ONLY.
      for (Peer peer : peers.values()) { tracks(peer, false); negotiate(peer); }
    }); }
  /**
   * setTrack returns false when a sender rejects the new track, which is reported as a
   * meeting-wide message.
   */
  void video(VideoTrack value) { job(() -> { video = value; for (Peer peer : peers.values()) if (peer.video != null && !peer.video.setTrack(value, false)) events.state("", "视频切换失败"); }); }
  /**
   * Unknown ids are ignored; the connection is closed before it is disposed.
   */
  void remove(String id) { job(() -> { Peer peer = peers.remove(id); if (peer != null) { peer.pc.close(); peer.pc.dispose(); } }); }
  /**
   * Runs the callback after all earlier queued jobs; nothing runs once closed.
   */
  void release(Runnable done) { if (closed) return; try { serial.execute(done); } catch (RejectedExecutionException ignored) {} }
  void finish(Runnable done) {
    // Audio is muted and disabled on the caller thread before closed is set, so later job calls
    // are dropped.
    if (closed) return; audioDevice.setMicrophoneMute(true); if (audio != null) audio.setEnabled(false); closed = true;
    serial.execute(() -> {
      for (Peer peer : peers.values()) { peer.pc.close(); peer.pc.dispose(); }
      // done runs before the factory, audio device and EGL are released, so callers can still free
      // objects that depend on them.
      peers.clear(); if (audio != null) audio.dispose(); if (audioSource != null) audioSource.dispose(); done.run(); factory.dispose(); audioDevice.release(); egl.release();
    });
    // Shutdown comes after the cleanup task was queued, so that task still runs while any later
    // submission is rejected.
    serial.shutdown();
  }
  /**
   * Closing is finish with an empty callback.
   */
  @Override public void close() { finish(() -> {}); }
}
