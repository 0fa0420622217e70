/*
 * Builds the admin console screens on top of the host activity: a tab spinner chooses between an
 * overview, user, note, audit-log and settings view, and each choice rebuilds the whole page
 * through show. For list tabs, show assembles a query path from the tab, page, search text and
 * stored filters, runs the request through app.task, and renders each returned item into a card
 * with a per-tab renderer. Filter state lives in fields of this instance, so it survives the
 * repeated show calls. Every write action checks allowed first, and most of them confirm through a
 * dialog before sending.
 */
package com.welsaro.notes.nativeapp;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The four filter fields start empty or at a default and keep their values across show calls,
 * because every rebuild reuses this instance. allowed is true only when the logged-in user object
 * has role exactly "admin"; a null user is refused.
 */
final class NativeAdmin { private static final String[] TABS={"数据概览","用户管理","笔记管理","操作日志","VPN 数据","服务设置"}; private static final String[] KEYS={"overview","users","notes","audit","assets","settings"}; private final MainActivity app; private String assetKind="SERVER",assetUser="",auditFrom="",auditTo=""; NativeAdmin(MainActivity a){app=a;} boolean allowed(){return app.user!=null&&"admin".equals(app.user.optString("role"));}
/**
 * The spinner listener calls show only when the chosen key differs from the current tab. The
 * initial setSelection also fires onItemSelected, and without this guard it would rebuild the page
 * in an endless loop. An unknown tab leaves the selection at 0, so that first callback switches to
 * "overview".
 */
void show(String tab,int page,String q){if(tab.equals("assets")&&allowed()){new NativeVpnAssets(app,true).show();return;} if(!allowed()){app.message("仅管理员可访问管理后台");app.home();return;} app.shell("青叶控制台",app::home); Spinner spin=new Spinner(app);spin.setContentDescription("后台管理栏目");spin.setAdapter(new ArrayAdapter<>(app,android.R.layout.simple_spinner_dropdown_item,TABS));int at=0;for(int i=0;i<KEYS.length;i++)if(KEYS[i].equals(tab))at=i;spin.setSelection(at);app.body.addView(spin,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,app.dp(52)));spin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,android.view.View v,int i,long id){if(!KEYS[i].equals(tab))show(KEYS[i],0,"");}public void onNothingSelected(android.widget.AdapterView<?>p){}});app.body.addView(app.text("管理员空间 · 操作留痕，权限可控",13,0xFF586F65));
// The settings tab renders only its group cards and returns before any list request is built.
if(tab.equals("settings")){settings();return;} if(tab.equals("assets")){LinearLayout kinds=new LinearLayout(app);app.body.addView(kinds);String[]names={"服务器","VPN线路","脚本库"};String[]vals={"SERVER","LINE","SCRIPT"};for(int i=0;i<3;i++){String v=vals[i];kinds.addView(app.button(names[i],assetKind.equals(v),()->{assetKind=v;show(tab,0,q);}),new LinearLayout.LayoutParams(0,app.dp(48),1));}EditText userFilter=app.field("用户账号或昵称",assetUser,false);userFilter.setContentDescription("VPN用户筛选");userFilter.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){assetUser=s.toString().trim();}public void afterTextChanged(android.text.Editable e){}});}
// Dates are stored as ISO yyyy-MM-dd strings, so the plain compareTo gives chronological order and
// can reject a start later than the end. Searching always restarts at page 0. Clearing resets both
// dates and the query text.
if(tab.equals("users"))app.body.addView(app.iconButton("创建账号",NativeIcon.PLUS,true,this::createUser));if(tab.equals("users")||tab.equals("notes")||tab.equals("assets")||tab.equals("audit")){EditText search=app.field(tab.equals("audit")?"搜索操作者、操作、IP或详细记录":tab.equals("users")?"搜索账号或昵称":"搜索名称、备注或账号",q,false);search.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(200)});search.setContentDescription("后台搜索条件");if(tab.equals("audit")){search.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(200)});auditDates();}app.body.addView(app.iconButton("搜索",0,true,()->{if(tab.equals("audit")&&!auditFrom.isEmpty()&&!auditTo.isEmpty()&&auditFrom.compareTo(auditTo)>0){app.message("开始日期不能晚于结束日期");return;}show(tab,0,search.getText().toString().trim());}));if(tab.equals("audit")){app.body.addView(app.button("清除筛选",false,()->{auditFrom=auditTo="";show(tab,0,"");}));}}
// The results container is added before the request, so asynchronous results land below the
// filters in the right place.
LinearLayout out=new LinearLayout(app);out.setOrientation(LinearLayout.VERTICAL);app.body.addView(out);
boolean isAssets=tab.equals("assets");
// With tab "users", page 2 and query "a b", the path becomes /admin/users?page=2&size=12&q=a+b,
// because URLEncoder turns spaces into "+". Overview sends /admin/overview with no query. Audit
// appends &from and &to only when those dates are set. The list is read from "content", or else
// from "items". Next is disabled when the response says "last". Otherwise it is disabled when
// page+1 reaches the total; with no totalPages, a short page of 5 on page 0 gives a total of 1 and
// disables it.
String path=(isAssets?"/admin/vpn/assets?kind="+assetKind+"&user="+encode(assetUser)+"&page="+page+"&q="+encode(q):"/admin/"+tab+(tab.equals("overview")?"":"?page="+page+"&size=12&q="+encode(q)))+(tab.equals("audit")?(auditFrom.isEmpty()?"":"&from="+auditFrom)+(auditTo.isEmpty()?"":"&to="+auditTo):"");app.task(()->app.api.request(path,"GET",null),res->{JSONObject r=(JSONObject)res;if(tab.equals("overview")){overview(out,r);return;}out.addView(app.text("共 "+r.optLong("totalElements")+" 条记录",13,0xFF586F65));JSONArray a=r.optJSONArray("content");if(a==null)a=r.optJSONArray("items");if(a==null)throw new IllegalArgumentException("列表格式异常");if(a.length()==0)out.addView(app.text("暂无符合条件的记录",16,0xFF586F65));for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);LinearLayout x=card(out);if(tab.equals("users"))user(x,o);else if(tab.equals("notes"))note(x,o);else if(tab.equals("audit"))audit(x,o);else asset(x,o);}LinearLayout nav=new LinearLayout(app);out.addView(nav);Button prev=app.button("上一页",false,()->show(tab,page-1,q)),next=app.button("下一页",false,()->show(tab,page+1,q));prev.setEnabled(page>0);/* without totalPages, a full page suggests another one follows */int total=r.optInt("totalPages",page+(a.length()==12?2:1));next.setEnabled(!r.optBoolean("last",page+1>=total));nav.addView(prev,new LinearLayout.LayoutParams(0,app.dp(48),1));TextView pageText=app.text((page+1)+" / "+Math.max(1,total),13,0xFF586F65);pageText.setGravity(Gravity.CENTER);nav.addView(pageText,new LinearLayout.LayoutParams(app.dp(72),app.dp(48)));nav.addView(next,new LinearLayout.LayoutParams(0,app.dp(48),1));});}
/**
 * Each card captures its own index in group, because the loop variable cannot be used inside the
 * lambda. That index then selects the matching branch in settingsGroup.
 */
