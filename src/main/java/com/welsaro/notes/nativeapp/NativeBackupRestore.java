/*
 * Restores notes from a user-chosen JSON backup file as new notes on the server, with resumable
 * progress kept per account. open offers a new restore or, when saved progress exists, reselecting
 * the file, continuing or ending; choose opens the system document picker. read and the continue
 * button both call load, which hashes and validates the file before preview shows counts. run then
 * maps notebooks and creates notes in a background task, writing state to Vault after each step so
 * a pause, page exit or failure resumes where it stopped. state and backup are shared across these
 * calls and must be filled by load before preview or run.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeBackupRestore {
    /**
     * Request code sent with the picker intent in choose.
     */
    static final int REQUEST = 4313;
    private final MainActivity app;
    /**
     * Account id captured at construction, empty when nobody is signed in; current() compares
     * against it so work started for one account stops if the user changes.
     */
    private final String owner;
    /**
     * Set by the pause button or by the body leaving the window; run checks it before each
     * notebook and note and then returns false.
     */
    private final AtomicBoolean pause = new AtomicBoolean();
    /**
     * state holds the resumable progress (uri, hash, ids, books, done); backup is the validated
     * file; reselect records whether the picker was opened to re-point saved progress; uriFlags
     * are the grant flags from the picker result.
     */
    private JSONObject state, backup; private boolean reselect; private int uriFlags;
    NativeBackupRestore(MainActivity activity) { app = activity; owner = activity.user == null ? "" : activity.user.optString("id"); }
    private boolean current() { return app.user != null && owner.equals(app.user.optString("id")); }
    /**
     * Vault key scoped per account, so progress saved under one account is never continued under
     * another.
     */
    private String key() { return "backup-restore-" + owner; }

    void open() {
        app.shell("恢复 JSON 备份", app::home);
        app.body.addView(app.text("恢复为新的笔记；现有笔记不覆盖。同名笔记本复用，回收站状态保留。备份只含附件引用，无法恢复丢失的附件文件。", 15, 0xFF586F65));
        app.body.addView(app.text("选择青叶 version=1 JSON，最多10MB、1000篇笔记。请只恢复可信备份。", 13, 0xFF586F65));
        app.body.addView(app.button("选择 JSON 备份", true, () -> choose(false)));
        try { if (!new Vault(app).get(key()).isEmpty()) {
            app.body.addView(app.button("重新选择原备份继续", false, () -> choose(true)));
            // Rebuilds state from Vault and re-reads the stored uri; load throws if the file's
            // hash no longer matches the saved one.
            app.body.addView(app.button("继续上次恢复", false, () -> app.task(() -> { state = new JSONObject(new Vault(app).get(key())); load(Uri.parse(state.getString("uri"))); return null; }, ignored -> preview())));
            app.body.addView(app.button("结束本机恢复进度", false, () -> new AlertDialog.Builder(app).setTitle("结束剩余恢复？").setMessage("已恢复的笔记保留；之后重新选择备份会开始新的恢复。未完成的当前进度将清除。").setNegativeButton("保留", null).setPositiveButton("结束", (dialog, which) -> app.task(() -> { clear(); return null; }, ignored -> open())).show()));
        } } catch (Exception error) { app.message("读取恢复进度失败"); }
    }

    private void choose(boolean previous) {
        reselect = previous;
        // A fresh restore is refused while progress exists, because it would start new state and
        // overwrite the saved ids and done maps.
        if (!reselect) try { if (!new Vault(app).get(key()).isEmpty()) { app.message("请先继续或结束上次恢复"); return; } } catch (Exception error) { app.message("读取进度失败"); return; }
        // Registers this instance on the activity before the picker starts; it is reset to null
        // when no picker is available.
        app.backupRestore = this;
        try { app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST); }
        catch (ActivityNotFoundException error) { app.backupRestore = null; app.message("系统选择器不可用"); }
    }
    void read(Uri uri, int flags) {
        // Only content URIs picked under the same account are accepted; anything else is dropped
        // silently.
        if (!current() || uri == null || !"content".equals(uri.getScheme())) return;
        // For a reselect, saved state is reloaded first so load compares the new file's hash with
        // it; otherwise state is null and load starts fresh. Only a reselect writes the new uri to
        // Vault and releases the old grant when the uri changed; for a fresh pick old already
        // equals the new uri.
        uriFlags = flags; app.task(() -> { state = reselect ? new JSONObject(new Vault(app).get(key())) : null; load(uri); String old = state.optString("uri"); state.put("uri", uri.toString());
            if (reselect) { new Vault(app).put(key(), state.toString()); if (!old.equals(uri.toString())) release(Uri.parse(old)); } return null; }, ignored -> preview());
    }
    private void load(Uri uri) throws Exception {
        byte[] bytes; try (InputStream in = app.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies with a cap of 10 * 1024 * 1024 = 10485760 bytes; a null stream means the
            // provider could not open the uri.
            if (in == null) throw new IOException("无法读取备份，请重新选择原文件"); NativeFiles.copy(in, out, 10 * 1024 * 1024L); bytes = out.toByteArray(); }
        // Base64 of the SHA-256 digest identifies the exact file contents, so progress is tied to
        // the bytes rather than to the uri.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP);
        // REPORT makes invalid UTF-8 throw instead of being replaced, so a damaged file fails
        // before validation.
        JSONObject parsed = BackupPlan.validate(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString());
        // New progress starts with empty maps; saved progress may only continue with a file of the
        // identical hash, otherwise the restore aborts.
        if (state == null) state = MainActivity.obj("uri", uri.toString(), "hash", hash, "ids", new JSONObject(), "books", new JSONObject(), "done", new JSONObject());
        else if (!hash.equals(state.optString("hash"))) throw new IOException("备份文件已改变，请恢复原文件后继续；不要混用进度");
        // Assigned only after every check passes, so a failed load leaves the earlier backup
        // untouched.
        backup = parsed;
    }
    private void preview() throws Exception {
        if (!current()) return; app.shell("备份恢复预览", this::open);
        // done counts notes already created, for example 40 after a pause in a 100-note backup.
        int total = backup.getJSONArray("notes").length(); app.body.addView(app.text(total + " 篇笔记 · " + backup.getJSONArray("notebooks").length() + " 个笔记本\n已完成：" + state.getJSONObject("done").length() + " 篇", 19, 0xFF183E32));
        app.body.addView(app.text("确认后才会创建。恢复过程中可暂停，离开页面会在当前篇完成后暂停；继续恢复需要保留同一个源文件及访问权限。", 14, 0xFF586F65));
        TextView progress = app.text("准备恢复", 14, 0xFF586F65); app.body.addView(progress);
        app.body.addView(app.button("确认／继续恢复", true, () -> run(progress)));
        // The listener is replaced so pausing only sets the flag; run notices it at its next loop
        // check, after the current note finishes.
        Button stop = app.button("暂停恢复", false, () -> {}); stop.setOnClickListener(ignored -> pause.set(true)); app.body.addView(stop);
        // Leaving the page detaches body and pauses the running task the same way.
        app.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) {} public void onViewDetachedFromWindow(View v) { pause.set(true); } });
    }
    /**
     * Release failures are ignored, since the grant may already be gone or never taken.
     */
    private void release(Uri uri) { try { app.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException | IllegalArgumentException ignored) {} }
    /**
     * Releases the read grant of the stored uri before removing the saved progress.
     */
    private void clear() throws Exception { String old = new Vault(app).get(key()); if (!old.isEmpty()) try { app.getContentResolver().releasePersistableUriPermission(Uri.parse(new JSONObject(old).getString("uri")), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {} new Vault(app).put(key(), null); }
    private void run(TextView progress) {
        // Progress is saved before any network call, so open offers the continue options even if
        // the first request fails.
        pause.set(false); app.task(() -> { if (!current()) throw new IOException("账号已切换"); Vault vault = new Vault(app); vault.put(key(), state.toString());
            // Takes a persistable grant only when the picker granted read access, so the same file
            // can be reopened later.
            try { if ((uriFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) app.getContentResolver().takePersistableUriPermission(Uri.parse(state.getString("uri")), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException | IllegalArgumentException ignored) {}
            JSONArray books = (JSONArray) app.api.request("/notebooks", "GET", null), source = backup.getJSONArray("notebooks"), notes = backup.getJSONArray("notes");
            if (books.length() == 0) throw new IOException("请先创建笔记本"); JSONObject map = state.getJSONObject("books"), ids = state.getJSONObject("ids"), done = state.getJSONObject("done");
            // Each source notebook maps to a server notebook with the same name; the inner loop
            // does not stop at a match, so the last match wins.
            for (int i = 0; i < source.length(); i++) { if (pause.get() || !current()) return false; JSONObject book = source.getJSONObject(i); if (!map.has(book.getString("id"))) { String same = ""; for (int j = 0; j < books.length(); j++) if (books.getJSONObject(j).optString("name").equals(book.getString("name"))) same = books.getJSONObject(j).getString("id");
                // Created notebooks are appended to books so later source notebooks of that name
                // reuse them; each mapping is saved at once.
                if (same.isEmpty()) { JSONObject created = (JSONObject) app.api.request("/notebooks", "POST", MainActivity.obj("name", book.getString("name"))); books.put(created); same = created.getString("id"); } map.put(book.getString("id"), same); vault.put(key(), state.toString()); } }
            // Notes already done or marked purged are skipped, so a resumed run does not recreate
            // them.
            for (int i = 0; i < notes.length(); i++) { if (pause.get() || !current()) return false; JSONObject note = notes.getJSONObject(i); String sourceId = note.getString("id"); if (done.has(sourceId) || note.optBoolean("purged")) continue;
                // The target id is generated and saved before the create call, so a retry after a
                // failure sends the same id rather than a new one.
                if (!ids.has(sourceId)) { ids.put(sourceId, UUID.randomUUID().toString()); vault.put(key(), state.toString()); } String target = ids.getString(sourceId);
                // A note whose notebook is unmapped goes into the first server notebook; done is
                // saved right after each creation.
                String book = map.optString(note.optString("notebookId"), books.getJSONObject(0).getString("id")); app.api.createNote(target, BackupPlan.payload(note, book)); done.put(sourceId, true); vault.put(key(), state.toString());
                // completed is copied to a final local because the lambda runs later on the UI
                // thread.
                int completed = done.length(); app.runOnUiThread(() -> progress.setText("已恢复 " + completed + " 篇")); }
            // true means every note finished and progress was cleared; false, after a pause or
            // account change, returns to the preview with refreshed counts.
            clear(); return true; }, result -> { if (Boolean.TRUE.equals(result)) { app.shell("备份恢复完成", app::loadNotes); app.body.addView(app.text("笔记已新增并同步，原有笔记保持不变。", 18, 0xFF183E32)); app.body.addView(app.button("查看笔记", true, app::loadNotes)); } else preview(); });
    }
}
