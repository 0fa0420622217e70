/*
 * Exports one note or all notes to a file the user picks through the system create-document
 * screen. note() and all() offer the choices, and choose() stores the mode and note id, registers
 * this object as app.noteExport and launches the save screen. save() receives the chosen URI and
 * clears the mode. A background task then fetches notes, and for JSON formats also notebooks,
 * builds the text with NoteExport.content and writes it. The owner id captured at construction
 * guards each step against an account switch.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeExport {
  static final int REQUEST = 4310;
  private final MainActivity app;
  private final String owner;
  private String mode;
  private String noteId;

  NativeExport(MainActivity app) {
    // With no user the owner is empty, and current() then always returns false.
    this.app = app; owner = app.user == null ? "" : app.user.optString("id");
  }

  void note() {
    if (app.note == null) return;
    JSONObject note = app.note;
    boolean markdown = "markdown".equals(note.optString("contentFormat"));
    String[] labels = markdown
      ? new String[]{"JSON 备份（保留格式）", "Markdown 原文（.md）", "纯文本（.txt）"}
      : new String[]{"JSON 备份（保留格式）", "纯文本（.txt）"};
    new AlertDialog.Builder(app).setTitle("导出当前笔记")
      .setItems(labels, (dialog, choice) -> choose(choice == 0 ? "json" : markdown && choice == 1 ? "markdown" : "text",
        note.optString("id"), note.optString("title")))
      .setNegativeButton("取消", null).show();
  }

  void all() {
    new AlertDialog.Builder(app).setTitle("导出全部笔记备份")
      .setMessage("将读取当前账号在服务器上可访问的最新笔记，生成与网页版兼容的 JSON。\n\n保留正文、Markdown 原文、标签和附件引用；不包含附件文件本体、未同步草稿或历史版本。备份未加密，请保存在可信位置。")
      .setPositiveButton("选择保存位置", (dialog, w) -> choose("all", "", "welsaro-backup-" + LocalDate.now()))
      .setNegativeButton("取消", null).show();
  }

  void choose(String mode, String noteId, String title) {
    if (!current()) { app.message("账号已切换，请重新打开导出"); return; }
    this.mode = mode; this.noteId = noteId;
    // Both json and all fall through to .json and application/json.
    String ext = mode.equals("markdown") ? ".md" : mode.equals("text") ? ".txt" : ".json";
    String type = mode.equals("markdown") ? "text/markdown" : mode.equals("text") ? "text/plain" : "application/json";
    app.noteExport = this;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
      .putExtra(Intent.EXTRA_TITLE, NoteExport.name(title, ext));
    try { app.startActivityForResult(intent, REQUEST); }
    catch (ActivityNotFoundException e) {
      app.noteExport = null;
      app.message("系统保存窗口不可用，请稍后重试");
    }
  }

  private boolean current() {
    return !owner.isEmpty() && app.user != null && owner.equals(app.user.optString("id"));
  }

  void save(Uri uri) {
    if (!current() || mode == null || uri == null || !"content".equals(uri.getScheme())) {
      app.message("导出已取消或账号已切换，请重新操作");
      return;
    }
    // The pending values are copied, then mode is cleared so that a repeated result hits the early
    // return above.
    String selected = mode;
    String selectedNote = noteId;
    mode = null;
    app.task(() -> {
      if (!current()) throw new IOException("账号已切换");
      // all lists every note; other modes wrap the single fetched note in a one-element array.
      // Notebooks are fetched only for json and all, and the rest get an empty array.
      String payload = NoteExport.content(selected,
        selected.equals("all") ? (JSONArray) app.api.request("/notes", "GET", null)
          : new JSONArray().put(app.api.request("/notes/" + selectedNote, "GET", null)),
        selected.equals("json") || selected.equals("all")
          ? (JSONArray) app.api.request("/notebooks", "GET", null) : new JSONArray());
      // The length counts characters before UTF-8 encoding, not bytes.
      if (payload.length() > 32 * 1024 * 1024) throw new IOException("备份过大，请改为逐篇导出");
      byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
      if (!current()) throw new IOException("账号已切换，已停止导出");
      // Mode "wt" truncates the target, so a shorter export leaves no old trailing bytes.
      try (OutputStream output = app.getContentResolver().openOutputStream(uri, "wt")) {
        if (output == null) throw new IOException("无法写入所选文件");
        output.write(bytes);
        output.flush();
      } catch (IOException e) {
        // Any write error is rewrapped to warn that the file may be partly written.
        throw new IOException("导出未完成，目标文件可能不完整，请重新导出", e);
      }
      return null;
    }, response -> app.message("笔记已导出到所选位置"));
  }
}