private void settings(){String[] groups={"账号与权益","AI 与邮件","机器人与网络"};String[] summaries={"管理用户、VIP 收款与充值凭证","模型通道、发信服务与代理池","机器人提醒、记账、iKuai 与公共脚本"};for(int index=0;index<3;index++){LinearLayout card=card(app.body);heading(card,groups[index]);card.addView(app.text(summaries[index],14,0xFF586F65));int group=index;int icon=index==0?NativeIcon.LOCK:index==1?NativeIcon.SPARKLE:NativeIcon.NETWORK;card.addView(app.iconButton("进入"+groups[index],icon,false,()->settingsGroup(group)));}}
/**
 * group must be 0, 1 or 2 to index titles. Any value other than 0 or 1 falls into the
 * robot-and-network branch. Back returns to the settings tab at page 0.
 */
void settingsGroup(int group){if(!allowed())return;String[] titles={"账号与权益","AI 与邮件","机器人与网络"};app.shell(titles[group],()->show("settings",0,""));app.body.addView(app.text("选择需要调整的服务，配置独立打开；保存前请核对修改。",14,0xFF586F65));if(group==0){entry("用户管理",NativeIcon.LOCK,()->show("users",0,""));entry("VIP 收款配置",NativeIcon.LOCK,()->new NativeAdminSettings(app).show("vip"));entry("充值审核",NativeIcon.HISTORY,()->new NativeAdminSettings(app).orders(0));}else if(group==1){entry("AI 服务",NativeIcon.SPARKLE,()->new NativeServiceSettings(app).show(true));entry("邮箱注册",NativeIcon.BOT,()->new NativeServiceSettings(app).show(false));entry("AI 代理池",NativeIcon.NETWORK,()->new NativeProxyPool(app).show());}else{entry("青叶机器人",NativeIcon.BOT,()->new NativeAdminSettings(app).show("bot"));entry("私聊提醒规则",NativeIcon.CALENDAR,()->new NativeAdminSettings(app).show("reminders"));entry("Telegram 记账管理",NativeIcon.TASK,()->new NativeLedger(app,true).show());entry("iKuai 用户管理",NativeIcon.NETWORK,()->new NativeIkuai(app,true).show());entry("公共脚本库维护",NativeIcon.ATTACHMENT,()->new NativeVpnAssets(app,true).publicScripts());}}
/**
 * With no date chosen yet, the picker opens on today in Asia/Shanghai, matching the Beijing-time
 * note. The picker's months are zero-based, which is why it passes getMonthValue()-1 and reads
 * back m+1. Years outside 2000–2100 are refused before either field changes. The chosen date
 * updates only the stored field and the button text; it takes effect on the next search.
 */
