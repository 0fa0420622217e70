/*
 * Encodes and parses the Security Association payload, the outer level of the proposal tree: a
 * 32-bit DOI, a 32-bit situation, then a chain of ProposalPayload entries. decode reads both words
 * and passes the remaining bytes to IsakmpCodec.decodeChain. Each slice goes through
 * ProposalPayload.decode, so one call parses the proposals and their transforms together.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

import com.norvovia.vpn.l2tpipsec.core.util.ByteReader
import com.norvovia.vpn.l2tpipsec.core.util.ByteWriter
import com.norvovia.vpn.l2tpipsec.core.util.ProtocolException

/**
 * Security Association payload (payload type 1). It opens with the Domain of Interpretation and the situation, then chains the proposals.
 */

public class SaPayload(
    public val proposals: List<ProposalPayload>,
    public val doi: Int = 1,
    public val situation: Int = 1,
) : IkePayload() {

    override val type: Int get() = 1

    override fun encodeBody(): ByteArray = ByteWriter(64)
        .i32(doi)
        .i32(situation)
        .bytes(IsakmpCodec.encodeChain(proposals))
        .toByteArray()

    public companion object {
        /** Parses the body of an SA payload, including the chain of proposals it carries. */
        public fun decode(body: ByteArray): SaPayload {
            val reader = ByteReader(body)
            val doi = reader.i32()
            val situation = reader.i32()

            // The chain starts with a proposal payload (type 2), or is empty (type 0).
            val first = if (reader.hasRemaining) 2 else 0
            val proposals = IsakmpCodec
                .decodeChain(body, reader.position, first)
                .map { slice ->
                    if (slice.type != 2) {
                        throw ProtocolException("payload type ${slice.type} inside an SA payload")
                    }

                    ProposalPayload.decode(slice.body)
                }

            return SaPayload(proposals, doi, situation)
        }
    }
}
