package com.norvovia.vpn.l2tpipsec.core.tunnel

import com.norvovia.vpn.l2tpipsec.core.crypto.DhGroup
import com.norvovia.vpn.l2tpipsec.core.crypto.IkeEncryption
import com.norvovia.vpn.l2tpipsec.core.crypto.IkeHash

/** Phase 1 (ISAKMP/IKE SA) policy. Default lifetime 3 h (10800 s), overridable. */
data class Phase1Proposal(
    val encryption: IkeEncryption = IkeEncryption.AES_CBC_256,
    val hash: IkeHash = IkeHash.SHA2_256,
    val dhGroup: DhGroup = DhGroup.MODP_2048,
    val lifetimeSeconds: Int = 10800,
)