private void entry(String label,int icon,Runnable action){app.body.addView(app.iconButton(label,icon,false,action));}private void auditDates(){LinearLayout d=new LinearLayout(app);app.body.addView(d);Button from=app.iconButton(auditFrom.isEmpty()?"开始日期（含）":auditFrom,NativeIcon.CALENDAR,false,null),to=app.iconButton(auditTo.isEmpty()?"结束日期（含）":auditTo,NativeIcon.CALENDAR,false,null);from.setContentDescription("日志开始日期");to.setContentDescription("日志结束日期");d.addView(from,new LinearLayout.LayoutParams(0,app.dp(56),1));LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,app.dp(56),1);tp.setMargins(app.dp(8),0,0,0);d.addView(to,tp);from.setOnClickListener(v->auditDate(true,from));to.setOnClickListener(v->auditDate(false,to));app.body.addView(app.text("北京时间，包含所选开始与结束日期。",12,0xFF586F65));}private void auditDate(boolean start,Button b){java.time.LocalDate current=(start?auditFrom:auditTo).isEmpty()?java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")):java.time.LocalDate.parse(start?auditFrom:auditTo);new android.app.DatePickerDialog(app,(x,y,m,day)->{if(y<2000||y>2100){app.message("请选择2000–2100年");return;}String v=java.time.LocalDate.of(y,m+1,day).toString();if(start)auditFrom=v;else auditTo=v;b.setText(v);},current.getYear(),current.getMonthValue()-1,current.getDayOfMonth()).show();}
/**
 * encode turns the checked encoding exception into an unchecked one, so callers can build paths
 * inline. card adds a white, padded, full-width block to the given parent and returns it, ready
 * for the caller to fill.
 */
private static String encode(String v){try{return java.net.URLEncoder.encode(v,"UTF-8");}catch(Exception e){throw new IllegalArgumentException(e);}} private LinearLayout card(LinearLayout p){LinearLayout c=new LinearLayout(app);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(app.dp(16),app.dp(12),app.dp(16),app.dp(12));c.setBackground(app.bg(0xFFFFFFFF));LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);l.setMargins(0,app.dp(10),0,app.dp(4));p.addView(c,l);return c;} private void heading(LinearLayout p,String s){TextView t=app.text(s,18,0xFF183E32);t.setTypeface(null,Typeface.BOLD);p.addView(t);}
/**
 * Six stats are laid out two per row: an even index starts a new row, and the margins leave a 4dp
 * gap on the inner side of each column. Storage is bytes divided by 1048576 with one decimal, so
 * 5242880 shows "5.0 MB". Locale.ROOT keeps the decimal point a dot. The activity rows are skipped
 * entirely when the array is absent, and null entries inside it are skipped too.
 */
