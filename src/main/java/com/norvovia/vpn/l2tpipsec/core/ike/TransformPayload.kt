/*
 * Encodes and parses a transform payload, the innermost level of an SA: a number byte, a transform
 * id byte, two reserved zero bytes, then the attribute list encoded and decoded by SaAttribute.
 * The attribute and intAttribute lookups read single parameters back after decode.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.ByteReader
import com.norvovia.vpn.l2tpipsec.core.util.ByteWriter

/**
 * Transform payload (payload type 3). Carries the transform id and a list of attributes (the actual parameters of the transform).
 */

public class TransformPayload(
    public val number: Int,
    public val transformId: Int,
    public val attributes: List<SaAttribute>,
) : IkePayload() {

    override val type: Int get() = 3

    override fun encodeBody(): ByteArray = ByteWriter(32)
        .u8(number)
        .u8(transformId)
        .u16(0) // reserved
        .bytes(SaAttribute.encodeAll(attributes))
        .toByteArray()

    /** Returns the attribute of [attributeType], if present. */
    public fun attribute(attributeType: Int): SaAttribute? = attributes.firstOrNull { it.type == attributeType }

    /** Returns the integer value of the attribute of [attributeType], if present. */
    public fun intAttribute(attributeType: Int): Int? = attribute(attributeType)?.intValue

    public companion object {
        /** Parses the body of a transform payload. */
        public fun decode(body: ByteArray): TransformPayload {
            val reader = ByteReader(body)
            val number = reader.u8()
            val transformId = reader.u8()
            // The two reserved bytes are skipped without being checked, so decode accepts any
            // value in them.
            reader.skip(2)

            return TransformPayload(
                number = number,
                transformId = transformId,
                attributes = SaAttribute.decodeAll(reader),
            )
        }
    }
}
