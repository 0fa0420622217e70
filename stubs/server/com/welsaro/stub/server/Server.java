/*
 * Backend stand-in: replaces the notes app's server, which can't be had here. In memory, on
 * 127.0.0.1, on the JDK's HttpServer and org.json. This core routes /api calls to the groups
 * (Accounts, Notes, Tasks, ...), opens and seals the encrypted ones through Transport, checks the
 * bearer token and runs every handler under one lock. Start it with main (port, --admin NAME:PASSWORD)
 * or in-process with start(0).
 */
package com.welsaro.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Server {
    /** How a route's request and reply travel: sealed JSON, plain JSON, multipart upload, raw download. */
    enum Kind { SEALED, PLAIN, UPLOAD, DOWNLOAD }
    interface Handler { Object handle(Call call) throws Exception; }
    private record Route(String method, Pattern pattern, List<String> names, Kind kind, boolean open, Handler handler) {}
    /** A download's reply: raw bytes sent with their Content-Length. */
    record Raw(String type, byte[] data) {}
    record Part(String filename, String type, byte[] data) {}

    /** An error reply {message} with its status; sealed like any reply on a sealed route. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final List<Route> routes = new ArrayList<>();
    final Transport transport = new Transport(this);
    final Accounts accounts;
    final Notes notes;
    final Vip vip;
    final Profile profile;
    final VpnAssets vpnAssets;
    final Admin admin;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "backend-stand-in"); thread.setDaemon(true); return thread; });

    private Server(int port) throws IOException {
        accounts = new Accounts(this);
        notes = new Notes(this);
        new Tasks(this);
        new Ai(this);
        new Imports(this);
        vip = new Vip(this);
        new QrSignIn(this);
        profile = new Profile(this);
        new Vpn(this);
        new Meetings(this);
        vpnAssets = new VpnAssets(this);
        new Ikuai(this, vpnAssets);
        admin = new Admin(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static Server start(int port) throws IOException { return new Server(port); }
    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    /** Creates an account; role is "admin" or "user". */
    public synchronized JSONObject user(String username, String password, String role) throws JSONException {
        return accounts.create(username, password, role);
    }
    /** Opens VIP payment on this network to this address, as the admin would. */
    public synchronized void vipPayment(String network, String address) throws JSONException {
        vip.payment.put("enabled", true).put("network", network).put("address", address);
    }
    /** Adds a VPN line to the account of that username, as VPN management would. */
    public synchronized JSONObject line(String username, String name, String content) throws JSONException {
        return vpnAssets.line(accounts.byName(username).getString("id"), name, content);
    }
    /** Forgets every transport session, so the next sealed call is answered 419. */
    public void expireSessions() { transport.expireAll(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        int port = 8080; String admin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--admin")) admin = args[++i];
            else port = Integer.parseInt(args[i]);
        }
        Server server = start(port);
        if (admin != null) {
            int colon = admin.indexOf(':');
            if (colon < 1) throw new IllegalArgumentException("--admin NAME:PASSWORD");
            server.user(admin.substring(0, colon), admin.substring(colon + 1), "admin");
        }
        System.out.println("Backend stand-in listening on " + server.origin());
    }

    // Routes, with templates like /notes/{id} under /api.
    void route(String method, String template, Handler handler) { add(method, template, Kind.SEALED, false, handler); }
    void open(String method, String template, Handler handler) { add(method, template, Kind.SEALED, true, handler); }
    void upload(String template, Handler handler) { add("POST", template, Kind.UPLOAD, false, handler); }
    void download(String template, Handler handler) { add("GET", template, Kind.DOWNLOAD, false, handler); }

    void add(String method, String template, Kind kind, boolean open, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher var = Pattern.compile("\\{(\\w+)}").matcher(template);
        while (var.find()) names.add(var.group(1));
        String regex = "/api" + template.replaceAll("\\{\\w+}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), names, kind, open, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), target = exchange.getRequestURI().toString();
        Transport.Opened sealed = null;
        int status = 200;
        Object result;
        try {
            byte[] input = exchange.getRequestBody().readAllBytes();
            Route route = null; Matcher match = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(exchange.getRequestURI().getPath());
                if (candidate.method.equals(method) && m.matches()) { route = candidate; match = m; break; }
            }
            Kind kind = route != null ? route.kind
                : exchange.getRequestHeaders().containsKey("X-Qy-Session") ? Kind.SEALED : Kind.PLAIN;
            if (kind == Kind.SEALED) sealed = transport.open(exchange.getRequestHeaders(), method, target, input);
            if (route == null) throw new Fail(404, "接口不存在");
            Call call = new Call(exchange, route, match);
            if (kind == Kind.SEALED || kind == Kind.PLAIN) call.body = json(kind == Kind.SEALED ? sealed.plain() : input);
            if (kind == Kind.UPLOAD) call.parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), input);
            synchronized (this) {
                call.user = accounts.bearer(call, exchange.getRequestHeaders().getFirst("Authorization"));
                if (call.user == null && !route.open) throw new Fail(401, "登录已失效，请重新登录");
                result = route.handler.handle(call);
            }
        } catch (Fail fail) {
            status = fail.status; result = message(fail.getMessage());
        } catch (JSONException | IllegalArgumentException | DateTimeException | ClassCastException bad) {
            status = 400; result = message("请求内容无效");
        } catch (Exception error) {
            status = 500; result = message("服务器内部错误");
        }
        try (exchange) {
            if (result instanceof Raw raw) { send(exchange, 200, raw.type(), raw.data()); return; }
            byte[] out = String.valueOf(result == null ? new JSONObject() : result).getBytes(StandardCharsets.UTF_8);
            if (sealed != null) out = transport.seal(sealed, status, out);
            send(exchange, status, "application/json; charset=utf-8", out);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }

    private static JSONObject json(byte[] data) throws JSONException {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.isBlank()) return null;
        Object value = new JSONTokener(text).nextValue();
        return value instanceof JSONObject object ? object : null;
    }

    static String message(String text) { return "{\"message\":" + JSONObject.quote(text) + "}"; }

    /** multipart/form-data parts by field name. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Fail(400, "需要 multipart/form-data");
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        // Treat the body as if it began with CRLF so every delimiter looks the same.
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (at >= -2) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, head);
            if (head < 0 || next < 0) throw new Fail(400, "上传内容不完整");
            String headers = new String(body, start + 2, head - start - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                type.find() ? type.group(1) : "application/octet-stream", Arrays.copyOfRange(body, head + 4, next)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
    static String id() { return UUID.randomUUID().toString(); }

    /** One request as the handlers see it. */
    static final class Call {
        final String method, ip, agent;
        /** X-Meeting-Token, sent on a meeting's room calls. */
        final String meetingToken;
        final Map<String, String> vars = new HashMap<>(), query = new HashMap<>();
        JSONObject body, user;
        String token;
        Map<String, Part> parts;

        Call(HttpExchange exchange, Route route, Matcher match) {
            method = exchange.getRequestMethod();
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            meetingToken = exchange.getRequestHeaders().getFirst("X-Meeting-Token");
            for (int i = 0; i < route.names.size(); i++) vars.put(route.names.get(i), match.group(i + 1));
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String var(String name) { return vars.get(name); }
        String query(String name) { return query.get(name); }
        String userId() throws JSONException { return user.getString("id"); }
        JSONObject body() {
            if (body == null) throw new Fail(400, "请求内容无效");
            return body;
        }
        Part part(String name) {
            Part part = parts.get(name);
            if (part == null || part.data().length == 0) throw new Fail(400, "请选择要上传的文件");
            return part;
        }
    }
}
