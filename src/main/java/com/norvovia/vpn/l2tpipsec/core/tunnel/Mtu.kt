/*
 * Works out the inner packet size for ESP over UDP by removing one layer at a time. espBudget
 * removes the outer IPv4 and UDP headers, maxEspPayload removes the ESP overhead and rounds down
 * to whole blocks, and tunnelMtu removes the L2TP, UDP and PPP headers before clamping.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

import com.norvovia.vpn.l2tpipsec.core.crypto.EspEncryption
import com.norvovia.vpn.l2tpipsec.core.crypto.EspIntegrity

/**
 * MTU arithmetic for the UDP-encapsulated ESP data plane.
 *
 * From the outside in, an outer packet carries: IPv4 header (20), UDP header (8),
 * ESP header (8), IV, padded ciphertext with its 2-byte trailer, and the ICV. Inside
 * the plaintext sit the L2TP data header (8), inner UDP header (8) and PPP header (4).
 */
object Mtu {

    /** Default path MTU of the underlay. */
    const val DEFAULT_PATH_MTU = 1500

    const val IPV4_HEADER = 20
    const val UDP_HEADER = 8
    const val L2TP_DATA_HEADER = 8
    const val INNER_UDP_HEADER = 8
    const val PPP_HEADER = 4

    /** Floor below which the tunnel MTU is never advertised. */
    const val MINIMUM_MTU = 576

    /**
     * Bytes available to the ESP datagram (ESP header + IV + ciphertext + ICV) per
     * outer packet.
     */
    fun espBudget(pathMtu: Int): Int = pathMtu - IPV4_HEADER - UDP_HEADER

    /**
     * Largest plaintext payload that fits the [espBudget] once padded to whole cipher
     * blocks. The +8 is the ESP header (SPI 4 + seq 4).
     */
    fun maxEspPayload(espBudget: Int, encryption: EspEncryption, integrity: EspIntegrity): Int {
        // The IV is counted as exactly one cipher block long.
        val fixedOverhead = encryption.blockBytes + 8 + integrity.icvBytes // hdr + IV + ICV
        val cipherSpace = espBudget - fixedOverhead
        // Ciphertext occupies a whole number of cipher blocks.
        val ciphertext = (cipherSpace / encryption.blockBytes) * encryption.blockBytes
        val plaintext = ciphertext - 2 // minus padding-length + next-header trailer bytes
        return plaintext.coerceAtLeast(0)
    }

    /**
     * The MTU to advertise on the VPN side: the largest inner packet that fits
     * [pathMtu] over ESP, capped by [configuredCeiling] and never below [MINIMUM_MTU].
     */
    fun tunnelMtu(
        pathMtu: Int,
        encryption: EspEncryption,
        integrity: EspIntegrity,
        configuredCeiling: Int,
    ): Int {
        val espPayload = maxEspPayload(espBudget(pathMtu), encryption, integrity)
        val computed = espPayload -
            L2TP_DATA_HEADER -
            INNER_UDP_HEADER -
            PPP_HEADER
        // Continuing the example, 1422 minus 20 gives 1402. The floor is applied last, so a
        // ceiling below 576 still gives 576.
        return computed
            .coerceAtMost(configuredCeiling)
            .coerceAtLeast(MINIMUM_MTU)
    }
}
