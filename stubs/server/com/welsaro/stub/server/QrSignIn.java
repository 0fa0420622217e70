/*
 * Backend stand-in, QR sign-in of a computer. A computer opens a request without signing in
 * (POST /auth/qr, this stand-in's own path, plain JSON so a browser or curl can call it: the link
 * for its QR code, a six-digit check code, two minutes to live); the signed-in phone reads it and
 * approves or rejects it once; the computer then collects its token, once, from
 * GET /auth/qr/{id}/token (also this stand-in's own, plain).
 */
package com.welsaro.stub.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class QrSignIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Requests by id: {state, displayCode, expiresAt, device, ip, location}, plus userId and token once approved. */
    private final Map<String, JSONObject> requests = new HashMap<>();

    QrSignIn(Server server) {
        server.add("POST", "/auth/qr", Server.Kind.PLAIN, true, call -> {
            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            String id = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            String device = call.body == null ? "" : call.body.optString("device").trim();
            JSONObject request = new JSONObject().put("state", "WAITING")
                .put("displayCode", String.format("%06d", RANDOM.nextInt(1_000_000)))
                .put("expiresAt", Instant.now().plusSeconds(120).toString().replaceAll("\\.\\d+Z$", "Z"))
                .put("device", device.isEmpty() ? String.valueOf(call.agent) : device.substring(0, Math.min(120, device.length())))
                .put("ip", call.ip).put("location", call.ip.startsWith("127.") ? "本机" : "未知位置");
            requests.put(id, request);
            return new JSONObject(request.toString()).put("id", id)
                .put("link", "https://note.welsaro.example/#/pages/qr-approve/index?id=" + id);
        });
        server.route("GET", "/auth/qr/{id}", call -> {
            JSONObject request = request(call);
            return new JSONObject().put("state", request.getString("state")).put("displayCode", request.getString("displayCode"))
                .put("expiresAt", request.getString("expiresAt")).put("device", request.getString("device"))
                .put("ip", request.getString("ip")).put("location", request.getString("location"));
        });
        server.route("POST", "/auth/qr/{id}/approve", call -> {
            JSONObject request = request(call);
            if (!request.getString("state").equals("WAITING")) throw new Server.Fail(409, "该二维码已经处理，请在电脑上重新生成");
            if (call.body().getBoolean("approve")) {
                String token = HexFormat.of().formatHex(randomBytes());
                server.accounts.tokens.put(token, call.userId());
                request.put("state", "APPROVED").put("userId", call.userId()).put("token", token);
            } else request.put("state", "REJECTED");
            return new JSONObject().put("state", request.getString("state"));
        });
        server.add("GET", "/auth/qr/{id}/token", Server.Kind.PLAIN, true, call -> {
            JSONObject request = requests.get(call.var("id"));
            if (request == null) throw new Server.Fail(404, "二维码不存在或已过期");
            JSONObject reply = new JSONObject().put("state", state(request));
            Object token = request.remove("token");
            if (token != null) reply.put("token", token).put("user", server.accounts.users.get(request.getString("userId")));
            return reply;
        });
    }

    private static byte[] randomBytes() { byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes); return bytes; }

    private JSONObject request(Server.Call call) throws JSONException {
        JSONObject request = requests.get(call.var("id"));
        if (request == null) throw new Server.Fail(404, "二维码不存在或已过期，请在电脑上刷新");
        request.put("state", state(request));
        return request;
    }

    /** A waiting request past its time reads as EXPIRED. */
    private static String state(JSONObject request) throws JSONException {
        return request.getString("state").equals("WAITING") && Instant.parse(request.getString("expiresAt")).isBefore(Instant.now())
            ? "EXPIRED" : request.getString("state");
    }
}
