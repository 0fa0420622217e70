/*
 * Builds the VPN asset screens on the activity's shared body: a paged list of servers, scripts or
 * lines, then detail, edit form, selection dialogs, job history and job output. A single instance
 * serves either the user API or the admin API, chosen at construction. The fields kind, scope,
 * group, page, query and userQuery hold all state between screens, because show() rebuilds
 * everything from them and then issues one paged GET. The response rows are kept and render()
 * filters them locally. Actions chain through callbacks (pick, then pin, then confirm, then
 * install, then job), and in admin mode ownerId is shared across those calls. File transfers
 * register this instance in app.vpnAssetsFiles before launching a system picker, and upload,
 * saveTo and cancelDownload take the outcome afterwards.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared user and admin VPN asset screens. */
final class NativeVpnAssets {
    /**
     * Request codes passed to startActivityForResult for the upload picker and the download
     * document; they differ so the two results can be told apart.
     */
    static final int UPLOAD = 4297, DOWNLOAD = 4298;
    private final MainActivity app;
    /**
     * Admin mode changes the API prefix, unwraps owner-wrapped rows, shows owner labels and
     * requires an owner to be chosen before creating or picking user-owned records.
     */
    final boolean admin;
    /**
     * Prefix for every asset, server and job path; for example, admin mode turns the list call
     * into "/admin/vpn/assets?kind=...".
     */
    final String base;
    /**
     * kind is one of SERVER, SCRIPT or LINE; an empty group means all groups and is left out of
     * the request; scope ("mine" or "public") only affects scripts.
     */
    private String kind = "SERVER", group = "", query = "", scope = "mine";
    /**
     * userQuery is the admin owner filter sent as "user="; downloadContent holds script text from
     * download() until saveTo() or cancelDownload().
     */
    private String userQuery = "", downloadContent;
    /**
     * Target user for admin operations; an empty value means none has been chosen yet. It is set
     * by detail, form, pick and chooseUpload, and read by save, pick and upload.
     */
    String ownerId = "";
    /**
     * Zero-based page of the list view; every tab or filter change resets it to 0.
     */
    private int page;
    /**
     * Rows from the most recent list response, already unwrapped in admin mode; render() reads
     * only this array.
     */
    private JSONArray rows = new JSONArray();
    /**
     * Container for the asset cards, recreated by each show(); it is null before the first show(),
     * which render() checks for.
     */
    private LinearLayout list;

    /** User VIP assets entry point. */
    NativeVpnAssets(MainActivity app) { this(app, false); }

    NativeVpnAssets(MainActivity app, boolean admin) {
        this.app = app;
        this.admin = admin;
        this.base = admin ? "/admin/vpn" : "/vpn";
    }

    /** Opens the application-wide public scripts view. */
    void publicScripts() {
        // Setting both fields before show() makes the first load go to the public-scripts endpoint
        // instead of the asset list.
        kind = "SCRIPT";
        scope = "public";
        show();
    }

    /**
     * Admin list responses wrap each asset as {asset, ownerId, ownerName}. Copying the owner
     * fields onto the inner object lets render, detail and pick treat admin rows like user rows.
     * The inner objects are modified in place, and a missing "asset" key throws, which aborts the
     * caller's result handling.
     */
    private JSONArray unwrap(JSONArray values) throws Exception {
        JSONArray assets = new JSONArray();
        for (int index = 0; index < values.length(); index++) {
            JSONObject owned = values.getJSONObject(index);
            JSONObject asset = owned.getJSONObject("asset");
            asset.put("ownerId", owned.optString("ownerId")).put("ownerName", owned.optString("ownerName"));
            assets.put(asset);
        }
        return assets;
    }

