/*
 * Wraps a vendor ID as a payload whose body is the data bytes unchanged.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

/**
 * Vendor ID payload (payload type 13).
 */

public class VendorIdPayload(
    public val data: ByteArray,
) : IkePayload() {

    override val type: Int get() = 13

    override fun encodeBody(): ByteArray = data
}
