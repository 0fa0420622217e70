/*
 * Casts one note to browsers on the local network. start binds a server socket on the chosen
 * address and serves, under an unguessable path, the viewer read from the app's "cast/" assets,
 * the note as JSON, and the note's images and attachments passed on from the app's server with
 * the user's token. update replaces the note the viewer polls for. The link ends with stop, or
 * an hour after start.
 */
package com.welsaro.notes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanCast {
    /** Reads one viewer file by its name under the cast folder. */
    public interface Assets { byte[] read(String path) throws IOException; }

    private static final long LIFETIME = 60 * 60 * 1000L;
    private final Assets assets;
    private final SecureRandom random = new SecureRandom();
    private Cast cast;

    /** One running cast: its socket and link, and the note it shows (guarded by the LanCast). */
    private static final class Cast {
        final ServerSocket socket;
        final String key, url;
        final long expires = System.currentTimeMillis() + LIFETIME;
        final ExecutorService pool = Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "lan-cast"); thread.setDaemon(true); return thread; });
        String title, html, token;
        int revision = 1;

        Cast(ServerSocket socket, String key, String url) { this.socket = socket; this.key = key; this.url = url; }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
            pool.shutdownNow();
        }
    }

    public LanCast(Assets assets) { this.assets = assets; }

    /** {active, url} while a cast runs, else {active: false, addresses: [{address}]}. */
    public synchronized String info() throws JSONException, SocketException {
        if (current() != null) return new JSONObject().put("active", true).put("url", cast.url).toString();
        JSONArray addresses = new JSONArray();
        for (String address : addresses()) addresses.put(new JSONObject().put("address", address));
        return new JSONObject().put("active", false).put("addresses", addresses).toString();
    }

    /** Binds a free port on address and serves the note there; a running cast ends first. */
    public synchronized void start(String title, String html, String bearerToken, String address) throws IOException {
        stop();
        ServerSocket socket;
        try { socket = new ServerSocket(0, 50, InetAddress.getByName(address)); }
        catch (IOException error) { throw new IOException("无法在 " + address + " 上开始投屏，请刷新网络后重试", error); }
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        Cast next = new Cast(socket, key, "http://" + address + ":" + socket.getLocalPort() + "/" + key + "/");
        next.title = title; next.html = html; next.token = bearerToken;
        cast = next;
        Thread thread = new Thread(() -> accept(next), "lan-cast-accept");
        thread.setDaemon(true);
        thread.start();
    }

    /** The viewer picks up the new revision on its next poll. */
    public synchronized void update(String title, String html, String bearerToken) {
        Cast running = current();
        if (running == null) throw new IllegalStateException("投屏已结束");
        running.title = title; running.html = html; running.token = bearerToken;
        running.revision++;
    }

    public synchronized void stop() {
        if (cast != null) cast.close();
        cast = null;
    }

    /** The running cast, or null; one past its hour is ended here. */
    private Cast current() {
        if (cast != null && System.currentTimeMillis() >= cast.expires) stop();
        return cast;
    }

    private synchronized void ended(Cast which) {
        if (cast == which) cast = null;
        which.close();
    }

    /**
     * The system property welsaro.cast.address when set (a setting for this machine), then the
     * IPv4 addresses of interfaces that are up, not loopback and not tunnels.
     */
    private static List<String> addresses() throws SocketException {
        List<String> found = new ArrayList<>();
        String setting = System.getProperty("welsaro.cast.address", "");
        if (!setting.isEmpty()) found.add(setting);
        Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface face : faces == null ? new ArrayList<NetworkInterface>() : Collections.list(faces)) {
            if (!face.isUp() || face.isLoopback() || face.getName().startsWith("tun")) continue;
            for (InetAddress address : Collections.list(face.getInetAddresses()))
                if (address instanceof Inet4Address && !found.contains(address.getHostAddress())) found.add(address.getHostAddress());
        }
        return found;
    }

    /** Takes connections until the socket is closed or the hour is over. */
    private void accept(Cast which) {
        try {
            for (long left; (left = which.expires - System.currentTimeMillis()) > 0; ) {
                which.socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
                try {
                    Socket client = which.socket.accept();
                    which.pool.execute(() -> serve(which, client));
                } catch (SocketTimeoutException over) {
                    // The loop condition ends the cast once the hour has passed.
                }
            }
        } catch (IOException | RejectedExecutionException closed) {
            // stop closed the socket.
        }
        ended(which);
    }

    /** One GET per connection: the viewer's files, the note, or a path passed on to the server. */
    private void serve(Cast which, Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            client.setSoTimeout(15000);
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // Headers are not needed.
            }
            if (request.length != 3 || !request[0].equals("GET")) { send(out, 405, "text/plain; charset=utf-8", bytes("只支持 GET")); return; }
            String path = request[1].split("\\?", 2)[0], prefix = "/" + which.key + "/";
            String name = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
            if ("".equals(name)) name = "index.html";
            if (name != null && viewer(name) != null) send(out, 200, viewer(name), assets.read(name));
            else if ("note".equals(name)) send(out, 200, "application/json; charset=utf-8", bytes(note(which)));
            else if (name != null && name.matches("api/(media|attachments)(/[A-Za-z0-9_-]+)+")) pass(which, name, out);
            else send(out, 404, "text/plain; charset=utf-8", bytes("投屏链接无效或已失效"));
        } catch (Exception broken) {
            // The connection is closed; the viewer tries again on its next poll.
        }
    }

    /** The viewer's files, the only names asked of assets, by the type they are served as; null for any other name. */
    private static String viewer(String name) {
        switch (name) {
            case "index.html": return "text/html; charset=utf-8";
            case "viewer.js": return "text/javascript; charset=utf-8";
            case "viewer.css": return "text/css; charset=utf-8";
            default: return null;
        }
    }

    private synchronized String note(Cast which) throws JSONException {
        return new JSONObject().put("title", which.title).put("html", which.html).put("revision", which.revision).toString();
    }

    /** GET on the app's origin (the one Api uses) with the user's token; status, type and body go back as they come. */
    private void pass(Cast which, String path, OutputStream out) throws IOException {
        String token;
        synchronized (this) { token = which.token; }
        URL target = new URL(System.getProperty("welsaro.origin", "https://note.app.example") + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(180000);
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String type = connection.getContentType();
            head(out, status, type == null ? "application/octet-stream" : type, connection.getContentLengthLong());
            if (body == null) return;
            try (body) {
                byte[] buffer = new byte[8192];
                for (int read; (read = body.read(buffer)) != -1; ) out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** One header line without its CR LF; longer than 8 KiB is refused. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = in.read()) != '\n'; ) {
            if (next < 0 || line.size() > 8192) throw new IOException("请求不完整");
            if (next != '\r') line.write(next);
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static void send(OutputStream out, int status, String type, byte[] data) throws IOException {
        head(out, status, type, data.length);
        out.write(data);
    }

    /** A length below zero is left out; the connection closes after every reply. */
    private static void head(OutputStream out, int status, String type, long length) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Status";
        out.write(bytes("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\n"
            + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
            + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n"));
    }
}
