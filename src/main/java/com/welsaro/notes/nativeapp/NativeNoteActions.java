/*
 * Builds the per-note action menu and the dialogs and screens behind it, all working on the note
 * held by the activity. The owner and editable checks decide which menu rows appear, and each
 * workflow checks them again on entry, because the workflows are package-visible and the note can
 * change between calls. Edits follow one path: a copy of the note from the activity's payload
 * helper gets one field changed and is sent in a background task. The returned note then replaces
 * the loaded one and the detail screen is redrawn. History and preview draw into the activity's
 * shared shell, body and toolbar.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native workflows that operate on the loaded note. */
final class NativeNoteActions {
    /**
     * Host activity whose note, user, books, body and toolbar every method reads and changes; this
     * class keeps no note state of its own.
     */
    private final MainActivity app;

    NativeNoteActions(MainActivity app) {
        this.app = app;
    }

    /**
     * False when no note is loaded. Otherwise true for the server-reported owner role, or when the
     * signed-in user's id equals the note's ownerId. The id comparison is skipped when no user is
     * set.
     */
    boolean owner() {
        return app.note != null
                && ("owner".equals(app.note.optString("accessRole"))
                || app.user != null && app.user.optString("id").equals(app.note.optString("ownerId")));
    }

    /**
     * Owners can always edit; apart from them only the editor role grants editing, so any other
     * role yields false.
     */
    boolean editable() {
        return owner() || app.note != null && "editor".equals(app.note.optString("accessRole"));
    }

    /**
     * Sends the whole modified note with PUT to the note's path. On success the server's copy
     * becomes the loaded note and the detail screen is redrawn. Callers build next from payload of
     * the current note.
     */
    private void save(JSONObject next) {
        String id = app.note.optString("id");
        app.task(() -> app.api.request("/notes/" + id, "PUT", next), result -> {
            app.acceptNote((JSONObject) result);
            app.message("已保存并同步");
            app.detail();
        });
    }

