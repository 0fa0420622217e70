/*
 * Checks an exported backup before it is restored, and turns each note into a request payload.
 * validate accepts only the expected format and version with at most 1000 notes and 1000
 * notebooks. It requires each notebook id and name to be a unique, bounded string, and each note
 * id to be a unique, bounded string. It also runs payload on every note with a placeholder
 * notebook so that field errors surface up front. The caller later calls payload with the real
 * notebook id.
 */
package com.welsaro.notes.nativeapp;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupPlan {
    static JSONObject validate(String text)throws Exception{
        JSONObject backup=new JSONObject(text);
        if(!backup.optString("format").equals("welsaro")||backup.optInt("version")!=1||!(backup.opt("notes") instanceof JSONArray)||!(backup.opt("notebooks") instanceof JSONArray))throw new IllegalArgumentException("不是青叶 version=1 备份");
        JSONArray notes=backup.getJSONArray("notes"),notebooks=backup.getJSONArray("notebooks");
        if(notes.length()>1000||notebooks.length()>1000)throw new IllegalArgumentException("最多恢复1000篇笔记和1000个笔记本");
        Set<String>ids=new HashSet<>();
        // Notebook ids must be non-empty, at most 128 characters and unique. Names must be
        // non-blank and at most 80 characters.
        for(int index=0;index<notebooks.length();index++){JSONObject book=notebooks.getJSONObject(index);if(!(book.opt("id") instanceof String)||!(book.opt("name") instanceof String))throw new IllegalArgumentException("备份笔记本字段类型无效");String id=book.getString("id");if(id.isEmpty()||id.length()>128||!ids.add(id)||book.getString("name").trim().isEmpty()||book.getString("name").length()>80)throw new IllegalArgumentException("备份笔记本信息无效");}
        // The set is cleared so that note ids are checked for duplicates only among notes, and a
        // note may share an id with a notebook.
        ids.clear();
        // The placeholder notebook id is discarded, because this call only runs payload's checks.
        for(int index=0;index<notes.length();index++){JSONObject note=notes.getJSONObject(index);if(!(note.opt("id") instanceof String))throw new IllegalArgumentException("笔记编号类型无效");String id=note.getString("id");if(id.isEmpty()||id.length()>128||!ids.add(id))throw new IllegalArgumentException("备份存在重复或无效的笔记编号");payload(note,"placeholder");}
        return backup;
    }
    static JSONObject payload(JSONObject note,String notebookId)throws Exception{
        // Text fields may be absent or null, but if present they must be strings. Otherwise
        // optString would turn numbers or objects into text.
        for(String key:new String[]{"title","notebookId","html","plainText","delta","markdown","contentFormat"})if(note.has(key)&&!note.isNull(key)&&!(note.get(key) instanceof String))throw new IllegalArgumentException("备份文本字段类型无效");
        // A null field counts as absent: optString would read a JSON null as the text "null".
        note=new JSONObject(note.toString());for(String key:new String[]{"title","notebookId","html","plainText","delta","markdown","contentFormat"})if(note.isNull(key))note.remove(key);
        for(String key:new String[]{"html","plainText","markdown"})if(note.optString(key).length()>1000000)throw new IllegalArgumentException("备份正文超过单篇限制");
        if(note.optString("delta").length()>2000000||note.optString("title").length()>200)throw new IllegalArgumentException("笔记标题或格式数据过长");
        // Missing tags become an empty array. More than 30 tags, or any tag that is not a string,
        // is blank, or is longer than 40 characters, rejects the note.
        JSONArray source=note.optJSONArray("tags");if(source==null)source=new JSONArray();if(source.length()>30)throw new IllegalArgumentException("标签超过30个");
        for(int index=0;index<source.length();index++)if(!(source.get(index) instanceof String)||source.getString(index).trim().isEmpty()||source.getString(index).length()>40)throw new IllegalArgumentException("备份标签格式无效");
        // A missing title gets a default. contentFormat is "markdown" only when the backup says so
        // exactly, and anything else becomes "html". Version is reset to 0.
        return new JSONObject().put("title",note.optString("title","无标题笔记")).put("notebookId",notebookId).put("html",note.optString("html")).put("plainText",note.optString("plainText")).put("delta",note.optString("delta")).put("contentFormat",note.optString("contentFormat").equals("markdown")?"markdown":"html").put("markdown",note.optString("markdown")).put("tags",source).put("favorite",note.optBoolean("favorite")).put("deleted",note.optBoolean("deleted")).put("version",0);
    }
}
