package com.norvovia.vpn.l2tpipsec.core.crypto

/** ESP integrity: authentication algorithm attribute (RFC 2407 / IANA) and ICV length. */
enum class EspIntegrity(val authAlgorithm: Int, val icvBytes: Int) {
    HMAC_MD5_96(1, 12),
    HMAC_SHA1_96(2, 12),
    HMAC_SHA2_256_128(5, 16),
}
