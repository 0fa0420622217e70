/*
 * Runs the device VPN as a foreground service that starts one of three tunnel kinds on a single
 * background worker: an L2TP session, a libbox core fed by a local SSR client, or a libbox core
 * configured for a mesh network. onStartCommand posts the notification and queues startTunnel,
 * after which libbox calls back through the PlatformInterface methods (openTun, the interface
 * monitor, getInterfaces) to build the TUN device. A generation counter is bumped on every start,
 * stop, revoke and destroy, and each asynchronous callback compares its captured value before
 * touching shared fields, so work from an abandoned attempt cannot change the current one. The
 * static status strings are read by other classes, and closeTunnel tears everything down in a
 * fixed order.
 */
package com.welsaro.notes.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.github.shadowsocks.bg.SsrClientWrapper;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotesVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    private static final String ACTION_STOP = "stop";
    /**
     * Set from the intent action on each accepted start. openTun reads it for routing and the
     * heartbeat reads it to decide whether to keep running.
     */
    static volatile boolean meshMode;
    static volatile String lineInfo = "";
    /**
     * User-facing status label. Several methods compare it by exact string equality, so every
     * label used in a transition must match exactly.
     */
    static volatile String state = "未连接";
    static volatile String meshFailure = "";
    private CommandServer core;
    private ParcelFileDescriptor tun;
    private Thread ssr;
    private File config;
    private InterfaceUpdateListener monitor;
    /**
     * Incremented by every start, stop, revoke and destroy. A task that captured an older value
     * treats itself as stale and leaves state alone.
     */
    private volatile int generation;
    /**
     * True from the moment a start is queued until that attempt's worker task ends. It makes
     * repeated start commands no-ops.
     */
    private volatile boolean starting;
    private static final String ACTION_MESH = "mesh";
    private L2tpSession l2tp;
    private Socket meshProbe;
    private int meshProbePort;
    private long meshStarted;
    /**
     * One thread serializes startTunnel, checkDirectApi and every heartbeat request. After
     * onDestroy shuts it down, execute throws RejectedExecutionException.
     */
    private final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Only schedules heartbeat ticks on the main thread; the network calls of each tick are handed
     * to worker.
     */
    private final Handler meshTimer = new Handler(Looper.getMainLooper());
    private String meshCidr = "";
    private String meshDevice = "";
    private String meshOwner = "";
    private String meshSession = "";

    /**
     * Sets the label before the stop intent is delivered, so the UI shows the disconnecting state
     * immediately.
     */
    static void disconnect(Context context) {
        state = "正在断开";
        context.startService(new Intent(context, NotesVpnService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like a stop request, so a restart without an intent never
        // reconnects.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            // Bumping generation first makes any in-flight start or heartbeat task stale before
            // teardown begins.
            generation++;
            state = "正在断开";
            closeTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent(this, NotesVpnService.class).setAction(ACTION_STOP);
        PendingIntent disconnect = PendingIntent.getService(this, 0, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action = new Notification.Action.Builder(null, "断开", disconnect).build();
        Notification notification = new Notification.Builder(this, "vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Welsaro VPN")
                .setContentText("正在连接，可随时断开")
                .setOngoing(true)
                .addAction(action)
                .build();
        // Runs before the duplicate-start check, so every start command puts the service in the
        // foreground, even one that is then ignored.
        startForeground(42, notification);
        // A pending start or any live component means a tunnel is already up or coming up. The new
        // request is dropped rather than restarting it.
        if (starting || ssr != null || core != null || l2tp != null) return START_NOT_STICKY;
        meshMode = ACTION_MESH.equals(intent.getAction());
        meshFailure = "";
        starting = true;
        int startGeneration = ++generation;
        worker.execute(() -> {
            try {
                // startTunnel returns false for a stale attempt and for L2TP. An L2TP connection
                // completes later, and its status callback runs checkDirectApi itself.
                if (startTunnel(startGeneration)) {
                    checkDirectApi();
                    if (meshMode) {
                        startMeshProbe();
                        meshHeartbeat(startGeneration);
                    }
                }
            } catch (Exception | LinkageError error) {
                if (startGeneration == generation) {
                    meshFailure = error.getClass().getSimpleName();
                    state = "连接失败，请检查线路配置和网络";
                    closeTunnel();
                    stopSelf();
                }
            } finally {
                // Only the current attempt clears the flag. If a newer start has taken over, the
                // flag belongs to that start.
                if (startGeneration == generation) starting = false;
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Synchronized with closeTunnel, so teardown cannot run while the fields are being filled in.
     */
    private synchronized boolean startTunnel(int startGeneration) throws Exception {
        if (startGeneration != generation) return false;
        state = "连接中";
        Vault vault = new Vault(this);
        String profile = "";
        String protocol = "";
        String json;
        if (meshMode) {
            lineInfo = "";
            json = meshConfiguration(vault);
        } else {
            // The pending profile and its line info are cleared from the vault right after being
            // read. Each stored profile therefore drives exactly one start attempt.
            profile = vault.get("vpn-pending");
            vault.put("vpn-pending", null);
            VpnProfile.validate(profile);
            String pendingInfo = vault.get("vpn-pending-info");
            vault.put("vpn-pending-info", null);
            lineInfo = VpnLineInfo.safe(profile,
                    pendingInfo.isEmpty() ? new JSONObject() : new JSONObject(pendingInfo)).toString();
            protocol = VpnProfile.protocol(profile);
            json = "";
        }
        // In mesh mode protocol stays empty, so both protocol branches are skipped and the mesh
        // JSON goes straight to libbox.
        if (protocol.equals("l2tp")) {
            JSONObject target = VpnProfile.l2tp(profile);
            // The status callback ignores stale generations. CONNECTED runs the API check on the
            // worker and ignores rejection after shutdown. FAILED: shows the text after its
            // 7-character prefix. DISCONNECTED stops the service only if the line had been
            // connected.
            l2tp = new L2tpSession(this, target.getString("server"), target.getString("username"), target.getString("password"), target.getString("psk"), status -> {
                if (startGeneration != generation) return;
                Log.i("QyVpnStatus", "l2tp=" + status);
                if (status.equals("CONNECTED")) { state = "已连接";
                    try { worker.execute(this::checkDirectApi); } catch (java.util.concurrent.RejectedExecutionException ignored) {}
                } else if (status.startsWith("FAILED:")) { state = "L2TP 连接失败：" + status.substring(7); stopSelf();
                } else if (status.equals("DISCONNECTED") && state.equals("已连接")) { state = "线路连接已中断"; stopSelf(); }
            });
            l2tp.start();
            // Returning false means the libbox core is never started for L2TP.
            return false;
        }
        if (protocol.equals("ssr")) {
            int port;
            // Binding port 0 asks the system for a free loopback port. The socket is closed at
            // once so the SSR client can bind that same port.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = probe.getLocalPort(); }
            config = new File(getCacheDir(), "vpn-ssr.json");
            try (FileOutputStream output = new FileOutputStream(config)) {
                output.write(VpnProfile.ssr(profile).put("local_port", port).toString().getBytes(StandardCharsets.UTF_8));
            }
            ArrayList<String> arguments = new ArrayList<>(Arrays.asList("ssr-client", "-c", config.getAbsolutePath()));
            // The SSR client blocks this thread for as long as it runs. If it returns while the
            // current attempt is connecting or connected, the line is reported as interrupted, and
            // a connected tunnel is closed. While connecting, the failed start closes it.
            ssr = new Thread(() -> {
                SsrClientWrapper.runSsrClient(arguments);
                if (startGeneration == generation && ("已连接".equals(state) || "连接中".equals(state))) {
                    boolean connected = "已连接".equals(state);
                    state = "线路连接已中断";
                    if (connected) closeTunnel();
                    stopSelf();
                }
            }, "welsaro-ssr");
            ssr.start();
            // Wait until the SSR core accepts connections on its local port.
            boolean listening = false;
            // Polls while the thread is alive: up to 50 attempts, each with a 100 ms connect
            // timeout and a 100 ms sleep on failure, so about 5 to 10 seconds at most.
            for (int attempt = 0; attempt < 50 && ssr.isAlive(); attempt++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                    listening = true;
                    break;
                } catch (IOException ignored) { Thread.sleep(100); }
            }
            // The loop can also end because the SSR thread exited. Both cases abort the start, and
            // the catch in onStartCommand reports the failure.
            if (!listening) throw new IOException("SSR core did not start");
            config.delete();
            // libbox is configured to tunnel through the local SSR port.
            json = VpnProfile.tunnel(port);
        } else if (!meshMode) json = VpnProfile.configuration(profile);
        SetupOptions options = new SetupOptions();
        options.setBasePath(getFilesDir().getAbsolutePath());
        options.setWorkingPath(getFilesDir().getAbsolutePath());
        options.setTempPath(getCacheDir().getAbsolutePath());
        options.setLogMaxLines(0);
        options.setDebug(false);
        Libbox.setup(options);
        // This service acts as both the platform interface and the command handler.
        // startOrReloadService then leads libbox to call openTun.
        core = Libbox.newCommandServer(this, this);
        core.start();
        core.startOrReloadService(json, new OverrideOptions());
        // A mesh stays in the connecting state until the heartbeat sees this device online.
        state = meshMode ? "连接中" : "已连接";
        return true;
    }

    private String meshConfiguration(Vault vault) throws Exception {
        // Consumes the pending mesh request and checks that the signed-in account still matches
        // its owner. It then fetches a fresh device configuration, reserves a probe port and adds
        // a handshake inbound.
        JSONObject pending = new JSONObject(vault.get("mesh-pending"));
        vault.put("mesh-pending", null);
        JSONObject peer = pending.getJSONObject("configuration");
        meshOwner = pending.getString("owner");
        meshDevice = peer.getJSONObject("device").getString("id");
        meshSession = peer.getJSONObject("device").optString("connectionId", "");
        Api api = new Api(this);
        api.token = vault.get("token");
        if (!meshOwner.equals(((JSONObject) api.request("/auth/me", "GET", null)).optString("id"))) throw new IOException("Account changed");
        peer = (JSONObject) api.request("/mesh/devices/" + meshDevice + "/configuration", "GET", null);
        // Overwrites the session id from the pending data with the one in the fresh configuration.
        // The heartbeat compares the server's device list against this value.
        meshSession = peer.getJSONObject("device").optString("connectionId", "");
        // elapsedRealtime is monotonic, so the heartbeat's 90-second handshake deadline is
        // unaffected by wall-clock changes.
        meshStarted = SystemClock.elapsedRealtime();
        meshCidr = MeshProfile.cidr(peer);
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            meshProbePort = probe.getLocalPort();
        }
        JSONObject configuration = new JSONObject(MeshProfile.configuration(peer, pending.getString("privateKey")));
        // Local inbound that forwards a probe connection to the mesh gateway to trigger the handshake.
        String gateway = meshCidr.substring(0, meshCidr.lastIndexOf('.') + 1) + "1";
        // Appends to the configuration's inbounds array, so getJSONArray throws if MeshProfile
        // produced no such array. The inbound binds the port reserved just above.
        configuration.getJSONArray("inbounds").put(MainActivity.obj("type", "direct", "tag", "mesh-handshake", "listen", "127.0.0.1", "listen_port", meshProbePort, "network", "tcp", "override_address", gateway, "override_port", 9));
        return configuration.toString();
    }

    /**
     * Connects to the handshake inbound and writes one byte, sending traffic toward the gateway to
     * trigger the handshake. The socket stays open until the heartbeat sees the device online or
     * closeTunnel runs.
     */
    private void startMeshProbe() throws IOException {
        meshProbe = new Socket();
        meshProbe.connect(new InetSocketAddress("127.0.0.1", meshProbePort), 3000);
        meshProbe.getOutputStream().write(0);
    }

    /**
     * Schedules one tick, and each successful tick schedules the next. A tick re-checks the
     * account, posts a heartbeat, refetches the configuration and looks for this device in the
     * device list.
     */
    private void meshHeartbeat(int startGeneration) {
        meshTimer.postDelayed(() -> {
            // Checked on the main thread before any network work is queued.
            if (startGeneration != generation || !meshMode || core == null) return;
            worker.execute(() -> {
                try {
                    Api api = new Api(this);
                    api.token = new Vault(this).get("token");
                    JSONObject me = (JSONObject) api.request("/auth/me", "GET", null);
                    if (!meshOwner.equals(me.optString("id"))) throw new IOException("Account changed");
                    api.request("/mesh/devices/" + meshDevice + "/heartbeat", "POST", new JSONObject());
                    api.request("/mesh/devices/" + meshDevice + "/configuration", "GET", null);
                    JSONArray devices = (JSONArray) api.request("/mesh/devices", "GET", null);
                    boolean online = false;
                    for (int index = 0; index < devices.length(); index++) {
                        JSONObject item = devices.getJSONObject(index);
                        if (meshDevice.equals(item.getJSONObject("device").optString("id"))) {
                            // Counts as online only if the server marks the device online and its
                            // connectionId equals this session's id. With duplicate entries, the
                            // last one wins.
                            online = item.optBoolean("online") && meshSession.equals(item.getJSONObject("device").optString("connectionId", ""));
                        }
                    }
                    if (online) {
                        state = "已连接";
                        if (meshProbe != null) { try { meshProbe.close(); } catch (IOException ignored) {} meshProbe = null; }
                    }
                    else if (state.equals("已连接") || SystemClock.elapsedRealtime() - meshStarted > 90000L) throw new IOException("No handshake");
                    if (startGeneration == generation) meshHeartbeat(startGeneration);
                } catch (Exception error) {
                    // Records the exception class plus the HTTP status for Api.HttpError, sets the
                    // failure label, closes the tunnel and stops the service.
                    if (startGeneration == generation) { meshFailure = error.getClass().getSimpleName() + (error instanceof Api.HttpError ? " HTTP " + ((Api.HttpError) error).status : ""); state = "组网授权、握手或网络已失效，请重新连接"; closeTunnel(); stopSelf(); }
                }
            });
        }, state.equals("已连接") ? 30000L : 5000L);
    }

    private void checkDirectApi() {
        // Only logs whether the health endpoint answered with status "ok"; any failure logs false.
        try { Log.i("QyVpnStatus", "apiDirect=" + "ok".equals(((JSONObject) new Api(this).request("/health", "GET", null)).optString("status"))); }
        catch (Exception ignored) { Log.i("QyVpnStatus", "apiDirect=false"); }
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder().setSession("Welsaro VPN").setMtu(options.getMTU()).setBlocking(false);
        // Outside mesh mode this app's own package is excluded, so its traffic goes around the
        // tunnel. In mesh mode it is routed like other apps.
        if (!meshMode) builder.addDisallowedApplication(getPackageName());
        addAddresses(builder, options.getInet4Address());
        addAddresses(builder, options.getInet6Address());
        if (meshMode) {
            builder.allowBypass();
            // The CIDR must be in "address/length" form; otherwise indexing or parseInt throws.
            // Only the mesh range is routed, and allowBypass lets apps opt out.
            String[] parts = meshCidr.split("/");
            builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        } else {
            // Routes all IPv4 and IPv6 traffic through the tunnel with one fixed DNS server.
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::", 0);
            builder.addDnsServer("1.1.1.1");
        }
        tun = builder.establish();
        // establish returns null when the app is no longer prepared as the VPN, for example after
        // the user revoked it.
        if (tun == null) throw new IOException("VPN permission revoked");
        return tun.getFd();
    }

    private void addAddresses(Builder builder, RoutePrefixIterator iterator) {
        while (iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }
    }

    @Override
    public void onRevoke() {
        // Bumps generation before the label is set, so a late worker callback cannot overwrite the
        // revoke message.
        generation++;
        state = "VPN 授权已撤销";
        closeTunnel();
        stopSelf();
    }

    private synchronized void closeTunnel() {
        meshTimer.removeCallbacksAndMessages(null);
        if (meshProbe != null) { try { meshProbe.close(); } catch (IOException ignored) {} meshProbe = null; }
        // Computed before anything changes. Only an active label is reset to disconnected at the
        // end, so failure and revoke messages stay visible.
        boolean active = "已连接".equals(state) || "连接中".equals(state) || "正在断开".equals(state); if (active) state = "正在断开";
        // Teardown order is L2TP, TUN descriptor, SSR thread (waiting up to 1.5 s), then the
        // libbox core. Each reference is nulled so a second call does nothing.
        if (l2tp != null) { l2tp.stop(); l2tp = null; }
        if (tun != null) { try { tun.close(); } catch (IOException ignored) {} tun = null; }
        if (ssr != null) {
            SsrClientWrapper.stopSsrClient();
            // Restores the interrupt flag so the calling thread still sees the interruption.
            try { ssr.join(1500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            ssr = null;
        }
        if (core != null) { try { core.closeService(); } catch (Exception ignored) {} core.close(); core = null; }
        if (config != null) config.delete();
        // Reports the mesh session end once, then clears the ids so a repeated close does not
        // report it again.
        if (!meshDevice.isEmpty()) { MeshStop.stopped(this, meshOwner, meshDevice, meshSession); meshDevice = ""; meshOwner = ""; meshSession = ""; }
        starting = false;
        if (active) { state = "未连接"; lineInfo = ""; }
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        generation++;
        closeTunnel();
        // shutdownNow interrupts the running worker task and rejects later ones, which the L2TP
        // callback's catch relies on.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Protecting each core socket keeps it off the VPN, so core traffic never loops back into the
     * tunnel. A failed protect aborts that socket.
     */
    @Override public void autoDetectInterfaceControl(int fd) throws Exception { if (!protect(fd)) throw new IOException("Cannot protect socket"); }
    @Override public void clearDNSCache() {}
    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { monitor = null; }
    @Override public void closeNeighborMonitor(NeighborUpdateListener listener) {}
    /**
     * Reloading in place is not supported; libbox gets an error and a new connection is needed.
     */
    @Override public void serviceReload() throws Exception { throw new IOException("Reconnect required"); }
    @Override public void serviceStop() { stopSelf(); }
    @Override public String tailscaleHostname() { return ""; }
    @Override public int connectSSHAgent() throws Exception { throw new IOException("Unsupported"); }
    @Override public void triggerNativeCrash() throws Exception { throw new IOException("Unsupported"); }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public void writeDebugMessage(String message) {}
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    @Override public LocalDNSTransport localDNSTransport() { return null; }
    @Override public WIFIState readWIFIState() { return null; }
    @Override public void registerMyInterface(String name) {}
    @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) {}
    @Override public SystemProxyStatus getSystemProxyStatus() { return new SystemProxyStatus(); }
    @Override public void setSystemProxyEnabled(boolean enabled) {}
    @Override public boolean underNetworkExtension() { return false; }
    @Override public void startNeighborMonitor(NeighborUpdateListener listener) {}
    @Override public void cancelNotification(String id, int type) {}
    @Override public ConnectionOwner findConnectionOwner(int protocol, String source, int sourcePort, String destination, int destinationPort) throws Exception { throw new IOException("Unsupported"); }
    @Override public void checkPlatformShell() throws Exception { throw new IOException("Unsupported"); }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public boolean usePlatformShell() { return false; }
    @Override public BridgeSession createBridge(BridgeOptions options) throws Exception { throw new IOException("Unsupported"); }
    @Override public String lookupSFTPServer() { return ""; }
    @Override public PlatformUser lookupUser(String username) throws Exception { throw new IOException("Unsupported"); }
    @Override public String readSystemSSHHostKey() { return ""; }
    @Override public ShellSession openShellSession(PlatformUser user, String defaultShell, StringIterator arguments, String workingDirectory, int columns, int rows) throws Exception { throw new IOException("Unsupported"); }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        monitor = listener;
        for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (item.isUp() && !item.isLoopback() && !item.getName().startsWith("tun")) {
                listener.updateDefaultInterface(item.getName(), item.getIndex(), false, false);
                return;
            }
        }
        throw new IOException("No physical interface");
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        ArrayList<io.nekohasekai.libbox.NetworkInterface> interfaces = new ArrayList<>();
        for (NetworkInterface source : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            io.nekohasekai.libbox.NetworkInterface target = new io.nekohasekai.libbox.NetworkInterface();
            target.setName(source.getName());
            target.setIndex(source.getIndex());
            target.setMTU(source.getMTU());
            // The flag bits come from isUp and isLoopback, plus one constant bit set on every
            // interface.
            target.setFlags((source.isUp() ? 1 : 0) | (source.isLoopback() ? 8 : 0) | 0x40);
            ArrayList<String> addresses = new ArrayList<>();
            for (InterfaceAddress address : source.getInterfaceAddresses()) {
                if (address.getAddress() == null) continue;
                // Drops any scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1", then appends the
                // prefix length, giving "fe80::1/64".
                String host = address.getAddress().getHostAddress().split("%", 2)[0];
                addresses.add(host + "/" + address.getNetworkPrefixLength());
            }
            target.setAddresses(strings(addresses));
            interfaces.add(target);
        }
        Iterator<io.nekohasekai.libbox.NetworkInterface> iterator = interfaces.iterator();
        return new NetworkInterfaceIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public io.nekohasekai.libbox.NetworkInterface next() { return iterator.next(); }
        };
    }

    /**
     * Wraps a list for libbox. len reports the full list size regardless of how far iteration has
     * gone.
     */
    static StringIterator strings(List<String> input) {
        Iterator<String> iterator = input.iterator();
        return new StringIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public int len() { return input.size(); }
            public String next() { return iterator.next(); }
        };
    }
}