    /**
     * A deleted note shows only export and, for owners, restore; all other rows need a live note
     * and the matching permission.
     */
    void menu() {
        if (app.note == null) {
            return;
        }
        Dialog dialog = new Dialog(app);
        LinearLayout container = new LinearLayout(app);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(app.dp(20), app.dp(12), app.dp(20), app.dp(16));
        container.setBackground(app.bg(0xffffffff));
        TextView title = app.text("笔记操作", 21, 0xff183e32);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        container.addView(title);
        TextView current = app.text(NoteText.title(app.note.optString("title")), 13, 0xff586f65);
        current.setMaxLines(2);
        container.addView(current);

        ScrollView scroller = new ScrollView(app);
        // Zero height with weight 1 gives the scroller whatever space is left under the two
        // titles, so a long action list scrolls inside the dialog.
        container.addView(scroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout list = new LinearLayout(app);
        list.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(list);

        if (!app.note.optBoolean("deleted")) {
            if (NativeAi.allowed(app.user)) {
                row(list, dialog, "AI 助手", NativeIcon.SPARKLE, () -> new NativeAi(app).show(), false);
            }
            if (editable()) {
                row(list, dialog, "Markdown 编辑", NativeIcon.EDIT, app::markdown, false);
            }
            if (editable()) {
                row(list, dialog, "编辑标签", NativeIcon.TAG, this::tags, false);
            }
            if (owner()) {
                row(list, dialog, "移动到笔记本", NativeIcon.FOLDER, this::move, false);
            }
            if (editable()) {
                row(list, dialog, "历史版本", NativeIcon.HISTORY, this::history, false);
            }
            row(list, dialog, "局域网投屏", NativeIcon.NETWORK, app.casting::show, false);
            row(list, dialog, "协作与评论", NativeIcon.MEETING, () -> new NativeCollaboration(app).show(false), false);
            row(list, dialog, "查看附件列表", NativeIcon.ATTACHMENT,
                    () -> new NativeAttachments(app, app.note.optString("id")).show(), false);
            if (owner()) {
                // The label reflects the flag at build time, while the action reads favorite again
                // when clicked and sends its opposite.
                row(list, dialog, app.note.optBoolean("favorite") ? "取消收藏" : "加入收藏", NativeIcon.STAR,
                        () -> app.updateFlag("favorite", !app.note.optBoolean("favorite")), false);
            }
        }
        row(list, dialog, "导出当前笔记", NativeIcon.ATTACHMENT, () -> new NativeExport(app).note(), false);
        if (owner()) {
            // Marked as danger so the row is drawn red; for a deleted note the same row restores
            // it instead.
            row(list, dialog, app.note.optBoolean("deleted") ? "恢复笔记" : "移入回收站", NativeIcon.TRASH, this::trash, true);
        }
        list.addView(app.button("取消", false, dialog::dismiss));
        dialog.setContentView(container);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Size is applied after show. Width is the smaller of 460dp and the screen width minus
        // 24dp, so a 360dp-wide screen gives 336dp. Height is 72% of the screen height.
        dialog.getWindow().setLayout(Math.min(app.dp(460),
                app.getResources().getDisplayMetrics().widthPixels - app.dp(24)),
                (int) (app.getResources().getDisplayMetrics().heightPixels * 0.72));
    }

    /**
     * Every row dismisses the menu before running its action, so the action's own dialog or screen
     * takes the menu's place.
     */
    private void row(LinearLayout list, Dialog dialog, String label, int icon, Runnable action, boolean danger) {
        Button item = app.iconButton(label, icon, false, () -> {
            dialog.dismiss();
            action.run();
        });
        item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (danger) {
            item.setTextColor(0xffa34637);
            // The icon is rebuilt in the danger colour so it matches the red text.
            item.setCompoundDrawablesWithIntrinsicBounds(new NativeIcon(app, icon, 0xffa34637), null, null, null);
        }
        list.addView(item);
    }

    void tags() {
        // Checked again here because the method can be called without going through the menu.
        if (!editable() || app.note.optBoolean("deleted")) {
            return;
        }
        LinearLayout container = new LinearLayout(app);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(app.dp(22), 0, app.dp(22), 0);
        container.addView(app.text("每行一个标签，最多30个，每个不超过40字。", 13, 0xff586f65));
        EditText input = new EditText(app);
        input.setContentDescription("每行一个标签");
        input.setHint("例如：\n工作笔记\n阅读摘录");
        input.setMinLines(3);
        input.setMaxLines(6);
        input.setGravity(Gravity.TOP);
        input.setTextSize(16);
        input.setTextColor(0xff183e32);
        // Existing tags are prefilled one per line. A missing tags array leaves the field empty.
        JSONArray current = app.note.optJSONArray("tags");
        List<String> values = new ArrayList<>();
        if (current != null) {
            for (int index = 0; index < current.length(); index++) {
                values.add(current.optString(index));
            }
        }
        input.setText(String.join("\n", values));
        // Caps the raw text at 4096 characters; splitting and the per-tag limits are left to
        // NoteText.tags.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
        container.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle("编辑标签")
                .setView(container)
                .setPositiveButton("保存标签", null)
                .setNegativeButton("取消", null)
                .create();
        // The positive button's listener is replaced after the dialog is shown. A parse failure
        // then leaves the dialog open with the error on the field, instead of the default
        // dismiss-on-click.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                JSONObject next = app.payload(app.note);
                next.put("tags", new JSONArray(NoteText.tags(input.getText().toString())));
                dialog.dismiss();
                save(next);
            } catch (Exception error) {
                // Any failure from NoteText.tags or from building the JSON shows its message as
                // the field's error.
                input.setError(error.getMessage());
            }
        }));
        dialog.show();
        // Resize mode lets the dialog shrink above the soft keyboard so the multi-line field stays
        // visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    void move() {
        if (!owner() || app.note.optBoolean("deleted")) {
            return;
        }
        // With no notebooks there is nothing to choose, so the dialog is never built.
        if (app.books.length() == 0) {
            app.message("请先创建笔记本");
            return;
        }
        String[] names = new String[app.books.length()];
        // Defaults to the first notebook when none matches the note's current notebookId.
        int selected = 0;
        for (int index = 0; index < names.length; index++) {
            JSONObject book = app.books.optJSONObject(index);
            names[index] = book.optString("name");
            if (book.optString("id").equals(app.note.optString("notebookId"))) {
                selected = index;
            }
        }
        // A one-element array lets the choice listener update a value that the positive button
        // reads later, since lambdas may capture only effectively final locals.
        int[] choice = {selected};
        new AlertDialog.Builder(app)
                .setTitle("移动到笔记本")
                .setSingleChoiceItems(names, selected, (dialog, which) -> choice[0] = which)
                .setPositiveButton("移动", (dialog, which) -> {
                    try {
                        // Strict getters throw if the notebook list no longer holds a valid entry
                        // at that index; the catch turns this into a retry-after-sync message.
                        String notebookId = app.books.getJSONObject(choice[0]).getString("id");
                        // Choosing the notebook the note is already in sends no request.
                        if (notebookId.equals(app.note.optString("notebookId"))) {
                            app.message("笔记已在此笔记本中");
                            return;
                        }
                        JSONObject next = app.payload(app.note);
                        next.put("notebookId", notebookId);
                        save(next);
                    } catch (Exception error) {
                        app.message("无法移动笔记，请同步后重试");
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void trash() {
        // Captured when the dialog is built; confirming sends the opposite value of the deleted
        // flag.
        boolean restore = app.note.optBoolean("deleted");
        new AlertDialog.Builder(app)
                .setTitle(restore ? "恢复此笔记？" : "移入回收站？")
                .setMessage("不会永久删除笔记，其他设备同步后也会更新。")
                .setPositiveButton("确认", (dialog, which) -> app.updateFlag("deleted", !restore))
                .setNegativeButton("取消", null)
                .show();
    }

    void history() {
        if (!editable()) {
            return;
        }
        String id = app.note.optString("id");
        // Back from the history list returns to the note detail screen.
        app.shell("历史版本", app::detail);
        app.body.addView(app.text("点击版本查看内容。恢复前会自动备份当前正文。", 14, 0xff586f65));
        // Fetches the version list in the background and adds a button per version; an empty array
        // shows a hint line instead.
        app.task(() -> app.api.request("/notes/" + id + "/history", "GET", null), result -> {
            JSONArray history = (JSONArray) result;
            if (history.length() == 0) {
                app.body.addView(app.text("还没有历史版本，编辑并同步后会自动记录。", 15, 0xff586f65));
            }
            for (int index = 0; index < history.length(); index++) {
                JSONObject version = history.getJSONObject(index);
                Button item = app.iconButton(NoteText.title(version.optString("title")) + "\n"
                        + NoteText.date(version.optString("savedAt")), NativeIcon.HISTORY, false,
                        () -> preview(version));
                item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                app.body.addView(item);
            }
        });
    }

    void preview(JSONObject version) {
        // If another note was loaded after the list was fetched, the version's noteId no longer
        // matches, and the preview is refused.
        if (!app.note.optString("id").equals(version.optString("noteId"))) {
            app.message("当前笔记已切换，请重新打开历史版本");
            return;
        }
        // Back returns to history, which fetches the list again.
        app.shell("历史版本详情", this::history);
        // The restore button appears only for editors of a note that is not deleted.
        if (editable() && !app.note.optBoolean("deleted")) {
            Button action = app.iconButton("恢复", NativeIcon.HISTORY, true, () -> restore(version));
            action.setPadding(app.dp(8), 0, app.dp(8), 0);
            app.toolbar.addView(action, new LinearLayout.LayoutParams(app.dp(94), app.dp(48)));
        }
        TextView title = app.text(NoteText.title(version.optString("title")), 24, 0xff183e32);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        app.body.addView(title);
        app.body.addView(app.text("保存时间：" + NoteText.date(version.optString("savedAt")), 13, 0xff586f65));
        // Fields absent from the version show the fallback text in place of an empty value.
        app.body.addView(app.text("IP：" + version.optString("editIp", "未记录")
                + "\n位置：" + version.optString("editLocation", "未记录")
                + "\n终端：" + version.optString("editDevice", "未记录"), 12, 0xff586f65));
        // Complex HTML is shown by NativeDocument and the method stops there. Simpler content goes
        // into a selectable text view whose placeholder renderInto later replaces.
        if (NativeRichText.complex(version.optString("html"))) {
            new NativeDocument(app, version.optString("html"), false).show(app.body);
            return;
        }
        TextView body = app.text("正在加载…", 17, 0xff183e32);
        body.setTextIsSelectable(true);
        app.body.addView(body);
        app.renderInto(body, version.optString("html"));
    }

    void restore(JSONObject version) {
        // Same checks as the preview, repeated because the note can change while the preview is
        // open.
        if (!editable() || app.note.optBoolean("deleted")
                || !app.note.optString("id").equals(version.optString("noteId"))) {
            app.message("当前笔记不可恢复此版本");
            return;
        }
        String id = app.note.optString("id");
        String versionId = version.optString("id");
        // The loaded note's version number is captured now and sent as a query parameter, with the
        // note id and version id in the path.
        long localVersion = app.note.optLong("version");
        new AlertDialog.Builder(app)
                .setTitle("恢复历史版本？")
                .setMessage("当前标题和正文会先自动存入历史。标签、附件和所在笔记本保持当前设置。")
                .setPositiveButton("确认恢复", (dialog, which) -> app.task(() -> app.api.request(
                        "/notes/" + id + "/history/" + versionId + "/restore?version=" + localVersion, "POST", null),
                        result -> {
                            app.acceptNote((JSONObject) result);
                            app.message("历史版本已恢复并同步");
                            app.detail();
                        }))
                .setNegativeButton("取消", null)
                .show();
    }
}
