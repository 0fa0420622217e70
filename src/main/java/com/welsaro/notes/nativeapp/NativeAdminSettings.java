/*
 * Builds admin screens for three shared server settings (bot, reminder rules, VIP payment) and for
 * the VIP top-up review list. show checks admin access and fetches the setting. form renders the
 * fields and collects one save closure per group. Pressing save runs all the closures into a copy
 * of the fetched JSON, asks for confirmation, sends it with PUT and reloads. orders lists pages of
 * top-up proofs, and review sends a decision for one and redisplays the same page.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAdminSettings {
  private final MainActivity app;
  NativeAdminSettings(MainActivity a) { app = a; }
  private void back() { new NativeAdmin(app).show("settings", 0, ""); }

  void show(String kind) {
    if (!new NativeAdmin(app).allowed()) { app.message("仅管理员可访问"); return; }
    // Any kind other than bot or reminders falls through to the VIP payment endpoint, and form
    // uses the same fallback.
    String endpoint = kind.equals("bot") ? "/vpn/bot"
      : kind.equals("reminders") ? "/admin/reminders" : "/admin/vip/config";
    String title = kind.equals("bot") ? "青叶机器人"
      : kind.equals("reminders") ? "提醒规则" : "VIP 收款配置";
    app.shell(title, this::back);
    // FLAG_SECURE keeps the bot screen, which holds a token field, out of screenshots and the
    // recent-apps preview.
    if (kind.equals("bot")) app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    app.task(() -> app.api.request(endpoint, "GET", null), c -> form(kind, endpoint, (JSONObject) c));
  }

  Switch toggle(String hint, boolean checked) {
    Switch value = new Switch(app);
    value.setText(hint);
    value.setTextColor(0xFF183E32);
    value.setMinHeight(app.dp(56));
    value.setChecked(checked);
    app.body.addView(value);
    return value;
  }

  EditText input(String hint, String value, int max, boolean numeric) {
    EditText result = app.field(hint, value, false);
    result.setContentDescription(hint);
    result.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    if (numeric) result.setInputType(InputType.TYPE_CLASS_NUMBER);
    return result;
  }

  /**
   * Parses a trimmed integer and checks the inclusive range. On failure the field shows the range,
   * and an IllegalArgumentException carries the message up to the save handler. Example:
   * number(limit, 1, 100) fails for both 0 and abc.
   */
  int number(EditText input, int min, int max) {
    try {
      int value = Integer.parseInt(input.getText().toString().trim());
      if (value < min || value > max) throw new NumberFormatException();
      return value;
    } catch (NumberFormatException e) {
      input.setError("请输入 " + min + " 至 " + max + " 的整数");
      throw new IllegalArgumentException("请检查数值范围");
    }
  }

  private void form(String kind, String endpoint, JSONObject config) throws Exception {
    // The closures run only when save is pressed, in the order they were added, and each one reads
    // its fields and writes into body.
    List<Runnable> saves = new ArrayList<>();
    // A deep copy made through a JSON string, so fields the form does not show are sent back as
    // fetched, and edits never alter config.
    JSONObject body = new JSONObject(config.toString());
    Switch enabled = toggle(kind.equals("vip") ? "开放充值凭证提交" : "启用服务",
      config.optBoolean("enabled"));
    saves.add(() -> {
      try { body.put("enabled", enabled.isChecked()); }
      catch (Exception e) { throw new IllegalArgumentException(e); }
    });
    if (kind.equals("bot")) {
      app.body.addView(app.text("统一私聊机器人用于账号绑定、会议邀请和任务/日历提醒。Bot Token 留空时保留已保存密钥。", 14, 0xFF586F65));
      // The token field always starts empty, and the hint tells whether a saved token exists. An
      // empty field is sent as an empty string.
      EditText token = input(config.optBoolean("hasToken") ? "Bot Token（已保存，留空保留）" : "Bot Token", "", 160, false);
      token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      // Keeps the typed token out of the saved view state.
      token.setSaveEnabled(false);
      Switch ai = toggle("私聊消息启用 AI 解析", config.optBoolean("aiEnabled", true));
      // A missing value defaults to 2. Three digits allow up to 999, which number then rejects as
      // above 100.
      EditText limit = input("每日成功绑定次数（1–100）", String.valueOf(config.optInt("dailyBindingLimit", 2)), 3, true);
      saves.add(() -> {
        try { body.put("token", token.getText().toString().trim()).put("aiEnabled", ai.isChecked())
          .put("dailyBindingLimit", number(limit, 1, 100)); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
      });
    } else if (kind.equals("reminders")) {
      app.body.addView(app.text("适用于已绑定 Telegram 的账号，使用北京时间。提前提醒和到点提醒独立开关，追加提醒从计划时间起计算。", 14, 0xFF586F65));
      EditText advance = input("提前提醒分钟（0–1440，0关闭）", String.valueOf(config.optInt("advanceMinutes", 10)), 4, true);
      EditText interval = input("追加提醒间隔分钟（1–1440）", String.valueOf(config.optInt("repeatMinutes", 10)), 4, true);
      EditText repeat = input("追加提醒次数（0–5）", String.valueOf(config.optInt("repeatCount", 0)), 1, true);
      Switch due = toggle("计划时间到点提醒一次", config.optBoolean("atDue", true));
      saves.add(() -> {
        try { body.put("advanceMinutes", number(advance, 0, 1440))
          .put("repeatMinutes", number(interval, 1, 1440))
          .put("repeatCount", number(repeat, 0, 5)).put("atDue", due.isChecked()); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
      });
    } else {
      app.body.addView(app.text("月费10 USDT，人工核对到账后开通或续期。请核对收款网络、地址和交易哈希，凭证不代表已经到账。", 14, 0xFF586F65));
      EditText network = input("收款网络", config.optString("network", "TRC20"), 32, false);
      EditText address = input("USDT 收款地址", config.optString("address"), 128, false);
      EditText instructions = app.field("付款说明", config.optString("instructions"), true);
      instructions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
      saves.add(() -> {
        try {
          String n = network.getText().toString().trim();
          String a = address.getText().toString().trim();
          // Network is always required, but address only while submissions are enabled. With
          // enabled off, an empty address saves; with enabled on, it does not.
          if (n.isEmpty() || (enabled.isChecked() && a.isEmpty()))
            throw new IllegalArgumentException("开放充值前请填写收款网络和地址");
          body.put("network", n).put("address", a)
            .put("instructions", instructions.getText().toString());
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
      });
      // Opens the review list at the first page.
      app.body.addView(app.iconButton("充值审核", NativeIcon.HISTORY, false, () -> orders(0)));
    }
    // A failing closure stops the loop before the dialog, so nothing is sent. Earlier closures
    // may already have written into body, and the next attempt overwrites those values.
    save(endpoint, body, () -> { for (Runnable save : saves) save.run(); }, () -> show(kind));
  }

  /**
   * The 保存配置 button: collect writes the form into body, an IllegalArgumentException from it
   * shows in the status line, and otherwise body goes out with PUT after confirmation.
   */
  void save(String endpoint, JSONObject body, Runnable collect, Runnable reload) {
    app.body.addView(app.iconButton("保存配置", NativeIcon.SYNC, true, () -> {
      try {
        collect.run();
        new AlertDialog.Builder(app).setTitle("保存系统配置？")
          .setMessage("配置由所有账号共用，请确认参数后保存。")
          .setNegativeButton("取消", null)
          .setPositiveButton("确认保存", (dialog, which) ->
            app.task(() -> app.api.request(endpoint, "PUT", body), result -> {
              app.message("配置已保存");
              // Reloads from the server so the form shows the stored state.
              reload.run();
            })).show();
      } catch (IllegalArgumentException e) {
        app.status.setTextColor(0xFFA34637);
        app.status.setText(e.getMessage());
      }
    }));
  }

  void orders(int page) {
    if (!new NativeAdmin(app).allowed()) return;
    app.shell("VIP 充值审核", this::back);
    app.task(() -> app.api.request("/admin/vip/orders?page=" + page, "GET", null), r -> {
      JSONObject result = (JSONObject) r;
      JSONArray orders = result.getJSONArray("content");
      if (orders.length() == 0) app.body.addView(app.text("暂无充值凭证", 16, 0xFF586F65));
      for (int i = 0; i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i);
        app.body.addView(app.text(order.optString("ownerName") + " · "
          + order.optString("amount") + " USDT", 18, 0xFF183E32));
        app.body.addView(app.text(NoteText.date(order.optString("createdAt"))
          + "\n状态：" + order.optString("status")
          + "\n收款网络：" + order.optString("network")
          + "\n收款地址：" + order.optString("address")
          + "\n交易哈希：" + order.optString("txId")
          + "\n备注：" + order.optString("note")
          + "\n审核说明：" + order.optString("reviewNote"), 13, 0xFF586F65));
        // Only pending orders get review buttons, and each button passes the current page so the
        // list returns to it.
        if (order.optString("status").equals("PENDING")) {
          app.body.addView(app.button("核对到账并开通", true, () -> review(order, true, page)));
          app.body.addView(app.button("驳回凭证", false, () -> review(order, false, page)));
        }
      }
      LinearLayout paging = new LinearLayout(app);
      app.body.addView(paging);
      Button prev = app.button("上一页", false, () -> orders(page - 1));
      Button next = app.button("下一页", false, () -> orders(page + 1));
      // Page numbers start at 0, so the first page cannot go back.
      prev.setEnabled(page > 0);
      // A missing last flag counts as the last page, which disables next.
      next.setEnabled(!result.optBoolean("last", true));
      paging.addView(prev, new LinearLayout.LayoutParams(0, app.dp(48), 1));
      paging.addView(next, new LinearLayout.LayoutParams(0, app.dp(48), 1));
    });
  }

  private void review(JSONObject order, boolean approve, int page) {
    EditText note = new EditText(app);
    note.setHint("审核说明");
    note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    // The request carries the approve flag, the order's version as listed and the trimmed note. A
    // blank note is replaced by a fixed default text. The id and version are read only when
    // confirm is pressed, and a missing one throws inside the task.
    new AlertDialog.Builder(app)
      .setTitle(approve ? "确认实际到账10 USDT？" : "驳回充值凭证")
      .setMessage(approve
        ? "请先核对网络、地址及交易哈希。审核通过将开通或续期一个月。" : "请填写原因，便于用户核对。")
      .setView(note)
      .setNegativeButton("取消", null)
      .setPositiveButton("确认", (dialog, which) ->
        app.task(() -> app.api.request("/admin/vip/orders/" + order.getString("id"), "PUT",
          MainActivity.obj("approve", approve, "version", order.getLong("version"), "note",
            note.getText().toString().trim().isEmpty()
              ? (approve ? "已人工核对到账" : "付款凭证待核实") : note.getText().toString().trim())), result -> {
          app.message("审核已提交");
          // Reloads the same page, so the list reflects the server's state after the review.
          orders(page);
        })).show();
  }
}
