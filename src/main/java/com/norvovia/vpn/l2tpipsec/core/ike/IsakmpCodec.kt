/*
 * Encodes and splits chains of ISAKMP payloads. Each payload is framed by the RFC 2408 generic
 * header: the next payload's type (0 on the last), a reserved byte, and a two-byte length that
 * counts the four header bytes too.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.ByteReader
import com.norvovia.vpn.l2tpipsec.core.util.ByteWriter
import com.norvovia.vpn.l2tpipsec.core.util.ProtocolException

public object IsakmpCodec {
    private const val HEADER = 4

    /** One framed payload of a chain: its type and its body. */
    public class Slice(public val type: Int, public val body: ByteArray)

    public fun encodeChain(payloads: List<IkePayload>): ByteArray {
        val writer = ByteWriter(64)
        payloads.forEachIndexed { index, payload ->
            val body = payload.encodeBody()
            if (body.size + HEADER > 0xffff) throw ProtocolException("payload of ${body.size} bytes is too long")
            writer.u8(if (index + 1 < payloads.size) payloads[index + 1].type else 0)
                .u8(0)
                .u16(body.size + HEADER)
                .bytes(body)
        }
        return writer.toByteArray()
    }

    /**
     * Splits the chain that starts at [offset] and whose first payload has [firstType]; each header
     * names the type of the payload after it. A length shorter than the header, or one that runs
     * past the data, is refused.
     */
    public fun decodeChain(data: ByteArray, offset: Int, firstType: Int): List<Slice> {
        val reader = ByteReader(data)
        reader.skip(offset)
        val slices = ArrayList<Slice>()
        var type = firstType
        while (type != 0) {
            val next = reader.u8()
            reader.skip(1)
            val length = reader.u16()
            if (length < HEADER) throw ProtocolException("payload length $length is shorter than its header")
            slices += Slice(type, reader.bytes(length - HEADER))
            type = next
        }
        return slices
    }
}
