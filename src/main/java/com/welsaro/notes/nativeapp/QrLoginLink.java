/*
 * Extracts the login request id from a scanned QR link. It accepts only an https link to one of
 * two fixed hosts on the default port, with no user info or query, a path that is empty or "/",
 * and a fragment of the exact approval-page form. Any other input, including a parse error,
 * becomes an IllegalArgumentException with a user-facing message.
 */
package com.welsaro.notes.nativeapp;

import java.net.URI;

final class QrLoginLink {
    static String id(String link) {
        try {
            if (link == null || link.length() > 4096 || link.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException();
            URI uri = new URI(link.trim());
            String host = uri.getHost();
            String fragment = uri.getRawFragment();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || !host.equalsIgnoreCase("note.welsaro.example")
                    && !host.equalsIgnoreCase("note.backup.example")
                    || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getRawQuery() != null || !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/")
                    || fragment == null
                    || !fragment.matches("/pages/qr-approve/index\\?id=[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
            // The regex allows exactly one '=', so this returns exactly the 43-character id.
            return fragment.substring(fragment.indexOf('=') + 1);
        } catch (Exception error) { throw new IllegalArgumentException("这不是Everleaf登录二维码，请扫描电脑登录页面的二维码。"); }
    }
}
