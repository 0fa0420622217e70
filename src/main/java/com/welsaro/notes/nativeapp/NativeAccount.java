/*
 * The account screens. show() is the account home: the profile from app.user and the links to
 * VIP, the data tools, the Telegram binding, the password change, QR sign-in of a computer, the
 * open-source notices and sign-out. dataTools() gathers export, imports and backups. telegram()
 * reads the user's bot binding from /account/telegram and opens the bot's link only when
 * AccountInput.bindingLink accepts it. password() posts to /account/password after
 * AccountInput.passwordError passes.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Holds only the activity; each screen clears and redraws it through app.shell, which gets a title
 * and a method reference: show passes app::home and the other screens pass this::show.
 */
final class NativeAccount {
    private final MainActivity app;

    NativeAccount(MainActivity app) { this.app = app; }

    void show() {
        // Without a signed-in user there is no profile to read, so the screen falls back to home
        // instead of reading fields from a null object.
        if (app.user == null) { app.home(); return; }
        app.shell("我的账号", app::home);
        JSONObject user = app.user;
        // optString with a default uses the username only when nickname is absent or JSON null; an
        // empty nickname is shown as it is.
        TextView name = app.text(user.optString("nickname", user.optString("username")), 22, NativeLook.INK);
        name.setTypeface(null, Typeface.BOLD);
        app.body.addView(name);
        // A missing role adds no admin suffix, and a missing vipActive reads as false, so that
        // account shows as not VIP.
        app.body.addView(app.text("账号：" + user.optString("username") + ("admin".equals(user.optString("role")) ? " · 管理员" : "")
            + "\n" + (user.optBoolean("vipActive") ? "VIP 会员" : "未开通 VIP"), 14, NativeLook.MUTED));
        app.body.addView(app.iconButton("青叶 VIP", NativeIcon.STAR, false, () -> new NativeVip(app).show()));
        app.body.addView(app.iconButton("数据工具", NativeIcon.FOLDER, false, this::dataTools));
        app.body.addView(app.iconButton("Telegram 绑定与提醒", NativeIcon.BOT, false, this::telegram));
        app.body.addView(app.iconButton("修改密码", NativeIcon.LOCK, false, this::password));
        app.body.addView(app.iconButton("扫码登录电脑", NativeIcon.QR, false, () -> new NativeQrLogin(app).scan()));
        // The scanner in login mode reading a picked picture; its text comes back like a camera scan's.
        app.body.addView(app.iconButton("从图片识别登录二维码", NativeIcon.QR, false, () -> app.startActivityForResult(
            new Intent(app, VpnQrActivity.class).putExtra("login", true).putExtra("picture", true), NativeQrLogin.REQUEST)));
        app.body.addView(app.iconButton("开源许可与源码", NativeIcon.LEAF, false, () -> NativeOpenSource.show(app)));
        app.body.addView(app.iconButton("退出登录", NativeIcon.LOGOUT, false, app::signOut));
    }

    void dataTools() {
        app.shell("数据工具", this::show);
        app.body.addView(app.text("导出、导入与恢复只处理当前账号的笔记；导入和恢复总是新增笔记，不覆盖已有内容。", 14, NativeLook.MUTED));
        app.body.addView(app.iconButton("导出全部笔记备份", NativeIcon.SYNC, false, () -> new NativeExport(app).all()));
        app.body.addView(app.iconButton("导入笔记文件", NativeIcon.PLUS, false, () -> new NativeImport(app).choose()));
        app.body.addView(app.iconButton("ZIP 资源导入", NativeIcon.ATTACHMENT, false, () -> new NativeZipImport(app).open()));
        app.body.addView(app.iconButton("恢复 JSON 备份", NativeIcon.HISTORY, false, () -> new NativeBackupRestore(app).open()));
        app.body.addView(app.iconButton("完整备份与恢复", NativeIcon.FOLDER, false, () -> new NativeFullBackup(app).open()));
    }