private void overview(LinearLayout out,JSONObject s){String[] labels={"注册用户","可用账号","空间笔记","回收站","附件数量","附件存储"};String[] keys={"users","activeUsers","notes","trash","attachments","storageBytes"};LinearLayout row=null;LinearLayout statsGroup=new LinearLayout(app);statsGroup.setOrientation(LinearLayout.VERTICAL);statsGroup.setTag("后台概览统计");out.addView(statsGroup);for(int i=0;i<labels.length;i++){if(i%2==0){row=new LinearLayout(app);statsGroup.addView(row);}LinearLayout column=new LinearLayout(app);column.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);cp.setMargins(i%2==0?0:app.dp(4),0,i%2==0?app.dp(4):0,0);row.addView(column,cp);LinearLayout c=card(column);heading(c,labels[i]);String value=i==5?String.format(java.util.Locale.ROOT,"%.1f MB",s.optLong(keys[i])/1048576.0):String.valueOf(s.optLong(keys[i]));TextView v=app.text(value,24,0xFF22705B);v.setContentDescription(labels[i]+"："+value);c.addView(v);}JSONArray a=s.optJSONArray("activity");if(a!=null){LinearLayout trend=card(out);heading(trend,"最近七天");trend.addView(app.text("日期 · 新笔记 / 新用户",12,0xFF586F65));for(int i=0;i<a.length();i++){JSONObject day=a.optJSONObject(i);if(day!=null)trend.addView(app.text(day.optString("date")+" · "+day.optLong("notes")+" / "+day.optLong("users"),14,0xFF38584B));}}out.addView(app.iconButton("刷新数据",NativeIcon.SYNC,false,()->show("overview",0,"")));}
/**
 * The heading falls back to the username when the nickname is blank after trimming. Admins show
 * full permissions whatever their VIP flags say. Missing IP or location values display "未记录".
 */
private void user(LinearLayout c,JSONObject o){heading(c,o.optString("nickname").trim().isEmpty()?o.optString("username"):o.optString("nickname"));c.addView(app.text(o.optString("username")+" · "+(o.optString("role").equals("admin")?"管理员":"普通用户")+" · "+(o.optBoolean("disabled")?"已停用":"正常使用"),14,0xFF586F65));c.addView(app.text(o.optString("role").equals("admin")?"全部功能权限":(o.optBoolean("vipActive")?"VIP · 到期 "+NoteText.date(o.optString("vipExpiresAt")):"非 VIP · 按单独授权开放功能"),13,0xFF22705B));c.addView(app.text("注册："+NoteText.date(o.optString("createdAt"))+"\nIP："+o.optString("registrationIp","未记录")+"\n位置："+o.optString("registrationLocation","未记录")+"\n最近登录："+NoteText.date(o.optString("lastLoginAt"))+"\nIP："+o.optString("lastLoginIp","未记录")+"\n位置："+o.optString("lastLoginLocation","未记录"),13,0xFF586F65));c.addView(app.iconButton("账号与权限",NativeIcon.LOCK,false,()->permissions(o)));c.addView(app.iconButton("Telegram 绑定",NativeIcon.BOT,false,()->telegram(o)));}
/**
 * The binding is fetched first, and an unbound account ends with a message and no dialog.
 * Unbinding sends DELETE to the same path only after the positive button in the dialog.
 */
