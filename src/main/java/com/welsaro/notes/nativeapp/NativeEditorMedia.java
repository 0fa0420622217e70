/*
 * Inserts an image into the rich editor, taken from the system picker or the clipboard. choose()
 * registers this object on the activity and opens the picker, and read() later gets the returned
 * URI; paste() takes a content URI from the clipboard and calls read() directly. read() checks the
 * type in place, then a background task copies the image to a cache file, checks its dimensions
 * and uploads it as an attachment, and the result appends an embed tag. The user and note ids
 * captured at construction are rechecked by current() around each slow step.
 */
package com.welsaro.notes.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class NativeEditorMedia {
  static final int REQUEST = 4316;
  private final MainActivity app;
  private final String owner;
  private final String noteId;

  NativeEditorMedia(MainActivity app) {
    // Ids are fixed here, so later checks detect a switch of account or note.
    this.app = app; owner = app.user.optString("id"); noteId = app.note.optString("id");
  }

  /**
   * True only while the same user is signed in, the same note is open and app.richEditing accepts
   * that note id.
   */
  private boolean current() {
    return app.user != null && owner.equals(app.user.optString("id"))
      && app.note != null && noteId.equals(app.note.optString("id")) && app.richEditing(noteId);
  }

  void choose() {
    // A note without updatedAt counts as unsaved, and images are refused until it is saved.
    if (!app.note.has("updatedAt")) { app.message("请先保存新笔记，再插入图片"); return; }
    // Set before launching the picker and cleared again when no picker activity exists.
    app.editorMedia = this;
    try { app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
      .addCategory(Intent.CATEGORY_OPENABLE), REQUEST); }
    catch (ActivityNotFoundException e) {
      app.editorMedia = null;
      app.message("系统图片选择器不可用");
    }
  }

  /**
   * Only the first clip item counts; text of at most 2048 characters is parsed as a URI, and any
   * scheme but content gives null, so a copied https link is refused.
   */
  static Uri clipboardUri(ClipData data) {
    if (data == null || data.getItemCount() == 0) return null;
    ClipData.Item item = data.getItemAt(0);
    Uri uri = item.getUri();
    if (uri == null && item.getText() != null && item.getText().length() <= 2048)
      uri = Uri.parse(item.getText().toString().trim());
    return uri != null && "content".equals(uri.getScheme()) ? uri : null;
  }

  void paste() {
    try {
      ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
      Uri uri = clipboardUri(clipboard.getPrimaryClip());
      if (uri == null) { app.message("剪贴板中没有图片，请复制图片后重试"); return; }
      read(uri);
    } catch (SecurityException e) { app.message("无法读取剪贴板图片，请重新复制或使用图片选择器"); }
  }

  void read(Uri uri) {
    // Checked again because the URI may arrive after the user or note changed.
    if (!current() || uri == null || !"content".equals(uri.getScheme())) {
      app.message("图片不可读取，请重新选择"); return;
    }
    if (!app.note.has("updatedAt")) { app.message("请先保存新笔记，再插入图片"); return; }
    String type;
    try { type = app.getContentResolver().getType(uri); }
    catch (SecurityException | IllegalArgumentException e) { app.message("图片访问权限已失效，请重新选择图片"); return; }
    // Only these four types pass; a null type or image/svg+xml is refused before any bytes are
    // read.
    if (type == null || !type.matches("image/(png|jpeg|gif|webp)")) { app.message("请选择 PNG、JPEG、GIF 或 WebP 图片"); return; }
    app.task(() -> {
      if (!current()) throw new IOException("编辑页已变化");
      // The extension from the MIME type is a fallback, replaced by the provider's cleaned display
      // name when the query returns one with an image extension.
      String name = "图片" + (type.equals("image/jpeg") ? ".jpg" : type.equals("image/png") ? ".png"
        : type.equals("image/gif") ? ".gif" : ".webp");
      try (Cursor cursor = app.getContentResolver().query(uri,
        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst() && NativeFiles.kind(cursor.getString(0)).equals("image")) name = NativeFiles.filename(cursor.getString(0));
      }
      // The image is staged in the cache dir so its size and dimensions can be checked before
      // upload; finally deletes it on every path.
      File temporary = File.createTempFile("editor-image-", ".tmp", app.getCacheDir());
      try {
        try (InputStream input = app.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(temporary)) {
          if (input == null) throw new IOException("无法读取图片");
          NativeFiles.copy(input, output, 8L * 1024 * 1024);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(temporary.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("文件不是有效图片");
        // The long cast avoids int overflow; 8000×6000 gives 48,000,000, which is over the cap.
        if ((long) options.outWidth * options.outHeight > 40_000_000L)
          throw new IOException("图片超过4000万像素，请缩小后插入或作为附件上传");
        // Checked again right before the network call, since the copy and decode took time.
        if (!current()) throw new IOException("编辑页已变化");
        return app.api.upload("/notes/" + noteId + "/attachments", temporary, name, type, null);
      } finally { temporary.delete(); }
    }, response -> {
      // The upload has already finished, so on a changed page the user is told where it went
      // instead of getting a tag.
      if (current()) {
        JSONObject uploaded = (JSONObject) response;
        app.appendContent(NativeFiles.embed(uploaded.optString("filename"), uploaded.optString("id")));
      }
      else app.message("图片已上传，可在原笔记附件中查看");
    });
  }
}
