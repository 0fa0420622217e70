/*
 * Lists, opens, edits and deletes a user's iKuai router records through one REST base path, which
 * is the admin path or the VPN path depending on the constructor flag. The instance keeps the page
 * number and both search strings between redraws, and each navigation calls show() again to
 * rebuild the screen from them. Cards lead to open(), which launches a browser after
 * validAddress() passes, and to detail(), which offers copy, edit and delete actions. form()
 * handles both create and update and returns to detail() with the saved record.
 */
package com.welsaro.notes.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeIkuai {

    /**
     * The admin flag picks the endpoint, the permission check, the back target, and whether an
     * owner must be chosen and a user query sent.
     */
    private final MainActivity app;
    private final boolean admin;
    private final String base;
    /**
     * Zero-based page index sent to the server; reset to 0 by a new search and moved by the pager
     * buttons.
     */
    private int page;
    private String keywordQuery = "";
    private String userQuery = "";

    NativeIkuai(MainActivity app, boolean admin) {
        this.app = app;
        this.admin = admin;
        this.base = admin ? "/admin/ikuai" : "/vpn/ikuai";
    }

    /**
     * Admins are checked through NativeAdmin, everyone else through NativeVpnAssets with the
     * current app user.
     */
    boolean allowed() {
        return admin ? new NativeAdmin(app).allowed() : NativeVpnAssets.allowed(app.user);
    }

    void show() {
        if (!allowed()) {
            app.message("尚未授权");
            return;
        }
        app.note = null;
        // The back action leads to the admin settings screen or the VPN assets screen, matching
        // where this screen was entered from.
        app.shell("iKuai 管理", () -> {
            if (admin) {
                new NativeAdmin(app).show("settings", 0, "");
            } else {
                new NativeVpnAssets(app).show();
            }
        });
        app.body.addView(app.text("我的 iKuai", 25, 0xff183e32));
        app.body.addView(app.text("管理地址、账号和备注跨端同步，密码加密保存。打开管理页后手动登录。", 13, 0xff586f65));
        app.body.addView(app.iconButton("新增 iKuai", NativeIcon.PLUS, true, () -> form(null)));
        EditText keywordSearch = app.field("名称、地址或备注", keywordQuery, false);
        // The user field exists only for admins; the null check in the search handler relies on
        // this.
        final EditText userSearch = admin ? app.field("用户账号或昵称", userQuery, false) : null;
        app.body.addView(app.button("查询", false, () -> {
            // Search terms are saved to fields before show() runs again, so the rebuilt screen
            // keeps the typed text and the request uses it.
            keywordQuery = keywordSearch.getText().toString().trim();
            if (userSearch != null) {
                userQuery = userSearch.getText().toString().trim();
            }
            page = 0;
            show();
        }));
        // Both query values are URI-encoded, so an empty search sends "q=&user=" and spaces or '&'
        // cannot break the query string.
        app.task(() -> app.api.request(base + "?page=" + page + "&q="
                + Uri.encode(keywordQuery) + "&user=" + Uri.encode(userQuery), "GET", null), data -> {
            JSONObject resource = (JSONObject) data;
            JSONArray content = resource.getJSONArray("content");
            if (content.length() == 0) {
                app.body.addView(app.text("暂无匹配的 iKuai 记录。", 15, 0xff586f65));
            }
            for (int i = 0; i < content.length(); i++) {
                JSONObject record = content.getJSONObject(i);
                LinearLayout card = new NativeVpnAssets(app).card(app.body);
                card.addView(app.text(record.optString("name"), 19, 0xff183e32));
                card.addView(app.text(record.optString("address") + "\n账号：" + record.optString("username") + "\n"
                        + record.optString("remark"), 14, 0xff586f65));
                // The lambda captures this loop's record, so each card opens its own address.
                card.addView(app.button("打开管理页", true, () -> open(record.optString("address"))));
                card.addView(app.button("凭据与操作", false, () -> detail(record)));
            }
            LinearLayout pager = new LinearLayout(app);
            app.body.addView(pager);
            Button previous = app.button("上一页", false, () -> {
                page--;
                show();
            });
            Button next = app.button("下一页", false, () -> {
                page++;
                show();
            });
            previous.setEnabled(page > 0);
            // A missing "last" flag counts as true, which keeps Next disabled unless the server
            // says more pages exist.
            next.setEnabled(!resource.optBoolean("last", true));
            pager.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        });
    }

    static boolean validAddress(String address) {
        try {
            URI uri = new URI(address);
            return address.length() <= 2048 && !address.matches("(?s).*\\s.*")
                    && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))
                    && uri.getHost() != null && uri.getUserInfo() == null && uri.getRawQuery() == null
                    && uri.getPort() != 0 && uri.getPort() <= 65535 && uri.getPort() >= -1;
        } catch (Exception error) {
            // A null address, a URI syntax error, or a missing scheme (null getScheme() throws on
            // equals) all end here as invalid.
            return false;
        }
    }

    /**
     * Validates again even though saving already checked, because stored records or edited data
     * may still hold an address that fails the rules.
     */
    void open(String address) {
        if (!validAddress(address)) {
            app.message("管理地址无效，请先修改");
            return;
        }
        try {
            // NEW_TASK makes the browser open as its own task rather than inside this activity's
            // stack.
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException error) {
            app.message("未找到浏览器，请复制地址打开");
        }
    }

    void detail(JSONObject record) {
        app.shell("iKuai · " + record.optString("name"), this::show);
        // FLAG_SECURE keeps this screen out of screenshots and recent-app thumbnails while
        // credentials are shown.
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.body.addView(app.text(record.optString("address"), 16, 0xff183e32));
        app.body.addView(app.text("账号：" + record.optString("username") + "\n" + record.optString("remark"), 14, 0xff586f65));
        app.body.addView(app.button("打开管理页", true, () -> open(record.optString("address"))));
        app.body.addView(app.button("复制地址", false, () ->
                copy("管理地址", record.optString("address"), false)));
        app.body.addView(app.button("复制账号", false, () ->
                copy("iKuai 账号", record.optString("username"), false)));
        // The password is never part of the list record; it is fetched by id only after the user
        // confirms, then copied with the sensitive flag set.
        app.body.addView(app.button("复制密码", false, () -> new NativeVpnAssets(app).confirm("复制管理密码？",
                "密码将写入系统剪贴板，请仅粘贴到可信管理页面。", () -> app.task(() -> app.api.request(
                base + "/" + record.getString("id") + "/password", "GET", null),
                data -> copy("iKuai 密码", ((JSONObject) data).optString("password"), true)))));
        app.body.addView(app.button("修改记录", false, () -> form(record)));
        app.body.addView(app.button("删除记录", false, () -> new NativeVpnAssets(app).confirm("删除此记录？",
                "只删除青叶内的管理记录，不会修改路由器。",
                () -> app.task(() -> app.api.request(base + "/" + record.getString("id") + "?version="
                        + record.getLong("version"), "DELETE", null), result -> show()))));
    }

    void form(JSONObject record) {
        app.shell(record == null ? "新增 iKuai" : "修改 iKuai", this::show);
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A one-element array lets the picker callback change the owner id from inside a lambda;
        // for an edit it starts with the record's owner.
        final String[] ownerId = {record == null ? "" : record.optString("ownerId")};
        // Only an admin creating a record chooses an owner; on edit the owner stays as stored in
        // the record.
        if (admin && record == null) {
            Button owner = app.button("选择所属用户", false, () -> NativeUserPicker.choose(app,
                    selected -> {
                        ownerId[0] = selected.optString("id");
                        app.message("已选择：" + selected.optString("username"));
                    }));
            app.body.addView(owner);
        }
        EditText name = app.field("名称", record == null ? "" : record.optString("name"), false);
        EditText address = app.field("HTTP / HTTPS 管理地址", record == null
                ? "" : record.optString("address"), false);
        EditText username = app.field("账号", record == null ? "" : record.optString("username"), false);
        // The password field always starts empty; for a record that already has a password, the
        // hint says a blank field keeps it.
        EditText password = app.field(record != null && record.optBoolean("hasPassword")
                ? "密码（留空保留）" : "密码", "", false);
        EditText remark = app.field("备注", record == null ? "" : record.optString("remark"), true);
        name.setContentDescription("iKuai 名称");
        address.setContentDescription("iKuai 管理地址");
        username.setContentDescription("iKuai 账号");
        password.setContentDescription("iKuai 密码");
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        address.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
        username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Disabling save keeps the typed password out of the view state Android restores after
        // recreation.
        password.setSaveEnabled(false);
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        app.body.addView(app.text("地址中不填写账号、密码或查询参数。此功能不会自动向路由器提交凭据。", 13, 0xff586f65));
        app.body.addView(app.button("保存 iKuai", true, () -> {
            try {
                // The address is validated untrimmed, so leading or trailing spaces fail the
                // whitespace rule instead of being silently cut.
                if (name.getText().toString().trim().isEmpty() || !validAddress(address.getText().toString())) {
                    throw new IllegalArgumentException("请填写名称及有效管理地址");
                }
                if (admin && ownerId[0].isEmpty()) {
                    throw new IllegalArgumentException("请选择用户");
                }
                // Name is trimmed, but address, username, password and remark are sent exactly as
                // typed.
                JSONObject body = MainActivity.obj("name", name.getText().toString().trim(),
                        "address", address.getText().toString(), "username", username.getText().toString(),
                        "password", password.getText().toString(), "remark", remark.getText().toString());
                if (admin) {
                    body.put("ownerId", ownerId[0]);
                }
                if (record != null) {
                    // An update carries the version of the record being edited, matching what
                    // delete does.
                    body.put("version", record.getLong("version"));
                }
                app.task(() -> app.api.request(record == null ? base : base + "/" + record.getString("id"),
                        record == null ? "POST" : "PUT", body), result -> {
                            // The password field is cleared once the save succeeds, and the screen
                            // then switches to the detail of the record returned by the server.
                            password.setText("");
                            app.message("记录已保存");
                            detail((JSONObject) result);
                        });
            } catch (Exception error) {
                // Shows the message of the validation exceptions above, or of a JSON error.
                app.message(error.getMessage());
            }
        }));
    }

    /**
     * An empty value puts nothing on the clipboard and reports instead that no such value is
     * saved; sensitive values are built through NativeClipboard.secret instead of a plain-text
     * clip.
     */
    private void copy(String label, String value, boolean sensitive) {
        if (value.isEmpty()) {
            app.message("尚未保存" + label);
            return;
        }
        ClipData clip = sensitive
                ? NativeClipboard.secret(label, value) : ClipData.newPlainText(label, value);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        app.message("已复制" + label);
    }

}
