/*
 * Backend stand-in, accounts group: health, sign-in with username and password (PBKDF2 hashes),
 * bearer tokens, the signed-in user, sign-out. The app's code has no sign-in endpoint; this one is
 * the project's choice: POST /auth/login {username,password} -> {token, user}.
 */
package com.welsaro.stub.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Users by id, as the app reads them; password hashes and tokens are kept apart. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, byte[][]> passwords = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();

    Accounts(Server server) {
        server.open("GET", "/health", call -> new JSONObject().put("status", "ok"));
        server.open("POST", "/auth/login", call -> {
            JSONObject user = byName(call.body().getString("username").trim());
            if (user == null || !matches(user, call.body().getString("password")))
                throw new Server.Fail(400, "用户名或密码错误");
            if (user.optBoolean("disabled")) throw new Server.Fail(403, "账号已停用，请联系管理员");
            String token = HexFormat.of().formatHex(random(32));
            tokens.put(token, user.getString("id"));
            user.put("lastLoginAt", Server.now()).put("lastLoginIp", call.ip);
            return new JSONObject().put("token", token).put("user", user);
        });
        server.route("GET", "/auth/me", call -> call.user);
        server.route("POST", "/auth/logout", call -> { tokens.remove(call.token); return new JSONObject(); });
    }

    JSONObject create(String username, String password, String role) throws JSONException {
        if (!username.matches("[a-zA-Z0-9_@.+-]{3,254}") || byName(username) != null)
            throw new Server.Fail(400, "用户名无效或已存在");
        if (password.length() < 8 || password.length() > 64) throw new Server.Fail(400, "密码需 8 到 64 位");
        String id = Server.id();
        JSONObject user = new JSONObject().put("id", id).put("username", username).put("nickname", username)
            .put("role", role.equals("admin") ? "admin" : "user").put("disabled", false).put("vipActive", false)
            .put("vpnEnabled", false).put("aiAssistantEnabled", false).put("telegramLedgerEnabled", false)
            .put("meshEnabled", false).put("createdAt", Server.now());
        password(id, password);
        users.put(id, user);
        return user;
    }

    JSONObject byName(String username) throws JSONException {
        for (JSONObject user : users.values()) if (user.getString("username").equalsIgnoreCase(username)) return user;
        return null;
    }

    /** The user behind an Authorization header, or null; a disabled user's tokens stop working. */
    JSONObject bearer(Server.Call call, String header) throws JSONException {
        if (header == null || !header.startsWith("Bearer ")) return null;
        call.token = header.substring(7);
        JSONObject user = users.get(tokens.get(call.token));
        return user == null || user.optBoolean("disabled") ? null : user;
    }

    /** Sets the user's password (a new salt and hash). */
    void password(String id, String password) {
        byte[] salt = random(16);
        passwords.put(id, new byte[][] {salt, hash(password, salt)});
    }

    boolean matches(JSONObject user, String password) throws JSONException {
        byte[][] saved = passwords.get(user.getString("id"));
        return MessageDigest.isEqual(saved[1], hash(password, saved[0]));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static byte[] random(int size) { byte[] bytes = new byte[size]; RANDOM.nextBytes(bytes); return bytes; }
}
