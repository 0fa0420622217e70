package com.norvovia.vpn.l2tpipsec.core.tunnel

/** The tunnel's progress, in the order a connection goes through it. */
enum class TunnelState { IDLE, CONNECTING, IKE_PHASE1, IKE_PHASE2, L2TP, PPP, CONNECTED, DISCONNECTED, FAILED }