    /**
     * A null user is refused; otherwise any one of vipActive, vpnEnabled or role "admin" is
     * enough, since optBoolean treats missing keys as false.
     */
    static boolean allowed(JSONObject user) {
        return user != null && (user.optBoolean("vipActive") || user.optBoolean("vpnEnabled")
                || "admin".equals(user.optString("role")));
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the width; the 10dp top
     * margin spaces stacked cards. The card is returned so the caller can fill it.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(app);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(app.dp(16), app.dp(14), app.dp(16), app.dp(14));
        card.setBackground(app.bg(0xffffffff));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, app.dp(10), 0, 0);
        parent.addView(card, params);
        return card;
    }

    private Button tab(String label, boolean active, Runnable action) {
        Button button = app.button(label, active, action);
        button.setTextSize(13);
        button.setPadding(app.dp(4), app.dp(8), app.dp(4), app.dp(8));
        return button;
    }

    /**
     * Zero width with weight 1 divides a row evenly: the three kind tabs each take a third, and
     * the four group tabs each take a quarter.
     */
    private LinearLayout.LayoutParams tabSize() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(app.dp(2), app.dp(4), app.dp(2), 0);
        return params;
    }

    /**
     * Rebuilds the entire screen on every call, so every tab, pager and filter action just mutates
     * a field and calls show() again.
     */
    void show() {
        // Admins are checked through NativeAdmin and users through the static allowed(); on
        // refusal only a message is shown and the current screen is left in place.
        if (admin ? !new NativeAdmin(app).allowed() : !allowed(app.user)) {
            app.message("VPN 管理需 VIP 或管理员授权");
            return;
        }
        app.note = null;
        // The back action differs by mode: admin returns to the NativeAdmin settings screen, a
        // user returns home.
        app.shell(admin ? "\u7528\u6237 VPN \u6570\u636e" : "VPN 管理", () -> {
            if (admin) new NativeAdmin(app).show("settings", 0, "");
            else app.home();
        });
        if (!admin) {
            app.primaryNavigation("VPN管理");
            NativeVpn.statusCard(app, app.body);
        }
        app.body.addView(app.text(admin ? "\u7528\u6237 VPN \u6570\u636e" : "\u6211\u7684\u7f51\u7edc\u7a7a\u95f4",
                25, 0xff183e32));
        app.body.addView(app.text(admin ? "\u8de8\u7528\u6237\u7ef4\u62a4\u670d\u52a1\u5668\u3001\u811a\u672c\u548c\u7ebf\u8def\uff0c\u654f\u611f\u64cd\u4f5c\u8bb0\u5f55\u5ba1\u8ba1\u65e5\u5fd7\u3002"
                        : "服务器、脚本和线路分开管理，数据仅属于当前账号。",
                13, 0xff586f65));
        app.body.addView(app.button("iKuai \u7ba1\u7406",
                false, () -> new NativeIkuai(app, admin).show()));
        if (!admin) app.body.addView(app.iconButton("VPN 快速连接",
                23, false, () -> new NativeVpn(app).show()));
        String[] keys = {"SERVER", "SCRIPT", "LINE"};
        String[] labels = {"服务器", "脚本库", "VPN线路"};
        LinearLayout navigation = new LinearLayout(app);
        app.body.addView(navigation);
        // current is copied per iteration so each tab's lambda captures its own key. Switching
        // kind resets page and query but keeps group and scope.
        for (int index = 0; index < keys.length; index++) {
            String current = keys[index];
            navigation.addView(tab(labels[index], kind.equals(current), () -> {
                kind = current; page = 0; query = ""; show();
            }), tabSize());
        }
        if (kind.equals("SCRIPT")) {
            LinearLayout scopes = new LinearLayout(app); app.body.addView(scopes);
            String[] scopeKeys = {"mine", "public"};
            // Changing scope resets the page but keeps the typed query.
            for (String current : scopeKeys) scopes.addView(tab(current.equals("mine")
                    ? "我的脚本" : "公共脚本", scope.equals(current), () -> {
                scope = current; page = 0; show();
            }), tabSize());
        } else {
            LinearLayout groups = new LinearLayout(app); app.body.addView(groups);
            String[] groupKeys = {"", "中国", "海外", "待定位"};
            // Group tabs are shown for servers and lines only; the empty key is the "all" tab and
            // adds no group parameter.
            for (String current : groupKeys) groups.addView(tab(current.isEmpty() ? "全部" : current, group.equals(current),
                    () -> { group = current; page = 0; show(); }), tabSize());
        }
        // Only ordinary users on the public script scope lose the add and upload buttons; an admin
        // there gets a form that creates a public script.
        if (!admin && kind.equals("SCRIPT") && !scope.equals("mine")) {
            // Public scripts are read-only in the ordinary user application.
        } else {
            // The add button opens an empty form for the current kind, with no original record and
            // empty content.
            app.body.addView(app.iconButton(kind.equals("SERVER") ? "\u6dfb\u52a0\u670d\u52a1\u5668"
                    : kind.equals("SCRIPT") ? "\u65b0\u5efa\u811a\u672c" : "\u6dfb\u52a0\u7ebf\u8def",
                    20, true, () -> form(null, "")));
            if (kind.equals("SCRIPT"))
                app.body.addView(app.button("\u4e0a\u4f20 .sh \u6587\u4ef6", false, this::chooseUpload));
        }
        // The owner filter field exists only in admin mode; it stays null otherwise and is
        // dereferenced only inside the admin-only button below.
        final EditText ownerSearch = admin ? app.field("\u7b5b\u9009\u7528\u6237\u8d26\u53f7\u6216\u6635\u79f0", userQuery, false) : null;
        final EditText search = app.field(admin
                ? "\u641c\u7d22\u5168\u90e8\u7528\u6237\u7684\u540d\u79f0\u3001\u5730\u533a\u3001\u534f\u8bae\u6216\u5907\u6ce8"
                : "搜索当前页名称、地区、协议或备注", query, false);
        // For admins the query button sends both search texts to the server and reloads from page
        // 0, whereas typing alone only filters the page already loaded.
        if (admin) app.body.addView(app.button("\u67e5\u8be2", false, () -> {
            query = search.getText().toString().trim();
            userQuery = ownerSearch.getText().toString().trim();
            page = 0; show();
        }));
        // Typing filters the rows of the loaded page locally.
        search.setContentDescription("VPN 资产搜索");
        // The listener is attached after the field gets its initial text, so only user edits
        // trigger it. Users' queries never reach the server, so their search covers only the
        // current page.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString(); render();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        list = new LinearLayout(app);
        list.setOrientation(LinearLayout.VERTICAL);
        app.body.addView(list);
        // Public scripts always use the shared endpoint, even for admins. Example: a user on LINE,
        // page 2, group non-empty gets "/vpn/assets?kind=LINE&page=2&group=" plus the encoded
        // group; admins also get encoded q and user parameters.
        String path = (kind.equals("SCRIPT") && scope.equals("public"))
                ? "/vpn/public-scripts?page=" + page
                : base + "/assets?kind=" + kind + "&page=" + page
                + (admin ? "&q=" + Uri.encode(query)
                        + "&user=" + Uri.encode(userQuery) : "")
                + (!kind.equals("SCRIPT") && !group.isEmpty() ? "&group=" + Uri.encode(group) : "");
        // The pager and the trailing buttons are added inside the result callback, so they appear
        // below the list and only after the response has been handled.
        app.task(() -> app.api.request(path, "GET", null), result -> {
            JSONObject response = (JSONObject) result;
            rows = response.getJSONArray("content");
            // Public-script responses are not owner-wrapped, so only the other admin responses are
            // unwrapped.
            if (admin && !(kind.equals("SCRIPT") && scope.equals("public"))) rows = unwrap(rows);
            render();
            LinearLayout pager = new LinearLayout(app);
            app.body.addView(pager);
            Button previous = app.button("\u4e0a\u4e00\u9875", false, () -> {
                page--; show();
            }), next = app.button("\u4e0b\u4e00\u9875", false, () -> {
                page++; show();
            });
            // Previous is disabled on page 0; Next is disabled when "last" is true or absent,
            // because the default passed to optBoolean is true.
            previous.setEnabled(page > 0); next.setEnabled(!response.optBoolean("last", true));
            pager.addView(previous, new LinearLayout.LayoutParams(0, app.dp(48), 1));
            pager.addView(next, new LinearLayout.LayoutParams(0, app.dp(48), 1));
            app.body.addView(app.button("\u6267\u884c\u8bb0\u5f55", false, () -> jobs(0)));
            app.body.addView(app.button("Telegram 绑定与提醒", false,
                    () -> new NativeAccount(app).telegram()));
        });
    }

    /**
     * Case-insensitive substring match on the trimmed query against name, location, host, tags and
     * remark joined with spaces. An empty query matches every row, since contains("") is true. For
     * example, "hk" matches a location "HK-1".
     */
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        String keyword = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject asset = rows.optJSONObject(index);
            // Entries that are not JSON objects are skipped instead of failing the whole render.
            if (asset == null) continue;
            String searchable = asset.optString("name") + " " + asset.optString("location") + " "
                    + asset.optString("host") + " " + asset.optString("tags") + " "
                    + asset.optString("remark");
            if (!searchable.toLowerCase(Locale.ROOT).contains(keyword)) continue;
            visible++;
            LinearLayout card = card(list);
            card.addView(app.text(asset.optString("name"), 19, 0xff183e32));
            // The owner fallback applies only when the ownerName key is absent; unwrap always
            // stores it, possibly as an empty string.
            if (admin && !asset.optBoolean("publicScript"))
                card.addView(app.text("\u6240\u5c5e\u7528\u6237：" + asset.optString("ownerName", asset.optString("ownerId")),
                        13, 0xff586f65));
            card.addView(app.text(asset.optString("tags") + " · " + asset.optString("location"), 13, 0xff586f65));
            if (kind.equals("SERVER")) {
                // The port shows 22 when the record has none.
                card.addView(app.text(asset.optString("host") + ":" + asset.optInt("port", 22)
                        + " · " + asset.optString("username"), 13, 0xff586f65));
                card.addView(app.text("系统：" + asset.optString("operatingSystem", "未读取") + " " + asset.optString("systemVersion"), 13, 0xff586f65));
            }
            if (!asset.optString("remark").isEmpty())
                card.addView(app.text(asset.optString("remark"), 13, 0xff586f65));
            if (kind.equals("LINE")) card.addView(app.text(asset.optString("lineCheckMessage", "尚未实际连接测试"), 12, 0xff586f65));
            // Users get a direct connect button on line cards; admins only get the detail button.
            if (kind.equals("LINE") && !admin) {
                Button connect = app.button("连接此线路", true, () -> new NativeVpn(app).choose(asset));
                connect.setContentDescription("连接线路：" + asset.optString("name"));
                card.addView(connect);
            }
            card.addView(app.button("查看与操作", false, () -> detail(asset)));
        }
        // Shown both for an empty page and when the filter hides every row.
        if (visible == 0) list.addView(app.text("当前页没有匹配记录。", 15, 0xff586f65));
    }

    /**
     * Loads one record by id from the public-scripts endpoint or the mode's asset endpoint, and
     * lays out its content and the actions for its kind. FLAG_SECURE is added because the content
     * may hold credentials.
     */
    void detail(JSONObject summary) {
        String prefix = summary.optBoolean("publicScript") ? "/vpn/public-scripts/" : base + "/assets/";
        app.shell(summary.optString("name"), this::show);
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.task(() -> app.api.request(prefix + summary.getString("id"), "GET", null), result -> {
            JSONObject response = (JSONObject) result, asset = response.getJSONObject("asset");
            // In admin mode the record's owner becomes the shared ownerId, so later install, pick
            // and form calls act for that user.
            if (admin && !asset.optBoolean("publicScript")) {
                ownerId = response.getString("ownerId");
                asset.put("ownerId", ownerId);
            }
            String content = response.getString("content");
            app.body.addView(app.text(asset.optString("name"), 23, 0xff183e32));
            app.body.addView(app.text(asset.optString("location") + " · " + asset.optString("tags"),
                    13, 0xff586f65));
            TextView body = app.text(content, 14, 0xff183e32);
            body.setTypeface(Typeface.MONOSPACE);
            body.setTextIsSelectable(true);
            // Content starts collapsed to 12 lines; the toggle switches between 12 and
            // Integer.MAX_VALUE.
            body.setMaxLines(12);
            app.body.addView(body);
            app.body.addView(app.button("展开 / 收起完整内容", false,
                    () -> body.setMaxLines(body.getMaxLines() == 12 ? Integer.MAX_VALUE : 12)));
            app.body.addView(app.button("复制内容", false, () -> copy(content)));
            // Every server action goes through pin(), so nothing runs until a host key fingerprint
            // is stored.
            if (asset.optString("kind").equals("SERVER")) {
                app.body.addView(app.button("选择脚本安装", true,
                        () -> scripts(script -> install(asset, script))));
                app.body.addView(app.button("远程 SSH", false,
                        () -> pin(asset, server -> new NativeSsh(app, this).show(server))));
                // Sends the stored fingerprint and version. The response is passed to detail() as
                // its summary, so it needs an id and a name.
                app.body.addView(app.button("读取系统信息", false, () -> pin(asset, server ->
                        app.task(() -> app.api.request(base + "/servers/" + server.getString("id") + "/system", "PUT",
                                MainActivity.obj("fingerprint", server.optString("fingerprint"),
                                        "version", server.optLong("version"))), system -> {
                            app.message("系统信息已更新"); detail((JSONObject) system);
                        }))));
                // Reboot asks for confirmation first, then opens the returned job's output screen.
                app.body.addView(app.button("重启服务器", false, () -> pin(asset, server -> confirm("重启服务器？",
                        server.optString("host") + " 将中断现有连接。", () ->
                                app.task(() -> app.api.request(base + "/servers/" + server.getString("id") + "/reboot",
                                        "POST", new JSONObject()), rebooted -> job((JSONObject) rebooted))))));
            } else if (asset.optString("kind").equals("SCRIPT")) {
                app.body.addView(app.button("下载脚本", true, () -> download(asset, content)));
                // Running a script lists the current owner's servers (never public ones) and then
                // installs on the chosen one.
                app.body.addView(app.button("选择服务器执行", false,
                        () -> pick("SERVER", false, 0, server -> install(server, asset))));
            } else {
                app.body.addView(app.button("快速连接 / 实测线路", true,
                        () -> new NativeVpn(app).choose(asset)));
                app.body.addView(app.button("连接二维码", false, () -> qr(content)));
                // Reinstall is offered only when the line is linked to a server; it fetches that
                // server's asset before asking for a script.
                if (!asset.optString("serverId").isEmpty())
                    app.body.addView(app.button("选择脚本重新安装", false, () -> app.task(() ->
                            app.api.request(base + "/assets/" + asset.getString("serverId"), "GET", null),
                            server -> scripts(script -> install(((JSONObject) server).optJSONObject("asset"),
                                    script)))));
            }
            // Ordinary users cannot edit or delete public scripts; admins can edit and delete
            // every record.
            if (admin || !asset.optBoolean("publicScript")) {
                app.body.addView(app.button("修改记录", false, () -> form(asset, content)));
                app.body.addView(app.button("删除记录", false, () -> remove(asset)));
            }
        });
    }

    /**
     * Serves both create and edit: a null original means a new record of the current kind,
     * otherwise the kind comes from the record.
     */
    void form(JSONObject original, String content) {
        app.shell(original == null ? "\u65b0\u589e\u8bb0\u5f55" : "\u4fee\u6539\u8bb0\u5f55", this::show);
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        String currentKind = original == null ? kind : original.optString("kind");
        // An admin is editing a public script when creating while on the public scope, or when
        // editing a record flagged publicScript; such scripts skip owner selection.
        boolean publicEditor = admin && currentKind.equals("SCRIPT")
                && (original == null ? scope.equals("public") : original.optBoolean("publicScript"));
        if (admin && !publicEditor) {
            // Editing keeps the record's owner, falling back to the current ownerId. Creating
            // clears it so an earlier choice is not reused silently, and save() refuses an empty
            // owner.
            if (original != null) ownerId = original.optString("ownerId", ownerId);
            else {
                ownerId = "";
                app.body.addView(app.button("选择所属用户", false, () -> NativeUserPicker.choose(app, user -> {
                    ownerId = user.optString("id");
                    app.message("已选择：" + user.optString("username"));
                })));
            }
        }
        // New lines can also be produced by installing a script on a server instead of filling in
        // this form.
        if (original == null && currentKind.equals("LINE")) {
            app.body.addView(app.button("选择服务器和脚本自动创建线路",
                    true, () -> pick("SERVER", false, 0, server -> scripts(script -> install(server, script)))));
        }
        final EditText name = app.field("\u540d\u79f0", original == null ? "" : original.optString("name"), false);
        // Name is capped at 120 characters, content at 1,048,576 (1024 × 1024) and remark at 2000.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        name.setContentDescription("VPN记录名称");
        final EditText body = app.field(currentKind.equals("SERVER") ? "服务器连接信息（IP、端口、账号、密码）"
                : currentKind.equals("SCRIPT") ? "脚本内容（UTF-8）"
                        : "线路链接 / 连接配置", content, true);
        body.setContentDescription("VPN记录内容");
        // Disabling state saving keeps the possibly secret content out of the view's saved
        // instance state.
        body.setSaveEnabled(false);
        body.setMinLines(5);
        body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024 * 1024)});
        body.setTypeface(Typeface.MONOSPACE);
        final EditText remark = app.field("备注", original == null ? "" : original.optString("remark"), true);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        // One-element array so the server-picker lambda can replace the value that save() later
        // reads.
        final String[] serverId = {original == null ? "" : original.optString("serverId")};
        // Created for every kind so save() can always call isChecked(); for non-script kinds it is
        // never shown and stays unchecked, sending createsLines false.
        final CheckBox scriptCreates = new CheckBox(app);
        if (currentKind.equals("SCRIPT")) {
            app.body.addView(app.text("名称以 .sh 结尾；脚本不会在保存时执行。", 13, 0xff586f65));
            scriptCreates.setText("此脚本用于创建 VPN 线路");
            // New scripts default to creating lines; existing scripts show their stored flag.
            scriptCreates.setChecked(original == null || original.optBoolean("createsLines"));
            app.body.addView(scriptCreates);
        }
        if (currentKind.equals("LINE")) app.body.addView(app.button("选择关联服务器", false, () -> pick("SERVER", false, 0,
                server -> {
                    serverId[0] = server.optString("id");
                    app.message("已选择：" + server.optString("name"));
                })));
        // The OS fields exist only for servers and are null otherwise; save() tests os, and
        // osVersion is non-null whenever os is.
        final EditText os = currentKind.equals("SERVER") ? app.field("操作系统",
                original == null ? "" : original.optString("operatingSystem"), false) : null;
        final EditText osVersion = currentKind.equals("SERVER") ? app.field("系统版本",
                original == null ? "" : original.optString("systemVersion"), false) : null;
        app.body.addView(app.button("保存记录", true, () -> save(
                name, body, currentKind, serverId, remark, scriptCreates,
                publicEditor, original, os, osVersion)));
    }

    /**
     * Validates input, builds one JSON request and creates or updates the record. Every exception,
     * including the validation errors, becomes a message and leaves the form open.
     */
    void save(EditText name, EditText body, String currentKind, String[] serverId,
            EditText remark, CheckBox scriptCreates, boolean publicEditor, JSONObject original,
            EditText os, EditText osVersion) {
        try {
            String title = name.getText().toString().trim(), text = body.getText().toString();
            // The name is trimmed and required. The content only has to contain non-whitespace and
            // is sent untrimmed.
            if (title.isEmpty() || text.trim().isEmpty()) throw new IllegalArgumentException(
                    "\u8bf7\u586b\u5199\u540d\u79f0\u4e0e\u5185\u5bb9");
            // The extension check ignores case, so "Setup.SH" passes.
            if (currentKind.equals("SCRIPT") && !title.toLowerCase(Locale.ROOT).endsWith(".sh"))
                throw new IllegalArgumentException("脚本名称须以 .sh 结尾");
            if (currentKind.equals("LINE") && serverId[0].isEmpty())
                throw new IllegalArgumentException("请选择服务器");
            JSONObject request = MainActivity.obj("kind", currentKind, "name", title,
                    "content", text, "remark", remark.getText().toString(), "serverId", serverId[0],
                    "createsLines", scriptCreates.isChecked());
            if (admin && !publicEditor) {
                if (ownerId.isEmpty()) throw new IllegalArgumentException("请选择用户");
                request.put("ownerId", ownerId);
            }
            // Edits send the loaded record's version; getLong throws if it is missing, which
            // aborts the save with a message.
            if (original != null) request.put("version", original.getLong("version"));
            if (os != null) request.put("operatingSystem", os.getText().toString())
                    .put("systemVersion", osVersion.getText().toString());
            // New records are POSTed and edits are PUT to the item path, on the admin
            // public-scripts endpoint for public scripts and on the mode's asset endpoint
            // otherwise.
            app.task(() -> app.api.request(publicEditor
                            ? (original == null ? "/admin/vpn/public-scripts"
                                    : "/admin/vpn/public-scripts/" + original.getString("id"))
                            : (original == null ? base + "/assets"
                                    : base + "/assets/" + original.getString("id")),
                    original == null ? "POST" : "PUT", request), result -> {
                // The saved record is reopened through detail(), so the response must carry an id
                // and a name.
                app.message("记录已保存"); detail((JSONObject) result);
            });
        } catch (Exception error) { app.message(error.getMessage()); }
    }

    /**
     * The first item (which 0) opens the user's own scripts and the second the public ones, both
     * starting at page 0.
     */
    void scripts(Consumer<JSONObject> selected) {
        new AlertDialog.Builder(app).setTitle("选择脚本库")
                .setItems(new String[]{"我的脚本", "公共脚本"},
                        (dialog, which) -> pick("SCRIPT", which == 1, 0, selected))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Shows one page of records in a dialog and hands the chosen object to selected. In admin mode
     * a non-public listing first needs an owner; the user picker sets it and pick() reruns with
     * the same arguments.
     */
    void pick(String type, boolean publicScript, int targetPage, Consumer<JSONObject> selected) {
        if (admin && !publicScript && ownerId.isEmpty()) {
            NativeUserPicker.choose(app, user -> {
                ownerId = user.optString("id");
                pick(type, publicScript, targetPage, selected);
            });
            return;
        }
        app.task(() -> app.api.request(publicScript
                ? "/vpn/public-scripts?page=" + targetPage
                : base + "/assets?kind=" + type + "&page=" + targetPage
                        + (admin ? "&ownerId=" + Uri.encode(ownerId) : ""),
                "GET", null), result -> {
            JSONObject response = (JSONObject) result;
            // Owner-wrapped rows are unwrapped exactly as in show(), so selected receives a flat
            // asset.
            JSONArray values = admin && !publicScript
                    ? unwrap(response.getJSONArray("content")) : response.getJSONArray("content");
            String[] labels = new String[values.length()];
            for (int index = 0; index < labels.length; index++) labels[index] = values.getJSONObject(index)
                    .optString("name") + " · " + values.getJSONObject(index).optString("tags");
            AlertDialog.Builder builder = new AlertDialog.Builder(app)
                    .setTitle((publicScript ? "公共" : "我的") + (type.equals("SERVER") ? "服务器" : "脚本")
                            + " · 第" + (targetPage + 1) + "页")
                    .setItems(labels, (dialog, which) -> selected.accept(values.optJSONObject(which)))
                    .setNegativeButton("取消", null);
            // Next and previous reopen the dialog at the adjacent page. The title adds one, so
            // page 0 shows as page 1.
            if (!response.optBoolean("last", true))
                builder.setPositiveButton("下一页", (dialog, which) -> pick(type, publicScript, targetPage + 1, selected));
            if (targetPage > 0) builder.setNeutralButton("上一页", (dialog, which) -> pick(type, publicScript, targetPage - 1, selected));
            builder.show();
        });
    }

    /**
     * Continues at once when a fingerprint is already stored. Otherwise it asks the server to
     * probe the host, shows the key for the user to confirm and PUTs the probe back. after then
     * receives the server object returned by that call, which matters because install() sends its
     * version.
     */
    void pin(JSONObject server, Consumer<JSONObject> after) {
        if (!server.optString("fingerprint").isEmpty()) { after.accept(server); return; }
        app.task(() -> app.api.request(base + "/servers/" + server.getString("id") + "/fingerprint",
                "POST", new JSONObject()), result -> {
            JSONObject probe = (JSONObject) result;
            confirm("核验 SSH 主机指纹", server.optString("host") + "\n" + probe.optString("fingerprint")
                            + "\n请与服务器提供方核对，确认后才会连接。",
                    () -> app.task(() -> app.api.request(base + "/servers/" + server.getString("id")
                            + "/fingerprint", "PUT", probe), pinned -> after.accept((JSONObject) pinned)));
        });
    }

    /**
     * Pins the server, asks for confirmation and starts the install, sending the script id and
     * version plus the server version; the returned job opens in the output screen.
     */
    void install(JSONObject server, JSONObject script) {
        pin(server, completeServer -> confirm("执行安装脚本？", completeServer.optString("name")
                        + "\n脚本：" + script.optString("name")
                        + "\n使用保存的 SSH 账号执行。请先核对脚本内容和默认参数。",
                () -> app.task(() -> app.api.request(base + "/servers/"
                                + completeServer.getString("id") + "/install", "POST",
                        MainActivity.obj("scriptId", script.getString("id"),
                                "scriptVersion", script.getLong("version"),
                                "serverVersion", completeServer.getLong("version"))),
                        result -> job((JSONObject) result))));
    }

    /**
     * The version is sent as a query parameter. Public scripts always go to the admin
     * public-scripts path, and success reloads the list view.
     */
    void remove(JSONObject asset) {
        confirm("删除这条记录？", asset.optString("kind").equals("SERVER")
                ? "删除系统内服务器及关联线路，不会销毁远端云服务器。" : "删除后不可从页面恢复。",
                () -> app.task(() -> app.api.request((asset.optBoolean("publicScript") ? "/admin/vpn/public-scripts/" : base + "/assets/")
                        + asset.getString("id") + "?version=" + asset.getLong("version"),
                        "DELETE", null), result -> show()));
    }

    /**
     * Lists one page of jobs as cards, with previous and next buttons appended after the cards
     * only when those pages exist.
     */
    void jobs(int targetPage) {
        app.shell("执行记录", this::show);
        app.task(() -> app.api.request(base + "/jobs?page=" + targetPage, "GET", null), result -> {
            JSONObject response = (JSONObject) result;
            JSONArray values = response.getJSONArray("content");
            for (int index = 0; index < values.length(); index++) {
                JSONObject job = values.getJSONObject(index);
                LinearLayout card = card(app.body);
                card.addView(app.text(job.optString("serverName") + " · " + job.optString("scriptName"),
                        17, 0xff183e32));
                card.addView(app.text(job.optString("status") + " · " + NoteText.date(job.optString("createdAt"))
                        + "\n" + job.optString("message"), 13, 0xff586f65));
                card.addView(app.button("查看输出", false, () -> job(job)));
            }
            if (values.length() == 0) app.body.addView(app.text("还没有执行任务。", 15, 0xff586f65));
            if (targetPage > 0) app.body.addView(app.button("上一页", false, () -> jobs(targetPage - 1)));
            if (!response.optBoolean("last", true)) app.body.addView(app.button("下一页", false, () -> jobs(targetPage + 1)));
        });
    }

    /**
     * The refresh button is added before the fetch so it stays at the top; refreshing rebuilds the
     * whole screen by calling job() again.
     */
    void job(JSONObject summary) {
        app.shell("任务输出", () -> jobs(0));
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.body.addView(app.button("刷新结果", true, () -> job(summary)));
        app.task(() -> app.api.request(base + "/jobs/" + summary.getString("id"), "GET", null), result -> {
            JSONObject response = (JSONObject) result, job = response.getJSONObject("job");
            app.body.addView(app.text(job.optString("status") + " · " + job.optString("message"), 15, 0xff183e32));
            TextView output = app.text(response.optString("output"), 13, 0xff183e32);
            output.setTypeface(Typeface.MONOSPACE);
            output.setTextIsSelectable(true);
            app.body.addView(output);
            app.body.addView(app.text("结果未知时请核对远端状态，不会自动重试。", 13, 0xff586f65));
        });
    }

    /**
     * accepted runs only on the positive button; cancel only dismisses the dialog.
     */
    void confirm(String title, String message, Runnable accepted) {
        new AlertDialog.Builder(app).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> accepted.run())
                .show();
    }

    /**
     * Puts the value on the system clipboard through the clip built by NativeClipboard.secret,
     * labelled for VPN records.
     */
    void copy(String value) {
        ((ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE))
                .setPrimaryClip(NativeClipboard.secret("VPN记录", value));
        app.message("已复制敏感内容，请妥善保管");
    }

    /** Renders the line configuration as a QR code on a secure screen. */
    void qr(String configuration) {
        try {
            // The QR code is built before any screen change, so a failure in VpnQr.payload or in
            // encoding only shows a message and keeps the current screen.
            final String payload = VpnQr.payload(configuration);
            BitMatrix matrix = new QRCodeWriter().encode(payload,
                    BarcodeFormat.QR_CODE, 640, 640);
            // The 640×640 bitmap is filled pixel by pixel from the matrix; RGB_565 carries no
            // alpha, and none is needed for two opaque colours.
            Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
            for (int y = 0; y < 640; y++)
                for (int x = 0; x < 640; x++) bitmap.setPixel(x, y,
                        matrix.get(x, y) ? 0xff183e32 : 0xffffffff);
            app.shell("连接二维码", this::show);
            app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            app.body.addView(app.text("二维码包含线路密码，仅向可信设备展示。", 14, 0xff586f65));
            ImageView image = new ImageView(app);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setContentDescription("VPN 线路连接二维码");
            app.body.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } catch (Exception error) {
            app.message("配置不能生成二维码，请复制完整连接信息");
        }
    }

    void chooseUpload() {
        // Admin uploads into a user's library need an owner first; uploads to the public scope
        // skip that step.
        if (admin && !(kind.equals("SCRIPT") && scope.equals("public"))) {
            NativeUserPicker.choose(app, user -> {
                ownerId = user.optString("id");
                uploadIntent();
            });
        } else uploadIntent();
    }

    private void uploadIntent() {
        // Registers this instance before launching the picker, so the chosen Uri can be delivered
        // back to upload().
        app.vpnAssetsFiles = this;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        app.startActivityForResult(intent, UPLOAD);
    }

    /**
     * Reads the display name (default "script.sh"), requires a .sh name and copies the stream into
     * a temporary file in the cache directory. Admins then POST the text as JSON; users send the
     * file to the multipart upload endpoint. The saved record opens in detail().
     */
    void upload(Uri uri) {
        app.task(() -> {
            String original = "script.sh";
            try (Cursor cursor = app.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // DISPLAY_NAME may be null, which the next check rejects along with any name not
                // ending in .sh.
                if (cursor != null && cursor.moveToFirst()) original = cursor.getString(0);
            }
            if (original == null || !original.toLowerCase(Locale.ROOT).endsWith(".sh"))
                throw new IllegalArgumentException("请选择 .sh 文件");
            File staged = File.createTempFile("vpn-script-", ".sh", app.getCacheDir());
            try {
                try (InputStream in = app.getContentResolver().openInputStream(uri);
                        OutputStream out = new FileOutputStream(staged)) {
                    NativeFiles.copy(in, out, 1024 * 1024);
                }
                if (admin) {
                    // A fresh CharsetDecoder reports malformed input instead of replacing it, so a
                    // file that is not valid UTF-8 fails the upload.
                    String script = StandardCharsets.UTF_8.newDecoder().decode(
                            ByteBuffer.wrap(Files.readAllBytes(staged.toPath()))).toString();
                    // The admin request uses the shared ownerId set by chooseUpload; for
                    // public-scope uploads it is sent too but the public endpoint is used.
                    JSONObject request = MainActivity.obj("ownerId", ownerId, "kind", "SCRIPT",
                            "name", original, "content", script, "remark", "");
                    return app.api.request(scope.equals("public")
                            ? "/admin/vpn/public-scripts" : base + "/assets", "POST", request);
                }
                return app.api.upload("/vpn/scripts/upload", staged, original,
                        "text/plain", null);
            } finally {
                // The staged copy is removed once the request is done or has failed.
                staged.delete();
            }
        }, result -> {
            app.message("脚本已上传");
            detail((JSONObject) result);
        });
    }

    void download(JSONObject asset, String content) {
        // The content is kept on the instance because the save happens later, when saveTo receives
        // the document Uri.
        downloadContent = content;
        app.vpnAssetsFiles = this;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("text/x-shellscript").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, asset.optString("name", "script.sh"));
        app.startActivityForResult(intent, DOWNLOAD);
    }

    /**
     * Drops pending content, so a later saveTo without a new download() only asks the user to
     * choose the script again.
     */
    void cancelDownload() { downloadContent = null; }

    void saveTo(Uri uri) {
        final String content = downloadContent;
        // The content is taken and cleared first, so one download() allows at most one write.
        downloadContent = null;
        if (content == null) { app.message("请重新选择脚本"); return; }
        app.task(() -> {
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                // openOutputStream can return null; that is turned into an IOException with a
                // readable message.
                if (out == null) throw new IOException("无法保存文件");
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }, ignored -> app.message("脚本已下载"));
    }
}
