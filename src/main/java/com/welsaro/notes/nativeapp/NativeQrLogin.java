/*
 * Confirms or rejects a computer's sign-in by scanning its QR code on a phone that is already
 * signed in. scan() opens VpnQrActivity in login mode under REQUEST, and the scanned text is
 * passed to show(). show() extracts the login id, marks the window secure and fetches the pending
 * request. render() displays the six-digit check code, device details and a live countdown.
 * approve() posts the user's decision and replaces the screen with the outcome.
 */
package com.welsaro.notes.nativeapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONObject;

final class NativeQrLogin {
  /**
   * Request code that identifies this scanner's result in the activity's onActivityResult.
   */
  static final int REQUEST = 4273;
  private final MainActivity app;

  NativeQrLogin(MainActivity app) {
    this.app = app;
  }

  void scan() {
    if (app.user == null) {
      app.message("请先登录青叶账号");
      return;
    }
    app.startActivityForResult(
        new Intent(app, VpnQrActivity.class).putExtra("login", true), REQUEST);
  }

  void show(String value) {
    if (app.user == null) {
      app.message("请登录后重新扫码");
      return;
    }
    final String id;
    try {
      // An IllegalArgumentException from QrLoginLink.id is shown as a message and nothing is
      // drawn.
      id = QrLoginLink.id(value);
    } catch (IllegalArgumentException error) {
      app.message(error.getMessage());
      return;
    }
    app.shell("确认电脑登录", app::home);
    app.getWindow()
        .addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    app.body.addView(
        app.text("仅确认你本人正在使用的电脑。请比对核对码和设备信息，陌生设备请取消。", 15, 0xFF586F65));
    app.body.addView(app.iconButton("重新扫描", NativeIcon.QR, false, this::scan));
    app.task(() -> app.api.request("/auth/qr/" + id, "GET", null), result -> render(id, (JSONObject) result));
  }

  private void render(String id, JSONObject data) throws Exception {
    // Any state other than WAITING means the code was already used or settled, so only a status
    // line is shown.
    if (!"WAITING".equals(data.optString("state"))) {
      app.status.setText("该二维码已经处理，请在电脑上重新生成。");
      return;
    }
    String code = data.getString("displayCode");
    // A code that is not exactly six digits throws before any card is built; Instant.parse
    // likewise throws on a non-ISO-8601 expiry.
    if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException();
    long expiresAt = Instant.parse(data.getString("expiresAt")).toEpochMilli();
    LinearLayout card = new LinearLayout(app);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(app.dp(20), app.dp(20), app.dp(20), app.dp(20));
    card.setBackground(app.bg(0xFFFFFFFF));
    app.body.addView(card);
    card.addView(app.text("核对电脑屏幕上的六位数字", 14, 0xFF586F65));
    TextView codeView =
        app.text(code.substring(0, 3) + " " + code.substring(3), 36, 0xFF22705B);
    codeView.setTag("登录核对码");
    // Puts a space after each digit so screen readers speak "123456" as single digits.
    codeView.setContentDescription("登录核对码：" + code.replaceAll("(.)", "$1 "));
    codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    codeView.setPadding(0, app.dp(12), 0, app.dp(18));
    card.addView(codeView);
    for (String[] row :
        new String[][] {
          {"设备", data.optString("device", "未知设备")},
          {"IP", data.optString("ip", "未记录")},
          {"位置", data.optString("location", "未知位置")}
        })
      card.addView(app.text(row[0] + "：" + row[1], 14, 0xFF38584B));
    TextView timer = app.text("", 13, 0xFF586F65);
    card.addView(timer);
    Button approve =
        app.iconButton("确认登录", NativeIcon.LOCK, true, () -> approve(id, true, expiresAt));
    Button reject =
        app.button("取消本次登录", false, () -> approve(id, false, expiresAt));
    card.addView(approve);
    card.addView(reject);
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable tick = new Runnable() {
      @Override
      public void run() {
        // Adding 999 rounds the remaining time up: 1500 ms left shows 2 seconds, while 0 or -500
        // ms gives 0 and disables both buttons.
        long seconds =
            Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000);
        timer.setText(
            seconds > 0 ? "二维码剩余有效时间：" + seconds + "秒" : "二维码已过期，请在电脑上刷新后重新扫描。");
        approve.setEnabled(seconds > 0);
        reject.setEnabled(seconds > 0);
        // The tick re-posts only while time remains and the card is on screen; the detach listener
        // cancels a pending tick, and re-attaching starts it again.
        if (seconds > 0 && card.isAttachedToWindow()) handler.postDelayed(this, 1000);
      }
    };
    card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View ignored) {
        tick.run();
      }
      public void onViewDetachedFromWindow(View ignored) {
        handler.removeCallbacks(tick);
      }
    });
    tick.run();
  }

  private void approve(String id, boolean authorize, long expiresAt) {
    // Both approve and reject are blocked locally once the expiry passes, even if the countdown
    // has not yet disabled the buttons.
    if (System.currentTimeMillis() >= expiresAt) {
      app.status.setText("二维码已过期，请重新扫描。");
      return;
    }
    app.task(
        () ->
            app.api.request(
                "/auth/qr/" + id + "/approve", "POST", MainActivity.obj("approve", authorize)),
        ignored -> {
          app.shell(authorize ? "登录已确认" : "登录已取消", app::home);
          app.body.addView(
              app.text(
                  authorize
                      ? "已确认，请回到电脑查看登录结果。手机上的登录状态不会改变。"
                      : "本次电脑登录已取消，没有授权该设备。",
                  18,
                  0xFF183E32));
          app.body.addView(app.iconButton("返回笔记", NativeIcon.LEAF, true, app::home));
          app.body.addView(app.iconButton("扫描另一个二维码", NativeIcon.QR, false, this::scan));
        });
  }
}
