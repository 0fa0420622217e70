/*
 * The base of every ISAKMP payload: a type number and a body. The generic header (next type,
 * reserved byte, length) is not part of the body; IsakmpCodec adds and strips it.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

public abstract class IkePayload {
    /** The payload type number (RFC 2408 section 3.1). */
    public abstract val type: Int

    /** The payload's body, without the generic header. */
    public abstract fun encodeBody(): ByteArray
}
