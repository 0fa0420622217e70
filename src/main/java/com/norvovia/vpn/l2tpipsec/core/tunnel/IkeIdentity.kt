package com.norvovia.vpn.l2tpipsec.core.tunnel

/** Phase 1 identity configuration. */
data class IkeIdentity(
    val type: IkeIdentityType = IkeIdentityType.AUTO_IPV4,
    val value: String = "",
)
