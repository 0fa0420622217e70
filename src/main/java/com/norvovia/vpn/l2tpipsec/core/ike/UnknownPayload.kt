/*
 * Holds any payload type that has no dedicated class and encodes its body back exactly as it was
 * received; toString prints that body as hex.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.Bytes

/**
 * A payload we do not understand.
 *
 * The body is kept verbatim.
 */

public class UnknownPayload(
    override val type: Int,
    public val data: ByteArray,
) : IkePayload() {

    override fun encodeBody(): ByteArray = data

    override fun toString(): String = "UnknownPayload(type=$type, data=${Bytes.toHex(data)})"
}
