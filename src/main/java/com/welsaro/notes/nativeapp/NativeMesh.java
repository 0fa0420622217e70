/*
 * The mesh entry (异地组网) on the VPN screen, for accounts with meshEnabled, VIP or the admin role.
 * It registers this device under its model name with a new WireGuard key pair, keeps the reply with
 * the owner and the private key in the Vault as "mesh-pending", asks for VPN consent and starts
 * NotesVpnService with the action "mesh", which connects from there.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.wireguard.crypto.KeyPair;

import org.json.JSONObject;

final class NativeMesh {
    /** Request code of the consent screen for a mesh start. */
    static final int REQUEST = 4274;
    private final MainActivity activity;

    NativeMesh(MainActivity activity) { this.activity = activity; }

    static boolean allowed(JSONObject user) {
        return user != null && (user.optBoolean("meshEnabled") || user.optBoolean("vipActive") || "admin".equals(user.optString("role")));
    }

    void start() {
        if (NotesVpnService.state.equals("已连接") || NotesVpnService.state.equals("连接中") || NotesVpnService.state.equals("正在断开")) {
            activity.message("请先断开当前线路"); return;
        }
        new AlertDialog.Builder(activity).setTitle("连接异地组网？")
            .setMessage("本机将登记为组网设备，只有青叶设备网段经过组网，其他流量保持原样。")
            .setNegativeButton("取消", null).setPositiveButton("连接", (dialog, which) -> register()).show();
    }

    private void register() {
        String owner = activity.user.optString("id");
        activity.task(() -> {
            KeyPair keys = new KeyPair();
            JSONObject configuration = (JSONObject) activity.api.request("/mesh/devices", "POST",
                MainActivity.obj("name", Build.MODEL, "publicKey", keys.getPublicKey().toBase64()));
            new Vault(activity).put("mesh-pending", MainActivity.obj("configuration", configuration, "owner", owner,
                "privateKey", keys.getPrivateKey().toBase64()).toString());
            return null;
        }, value -> {
            Intent consent = VpnService.prepare(activity);
            if (consent == null) approved(activity); else activity.startActivityForResult(consent, REQUEST);
        });
    }

    static void approved(Activity activity) {
        activity.startForegroundService(new Intent(activity, NotesVpnService.class).setAction("mesh"));
    }

    static void cancelPending(Activity activity) {
        try { new Vault(activity).put("mesh-pending", null); } catch (Exception ignored) {}
    }
}
