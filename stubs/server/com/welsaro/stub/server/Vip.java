/*
 * Backend stand-in, VIP: the caller's membership and the payment details the admin set (off
 * until then), payment proofs submitted as orders (10 USDT, a transaction hash used once, waiting
 * for review), and the caller's orders page by page, newest first.
 */
package com.welsaro.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Vip {
    private static final int PAGE = 10;
    /** {enabled, network, address, instructions}, as the admin set it. */
    final JSONObject payment = new JSONObject(Map.of("enabled", false, "network", "TRC20", "address", "", "instructions", ""));
    final List<JSONObject> orders = new ArrayList<>();

    Vip(Server server) {
        server.route("GET", "/vip", call -> new JSONObject().put("administrator", admin(call))
            .put("active", call.user.optBoolean("vipActive")).put("expiresAt", call.user.optString("vipExpiresAt"))
            .put("payment", new JSONObject(payment.toString())));
        server.route("POST", "/vip/orders", call -> {
            String txId = call.body().getString("txId").trim(), note = call.body().optString("note");
            if (admin(call)) throw new Server.Fail(400, "管理员无需充值");
            if (!payment.getBoolean("enabled") || payment.getString("address").isBlank()) throw new Server.Fail(400, "管理员尚未开放收款");
            if (!txId.matches("[A-Za-z0-9]{32,128}")) throw new Server.Fail(400, "请填写32–128位字母或数字的交易哈希");
            if (note.length() > 500) throw new Server.Fail(400, "备注最多500字");
            for (JSONObject order : orders) if (order.getString("txId").equalsIgnoreCase(txId)) throw new Server.Fail(409, "该交易哈希已提交");
            JSONObject order = new JSONObject().put("id", Server.id()).put("version", 0L).put("ownerId", call.userId())
                .put("ownerName", call.user.getString("username")).put("amount", "10").put("status", "PENDING")
                .put("createdAt", Server.now()).put("network", payment.getString("network")).put("address", payment.getString("address"))
                .put("txId", txId).put("note", note).put("reviewNote", "").put("vipExpiresAt", "");
            orders.add(order);
            return order;
        });
        server.route("GET", "/vip/orders", call -> {
            List<JSONObject> own = new ArrayList<>();
            for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).getString("ownerId").equals(call.userId())) own.add(orders.get(i));
            int page = Math.max(0, Integer.parseInt(call.query("page") == null ? "0" : call.query("page")));
            int pages = (own.size() + PAGE - 1) / PAGE;
            return new JSONObject().put("content", new JSONArray(own.subList(Math.min(own.size(), page * PAGE), Math.min(own.size(), page * PAGE + PAGE))))
                .put("totalPages", pages).put("totalElements", own.size()).put("last", page + 1 >= pages);
        });
    }

    private static boolean admin(Server.Call call) { return "admin".equals(call.user.optString("role")); }
}
