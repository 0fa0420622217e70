package com.welsaro.notes.nativeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records one voice draft per signed-in user into a fixed audio file, keeps its metadata in the
 * vault, and saves it as an attachment on a note. recorder is non-null only while recording. An
 * existing audio file means a recording is being kept. uploading locks every control, and once
 * closed is set, UI refreshes stop.
 */
final class NativeVoice {
  /**
   * Passed as the request code with the microphone permission request in requestStart.
   */
  static final int MICROPHONE = 4290;
  private final MainActivity app;
  private final Vault vault;
  private final String key;
  private final File audio;
  /**
   * Main-looper handler that runs both the debounced persist and the recording tick, so close can
   * drop both with a single removeCallbacksAndMessages.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaRecorder recorder;
  /**
   * Holds "id" (set when recording starts and reused as the note id), "duration" in milliseconds,
   * and "title".
   */
  private JSONObject draft = new JSONObject();
  /**
   * Filled with the audio entries from the /files response and handed to NativeLibrary for listing
   * and search.
   */
  private JSONArray files = new JSONArray();
  private LinearLayout controls;
  private TextView state;
  private EditText title;
  /**
   * Uses elapsedRealtime, so the recording clock is not affected by changes to the wall clock.
   */
  private long started;
  private boolean closed;
  private boolean uploading;

  /**
   * Debounced title save; a failure is reported only while the screen is still open.
   */
  private final Runnable persist = new Runnable() {
    public void run() {
      try {
        persist();
      } catch (Exception e) {
        if (!closed)
          app.message("录音草稿信息保存失败，请勿清理应用数据");
      }
    }
  };
  /**
   * Refreshes the elapsed time every 500 ms and stops rescheduling itself once the recorder is
   * null or the screen is closed; stop also removes it.
   */
  private final Runnable tick = new Runnable() {
    public void run() {
      if (recorder == null || closed)
        return;
      state.setText("正在录音 · " + clock(SystemClock.elapsedRealtime() - started));
      handler.postDelayed(this, 500);
    }
  };

