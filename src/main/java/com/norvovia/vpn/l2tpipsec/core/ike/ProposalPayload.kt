/*
 * Encodes and parses a proposal payload, the middle level of an SA: SaPayload chains proposals,
 * and each proposal chains TransformPayload entries. encodeBody writes number, protocol id, SPI
 * length and transform count as single bytes, then the SPI and the transform chain built by
 * IsakmpCodec.encodeChain. decode reads the same header and hands the rest of the body to
 * IsakmpCodec.decodeChain. It then checks both the type and the count of the slices that come
 * back.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.ByteReader
import com.norvovia.vpn.l2tpipsec.core.util.ByteWriter
import com.norvovia.vpn.l2tpipsec.core.util.ProtocolException

/**
 * Proposal payload (payload type 2). Carries one proposal: a protocol id (ISAKMP, ESP, ...), the SPI size and the SPI itself, and the chain of
 * transforms.
 */

public class ProposalPayload(
    public val number: Int,
    public val protocolId: Int,
    public val spi: ByteArray,
    public val transforms: List<TransformPayload>,
) : IkePayload() {

    override val type: Int get() = 2

    /**
     * SPI length and transform count come from the fields themselves, so an encoded header always
     * matches the bytes that follow it.
     */
    override fun encodeBody(): ByteArray = ByteWriter(48)
        .u8(number)
        .u8(protocolId)
        .u8(spi.size)
        .u8(transforms.size)
        .bytes(spi)
        .bytes(IsakmpCodec.encodeChain(transforms))
        .toByteArray()

    public companion object {
        /** Parses the body of a proposal payload. */
        public fun decode(body: ByteArray): ProposalPayload {
            val reader = ByteReader(body)
            val number = reader.u8()
            val protocolId = reader.u8()
            val spiSize = reader.u8()
            val transformCount = reader.u8()
            val spi = reader.bytes(spiSize)

            // The chain starts with a transform payload (type 3), or is empty (type 0).
            val first = if (transformCount > 0) 3 else 0
            // Chain decoding resumes at the reader's position, just past the four header bytes and
            // the SPI; with a four-byte SPI the chain starts at offset 8.
            val transforms = IsakmpCodec
                .decodeChain(body, reader.position, first)
                .map { slice ->
                    if (slice.type != 3) {
                        throw ProtocolException("payload type ${slice.type} inside a proposal payload")
                    }

                    TransformPayload.decode(slice.body)
                }

            // A transform count that disagrees with the chain is a malformed message.
            if (transforms.size != transformCount) {
                throw ProtocolException(
                    "proposal announces $transformCount transforms, chain has ${transforms.size}"
                )
            }

            return ProposalPayload(number, protocolId, spi, transforms)
        }
    }
}
