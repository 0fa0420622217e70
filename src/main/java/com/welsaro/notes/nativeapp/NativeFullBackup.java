/*
 * Exports the account's notes, notebooks and attachment files to a ZIP the user picks, and
 * restores such a ZIP by creating new notes and re-uploading attachments. The instance is bound to
 * the account and token present at construction, and current() gates every step. The system picker
 * result reaches save or read through app.fullBackup. read validates the archive and shows
 * preview, and run calls restore on a worker. Restore progress is a JSON state written to Vault
 * under a per-owner key after each step, so an interrupted restore of the same archive resumes
 * without duplicates.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFullBackup {
  /**
   * Request codes passed to startActivityForResult; each result is routed to save or read.
   */
  static final int SAVE = 4314;
  static final int OPEN = 4315;
  private final MainActivity app;
  private final String owner;
  private final Api api;
  /**
   * Set by the pause button or when the preview screen leaves the window; restore checks it
   * between steps and then returns false.
   */
  private final AtomicBoolean pause = new AtomicBoolean();
  /**
   * Restore progress holds the archive hash and maps from old notebook ids, note ids and
   * note:resource keys to new ids, plus first-seen versions and finished notes.
   */
  private JSONObject state;
  private Uri source;
  private int flags;
  /**
   * Local copy of the chosen backup, deleted by dispose and recreated by load whenever it is null.
   */
  private File archive;
  private JSONObject data;
  NativeFullBackup(MainActivity app) {
    this.app = app;
    this.owner = app.user == null ? "" : app.user.optString("id");
    this.api = new Api(app);
    // The token is copied, so current() can notice a login change on the activity's Api while work
    // is pending.
    this.api.token = app.api.token;
  }
  private boolean current() {
    return app.user != null && owner.equals(app.user.optString("id")) && api.token.equals(app.api.token);
  }
  /**
   * One progress record per account, so another user's restore is never resumed.
   */
  private String key() {
    return "full-backup-" + owner;
  }
  void open() {
    app.shell("完整备份与恢复", () -> new NativeAccount(app).dataTools());
    app.body.addView(app.text("笔记、Markdown、图片和所有已上传附件打包为一个ZIP。恢复时新增笔记并重新上传附件，原有内容不覆盖。", 16, 0xFF183E32));
    app.body.addView(app.text("最多1000篇、5000个附件、1GB；单附件小于200MB。外部网址仍为链接，不下载外站内容。未同步草稿、历史版本和协作权限不包含在内。备份未加密，请妥善保存。", 13, 0xFF586F65));
    app.body.addView(app.button("导出完整备份 ZIP", true, () -> new AlertDialog.Builder(app).setTitle("导出当前账号资料？").setMessage("备份包含可访问笔记、回收站和附件文件本体。导出期间请勿修改内容，设备需预留至少1GB空间；失败不会产生成功备份。")
      .setPositiveButton("选择保存位置", (d, w) -> choose(true)).setNegativeButton("取消", null).show()));
    app.body.addView(app.button("选择完整备份 ZIP 恢复／继续", false, () -> choose(false)));
    app.body.addView(app.text("中断后选择同一个备份即可继续，已完成的笔记不会重复创建。完成前请勿编辑标有“恢复中”的笔记。", 13, 0xFF586F65));
    try {
      // The button appears only when a saved progress record exists; clearing it means a later
      // import of the same ZIP creates fresh copies.
      if (!new Vault(app).get(key()).isEmpty()) app.body.addView(app.button("结束上次恢复进度", false, () -> new AlertDialog.Builder(app).setTitle("结束剩余恢复？").setMessage("已恢复及恢复中的新笔记保留，可在笔记中检查或删除。清除进度后重新导入会创建另一份副本。")
        .setPositiveButton("结束", (d, w) -> app.task(() -> {
          new Vault(app).put(key(), null);
          return null;
        }, r -> open())).setNegativeButton("取消", null).show()));
    } catch (Exception ignored) {
      app.message("无法读取恢复进度");
    }
  }
  void choose(boolean save) {
    if (!current()) return;
    // The activity hands the picker result back to this instance through this field.
    app.fullBackup = this;
    Intent intent = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType(save ? "application/zip" : "*/*");
    if (save) intent.putExtra(Intent.EXTRA_TITLE, "青叶完整备份-" + LocalDate.now() + ".zip");
    try { app.startActivityForResult(intent, save ? SAVE : OPEN); }
    catch (ActivityNotFoundException e) { app.fullBackup = null; app.message("系统文件选择器不可用"); }
  }
  void save(Uri uri) {
    if (!current() || uri == null || !"content".equals(uri.getScheme())) return;
    app.task(() -> {
      // The export is built and validated in a cache temp file before anything reaches the chosen
      // document, and the temp file is deleted in every case.
      File temp = File.createTempFile("full-export-", ".zip", app.getCacheDir());
      try {
        if (app.getCacheDir().getUsableSpace() < 1024L * 1024 * 1024) throw new IOException("请预留至少1GB应用空间");
        JSONArray notes = (JSONArray) api.request("/notes", "GET", null);
        JSONArray notebooks = (JSONArray) api.request("/notebooks", "GET", null);
        FullBackup.write(api, notes, notebooks, temp, app.getCacheDir());
        FullBackup.validate(temp);
        // Rechecked after the long build, so nothing is written once the account or token has
        // changed.
        if (!current()) throw new IOException("账号已切换，未写出备份");
        // Mode wt truncates the target, so older content there is not left behind the new archive.
        try (InputStream in = new FileInputStream(temp); OutputStream out = app.getContentResolver().openOutputStream(uri, "wt")) {
          if (out == null) throw new IOException("无法写入所选文件");
          NativeFiles.copy(in, out, FullBackup.LIMIT);
        } catch (Exception e) { throw new IOException("写入未完成，请删除目标文件并重新导出", e); }
        return null;
      } finally { temp.delete(); }
    }, r -> app.message("完整备份已保存，包含图片及附件文件"));
  }
  void read(Uri uri, int mode) {
    if (!current() || uri == null || !"content".equals(uri.getScheme())) return;
    // Clearing state makes load start from the saved Vault record, or from a fresh state for this
    // archive.
    source = uri; flags = mode; state = null;
    app.task(() -> {
      // The copy is deleted right after validation, and run calls load again because archive is
      // then null.
      try { load(); } finally { dispose(); }
      return null;
    }, r -> preview());
  }
  private void load() throws Exception {
    if (archive != null) archive.delete();
    archive = File.createTempFile("full-restore-", ".zip", app.getCacheDir());
    try (InputStream in = app.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(archive)) {
      if (in == null) throw new IOException("无法读取完整备份");
      NativeFiles.copy(in, out, FullBackup.LIMIT);
    } catch (Exception e) { archive.delete(); archive = null; throw e; }
    try {
      JSONObject manifest = FullBackup.validate(archive);
      String hash = FullBackup.digest(archive);
      String saved = new Vault(app).get(key());
      // Saved progress wins. With none saved, the in-memory state from an earlier load is reused,
      // and otherwise an empty state keyed by this archive's hash is built.
      JSONObject local = saved.isEmpty() ? state != null ? state : MainActivity.obj("hash", hash, "ids", new JSONObject(), "books", new JSONObject(),
        "files", new JSONObject(), "versions", new JSONObject(), "done", new JSONObject()) : new JSONObject(saved);
      // Progress recorded for another hash blocks the restore, so id maps from one backup are
      // never applied to another.
      if (!local.getString("hash").equals(hash))
        throw new IOException("当前有其他备份的恢复进度，请选择原备份或先结束旧进度");
      state = local; data = manifest;
    } catch (Exception e) { archive.delete(); archive = null; throw e; }
  }
  private void preview() {
    if (!current()) { dispose(); return; }
    app.shell("完整恢复预览", () -> { dispose(); open(); });
    app.body.addView(app.text(data.optJSONArray("notes").length() + " 篇笔记 · "
      + data.optJSONArray("resources").length() + " 个图片／附件", 20, 0xFF183E32));
    app.body.addView(app.text("所有资源大小与SHA-256校验已通过，确认后才创建。已完成：" + state.optJSONObject("done").length() + " 篇。", 14, 0xFF586F65));
    app.body.addView(app.text("同名笔记本复用；标题、正文、标签、收藏及回收站状态保留；图片和附件重新分配到新笔记。", 14, 0xFF586F65));
    TextView status = app.text("准备恢复", 14, 0xFF586F65);
    app.body.addView(status);
    app.body.addView(app.button("确认／继续完整恢复", true, () -> run(status)));
    Button pauseButton = app.button("暂停恢复", false, () -> {});
    pauseButton.setOnClickListener(v -> pause.set(true));
    app.body.addView(pauseButton);
    // Restore continues on a worker after the preview screen is replaced.
    // Pause when that screen disappears; dispose only if no task is running.
    app.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) { }
      @Override
      public void onViewDetachedFromWindow(View v) {
        pause.set(true);
        if (!app.working()) dispose();
      }
    });
  }
  private void dispose() {
    if (archive != null) { archive.delete(); archive = null; }
  }
  /**
   * A changed account counts as a stop, just like a pause.
   */
  private boolean stopped() { return pause.get() || !current(); }
  private void persist() throws Exception { new Vault(app).put(key(), state.toString()); }
  private void run(TextView status) {
    // Clears an earlier pause, so pressing continue resumes the work.
    pause.set(false);
    app.task(() -> {
      try {
        if (!current()) throw new IOException("账号已切换");
        if (archive == null) load();
        return restore(status);
      } finally { dispose(); }
    }, result -> {
      // True means every note finished; false means restore stopped early.
      if (Boolean.TRUE.equals(result)) {
        app.shell("完整恢复完成", app::loadNotes);
        app.body.addView(app.text("笔记、图片及附件已同步，原有笔记未覆盖。", 18, 0xFF183E32));
        app.body.addView(app.button("查看笔记", true, app::loadNotes));
      } else {
        app.message("已暂停，选择原备份可继续");
        open();
      }
    });
  }
  boolean restore(TextView status) throws Exception {
    // Written first, so the end-progress button and resume work even if the first request fails.
    persist();
    JSONArray notebooks = (JSONArray) api.request("/notebooks", "GET", null);
    JSONArray nbs = data.getJSONArray("notebooks"), notes = data.getJSONArray("notes"), resources = data.getJSONArray("resources");
    // At least one notebook is needed as the fallback target for notes whose notebook has no
    // mapping.
    if (notebooks.length() == 0) throw new IOException("请先创建笔记本");
    JSONObject books = state.getJSONObject("books"), ids = state.getJSONObject("ids");
    JSONObject files = state.getJSONObject("files"), versions = state.getJSONObject("versions"), done = state.getJSONObject("done");
    for (int i = 0; i < nbs.length(); i++) {
      if (stopped()) return false;
      JSONObject nb = nbs.getJSONObject(i);
      String old = nb.getString("id");
      // Existing notebooks are matched by name, with the last match winning. Otherwise one is
      // created and appended, so later backup notebooks with the same name reuse it.
      if (!books.has(old)) {
        String target = "";
        for (int j = 0; j < notebooks.length(); j++)
          if (notebooks.getJSONObject(j).optString("name").equals(nb.getString("name")))
            target = notebooks.getJSONObject(j).getString("id");
        if (target.isEmpty()) {
          JSONObject created = (JSONObject) api.request("/notebooks", "POST", MainActivity.obj("name", nb.getString("name")));
          notebooks.put(created);
          target = created.getString("id");
        }
        books.put(old, target);
        persist();
      }
    }
    for (int i = 0; i < notes.length(); i++) {
      if (stopped()) return false;
      JSONObject note = notes.getJSONObject(i);
      String old = note.getString("id");
      // Finished and purged notes are skipped.
      if (done.has(old) || note.optBoolean("purged")) continue;
      String target = books.optString(note.optString("notebookId"), notebooks.getJSONObject(0).getString("id"));
      // The new id is persisted before creation, so a resumed run calls createNote with the same
      // id.
      if (!ids.has(old)) { ids.put(old, UUID.randomUUID().toString()); persist(); }
      String created = ids.getString(old);
      // The stub html embeds the new id, marking the note as in restore and letting the first pass
      // confirm the server holds exactly this stub.
      String html = "<p>完整备份恢复中 · " + created + "</p>";
      JSONObject stub = BackupPlan.payload(note, target).put("html", html).put("markdown", "")
        .put("delta", "").put("contentFormat", "html").put("plainText", "完整备份恢复中").put("deleted", false);
      JSONObject restored = api.createNote(created, stub);
      // The version is recorded once; on resume it is compared before the final write to detect
      // edits made elsewhere.
      if (!versions.has(old)) {
        if (!restored.optString("html").equals(html)) throw new IOException("恢复中的笔记已被修改，请保留进度并检查后重试");
        versions.put(old, restored.getLong("version")); persist();
      }
      JSONObject resourceMap = new JSONObject();
      JSONArray attachments = (JSONArray) api.request("/notes/" + created + "/attachments", "GET", null);
      // Attachments already mapped to other resources of this note are excluded, so two identical
      // resources never share one file.
      Set<String> used = new HashSet<>();
      for (Iterator<String> it = files.keys(); it.hasNext();) {
        String k = it.next();
        if (k.startsWith(old + ":")) used.add(files.getString(k));
      }
      for (int r = 0; r < resources.length(); r++) {
        JSONObject resource = resources.getJSONObject(r);
        if (!resource.getString("noteId").equals(old)) continue;
        String sourceId = old + ":" + resource.getString("id");
        String fileId = files.optString(sourceId);
        if (fileId.isEmpty()) {
          // Before uploading, an unused attachment with the same filename and size is downloaded
          // and its SHA-256 compared, so an upload that finished but was never recorded is reused.
          for (int a = 0; a < attachments.length(); a++) {
            JSONObject attachment = attachments.getJSONObject(a);
            boolean duplicate = false;
            if (!used.contains(attachment.getString("id")) && attachment.optString("filename").equals(resource.getString("filename"))
              && attachment.optLong("size") == resource.getLong("size")) {
              File probe = File.createTempFile("restore-check-", ".tmp", app.getCacheDir());
              try { api.download("/attachments/" + attachment.getString("id"), probe, null);
                duplicate = FullBackup.digest(probe).equals(resource.getString("sha256")); }
              finally { probe.delete(); }
            }
            if (duplicate) { fileId = attachment.getString("id"); break; }
          }
          if (fileId.isEmpty()) {
            if (stopped()) return false;
            File temp = File.createTempFile("restore-resource-", ".tmp", app.getCacheDir());
            try {
              FullBackup.extract(archive, resource, temp);
              JSONObject uploaded = api.upload("/notes/" + created + "/attachments", temp, resource.getString("filename"), resource.optString("contentType"), null);
              fileId = uploaded.getString("id"); attachments.put(uploaded);
            } finally { temp.delete(); }
          }
          // Persisted per resource, so a restart skips this resource.
          files.put(sourceId, fileId); persist();
        }
        used.add(fileId); resourceMap.put(resource.getString("id"), fileId);
      }
      if (stopped()) return false;
      JSONObject body = FullBackup.rewrite(BackupPlan.payload(note, target), resourceMap);
      JSONObject live = (JSONObject) api.request("/notes/" + created, "GET", null);
      // Example: the stub was recorded at version 3. If live is still 3, the final body is PUT
      // with version 3. If live is 4 and every listed field equals the rewritten body, an earlier
      // PUT landed before done was saved, and the note is accepted; any difference stops the
      // restore.
      if (live.getLong("version") != versions.getLong(old)) {
        boolean sameResult = true;
        for (String key : new String[]{"title", "html", "markdown", "delta", "plainText", "notebookId", "contentFormat", "deleted", "favorite", "tags"})
          sameResult &= String.valueOf(body.opt(key)).equals(String.valueOf(live.opt(key)));
        if (!sameResult) throw new IOException("恢复中的笔记被其他设备修改，已停止以避免覆盖");
      } else api.request("/notes/" + created, "PUT", body.put("version", live.getLong("version")));
      done.put(old, true); persist(); int count = done.length();
      // Restore runs on a worker, so the status view is updated on the UI thread.
      app.runOnUiThread(() -> status.setText("已恢复 " + count + " 篇（含资源）"));
    }
    // Progress is cleared only after every note is finished.
    new Vault(app).put(key(), null);
    return true;
  }
}