  NativeVoice(MainActivity app) throws Exception {
    this.app = app;
    vault = new Vault(app);
    key = "voice-draft-" + app.user.getString("id");
    // URL-safe unpadded Base64 of a 32-byte SHA-256 gives a fixed 43-character name per user,
    // whatever characters the user id contains.
    String id = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
        .digest(key.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    audio = new File(app.getFilesDir(), "voice-" + id + ".m4a");
    String value = vault.get(key);
    // A non-empty stored value restores the draft left from an earlier session.
    if (!value.isEmpty())
      draft = new JSONObject(value);
  }

  void show() {
    app.note = null;
    app.shell("语音笔记", this::leave);
    app.primaryNavigation("语音笔记");
    app.body.addView(app.text("留住此刻的声音", 24, 0xFF183E32));
    app.body.addView(app.text("最长 5 分钟 · AAC 音频 · 保存后多端同步\n"
        + "切到后台会停止录音，未保存的录音仅留在本机当前账号。", 13, 0xFF586F65));
    // Uses the saved title if there is one, otherwise a timestamp of the current time.
    title = app.field("语音笔记标题", draft.optString("title",
        "语音笔记 · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())), false);
    title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
    title.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable value) {
      }

      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }

      // Each keystroke cancels the pending save and schedules a new one, so the vault is written
      // 500 ms after typing stops.
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        handler.removeCallbacks(persist);
        handler.postDelayed(persist, 500);
      }
    });
    state = app.text("", 15, 0xFF22705B);
    // A polite live region lets screen readers announce status changes such as the running timer.
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    app.body.addView(state);
    controls = new LinearLayout(app);
    controls.setOrientation(LinearLayout.VERTICAL);
    app.body.addView(controls);
    // update dereferences title, state and controls, so it must run only after all three are
    // created above.
    update();

    app.body.addView(app.text("已保存的语音与音频", 20, 0xFF183E32));
    EditText query = app.field("搜索音频文件或笔记标题", "", false);
    LinearLayout list = new LinearLayout(app);
    list.setOrientation(LinearLayout.VERTICAL);
    app.body.addView(app.button("查询音频", false,
        () -> new NativeLibrary(app).render(list, query.getText().toString(), files)));
    app.body.addView(list);
    app.task(() -> app.api.request("/files", "GET", null), response -> {
      JSONArray entries = (JSONArray) response;
      for (int i = 0; i < entries.length(); i++) {
        JSONObject item = entries.optJSONObject(i);
        // Only entries whose filename NativeFiles classifies as "audio" are kept.
        if (item != null && NativeFiles.kind(item.optString("filename")).equals("audio"))
          files.put(item);
      }
      new NativeLibrary(app).render(list, "", files);
    });
  }

  private void persist() throws Exception {
    // Writes the draft only when a recording exists or has begun; otherwise it removes the stored
    // entry. The title comes from the field only after show has created it.
    if (draft.has("id") || audio.exists()) {
      if (title != null)
        draft.put("title", title.getText().toString());
      vault.put(key, draft.length() == 0 ? null : draft.toString());
    } else
      vault.put(key, null);
  }

  private void update() {
    if (closed)
      return;
    // Rebuilds the controls for one of three states: recording, a non-empty kept file, or idle.
    controls.removeAllViews();
    title.setEnabled(!uploading);
    if (recorder != null) {
      state.setText("正在录音 · " + clock(SystemClock.elapsedRealtime() - started));
      controls.addView(app.button("停止录音", true, this::stop));
    } else if (audio.isFile() && audio.length() > 0) {
      state.setText("录音已保留在本机 · " + clock(draft.optLong("duration")));
      controls.addView(app.button("试听录音", false, this::preview));
      controls.addView(app.button(uploading ? "正在保存，请稍候…" : "保存为语音笔记", true, this::save));
      controls.addView(app.button("放弃本机录音", false, () -> {
        if (uploading)
          return;
        new AlertDialog.Builder(app).setTitle("放弃这段录音？")
            .setMessage("尚未上传的录音将从本机删除；已同步的笔记不会删除。")
            .setNegativeButton("保留", null).setPositiveButton("放弃", (d, w) -> {
              clear();
              update();
            }).show();
      }));
    } else {
      state.setText("准备好时，开始记录。");
      controls.addView(app.iconButton("开始录音", NativeIcon.MIC, true, this::requestStart));
    }
    // While uploading, every button is disabled, including the discard button, which also checks
    // the flag itself.
    for (int i = 0; i < controls.getChildCount(); i++) {
      controls.getChildAt(i).setEnabled(!uploading);
    }
  }

  /**
   * Example: 125400 ms gives 125 s, shown as "02:05"; the 300000 ms limit shows as "05:00".
   */
  private String clock(long milliseconds) {
    long seconds = milliseconds / 1000;
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  private void requestStart() {
    if (app.working()) {
      app.message("请等待当前请求完成");
      return;
    }
    // An existing file blocks a new recording until it is saved or discarded, because every
    // recording uses the same path.
    if (closed || uploading || recorder != null || audio.exists())
      return;
    if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      app.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE);
    else
      start();
  }

  void permission(boolean granted) {
    if (closed)
      return;
    // On grant, re-enters requestStart so all of its guards are checked again.
    if (granted)
      requestStart();
    else
      state.setText("麦克风尚未授权，可重新点击开始录音，或在系统设置中允许。");
  }

  void start() {
    // Repeats the guards from requestStart because this method is also reachable directly.
    if (closed || uploading || recorder != null || audio.exists())
      return;
    // Kept in a local variable so recorder stays null unless both prepare and start succeed.
    MediaRecorder candidate = new MediaRecorder();
    try {
      // Requires 16 MB of free space, twice the 8 MB file cap set below.
      if (app.getFilesDir().getUsableSpace() < 16L * 1048576L)
        throw new IOException("存储空间不足，请至少预留 16MB");
      // A fresh id for each recording is persisted before capture starts, so it survives if the
      // process dies mid-recording.
      draft.put("id", UUID.randomUUID().toString()).put("duration", 0);
      persist();
      candidate.setAudioSource(MediaRecorder.AudioSource.MIC);
      candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      candidate.setAudioSamplingRate(44100);
      candidate.setAudioEncodingBitRate(96000);
      // At 96000 bit/s, five minutes is about 3.6 MB, so the duration limit normally ends a
      // recording before the size cap does.
      candidate.setMaxDuration(300000);
      candidate.setMaxFileSize(8L * 1048576L);
      candidate.setOutputFile(audio.getAbsolutePath());
      // Hitting either limit, or a recorder error, ends recording through stop, the same path as
      // the stop button.
      candidate.setOnInfoListener((value, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
          stop();
      });
      candidate.setOnErrorListener((value, what, extra) -> stop());
      candidate.prepare();
      candidate.start();
      recorder = candidate;
      started = SystemClock.elapsedRealtime();
      app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      update();
      handler.post(tick);
    } catch (Exception e) {
      candidate.release();
      // Deleting the partial file keeps audio.exists from blocking the next attempt.
      audio.delete();
      app.message("无法开始录音，请检查麦克风权限及设备占用");
      update();
    }
  }

  void stop() {
    if (recorder == null)
      return;
    MediaRecorder active = recorder;
    // recorder is cleared before stopping, so a second call from a listener or button returns at
    // the guard.
    recorder = null;
    handler.removeCallbacks(tick);
    app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    boolean good = false;
    try {
      active.stop();
      good = true;
    } catch (RuntimeException e) {
      // stop() fails when no usable audio was captured
    } finally {
      active.release();
    }
    try {
      if (good && audio.length() > 0) {
        // Capped because stop can run slightly after the limit fires, e.g. 301200 ms is stored as
        // 300000.
        draft.put("duration", Math.min(300000, SystemClock.elapsedRealtime() - started));
        persist();
      } else {
        // A failed stop or an empty file is discarded, which returns the screen to the idle state.
        audio.delete();
        app.message("录音过短或未采集到声音，请重新录制");
      }
    } catch (Exception e) {
      app.message("录音保留在本机，请重试保存");
    }
    update();
  }

  private void preview() {
    if (app.working())
      return;
    if (uploading || recorder != null)
      return;
    app.task(() -> {
      // Copies the file into the cache, capped at 8388608 bytes, to match the recorder limit; the
      // copy is deleted if it fails.
      File temp = File.createTempFile("attachment-voice-", ".m4a", app.getCacheDir());
      try (InputStream input = new FileInputStream(audio);
           OutputStream output = new FileOutputStream(temp)) {
        NativeFiles.copy(input, output, 8388608L);
        return temp;
      } catch (Exception e) {
        temp.delete();
        throw e;
      }
    }, file -> app.startActivity(new Intent(app, NativeMediaActivity.class)
        .putExtra("file", ((File) file).getAbsolutePath())
        .putExtra("name", "录音试听.m4a").putExtra("mime", "audio/mp4")));
  }

  void save() {
    if (app.working()) {
      app.message("请等待当前请求完成");
      return;
    }
    if (closed || uploading || recorder != null || !audio.isFile()) return;
    try {
      // Persisting first means the current title is stored even if the upload fails.
      persist();
      // The first notebook receives the note if it has to be created.
      if (app.books.length() == 0) {
        app.message("请先创建个人笔记本");
        return;
      }
      // The note id equals the draft id, so a retry finds the same note by GET instead of creating
      // a second one.
      String noteId = draft.getString("id");
      String filename = "语音-" + noteId + ".m4a";
      // Read on the main thread before the background task begins.
      String titleText = title.getText().toString().trim();
      uploading = true;
      update();
      app.task(() -> {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
          metadata.setDataSource(audio.getAbsolutePath());
          // Rejects a file whose metadata reports no positive duration before anything is sent to
          // the server.
          if (Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) <= 0)
            throw new IOException("录音文件不完整，请重新录制");
        } finally {
          metadata.release();
        }
        JSONObject note;
        try {
          note = (JSONObject) app.api.request("/notes/" + noteId, "GET", null);
        } catch (Api.HttpError e) {
          // Only a 404 creates the note with PUT; any other HTTP error propagates.
          if (e.status != 404)
            throw e;
          note = (JSONObject) app.api.request("/notes/" + noteId, "PUT", MainActivity.obj("title",
              titleText.isEmpty() ? "语音笔记" : titleText, "notebookId", app.books.getJSONObject(0).getString("id"),
              "html", "<p>" + "语音记录已作为附件保存，可在笔记附件或语音笔记中播放。"
                  + "</p>",
              "delta", "", "plainText", "语音记录已作为附件保存，可在笔记附件或语音笔记中播放。",
              "tags", new JSONArray().put("语音笔记"), "version", 0, "contentFormat", "html",
              "markdown", ""));
        }
        if (note.optBoolean("deleted") || note.optBoolean("purged"))
          throw new IOException("所属笔记已被删除，请恢复后重试");
        JSONArray attachments = (JSONArray) app.api.request("/notes/" + noteId + "/attachments", "GET", null);
        boolean exists = false;
        for (int i = 0; i < attachments.length(); i++) {
          JSONObject item = attachments.getJSONObject(i);
          // Matching on both filename and byte size skips a second upload when an earlier attempt
          // stored the file but its response was lost.
          exists |= filename.equals(item.optString("filename"))
              && audio.length() == item.optLong("size");
        }
        if (!exists)
          app.api.upload("/notes/" + noteId + "/attachments", audio, filename, "audio/mp4", null);
        return note;
      }, note -> {
        // On success, the local file and draft are cleared, and this screen detaches and marks
        // itself closed before the note opens.
        clear();
        app.voice = null;
        closed = true;
        app.message("语音笔记已保存");
        app.openNote(noteId);
      }, () -> {
        // Runs after the task; once closed is set, the update call returns immediately.
        uploading = false;
        update();
      });
    } catch (Exception e) {
      uploading = false;
      app.message("无法保存录音，请重试；本机录音仍保留");
      update();
    }
  }

  private void clear() {
    handler.removeCallbacks(persist);
    // If deletion fails, the draft is kept, so its id still matches the file left on disk.
    if (audio.exists() && !audio.delete())
      app.message("无法清理本机录音，请重试");
    else {
      draft = new JSONObject();
      try {
        vault.put(key, null);
      } catch (Exception e) {
        app.message("草稿信息清理失败");
      }
    }
  }

  void pause() {
    // Ends any recording, then writes the draft immediately instead of waiting for the debounce.
    stop();
    handler.removeCallbacks(persist);
    try {
      persist();
    } catch (Exception e) {
      app.message("无法保存录音标题，音频仍保留在本机");
    }
  }

  void close() {
    if (closed)
      return;
    // pause runs before closed is set, so its persist and messages still apply; afterward all
    // pending handler work is dropped.
    pause();
    closed = true;
    handler.removeCallbacksAndMessages(null);
  }

  private void leave() {
    // Leaving is refused during an upload, so the task's callbacks still find this screen
    // attached.
    if (uploading) {
      app.message("正在上传录音，请稍候");
      return;
    }
    close();
    app.voice = null;
    app.home();
  }
}
