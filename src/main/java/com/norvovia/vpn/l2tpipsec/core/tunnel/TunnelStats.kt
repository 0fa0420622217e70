package com.norvovia.vpn.l2tpipsec.core.tunnel

/** Traffic counters of a running tunnel. */
data class TunnelStats(val bytesIn: Long, val bytesOut: Long, val packetsIn: Long, val packetsOut: Long)
