/*
 * Backend stand-in, the signed-in user's own account endpoints, which the app implies but does
 * not name, so the paths are this stand-in's: POST /account/password {currentPassword,
 * newPassword} under the app's password rules; GET /account/telegram {bound, username, link} and
 * DELETE /account/telegram for the bot binding. The link carries a binding code; the bot's side,
 * which can't be had here, is POST /telegram/start {start, username} in plain JSON: what the bot
 * does when a Telegram user sends /start with that code.
 */
package com.welsaro.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class Profile {
    static final String BOT = "WelsaroNotesBot";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** userId -> bound Telegram username; binding code -> userId and back. */
    final Map<String, String> telegram = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), codeOf = new HashMap<>();

    Profile(Server server) {
        server.route("POST", "/account/password", call -> {
            String current = call.body().getString("currentPassword"), next = call.body().getString("newPassword");
            if (!server.accounts.matches(call.user, current)) throw new Server.Fail(400, "当前密码不正确");
            if (next.length() < 8 || next.length() > 64 || next.getBytes(StandardCharsets.UTF_8).length > 72)
                throw new Server.Fail(400, "新密码须为8–64位，且UTF-8不超过72字节");
            if (next.equals(current)) throw new Server.Fail(400, "新密码不能与当前密码相同");
            server.accounts.password(call.userId(), next);
            return new JSONObject();
        });
        server.route("GET", "/account/telegram", call -> {
            String bound = telegram.get(call.userId());
            if (bound != null) return new JSONObject().put("bound", true).put("username", bound);
            String code = codeOf.computeIfAbsent(call.userId(), user -> {
                byte[] random = new byte[24];
                RANDOM.nextBytes(random);
                String made = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                codes.put(made, user);
                return made;
            });
            return new JSONObject().put("bound", false).put("link", "https://t.me/" + BOT + "?start=" + code);
        });
        server.route("DELETE", "/account/telegram", call -> {
            if (telegram.remove(call.userId()) == null) throw new Server.Fail(404, "尚未绑定 Telegram");
            return new JSONObject();
        });
        server.add("POST", "/telegram/start", Server.Kind.PLAIN, true, call -> {
            String user = codes.get(call.body().getString("start"));
            String username = call.body().getString("username").trim();
            if (user == null) throw new Server.Fail(404, "绑定码无效或已使用");
            if (!username.matches("[A-Za-z0-9_]{5,32}")) throw new Server.Fail(400, "Telegram 用户名无效");
            codes.remove(call.body().getString("start"));
            codeOf.remove(user);
            telegram.put(user, username);
            return new JSONObject().put("bound", true);
        });
    }
}
