// Stand-in for sing-box's libbox (gomobile; not served here). Starting a configuration checks that
// every outbound its route names exists, starts the platform's default-interface
// monitor, opens the TUN through the platform's openTun with the tun inbound's MTU and addresses,
// and listens on each direct inbound's port; as no proxy protocol runs here, what reaches a direct
// inbound is read and dropped. closeService and close release all of it.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    private final PlatformInterface platform;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private InterfaceUpdateListener monitor;
    private boolean started;

    CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (started) throw new IllegalStateException("command server already started");
        started = true;
    }

    public synchronized void startOrReloadService(String json, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        closeService();
        JSONObject config = new JSONObject(json);
        Set<String> tags = new HashSet<>();
        for (String key : new String[] {"outbounds", "endpoints"}) {
            JSONArray items = config.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) tags.add(items.getJSONObject(i).getString("tag"));
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) outbound(tags, rules.getJSONObject(i).optString("outbound"));
            outbound(tags, route.optString("final"));
        }
        JSONObject tun = null;
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++)
            if (inbounds.getJSONObject(i).getString("type").equals("tun")) tun = inbounds.getJSONObject(i);
        if (tun == null) throw new IllegalArgumentException("missing tun inbound");
        List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
        JSONArray addresses = tun.getJSONArray("address");
        for (int i = 0; i < addresses.length(); i++) {
            String[] prefix = addresses.getString(i).split("/", 2);
            (prefix[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(prefix[0], Integer.parseInt(prefix[1])));
        }
        try {
            // Every default-interface update is discarded here, while sing-box itself uses these
            // updates to follow the active network.
            monitor = (name, index, expensive, constrained) -> {};
            platform.startDefaultInterfaceMonitor(monitor);
            platform.openTun(new TunOptions(tun.optInt("mtu", 9000), inet4, inet6));
            // Only tun and direct inbounds take effect here, and any other type, such as mixed or
            // socks, is neither opened nor rejected, whereas sing-box would start it.
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if (inbound.getString("type").equals("direct")) listen(inbound);
            }
        } catch (Exception error) {
            closeService();
            throw error;
        }
    }

    private static void outbound(Set<String> tags, String tag) {
        if (!tag.isEmpty() && !tags.contains(tag)) throw new IllegalArgumentException("outbound not found: " + tag);
    }

    private void listen(JSONObject inbound) throws Exception {
        ServerSocket listener = new ServerSocket(inbound.getInt("listen_port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
        listeners.add(listener);
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket connection = listener.accept();
                    Thread drain = new Thread(() -> {
                        try (connection; InputStream input = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            while (input.read(buffer) != -1) {}
                        } catch (IOException closed) {}
                    }, "libbox-inbound");
                    drain.setDaemon(true);
                    drain.start();
                } catch (IOException closed) { return; }
            }
        }, "libbox-" + inbound.optString("tag", "direct"));
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void closeService() throws Exception {
        for (ServerSocket listener : listeners) { try { listener.close(); } catch (IOException ignored) {} }
        listeners.clear();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public synchronized void close() {
        try { closeService(); } catch (Exception ignored) {}
        started = false;
    }
}
