package com.norvovia.vpn.l2tpipsec.core.tunnel

import com.norvovia.vpn.l2tpipsec.core.crypto.DhGroup
import com.norvovia.vpn.l2tpipsec.core.crypto.EspEncryption
import com.norvovia.vpn.l2tpipsec.core.crypto.EspIntegrity

/** Phase 2 (IPsec/ESP) policy. Default lifetime 1 h (3600 s), overridable. */
data class Phase2Proposal(
    val encryption: EspEncryption = EspEncryption.ESP_AES_CBC_256,
    val integrity: EspIntegrity = EspIntegrity.HMAC_SHA2_256_128,
    val pfsGroup: DhGroup? = null, // null = no PFS
    val lifetimeSeconds: Int = 3600,
)
