/*
 * Runs an L2TP/IPsec client tunnel on its own thread and connects it to Android's VpnService. When
 * the tunnel needs a UDP socket it calls socket(), and when it needs a TUN interface it passes
 * TunParameters to establish(). Its progress reaches the event consumer as short strings. start()
 * launches the thread that runs tunnel.run, and stop() asks the tunnel to end and then waits
 * briefly for that thread. The TUN wrapper's read, write and close share one stopping flag, so a
 * closed interface makes reads return -1 and drops writes.
 */
package com.welsaro.notes.nativeapp

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import com.norvovia.vpn.l2tpipsec.core.tunnel.Datagram
import com.norvovia.vpn.l2tpipsec.core.tunnel.L2tpIpsecTunnel
import com.norvovia.vpn.l2tpipsec.core.tunnel.PppAuthProtocol
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunInterface
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunParameters
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunProvider
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunnelErrorKind
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunnelInfo
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunnelListener
import com.norvovia.vpn.l2tpipsec.core.tunnel.TunnelState
import com.norvovia.vpn.l2tpipsec.core.tunnel.UdpSocketChannel
import com.norvovia.vpn.l2tpipsec.core.tunnel.UdpSocketFactory
import com.norvovia.vpn.l2tpipsec.core.tunnel.VpnConfig

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

internal class L2tpSession(
  private val service: VpnService,
  server: String,
  username: String,
  password: String,
  psk: String,
  private val event: Consumer<String>,
) {
  /**
   * The server is resolved once, at construction, and the first IPv4 result is kept. A name with
   * only IPv6 records fails construction with IOException before any thread exists.
   */
  private val address = InetAddress.getAllByName(server).firstOrNull { it is Inet4Address }
    ?: throw IOException("L2TP requires an IPv4 peer")
  private val tunnel = L2tpIpsecTunnel(
    config = VpnConfig(
      host = address.hostAddress!!,
      preSharedKey = psk,
      username = username,
      password = password,
      pppAuthProtocols = listOf(PppAuthProtocol.MSCHAP_V2, PppAuthProtocol.CHAP_MD5),
    ),
    socketFactory = UdpSocketFactory(::socket),
    tunProvider = TunProvider { parameters -> establish(parameters) },
    listener = object : TunnelListener {
      // CONNECTED and FAILED are skipped here because onConnected and onFailed report them, so
      // each reaches the consumer only once.
      override fun onStateChanged(state: TunnelState, detail: String?) {
        if (state == TunnelState.CONNECTED || state == TunnelState.FAILED) return
        event.accept(state.name)
      }

      override fun onConnected(info: TunnelInfo) {
        event.accept("CONNECTED")
      }

      // Only the error kind is forwarded, as "FAILED:" plus the kind's name; the message and cause
      // are dropped.
      override fun onFailed(kind: TunnelErrorKind, message: String, cause: Throwable?) {
        event.accept("FAILED:${kind.name}")
      }

      override fun onDisconnected() {
        event.accept("DISCONNECTED")
      }
    },
  )
  private val thread = Thread(tunnel::run, "qynote-l2tp")

  fun start() {
    thread.start()
  }

  /**
   * A stop triggered from the tunnel's own thread, such as from a listener callback, skips the
   * join because that thread cannot wait on itself. Other callers wait at most 2.5 seconds and
   * then return even if the thread is still running.
   */
  fun stop() {
    tunnel.stop()
    if (Thread.currentThread() !== thread) {
      thread.join(2500)
    }
  }

  /**
   * Each call binds a fresh socket to an ephemeral port and exempts it with protect, so tunnel
   * traffic does not loop back into the TUN interface.
   */
  private fun socket(): UdpSocketChannel {
    val socket = DatagramSocket(null).also {
      it.bind(InetSocketAddress(0))
      if (!service.protect(it)) {
        it.close()
        throw IOException("Unable to protect L2TP socket")
      }
    }
    // A connected probe socket reveals the local address used to reach the peer.
    val local = DatagramSocket().use {
      if (!service.protect(it)) throw IOException("Unable to protect route probe")
      it.connect(address, 4500)
      it.localAddress
    }
    return object : UdpSocketChannel {
      override val localAddress: InetAddress get() = local!!
      override val localPort: Int get() = socket.localPort
      override fun send(data: ByteArray, offset: Int, length: Int, destination: InetSocketAddress) {
        socket.send(DatagramPacket(data, offset, length, destination))
      }

      override fun receive(buffer: ByteArray, timeoutMs: Int): Datagram? {
        // A timeout of zero would make receive block indefinitely, so timeoutMs 0 becomes 1 ms and
        // an idle call returns null almost at once.
        socket.soTimeout = timeoutMs.coerceAtLeast(1)
        return try {
          val packet = DatagramPacket(buffer, buffer.size)
          socket.receive(packet)
          Datagram(packet.length, packet.socketAddress as InetSocketAddress)
        } catch (_: SocketTimeoutException) {
          null
        }
      }

      override fun close() {
        socket.close()
      }
    }
  }

  /**
   * A null from builder.establish is passed back as null, leaving that case to the tunnel.
   */
  private fun establish(parameters: TunParameters): TunInterface? {
    val builder = service.Builder()
      .setSession("青叶 L2TP")
      .setMtu(parameters.mtu)
      .addAddress(parameters.address, parameters.prefixLength)
      .addRoute("0.0.0.0", 0)
      .addDisallowedApplication(service.packageName)
      .setBlocking(false)
    // With an IPv6 default route, IPv6 traffic is also drawn into the interface instead of leaving
    // through the underlying network.
    if (parameters.blockIpv6) builder.addRoute("::", 0)
    val dns = parameters.dnsServers.ifEmpty { listOf("1.1.1.1") }
    for (server in dns) builder.addDnsServer(server)
    val descriptor = builder.establish() ?: return null
    // The input and output streams each own a duplicate descriptor, so closing them leaves the
    // original open for poll.
    val input = ParcelFileDescriptor.AutoCloseInputStream(
      ParcelFileDescriptor.dup(descriptor.fileDescriptor),
    )
    val output = ParcelFileDescriptor.AutoCloseOutputStream(
      ParcelFileDescriptor.dup(descriptor.fileDescriptor),
    )
    val stopping = AtomicBoolean(false)
    return object : TunInterface {
      // Polls with a timeout so a pending read notices close().
      override fun readPacket(buffer: ByteArray): Int {
        val poll = StructPollfd().apply {
          fd = descriptor.fileDescriptor
          events = OsConstants.POLLIN.toShort()
        }
        // Each poll waits at most 500 ms, so a reader blocked when close() runs returns -1 within
        // about half a second.
        while (!stopping.get()) {
          try {
            if (Os.poll(arrayOf(poll), 500) > 0) {
              // The flag is checked again because close() may have run while poll was waiting.
              return if (stopping.get()) -1 else input.read(buffer)
            }
          } catch (error: Exception) {
            // Errors caused by close() tearing down the descriptors are swallowed, and the loop
            // then exits.
            if (!stopping.get()) throw error
          }
        }
        return -1
      }

      override fun writePacket(buffer: ByteArray, offset: Int, length: Int) {
        if (!stopping.get()) output.write(buffer, offset, length)
      }

      override fun close() {
        // compareAndSet makes repeated close calls do nothing, and runCatching keeps one failing
        // close from skipping the others.
        if (stopping.compareAndSet(false, true)) {
          runCatching { input.close() }
          runCatching { output.close() }
          runCatching { descriptor.close() }
        }
      }
    }
  }
}
