/*
 * Lists the user's attachments fetched from "/files", filters them by a keyword, and lets the user
 * open, download or go to each file's note, or upload a new attachment to an editable note. show
 * builds the page and starts the request, and its result replaces the files array that every
 * render reads. Because of that, render with only a keyword re-filters the last fetched list
 * without another request. Each row's actions go through a NativeAttachments bound to that file's
 * note id.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    private final MainActivity app;
    /**
     * Last fetched list; it starts empty, so a render before the request finishes shows the
     * no-match message.
     */
    private JSONArray files = new JSONArray();

    NativeLibrary(MainActivity app) {
        this.app = app;
    }

    void show() {
        app.shell("文件", app::home);
        app.primaryNavigation("文件");
        EditText search = app.field("搜索文件名或笔记标题", "", false);
        LinearLayout container = new LinearLayout(app);
        container.setOrientation(LinearLayout.VERTICAL);
        // Filtering runs only when this button is pressed, over the cached list; typing alone does
        // not redraw.
        app.body.addView(app.iconButton("查询文件", 0, true, () -> render(container, search.getText().toString())));
        app.body.addView(app.iconButton("上传到笔记", NativeIcon.PLUS, false, this::upload));
        app.body.addView(container);
        // The request result is cast to a JSON array, stored in files, and rendered with whatever
        // search text is present when it arrives.
        app.task(() -> app.api.request("/files", "GET", null), result -> {
            files = (JSONArray) result;
            render(container, search.getText().toString());
        });
    }

    /**
     * Lets a caller that already holds a file list install it and redraw in one step.
     */
    void render(LinearLayout container, String keyword, JSONArray result) {
        files = result;
        render(container, keyword);
    }

    void render(LinearLayout container, String keyword) {
        // Old rows are cleared first so repeated searches do not stack results.
        container.removeAllViews();
        // Matching is a case-insensitive substring test on the filename and note title joined by a
        // space; a blank keyword matches every entry.
        String query = keyword.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int index = 0; index < files.length(); ++index) {
            JSONObject file = files.optJSONObject(index);
            if (file == null) continue;
            String target = file.optString("filename") + " " + file.optString("noteTitle");
            if (!target.toLowerCase(Locale.ROOT).contains(query)) continue;
            // Counting continues past 100 so the footer can tell no matches from some, but only
            // the first 100 are drawn: 250 matches draw 100 rows and leave visible at 250.
            if (++visible > 100) continue;
            LinearLayout row = new LinearLayout(app);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(app.bg(0xffffffff));
            row.setPadding(app.dp(14), app.dp(12), app.dp(14), app.dp(12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, app.dp(10), 0, 0);
            container.addView(row, params);
            row.addView(app.text(file.optString("filename"), 17, 0xff183e32));
            // Bytes are shown in MB with one decimal, so 3145728 bytes reads "3.0 MB".
            row.addView(app.text(NoteText.title(file.optString("noteTitle")) + "\n"
                    + String.format(Locale.ROOT, "%.1f MB", file.optLong("size") / 1048576.0)
                    + " · " + NoteText.date(file.optString("createdAt")), 12, 0xff586f65));
            NativeAttachments attachments = new NativeAttachments(app, file.optString("noteId"));
            LinearLayout buttons = new LinearLayout(app);
            row.addView(buttons);
            String type = NativeFiles.kind(file.optString("filename"));
            // Audio and video files get a play label and everything else a view label; both go to
            // attachments.open.
            String primary = type.matches("audio|video") ? "播放" : "查看";
            // Zero width with weight 1 splits the row evenly between the two buttons.
            buttons.addView(app.iconButton(primary, NativeIcon.ATTACHMENT, false, () -> attachments.open(file)),
                    new LinearLayout.LayoutParams(0, app.dp(48), 1f));
            buttons.addView(app.button("下载", false, () -> attachments.save(file)),
                    new LinearLayout.LayoutParams(0, app.dp(48), 1f));
            row.addView(app.button("打开所属笔记", false, () -> app.openNote(file.optString("noteId"))));
        }
        // The footer shows either the empty-result text or the display-limit notice.
        container.addView(app.text(visible == 0
                ? "暂无符合条件的文件"
                : "最多显示100条匹配结果（可访问的最新500个附件），请用搜索缩小范围。单个文件小于200MB。", 13,
                0xff586f65));
    }

    private void upload() {
        List<JSONObject> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Only notes that are neither deleted nor purged and whose accessRole is not "viewer" are
        // offered; choices and labels are filled together so the dialog's index picks the matching
        // note.
        for (int index = 0; index < app.notes.length(); ++index) {
            JSONObject note = app.notes.optJSONObject(index);
            if (note != null && !note.optBoolean("deleted") && !note.optBoolean("purged")
                    && !"viewer".equals(note.optString("accessRole"))) {
                choices.add(note);
                labels.add(NoteText.title(note.optString("title")));
            }
        }
        if (choices.isEmpty()) {
            app.message("请先创建可编辑的笔记");
            return;
        }
        new AlertDialog.Builder(app).setTitle("选择附件所属笔记")
                .setItems(labels.toArray(new String[0]), (dialog, chosen) -> {
                    // The picked note becomes app.note before choose starts on a NativeAttachments
                    // bound to its id.
                    app.note = choices.get(chosen);
                    new NativeAttachments(app, app.note.optString("id")).choose();
                }).setNegativeButton("取消", null).show();
    }
}
