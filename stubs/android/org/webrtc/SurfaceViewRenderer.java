/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that video tracks feed; it draws nothing here. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink, RendererCommon.RendererEvents {
    boolean initialized, mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { initialized = true; }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { initialized = false; }
}
