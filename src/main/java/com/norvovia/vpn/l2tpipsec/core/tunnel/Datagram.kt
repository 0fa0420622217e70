package com.norvovia.vpn.l2tpipsec.core.tunnel

import java.net.InetSocketAddress

/**
 * One received UDP datagram: its arrival length and the sender's address.
 */
data class Datagram(val length: Int, val source: InetSocketAddress)
