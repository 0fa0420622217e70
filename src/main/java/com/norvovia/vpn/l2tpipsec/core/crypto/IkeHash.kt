package com.norvovia.vpn.l2tpipsec.core.crypto

/** Phase 1 hash algorithm attribute values (RFC 2409 / IANA). */
enum class IkeHash(val attributeValue: Int) {
    MD5(1),
    SHA1(2),
    SHA2_256(4),
}
