/*
 * Runs a remote terminal for one server inside the app. show builds the screen and asks the API
 * for a terminal, then poll keeps fetching output from a byte offset, while send and the script
 * button post input to the same terminal. Every network call runs on one single-thread executor,
 * so requests stay in order, and UI updates return through runOnUiThread. close is the single
 * shutdown path and queues dispose, which deletes the terminal.
 */
package com.welsaro.notes.nativeapp;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 在应用内附着服务器 SSH 会话 */
final class NativeSsh {
  private final MainActivity app;
  private final NativeVpnAssets assets;
  private final String base;
  private final String owner;
  /**
   * A separate Api holding a copy of the app token, so dispose can blank this token without
   * changing app.api.
   */
  private final Api api;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * Volatile because id and closed are written on one of the worker or UI threads and read on the
   * other.
   */
  private volatile String id = "";
  private volatile boolean closed;
  /**
   * Read and written only inside worker tasks.
   */
  private int offset;
  private JSONObject server;
  private TextView output;
  private EditText command;

  NativeSsh(MainActivity app, NativeVpnAssets assets) {
    this.app = app;
    this.assets = assets;
    base = assets.base;
    owner = assets.ownerId;
    api = new Api(app);
    api.token = app.api.token;
  }

  void show(JSONObject target) {
    server = target;
    app.shell("SSH · " + server.optString("name"), () -> {
      close();
      assets.show();
    });
    // FLAG_SECURE keeps terminal content out of screenshots.
    app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    app.body.addView(app.text("远程命令直接作用于服务器。离开页面会关闭会话，已启动的远程进程可能继续执行。",
      13, 0xFF586F65));
    output = app.text("正在连接…", 13, 0xFF183E32);
    output.setTypeface(Typeface.MONOSPACE);
    output.setTextIsSelectable(true);
    output.setContentDescription("SSH 输出");
    app.body.addView(output);
    command = app.field("输入命令或回答脚本提示", "", true);
    command.setSaveEnabled(false);
    command.setContentDescription("SSH 命令");
    command.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
    app.body.addView(app.button("发送命令", true, () -> send(false)));
    app.body.addView(app.button("中断（Ctrl+C）", false, () -> send(true)));
    app.body.addView(app.button("选择脚本执行", false, () -> {
      if (id.isEmpty() || closed) { app.message("SSH 尚未连接"); return; }
      assets.scripts(script -> assets.confirm("在当前会话执行？", script.optString("name")
        + "\n请先核对脚本，执行后可在命令框回答提示。", () -> work(() ->
          api.request(path("/script"), "POST", MainActivity.obj("scriptId", script.getString("id"),
            "scriptVersion", script.getLong("version"))))));
    }));
    app.body.addView(app.button("断开 SSH", false, () -> { close(); assets.show(); }));
    output.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { }
      // Any detach of the output view closes the session, so polling cannot outlive the page.
      @Override public void onViewDetachedFromWindow(View view) { close(); }
    });
    worker.execute(() -> {
      if (closed) return;
      try {
        JSONObject response = (JSONObject) api.request(base + "/servers/" + server.getString("id") + "/terminal",
          "POST", new JSONObject());
        id = response.getString("id");
        // If close ran during the request, the new terminal is deleted here; dispose empties id,
        // so the dispose that close queued behind this task finds nothing more to delete.
        if (closed) { dispose(); return; }
        app.runOnUiThread(() -> {
          if (closed) return;
          output.setText("");
          poll();
        });
      } catch (Exception e) { fail(e); }
    });
  }

  private String path(String suffix) {
    // For admins the ownerId query parameter is added, which is why poll joins offset with & in
    // that case and with ? otherwise.
    return base + "/terminals/" + id + suffix + (assets.admin ? "?ownerId=" + Uri.encode(owner) : "");
  }

  private void work(Request request) {
    if (closed || id.isEmpty()) { app.message("SSH 尚未连接"); return; }
    worker.execute(() -> {
      if (closed) return;
      try { request.call(); } catch (Exception e) { fail(e); }
    });
  }

  private void send(boolean interrupt) {
    String text = command.getText().toString();
    if (text.length() > 4096) { command.setError("命令最多4096字"); return; }
    work(() -> api.request(path(""), "POST", MainActivity.obj("command", text, "interrupt", interrupt)));
    // The box is cleared only when a request could be queued, so typed text survives while
    // disconnected; clearing does not wait for the request to succeed.
    if (!id.isEmpty() && !closed) command.setText("");
  }

  private void poll() {
    // Checked before execute because the executor is shut down once closed, and a task submitted
    // after that would be rejected.
    if (closed) return;
    worker.execute(() -> {
      if (closed) return;
      try {
        String url = path("") + (assets.admin ? "&" : "?") + "offset=" + offset;
        JSONObject result = (JSONObject) api.request(url, "GET", null);
        byte[] bytes = Base64.decode(result.optString("data"), Base64.DEFAULT);
        offset = result.getInt("offset");
        // 展示前删除终端控制序列，只保留纯文本
        String text = new String(bytes, StandardCharsets.UTF_8)
          .replaceAll("\u001B\\[[0-?]*[ -/]*[@-~]", "");
        app.runOnUiThread(() -> {
          if (closed) return;
          if (!text.isEmpty()) {
            String next = output.getText() + text;
            // Keeps only the last 150,000 characters: with 149,990 shown and 20 arriving, the
            // first 10 are dropped.
            output.setText(next.length() > 150_000 ? next.substring(next.length() - 150_000) : next);
          }
          // The next poll is queued one second after this response is shown, so polls never
          // overlap; close removes any pending one.
          if (result.optBoolean("closed")) { output.append("\nSSH 会话已关闭。"); close(); }
          else timer.postDelayed(this::poll, 1000);
        });
      } catch (Exception e) { fail(e); }
    });
  }

  private void fail(Exception e) {
    app.runOnUiThread(() -> {
      if (closed) return;
      output.append("\n" + (e.getMessage() == null ? "SSH 连接失败" : e.getMessage()));
      close();
    });
  }

  void close() {
    if (closed) return;
    closed = true;
    // shutdown still runs tasks already queued, so dispose runs after them, and those tasks return
    // early because closed is set.
    timer.removeCallbacksAndMessages(null);
    worker.execute(this::dispose);
    worker.shutdown();
  }

  private void dispose() {
    // Delete failures are ignored; id and the token are cleared in every case.
    try { if (!id.isEmpty()) api.request(path(""), "DELETE", null); } catch (Exception ignored) { }
    finally { id = ""; api.token = ""; }
  }

  /**
   * Lets lambdas given to work throw checked exceptions, which work reports through fail.
   */
  interface Request { Object call() throws Exception; }
}
