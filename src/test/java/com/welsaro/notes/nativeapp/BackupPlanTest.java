/*
 * Checks BackupPlan.validate and BackupPlan.payload on JSON backups built by backup(), which wraps
 * notebooks and notes in an envelope with format "welsaro" and version 1. One test turns a
 * validated note into a restore payload and checks the defaults it fills in. The other feeds
 * malformed backups and expects IllegalArgumentException for every one of them.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BackupPlanTest {
    static String backup(Object notebooks, Object notes) throws Exception {
        return new JSONObject().put("format", "welsaro").put("version", 1).put("notebooks", notebooks).put("notes", notes).toString();
    }

    static JSONArray arr(String json) throws Exception { return new JSONArray(json); }

    @Test public void payloadForRestore() throws Exception {
        // The first note reuses the notebook id b1, and validate still accepts the backup.
        JSONObject note = BackupPlan.validate(backup(arr("[{\"id\":\"b1\",\"name\":\"工作\"}]"),
            arr("[{\"id\":\"b1\",\"notebookId\":\"b1\",\"contentFormat\":\"markdown\",\"markdown\":\"# x\",\"favorite\":true,"
                + "\"version\":7,\"tags\":[\"a\"]},{\"id\":\"n2\",\"contentFormat\":\"Markdown\"}]"))).getJSONArray("notes").getJSONObject(0);
        // The payload resets the version to 0, moves the note into the given notebook and supplies
        // 无标题笔记 for the missing title, while favorite and tags carry over.
        JSONObject payload = BackupPlan.payload(note, "new-book");
        assertEquals("无标题笔记", payload.getString("title"));
        assertEquals("new-book", payload.getString("notebookId"));
        assertEquals("markdown", payload.getString("contentFormat"));
        assertEquals(0, payload.getInt("version"));
        assertTrue(payload.getBoolean("favorite"));
        assertEquals("a", payload.getJSONArray("tags").getString(0));
        // contentFormat is matched by case: "Markdown" falls back to html, and missing tags become
        // an empty array.
        JSONObject other = BackupPlan.payload(new JSONObject("{\"id\":\"n2\",\"contentFormat\":\"Markdown\"}"), "b");
        assertEquals("html", other.getString("contentFormat"));
        assertEquals("无标题笔记", other.getString("title"));
        assertEquals(0, other.getJSONArray("tags").length());
    }

    @Test public void badBackupsRefused() throws Exception {
        String book = "{\"id\":\"b1\",\"name\":\"工作\"}";
        StringBuilder many = new StringBuilder("[");
        // Builds 1001 notes with distinct ids, so the note count is the only fault.
        for (int i = 0; i < 1001; i++) many.append(i == 0 ? "" : ",").append("{\"id\":\"n").append(i).append("\"}");
        // Each entry breaks one rule: wrong format, version 2, notes as a string, duplicate
        // notebooks, a blank name, a numeric notebook id, too many notes, duplicate or numeric
        // note ids, a numeric title, blank or numeric tags, or a 201-character title.
        String[] bad = {"{\"format\":\"other\",\"version\":1,\"notes\":[],\"notebooks\":[]}",
            new JSONObject(backup(arr("[]"), arr("[]"))).put("version", 2).toString(), backup(arr("[]"), "[]"),
            backup(arr("[" + book + "," + book + "]"), arr("[]")), backup(arr("[{\"id\":\"b1\",\"name\":\" \"}]"), arr("[]")),
            backup(arr("[{\"id\":1,\"name\":\"x\"}]"), arr("[]")), backup(arr("[]"), arr(many + "]")),
            backup(arr("[]"), arr("[{\"id\":\"n\"},{\"id\":\"n\"}]")), backup(arr("[]"), arr("[{\"id\":5}]")),
            backup(arr("[]"), arr("[{\"id\":\"n\",\"title\":5}]")), backup(arr("[]"), arr("[{\"id\":\"n\",\"tags\":[\" \"]}]")),
            backup(arr("[]"), arr("[{\"id\":\"n\",\"tags\":[1]}]")), backup(arr("[]"), arr("[{\"id\":\"n\",\"title\":\"" + "t".repeat(201) + "\"}]"))};
        // Failure messages are cut to 200 characters so that the 1001-note backup stays readable.
        for (String text : bad) assertThrows(text.length() > 200 ? text.substring(0, 200) : text, IllegalArgumentException.class, () -> BackupPlan.validate(text));
    }
}
