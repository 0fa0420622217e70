package com.norvovia.vpn.l2tpipsec.core.util

/** Byte helpers for diagnostics. */
public object Bytes {
    /** Lower-case hex, two digits a byte. */
    public fun toHex(data: ByteArray): String = data.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
