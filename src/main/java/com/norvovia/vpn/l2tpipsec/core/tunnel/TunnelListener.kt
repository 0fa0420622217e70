/*
 * Defines the callbacks a tunnel reports its state, connection info, statistics, failures and
 * shutdown through; each has an empty default body, so implementers override only the events they
 * need.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

/**
 * Receives tunnel notifications. Every callback does nothing by default.
 */
public interface TunnelListener {

    /** The tunnel's observable state changed. */
    public fun onStateChanged(state: TunnelState, detail: String?) {}

    /** The tunnel is up; [info] describes the connection. */
    public fun onConnected(info: TunnelInfo) {}

    /** Health/stat update. */
    public fun onStats(stats: TunnelStats) {}

    /** The tunnel failed; [kind] classifies the cause and [message] is diagnostic. */
    public fun onFailed(kind: TunnelErrorKind, message: String, cause: Throwable?) {}

    /** The tunnel has stopped. */
    public fun onDisconnected() {}

    /**
     * An anonymous object with no overrides is a full implementation, because every method already
     * has an empty default body.
     */
    public companion object {
        /** A listener that ignores every callback — handy as a default. */
        public val NONE: TunnelListener = object : TunnelListener {}
    }
}
