/*
 * Wraps a signature as a payload whose body is the data bytes unchanged.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

/**
 * Signature payload (payload type 9).
 */

public class SignaturePayload(
    public val data: ByteArray,
) : IkePayload() {

    override val type: Int get() = 9

    override fun encodeBody(): ByteArray = data
}