private void telegram(JSONObject o){if(!allowed())return;app.task(()->app.api.request("/admin/users/"+o.getString("id")+"/telegram","GET",null),res->{JSONObject r=(JSONObject)res;if(!r.optBoolean("bound")){app.message("该账号尚未绑定 Telegram");return;}new android.app.AlertDialog.Builder(app).setTitle("Telegram 账号绑定").setMessage(o.optString("username")+" 已绑定 @"+r.optString("username")+"。解除后停止私聊提醒及机器人交互，用户需要重新验证绑定。").setNegativeButton("保留绑定",null).setPositiveButton("解除绑定",(x,y)->app.task(()->app.api.request("/admin/users/"+o.getString("id")+"/telegram","DELETE",null),done->app.message("绑定已解除"))).show();});}
/**
 * FLAG_SECURE stops the window content from appearing in screenshots while passwords are typed.
 * setSaveEnabled(false) keeps both password fields out of saved instance state. The password check
 * treats an empty error string as valid, and it runs before the username rule of 3–254 letters,
 * digits or _ @ . + -. On success the fields are cleared and the user list opens, filtered by the
 * new name.
 */
void createUser(){if(!allowed())return;app.shell("创建普通账号",()->show("users",0,""));app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);app.body.addView(app.text("默认创建普通账号，不开通VIP或单独功能授权；管理员创建不发送注册验证码。",14,0xFF586F65));EditText user=app.field("账号／邮箱","",false),nick=app.field("昵称（选填）","",false),pw=app.field("初始密码（8–64位）","",false),confirm=app.field("确认初始密码","",false);user.setContentDescription("新账号");nick.setContentDescription("新账号昵称");pw.setContentDescription("初始密码");confirm.setContentDescription("确认初始密码");pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);confirm.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);pw.setSaveEnabled(false);confirm.setSaveEnabled(false);pw.setAutofillHints("newPassword");app.body.addView(app.button("创建账号",true,()->{String error=AccountInput.initialPasswordError(pw.getText().toString(),confirm.getText().toString());if(!error.isEmpty()){confirm.setError(error);return;}String name=user.getText().toString().trim();if(!name.matches("[a-zA-Z0-9_@.+\\-]{3,254}")){user.setError("请输入3–254位有效账号或邮箱");return;}String init=pw.getText().toString(),alias=nick.getText().toString().trim();app.task(()->app.api.request("/admin/users","POST",MainActivity.obj("username",name,"nickname",alias,"password",init)),r->{pw.setText("");confirm.setText("");app.message("普通账号已创建");show("users",0,name);});}));}
/**
 * An admin editing their own account cannot toggle admin or disabled, because both switches are
 * locked when the ids match. Index 0 is sent as the string "admin" or "user"; the other five keys
 * go as booleans along with a fixed reason. A second dialog must be confirmed before the PUT is
 * sent, and any JSON error only shows a message.
 */
void permissions(JSONObject u){if(!allowed())return;android.widget.ScrollView scroll=new android.widget.ScrollView(app);LinearLayout box=new LinearLayout(app);box.setPadding(app.dp(20),0,app.dp(20),0);box.setOrientation(LinearLayout.VERTICAL);scroll.addView(box);String[] names={"管理员权限","停用账号","单独授权记账机器人","单独授权 VPN 管理","单独授权 AI 助手","单独授权异地组网"};String[] keys={"role","disabled","telegramLedgerEnabled","vpnEnabled","aiAssistantEnabled","meshEnabled"};Switch[] switches=new Switch[6];for(int i=0;i<6;i++){Switch s=new Switch(app);s.setText(names[i]);s.setTextColor(0xFF183E32);s.setMinHeight(app.dp(56));s.setChecked(i==0?u.optString("role").equals("admin"):u.optBoolean(keys[i]));box.addView(s);switches[i]=s;}if(u.optString("id").equals(app.user.optString("id"))){switches[0].setEnabled(false);switches[1].setEnabled(false);}box.addView(app.text("VIP 与管理员拥有对应服务权限。此处设置普通用户的单独授权。保存后立即生效，停用账号会结束其登录。",13,0xFF586F65));new android.app.AlertDialog.Builder(app).setTitle("账号权限 · "+u.optString("username")).setView(scroll).setNegativeButton("取消",null).setPositiveButton("核对并保存",(x,y)->{try{JSONObject p=new JSONObject();for(int i=0;i<keys.length;i++)p.put(keys[i],i==0?(switches[i].isChecked()?"admin":"user"):Boolean.valueOf(switches[i].isChecked()));p.put("reason","管理员通过原生客户端更新账号权限");new android.app.AlertDialog.Builder(app).setTitle("保存账号权限？").setMessage("确认对 "+u.optString("username")+" 应用以上权限设置？").setNegativeButton("取消",null).setPositiveButton("确认保存",(cf,cy)->app.task(()->app.api.request("/admin/users/"+u.getString("id"),"PUT",p),r->{app.message("权限已保存");show("users",0,u.optString("username"));})).show();}catch(Exception e){app.message("权限设置无效");}}).show();}
/**
 * The toggle sends the inverse of the listed deleted flag together with the listed version, so it
 * acts on the state shown in the card. After saving, the notes tab reloads at page 0, searching by
 * this note's title.
 */
