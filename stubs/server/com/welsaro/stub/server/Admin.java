/*
 * Backend stand-in, admin group: the console of role admin. Overview figures counted from the
 * accounts and notes held here; users (search, create, role and grants, disabling ends their
 * sign-ins); every owner's notes (trash and restore at the listed version, with a reason); the audit
 * log each admin write adds to, filtered by Beijing dates; Telegram bindings; VIP payment and the
 * review of its orders (approval adds a month); the shared settings (bot, reminders, and
 * under names of its own the AI service, /admin/ai/config, and e-mail sign-up, /admin/mail), whose
 * secrets are write-only; the AI proxy pool; and the Telegram ledger's entries (/admin/ledger for
 * admins, /ledger for users with the grant, names of its own too). Every admin call is refused
 * with 403 for anyone else.
 */
package com.welsaro.stub.server;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Admin {
    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final String[] GRANTS = {"telegramLedgerEnabled", "vpnEnabled", "aiAssistantEnabled", "meshEnabled"};
    private final Server server;
    /** Newest last. */
    private final List<JSONObject> audit = new ArrayList<>();
    private final JSONObject bot, reminders, ai, mail, schedule;
    /** The settings' secrets, never sent back: bot token, AI key, mail password. */
    private final Map<String, String> secrets = new HashMap<>();
    /** target -> {running, tested, total, error, candidates, refreshedAt}. */
    private final Map<String, JSONObject> pools = new HashMap<>();
    final Map<String, JSONObject> ledger = new LinkedHashMap<>();

    Admin(Server server) {
        this.server = server;
        bot = new JSONObject(Map.of("enabled", false, "hasToken", false, "aiEnabled", true, "dailyBindingLimit", 2));
        reminders = new JSONObject(Map.of("enabled", false, "advanceMinutes", 10, "repeatMinutes", 10, "repeatCount", 0, "atDue", true));
        ai = new JSONObject(Map.of("enabled", false, "provider", "gemini", "model", "", "hasApiKey", false, "autoFallback", false, "proxy", ""));
        mail = new JSONObject(Map.of("enabled", false, "host", "", "port", 465, "username", "", "hasPassword", false, "from", ""));
        schedule = new JSONObject(Map.of("intervalMinutes", 10, "excludedCountries", new JSONArray()));

        admin("GET", "/admin/overview", this::overview);
        admin("GET", "/admin/users", call -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject user : server.accounts.users.values())
                if (matches(call.query("q"), user.getString("username"), user.getString("nickname"))) list.add(user);
            return page(list, call);
        });
        admin("POST", "/admin/users", call -> {
            JSONObject body = call.body();
            String password = body.getString("password"), nickname = body.optString("nickname").trim();
            if (password.getBytes(StandardCharsets.UTF_8).length > 72) throw new Server.Fail(400, "密码UTF-8不能超过72字节");
            JSONObject user = server.accounts.create(body.getString("username").trim(), password, "user");
            if (!nickname.isEmpty()) user.put("nickname", nickname);
            log(call, "CREATE_USER", user.getString("username"));
            return user;
        });
        admin("PUT", "/admin/users/{id}", call -> {
            JSONObject user = user(call), body = call.body();
            String role = body.optString("role", user.getString("role"));
            boolean disabled = body.optBoolean("disabled", user.getBoolean("disabled"));
            if (!role.equals("admin") && !role.equals("user")) throw new Server.Fail(400, "角色无效");
            if (user == call.user && (!role.equals("admin") || disabled)) throw new Server.Fail(400, "不能取消自己的管理员权限或停用自己");
            user.put("role", role).put("disabled", disabled);
            for (String grant : GRANTS) user.put(grant, body.optBoolean(grant, user.getBoolean(grant)));
            if (disabled) server.accounts.tokens.values().removeIf(user.getString("id")::equals);
            log(call, "UPDATE_USER", user.getString("username") + "：" + body.optString("reason"));
            return user;
        });
        admin("GET", "/admin/users/{id}/telegram", call -> {
            String bound = server.profile.telegram.get(user(call).getString("id"));
            return new JSONObject().put("bound", bound != null).put("username", bound == null ? "" : bound);
        });
        admin("DELETE", "/admin/users/{id}/telegram", call -> {
            JSONObject user = user(call);
            if (server.profile.telegram.remove(user.getString("id")) == null) throw new Server.Fail(404, "该账号尚未绑定 Telegram");
            log(call, "UNBIND_TELEGRAM", user.getString("username"));
            return new JSONObject();
        });

        admin("GET", "/admin/notes", call -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject note : server.notes.notes.values()) {
                JSONObject owner = server.accounts.users.get(note.getString("ownerId"));
                if (!note.optBoolean("purged") && matches(call.query("q"), note.getString("title"),
                    owner.getString("username"), owner.getString("nickname")))
                    list.add(new JSONObject().put("id", note.getString("id")).put("title", note.getString("title"))
                        .put("ownerName", owner.getString("username")).put("updatedAt", note.optString("updatedAt"))
                        .put("deleted", note.getBoolean("deleted")).put("version", note.getLong("version")));
            }
            list.sort((a, b) -> b.optString("updatedAt").compareTo(a.optString("updatedAt")));
            return page(list, call);
        });
        admin("PUT", "/admin/notes/{id}", call -> {
            JSONObject note = server.notes.notes.get(call.var("id")), body = call.body();
            String reason = body.optString("reason").trim();
            if (note == null || note.optBoolean("purged")) throw new Server.Fail(404, "笔记不存在");
            if (reason.isEmpty() || reason.length() > 200) throw new Server.Fail(400, "请填写200字以内的操作原因");
            if (body.getLong("version") != note.getLong("version")) throw new Server.Fail(409, "笔记已被修改，请刷新后重试");
            boolean deleted = body.getBoolean("deleted");
            note.put("deleted", deleted).put("version", note.getLong("version") + 1).put("updatedAt", Server.now());
            log(call, deleted ? "TRASH_NOTE" : "RESTORE_NOTE", "《" + note.getString("title") + "》：" + reason);
            return new JSONObject();
        });

        admin("GET", "/admin/audit", call -> {
            LocalDate from = call.query("from") == null ? null : LocalDate.parse(call.query("from"));
            LocalDate to = call.query("to") == null ? null : LocalDate.parse(call.query("to"));
            if (from != null && to != null && to.isBefore(from)) throw new Server.Fail(400, "结束日期不能早于开始日期");
            List<JSONObject> list = new ArrayList<>();
            for (int i = audit.size() - 1; i >= 0; i--) {
                JSONObject row = audit.get(i);
                LocalDate day = Instant.parse(row.getString("createdAt")).atZone(BEIJING).toLocalDate();
                if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) && matches(call.query("q"),
                    row.getString("actor"), row.getString("action"), row.getString("ipAddress"), row.getString("detail")))
                    list.add(row);
            }
            return page(list, call);
        });

        admin("GET", "/vpn/bot", call -> bot);
        admin("PUT", "/vpn/bot", call -> {
            JSONObject body = call.body();
            int limit = range(body, "dailyBindingLimit", 1, 100);
            String token = body.optString("token").trim();
            if (!token.isEmpty()) secrets.put("bot", token);
            bot.put("enabled", body.getBoolean("enabled")).put("aiEnabled", body.getBoolean("aiEnabled"))
                .put("dailyBindingLimit", limit).put("hasToken", secrets.containsKey("bot"));
            log(call, "CONFIGURE_VPN_BOT", "启用：" + bot.getBoolean("enabled") + "，每日绑定：" + limit);
            return bot;
        });
        admin("GET", "/admin/reminders", call -> reminders);
        admin("PUT", "/admin/reminders", call -> {
            JSONObject body = call.body();
            reminders.put("advanceMinutes", range(body, "advanceMinutes", 0, 1440))
                .put("repeatMinutes", range(body, "repeatMinutes", 1, 1440)).put("repeatCount", range(body, "repeatCount", 0, 5))
                .put("enabled", body.getBoolean("enabled")).put("atDue", body.getBoolean("atDue"));
            log(call, "CONFIGURE_REMINDERS", reminders.toString());
            return reminders;
        });
        admin("GET", "/admin/vip/config", call -> server.vip.payment);
        admin("PUT", "/admin/vip/config", call -> {
            JSONObject body = call.body();
            String network = body.getString("network").trim(), address = body.getString("address").trim();
            String instructions = body.optString("instructions");
            if (network.isEmpty() || network.length() > 32 || address.length() > 128 || instructions.length() > 500
                || body.getBoolean("enabled") && address.isEmpty()) throw new Server.Fail(400, "开放充值前请填写收款网络和地址");
            server.vip.payment.put("enabled", body.getBoolean("enabled")).put("network", network).put("address", address)
                .put("instructions", instructions);
            log(call, "CONFIGURE_VIP_PAYMENT", network + " · " + address);
            return server.vip.payment;
        });
        admin("GET", "/admin/vip/orders", call -> {
            List<JSONObject> list = new ArrayList<>(server.vip.orders);
            Collections.reverse(list);
            return page(list, call);
        });
        admin("PUT", "/admin/vip/orders/{id}", call -> {
            JSONObject order = null, body = call.body();
            for (JSONObject item : server.vip.orders) if (item.getString("id").equals(call.var("id"))) order = item;
            if (order == null) throw new Server.Fail(404, "充值凭证不存在");
            if (!order.getString("status").equals("PENDING") || body.getLong("version") != order.getLong("version"))
                throw new Server.Fail(409, "该凭证已审核或已变更，请刷新");
            boolean approve = body.getBoolean("approve");
            String note = body.optString("note").trim();
            order.put("status", approve ? "APPROVED" : "REJECTED").put("reviewNote", note.length() > 200 ? note.substring(0, 200) : note)
                .put("version", order.getLong("version") + 1);
            JSONObject owner = server.accounts.users.get(order.getString("ownerId"));
            if (approve) {
                // A month from the current expiry while it runs, else from now, in Beijing's calendar.
                Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                Instant until = owner.optString("vipExpiresAt").isEmpty() ? now : Instant.parse(owner.getString("vipExpiresAt"));
                String expires = (until.isAfter(now) ? until : now).atZone(BEIJING).plusMonths(1).toInstant().toString();
                owner.put("vipActive", true).put("vipExpiresAt", expires);
                order.put("vipExpiresAt", expires);
            }
            log(call, approve ? "APPROVE_VIP_ORDER" : "REJECT_VIP_ORDER", owner.getString("username") + " · " + order.getString("txId"));
            return order;
        });
        admin("GET", "/admin/ai/config", call -> ai);
        admin("PUT", "/admin/ai/config", call -> {
            JSONObject body = call.body();
            String provider = body.getString("provider"), model = body.getString("model").trim();
            String key = body.optString("apiKey").trim(), proxy = body.optString("proxy").trim();
            if (!provider.equals("gemini") && !provider.equals("openrouter")) throw new Server.Fail(400, "AI 服务商无效");
            if (model.length() > 120 || !proxy.isEmpty() && proxy(proxy) == null) throw new Server.Fail(400, "模型名称或代理地址无效");
            if (body.getBoolean("enabled") && (model.isEmpty() || key.isEmpty() && !secrets.containsKey("ai")))
                throw new Server.Fail(400, "启用前请填写模型名称和 API Key");
            if (!key.isEmpty()) secrets.put("ai", key);
            ai.put("enabled", body.getBoolean("enabled")).put("provider", provider).put("model", model)
                .put("autoFallback", body.getBoolean("autoFallback")).put("proxy", proxy).put("hasApiKey", secrets.containsKey("ai"));
            log(call, "UPDATE_AI_CONFIG", provider + " · " + model + (proxy.isEmpty() ? "" : " · 代理 " + proxy));
            return ai;
        });
        admin("GET", "/admin/mail", call -> mail);
        admin("PUT", "/admin/mail", call -> {
            JSONObject body = call.body();
            String host = body.getString("host").trim(), from = body.getString("from").trim();
            String password = body.optString("password");
            int port = range(body, "port", 1, 65535);
            if (!host.matches("[A-Za-z0-9.-]{0,253}") || !from.isEmpty() && !from.matches("[^@\\s]+@[^@\\s]+"))
                throw new Server.Fail(400, "SMTP 服务器或发件人地址无效");
            if (body.getBoolean("enabled") && (host.isEmpty() || from.isEmpty())) throw new Server.Fail(400, "开放注册前请填写 SMTP 服务器和发件人");
            if (!password.isEmpty()) secrets.put("mail", password);
            mail.put("enabled", body.getBoolean("enabled")).put("host", host).put("port", port)
                .put("username", body.getString("username").trim()).put("from", from).put("hasPassword", secrets.containsKey("mail"));
            log(call, "UPDATE_MAIL_CONFIG", host + ":" + port + " · " + from);
            return mail;
        });

        admin("GET", "/admin/ai/proxies", call -> {
            JSONObject pool = pool(call.query("target"));
            if (System.currentTimeMillis() - pool.getLong("refreshedAt") > schedule.getInt("intervalMinutes") * 60000L) refresh(pool);
            return pool;
        });
        admin("POST", "/admin/ai/proxies/refresh", call -> refresh(pool(call.query("target"))));
        admin("POST", "/admin/ai/proxies/test", call -> {
            JSONObject pool = pool(call.body().getString("target"));
            JSONArray addresses = call.body().getJSONArray("addresses"), kept = new JSONArray();
            JSONArray candidates = pool.getJSONArray("candidates");
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject item = candidates.getJSONObject(i);
                boolean asked = false;
                for (int j = 0; j < addresses.length(); j++) asked |= addresses.getString(j).equals(item.getString("address"));
                if (!asked || check(item)) kept.put(item);
            }
            return pool.put("candidates", kept);
        });
        admin("GET", "/admin/ai/proxies/schedule", call -> schedule);
        admin("PUT", "/admin/ai/proxies/schedule", call -> {
            JSONArray codes = call.body().getJSONArray("excludedCountries");
            for (int i = 0; i < codes.length(); i++)
                if (!codes.getString(i).matches("[A-Z]{2}")) throw new Server.Fail(400, "地区代码应为两位字母");
            schedule.put("intervalMinutes", range(call.body(), "intervalMinutes", 1, 1440)).put("excludedCountries", codes);
            log(call, "UPDATE_PROXY_POOL", schedule.toString());
            return schedule;
        });

        for (String base : new String[] {"/ledger", "/admin/ledger"}) {
            boolean all = base.startsWith("/admin");
            route(all, "GET", base, call -> {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject entry : ledger.values()) {
                    JSONObject owner = server.accounts.users.get(entry.getString("ownerId"));
                    if ((all || owner == call.user) && matches(call.query("q"), entry.getString("remark"), entry.getString("amount"))
                        && matches(all ? call.query("user") : null, owner.getString("username"), owner.getString("nickname")))
                        list.add(0, new JSONObject(entry.toString()).put("ownerName", owner.getString("username")));
                }
                return page(list, call);
            });
            route(all, "POST", base, call -> {
                JSONObject body = call.body();
                JSONObject owner = all ? server.accounts.users.get(body.optString("ownerId")) : call.user;
                if (owner == null) throw new Server.Fail(400, "请选择用户");
                String remark = body.optString("remark").trim();
                if (remark.length() > 500) throw new Server.Fail(400, "备注不能超过500字");
                JSONObject entry = new JSONObject().put("id", Server.id()).put("ownerId", owner.getString("id"))
                    .put("amount", money(body.getString("amount"), false)).put("discount", money(body.getString("discount"), true))
                    .put("remark", remark).put("createdAt", Server.now()).put("version", 1L);
                ledger.put(entry.getString("id"), entry);
                if (all) log(call, "CREATE_TELEGRAM_ENTRY", owner.getString("username") + " · " + entry.getString("amount"));
                return entry;
            });
            route(all, "DELETE", base + "/{id}", call -> {
                JSONObject entry = ledger.get(call.var("id"));
                if (entry == null || !all && !entry.getString("ownerId").equals(call.userId())) throw new Server.Fail(404, "流水不存在");
                if (Long.parseLong(call.query("version")) != entry.getLong("version")) throw new Server.Fail(409, "流水已被修改，请刷新后重试");
                ledger.remove(entry.getString("id"));
                if (all) log(call, "DELETE_TELEGRAM_ENTRY", entry.getString("amount") + " · " + entry.getString("remark"));
                return new JSONObject();
            });
        }
    }

    /** A route only an admin may call. */
    private void admin(String method, String template, Server.Handler handler) { route(true, method, template, handler); }

    /** Admin routes refuse everyone else; user routes of the ledger need its grant, VIP or admin. */
    private void route(boolean admin, String method, String template, Server.Handler handler) {
        server.route(method, template, call -> {
            boolean isAdmin = call.user.getString("role").equals("admin");
            if (admin && !isAdmin) throw new Server.Fail(403, "仅管理员可访问管理后台");
            if (!admin && !isAdmin && !call.user.optBoolean("vipActive") && !call.user.optBoolean("telegramLedgerEnabled"))
                throw new Server.Fail(403, "记账机器人需 VIP 或管理员单独授权");
            return handler.handle(call);
        });
    }

    /** Adds a row to the audit log. */
    void log(Server.Call call, String action, String detail) throws JSONException {
        audit.add(new JSONObject().put("id", Server.id()).put("createdAt", Server.now()).put("actor", call.user.getString("username"))
            .put("action", action).put("ipAddress", call.ip).put("detail", detail));
    }

    private JSONObject overview(Server.Call call) throws JSONException {
        long active = 0, notes = 0, trash = 0, bytes = 0;
        for (JSONObject user : server.accounts.users.values()) if (!user.getBoolean("disabled")) active++;
        for (JSONObject note : server.notes.notes.values())
            if (!note.optBoolean("purged")) { if (note.getBoolean("deleted")) trash++; else notes++; }
        for (JSONObject file : server.notes.files.values()) bytes += file.getLong("size");
        JSONArray activity = new JSONArray();
        LocalDate today = LocalDate.now(BEIJING);
        for (int back = 6; back >= 0; back--) {
            LocalDate day = today.minusDays(back);
            activity.put(new JSONObject().put("date", day.toString()).put("notes", created(server.notes.notes.values(), day))
                .put("users", created(server.accounts.users.values(), day)));
        }
        return new JSONObject().put("users", server.accounts.users.size()).put("activeUsers", active).put("notes", notes)
            .put("trash", trash).put("attachments", server.notes.files.size()).put("storageBytes", bytes).put("activity", activity);
    }

    private static long created(Iterable<JSONObject> items, LocalDate day) {
        long count = 0;
        for (JSONObject item : items)
            if (!item.optString("createdAt").isEmpty() && Instant.parse(item.optString("createdAt")).atZone(BEIJING).toLocalDate().equals(day)) count++;
        return count;
    }

    private JSONObject user(Server.Call call) {
        JSONObject user = server.accounts.users.get(call.var("id"));
        if (user == null) throw new Server.Fail(404, "用户不存在");
        return user;
    }

    /** True when the query is blank or any of the values holds it, ignoring case. */
    static boolean matches(String query, String... values) {
        if (query == null || query.isBlank()) return true;
        for (String value : values) if (value != null && value.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** One page of a list: ?page (0-based) and ?size (default 20, at most 100). */
    static JSONObject page(List<JSONObject> list, Server.Call call) throws JSONException {
        int page = Math.max(0, call.query("page") == null ? 0 : Integer.parseInt(call.query("page")));
        int size = Math.min(100, Math.max(1, call.query("size") == null ? 20 : Integer.parseInt(call.query("size"))));
        JSONArray content = new JSONArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) content.put(list.get(i));
        return new JSONObject().put("content", content).put("last", (long) (page + 1) * size >= list.size())
            .put("totalPages", (list.size() + size - 1) / size).put("totalElements", list.size());
    }

    private static int range(JSONObject body, String key, int min, int max) throws JSONException {
        int value = body.getInt(key);
        if (value < min || value > max) throw new Server.Fail(400, key + " 须在 " + min + " 至 " + max + " 之间");
        return value;
    }

    /** An amount of 0.01–999999999999.99, or a discount of 0–100, with at most two decimals. */
    private static String money(String text, boolean discount) {
        if (!text.matches("[0-9]{1,12}(\\.[0-9]{1,2})?")) throw new Server.Fail(400, "请输入最多两位小数的金额或比例");
        BigDecimal value = new BigDecimal(text);
        if (value.compareTo(discount ? BigDecimal.ZERO : new BigDecimal("0.01")) < 0
            || value.compareTo(new BigDecimal(discount ? "100" : "999999999999.99")) > 0)
            throw new Server.Fail(400, discount ? "比例范围为0–100%" : "金额范围为0.01–999999999999.99");
        return value.setScale(2).toPlainString();
    }

    private JSONObject pool(String target) throws JSONException {
        if (!"gemini".equals(target) && !"openrouter".equals(target)) throw new Server.Fail(400, "目标服务无效");
        if (!pools.containsKey(target)) pools.put(target, new JSONObject().put("running", false).put("tested", 0).put("total", 0)
            .put("error", "").put("candidates", new JSONArray()).put("refreshedAt", 0L));
        return pools.get(target);
    }

    /** A proxy address: http, https or socks5 with a host and a port, nothing else; or null. */
    private static URI proxy(String address) {
        try {
            URI uri = new URI(address);
            boolean plain = uri.getHost() != null && uri.getPort() > 0 && uri.getUserInfo() == null && uri.getQuery() == null
                && (uri.getPath() == null || uri.getPath().isEmpty());
            return plain && uri.getScheme().matches("https?|socks5") ? uri : null;
        } catch (Exception bad) { return null; }
    }

    /**
     * Fetches the pool again from its sources, the files or URLs listed in the system property
     * welsaro.proxy.sources (comma-separated; one proxy a line, without a scheme meaning http),
     * keeps each address that accepts a connection, at most 100 per protocol, fastest first.
     * Addresses can't be placed in a country here: this machine's and its LAN's show as 本机网络.
     */
    private JSONObject refresh(JSONObject pool) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        String error = "", sources = System.getProperty("welsaro.proxy.sources", "").trim();
        if (sources.isEmpty()) error = "未配置代理来源";
        int tested = 0;
        for (String source : sources.isEmpty() ? new String[0] : sources.split(",")) {
            String text;
            try { text = read(source.trim()); } catch (Exception failed) { error = "代理来源读取失败：" + source.trim(); continue; }
            for (String line : text.split("\\R")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String address = line.contains("://") ? line : "http://" + line;
                if (proxy(address) == null || seen.contains(address)) continue;
                seen.add(address);
                tested++;
                JSONObject item = new JSONObject().put("address", address).put("source", Path.of(source.trim()).getFileName().toString());
                long kind = found.stream().filter(other -> other.optString("address").startsWith(address.substring(0, address.indexOf(':')) + ":")).count();
                if (kind < 100 && check(item)) found.add(item);
            }
        }
        found.sort((a, b) -> Long.compare(a.optJSONObject("check").optLong("latencyMs"), b.optJSONObject("check").optLong("latencyMs")));
        return pool.put("candidates", new JSONArray(found)).put("tested", tested).put("total", tested).put("error", error)
            .put("refreshedAt", System.currentTimeMillis());
    }

    private static String read(String source) throws Exception {
        if (!source.matches("(?i)(https?|file):.*")) return Files.readString(Path.of(source));
        URLConnection connection = new URL(source).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) { return new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8); }
    }

    /** Connects to the proxy; on success the item gets its check and location. */
    private static boolean check(JSONObject item) throws JSONException {
        URI uri = proxy(item.getString("address"));
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1500);
            InetAddress host = socket.getInetAddress();
            item.put("check", new JSONObject().put("latencyMs", (System.nanoTime() - start) / 1000000).put("checkedAt", Server.now()));
            if (host.isLoopbackAddress() || host.isSiteLocalAddress()) item.put("location", "本机网络");
            return true;
        } catch (Exception unreachable) { return false; }
    }
}
