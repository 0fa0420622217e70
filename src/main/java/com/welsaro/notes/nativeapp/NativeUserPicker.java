/*
 * The admin's user picker: asks for a search text, then lists the matching accounts page by page
 * (/admin/users, 12 a page, as the console's user list) in a dialog and hands the chosen row to
 * the caller. Cancelling at either step calls nothing.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.widget.EditText;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeUserPicker {
    private NativeUserPicker() { }

    static void choose(MainActivity app, Consumer<JSONObject> chosen) {
        EditText search = new EditText(app);
        search.setHint("搜索账号或昵称");
        search.setSingleLine(true);
        new AlertDialog.Builder(app).setTitle("选择用户").setView(search)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", (dialog, which) -> pick(app, search.getText().toString().trim(), 0, chosen))
                .show();
    }

    private static void pick(MainActivity app, String query, int page, Consumer<JSONObject> chosen) {
        app.task(() -> app.api.request("/admin/users?page=" + page + "&size=12&q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8), "GET", null), result -> {
            JSONObject response = (JSONObject) result;
            JSONArray found = response.optJSONArray("content");
            if (found == null) found = response.optJSONArray("items");
            if (found == null) throw new IllegalArgumentException("列表格式异常");
            JSONArray users = found;
            String[] labels = new String[users.length()];
            for (int index = 0; index < labels.length; index++) {
                JSONObject user = users.getJSONObject(index);
                labels[index] = user.optString("username") + " · " + user.optString("nickname")
                        + (user.optBoolean("disabled") ? " · 已停用" : "");
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(app)
                    .setTitle(labels.length == 0 ? "没有匹配的用户" : "选择用户 · 第" + (page + 1) + "页")
                    .setItems(labels, (ignored, which) -> chosen.accept(users.optJSONObject(which)))
                    .setNegativeButton("取消", null);
            // Without last, the page count decides; without either, this page is the last.
            int total = response.optInt("totalPages", page + 1);
            if (!response.optBoolean("last", page + 1 >= total))
                dialog.setPositiveButton("下一页", (ignored, which) -> pick(app, query, page + 1, chosen));
            if (page > 0) dialog.setNeutralButton("上一页", (ignored, which) -> pick(app, query, page - 1, chosen));
            dialog.show();
        });
    }
}
