package com.norvovia.vpn.l2tpipsec.core.tunnel

/** Typed failure carrying a specified [TunnelErrorKind]. */
class TunnelException(val kind: TunnelErrorKind, message: String, cause: Throwable? = null) : Exception(message, cause)
