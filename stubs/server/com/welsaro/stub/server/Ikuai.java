/*
 * Backend stand-in, iKuai group: each user's router records (name, http(s) management address,
 * account, remark) with the password kept apart and given out only on its own call; under
 * /vpn/ikuai for users with VIP or VPN access and under /admin/ikuai for admins, who see and keep
 * every user's records. Versions guard edits and deletes (409 on a stale one).
 */
package com.welsaro.stub.server;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Ikuai {
    private final Server server;
    private final VpnAssets vpn;
    final Map<String, JSONObject> records = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();

    Ikuai(Server server, VpnAssets vpn) {
        this.server = server;
        this.vpn = vpn;
        both("GET", "", (call, admin) -> {
            String q = VpnAssets.lower(call.query("q")), who = VpnAssets.lower(call.query("user"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject record : records.values()) {
                if (!admin && !record.getString("ownerId").equals(call.userId())) continue;
                JSONObject user = server.accounts.users.get(record.getString("ownerId"));
                if ((record.getString("name") + " " + record.getString("address") + " " + record.getString("remark"))
                    .toLowerCase(Locale.ROOT).contains(q) && (!admin || (user.getString("username") + " "
                    + user.getString("nickname")).toLowerCase(Locale.ROOT).contains(who))) rows.add(record);
            }
            return Admin.page(rows, call);
        });
        both("GET", "/{id}/password", (call, admin) ->
            new JSONObject().put("password", passwords.get(record(call, admin).getString("id"))));
        both("DELETE", "/{id}", (call, admin) -> {
            JSONObject record = stale(record(call, admin), Long.parseLong(call.query("version")));
            records.remove(record.getString("id"));
            passwords.remove(record.getString("id"));
            return new JSONObject();
        });
        both("POST", "", (call, admin) -> save(call, new JSONObject().put("id", Server.id())
            .put("ownerId", admin ? vpn.owner(call) : call.userId()).put("version", 0L)));
        both("PUT", "/{id}", (call, admin) -> save(call, stale(record(call, admin), call.body().optLong("version", -1))));
    }

    private void both(String method, String template, VpnAssets.Scoped handler) {
        server.route(method, "/vpn/ikuai" + template, call -> { VpnAssets.allow(call, false); return handler.handle(call, false); });
        server.route(method, "/admin/ikuai" + template, call -> { VpnAssets.allow(call, true); return handler.handle(call, true); });
    }

    private JSONObject record(Server.Call call, boolean admin) throws JSONException {
        JSONObject record = records.get(call.var("id"));
        if (record == null || !admin && !record.getString("ownerId").equals(call.userId())) throw new Server.Fail(404, "记录不存在");
        return record;
    }

    private static JSONObject stale(JSONObject record, long version) throws JSONException {
        if (record.getLong("version") != version) throw new Server.Fail(409, "记录已被修改，请刷新后重试");
        return record;
    }

    /** An empty password on an edit keeps the saved one. */
    private JSONObject save(Server.Call call, JSONObject record) throws JSONException {
        JSONObject body = call.body();
        String name = body.optString("name").trim(), address = body.optString("address");
        if (name.isEmpty() || name.length() > 120 || !address(address)) throw new Server.Fail(400, "请填写名称及有效管理地址");
        String password = body.optString("password");
        if (!password.isEmpty() || !passwords.containsKey(record.getString("id"))) passwords.put(record.getString("id"), password);
        record.put("name", name).put("address", address).put("username", body.optString("username"))
            .put("remark", body.optString("remark")).put("hasPassword", !passwords.get(record.getString("id")).isEmpty())
            .put("version", record.getLong("version") + 1).put("updatedAt", Server.now());
        records.put(record.getString("id"), record);
        return record;
    }

    /** http or https with a host, no account, query or spaces, at most 2048 characters. */
    private static boolean address(String value) {
        try {
            URI uri = new URI(value);
            return value.length() <= 2048 && !value.matches("(?s).*\\s.*") && uri.getHost() != null
                && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && uri.getUserInfo() == null && uri.getRawQuery() == null;
        } catch (Exception invalid) { return false; }
    }
}
