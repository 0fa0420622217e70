package com.norvovia.vpn.l2tpipsec.core.tunnel

import android.system.ErrnoException
import java.io.Closeable
import java.io.IOException

/**
 * A TUN interface exposed as raw packet I/O. One instance = one VPN interface.
 */
interface TunInterface : Closeable {

    /**
     * Reads one outbound packet into [buffer] and returns its length.
     */
    @Throws(ErrnoException::class, IOException::class)
    fun readPacket(buffer: ByteArray): Int

    /**
     * Writes one inbound packet of [length] bytes starting at [offset].
     */
    @Throws(IOException::class)
    fun writePacket(buffer: ByteArray, offset: Int, length: Int)
}
