package com.norvovia.vpn.l2tpipsec.core.tunnel

/** What the tunnel asks of the VPN interface once PPP has negotiated its address and DNS. */
data class TunParameters(
    val address: String,
    val prefixLength: Int,
    val mtu: Int,
    val dnsServers: List<String>,
    val blockIpv6: Boolean,
)
