/*
 * Builds the VIP membership screens: a status overview, a form for submitting a payment
 * transaction hash, and a paged history of submitted orders. The account id captured at
 * construction is the only shared state, and every screen entry checks it through allowed() before
 * drawing. Each screen calls app.shell, adds its cards to app.body, and loads its data with
 * app.task. The overview comes from GET /vip, the payment form posts to /vip/orders, and a
 * successful post opens page 0 of the history from GET /vip/orders.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeVip {
    private final MainActivity app;
    /**
     * Account id at construction time, or empty when nobody was signed in; an empty owner makes
     * allowed() return false, so every screen of this instance stays blank.
     */
    private final String owner;

    NativeVip(MainActivity app) { this.app = app; owner = app.user == null ? "" : app.user.optString("id"); }
    // Only act while the account that opened this screen is still the signed-in one.
    private boolean allowed() { return !owner.isEmpty() && app.user != null && owner.equals(app.user.optString("id")); }
    /**
     * Leaves through the home screen and then reopens the account screen.
     */
    private void back() { app.home(); new NativeAccount(app).show(); }

    /**
     * Two equal-width tabs share one row; the flag decides which button gets true as its second
     * argument to mark it as the current tab.
     */
    private void tabs(boolean history) {
        LinearLayout row = new LinearLayout(app); app.body.addView(row);
        row.addView(app.button("会员权益", !history, this::show), new LinearLayout.LayoutParams(0, app.dp(48), 1));
        row.addView(app.button("充值记录", history, () -> orders(0)), new LinearLayout.LayoutParams(0, app.dp(48), 1));
    }
    /**
     * Full-width, wrap-height white card with a 16dp gap above it, already attached to the body
     * and returned so callers can fill it.
     */
    private LinearLayout card() {
        LinearLayout box = new LinearLayout(app); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(app.dp(18), app.dp(14), app.dp(18), app.dp(16));
        box.setBackground(app.bg(0xffffffff));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = app.dp(16);
        app.body.addView(box, params); return box;
    }
    private void header(LinearLayout box, String title) {
        TextView view = app.text(title, 20, 0xff183e32); view.setTypeface(null, android.graphics.Typeface.BOLD); box.addView(view);
    }

    void show() {
        if (!allowed()) return;
        app.shell("青叶 VIP", this::back); tabs(false);
        // The result is cast straight to JSONObject and passed to overview on completion.
        app.task(() -> app.api.request("/vip", "GET", null), result -> overview((JSONObject) result));
    }
    void overview(JSONObject data) {
        LinearLayout box = card(); header(box, "让协作与连接，更进一步");
        box.addView(app.text("10 USDT／月", 30, 0xff22705b));
        box.addView(app.text("音视频会议 · 共享屏幕与聊天\n同账号设备异地组网\nAI 助手 · 记账机器人 · VPN 管理", 15, 0xff476456));
        String expiry = data.optString("expiresAt");
        // The administrator check comes first: a response with both administrator and active true
        // shows the administrator text, and the expiry date appears only for active
        // non-administrators.
        box.addView(app.text(data.optBoolean("administrator") ? "管理员默认拥有全部功能权限，无需充值。" : data.optBoolean("active") ? "VIP 有效至 " + NoteText.date(expiry) + "\n续费从现有到期日顺延一个月。" : "审核通过后开通一个月，已开通用户可续期。", 14, 0xff476456));
        if (!data.optBoolean("administrator")) {
            JSONObject payment = data.optJSONObject("payment");
            LinearLayout pay = card(); header(pay, "充值与开通");
            // The submit button appears only when payment is present, enabled, and has a non-blank
            // address; an address of only spaces gets the closed message instead.
            if (!(payment != null && payment.optBoolean("enabled") && !payment.optString("address").trim().isEmpty())) {
                pay.addView(app.text("管理员尚未开放收款，请稍后再试。", 15, 0xff586f65));
            } else {
                pay.addView(app.text("收款网络：" + payment.optString("network") + "\n请核对网络与地址，转账完成后提交交易哈希。", 14, 0xff476456));
                pay.addView(app.iconButton(data.optBoolean("active") ? "提交续费凭证" : "查看地址并提交凭证", NativeIcon.LOCK, true, () -> payment(payment)));
            }
        }
        app.body.addView(app.text("单独授权的功能继续按账号权限开放。提交凭证不会自动开通会员，需管理员核对到账。", 13, 0xff586f65));
    }
    void payment(JSONObject payment) {
        if (!allowed()) return;
        // Back goes to show, which fetches /vip again rather than reusing the data this form was
        // opened with.
        app.shell("提交充值凭证", this::show); LinearLayout box = card(); header(box, "10 USDT · 开通或续期一个月");
        box.addView(app.text("收款网络：" + payment.optString("network"), 16, 0xff183e32));
        TextView address = app.text(payment.optString("address"), 15, 0xff183e32); address.setTextIsSelectable(true); box.addView(address);
        box.addView(app.iconButton("复制收款地址", NativeIcon.ATTACHMENT, false, () -> {
            // Copies the raw address string, the same text shown in the selectable view above.
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("USDT 收款地址", payment.optString("address")));
            app.message("收款地址已复制，请核对收款网络");
        }));
        if (!payment.optString("instructions").isEmpty()) box.addView(app.text(payment.optString("instructions"), 14, 0xff586f65));
        app.body.addView(app.text("请使用上述网络支付 10 USDT，再提交交易哈希（TxID）。本页面不执行转账。勿填写钱包私钥或助记词。", 14, 0xff586f65));
        EditText txField = app.field("交易哈希（TxID）", "", true);
        EditText noteField = app.field("备注（可选）", "", true);
        txField.setContentDescription("交易哈希（TxID）");
        noteField.setContentDescription("充值备注");
        // With saving disabled, the framework does not restore the typed hash or note when the
        // view state is rebuilt.
        txField.setSaveEnabled(false);
        noteField.setSaveEnabled(false);
        // These limits match inputError: 128 is the upper bound of the hash pattern and 500 is the
        // note limit.
        txField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        noteField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        txField.setMinLines(2); noteField.setMinLines(3);
        Button submit = app.iconButton("提交审核", NativeIcon.SYNC, true, () -> confirm(payment, txField, noteField));
        app.body.addView(submit);
    }
    /**
     * Returns an empty string when the input is valid, or else the message to show. The hash is
     * trimmed and must be 32 to 128 ASCII letters or digits: 64 hex characters pass, while 31
     * characters or any hyphen fail. A null note passes, 500 characters pass, and 501 fail.
     */
    static String inputError(String txId, String note) {
        if (txId == null || !txId.trim().matches("[A-Za-z0-9]{32,128}")) return "请填写32–128位字母或数字的交易哈希";
        if (note != null && note.length() > 500) return "备注最多500字";
        return "";
    }
    private void confirm(JSONObject paymentSnapshot, EditText txField, EditText noteField) {
        // Only the hash is trimmed; the note is validated and sent exactly as typed.
        String txId = txField.getText().toString().trim(), note = noteField.getText().toString();
        String error = inputError(txId, note); if (!error.isEmpty()) { txField.setError(error); txField.requestFocus(); return; }
        txField.setError(null); txField.clearFocus();
        // Validation errors show first. After that, a changed account or a task already running
        // makes the tap return silently.
        if (!allowed() || app.working()) return;
        new AlertDialog.Builder(app).setTitle("确认提交充值凭证？")
            .setMessage("收款网络：" + paymentSnapshot.optString("network") + "\n金额：10 USDT\n交易哈希：" + txId + "\n\n请确认转账已经完成。管理员核对到账后开通或续期一个月。")
            .setNegativeButton("继续核对", null)
            .setPositiveButton("确认提交", (dialog, which) -> {
                // Checked again because the dialog may be confirmed after the signed-in account
                // has changed.
                if (!allowed()) return;
                app.task(() -> app.api.request("/vip/orders", "POST", MainActivity.obj("txId", txId, "note", note)), result -> {
                    // The fields are cleared only on success, so a failed request leaves the input
                    // in place for another try.
                    txField.setText(""); noteField.setText(""); app.message("凭证已提交，请等待管理员核对"); orders(0);
                });
            }).show();
    }
    void orders(int page) {
        if (!allowed()) return;
        app.shell("我的充值记录", this::back); tabs(true);
        // A negative page is requested as page 0, but history still receives the page value as
        // given.
        app.task(() -> app.api.request("/vip/orders?page=" + Math.max(0, page), "GET", null), result -> history((JSONObject) result, page));
    }
    void history(JSONObject data, int page) {
        JSONArray rows = data.optJSONArray("content");
        // A missing or empty content array gives a single placeholder card, and entries that are
        // not objects are skipped.
        if (rows == null || rows.length() == 0) { LinearLayout empty = card(); header(empty, "暂无充值记录"); empty.addView(app.text("提交凭证后，可在这里查看审核结果与会员有效期。", 14, 0xff586f65)); }
        else for (int i = 0; i < rows.length(); i++) {
            JSONObject order = rows.optJSONObject(i); if (order == null) continue;
            LinearLayout box = card(); header(box, order.optString("amount") + " USDT · " + label(order.optString("status")));
            box.addView(app.text(NoteText.date(order.optString("createdAt")) + "\n收款网络：" + order.optString("network"), 14, 0xff586f65));
            TextView tx = app.text("交易哈希：" + order.optString("txId"), 14, 0xff183e32); tx.setTextIsSelectable(true); box.addView(tx);
            if (!order.optString("note").isEmpty()) box.addView(app.text("备注：" + order.optString("note"), 14, 0xff586f65));
            if (!order.optString("reviewNote").isEmpty()) box.addView(app.text("审核说明：" + order.optString("reviewNote"), 14, 0xff476456));
            if (!order.optString("vipExpiresAt").isEmpty()) box.addView(app.text("开通／续期至：" + NoteText.date(order.optString("vipExpiresAt")), 14, 0xff22705b));
        }
        LinearLayout pager = new LinearLayout(app); app.body.addView(pager);
        Button prev = app.button("上一页", false, () -> orders(page - 1)); Button next = app.button("下一页", false, () -> orders(page + 1));
        // Next is enabled only while page + 1 < totalPages: page 1 of 3 gives 2 < 3, so it is
        // enabled; a missing totalPages becomes 0 and disables it.
        prev.setEnabled(page > 0); next.setEnabled(page + 1 < data.optInt("totalPages", 0));
        pager.addView(prev, new LinearLayout.LayoutParams(0, app.dp(48), 1)); pager.addView(next, new LinearLayout.LayoutParams(0, app.dp(48), 1));
        // The total is shown as at least 1, so an empty history reads 1 / 1.
        app.body.addView(app.text("第 " + (page + 1) + " / " + Math.max(1, data.optInt("totalPages", 0)) + " 页", 13, 0xff586f65));
        app.body.addView(app.iconButton("刷新充值记录", NativeIcon.SYNC, false, () -> orders(page)));
    }
    /**
     * Any status other than the three known ones, including the empty string from a missing field,
     * gets the generic refresh label.
     */
    static String label(String status) {
        switch (status) {
            case "PENDING": return "待审核";
            case "APPROVED": return "已通过";
            case "REJECTED": return "已驳回";
            default: return "状态待刷新";
        }
    }
}
