/*
 * Runs an admin screen for the server's AI proxy pool and a static dialog that lets other screens
 * pick a proxy address. show() builds the screen from three fields that survive rebuilds: the
 * target service, the protocol filter and the page number. Every button changes one of them and
 * calls show() again, which reloads the pool from the server. schedule() edits the server's fetch
 * interval and excluded region codes and returns to show() after saving. select() and pick() fetch
 * the same list independently, with no protocol filter, and page through it in an AlertDialog.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProxyPool {
  private final MainActivity app;
  /**
   * Sent as the target query parameter on every proxy request, so changing it changes which
   * server-side pool is listed, refreshed or tested.
   */
  private String target = "gemini";
  /**
   * Filtered on the client only, by address prefix; the server list is never asked for one
   * protocol.
   */
  private String protocol = "http";
  /**
   * Zero-based page of 20 filtered candidates; reset to 0 whenever the target or protocol changes,
   * because the filtered list changes length.
   */
  private int page;

  NativeProxyPool(MainActivity app) {
    this.app = app;
  }

  void show() {
    // Builds nothing unless NativeAdmin.allowed() returns true.
    if (!new NativeAdmin(app).allowed()) return;
    app.shell("AI 代理池", () -> new NativeAdmin(app).show("settings", 0, ""));
    app.body.addView(app.text("按目标服务验证 · 每种协议最多100条", 15, 0xFF586F65));
    LinearLayout targets = new LinearLayout(app);
    app.body.addView(targets);
    String[] targetValues = {"gemini", "openrouter"};
    for (String value : targetValues) targets.addView(
        app.button(
            value.equals("gemini") ? "Gemini" : "OpenRouter",
            value.equals(target),
            () -> {
              target = value;
              // The old page index may lie past the end of the new target's list, so it restarts
              // at the first page.
              page = 0;
              show();
            }),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout protocols = new LinearLayout(app);
    app.body.addView(protocols);
    for (String value : new String[] {"http", "https", "socks5"}) {
      Button b =
          app.button(
              value.toUpperCase(Locale.ROOT),
              value.equals(protocol),
              () -> {
                protocol = value;
                page = 0;
                show();
              });
      b.setTextSize(13);
      b.setPadding(app.dp(4), app.dp(8), app.dp(4), app.dp(8));
      protocols.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    // The refresh is a POST for the current target, run only after the confirm dialog; when it
    // completes, show() reloads the state.
    app.body.addView(
        app.button(
            "重新抓取并测速",
            true,
            () ->
                new NativeVpnAssets(app)
                    .confirm(
                        "启动代理抓取？",
                        "会访问代理来源并检测目标服务，不发送笔记或 AI 密钥。",
                        () ->
                            app.task(
                                () ->
                                    app.api.request(
                                        "/admin/ai/proxies/refresh?target=" + target,
                                        "POST",
                                        new JSONObject()),
                                result -> show()))));
    app.body.addView(app.button("抓取频率与排除地区", false, this::schedule));
    app.body.addView(app.button("刷新状态", false, this::show));
    app.task(
        () -> app.api.request("/admin/ai/proxies?target=" + target, "GET", null),
        value -> {
          // The status line shows running or done, tested/total and any error text; missing keys
          // fall back to org.json's opt defaults.
          JSONObject state = (JSONObject) value;
          app.body.addView(
              app.text(
                  (state.optBoolean("running") ? "检测中" : "已完成")
                      + " · "
                      + state.optInt("tested")
                      + " / "
                      + state.optInt("total")
                      + "\n"
                      + state.optString("error"),
                  13,
                  0xFF586F65));
          JSONArray items = state.getJSONArray("candidates");
          List<JSONObject> filtered = new ArrayList<>();
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("address").startsWith(protocol + "://")) filtered.add(item);
          }
          // With 45 filtered items on page 2, i runs from 40 to min(45, 60) = 45, giving 5 cards.
          for (int i = page * 20;
              i < Math.min(filtered.size(), (page + 1) * 20);
              i++) {
            JSONObject item = filtered.get(i);
            // getJSONObject throws if a candidate has no "check" object, unlike the opt calls
            // around it.
            JSONObject result = item.getJSONObject("check");
            LinearLayout card = new NativeVpnAssets(app).card(app.body);
            card.addView(app.text(item.optString("address"), 16, 0xFF183E32));
            card.addView(
                app.text(
                    item.optString("location", "未知位置")
                        + " · "
                        + result.optLong("latencyMs")
                        + " ms\n"
                        + NoteText.date(result.optString("checkedAt"))
                        + "\n"
                        + item.optString("source"),
                    13,
                    0xFF586F65));
            // Re-tests this one address by wrapping it in a one-element array, then rebuilds the
            // whole screen.
            card.addView(
                app.button(
                    "重新测试此代理",
                    false,
                    () ->
                        app.task(
                            () ->
                                app.api.request(
                                    "/admin/ai/proxies/test",
                                    "POST",
                                    MainActivity.obj("target", target, "addresses", new JSONArray().put(item.getString("address")))),
                            ignored -> show())));
          }
          if (filtered.isEmpty())
            app.body.addView(app.text("暂无已通过检测的此类代理。", 15, 0xFF586F65));
          if (page > 0)
            app.body.addView(
                app.button("上一页", false, () -> {
                  page--;
                  show();
                }));
          // Next is offered only while a later page has items: with 45 items, page 1 shows it (40
          // < 45) and page 2 does not (60 < 45 is false).
          if ((page + 1) * 20 < filtered.size())
            app.body.addView(
                app.button("下一页", false, () -> {
                  page++;
                  show();
                }));
        });
  }

  /**
   * Back from this screen goes to show(), so the target, protocol and page chosen there still
   * apply.
   */
  void schedule() {
    app.shell("代理抓取设置", this::show);
    app.task(
        () -> app.api.request("/admin/ai/proxies/schedule", "GET", null),
        value -> {
          JSONObject config = (JSONObject) value;
          EditText interval =
              app.field(
                  "抓取间隔（1–1440分钟）",
                  String.valueOf(config.optInt("intervalMinutes", 10)),
                  false);
          interval.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
          JSONArray current = config.optJSONArray("excludedCountries");
          List<String> codes = new ArrayList<>();
          if (current != null)
            for (int i = 0; i < current.length(); i++) codes.add(current.optString(i));
          EditText excluded =
              app.field("排除地区代码（逗号或空格分隔）", String.join(",", codes), true);
          app.body.addView(
              app.text(
                  "CN 中国大陆，HK 香港，MO 澳门。只保留已检测可连接的代理，位置显示中文。",
                  13,
                  0xFF586F65));
          app.body.addView(
              app.button(
                  "保存抓取设置",
                  true,
                  () -> {
                    try {
                      // A non-numeric interval throws NumberFormatException, which the catch below
                      // turns into a message, so no request is sent.
                      int minutes = Integer.parseInt(interval.getText().toString());
                      if (minutes < 1 || minutes > 1440)
                        throw new IllegalArgumentException("间隔须为1至1440分钟");
                      Set<String> values = new LinkedHashSet<>();
                      // Splits on ASCII commas, full-width commas and whitespace after
                      // upper-casing: "cn，hk  mo" becomes CN, HK, MO. A leading separator yields
                      // an empty first part, which is skipped.
                      for (String part :
                          excluded.getText().toString().toUpperCase(Locale.ROOT).split("[,，\\s]+"))
                        if (!part.isEmpty()) {
                          // Any part that is not exactly two letters, such as "USA", aborts the
                          // whole save.
                          if (!part.matches("[A-Z]{2}"))
                            throw new IllegalArgumentException("地区代码应为两位字母");
                          // The LinkedHashSet drops repeats and keeps first-seen order, so
                          // "HK,CN,HK" is sent as ["HK","CN"].
                          values.add(part);
                        }
                      JSONObject request =
                          MainActivity.obj(
                              "intervalMinutes", minutes, "excludedCountries", new JSONArray(values));
                      // The request body is built before the confirm dialog, so edits made while
                      // it is open are not sent.
                      new NativeVpnAssets(app)
                          .confirm(
                              "保存全局抓取设置？",
                              "更改会影响系统代理池。",
                              () ->
                                  app.task(
                                      () -> app.api.request("/admin/ai/proxies/schedule", "PUT", request),
                                      ignored -> {
                                        app.message("抓取设置已保存");
                                        show();
                                      }));
                    } catch (Exception error) {
                      app.message(error.getMessage());
                    }
                  }));
        });
  }

  /**
   * Opens the chooser on its first page; chosen receives the bare address string and is never
   * called if the dialog is cancelled.
   */
  static void select(MainActivity app, String target, java.util.function.Consumer<String> chosen) {
    pick(app, target, 0, chosen);
  }

  private static void pick(
      MainActivity app, String target, int page, java.util.function.Consumer<String> chosen) {
    app.task(
        () -> app.api.request("/admin/ai/proxies?target=" + target, "GET", null),
        value -> {
          JSONArray candidates = ((JSONObject) value).getJSONArray("candidates");
          int total = candidates.length();
          int pageSize = 20;
          // Total 45, page 2: start 40, end 45, so five rows; Math.max keeps the array length at
          // zero if start passes total.
          int start = page * pageSize;
          int end = Math.min(total, start + pageSize);
          String[] values = new String[Math.max(0, end - start)];
          for (int i = 0; i < values.length; i++) {
            JSONObject item = candidates.getJSONObject(start + i);
            values[i] =
                item.optString("address")
                    + "\n"
                    + item.optString("location")
                    + " · "
                    + item.getJSONObject("check").optLong("latencyMs")
                    + " ms";
          }
          AlertDialog.Builder dialog =
              new AlertDialog.Builder(app)
                  .setTitle("选择已验证代理 · " + target)
                  .setItems(
                      values,
                      (ignored, index) ->
                          chosen.accept(candidates.optJSONObject(start + index).optString("address")))
                  .setNegativeButton("取消", null);
          // Each page change fetches the list again and opens a new dialog, so the counts reflect
          // the server's current list.
          if (start + pageSize < total)
            dialog.setPositiveButton(
                "下一页", (ignored, index) -> pick(app, target, page + 1, chosen));
          if (page > 0)
            dialog.setNeutralButton(
                "上一页", (ignored, index) -> pick(app, target, page - 1, chosen));
          dialog.show();
        });
  }
}
