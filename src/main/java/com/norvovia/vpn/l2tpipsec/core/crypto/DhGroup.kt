package com.norvovia.vpn.l2tpipsec.core.crypto

/** MODP Diffie-Hellman groups by their IANA group number (RFC 2409, RFC 3526). */
enum class DhGroup(val id: Int) {
    MODP_1024(2),
    MODP_1536(5),
    MODP_2048(14),
}
