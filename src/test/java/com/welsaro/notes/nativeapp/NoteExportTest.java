/*
 * Checks NoteExport.content for the all, json, markdown and text formats, and NoteExport.name for
 * file names. The inputs are small JSON notes, with md() as the shared Markdown note.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NoteExportTest {
    /**
     * Carries both markdown and plainText, so the same note feeds both the .md and the .txt
     * checks.
     */
    static JSONObject md() throws Exception {
        return new JSONObject("{\"id\":\"n1\",\"title\":\"周报\",\"contentFormat\":\"markdown\",\"markdown\":\"# 周报\",\"plainText\":\"周报 正文\"}");
    }

    @Test public void allExportsRestorable() throws Exception {
        // Three notes: the Markdown one, a purged one and a deleted one with tags.
        JSONArray notes = new JSONArray().put(md()).put(new JSONObject().put("id", "n2").put("purged", true))
            .put(new JSONObject().put("id", "n3").put("deleted", true).put("tags", new JSONArray().put("x")));
        JSONArray books = new JSONArray().put(new JSONObject().put("id", "b1").put("name", "工作"));
        // The backup must pass BackupPlan.validate. Of three notes the purged n2 is left out and
        // the deleted n3 kept, giving two notes with n3 second.
        JSONObject backup = BackupPlan.validate(NoteExport.content("all", notes, books));
        assertEquals("welsaro", backup.getString("format"));
        assertEquals(2, backup.getJSONArray("notes").length());
        assertEquals("n3", backup.getJSONArray("notes").getJSONObject(1).getString("id"));
        assertEquals("工作", backup.getJSONArray("notebooks").getJSONObject(0).getString("name"));
        assertEquals(NoteExport.content("json", notes, books).length(), NoteExport.content("all", notes, books).length());
    }

    @Test public void singleNoteFormats() throws Exception {
        JSONArray one = new JSONArray().put(md());
        assertEquals("# 周报", NoteExport.content("markdown", one, new JSONArray()));
        // Text export is the title, a blank line, then the plain text.
        assertEquals("周报\n\n周报 正文", NoteExport.content("text", one, new JSONArray()));
        JSONArray html = new JSONArray().put(new JSONObject().put("title", "t").put("contentFormat", "html"));
        // Refused: Markdown export of an HTML note, text export of two notes, and an unknown
        // format.
        assertThrows(IllegalArgumentException.class, () -> NoteExport.content("markdown", html, new JSONArray()));
        assertThrows(IllegalArgumentException.class, () -> NoteExport.content("text", new JSONArray().put(md()).put(md()), new JSONArray()));
        assertThrows(IllegalArgumentException.class, () -> NoteExport.content("pdf", one, new JSONArray()));
    }

    @Test public void fileNames() {
        // Newlines become underscores and an empty title gets a default name. Seventy emoji are
        // cut to 60 whole emoji (120 UTF-16 chars) before the extension is added.
        assertEquals("a_b.md", NoteExport.name("a\nb", ".md"));
        assertEquals("青叶笔记.txt", NoteExport.name("", ".txt"));
        String emoji = "😀".repeat(70);
        assertEquals("😀".repeat(60) + ".json", NoteExport.name(emoji, ".json"));
    }
}
