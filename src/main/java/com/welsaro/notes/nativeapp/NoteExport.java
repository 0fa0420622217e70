/*
 * Builds export content for notes: either a full JSON backup of notebooks and notes, or one note
 * as Markdown or as title plus plain text. It also builds export file names.
 */
package com.welsaro.notes.nativeapp;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoteExport {
    /**
     * Leaves out purged notes but keeps deleted ones. Each note and the notebook list are
     * re-parsed from strings, so the result holds new JSON objects rather than references to the
     * caller's.
     */
    static JSONObject backup(JSONArray notes,JSONArray books) throws Exception{
        JSONArray exportedNotes=new JSONArray(); for(int i=0;i<notes.length();i++){JSONObject note=notes.getJSONObject(i); if(!note.optBoolean("purged"))exportedNotes.put(new JSONObject(note.toString()));}
        return new JSONObject().put("format","welsaro").put("version",1).put("exportedAt",Instant.now().toString()).put("notebooks",new JSONArray(books.toString())).put("notes",exportedNotes);
    }
    /**
     * Falls back to a default name when the cleaned title is empty. It cuts the name at 60 code
     * points with offsetByCodePoints so surrogate pairs are not split; a 70-character title keeps
     * its first 60 before the extension.
     */
    static String name(String title,String extension){String base=title.trim().isEmpty()?"":NativeFiles.filename(title).trim(); if(base.isEmpty())base="青叶笔记"; int end=base.codePointCount(0,base.length())>60?base.offsetByCodePoints(0,60):base.length(); return base.substring(0,end)+extension;}
    static String content(String format,JSONArray notes,JSONArray books)throws Exception{
        // "json" and "all" both give the backup indented by 2. Every other format needs exactly
        // one note.
        if(format.equals("json")||format.equals("all"))return backup(notes,books).toString(2);
        if(notes.length()!=1)throw new IllegalArgumentException("请选择一篇笔记导出");
        JSONObject note=notes.getJSONObject(0);
        // Markdown export works only for notes whose contentFormat is "markdown".
        if(format.equals("markdown")){if(!note.optString("contentFormat").equals("markdown"))throw new IllegalArgumentException("此笔记不是 Markdown 格式，请导出 JSON 或纯文本"); return note.optString("markdown");}
        if(format.equals("text"))return note.optString("title")+"\n\n"+note.optString("plainText");
        throw new IllegalArgumentException("不支持的导出格式");
    }
}
