/*
 * Reads big-endian integers and byte runs from an array, moving a cursor forward; reading past the
 * end throws ProtocolException, so a truncated message never yields a partial value.
 */
package com.norvovia.vpn.l2tpipsec.core.util

public class ByteReader(private val data: ByteArray) {
    /** Offset of the next byte to read. */
    public var position: Int = 0
        private set

    public val hasRemaining: Boolean get() = position < data.size

    private fun need(count: Int) {
        if (count < 0 || data.size - position < count) {
            throw ProtocolException("need $count bytes at offset $position, ${data.size - position} left")
        }
    }

    public fun u8(): Int {
        need(1)
        return data[position++].toInt() and 0xff
    }

    public fun u16(): Int {
        need(2)
        return (u8() shl 8) or u8()
    }

    public fun i32(): Int {
        need(4)
        return (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
    }

    public fun bytes(count: Int): ByteArray {
        need(count)
        return data.copyOfRange(position, position + count).also { position += count }
    }

    public fun skip(count: Int): ByteReader {
        need(count)
        position += count
        return this
    }
}
