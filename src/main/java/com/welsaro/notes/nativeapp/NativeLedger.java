/*
 * Lists, adds and deletes the entries of the Telegram ledger bot through one REST base path, the
 * admin path or the user path depending on the constructor flag, in the shape of NativeIkuai. The
 * instance keeps the page and the search strings between redraws, and each navigation calls show()
 * again. form() checks the amount and the discount with LedgerInput before it sends them.
 */
package com.welsaro.notes.nativeapp;

import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLedger {
    /** The admin flag picks the endpoint, the permission check, the back target, and the owner choice. */
    private final MainActivity app;
    private final boolean admin;
    private final String base;
    private int page;
    private String query = "";
    private String userQuery = "";

    NativeLedger(MainActivity app, boolean admin) {
        this.app = app;
        this.admin = admin;
        this.base = admin ? "/admin/ledger" : "/ledger";
    }

    /** Admins are checked through NativeAdmin; a user needs VIP or the ledger grant. */
    boolean allowed() {
        return admin ? new NativeAdmin(app).allowed() : app.user != null && (app.user.optBoolean("vipActive")
                || app.user.optBoolean("telegramLedgerEnabled") || "admin".equals(app.user.optString("role")));
    }

    void show() {
        if (!allowed()) {
            app.message("记账机器人需 VIP 或管理员单独授权");
            return;
        }
        app.note = null;
        app.shell(admin ? "Telegram 记账管理" : "Telegram 记账", () -> {
            if (admin) new NativeAdmin(app).settingsGroup(2);
            else app.home();
        });
        app.body.addView(app.text("资金流水", 25, 0xff183e32));
        app.body.addView(app.text("群内记账由机器人写入，这里查询和补记。金额最多两位小数，折扣比例为0–100%。", 13, 0xff586f65));
        app.body.addView(app.iconButton("补记流水", NativeIcon.PLUS, true, this::form));
        EditText search = app.field("备注或金额", query, false);
        final EditText userSearch = admin ? app.field("用户账号或昵称", userQuery, false) : null;
        app.body.addView(app.button("查询", false, () -> {
            query = search.getText().toString().trim();
            if (userSearch != null) userQuery = userSearch.getText().toString().trim();
            page = 0;
            show();
        }));
        app.task(() -> app.api.request(base + "?page=" + page + "&q=" + Uri.encode(query)
                + (admin ? "&user=" + Uri.encode(userQuery) : ""), "GET", null), data -> {
            JSONObject result = (JSONObject) data;
            JSONArray content = result.getJSONArray("content");
            if (content.length() == 0) app.body.addView(app.text("暂无记账流水。", 15, 0xff586f65));
            for (int i = 0; i < content.length(); i++) {
                JSONObject entry = content.getJSONObject(i);
                LinearLayout card = new NativeVpnAssets(app).card(app.body);
                card.addView(app.text(entry.optString("amount") + " · 折扣 " + entry.optString("discount") + "%", 19, 0xff183e32));
                card.addView(app.text((admin ? "用户：" + entry.optString("ownerName") + "\n" : "")
                        + NoteText.date(entry.optString("createdAt")) + "\n" + entry.optString("remark"), 14, 0xff586f65));
                card.addView(app.button("删除流水", false, () -> new NativeVpnAssets(app).confirm("删除这笔流水？",
                        "删除后月度结算不再计入。", () -> app.task(() -> app.api.request(base + "/" + entry.getString("id")
                                + "?version=" + entry.getLong("version"), "DELETE", null), done -> show()))));
            }
            LinearLayout pager = new LinearLayout(app);
            app.body.addView(pager);
            Button previous = app.button("上一页", false, () -> {
                page--;
                show();
            });
            Button next = app.button("下一页", false, () -> {
                page++;
                show();
            });
            previous.setEnabled(page > 0);
            // A missing "last" flag counts as the last page.
            next.setEnabled(!result.optBoolean("last", true));
            pager.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        });
    }

    void form() {
        app.shell("补记流水", this::show);
        // Only an admin chooses whose ledger the entry goes to; a user's entry is their own.
        final String[] ownerId = {""};
        if (admin) app.body.addView(app.button("选择所属用户", false, () -> NativeUserPicker.choose(app, selected -> {
            ownerId[0] = selected.optString("id");
            app.message("已选择：" + selected.optString("username"));
        })));
        EditText amount = app.field("金额", "", false);
        EditText discount = app.field("折扣比例（0–100%）", "0", false);
        EditText remark = app.field("备注", "", true);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        discount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        app.body.addView(app.button("保存流水", true, () -> {
            try {
                BigDecimal value = LedgerInput.amount(amount.getText().toString(), false);
                BigDecimal rate = LedgerInput.amount(discount.getText().toString(), true);
                if (admin && ownerId[0].isEmpty()) throw new IllegalArgumentException("请选择用户");
                JSONObject body = MainActivity.obj("amount", value.toPlainString(), "discount", rate.toPlainString(),
                        "remark", remark.getText().toString().trim());
                if (admin) body.put("ownerId", ownerId[0]);
                app.task(() -> app.api.request(base, "POST", body), result -> {
                    app.message("流水已保存");
                    show();
                });
            } catch (Exception error) {
                // The LedgerInput messages, or the missing owner.
                app.message(error.getMessage());
            }
        }));
    }
}
