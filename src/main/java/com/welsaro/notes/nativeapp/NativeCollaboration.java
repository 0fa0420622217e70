/*
 * Shows a note's collaboration screen with two tabs, members and comments, and changes them
 * through the server API. show rebuilds the whole screen on each tab switch, refresh or successful
 * change, then loads rows in a background task. The note id and whether the current user owns the
 * note are fixed at construction, and owner gates inviting, changing roles, removing members and
 * deleting others' comments. invite and confirm wrap dialogs whose actions call back into show.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCollaboration {
    private final MainActivity app;
    private final String id;
    /**
     * Read once from NativeNoteActions; every owner-only control in show and invite tests this
     * value.
     */
    private final boolean owner;

    NativeCollaboration(MainActivity activity) {
        app = activity;
        id = app.note.optString("id");
        owner = new NativeNoteActions(activity).owner();
    }

    void show(boolean discussion) {
        app.shell(discussion ? "笔记评论" : "协作成员", () -> app.openNote(id));
        TextView presence = app.text("正在读取在线成员…", 13, 0xFF586F65);
        presence.setMaxLines(2);
        presence.setEllipsize(TextUtils.TruncateAt.END);
        app.body.addView(presence);
        // Fills presence asynchronously; the text is capped at two lines with an ellipsis.
        app.presence(presence, id);
        LinearLayout tabs = new LinearLayout(app);
        app.body.addView(tabs);
        // Equal weights split the row in half; the active tab is marked by passing true.
        tabs.addView(app.button("成员权限", !discussion, () -> show(false)), new LinearLayout.LayoutParams(0, app.dp(48), 1));
        tabs.addView(app.button("评论讨论", discussion, () -> show(true)), new LinearLayout.LayoutParams(0, app.dp(48), 1));
        if (discussion) {
            EditText input = app.field("添加评论（最多2000字）", "", true);
            input.setContentDescription("协作评论内容");
            // Caps input at 2000 characters, matching the hint.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            app.body.addView(app.iconButton("发送评论", NativeIcon.PLUS, true, () -> {
                String text = input.getText().toString().trim();
                // Whitespace-only text is rejected locally, before any request is sent.
                if (text.isEmpty()) { input.setError("请填写评论内容"); return; }
                // After posting, the comments tab is rebuilt so the new comment appears.
                app.task(() -> app.api.request("/notes/" + id + "/comments", "POST", MainActivity.obj("text", text)), posted -> { app.message("评论已发送"); show(true); });
            }));
        } else if (owner) {
            app.body.addView(app.iconButton("邀请协作者", NativeIcon.PLUS, true, () -> invite("", "viewer")));
        }
        app.body.addView(app.iconButton("刷新", NativeIcon.SYNC, false, () -> show(discussion)));
        LinearLayout list = new LinearLayout(app); list.setOrientation(LinearLayout.VERTICAL); app.body.addView(list);
        // One endpoint per tab; the result is cast to JSONArray, so rows must come back as an
        // array.
        app.task(() -> app.api.request("/notes/" + id + (discussion ? "/comments" : "/members"), "GET", null), data -> {
            JSONArray rows = (JSONArray) data;
            if (rows.length() == 0) list.addView(app.text(discussion ? "还没有评论" : "暂无成员", 15, 0xFF586F65));
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                LinearLayout card = new LinearLayout(app); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(app.bg(0xFFFFFFFF)); card.setPadding(app.dp(14), app.dp(12), app.dp(14), app.dp(12));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, app.dp(10), 0, 0); list.addView(card, params);
                if (discussion) {
                    card.addView(app.text(row.optString("authorName") + " · " + NoteText.date(row.optString("createdAt")), 13, 0xFF586F65));
                    TextView body = app.text(row.optString("text"), 16, 0xFF183E32); body.setTextIsSelectable(true); card.addView(body);
                    // The owner can delete any comment; others only comments whose authorId equals
                    // their own id.
                    if (owner || app.user.optString("id").equals(row.optString("authorId")))
                        card.addView(app.button("删除评论", false, () -> confirm("删除这条评论？", "删除后其他协作者将不可见。", () -> app.task(() -> app.api.request("/notes/" + id + "/comments/" + row.getString("id"), "DELETE", null), done -> show(true)))));
                } else {
                    String role = row.optString("role");
                    card.addView(app.text(row.optString("username"), 17, 0xFF183E32));
                    // Any role other than owner or editor is shown as view-only.
                    card.addView(app.text(role.equals("owner") ? "所有者" : role.equals("editor") ? "可编辑" : "仅查看", 13, 0xFF586F65));
                    // The owner row never gets edit or remove buttons, so ownership cannot be
                    // changed from this screen.
                    if (owner && !role.equals("owner")) {
                        // Opens invite prefilled with the member's username and role, which locks
                        // the name field.
                        card.addView(app.button("调整权限", false, () -> invite(row.optString("username"), role)));
                        card.addView(app.button("移除成员", false, () -> confirm("移除此协作者？", row.optString("username") + " 将无法再访问此笔记。", () -> app.task(() -> app.api.request("/notes/" + id + "/members/" + row.getString("userId"), "DELETE", null), done -> show(false)))));
                    }
                }
            }
        });
    }

    void invite(String username, String role) {
        // Non-owners get no dialog even if this is called directly.
        if (!owner) return;
        LinearLayout form = new LinearLayout(app); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(app.dp(20), 0, app.dp(20), 0);
        // An empty username means a new invite with an editable field; a given one stays fixed,
        // and input is capped at 254 characters.
        EditText name = new EditText(app); name.setSingleLine(true); name.setHint("青叶账号或邮箱"); name.setContentDescription("邀请账号"); name.setText(username); name.setEnabled(username.isEmpty()); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)}); form.addView(name);
        // The switch starts on only for editor; saving sends editor when on and viewer when off.
        Switch editable = new Switch(app); editable.setText("允许编辑笔记"); editable.setMinHeight(app.dp(56)); editable.setChecked(role.equals("editor")); form.addView(editable);
        form.addView(app.text("关闭后仅能查看。协作者可以阅读内容并参与评论，只有所有者能管理成员。", 13, 0xFF586F65));
        ScrollView scroll = new ScrollView(app); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(app).setTitle(username.isEmpty() ? "邀请协作者" : "调整协作权限").setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The positive button's listener is replaced after show so an empty account keeps the
        // dialog open with an error instead of dismissing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String account = name.getText().toString().trim(); if (account.isEmpty()) { name.setError("请填写账号"); return; }
            // New invites and role changes both post to the same members endpoint with username
            // and role.
            dialog.dismiss(); app.task(() -> app.api.request("/notes/" + id + "/members", "POST", MainActivity.obj("username", account, "role", editable.isChecked() ? "editor" : "viewer")), done -> { app.message("协作权限已保存"); show(false); });
        }));
        dialog.show();
    }

    private void confirm(String title, String message, Runnable action) {
        // Runs action only from the confirm button; cancel just closes the dialog.
        new AlertDialog.Builder(app).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> action.run()).show();
    }
}
