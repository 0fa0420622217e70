package com.norvovia.vpn.l2tpipsec.core.tunnel

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Minimal datagram socket used by the tunnel.
 */
public interface UdpSocketChannel : Closeable {

    /** The locally bound address. */
    public val localAddress: InetAddress

    /** The locally bound port. */
    public val localPort: Int

    /** Sends [length] bytes starting at [offset] to [destination]. */
    public fun send(data: ByteArray, offset: Int, length: Int, destination: InetSocketAddress)

    /**
     * Receives a datagram into [buffer], waiting at most [timeoutMs].
     */
    @Throws(IOException::class)
    public fun receive(buffer: ByteArray, timeoutMs: Int): Datagram?
}
