/*
 * Stand-in for the L2TP/IPsec library's tunnel engine (a whole IKE/ESP/L2TP/PPP stack would outgrow
 * all its callers). It keeps the engine's contract: it checks the configuration, opens its UDP
 * socket through the factory, reports its progress to the listener, asks the TunProvider for the
 * interface with the MTU that Mtu works out for the phase-2 ciphers, then reads the interface until
 * stop(), and closes the interface and every socket it opened. With no peer to negotiate IPCP
 * with, it takes the first address of xl2tpd's customary pool and is offered no DNS server.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

import android.content.pm.PackageManager
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

class L2tpIpsecTunnel(
    private val config: VpnConfig,
    private val socketFactory: UdpSocketFactory,
    private val tunProvider: TunProvider,
    private val listener: TunnelListener,
) {
    private val stopped = AtomicBoolean(false)
    @Volatile private var socket: UdpSocketChannel? = null
    @Volatile private var tun: TunInterface? = null

    /** Blocks for the whole connection; failures go to onFailed, never out of here. */
    fun run() {
        try {
            listener.onStateChanged(TunnelState.CONNECTING, config.host)
            if (!config.host.matches(Regex("[0-9.]+")) || InetAddress.getByName(config.host) !is Inet4Address
                || config.preSharedKey.isEmpty() || config.username.isEmpty() || config.pppAuthProtocols.isEmpty())
                throw TunnelException(TunnelErrorKind.CONFIGURATION, "Incomplete configuration")
            socket = try { socketFactory.open() } catch (error: Exception) { throw TunnelException(TunnelErrorKind.NETWORK, "No UDP socket", error) }
            for (state in listOf(TunnelState.IKE_PHASE1, TunnelState.IKE_PHASE2, TunnelState.L2TP, TunnelState.PPP)) {
                if (stopped.get()) return
                listener.onStateChanged(state, null)
            }
            val mtu = Mtu.tunnelMtu(Mtu.DEFAULT_PATH_MTU, config.phase2.encryption, config.phase2.integrity, config.mtuCeiling)
            val parameters = TunParameters(ADDRESS, 32, mtu, emptyList(), blockIpv6 = true)
            val established = try { tunProvider.establish(parameters) }
                catch (error: PackageManager.NameNotFoundException) { throw TunnelException(TunnelErrorKind.TUN, "No VPN interface", error) }
                catch (error: IOException) { throw TunnelException(TunnelErrorKind.TUN, "No VPN interface", error) }
                ?: throw TunnelException(TunnelErrorKind.TUN, "VPN permission is gone")
            tun = established
            if (stopped.get()) return
            listener.onStateChanged(TunnelState.CONNECTED, null)
            listener.onConnected(TunnelInfo(ADDRESS, emptyList(), mtu))
            val buffer = ByteArray(mtu)
            var packets = 0L
            var bytes = 0L
            while (!stopped.get()) {
                val length = try { established.readPacket(buffer) } catch (error: Exception) {
                    if (stopped.get()) break else throw TunnelException(TunnelErrorKind.TUN, "VPN interface failed", error)
                }
                if (length < 0) break
                packets++
                bytes += length
                listener.onStats(TunnelStats(0, bytes, 0, packets))
            }
        } catch (error: TunnelException) {
            if (!stopped.get()) listener.onFailed(error.kind, error.message ?: error.kind.name, error.cause)
        } catch (error: Throwable) {
            if (!stopped.get()) listener.onFailed(TunnelErrorKind.INTERNAL, error.toString(), error)
        } finally {
            stopped.set(true)
            release()
            listener.onDisconnected()
        }
    }

    /** Idempotent, from any thread, including a listener callback on the tunnel's own thread. */
    fun stop() {
        if (stopped.compareAndSet(false, true)) release()
    }

    private fun release() {
        runCatching { tun?.close() }
        runCatching { socket?.close() }
    }

    private companion object {
        const val ADDRESS = "192.168.42.10"
    }
}