private void note(LinearLayout c,JSONObject o){heading(c,NoteText.title(o.optString("title")));c.addView(app.text(o.optString("ownerName")+" · "+NoteText.date(o.optString("updatedAt"))+"\n"+(o.optBoolean("deleted")?"回收站":"正常笔记"),13,0xFF586F65));c.addView(app.iconButton(o.optBoolean("deleted")?"恢复笔记":"移入回收站",NativeIcon.TRASH,false,()->{new android.app.AlertDialog.Builder(app).setTitle(o.optBoolean("deleted")?"恢复此笔记？":"移入回收站？").setMessage("仅修改状态，不会永久删除。其他设备同步后会更新。").setNegativeButton("取消",null).setPositiveButton("确认",(x,y)->app.task(()->app.api.request("/admin/notes/"+o.getString("id"),"PUT",MainActivity.obj("deleted",!o.optBoolean("deleted"),"version",o.getLong("version"),"reason","管理员通过原生客户端整理笔记")),r->show("notes",0,o.optString("title")))).show();}));}
/**
 * Action codes are shown through NativeAdminLabels.action rather than raw. Missing IP or location
 * values display "未记录".
 */
private void audit(LinearLayout c,JSONObject o){heading(c,NoteText.date(o.optString("createdAt")));c.addView(app.text("操作者："+o.optString("actor")+"\n操作："+NativeAdminLabels.action(o.optString("action"))+"\nIP："+o.optString("ipAddress","未记录")+"\n位置："+o.optString("ipLocation","未记录"),13,0xFF586F65));c.addView(app.text(o.optString("detail"),15,0xFF183E32));}
/**
 * An item may wrap its data under "asset"; otherwise the item itself is read, while the owner name
 * always comes from the outer item. The detail view sets FLAG_SECURE before loading, and shows the
 * content in monospace and selectable.
 */
private void asset(LinearLayout c,JSONObject item){JSONObject o=item.optJSONObject("asset");if(o==null)o=item;heading(c,o.optString("name","VPN记录"));c.addView(app.text("用户："+item.optString("ownerName")+"\n"+o.optString("host")+"\n"+o.optString("location")+"\n"+o.optString("operatingSystem")+" "+o.optString("systemVersion")+"\n"+o.optString("remark"),14,0xFF586F65));JSONObject stableAssetReference=o;c.addView(app.iconButton("查看详情",NativeIcon.ATTACHMENT,false,()->{app.shell("VPN记录详情",()->show("assets",0,""));app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);app.task(()->app.api.request("/admin/vpn/assets/"+stableAssetReference.getString("id"),"GET",null),r->{JSONObject v=(JSONObject)r;heading(app.body,stableAssetReference.optString("name"));app.body.addView(app.text("敏感内容仅供管理员查看，此次访问已记录操作日志。",13,0xFF586F65));TextView content=app.text(v.optString("content"),15,0xFF183E32);content.setTypeface(Typeface.MONOSPACE);content.setTextIsSelectable(true);app.body.addView(content);});}));}}
