/*
 * Builds a byte array from big-endian integers and byte runs; the buffer grows as needed.
 */
package com.norvovia.vpn.l2tpipsec.core.util

public class ByteWriter(initialCapacity: Int) {
    private var buffer = ByteArray(initialCapacity.coerceAtLeast(1))
    private var size = 0

    private fun ensure(extra: Int) {
        // Grows to double the size or to exactly what is needed, whichever is larger: 6 of 8 bytes
        // used plus 20 more gives max(16, 26) = 26.
        if (size + extra > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, size + extra))
    }

    public fun u8(value: Int): ByteWriter {
        ensure(1)
        buffer[size++] = value.toByte()
        return this
    }

    /**
     * High byte first; u8 keeps only the low eight bits, so 0x1234 writes 0x12 then 0x34.
     */
    public fun u16(value: Int): ByteWriter = u8(value ushr 8).u8(value)

    public fun i32(value: Int): ByteWriter = u16(value ushr 16).u16(value)

    public fun bytes(data: ByteArray): ByteWriter {
        ensure(data.size)
        data.copyInto(buffer, size)
        size += data.size
        return this
    }

    /**
     * Only the written bytes, as a new array that later writes leave unchanged.
     */
    public fun toByteArray(): ByteArray = buffer.copyOf(size)
}
