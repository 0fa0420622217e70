package com.norvovia.vpn.l2tpipsec.core.tunnel

import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Opens a fresh [UdpSocketChannel] for the tunnel.
 */
public fun interface UdpSocketFactory {
    /** Open a new datagram channel. */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    public fun open(): UdpSocketChannel
}
