/*
 * Builds the VPN line screen: a live status card, import buttons, a search box with a protocol
 * filter, and a list that merges lines imported on this device with one page of account lines from
 * the server. Device imports live in Vault as one JSON array under a per-user key. Account lines
 * come from the paged assets endpoint. show() rebuilds the screen and loads both sources off the
 * UI thread, then render() filters and draws cards from memory. Choosing a card opens a
 * confirmation, after which connect() stores the profile as pending and either asks the system for
 * VPN consent or starts the service at once.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeVpn {
    /**
     * Request code used when connect() launches the system VPN consent screen.
     */
    static final int REQUEST=4271;

    private final MainActivity activity;
    /**
     * remote holds the content of the current server page and local holds this device's imports;
     * the load callback in show() replaces both.
     */
    private JSONArray remote=new JSONArray(), local=new JSONArray();
    private int page;
    /**
     * query is the trimmed, lowercased search text; protocol is empty for all protocols, otherwise
     * the lowercased spinner label.
     */
    private String query="", protocol="";
    /**
     * Mirrors the server page's last flag and drives the next-page button; it starts true so there
     * is no next page before the first load.
     */
    private boolean last=true;
    /**
     * Stays null until show() creates it, so render() calls made earlier return without drawing.
     */
    private LinearLayout list;

    NativeVpn(MainActivity activity){this.activity=activity;}

    /**
     * The key includes the user id, so each account's imported lines are stored separately.
     */
    private String key(){return "vpn-lines-"+activity.user.optString("id");}
    /**
     * An empty stored value gives an empty array; stored text that is not valid JSON throws to the
     * caller.
     */
    private JSONArray imports()throws Exception{String value=new Vault(activity).get(key());return value.isEmpty()?new JSONArray():new JSONArray(value);}

    /**
     * Adds a white, padded, full-width card with wrap-content height to parent and returns it so
     * callers can fill it.
     */
    private LinearLayout card(LinearLayout parent){
        LinearLayout item=new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(activity.dp(18),activity.dp(14),activity.dp(18),activity.dp(14));
        item.setBackground(activity.bg(0xffffffff));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,activity.dp(8),0,activity.dp(6));
        parent.addView(item,params);
        return item;
    }

    void show(){
        activity.note=null;
        activity.shell("VPN 连接",activity::home);
        activity.primaryNavigation("VPN");
        statusCard(activity,activity.body);
        if(NativeMesh.allowed(activity.user))activity.body.addView(activity.button("异地组网",false,()->new NativeMesh(activity).start()));
        LinearLayout actions=new LinearLayout(activity);
        Button scan=activity.button("扫码导入",true,()->scan(false));
        Button picture=activity.button("图片导入",false,()->scan(true));
        actions.addView(scan,new LinearLayout.LayoutParams(0,activity.dp(52),1));
        LinearLayout.LayoutParams second=new LinearLayout.LayoutParams(0,activity.dp(52),1);
        second.setMargins(activity.dp(10),0,0,0);
        actions.addView(picture,second);
        activity.body.addView(actions);
        Button paste=activity.button("粘贴连接配置",false,this::paste);
        activity.body.addView(paste);
        // These stay disabled until the first load finishes; the load callback enables them again.
        scan.setEnabled(false);picture.setEnabled(false);paste.setEnabled(false);

        // The new search box starts empty, so an earlier search filters nothing any more.
        query="";
        LinearLayout filters=card(activity.body);
        EditText search=new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setHint("搜索当前页和本机线路");
        search.setContentDescription("搜索线路名称、协议或地区");
        search.setMinHeight(activity.dp(48));
        filters.addView(search);
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            // Each keystroke re-filters the arrays already in memory without another request.
            public void onTextChanged(CharSequence value,int start,int before,int count){query=value.toString().trim().toLowerCase(Locale.ROOT);render();}
            public void afterTextChanged(Editable value){}
        });
        Spinner spinner=new Spinner(activity);
        String[] kinds={"全部协议","L2TP","SSR","SS","VMess","VLESS","Trojan","Hysteria2","TUIC","WireGuard"};
        spinner.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,kinds));
        filters.addView(spinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,activity.dp(48)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // Index 0 clears the filter; picking VMess sets protocol to "vmess", which is then
            // compared with each line's lowercased protocol.
            public void onItemSelected(AdapterView<?> parent,View view,int index,long id){protocol=index==0?"":kinds[index].toLowerCase(Locale.ROOT);render();}
            public void onNothingSelected(AdapterView<?> parent){}
        });

        list=new LinearLayout(activity);list.setOrientation(LinearLayout.VERTICAL);activity.body.addView(list);
        // The page request and the Vault read run together in the worker, and both results reach
        // the UI callback as one object with keys remote and local.
        activity.task(()->{Object r=activity.api.request("/vpn/assets?kind=LINE&page="+page,"GET",null);return MainActivity.obj("remote",r,"local",imports());},(Object value)->{
            JSONObject item=(JSONObject)value;JSONObject r=item.getJSONObject("remote");
            // A response without a last flag counts as the final page.
            remote=r.getJSONArray("content");local=item.getJSONArray("local");last=r.optBoolean("last",true);
            scan.setEnabled(true);picture.setEnabled(true);paste.setEnabled(true);render();
        });
    }

    static void statusCard(MainActivity activity,LinearLayout parent){
        LinearLayout panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(18),activity.dp(14),activity.dp(18),activity.dp(14));panel.setBackground(activity.bg(0xffffffff));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.setMargins(0,activity.dp(12),0,activity.dp(10));parent.addView(panel,params);
        panel.addView(activity.text("青叶网络 · 本机连接",13,0xff586f65));
        TextView state=activity.text("",24,0xff183e32);state.setTypeface(null,Typeface.BOLD);state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);panel.addView(state);
        TextView detail=activity.text("",15,0xff38584b);detail.setTag("当前 VPN 线路信息");panel.addView(detail);
        panel.addView(activity.text("设备流量经过所选线路，青叶账号访问保持直连。",13,0xff586f65));
        Button disconnect=activity.button("断开连接",false,()->NotesVpnService.disconnect(activity));panel.addView(disconnect);
        Handler handler=new Handler(Looper.getMainLooper());
        // Polls the static state of NotesVpnService every 750 ms; the texts are only set when they
        // change, so the polite live region does not re-announce the same status.
        Runnable watch=new Runnable(){public void run(){
            String label=NotesVpnService.meshMode?"异地组网 · "+NotesVpnService.state:NotesVpnService.state;
            if(!label.contentEquals(state.getText()))state.setText(label);
            // Line details are hidden in mesh mode and whenever the display text is empty.
            String info=NotesVpnService.meshMode?"":VpnLineInfo.display(NotesVpnService.lineInfo);
            if(!info.contentEquals(detail.getText()))detail.setText(info);
            detail.setVisibility(info.isEmpty()?View.GONE:View.VISIBLE);
            // Disconnecting is offered only while the service reports the connected or connecting
            // state.
            disconnect.setEnabled(NotesVpnService.state.equals("已连接")||NotesVpnService.state.equals("连接中"));
            // Rescheduling stops once the panel is detached; the attach listener starts polling
            // again if it is re-attached.
            if(panel.isAttachedToWindow())handler.postDelayed(this,750);
        }};
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            public void onViewAttachedToWindow(View view){watch.run();}
            public void onViewDetachedFromWindow(View view){handler.removeCallbacks(watch);}
        });
        watch.run();
    }

    /**
     * The picture flag tells VpnQrActivity whether to read from a chosen image rather than the
     * camera; 4272 is the request code for its result.
     */
    private void scan(boolean picture){activity.startActivityForResult(new Intent(activity,VpnQrActivity.class).putExtra("picture",picture),4272);}
    private void paste(){
        // Pasted text is capped at 32768 characters.
        EditText input=new EditText(activity);input.setHint("粘贴分享链接或 WireGuard 配置");input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);input.setMinLines(4);input.setMaxLines(8);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VpnProfile.MAX_CONFIGURATION)});
        new AlertDialog.Builder(activity).setTitle("导入连接配置").setView(input).setNegativeButton("取消",null).setPositiveButton("继续",(dialog,which)->importProfile(input.getText().toString())).show();
    }

    private void render(){
        if(list==null)return;list.removeAllViews();int shown=0;
        // Local imports come before remote lines, so device entries are always listed first;
        // entries that are not JSON objects are skipped.
        for(JSONArray source:new JSONArray[]{local,remote})for(int index=0;index<source.length();index++){
            JSONObject item=source.optJSONObject(index);if(item==null)continue;
            // When there is no protocol field, the tags field is used as the protocol.
            String kind=item.optString("protocol",item.optString("tags")).toLowerCase(Locale.ROOT);
            String probe=(item.optString("name")+" "+kind+" "+item.optString("host")+" "+item.optString("location")).toLowerCase(Locale.ROOT);
            // Both filters must pass; for example, query "tok" with protocol "trojan" keeps a
            // Trojan line whose location contains "Tokyo" and drops a VMess line with that same
            // location.
            if(!query.isEmpty()&&!probe.contains(query))continue;if(!protocol.isEmpty()&&!kind.equals(protocol))continue;shown++;
            LinearLayout card=card(list);
            card.addView(activity.text(kind.toUpperCase(Locale.ROOT)+" · "+(item.optBoolean("local")?"本机导入":"账号同步"),12,0xff586f65));
            TextView name=activity.text(item.optString("name","VPN线路"),18,0xff183e32);name.setTypeface(null,Typeface.BOLD);card.addView(name);
            // Location is preferred and host is the fallback; the line is left out when both are
            // empty.
            String meta=item.optString("location",item.optString("host"));if(!meta.isEmpty())card.addView(activity.text(meta,13,0xff586f65));
            Button open=activity.button("连接此线路",true,()->choose(item));open.setContentDescription("连接线路："+item.optString("name"));card.addView(open);
        }
        if(shown==0)list.addView(activity.text("暂无匹配线路。可以扫码、选择图片或粘贴配置导入。",15,0xff586f65));
        // Paging changes page and calls show(), which rebuilds the screen and fetches that page
        // again.
        LinearLayout nav=new LinearLayout(activity);Button previous=activity.button("上一页",false,()->{page--;show();});Button next=activity.button("下一页",false,()->{page++;show();});
        previous.setEnabled(page>0);next.setEnabled(!last);nav.addView(previous,new LinearLayout.LayoutParams(0,activity.dp(48),1));nav.addView(next,new LinearLayout.LayoutParams(0,activity.dp(48),1));list.addView(nav);
        list.addView(activity.text("系统线路第 "+(page+1)+" 页 · 本机配置按青叶账号独立加密保存",12,0xff586f65));
    }

    /**
     * Gives the protocol, then the server host, then the port only when it is positive; port 443
     * adds a third line, while a missing port or 0 leaves two.
     */
    static String summary(String content)throws Exception{JSONObject item=VpnLineInfo.safe(content,new JSONObject());return item.getString("protocol")+"\n服务器："+item.getString("host")+(item.optInt("port")>0?"\n端口："+item.optInt("port"):"");}

    void importProfile(String content){
        try{
            // Validation and the summary run before any request; if either throws, the outer catch
            // shows the invalid-configuration message.
            content=content.trim();VpnProfile.validate(content);final String valid=content;String preview=summary(content);
            // The name dialog opens only in this request's success callback.
            activity.task(()->activity.api.request("/vpn/assets?kind=LINE&page=0","GET",null),(Object ignored)->{
                EditText name=new EditText(activity);name.setSingleLine(true);name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});name.setText("导入的 "+VpnProfile.protocol(valid).toUpperCase(Locale.ROOT)+" 线路");
                new AlertDialog.Builder(activity).setTitle("确认导入线路").setMessage(preview+"\n\n仅保存在当前账号的本机加密存储，确认后仍需主动连接。").setView(name).setNegativeButton("取消",null).setPositiveButton("保存线路",(dialog,which)->{
                    try{
                        String label=name.getText().toString().trim();if(label.isEmpty()){activity.message("线路名称不能为空");return;}
                        JSONArray saved=imports();
                        // Duplicates are found by exact match on the trimmed content; the screen
                        // then refreshes without saving.
                        for(int i=0;i<saved.length();i++)if(valid.equals(saved.getJSONObject(i).optString("content"))){activity.message("该线路已经导入");show();return;}
                        // At most 100 imports are kept per account; at the limit the save is
                        // refused.
                        if(saved.length()>=100){activity.message("本机最多保存100条导入线路，请先删除不用的线路");return;}
                        // local true makes render() label the entry as a device import and lets
                        // choose() skip the server fetch; the random id is what deletion matches
                        // on.
                        saved.put(MainActivity.obj("id",UUID.randomUUID().toString(),"name",label,"content",valid,"protocol",VpnProfile.protocol(valid),"local",true));
                        new Vault(activity).put(key(),saved.toString());activity.message("线路已导入，尚未连接");show();
                    }catch(Exception exception){activity.message("无法保存加密配置，请重试");}
                }).show();
            });
        }catch(Exception exception){activity.message("不是有效的受支持VPN配置，请检查链接格式和证书。");}
    }

    void choose(JSONObject option){
        activity.task(()->{
            activity.api.request("/vpn/assets?kind=LINE&page=0","GET",null);
            // Local entries already carry their content, while account lines are fetched one by
            // one by id.
            JSONObject line=option.optBoolean("local")?option:(JSONObject)activity.api.request("/vpn/assets/"+option.getString("id"),"GET",null);
            return line.getString("content");
        },(Object value)->{
            // Content is validated again on the UI thread, so an invalid server line never reaches
            // the connect button.
            String content=value.toString().trim();VpnProfile.validate(content);
            AlertDialog.Builder dialog=new AlertDialog.Builder(activity).setTitle(option.optString("name")).setMessage(summary(content)+"\n\n连接后设备流量经过此服务器，可随时断开；青叶账号访问保持直连。").setNegativeButton("取消",null).setPositiveButton("连接",(d,w)->{connect(content,option);show();});
            // Only device imports get the delete option, and deleting asks for a second
            // confirmation.
            if(option.optBoolean("local"))dialog.setNeutralButton("删除本机线路",(d,w)->new AlertDialog.Builder(activity).setTitle("删除此本机线路？").setMessage("不会删除账号中的服务器和线路。").setNegativeButton("取消",null).setPositiveButton("删除",(x,y)->{
                // Deletion rewrites the stored array without the entry whose id matches, then
                // refreshes the screen.
                try{JSONArray old=imports(),next=new JSONArray();for(int i=0;i<old.length();i++)if(!old.getJSONObject(i).optString("id").equals(option.optString("id")))next.put(old.getJSONObject(i));new Vault(activity).put(key(),next.toString());show();}catch(Exception exception){activity.message("删除失败，请重试");}
            }).show());
            dialog.show();
        });
    }

    private void connect(String content){connect(content,new JSONObject());}

    private void connect(String content,JSONObject option){
        // Refuses while a line is connected, connecting or disconnecting, so only one connection
        // is started at a time.
        if(NotesVpnService.state.equals("已连接")||NotesVpnService.state.equals("连接中")||NotesVpnService.state.equals("正在断开")){activity.message("请先断开当前线路");return;}
        // The profile and its sanitized info are saved as pending before consent. prepare returns
        // null when consent was already given, so the service starts at once; otherwise the result
        // comes back under REQUEST. Any failure clears the pending entries.
        try{Vault vault=new Vault(activity);vault.put("vpn-pending",content);vault.put("vpn-pending-info",VpnLineInfo.safe(content,option).toString());Intent intent=VpnService.prepare(activity);if(intent==null)approved(activity);else activity.startActivityForResult(intent,REQUEST);}catch(Exception exception){cancelPending(activity);activity.message("无法启动 VPN，请重试");}
    }
    /**
     * Clears both pending entries and ignores any storage error.
     */
    static void cancelPending(Activity activity){try{Vault vault=new Vault(activity);vault.put("vpn-pending",null);vault.put("vpn-pending-info",null);}catch(Exception ignored){}}
    /**
     * Starts NotesVpnService as a foreground service; by then connect() has already written the
     * pending entries to Vault.
     */
    static void approved(Activity activity){activity.startForegroundService(new Intent(activity,NotesVpnService.class));}
}
