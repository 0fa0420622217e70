/*
 * Runs the AI assistant screen for the note that is open when the object is built. show checks
 * access and note state, fetches /ai/status, and passes it to form. form builds the action
 * buttons, an instruction field, a consent box and a generate button. generate posts the chosen
 * action and instruction, result renders the reply with copy and insert buttons, and insert
 * appends the reply after confirming the server copy is unchanged. The selected action, the status
 * settings and the widgets persist between these steps, so form must run before generate does
 * anything.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeAi {
    /**
     * ACTIONS and LABELS are parallel by index: the button at index i shows LABELS[i] and sends
     * ACTIONS[i]. Both arrays must keep the same length and order.
     */
    static final String[] ACTIONS = {"summary", "polish", "continue", "translate", "todos", "title", "ask"};
    static final String[] LABELS = {"总结摘要", "润色文字", "继续写作", "翻译", "提取待办", "生成标题", "笔记问答"};
    private final MainActivity app;
    /**
     * Captured once from activity.note in the constructor. Later checks compare this snapshot's id
     * and version against the server and against app.note.
     */
    private final JSONObject target;
    private JSONObject settings;
    private String action = "summary";
    private EditText prompt;
    private CheckBox consent;
    private LinearLayout results;
    private Button generate;
    /**
     * Blocks inserting the same result twice; it is cleared each time a new result is shown.
     */
    private boolean inserted;

    NativeAi(MainActivity activity) {
        app = activity;
        target = activity.note;
    }

    /**
     * A null user is refused; any one of vipActive, aiAssistantEnabled or the admin role is
     * enough.
     */
    static boolean allowed(JSONObject user) {
        return user != null && (user.optBoolean("vipActive") || user.optBoolean("aiAssistantEnabled")
                || "admin".equals(user.optString("role")));
    }

    void show() {
        if (!allowed(app.user)) {
            app.message("AI 助手需 VIP 或管理员单独授权");
            return;
        }
        if (target == null || target.optBoolean("deleted")) {
            app.message("请先打开正常笔记");
            return;
        }
        app.shell("AI 助手", app::detail);
        app.body.addView(app.text("与当前笔记一起思考", 23, 0xff183e32));
        app.body.addView(app.text(NoteText.title(target.optString("title")), 15, 0xff586f65));
        app.body.addView(app.text("选择处理方式，确认后才会把当前笔记文字发给已配置的 AI 服务。", 13, 0xff586f65));
        // The form is built only after the status arrives, so prompt, consent and generate stay
        // null until then; generate returns early while consent is null.
        app.task(() -> app.api.request("/ai/status", "GET", null), (Object value) -> {
            form((JSONObject) value);
        });
    }

    private void form(JSONObject status) {
        // Kept so generate can send back the routingVersion the status reported.
        settings = status;
        // Without configuration no controls are added, so nothing can be generated.
        if (!status.optBoolean("configured")) {
            app.body.addView(app.text("AI 尚未启用，请联系管理员配置。", 16, 0xffa34637));
            return;
        }
        app.body.addView(app.text("服务："+status.optString("provider")+" · "+status.optString("model"),12,0xff586f65));
        // Action buttons are laid out two per row.
        for (int index=0;index<ACTIONS.length;index+=2) {
            LinearLayout row=new LinearLayout(app); app.body.addView(row);
            // With seven actions, rows start at 0, 2, 4 and 6. The last row stops at min(8, 7) = 7
            // and holds one button.
            for (int item=index;item<Math.min(index+2,ACTIONS.length);item++){
                String value=ACTIONS[item];
                Button button=app.button(LABELS[item],false,()->{
                    // The handler scans every LinearLayout child of body and restyles only tagged
                    // buttons. The tag set below marks the action buttons, so only the button
                    // whose tag equals the new action is highlighted.
                    action=value; for(int childIndex=0; childIndex<app.body.getChildCount(); childIndex++) {
                        View rowView=app.body.getChildAt(childIndex); if(!(rowView instanceof LinearLayout)) continue;
                        for(int buttonIndex=0; buttonIndex<((LinearLayout)rowView).getChildCount(); buttonIndex++){
                            View child=((LinearLayout)rowView).getChildAt(buttonIndex);
                            if(child instanceof Button && child.getTag()!=null){
                                boolean selected=value.equals(child.getTag()); child.setSelected(selected);
                                child.setBackground(app.bg(selected?0xffe4efe8:0xffffffff));
                            }
                        }
                    } prompt.setHint(value.equals("ask")?"请输入要询问的问题":"补充要求（可选）");});
                // The first action starts selected, matching the initial action value "summary".
                button.setTag(value); button.setSelected(item==0); button.setBackground(app.bg(item==0?0xffe4efe8:0xffffffff));
                row.addView(button,new LinearLayout.LayoutParams(0,app.dp(52),1));
            }
        }
        prompt=app.field("补充要求（可选）","",true); prompt.setContentDescription("AI 补充要求"); prompt.setMinLines(3);
        // Caps the instruction at 1500 characters.
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        // When autoFallback is on, the consent text also lists the providers array, so agreement
        // covers the fallback channels too.
        consent=new CheckBox(app); consent.setText("我同意将当前笔记文字发送给上述 AI 服务"+(status.optBoolean("autoFallback")?"及备用通道："+status.optJSONArray("providers"):""));
        consent.setTextColor(0xff586f65); consent.setTextSize(13); consent.setMinHeight(app.dp(52)); app.body.addView(consent);
        // Generate starts disabled and then follows the consent checkbox.
        generate=app.iconButton("生成结果",NativeIcon.SPARKLE,true,this::generate); generate.setEnabled(false); consent.setOnCheckedChangeListener((CompoundButton button,boolean checked)->generate.setEnabled(checked)); app.body.addView(generate);
        results=new LinearLayout(app); results.setOrientation(LinearLayout.VERTICAL); app.body.addView(results); app.body.addView(app.text("AI 结果仅供参考，请核对后使用。不会自动覆盖笔记。",12,0xff586f65));
    }

    void generate() {
        if (consent==null||!consent.isChecked()) return;
        // The ask action requires a question; other actions accept an empty instruction.
        if (action.equals("ask")&&prompt.getText().toString().trim().isEmpty()){prompt.setError("请输入问题"); return;}
        // The action is copied so a later button tap cannot change what this request sends. The
        // button is disabled against duplicate requests, and the third task callback re-enables it
        // only if consent is still checked.
        String selected=action; String text=prompt.getText().toString(); generate.setEnabled(false);
        app.task(()->app.api.request("/ai/generate","POST", MainActivity.obj("noteId",target.getString("id"),"action",selected,"instruction",text,"consent",true,"routingVersion",settings.optString("routingVersion"))),
                (Object value)->result((JSONObject) value),()->generate.setEnabled(consent.isChecked()));
    }

    void result(JSONObject message) {
        // A reply whose noteId differs from the target is rejected without touching the results
        // area.
        if (!target.optString("id").equals(message.optString("noteId"))) { app.message("AI 结果与当前笔记不匹配"); return; }
        inserted=false; results.removeAllViews(); results.addView(app.text("生成结果",20,0xff183e32));
        results.addView(app.text(message.optString("provider")+" · "+message.optString("model")+(message.optBoolean("fallback")?" · 已切换备用通道":""),12,0xff586f65));
        String output=message.optString("text"); TextView text=app.text(output,16,0xff183e32); text.setTextIsSelectable(true); results.addView(text);
        results.addView(app.button("复制结果",false,()->{((ClipboardManager)app.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("AI 结果",output)); app.message("已复制");}));
        // Insert is enabled only if NativeNoteActions reports the note editable; insert checks
        // this again on tap.
        Button insert=app.button("插入笔记末尾",true,()->insert(output)); insert.setEnabled(new NativeNoteActions(app).editable()); results.addView(insert);
    }

    void insert(String output) {
        // Ignores the tap if the result was already inserted, the note is not editable, or the app
        // has since moved to another note.
        if (inserted || !new NativeNoteActions(app).editable() || app.note==null || !target.optString("id").equals(app.note.optString("id"))) return;
        // Confirming runs the fetch, the version check and the PUT through app.task. On success it
        // sets inserted, accepts the returned note and reopens the detail screen.
        new AlertDialog.Builder(app).setTitle("插入 AI 结果？").setMessage("将追加到笔记末尾并同步。原内容会保留；如果笔记已被修改，请重新生成。")
                .setNegativeButton("取消",null).setPositiveButton("确认插入",(DialogInterface dialog,int which)->app.task(()->{
                    // Fetches the note fresh, so the version check and the appended content use
                    // the server copy rather than the snapshot.
                    JSONObject current=(JSONObject) app.api.request("/notes/"+target.getString("id"),"GET",null);
                    // Refuse to append if the note changed since the result was generated.
                    if(current.optLong("version")!=target.optLong("version")) throw new IllegalArgumentException("笔记已变化，请重新打开 AI 助手");
                    JSONObject payload=app.payload(current);
                    boolean markdown="markdown".equals(current.optString("contentFormat"));
                    // Markdown notes get the output after a blank line, e.g. "A" becomes
                    // "A\n\nOUT". Other notes get "<hr>" followed by the output converted with
                    // NoteText.html. delta is cleared in the same payload.
                    payload.put(markdown?"markdown":"html",(markdown?current.optString("markdown")+"\n\n":current.optString("html")+"<hr>")+(markdown?output:NoteText.html(output))).put("delta","");
                    return app.api.request("/notes/"+target.getString("id"),"PUT",payload);
                },(Object value)->{ inserted=true; app.acceptNote((JSONObject) value); app.message("AI 结果已插入并同步"); app.detail(); })).show();
    }
}
