/*
 * Lists, uploads, opens and downloads the attachments of one note through the API. Transfers pass
 * through a temporary cache file, which requires 200MB of free space. choose and save store this
 * instance in app.fileActions and launch system document pickers with the UPLOAD and SAVE request
 * codes. upload and saveTo then move the data for the picked Uri. openEmbedded maps an embedded
 * media URL back to one of the note's attachments.
 */
package com.welsaro.notes.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAttachments {
    /**
     * Request codes passed to startActivityForResult for the upload picker and the save picker.
     */
    final static int UPLOAD=4280, SAVE=4281;
    /**
     * saving holds the attachment chosen in save until saveTo consumes it.
     */
    private final MainActivity app; private final String noteId; private JSONObject saving;
    NativeAttachments(MainActivity activity,String value){app=activity;noteId=value;}

    static void openEmbedded(MainActivity activity, String noteId, String url){
        // Accepts only /api/media/<id>, /api/media/attachments/<id> or /api/attachments/<id>,
        // where id is 36 hex digits and dashes. Anything else, including a trailing query string,
        // is refused.
        Matcher matcher=Pattern.compile("^/api/(?:media/(?:attachments/)?|attachments/)([a-fA-F0-9-]{36})$").matcher(url);
        if(!matcher.matches()){ activity.message("此嵌入内容无法直接播放，请在附件列表中查看"); return; }
        String identifier=matcher.group(1);
        // The id is looked up in the note's own attachment list, so an id not listed there is
        // reported as missing or inaccessible instead of being opened.
        activity.task(()->activity.api.request("/notes/"+noteId+"/attachments","GET",null),(Object result)->{
            JSONArray items=(JSONArray) result;
            for(int index=0; index<items.length(); index++){JSONObject item=items.getJSONObject(index); if(identifier.equals(item.optString("id"))){new NativeAttachments(activity,noteId).open(item); return;}}
            activity.message("附件不存在或无权访问");
        });
    }

    void show() {
        app.shell("笔记附件", () -> app.openNote(noteId));
        app.primaryNavigation("笔记");
        app.body.addView(app.text("图片、音视频与文件 · 单个文件小于 200MB",13,0xff586f65));
        // Upload is offered only for a loaded note that is not deleted and whose accessRole is not
        // viewer.
        if(app.note!=null&&!app.note.optBoolean("deleted")&&!"viewer".equals(app.note.optString("accessRole"))) app.body.addView(app.button("上传附件",true,this::choose));
        inline(app.body);
    }

    void inline(LinearLayout parent) {
        app.task(()->app.api.request("/notes/"+noteId+"/attachments","GET",null),(Object value)->{
            JSONArray items=(JSONArray) value;
            // An empty list shows a placeholder, and the loop below adds nothing.
            if(items.length()==0) parent.addView(app.text("暂无附件",14,0xff586f65));
            for(int index=0; index<items.length(); index++){
                JSONObject item=items.getJSONObject(index); LinearLayout card=new LinearLayout(app); card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(app.dp(14),app.dp(10),app.dp(14),app.dp(10)); card.setBackground(app.bg(0xffffffff));
                LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); cardParams.setMargins(0,app.dp(10),0,0); parent.addView(card,cardParams);
                // Sizes are shown in mebibytes with one decimal, e.g. 5242880 bytes gives "5.0
                // MB".
                card.addView(app.text(item.optString("filename"),15,0xff183e32)); card.addView(app.text(String.format(Locale.ROOT,"%.1f MB",item.optLong("size")/1048576.0),12,0xff586f65));
                LinearLayout row=new LinearLayout(app); card.addView(row); String kind=NativeFiles.kind(item.optString("filename"));
                // Audio and video get a play label; open decides between preview and save.
                Button preview=app.button(kind.equals("audio")||kind.equals("video")?"播放":"查看",true,()->open(item));
                Button save=app.button("下载",false,()->save(item));
                row.addView(preview,new LinearLayout.LayoutParams(0,app.dp(48),1));
                LinearLayout.LayoutParams saveParams=new LinearLayout.LayoutParams(0,app.dp(48),1); saveParams.setMargins(app.dp(8),0,0,0); row.addView(save,saveParams);
            }
        });
    }

    /**
     * Refuses to start when the cache directory has less than 209715200 bytes (200MB) usable, the
     * largest file allowed.
     */
    private File temp() throws IOException{if(app.getCacheDir().getUsableSpace()<NativeFiles.LIMIT) throw new IOException("应用可用空间不足，请至少预留 200MB"); return File.createTempFile("attachment-",".cache",app.getCacheDir());}
    /**
     * Stores this instance in app.fileActions before launching. A missing picker produces a
     * message instead of an exception.
     */
    void choose(){app.fileActions=this; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); try{app.startActivityForResult(intent,UPLOAD);}catch(ActivityNotFoundException exception){app.message("系统文件选择器不可用");}}

    void upload(Uri uri) {
        app.task(()->{String mime=app.getContentResolver().getType(uri); String name="附件";
            try(Cursor metadata=app.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){
                // The provider-reported size is checked before copying, so a file reporting 200MB
                // or more fails early. An unknown size skips this check.
                if(metadata!=null&&metadata.moveToFirst()){name=metadata.getString(0); if(!metadata.isNull(1)&&metadata.getLong(1)>=NativeFiles.LIMIT) throw new IOException("单个附件必须小于 200MB");}}
            File temp=temp();
            // The copy is given a limit of 209715199 bytes, one below 200MB, matching the size
            // rule. The temp file is deleted in finally whether the upload succeeds or fails.
            try{try(InputStream input=app.getContentResolver().openInputStream(uri); OutputStream output=new FileOutputStream(temp)){if(input==null) throw new IOException("无法读取文件"); NativeFiles.copy(input,output,209715199L);} return app.api.upload("/notes/"+noteId+"/attachments",temp,name,mime,null);}
            finally{temp.delete();}
        },(Object value)->{app.message("附件已上传"); show();});
    }

    void open(JSONObject item) {
        // Plain files are not previewed and go straight to the save flow.
        String kind=NativeFiles.kind(item.optString("filename")); if(kind.equals("file")){save(item); return;}
        // A failed download deletes the partial temp file and rethrows so the task reports the
        // error. On success, the path, name and content type go to NativeMediaActivity.
        app.task(()->{File temp=temp(); try{app.api.download("/attachments/"+item.getString("id"),temp,null);}catch(Exception exception){temp.delete(); throw exception;} return temp;},
                (Object value)->{ File temp=(File) value; app.startActivity(new Intent(app,NativeMediaActivity.class).putExtra("file",temp.getAbsolutePath()).putExtra("name",item.optString("filename")).putExtra("mime",item.optString("contentType"))); });
    }

    void save(JSONObject item){saving=item; app.fileActions=this; Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,NativeFiles.filename(item.optString("filename"))); try{app.startActivityForResult(intent,SAVE);}catch(ActivityNotFoundException exception){app.message("系统保存窗口不可用");}}
    /**
     * The pending item is cleared before the transfer, so a repeated picker result without a new
     * save call gets a message instead of writing again.
     */
    void saveTo(Uri uri) { JSONObject item=saving; if(item==null){app.message("请重新选择下载文件"); return;} saving=null;
        // Downloads to a temp file first, then copies it into the chosen Uri opened in "w" mode,
        // with the same byte limit as uploads. The temp file is always deleted in finally.
        app.task(()->{File temp=temp(); try{app.api.download("/attachments/"+item.getString("id"),temp,null); try(InputStream input=new FileInputStream(temp); OutputStream output=app.getContentResolver().openOutputStream(uri,"w")){if(output==null) throw new IOException("无法写入所选位置"); NativeFiles.copy(input,output,209715199L);} return null;}
            finally{temp.delete();}},(Object ignored)->app.message("文件已保存到所选位置"));
    }
}
