// Stand-in for the SSR client library (ssr-local as an in-process call; not served here). It reads
// the shadowsocksr-libev JSON named by "-c", serves SOCKS5 (no authentication, CONNECT) on
// local_address:local_port and blocks until stopSsrClient. With no SSR server to speak to, each
// CONNECT is relayed to its destination directly.
package com.github.shadowsocks.bg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

public final class SsrClientWrapper {
    private static volatile ServerSocket listener;

    private SsrClientWrapper() {}

    /** Returns 0 once stopped, 1 when the configuration can't be read or the port can't be bound. */
    public static int runSsrClient(List<String> arguments) {
        ServerSocket server;
        try {
            int at = arguments.indexOf("-c");
            JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(arguments.get(at + 1))), StandardCharsets.UTF_8));
            for (String key : new String[] {"server", "password", "method", "protocol", "obfs"})
                if (config.getString(key).isEmpty()) throw new IllegalArgumentException(key);
            if (config.getInt("server_port") < 1 || config.getInt("server_port") > 65535) throw new IllegalArgumentException("server_port");
            server = new ServerSocket(config.getInt("local_port"), 50, InetAddress.getByName(config.optString("local_address", "127.0.0.1")));
        } catch (Exception unusable) { return 1; }
        synchronized (SsrClientWrapper.class) { listener = server; }
        try {
            while (true) {
                Socket client = server.accept();
                Thread session = new Thread(() -> serve(client), "ssr-session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException stopped) {
            return 0;
        } finally {
            try { server.close(); } catch (IOException ignored) {}
        }
    }

    public static void stopSsrClient() {
        synchronized (SsrClientWrapper.class) {
            if (listener != null) { try { listener.close(); } catch (IOException ignored) {} listener = null; }
        }
    }

    /** RFC 1928: greeting, then one CONNECT to an IPv4 address, a name or an IPv6 address. */
    private static void serve(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            if (in.read() != 5) return;
            in.readNBytes(in.read());
            out.write(new byte[] {5, 0});
            byte[] head = in.readNBytes(4);
            if (head.length < 4 || head[0] != 5 || head[1] != 1) { out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            String host;
            if (head[3] == 1) host = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            else if (head[3] == 4) host = InetAddress.getByAddress(in.readNBytes(16)).getHostAddress();
            else host = new String(in.readNBytes(in.read()), StandardCharsets.US_ASCII);
            byte[] port = in.readNBytes(2);
            try (Socket upstream = new Socket()) {
                try { upstream.connect(new InetSocketAddress(host, (port[0] & 0xff) << 8 | port[1] & 0xff), 10000); }
                catch (IOException refused) { out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread back = new Thread(() -> { try { upstream.getInputStream().transferTo(out); } catch (IOException ignored) {} }, "ssr-relay");
                back.setDaemon(true);
                back.start();
                in.transferTo(upstream.getOutputStream());
                upstream.shutdownOutput();
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {}
    }
}
