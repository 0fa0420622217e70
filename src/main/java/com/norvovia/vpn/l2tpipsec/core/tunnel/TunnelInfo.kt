package com.norvovia.vpn.l2tpipsec.core.tunnel

/** The connection as it came up: the addresses PPP assigned and the MTU in use. */
data class TunnelInfo(val localAddress: String, val dnsServers: List<String>, val mtu: Int)
