/*
 * Shows a note's Markdown source for editing, with a server-rendered preview, and keeps a per-user
 * draft in the device vault. `show` builds the screen, stores a detached copy of the note as
 * `snapshot` and registers this object as `app.markdownEditor`. A text watcher debounces
 * `saveDraft` through the main-thread handler. `preview`, `save` and `leave` all write the draft
 * first and stop if that write fails. A successful `save` or switch to rich text clears the draft,
 * cancels the pending write and unregisters the editor before leaving.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMarkdown {
    private final MainActivity app; private final Vault vault; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `snapshot` is the note version that every save or format switch is built from;
     * `initialTitle` and `initialSource` are the baseline that decides whether there are unsaved
     * edits.
     */
    private final Runnable persist; private JSONObject snapshot; private EditText title, source; private LinearLayout preview;
    /**
     * `renderedSource` holds the source text whose rendering currently sits in `preview`, so an
     * unchanged source can reuse it.
     */
    private Button editMode, previewMode; private TextView caption; private String initialTitle, initialSource, renderedSource = "";
    /**
     * Captured when entering preview and restored when returning to the source view.
     */
    private int caret, scrollY;

    /**
     * The identity check means a callback that fires after another editor took over, or after this
     * one was unregistered, writes nothing.
     */
    NativeMarkdown(MainActivity app, Vault vault) { this.app = app; this.vault = vault; persist = () -> { if (app.markdownEditor == this) saveDraft(); }; }
    void dispose() { handler.removeCallbacks(persist); }
    /**
     * One draft slot per user, shared by all of that user's notes; a draft for another note is
     * overwritten by the next draft write.
     */
    private String key() { return "draft-" + app.user.optString("id"); }

    void show(JSONObject note) {
        if (!new NativeNoteActions(app).editable() || note.optBoolean("deleted")) { app.message("这篇笔记不可编辑"); return; }
        // Serializing and reparsing gives an independent copy, so later changes to the caller's
        // note object do not reach `snapshot`.
        try { snapshot = new JSONObject(note.toString()); } catch (JSONException e) { app.message("笔记读取失败"); return; }
        app.markdownEditor = this;
        app.shell("Markdown 编辑", this::leave);
        ((TextView) app.toolbar.getChildAt(1)).setTextSize(18);
        Button save = app.iconButton("保存", NativeIcon.SYNC, true, this::save); save.setContentDescription("保存 Markdown"); save.setPadding(app.dp(8), 0, app.dp(8), 0);
        app.toolbar.addView(save, new LinearLayout.LayoutParams(app.dp(82), app.dp(48)));
        // Limits the title to 200 characters.
        title = app.field("笔记标题", note.optString("title"), false); title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });

        LinearLayout modes = new LinearLayout(app); modes.setTag("编辑格式切换"); app.body.addView(modes);
        // The rich-text button goes through `rich()`, which refuses while edits are unsaved.
        modes.addView(app.button("富文本", false, this::rich), new LinearLayout.LayoutParams(0, app.dp(48), 1));
        modes.addView(app.button("Markdown", true, this::edit), new LinearLayout.LayoutParams(0, app.dp(48), 1));

        LinearLayout tools = new LinearLayout(app); tools.setPadding(0, app.dp(16), 0, app.dp(8)); app.body.addView(tools);
        editMode = app.button("源码", true, this::edit); previewMode = app.button("预览", false, this::preview);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, app.dp(48), 1); half.setMargins(0, 0, app.dp(6), 0); tools.addView(editMode, half);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, app.dp(48), 1); previewParams.setMargins(0, 0, app.dp(6), 0); tools.addView(previewMode, previewParams);
        tools.addView(app.button("更多", false, this::more), new LinearLayout.LayoutParams(0, app.dp(48), 1));

        caption = app.text("Markdown 源码", 13, 0xff526b5f); app.body.addView(caption);
        source = new EditText(app); source.setContentDescription("Markdown 源码"); source.setTextColor(0xff203d30); source.setTextSize(15); source.setTypeface(Typeface.MONOSPACE);
        source.setGravity(Gravity.TOP); source.setPadding(app.dp(16), app.dp(16), app.dp(16), app.dp(16)); source.setBackground(app.bg(-1)); source.setMinLines(15);
        // Caps the source at 1,000,000 characters.
        source.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000000) });
        // A note not yet in Markdown format loads its HTML into the source, so existing rich
        // content stays as raw HTML.
        source.setText("markdown".equals(note.optString("contentFormat")) ? note.optString("markdown") : note.optString("html"));
        source.setHint("# 写下一个想法\n\n支持标题、列表、代码块和表格…");
        app.body.addView(source, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        preview = new LinearLayout(app); preview.setOrientation(LinearLayout.VERTICAL); preview.setPadding(app.dp(16), app.dp(12), app.dp(16), app.dp(16));
        preview.setBackground(app.bg(-1)); preview.setVisibility(View.GONE); app.body.addView(preview);
        app.body.addView(app.text("保留 Markdown 源码，多端同步。已有富文本以 HTML 块保留；草稿加密保存在本机。", 12, 0xff526b5f));
        // Baselines are read after the fields are filled and before the watchers are attached, so
        // loading the note neither counts as a change nor schedules a draft write.
        initialTitle = title.getText().toString(); initialSource = source.getText().toString();
        // Each edit cancels the pending write and reschedules it 500 ms later, so continuous
        // typing saves only after a half-second pause.
        TextWatcher watcher = new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { handler.removeCallbacks(persist); handler.postDelayed(persist, 500); } public void afterTextChanged(Editable s) {} };
        source.addTextChangedListener(watcher); title.addTextChangedListener(watcher);
        try {
            // An empty string from the vault means there is no stored draft.
            String text = vault.get(key());
            if (!text.isEmpty()) {
                JSONObject local = new JSONObject(text);
                // Restoring is offered only for a Markdown draft whose note id matches the note
                // being opened.
                if (local.optBoolean("markdown") && local.getJSONObject("note").optString("id").equals(note.optString("id")))
                    app.body.addView(app.button("恢复本机 Markdown 草稿", false, () -> new AlertDialog.Builder(app).setTitle("恢复本机草稿？").setMessage("只载入编辑器，保存时仍检查版本；如果服务器内容已更新，请先复制并合并。").setNegativeButton("取消", null).setPositiveButton("恢复", (d, w) -> restore(local)).show()));
            }
        } catch (Exception e) { app.message("草稿暂不可读，当前笔记未受影响"); }
    }

    /**
     * Adopts the draft's note as `snapshot`, so a later save is based on the version the draft
     * started from. Missing baseline fields fall back to that snapshot's title and Markdown.
     */
    void restore(JSONObject local) {
        try { snapshot = new JSONObject(local.getJSONObject("note").toString()); title.setText(local.optString("title")); source.setText(local.optString("body"));
            initialTitle = local.optString("baselineTitle", snapshot.optString("title")); initialSource = local.optString("baselineBody", snapshot.optString("markdown"));
            // Returns to the source view in case preview was showing.
            edit(); app.message("草稿已载入，保存前请核对内容"); }
        catch (Exception e) { app.message("草稿读取失败，原记录仍保留"); }
    }

    /**
     * Returns false only when the vault write throws; callers treat false as "stay here". It
     * returns true without writing before `show` has run or when nothing differs.
     */
    boolean saveDraft() {
        if (source == null || snapshot == null) return true;
        // A snapshot without `updatedAt` always counts as changed, so its draft is written even
        // when the text matches the baseline.
        boolean changed = !source.getText().toString().equals(initialSource) || !title.getText().toString().equals(initialTitle) || !snapshot.has("updatedAt");
        if (!changed) return true;
        try { vault.put(key(), MainActivity.obj("note", snapshot, "title", title.getText().toString(), "body", source.getText().toString(), "markdown", true, "baselineBody", initialSource, "baselineTitle", initialTitle).toString()); return true; }
        catch (Exception e) { app.message("草稿保存失败，请先复制源码备份，不要关闭页面"); return false; }
    }

    /**
     * The stored draft is deleted only if it belongs to this note, so a newer draft for another
     * note under the same key survives.
     */
    private void clearDraft() { try { String text = vault.get(key()); if (!text.isEmpty() && new JSONObject(text).getJSONObject("note").optString("id").equals(snapshot.optString("id"))) vault.put(key(), null); } catch (Exception e) { app.message("笔记已保存，本机草稿未能清理"); } }

    /**
     * If the draft cannot be written, the user stays on the screen and the text is kept.
     */
    private void leave() { if (!saveDraft()) return; handler.removeCallbacks(persist); app.markdownEditor = null; app.detail(); }

    private void modes(boolean editing) {
        editMode.setBackgroundTintList(ColorStateList.valueOf(editing ? 0xff22705b : 0xffffffff)); editMode.setTextColor(editing ? -1 : 0xff22705b);
        previewMode.setBackgroundTintList(ColorStateList.valueOf(editing ? 0xffffffff : 0xff22705b)); previewMode.setTextColor(editing ? 0xff22705b : -1);
    }

    private void edit() {
        // Caret and scroll are restored only when coming back from preview, not on repeated taps.
        // `Math.min` clamps the caret to the text length: a caret of 120 after restoring an
        // 80-character draft becomes 80.
        modes(true); boolean changed = source.getVisibility() != View.VISIBLE; source.setVisibility(View.VISIBLE); preview.setVisibility(View.GONE); caption.setText("Markdown 源码");
        // Scrolling is posted so it runs after the now-visible source has been laid out.
        if (changed) { source.requestFocus(); source.setSelection(Math.min(caret, source.length())); ScrollView scroll = (ScrollView) app.body.getParent(); scroll.post(() -> scroll.scrollTo(0, scrollY)); }
    }

    private void preview() {
        if (!saveDraft()) return;
        // Caret and scroll are captured before the source is hidden, for `edit()` to restore; a
        // tap while the preview shows keeps them.
        String snapshotText = source.getText().toString(); if (source.getVisibility() == View.VISIBLE) { caret = source.getSelectionStart(); scrollY = ((ScrollView) app.body.getParent()).getScrollY(); }
        // If this exact text is already rendered, the existing views are shown without a request.
        if (renderedSource.equals(snapshotText) && preview.getChildCount() > 0) { source.setVisibility(View.GONE); preview.setVisibility(View.VISIBLE); caption.setText("效果预览"); modes(false); return; }
        app.task(() -> app.api.request("/notes/markdown/preview", "POST", MainActivity.obj("markdown", snapshotText)), result -> {
            // The source stays editable while the request runs; a result for older text is
            // discarded instead of showing a stale preview.
            if (!source.getText().toString().equals(snapshotText)) { app.message("内容已变化，请重新预览"); return; }
            JSONObject data = (JSONObject) result;
            preview.removeAllViews(); new NativeDocument(app, data.optString("html"), false).show(preview); renderedSource = snapshotText;
            source.setVisibility(View.GONE); preview.setVisibility(View.VISIBLE); caption.setText("效果预览"); modes(false);
            ((InputMethodManager) app.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(source.getWindowToken(), 0);
        });
    }

    /**
     * The draft is written first, so a failed request still leaves the text on the device.
     */
    private void save() {
        if (!saveDraft()) return;
        String markdown = source.getText().toString(), currentTitle = title.getText().toString();
        try { JSONObject request = app.payload(snapshot); request.put("title", currentTitle).put("contentFormat", "markdown").put("markdown", markdown).put("delta", "");
            app.task(() -> app.api.request("/notes/" + snapshot.getString("id"), "PUT", request), result -> {
                JSONObject saved = (JSONObject) result; app.acceptNote(saved);
                // If the fields still hold exactly what was sent, the editor closes. Otherwise the
                // saved note becomes the new base, the sent text becomes the baseline and the
                // newer edits are kept as a draft.
                if (source.getText().toString().equals(markdown) && title.getText().toString().equals(currentTitle)) { handler.removeCallbacks(persist); clearDraft(); app.markdownEditor = null; app.message("Markdown 已保存并同步"); app.detail(); }
                else { snapshot = saved; initialSource = markdown; initialTitle = currentTitle; saveDraft(); app.message("已同步，保存期间的新修改已保留，可继续编辑"); }
            });
        } catch (Exception e) { app.message("无法保存，草稿仍在本机"); }
    }

    private void more() {
        // Item indices map 0 to help, 1 to attachments, 2 to copy and anything else to rich text.
        new AlertDialog.Builder(app).setTitle("Markdown 工具").setItems(new String[] { "语法帮助", "插入附件链接", "复制源码", "切换到富文本" }, (d, w) -> {
            if (w == 0) new AlertDialog.Builder(app).setTitle("Markdown 语法").setMessage("# 一级标题\n## 二级标题\n**粗体**  *斜体*  ~~删除线~~\n> 引用\n- 列表\n- [ ] 待办\n\n```java\n代码内容\n```\n\n| 列一 | 列二 |\n| --- | --- |\n| 内容 | 内容 |\n\n[文字](https://example.com)\n图片使用已上传附件的内部地址；原始 HTML 块可保留已有图片和排版。").setPositiveButton("知道了", null).show();
            else if (w == 1) attachment();
            else if (w == 2) { app.getSystemService(ClipboardManager.class).setPrimaryClip(NativeClipboard.secret("Markdown 源码", source.getText().toString())); app.message("源码已复制"); }
            else rich();
        }).setNegativeButton("取消", null).show();
    }

    private void attachment() {
        // Attachments are listed only for a snapshot that has `updatedAt`.
        if (!snapshot.has("updatedAt")) { app.message("请先保存笔记并上传附件"); return; }
        app.task(() -> app.api.request("/notes/" + snapshot.getString("id") + "/attachments", "GET", null), result -> {
            JSONArray files = (JSONArray) result; if (files.length() == 0) { app.message("请先在笔记附件中上传图片或文件"); return; }
            String[] names = new String[files.length()]; for (int i = 0; i < names.length; i++) names[i] = files.optJSONObject(i).optString("filename");
            new AlertDialog.Builder(app).setTitle("插入已上传附件").setItems(names, (d, which) -> {
                // Square brackets are escaped so the name cannot end the link text early;
                // `a[1].png` becomes `a\[1\].png`.
                JSONObject file = files.optJSONObject(which); String name = file.optString("filename").replace("[", "\\[").replace("]", "\\]");
                boolean image = NativeFiles.kind(file.optString("filename")).equals("image");
                // An image yields `![name](/api/media/<id>)`, any other file
                // `[name](/api/attachments/<id>)`, each on its own line.
                String markdown = "\n" + (image ? "!" : "") + "[" + name + "](/api/" + (image ? "media/" : "attachments/") + file.optString("id") + ")\n";
                // `getSelectionStart()` can be -1 without a selection, so the insert position is
                // clamped to 0. The caret is then placed after the inserted link.
                edit(); source.requestFocus(); int start = Math.max(0, source.getSelectionStart()); source.getText().insert(start, markdown); source.setSelection(start + markdown.length());
            }).setNegativeButton("取消", null).show();
        });
    }

    private void rich() {
        // Switching needs both fields to equal the baseline, so no unsaved Markdown edits are
        // dropped.
        if (!source.getText().toString().equals(initialSource) || !title.getText().toString().equals(initialTitle)) { app.message("请先保存当前 Markdown 修改，再切换编辑方式"); return; }
        new AlertDialog.Builder(app).setTitle("切换到富文本？").setMessage("展示内容会保留，Markdown 源码可在历史版本恢复。").setNegativeButton("取消", null).setPositiveButton("切换", (d, w) -> {
            try { JSONObject request = app.payload(snapshot); request.put("contentFormat", "html").put("markdown", "").put("delta", "");
                // Both fields are locked while the request runs. The failure callback unlocks
                // them; success clears the draft and opens the rich-text editor.
                source.setEnabled(false); title.setEnabled(false);
                app.task(() -> app.api.request("/notes/" + snapshot.getString("id"), "PUT", request), result -> { clearDraft(); handler.removeCallbacks(persist); app.markdownEditor = null; app.acceptNote((JSONObject) result); app.edit(false); }, () -> { source.setEnabled(true); title.setEnabled(true); });
            } catch (Exception e) { app.message("切换失败，原笔记未提交"); }
        }).show();
    }
}
