/*
 * Draws the notebook list screen into the activity's body: one card per notebook with its count of
 * live notes, plus buttons to create, rename or delete notebooks. Every change sends one request
 * to the server and then fetches the whole notebook list again. The new list replaces app.books,
 * and notebooks() runs again to redraw, so the screen always shows the server's list rather than a
 * copy patched on the device. The activity's books and notes arrays and its body layout are the
 * shared state read here.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final MainActivity app;
    NativeWorkspace(MainActivity app){this.app=app;}
    /**
     * Appends a white card to the end of app.body, holding a full-width left-aligned button above
     * a smaller grey subtitle. notebooks() relies on the card being the last child it adds.
     */
    private void entry(String title, String subtitle, Runnable runnable){
        LinearLayout card=new LinearLayout(app); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(app.dp(16),app.dp(10),app.dp(16),app.dp(10));
        card.setBackground(app.bg(Color.WHITE)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0,app.dp(12),0,0); app.body.addView(card,params);
        Button row=app.button(title,false,runnable); row.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); card.addView(row); card.addView(app.text(subtitle,13,0xff586f65));
    }

    void notebooks(){
        // Clears the open note before the shell is drawn.
        app.note=null; app.shell("笔记本",app::home); app.body.addView(app.text("用笔记本整理知识，修改后会同步到其他设备。",14,0xff586f65));
        app.body.addView(app.button("新建笔记本",true,()->edit(null)));
        if(app.books.length()==0) app.body.addView(app.text("还没有笔记本，先创建一个。",16,0xff586f65));
        for(int i=0;i<app.books.length();i++){
            JSONObject book=app.books.optJSONObject(i); if(book==null) continue; int count=0;
            // Counts only notes that are neither purged nor deleted and whose notebookId equals
            // this book's id. For example, three matching notes with one deleted shows "2".
            for(int j=0;j<app.notes.length();j++){JSONObject note=app.notes.optJSONObject(j); if(note!=null&&!note.optBoolean("purged")&&!note.optBoolean("deleted")&&book.optString("id").equals(note.optString("notebookId"))) count++;}
            entry(book.optString("name"),count+" 篇笔记",()->app.showBook(book.optString("id")));
            // Takes the card that entry() just appended, so the rename and delete buttons go
            // inside it; this depends on entry() adding exactly one child at the end.
            LinearLayout card=(LinearLayout)app.body.getChildAt(app.body.getChildCount()-1);
            card.addView(app.button("重命名",false,()->edit(book)));
            // The rules about empty notebooks in the dialog text are not checked here. The DELETE
            // is sent, and the list is fetched again so the screen shows whatever the server kept.
            card.addView(app.iconButton("删除空笔记本",NativeIcon.TRASH,false,()->new AlertDialog.Builder(app).setTitle("删除此笔记本？").setMessage("只能删除没有笔记的笔记本（含回收站），且至少保留一个。请先移动其中的笔记，此操作不会删除笔记正文。").setNegativeButton("取消",null).setPositiveButton("确认删除",(d,w)->app.task(()->{app.api.request("/notebooks/"+book.getString("id"),"DELETE",null); return app.api.request("/notebooks","GET",null);},r->{app.books=(JSONArray)r; app.message("笔记本已删除"); notebooks();})).show()));
        }
        app.primaryNavigation("工作台");
    }

    /**
     * A null book means create (POST /notebooks); otherwise rename (PUT /notebooks/{id}). Input is
     * one line and capped at 80 characters by the filter.
     */
    private void edit(JSONObject book){
        EditText input=new EditText(app); input.setText(book==null?"":book.optString("name")); input.setSingleLine(true); input.setTextColor(0xff183e32); input.setPadding(app.dp(24),app.dp(14),app.dp(24),app.dp(14)); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); input.setHint("输入笔记本名称");
        AlertDialog dialog=new AlertDialog.Builder(app).setTitle(book==null?"新建笔记本":"重命名笔记本").setView(input).setPositiveButton("保存",null).setNegativeButton("取消",null).create();
        // The save listener is attached once the dialog is shown, instead of through
        // setPositiveButton, whose handler would always dismiss. This lets an empty trimmed name
        // show an error and keep the dialog open.
        dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String name=input.getText().toString().trim(); if(name.isEmpty()){input.setError("请填写笔记本名称"); return;} dialog.dismiss(); app.task(()->{app.api.request(book==null?"/notebooks":"/notebooks/"+book.getString("id"),book==null?"POST":"PUT",MainActivity.obj("name",name)); return app.api.request("/notebooks","GET",null);},r->{app.books=(JSONArray)r; app.message("笔记本已同步"); notebooks();});})); dialog.show();
    }
}
