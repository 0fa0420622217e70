/*
 * Backend stand-in, VPN assets group: each user's servers, scripts and lines (a line belongs to a
 * server, and deleting the server takes its lines), public scripts kept by admins, host key
 * fingerprints, install and reboot jobs, and SSH terminals; under /vpn for users with VIP or VPN
 * access and under /admin/vpn for admins, who act on any user's records. Versions guard every
 * change (409 on a stale one). The hosts it would command are stand-ins: a fingerprint is made
 * from the server's host and port, a job ends at once with output naming its script and server,
 * and a terminal echoes what is sent to it; nothing is run.
 */
package com.welsaro.stub.server;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class VpnAssets {
    interface Scoped { Object handle(Server.Call call, boolean admin) throws Exception; }

    private static final Pattern LINK = Pattern.compile("(?i)(ss|vmess|vless|trojan|hysteria2|tuic|ssr|l2tp)://\\S+");
    private static final Pattern LABEL = Pattern.compile(
        "(?i)(ip|host|地址|主机|端口|port|账号|用户名?|user(?:name)?|密码|password)\\s*[:：=]\\s*(\\S.*)");
    private static final int CONTENT = 1024 * 1024;
    private final Server server;
    /** Assets by id (with ownerId, "" for public scripts), their content apart. */
    final Map<String, JSONObject> assets = new LinkedHashMap<>();
    final Map<String, String> contents = new HashMap<>();
    /** Jobs by id (with ownerId and output), terminals by id: {ownerId, serverId, createdBy, closed} and their output. */
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>(), terminals = new HashMap<>();
    private final Map<String, StringBuilder> screens = new HashMap<>();

    VpnAssets(Server server) {
        this.server = server;
        both("GET", "/assets", (call, admin) -> {
            String kind = kind(call.query("kind")), group = call.query("group");
            String q = lower(call.query("q")), who = lower(call.query("user")), owner = call.query("ownerId");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject asset : assets.values()) {
                if (!asset.getString("kind").equals(kind) || asset.getBoolean("publicScript")) continue;
                if (admin ? owner != null && !owner.equals(asset.getString("ownerId"))
                    : !asset.getString("ownerId").equals(call.userId())) continue;
                if (group != null && !group.isEmpty() && !group.equals(group(asset))) continue;
                if (!(asset.getString("name") + " " + asset.getString("location") + " " + asset.getString("protocol")
                    + " " + asset.getString("remark")).toLowerCase(Locale.ROOT).contains(q)) continue;
                JSONObject user = server.accounts.users.get(asset.getString("ownerId"));
                if (!(user.getString("username") + " " + user.getString("nickname")).toLowerCase(Locale.ROOT).contains(who)) continue;
                rows.add(admin ? new JSONObject().put("asset", asset).put("ownerId", asset.getString("ownerId"))
                    .put("ownerName", user.getString("username")) : asset);
            }
            return Admin.page(rows, call);
        });
        both("GET", "/assets/{id}", (call, admin) -> {
            JSONObject asset = asset(call, call.var("id"), admin, null);
            JSONObject reply = new JSONObject().put("asset", asset).put("content", contents.get(asset.getString("id")));
            return admin ? reply.put("ownerId", asset.getString("ownerId")) : reply;
        });
        both("POST", "/assets", (call, admin) -> save(call.body(), null, admin ? owner(call) : call.userId()));
        both("PUT", "/assets/{id}", (call, admin) -> save(call.body(), stale(asset(call, call.var("id"), admin, null),
            call.body().optLong("version", -1)), null));
        both("DELETE", "/assets/{id}", (call, admin) -> remove(stale(asset(call, call.var("id"), admin, null),
            Long.parseLong(call.query("version")))));

        server.route("GET", "/vpn/public-scripts", call -> {
            allow(call, false);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject asset : assets.values()) if (asset.getBoolean("publicScript")) rows.add(asset);
            return Admin.page(rows, call);
        });
        server.route("GET", "/vpn/public-scripts/{id}", call -> {
            allow(call, false);
            JSONObject asset = publicScript(call.var("id"));
            return new JSONObject().put("asset", asset).put("content", contents.get(asset.getString("id")));
        });
        server.route("POST", "/admin/vpn/public-scripts", call -> {
            allow(call, true);
            if (!"SCRIPT".equals(call.body().optString("kind"))) throw new Server.Fail(400, "公共脚本只能是脚本");
            return save(call.body(), null, "");
        });
        server.route("PUT", "/admin/vpn/public-scripts/{id}", call -> {
            allow(call, true);
            return save(call.body(), stale(publicScript(call.var("id")), call.body().optLong("version", -1)), null);
        });
        server.route("DELETE", "/admin/vpn/public-scripts/{id}", call -> {
            allow(call, true);
            return remove(stale(publicScript(call.var("id")), Long.parseLong(call.query("version"))));
        });
        server.upload("/vpn/scripts/upload", call -> {
            allow(call, false);
            Server.Part part = call.part("file");
            if (part.data().length > CONTENT) throw new Server.Fail(400, "脚本不能超过 1 MB");
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(part.data())).toString();
            } catch (CharacterCodingException notText) { throw new Server.Fail(400, "脚本须为 UTF-8 文本"); }
            return save(new JSONObject().put("kind", "SCRIPT").put("name", part.filename()).put("content", text)
                .put("remark", "").put("createsLines", false), null, call.userId());
        });

        both("POST", "/servers/{id}/fingerprint", (call, admin) -> {
            JSONObject asset = asset(call, call.var("id"), admin, "SERVER");
            // The algorithm is a fixed value: every server reports ssh-ed25519 here, whatever key
            // type a real host would present.
            return new JSONObject().put("serverId", asset.getString("id")).put("host", asset.getString("host"))
                .put("port", asset.getInt("port")).put("algorithm", "ssh-ed25519")
                .put("fingerprint", fingerprint(asset)).put("version", asset.getLong("version"));
        });
        both("PUT", "/servers/{id}/fingerprint", (call, admin) -> {
            JSONObject asset = stale(asset(call, call.var("id"), admin, "SERVER"), call.body().optLong("version", -1));
            if (!fingerprint(asset).equals(call.body().optString("fingerprint")))
                throw new Server.Fail(409, "主机指纹已变化，请重新核验");
            return touch(asset.put("fingerprint", fingerprint(asset)));
        });
        both("PUT", "/servers/{id}/system", (call, admin) ->
            pinned(stale(asset(call, call.var("id"), admin, "SERVER"), call.body().optLong("version", -1)),
                call.body().optString("fingerprint")));
        both("POST", "/servers/{id}/reboot", (call, admin) -> {
            JSONObject host = pinned(asset(call, call.var("id"), admin, "SERVER"), null);
            return job(call, host, "重启服务器", "服务器：" + host.getString("name") + "（" + address(host) + "）\n"
                + "命令：reboot\n" + "连接将中断，服务器稍后恢复。\n");
        });
        both("POST", "/servers/{id}/install", (call, admin) -> {
            JSONObject body = call.body();
            JSONObject host = pinned(stale(asset(call, call.var("id"), admin, "SERVER"), body.optLong("serverVersion", -1)), null);
            JSONObject script = stale(script(body.getString("scriptId"), host.getString("ownerId")), body.optLong("scriptVersion", -1));
            String text = contents.get(script.getString("id"));
            return job(call, host, script.getString("name"), "服务器：" + host.getString("name") + "（" + address(host) + "）\n"
                + "脚本：" + script.getString("name") + "（版本 " + script.getLong("version") + "，"
                + text.split("\n", -1).length + " 行）\n" + "以 " + host.getString("username") + " 身份执行完毕。\n");
        });
        both("GET", "/jobs", (call, admin) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject job : jobs.values())
                if (admin || job.getString("ownerId").equals(call.userId())) rows.add(0, summary(job));
            return Admin.page(rows, call);
        });
        both("GET", "/jobs/{id}", (call, admin) -> {
            JSONObject job = jobs.get(call.var("id"));
            if (job == null || !admin && !job.getString("ownerId").equals(call.userId())) throw new Server.Fail(404, "任务不存在");
            return new JSONObject().put("job", summary(job)).put("output", job.getString("output"));
        });

        both("POST", "/servers/{id}/terminal", (call, admin) -> {
            JSONObject host = pinned(asset(call, call.var("id"), admin, "SERVER"), null);
            JSONObject terminal = new JSONObject().put("id", Server.id()).put("serverId", host.getString("id"))
                .put("ownerId", host.getString("ownerId")).put("createdBy", call.userId()).put("closed", false);
            terminals.put(terminal.getString("id"), terminal);
            screens.put(terminal.getString("id"), new StringBuilder(host.getString("username") + "@" + address(host) + " 已连接\r\n"));
            return new JSONObject().put("id", terminal.getString("id"));
        });
        both("GET", "/terminals/{tid}", (call, admin) -> {
            JSONObject terminal = terminal(call, admin);
            byte[] all = screens.get(terminal.getString("id")).toString().getBytes(StandardCharsets.UTF_8);
            int from = Math.min(Math.max(0, Integer.parseInt(call.query("offset"))), all.length);
            return new JSONObject().put("offset", all.length).put("closed", terminal.getBoolean("closed"))
                .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(all, from, all.length)));
        });
        both("POST", "/terminals/{tid}", (call, admin) -> {
            JSONObject terminal = open(terminal(call, admin));
            String command = call.body().getString("command");
            if (command.length() > 4096) throw new Server.Fail(400, "命令最多 4096 字");
            screens.get(terminal.getString("id")).append(call.body().optBoolean("interrupt") ? "^C\r\n" : command + "\r\n");
            return new JSONObject();
        });
        both("POST", "/terminals/{tid}/script", (call, admin) -> {
            JSONObject terminal = open(terminal(call, admin));
            JSONObject script = stale(script(call.body().getString("scriptId"), terminal.getString("ownerId")),
                call.body().optLong("scriptVersion", -1));
            screens.get(terminal.getString("id")).append("$ sh ").append(script.getString("name")).append("\r\n")
                .append(contents.get(script.getString("id")).replace("\n", "\r\n")).append("\r\n");
            return new JSONObject();
        });
        both("DELETE", "/terminals/{tid}", (call, admin) -> {
            terminal(call, admin).put("closed", true);
            return new JSONObject();
        });
    }

    /**
     * A route under /vpn and under /admin/vpn (admins). Any account reads its own asset list and
     * records (the VPN screen lists the account's lines); the rest of /vpn needs VIP, VPN access or
     * the admin role.
     */
    private void both(String method, String template, Scoped handler) {
        boolean read = method.equals("GET") && template.startsWith("/assets");
        server.route(method, "/vpn" + template, call -> {
            if (!read) allow(call, false);
            return handler.handle(call, false);
        });
        server.route(method, "/admin/vpn" + template, call -> { allow(call, true); return handler.handle(call, true); });
    }

    /** User paths need VIP, VPN access or the admin role; admin paths need the admin role. */
    static void allow(Server.Call call, boolean admin) {
        boolean isAdmin = "admin".equals(call.user.optString("role"));
        if (admin && !isAdmin) throw new Server.Fail(403, "仅管理员可访问");
        if (!isAdmin && !call.user.optBoolean("vipActive") && !call.user.optBoolean("vpnEnabled"))
            throw new Server.Fail(403, "VPN 管理需 VIP 或管理员授权");
    }

    /** The user an admin creates a record for. */
    String owner(Server.Call call) throws JSONException {
        String id = call.body().optString("ownerId");
        if (!server.accounts.users.containsKey(id)) throw new Server.Fail(400, "请选择用户");
        return id;
    }

    static String lower(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    private static String kind(String value) {
        if (!"SERVER".equals(value) && !"SCRIPT".equals(value) && !"LINE".equals(value)) throw new Server.Fail(400, "记录类型无效");
        return value;
    }

    private static String group(JSONObject asset) throws JSONException {
        String location = asset.getString("location");
        return location.isEmpty() ? "待定位" : location.startsWith("中国") ? "中国" : "海外";
    }

    /** The caller's own record (any user's for an admin), of the kind when one is given. */
    private JSONObject asset(Server.Call call, String id, boolean admin, String kind) throws JSONException {
        JSONObject asset = assets.get(id);
        if (asset == null || asset.getBoolean("publicScript")
            || !admin && !asset.getString("ownerId").equals(call.userId())
            || kind != null && !asset.getString("kind").equals(kind)) throw new Server.Fail(404, "记录不存在");
        return asset;
    }

    private JSONObject publicScript(String id) {
        JSONObject asset = assets.get(id);
        if (asset == null || !asset.optBoolean("publicScript")) throw new Server.Fail(404, "脚本不存在");
        return asset;
    }

    /** A script the server's owner may run: one of theirs or a public one. */
    private JSONObject script(String id, String ownerId) throws JSONException {
        JSONObject script = assets.get(id);
        if (script == null || !script.getString("kind").equals("SCRIPT")
            || !script.getBoolean("publicScript") && !script.getString("ownerId").equals(ownerId)) throw new Server.Fail(404, "脚本不存在");
        return script;
    }

    private static JSONObject stale(JSONObject asset, long version) throws JSONException {
        if (asset.getLong("version") != version) throw new Server.Fail(409, "记录已被修改，请刷新后重试");
        return asset;
    }

    /** Commands go only to a server whose host key was confirmed, and still matches when one is sent. */
    private static JSONObject pinned(JSONObject host, String sent) throws JSONException {
        if (host.getString("fingerprint").isEmpty()) throw new Server.Fail(400, "请先核验 SSH 主机指纹");
        if (sent != null && !sent.equals(host.getString("fingerprint"))) throw new Server.Fail(409, "主机指纹不一致，请重新核验");
        return host;
    }

    /** The host key a server at this host and port presents here: a digest of the address. */
    static String fingerprint(JSONObject host) throws JSONException {
        try {
            // Keeps the SSH "SHA256:" fingerprint form (unpadded Base64 of a SHA-256 digest), but
            // digests the "host:port" text rather than a host public key, as a real SSH
            // fingerprint does. So a server's fingerprint changes only when its address changes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(address(host).getBytes(StandardCharsets.UTF_8));
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    private static String address(JSONObject host) throws JSONException { return host.getString("host") + ":" + host.getInt("port"); }

    private static JSONObject touch(JSONObject asset) throws JSONException {
        return asset.put("version", asset.getLong("version") + 1).put("updatedAt", Server.now());
    }

    /** A line in the owner's account, as VPN management adds one (for tests and the start). */
    JSONObject line(String ownerId, String name, String content) throws JSONException {
        return save(new JSONObject().put("kind", "LINE").put("name", name).put("content", content).put("serverId", ""), null, ownerId);
    }

    /**
     * Creates (owner given) or updates a record from the body; a changed address drops the pinned
     * key. A line names one of its owner's servers, or none ("").
     */
    private JSONObject save(JSONObject body, JSONObject asset, String ownerId) throws JSONException {
        String kind = asset == null ? kind(body.optString("kind")) : asset.getString("kind");
        String name = body.optString("name").trim(), content = body.optString("content");
        if (name.isEmpty() || name.length() > 120 || content.isBlank()) throw new Server.Fail(400, "请填写名称与内容");
        if (content.getBytes(StandardCharsets.UTF_8).length > CONTENT) throw new Server.Fail(400, "内容不能超过 1 MB");
        if (body.optString("remark").length() > 2000) throw new Server.Fail(400, "备注最多 2000 字");
        if (kind.equals("SCRIPT") && !name.toLowerCase(Locale.ROOT).endsWith(".sh")) throw new Server.Fail(400, "脚本名称须以 .sh 结尾");
        if (asset == null) asset = new JSONObject().put("id", Server.id()).put("kind", kind).put("ownerId", ownerId)
            .put("publicScript", ownerId.isEmpty()).put("fingerprint", "").put("version", 0L).put("createdAt", Server.now());
        JSONObject fields = new JSONObject().put("host", "").put("port", 0).put("username", "").put("location", "")
            .put("protocol", "").put("tags", "").put("serverId", "").put("operatingSystem", "").put("systemVersion", "");
        if (kind.equals("SERVER")) {
            server(content, fields);
            fields.put("tags", "SSH").put("operatingSystem", body.optString("operatingSystem").trim())
                .put("systemVersion", body.optString("systemVersion").trim());
        } else if (kind.equals("LINE")) {
            String trimmed = content.trim();
            Matcher link = LINK.matcher(trimmed);
            boolean wireguard = trimmed.startsWith("[Interface]");
            if (!wireguard && !link.matches()) throw new Server.Fail(400, "线路内容须为受支持的分享链接或 WireGuard 配置");
            JSONObject host = body.optString("serverId").isEmpty() ? null : assets.get(body.optString("serverId"));
            if (!body.optString("serverId").isEmpty() && (host == null || !host.getString("kind").equals("SERVER")
                || !host.getString("ownerId").equals(asset.getString("ownerId")))) throw new Server.Fail(400, "请选择服务器");
            String protocol = wireguard ? "wireguard" : link.group(1).toLowerCase(Locale.ROOT);
            if (host != null) fields.put("serverId", host.getString("id")).put("host", host.getString("host"))
                .put("location", host.getString("location"));
            fields.put("protocol", protocol).put("tags", protocol.toUpperCase(Locale.ROOT));
        } else fields.put("tags", body.optBoolean("createsLines") ? "创建线路" : "脚本");
        if (kind.equals("SERVER") && !(fields.getString("host") + ":" + fields.getInt("port")).equals(
            asset.optString("host") + ":" + asset.optInt("port"))) asset.put("fingerprint", "");
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) { String key = keys.next(); asset.put(key, fields.get(key)); }
        // A server's system is left out until known, so it reads as not yet read.
        if (asset.getString("operatingSystem").isEmpty()) asset.remove("operatingSystem");
        asset.put("name", name).put("remark", body.optString("remark")).put("createsLines", kind.equals("SCRIPT") && body.optBoolean("createsLines"));
        assets.put(asset.getString("id"), asset);
        contents.put(asset.getString("id"), content);
        return touch(asset);
    }

    /**
     * Host, port and account from a server's connection text: labelled lines (IP: …, 端口: …) or the
     * words in order, "host[:port] [port] [account] [password]". The port defaults to 22.
     */
    private static void server(String content, JSONObject fields) throws JSONException {
        Map<String, String> labelled = new HashMap<>();
        List<String> words = new ArrayList<>();
        for (String line : content.split("\\R")) {
            Matcher label = LABEL.matcher(line.trim());
            if (label.matches()) labelled.put(label.group(1).toLowerCase(Locale.ROOT), label.group(2).trim());
            else for (String word : line.trim().split("[\\s,，;；]+")) if (!word.isEmpty()) words.add(word);
        }
        String host = first(labelled, "ip", "host", "地址", "主机"), port = first(labelled, "端口", "port");
        String user = first(labelled, "账号", "用户", "用户名", "user", "username");
        int at = 0;
        if (host == null && at < words.size()) host = words.get(at++);
        if (host != null && host.contains("@")) { user = host.substring(0, host.indexOf('@')); host = host.substring(host.indexOf('@') + 1); }
        if (host != null && host.matches("[^:]+:\\d+")) { port = host.substring(host.indexOf(':') + 1); host = host.substring(0, host.indexOf(':')); }
        if (port == null && at < words.size() && words.get(at).matches("\\d+")) port = words.get(at++);
        if (user == null && at < words.size()) user = words.get(at);
        if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]{1,253}")) throw new Server.Fail(400, "请在连接信息中填写服务器 IP 或域名");
        int number = port == null ? 22 : port.matches("\\d{1,5}") ? Integer.parseInt(port) : 0;
        if (number < 1 || number > 65535) throw new Server.Fail(400, "端口无效");
        fields.put("host", host).put("port", number).put("username", user == null ? "root" : user);
    }

    private static String first(Map<String, String> values, String... keys) {
        for (String key : keys) if (values.containsKey(key)) return values.get(key);
        return null;
    }

    private JSONObject remove(JSONObject asset) throws JSONException {
        String id = asset.getString("id");
        Predicate<JSONObject> gone = item -> item.optString("id").equals(id) || item.optString("serverId").equals(id)
            && item.optString("kind").equals("LINE");
        for (JSONObject item : new ArrayList<>(assets.values())) if (gone.test(item)) {
            assets.remove(item.getString("id"));
            contents.remove(item.getString("id"));
        }
        return new JSONObject();
    }

    /** A job on the server that ends at once with its output. */
    private JSONObject job(Server.Call call, JSONObject host, String scriptName, String output) throws JSONException {
        JSONObject job = new JSONObject().put("id", Server.id()).put("serverId", host.getString("id"))
            .put("serverName", host.getString("name")).put("scriptName", scriptName).put("ownerId", host.getString("ownerId"))
            .put("createdBy", call.userId()).put("status", "SUCCEEDED").put("message", "已完成").put("createdAt", Server.now())
            .put("output", output);
        jobs.put(job.getString("id"), job);
        return summary(job);
    }

    private static JSONObject summary(JSONObject job) throws JSONException {
        JSONObject summary = new JSONObject();
        for (String key : new String[] {"id", "serverId", "serverName", "scriptName", "status", "message", "createdAt"})
            summary.put(key, job.get(key));
        return summary;
    }

    /** The caller's terminal; an admin's also names the server's owner (?ownerId=). */
    private JSONObject terminal(Server.Call call, boolean admin) throws JSONException {
        JSONObject terminal = terminals.get(call.var("tid"));
        if (terminal == null || !terminal.getString("createdBy").equals(call.userId())
            || admin && !terminal.getString("ownerId").equals(call.query("ownerId"))) throw new Server.Fail(404, "终端不存在");
        return terminal;
    }

    private static JSONObject open(JSONObject terminal) throws JSONException {
        if (terminal.getBoolean("closed")) throw new Server.Fail(410, "SSH 会话已关闭");
        return terminal;
    }
}
