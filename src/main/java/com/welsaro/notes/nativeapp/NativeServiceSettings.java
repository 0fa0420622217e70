/*
 * Builds the admin screens for two shared service settings: the AI service (provider, model, API
 * key, fallback, and a proxy picked from the pool) and e-mail sign-up (the SMTP sender and the
 * switch for sign-up by e-mailed code). As in NativeAdminSettings, show checks admin access and
 * fetches the setting, form renders the fields, and save copies them into the fetched JSON, asks
 * for confirmation, sends it with PUT and reloads. Secrets are write-only: their field starts empty
 * and an empty value keeps the saved one.
 */
package com.welsaro.notes.nativeapp;

import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeServiceSettings {
    private final MainActivity app;

    /** The switches, fields, range checks and save button of the other settings screens. */
    private final NativeAdminSettings fields;

    NativeServiceSettings(MainActivity app) { this.app = app; fields = new NativeAdminSettings(app); }

    void show(boolean ai) {
        if (!new NativeAdmin(app).allowed()) { app.message("仅管理员可访问"); return; }
        String endpoint = ai ? "/admin/ai/config" : "/admin/mail";
        app.shell(ai ? "AI 服务" : "邮箱注册", () -> new NativeAdmin(app).settingsGroup(1));
        // Both forms hold a secret field, so they stay out of screenshots and the recent-apps preview.
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.task(() -> app.api.request(endpoint, "GET", null), c -> form(ai, endpoint, (JSONObject) c));
    }

    /** NativeAdminSettings' field with this input type; typed secrets stay out of the saved view state. */
    private EditText input(String hint, String value, int max, int type) {
        EditText result = fields.input(hint, value, max, false);
        result.setInputType(type);
        if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) result.setSaveEnabled(false);
        return result;
    }

    /** A save step; its JSON errors become IllegalArgumentException, shown like the range errors. */
    private interface Fill { void into(JSONObject body) throws JSONException; }

    private void form(boolean ai, String endpoint, JSONObject fetched) throws Exception {
        // A copy, so fields the form does not show are sent back as fetched.
        JSONObject body = new JSONObject(fetched.toString());
        Fill fill;
        if (ai) {
            Switch enabled = fields.toggle("启用 AI 助手", fetched.optBoolean("enabled"));
            app.body.addView(app.text("AI 助手按 VIP 或单独授权开放。API Key 留空时保留已保存密钥；代理留空时直连。", 14, 0xFF586F65));
            RadioGroup providers = new RadioGroup(app);
            RadioButton gemini = new RadioButton(app), openrouter = new RadioButton(app);
            gemini.setText("Gemini");
            openrouter.setText("OpenRouter");
            providers.addView(gemini);
            providers.addView(openrouter);
            (fetched.optString("provider").equals("openrouter") ? openrouter : gemini).setChecked(true);
            app.body.addView(providers);
            EditText model = input("模型名称", fetched.optString("model"), 120, InputType.TYPE_CLASS_TEXT);
            EditText key = input(fetched.optBoolean("hasApiKey") ? "API Key（已保存，留空保留）" : "API Key", "", 256,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            Switch fallback = fields.toggle("主通道失败时自动切换备用通道", fetched.optBoolean("autoFallback"));
            EditText proxy = input("代理地址（留空直连）", fetched.optString("proxy"), 2048, InputType.TYPE_CLASS_TEXT);
            // The pool is kept per target service, so the picker lists the chosen provider's proxies.
            app.body.addView(app.iconButton("从代理池选择", NativeIcon.NETWORK, false, () -> NativeProxyPool.select(app,
                openrouter.isChecked() ? "openrouter" : "gemini", proxy::setText)));
            fill = b -> b.put("enabled", enabled.isChecked()).put("provider", openrouter.isChecked() ? "openrouter" : "gemini")
                .put("model", model.getText().toString().trim()).put("apiKey", key.getText().toString().trim())
                .put("autoFallback", fallback.isChecked()).put("proxy", proxy.getText().toString().trim());
        } else {
            Switch enabled = fields.toggle("开放邮箱验证码注册", fetched.optBoolean("enabled"));
            app.body.addView(app.text("开放后新用户凭邮箱验证码注册，管理员创建账号不发送验证码。发信密码留空时保留已保存密码。", 14, 0xFF586F65));
            EditText host = input("SMTP 服务器", fetched.optString("host"), 253, InputType.TYPE_CLASS_TEXT);
            EditText port = input("端口（1–65535）", String.valueOf(fetched.optInt("port", 465)), 5, InputType.TYPE_CLASS_NUMBER);
            EditText user = input("发信账号", fetched.optString("username"), 254, InputType.TYPE_CLASS_TEXT);
            EditText password = input(fetched.optBoolean("hasPassword") ? "发信密码（已保存，留空保留）" : "发信密码", "", 256,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            EditText from = input("发件人地址", fetched.optString("from"), 254, InputType.TYPE_CLASS_TEXT);
            fill = b -> b.put("enabled", enabled.isChecked()).put("host", host.getText().toString().trim())
                .put("port", fields.number(port, 1, 65535)).put("username", user.getText().toString().trim())
                .put("password", password.getText().toString()).put("from", from.getText().toString().trim());
        }
        fields.save(endpoint, body, () -> {
            try { fill.into(body); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        }, () -> show(ai));
    }
}
