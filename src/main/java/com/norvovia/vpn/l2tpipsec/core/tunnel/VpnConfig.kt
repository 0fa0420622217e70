package com.norvovia.vpn.l2tpipsec.core.tunnel

/** One L2TP/IPsec connection: the peer (an IPv4 literal), its secrets and the negotiation policy. */
data class VpnConfig(
    val host: String,
    val preSharedKey: String,
    val username: String,
    val password: String,
    val pppAuthProtocols: List<PppAuthProtocol> = listOf(PppAuthProtocol.MSCHAP_V2, PppAuthProtocol.CHAP_MD5),
    val phase1: Phase1Proposal = Phase1Proposal(),
    val phase2: Phase2Proposal = Phase2Proposal(),
    val exchangeMode: IkeExchangeMode = IkeExchangeMode.MAIN,
    val localIdentity: IkeIdentity = IkeIdentity(),
    val mtuCeiling: Int = Mtu.DEFAULT_PATH_MTU,
    val connectTimeoutMs: Long = 30_000,
)
