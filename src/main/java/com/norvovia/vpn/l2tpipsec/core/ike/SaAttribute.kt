/*
 * One SA attribute of a transform (RFC 2408 section 3.3). With the AF bit set it is TV: the type
 * and a two-byte value. Otherwise it is TLV: the type, a two-byte length and that many value bytes,
 * as life durations of four bytes use.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.ByteReader
import com.norvovia.vpn.l2tpipsec.core.util.ByteWriter

public class SaAttribute(
    public val type: Int,
    public val value: ByteArray,
    public val basic: Boolean = value.size == 2,
) {
    public constructor(type: Int, intValue: Int) : this(
        type,
        if (intValue in 0..0xffff) ByteWriter(2).u16(intValue).toByteArray() else ByteWriter(4).i32(intValue).toByteArray(),
    )

    /** The value as an unsigned number, or null when it is longer than four bytes. */
    public val intValue: Int?
        get() = if (value.size > 4) null else value.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xff) }

    public companion object {
        private const val AF = 0x8000

        public fun encodeAll(attributes: List<SaAttribute>): ByteArray {
            val writer = ByteWriter(8 * attributes.size)
            for (attribute in attributes) {
                if (attribute.basic) {
                    writer.u16(AF or attribute.type).bytes(attribute.value)
                } else {
                    writer.u16(attribute.type).u16(attribute.value.size).bytes(attribute.value)
                }
            }
            return writer.toByteArray()
        }

        /** Reads attributes until the reader is exhausted. */
        public fun decodeAll(reader: ByteReader): List<SaAttribute> {
            val attributes = ArrayList<SaAttribute>()
            while (reader.hasRemaining) {
                val header = reader.u16()
                attributes += if (header and AF != 0) {
                    SaAttribute(header and AF.inv(), reader.bytes(2), true)
                } else {
                    SaAttribute(header, reader.bytes(reader.u16()), false)
                }
            }
            return attributes
        }
    }
}
