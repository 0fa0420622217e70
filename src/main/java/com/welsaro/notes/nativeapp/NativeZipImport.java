/*
 * Imports a ZIP of HTML notes in batches. read() copies the chosen file to the cache, uploads it
 * for a server preview and saves the returned plan in Vault under a per-user key. preview() lists
 * the plan's items, and run() imports the ready ones one at a time. After each success it records
 * the item index in the plan's "done" list and saves again, so a paused or failed batch resumes
 * without creating notes twice. The object keeps the user id from construction, and every step
 * checks current() so work stops if another user signs in. A user has only one batch: choose()
 * refuses while a saved plan exists, and the plan is cleared on completion or when abandoned.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeZipImport {
    /**
     * Request code that choose() passes to startActivityForResult.
     */
    static final int REQUEST=4312;
    private final MainActivity app;
    /**
     * User id captured at construction; empty when nobody is signed in.
     */
    private final String owner;
    /**
     * Server preview JSON with local keys added: "done" (finished item indexes), "book" (target
     * notebook id) and "created" (new note ids). It is written to Vault after each change.
     */
    private JSONObject plan;
    private JSONArray books;
    /**
     * Set from the UI by the pause button or when the body leaves the window, and read by the
     * import loop between items, so the item in flight still finishes.
     */
    private final AtomicBoolean pause=new AtomicBoolean();
    NativeZipImport(MainActivity app){this.app=app;owner=app.user==null?"":app.user.optString("id");}
    /**
     * False when signed out or when a different user is now signed in.
     */
    private boolean current(){return app.user!=null&&owner.equals(app.user.optString("id"));}
    private String key(){return "zip-import-"+owner;}

    void open(){
        app.shell("ZIP 资源导入",app::home);
        app.body.addView(app.text("将 HTML 笔记和图片、附件目录一起压缩为 ZIP。服务器安全解包，先预览后导入；外部网站图片不会自动下载。",15,0xff586f65));
        app.body.addView(app.text("ZIP 最多100MB、展开总计200MB、2000个文件、100篇笔记；资源单文件最多10MB。",13,0xff586f65));
        app.body.addView(app.button("选择 ZIP 文件",true,this::choose));
        // The resume button appears only when a saved plan exists. It reloads the plan and
        // refetches notebooks before showing the preview.
        try{ if(!new Vault(app).get(key()).isEmpty()) app.body.addView(app.button("继续上次批次",false,()->app.task(()->{plan=new JSONObject(new Vault(app).get(key())); books=(JSONArray)app.api.request("/notebooks","GET",null); return null;},r->preview())));}catch(Exception unused){app.message("读取导入进度失败");}
    }

    private void choose(){
        if(!current()) return;
        // Blocks a new batch while one is saved, so a second plan never overwrites the progress of
        // the first.
        try{ if(!new Vault(app).get(key()).isEmpty()){app.message("请先继续或放弃上次批次"); return;}}catch(Exception unused){app.message("无法读取导入进度"); return;}
        // Registers this object on the activity so the picker result can reach read(). The
        // registration is cleared if no picker can handle the intent.
        app.zipImport=this;
        try{app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),REQUEST);}catch(ActivityNotFoundException unused){app.zipImport=null;app.message("系统文件选择器不可用");}
    }

    void read(Uri uri){
        // Accepts only content URIs, the kind ACTION_OPEN_DOCUMENT returns.
        if(!current()||uri==null||!"content".equals(uri.getScheme())) return;
        app.task(()->{
            String name="";
            // 104857600 is 100 × 1024 × 1024, the 100MB limit, checked against the reported size
            // when the provider gives one. If no row comes back, name stays empty and the .zip
            // check below rejects it.
            try(Cursor cursor=app.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){if(cursor!=null&&cursor.moveToFirst()){name=NativeFiles.filename(cursor.getString(0)); if(!cursor.isNull(1)&&cursor.getLong(1)>104857600L) throw new IOException("ZIP 必须小于等于100MB");}}
            if(!name.toLowerCase(Locale.ROOT).endsWith(".zip")) throw new IOException("请选择 ZIP 文件");
            File temp=File.createTempFile("zip-import-",".zip",app.getCacheDir());
            // The same 100MB figure is passed to NativeFiles.copy while the content is written to
            // the temporary file.
            try{try(InputStream input=app.getContentResolver().openInputStream(uri); OutputStream output=new FileOutputStream(temp)){if(input==null)throw new IOException("无法读取文件"); NativeFiles.copy(input,output,104857600);}
                // The plan is accepted only if its id is 36 characters of lowercase hex and dashes
                // and it has at most 100 items. "done" starts empty. The finally block deletes the
                // temporary file whether or not the upload succeeds.
                plan=app.api.uploadZip(temp,name); if(!plan.getString("id").matches("[a-f0-9-]{36}")||plan.getJSONArray("items").length()>100) throw new IOException("预览结果无效"); plan.put("done",new JSONArray()); new Vault(app).put(key(),plan.toString()); books=(JSONArray)app.api.request("/notebooks","GET",null);}finally{temp.delete();}
            return null;
        },r->preview());
    }

    void preview() throws Exception{
        if(!current()) return; app.shell("ZIP 导入预览",this::open); JSONArray items=plan.getJSONArray("items"), done=plan.getJSONArray("done");
        app.body.addView(app.text("已完成 "+done.length()+" / "+items.length()+" 篇 · 预览批次一小时后过期",17,0xff183e32));
        // Preselects the stored target notebook, falling back to position 0 if it is not found.
        // Once the plan has a "book", the spinner is locked so a resumed batch stays in the same
        // notebook.
        Spinner bookSpinner=new Spinner(app); bookSpinner.setContentDescription("ZIP 目标笔记本"); String[] labels=new String[books.length()]; int selected=0; for(int i=0;i<books.length();i++){labels[i]=books.getJSONObject(i).optString("name"); if(books.getJSONObject(i).optString("id").equals(plan.optString("book"))) selected=i;} bookSpinner.setAdapter(new ArrayAdapter<>(app,android.R.layout.simple_spinner_dropdown_item,labels)); bookSpinner.setSelection(selected); bookSpinner.setEnabled(!plan.has("book")); app.body.addView(bookSpinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,app.dp(48)));
        LinearLayout details=new LinearLayout(app); details.setOrientation(LinearLayout.VERTICAL); details.setVisibility(View.GONE); app.body.addView(app.button("展开／收起笔记和资源检查",false,()->details.setVisibility(details.getVisibility()==View.GONE?View.VISIBLE:View.GONE))); app.body.addView(details);
        for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i); details.addView(app.text((item.optBoolean("ready")?"可导入 · ":"无法导入 · ")+item.optString("title",item.optString("path"))+"\n资源："+item.optInt("resources")+" · "+item.optString("error","")+"\n"+item.optJSONArray("warnings"),13,0xff38584b));}
        TextView result=app.text("失败后可继续同一批次，已完成项不会重复创建。",13,0xff586f65); app.body.addView(result); app.body.addView(app.button("确认／继续导入",true,()->run(bookSpinner,result)));
        // The click listener is replaced so a tap does nothing but set the pause flag.
        Button pauseButton=app.button("暂停",false,()->{}); pauseButton.setOnClickListener(view->pause.set(true)); app.body.addView(pauseButton);
        // A 404 or 410 is taken to mean the batch is already gone on the server, so local progress
        // is still cleared. Any other error stops before the Vault entry is removed.
        app.body.addView(app.button("放弃剩余批次",false,()->new AlertDialog.Builder(app).setTitle("放弃剩余批次？").setMessage("已成功导入的笔记保留，只删除临时资源和本机进度。").setNegativeButton("保留",null).setPositiveButton("放弃",(d,w)->app.task(()->{try{app.api.request("/imports/batch/"+plan.getString("id"),"DELETE",null);}catch(Api.HttpError e){if(e.status!=404&&e.status!=410)throw e;} new Vault(app).put(key(),null); return null;},r->open())).show()));
        // Leaving the screen pauses a running import before its next item.
        app.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View view){}public void onViewDetachedFromWindow(View view){pause.set(true);}});
    }

    private void run(Spinner bookSpinner, TextView result){
        // Clears any earlier pause before starting, and locks the spinner during the run.
        if(!current()) return; int position=bookSpinner.getSelectedItemPosition(); if(position<0||position>=books.length()){app.message("请选择笔记本");return;} pause.set(false); bookSpinner.setEnabled(false);
        app.task(()->{
            // optString's default means a stored "book" wins over the spinner. It is saved before
            // the first item is posted.
            String book=plan.optString("book",books.getJSONObject(position).getString("id")); plan.put("book",book); new Vault(app).put(key(),plan.toString());
            JSONArray items=plan.getJSONArray("items"), done=plan.getJSONArray("done");
            // Skips items that are not ready or already in "done". The loop ends early on pause or
            // when the user changes.
            for(int i=0;i<items.length()&&!pause.get()&&current();i++){JSONObject item=items.getJSONObject(i); if(!item.optBoolean("ready")) continue; int index=item.getInt("index"); boolean complete=false; for(int j=0;j<done.length();j++) if(done.getInt(j)==index) complete=true; if(complete) continue;
                // Progress is written to Vault after each created note. The count is copied to a
                // final local so the UI thread shows the value from this step.
                JSONObject note=(JSONObject)app.api.request("/imports/batch/"+plan.getString("id")+"/items/"+index,"POST",MainActivity.obj("notebookId",book)); JSONArray created=plan.optJSONArray("created"); if(created==null){created=new JSONArray(); plan.put("created",created);} created.put(note.getString("id")); done.put(index); new Vault(app).put(key(),plan.toString()); int finished=done.length(); app.runOnUiThread(()->result.setText("已导入 "+finished+" 篇"));}
            // all is true only when every ready index appears in "done". For example, 5 items with
            // 4 ready and those 4 done gives true; items that are not ready never block
            // completion.
            boolean all=true; for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i); if(item.optBoolean("ready")){boolean complete=false;for(int j=0;j<done.length();j++) if(done.getInt(j)==item.getInt("index"))complete=true; if(!complete)all=false;}}
            // When all are done, the server batch and the saved plan are both removed. The Boolean
            // result tells the callback whether to show the completion screen or redraw the
            // preview.
            if(all){app.api.request("/imports/batch/"+plan.getString("id"),"DELETE",null); new Vault(app).put(key(),null);} return all;
        },r->{if(Boolean.TRUE.equals(r)){app.shell("ZIP 导入完成",app::loadNotes); app.body.addView(app.text("可导入的笔记与资源已保存；预览中失败的项目未导入。",18,0xff183e32)); app.body.addView(app.button("查看笔记",true,app::loadNotes));}else preview();});
    }
}
