/*
 * Imports a single local file as a new note in two steps: choose() opens the system document
 * picker, read() loads and parses the picked content URI with a server notebook list, and
 * preview() shows them before commit() creates the note. The user id is captured at construction,
 * and every step checks it against the current user so a result cannot land in a different
 * account. Parsed content, notebooks and a generated note id are kept in fields between the
 * preview and the commit.
 */
package com.welsaro.notes.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeImport {
    /**
     * Request code passed to startActivityForResult for the document picker.
     */
    static final int REQUEST = 4311;
    private final MainActivity app;
    private final String owner;
    private JSONObject content;
    private JSONArray books;
    private String id;

    NativeImport(MainActivity app) {
        this.app = app;
        // With no logged-in user the owner is empty, and current() then always returns false, so
        // the whole import is disabled.
        owner = app.user == null ? "" : app.user.optString("id");
    }

    private boolean current() {
        return !owner.isEmpty() && app.user != null && owner.equals(app.user.optString("id"));
    }

    void choose() {
        if (!current()) {
            return;
        }
        // Registered on the activity before launching, and unregistered again if no picker can be
        // started.
        app.noteImport = this;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            app.startActivityForResult(request, REQUEST);
        } catch (ActivityNotFoundException error) {
            app.noteImport = null;
            app.message("系统文件选择器不可用");
        }
    }

    void read(Uri uri) {
        // Only content URIs are accepted; a null or non-content URI gets the same message as a
        // switched account.
        if (!current() || uri == null || !"content".equals(uri.getScheme())) {
            app.message("账号已切换，请重新选择文件");
            return;
        }
        app.shell("导入笔记文件", app::home);
        app.task(() -> {
            String fileName = "";
            try (Cursor metadata = app.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (metadata != null && metadata.moveToFirst()) {
                    fileName = metadata.getString(0);
                    // The size column may be null, in which case the size limit is not checked
                    // here; a known size over 1,000,000 bytes fails the task before the file is
                    // opened.
                    if (!metadata.isNull(1) && metadata.getLong(1) > 1_000_000L) {
                        throw new IOException("当前原生单文件导入上限为 1MB");
                    }
                }
            }
            JSONObject parsed;
            try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("无法读取文件");
                }
                parsed = NoteImport.parse(input, fileName);
            }
            // Parsing and the notebook fetch both run in the background task, and the UI callback
            // gets them together in one object.
            return MainActivity.obj("content", parsed, "books", app.api.request("/notebooks", "GET", null));
        }, data -> {
            JSONObject result = (JSONObject) data;
            content = result.getJSONObject("content");
            books = result.getJSONArray("books");
            // One id per file read: every commit attempt from this preview sends the same id, and
            // choosing a file again creates a new one.
            id = UUID.randomUUID().toString();
            preview();
        });
    }

    private void preview() throws Exception {
        if (!current()) {
            return;
        }
        app.body.addView(app.text("预览并确认后才会创建新笔记，不会覆盖已有笔记。",
                15, 0xff183e32));
        app.body.addView(app.text("HTML、UTF-8 TXT、Markdown · 单文件最多 1MB。HTML 的本地图片和附件需随 ZIP 资源包在网页版导入，此入口不会上传关联资源。",
                13, 0xff586f65));
        EditText title = app.field("导入标题", content.optString("title"), false);
        title.setContentDescription("导入标题");
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        app.body.addView(app.text("目标笔记本", 13, 0xff586f65));
        Spinner destination = new Spinner(app);
        destination.setContentDescription("导入目标笔记本");
        // Labels follow the order of books, so the spinner position indexes books directly in
        // commit().
        String[] labels = new String[books.length()];
        for (int i = 0; i < books.length(); i++) {
            labels[i] = books.getJSONObject(i).optString("name");
        }
        destination.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, labels));
        app.body.addView(destination, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.dp(48)));
        String plain = content.optString("plainText");
        app.body.addView(app.text("正文预览 · " + plain.length() + " 字符", 13, 0xff586f65));
        // Only the first 1500 characters are shown, while the count above reports the full length.
        TextView body = app.text(plain.substring(0, Math.min(1500, plain.length())), 15, 0xff38584b);
        body.setTextIsSelectable(true);
        app.body.addView(body);
        app.body.addView(app.button("确认导入为新笔记", true, () -> commit(title, destination)));
        app.body.addView(app.button("选择其他文件", false, this::choose));
    }

    private void commit(EditText title, Spinner destination) {
        if (!current()) {
            app.message("账号已切换，请重新导入");
            return;
        }
        String value = title.getText().toString().trim();
        int position = destination.getSelectedItemPosition();
        // Rejects an empty title and a position outside books, which covers an empty notebook list
        // where nothing can be selected.
        if (value.isEmpty() || position < 0 || position >= books.length()) {
            title.setError("请填写标题并选择笔记本");
            return;
        }
        try {
            // Copying through a JSON string round trip leaves the parsed content unchanged, so a
            // retry with another title or notebook starts from the original.
            JSONObject copy = new JSONObject(content.toString()).put("title", value)
                    .put("notebookId", books.getJSONObject(position).getString("id"));
            app.task(() -> app.api.createNote(id, copy), result -> {
                // The notebook list fetched for this import replaces the app's list before the new
                // note is accepted and shown.
                app.books = books;
                app.acceptNote((JSONObject) result);
                app.message("笔记已导入并同步");
                app.detail();
            });
        } catch (Exception error) {
            app.message("无法创建笔记，请重新选择文件");
        }
    }
}
