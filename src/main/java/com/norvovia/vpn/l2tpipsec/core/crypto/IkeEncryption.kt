package com.norvovia.vpn.l2tpipsec.core.crypto

/** Phase 1 ciphers: encryption algorithm attribute value (RFC 2409 / IANA) and key size. */
enum class IkeEncryption(val attributeValue: Int, val keyBits: Int) {
    DES3_CBC(5, 192),
    AES_CBC_128(7, 128),
    AES_CBC_256(7, 256),
}
