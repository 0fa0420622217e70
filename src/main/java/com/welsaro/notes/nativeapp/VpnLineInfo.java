/*
 * The credential-free summary of a VPN line: its protocol label, server host and port, plus the
 * name and location of the list entry it came from. safe() reads host and port through VpnProfile
 * and copies nothing else from the profile, so no secret reaches the summary; it also accepts its
 * own output as the entry. display() turns a stored summary into one short line.
 */
package com.welsaro.notes.nativeapp;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnLineInfo {
    private VpnLineInfo() {}

    static JSONObject safe(String profile, JSONObject option) throws Exception {
        String protocol = VpnProfile.protocol(profile), host;
        int port = 0;
        if (protocol.equals("ssr")) {
            JSONObject ssr = VpnProfile.ssr(profile);
            host = ssr.getString("server"); port = ssr.getInt("server_port");
        } else if (protocol.equals("l2tp")) host = VpnProfile.l2tp(profile).getString("server");
        else {
            JSONObject config = new JSONObject(VpnProfile.configuration(profile));
            JSONArray endpoints = config.optJSONArray("endpoints");
            // WireGuard is an endpoint with one peer; every other link is the single "vpn" outbound.
            JSONObject target = endpoints != null ? endpoints.getJSONObject(0).getJSONArray("peers").getJSONObject(0)
                : config.getJSONArray("outbounds").getJSONObject(0);
            host = target.getString(endpoints != null ? "address" : "server");
            port = target.getInt(endpoints != null ? "port" : "server_port");
        }
        JSONObject info = new JSONObject().put("protocol", label(protocol)).put("host", host);
        if (port > 0) info.put("port", port);
        for (String key : new String[] {"name", "location"}) {
            String value = option.optString(key).replaceAll("[\\x00-\\x1f\\x7f]", " ").trim();
            if (!value.isEmpty()) info.put(key, value.length() > 80 ? value.substring(0, 80) : value);
        }
        return info;
    }

    /** The labels of NativeVpn's protocol filter. */
    private static String label(String protocol) {
        switch (protocol) {
            case "l2tp": return "L2TP";
            case "ssr": return "SSR";
            case "ss": return "SS";
            case "vmess": return "VMess";
            case "vless": return "VLESS";
            case "trojan": return "Trojan";
            case "hysteria2": case "hy2": return "Hysteria2";
            case "tuic": return "TUIC";
            case "wireguard": return "WireGuard";
            default: return protocol.toUpperCase(java.util.Locale.ROOT);
        }
    }

    /** "name · protocol host:port · location"; "" for an empty or unreadable summary. */
    static String display(String json) {
        if (json == null || json.isEmpty()) return "";
        try {
            JSONObject info = new JSONObject(json);
            StringBuilder text = new StringBuilder();
            if (!info.optString("name").isEmpty()) text.append(info.optString("name")).append(" · ");
            text.append(info.getString("protocol")).append(' ').append(info.getString("host"));
            if (info.optInt("port") > 0) text.append(':').append(info.optInt("port"));
            if (!info.optString("location").isEmpty()) text.append(" · ").append(info.optString("location"));
            return text.toString();
        } catch (Exception unreadable) { return ""; }
    }
}