    void telegram() {
        app.shell("Telegram 绑定与提醒", this::show);
        app.body.addView(app.text("绑定 Telegram 后，任务提醒会由青叶机器人发送给你。", 14, NativeLook.MUTED));
        // The views added in the callback come after the intro text, because the shell and intro
        // are drawn before the request returns.
        app.task(() -> app.api.request("/account/telegram", "GET", null), value -> {
            JSONObject binding = (JSONObject) value;
            // A reply without "bound" counts as unbound and takes the link branch below.
            if (binding.optBoolean("bound")) {
                app.body.addView(app.text("已绑定 Telegram：@" + binding.optString("username"), 17, NativeLook.INK));
                // The DELETE runs only after the dialog's positive button; on success telegram()
                // runs again, so the page is fetched anew and shows the unbound state the server
                // now reports.
                app.body.addView(app.button("解除绑定", false, () -> new AlertDialog.Builder(app).setTitle("解除 Telegram 绑定？")
                    .setMessage("解除后不再收到机器人提醒，之后可以重新绑定。").setNegativeButton("取消", null)
                    .setPositiveButton("解除", (dialog, which) -> app.task(() -> app.api.request("/account/telegram", "DELETE", null),
                        ignored -> { app.message("已解除 Telegram 绑定"); telegram(); })).show()));
                // Returning here keeps the link and both buttons off the page of a bound account.
                return;
            }
            // A missing link becomes an empty string; it is still shown, but the open button
            // refuses it through bindingLink.
            String link = binding.optString("link");
            app.body.addView(app.text("尚未绑定。打开下面的链接，在 Telegram 中向机器人发送 /start 即可完成绑定。", 15, NativeLook.INK));
            TextView shown = app.text(link, 13, NativeLook.MUTED);
            shown.setTextIsSelectable(true);
            app.body.addView(shown);
            app.body.addView(app.button("打开 Telegram 绑定", true, () -> {
                // The link is the one captured when the page loaded; it is checked again on every
                // tap before any intent is built.
                if (!AccountInput.bindingLink(link)) { app.message("绑定链接无效，请稍后重试"); return; }
                // With no app that can handle the URI, startActivity throws
                // ActivityNotFoundException, which becomes a message instead of a crash.
                try { app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
                catch (ActivityNotFoundException error) { app.message("未找到可以打开 Telegram 的应用"); }
            }));
            // Refreshing calls telegram() again, which sends a new GET, so a binding completed in
            // Telegram shows up here.
            app.body.addView(app.button("我已完成绑定，刷新", false, this::telegram));
        });
    }

    void password() {
        app.shell("修改密码", this::show);
        EditText current = app.field("当前密码", "", false), next = app.field("新密码", "", false),
            confirmation = app.field("再次输入新密码", "", false);
        // Masking is set on all three fields after they are created, so each one hides its text.
        for (EditText field : new EditText[] {current, next, confirmation})
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        app.body.addView(app.text("8–64 位，UTF-8 不超过 72 字节，且不能与当前密码相同。", 13, NativeLook.MUTED));
        app.body.addView(app.button("保存新密码", true, () -> {
            String old = current.getText().toString(), chosen = next.getText().toString();
            // passwordError returns an empty string for acceptable input; any other text is the
            // message to show.
            String error = AccountInput.passwordError(old, chosen, confirmation.getText().toString());
            // The error goes to the status line in the error color and stops before any request is
            // sent.
            if (!error.isEmpty()) { app.status.setTextColor(0xFFA34637); app.status.setText(error); return; }
            // Only the current and new passwords are sent; the confirmation is checked on the
            // device alone, and success returns to the account home.
            app.task(() -> app.api.request("/account/password", "POST", MainActivity.obj("currentPassword", old, "newPassword", chosen)),
                value -> { app.message("密码已修改"); show(); });
        }));
    }
}
