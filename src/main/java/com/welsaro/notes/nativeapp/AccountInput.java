/*
 * Checks account input on the client: a bot binding link, and new or changed passwords. The
 * password checks return an empty string when the input is valid, otherwise the message for the
 * first rule that fails.
 */
package com.welsaro.notes.nativeapp;

import java.net.URI;
import java.nio.charset.StandardCharsets;

final class AccountInput {
    /**
     * Accepts only an https link to one fixed host with no user info, explicit port or fragment, a
     * path of one segment of word characters, and a query of exactly one start value of 1–128
     * characters. A parse error returns false.
     */
    static boolean bindingLink(String value) {
        try {
            URI link = new URI(value);
            return "https".equalsIgnoreCase(link.getScheme()) && "t.me".equalsIgnoreCase(link.getHost())
                && link.getUserInfo() == null && link.getPort() == -1
                && link.getRawPath().matches("/[A-Za-z0-9_]+") && link.getRawQuery() != null
                && link.getRawFragment() == null && link.getRawQuery().matches("start=[A-Za-z0-9_-]{1,128}");
        } catch (Exception error) {
            return false;
        }
    }

    static String initialPasswordError(String password, String confirmation) {
        if (password.length() < 8 || password.length() > 64) return "初始密码须8–64位";
        // Length counts UTF-16 chars but the byte rule counts UTF-8. Twenty-five three-byte
        // characters pass the 8–64 check, but they make 75 bytes and fail here.
        if (password.getBytes(StandardCharsets.UTF_8).length > 72) return "密码UTF-8不能超过72字节";
        return password.equals(confirmation) ? "" : "两次密码不一致";
    }

    static String passwordError(String currentPassword, String newPassword, String confirmation) {
        if (currentPassword.length() < 8 || currentPassword.length() > 64
            || newPassword.length() < 8 || newPassword.length() > 64) return "当前密码与新密码须为8–64位";
        if (currentPassword.getBytes(StandardCharsets.UTF_8).length > 72
            || newPassword.getBytes(StandardCharsets.UTF_8).length > 72) return "密码的UTF-8编码不能超过72字节";
        if (!newPassword.equals(confirmation)) return "两次输入的新密码不一致";
        if (newPassword.equals(currentPassword)) return "新密码不能与当前密码相同";
        return "";
    }
}
