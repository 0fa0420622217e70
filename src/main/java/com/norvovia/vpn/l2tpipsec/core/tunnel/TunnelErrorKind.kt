package com.norvovia.vpn.l2tpipsec.core.tunnel

/** Why a tunnel failed; the name is shown to the user. */
enum class TunnelErrorKind { CONFIGURATION, NETWORK, TIMEOUT, IKE_AUTH, IKE_NEGOTIATION, L2TP, PPP_AUTH, PPP, TUN, PROTOCOL, INTERNAL }
