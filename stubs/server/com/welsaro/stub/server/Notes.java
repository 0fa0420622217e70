/*
 * Backend stand-in, notes group: notebooks, notes with versions (409 on a stale one), trash by the
 * deleted flag, history and restore, Markdown preview (commonmark), attachments with their
 * downloads, the files list, members by role, comments, and who has a note open. A note is seen
 * by its owner and its members only; viewers read and comment, editors also write, owners also
 * trash, move and manage.
 */
package com.welsaro.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Notes {
    private static final String[] BODY = {"title", "html", "plainText", "delta", "markdown", "contentFormat"};
    private static final List<Extension> MARKDOWN = List.of(TablesExtension.create(),
        StrikethroughExtension.create(), TaskListItemsExtension.create());
    private final Server server;
    final Map<String, JSONObject> books = new LinkedHashMap<>(), notes = new LinkedHashMap<>();
    /** Attachment metadata by id (with noteId and createdAt) and their bytes. */
    final Map<String, JSONObject> files = new LinkedHashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    /** noteId -> userId -> "editor"|"viewer". */
    final Map<String, Map<String, String>> members = new HashMap<>();
    /** noteId -> saved versions, newest first; noteId -> comments, oldest first. */
    final Map<String, List<JSONObject>> history = new HashMap<>(), comments = new HashMap<>();
    /** noteId -> userId -> when the user last opened the note (ms); presence counts the last minute. */
    private final Map<String, Map<String, Long>> seen = new HashMap<>();

    Notes(Server server) {
        this.server = server;
        server.route("GET", "/notebooks", call -> new JSONArray(books(call.userId())));
        server.route("POST", "/notebooks", call -> {
            JSONObject book = new JSONObject().put("id", Server.id()).put("name", name(call)).put("ownerId", call.userId());
            books.put(book.getString("id"), book);
            return book;
        });
        server.route("PUT", "/notebooks/{id}", call -> book(call).put("name", name(call)));
        server.route("DELETE", "/notebooks/{id}", call -> {
            JSONObject book = book(call);
            for (JSONObject note : notes.values())
                if (note.getString("notebookId").equals(book.getString("id"))) throw new Server.Fail(400, "只能删除没有笔记的笔记本（含回收站）");
            if (books(call.userId()).size() < 2) throw new Server.Fail(400, "至少保留一个笔记本");
            return books.remove(book.getString("id"));
        });

        server.route("GET", "/notes", call -> {
            List<JSONObject> seen = new ArrayList<>();
            for (JSONObject note : notes.values()) if (role(note, call.userId()) != null) seen.add(note);
            seen.sort((a, b) -> b.optString("updatedAt").compareTo(a.optString("updatedAt")));
            JSONArray list = new JSONArray();
            for (JSONObject note : seen) list.put(reply(note, call));
            return list;
        });
        server.route("GET", "/notes/{id}", call -> reply(seen(note(call, null), call), call));
        server.route("GET", "/notes/{id}/presence", call -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> row : seen.get(seen(note(call, null), call).getString("id")).entrySet())
                if (row.getValue() > System.currentTimeMillis() - 60000) {
                    JSONObject user = server.accounts.users.get(row.getKey());
                    list.put(new JSONObject().put("userId", row.getKey()).put("username", user.getString("username"))
                        .put("nickname", user.getString("nickname")));
                }
            return list;
        });
        server.route("PUT", "/notes/{id}", this::put);
        server.route("POST", "/notes/markdown/preview", call -> new JSONObject().put("html", markdown(call.body().getString("markdown"))));
        server.route("GET", "/notes/{id}/history", call -> new JSONArray(list(history, note(call, null))));
        server.route("POST", "/notes/{id}/history/{versionId}/restore", call -> {
            JSONObject note = note(call, "editor");
            if (note.getBoolean("deleted")) throw new Server.Fail(400, "笔记在回收站中，请先恢复");
            if (Long.parseLong(call.query("version")) != note.getLong("version")) throw conflict();
            JSONObject saved = find(list(history, note), call.var("versionId"));
            list(history, note).add(0, snapshot(note));
            for (String key : BODY) note.put(key, saved.get(key));
            return reply(touch(note, call), call);
        });

        server.route("GET", "/notes/{id}/attachments", call -> {
            String noteId = note(call, null).getString("id");
            JSONArray list = new JSONArray();
            for (JSONObject file : files.values()) if (file.getString("noteId").equals(noteId)) list.put(file);
            return list;
        });
        server.upload("/notes/{id}/attachments", call -> {
            JSONObject note = note(call, "editor");
            Server.Part part = call.part("file");
            JSONObject file = new JSONObject().put("id", Server.id()).put("filename", part.filename())
                .put("size", (long) part.data().length).put("contentType", part.type())
                .put("noteId", note.getString("id")).put("createdAt", Server.now());
            files.put(file.getString("id"), file);
            blobs.put(file.getString("id"), part.data());
            return file;
        });
        for (String path : new String[] {"/attachments/{id}", "/media/{id}", "/media/attachments/{id}"})
            server.download(path, call -> {
                JSONObject file = files.get(call.var("id"));
                if (file == null || role(notes.get(file.getString("noteId")), call.userId()) == null)
                    throw new Server.Fail(404, "附件不存在或无权访问");
                return new Server.Raw(file.getString("contentType"), blobs.get(file.getString("id")));
            });
        server.route("GET", "/files", call -> {
            JSONArray list = new JSONArray();
            List<JSONObject> all = new ArrayList<>(files.values());
            for (int i = all.size() - 1; i >= 0 && list.length() < 500; i--) {
                JSONObject note = notes.get(all.get(i).getString("noteId"));
                if (role(note, call.userId()) != null)
                    list.put(new JSONObject(all.get(i).toString()).put("noteTitle", note.getString("title")));
            }
            return list;
        });

        server.route("GET", "/notes/{id}/members", call -> {
            JSONObject note = note(call, null);
            JSONArray list = new JSONArray().put(member(note.getString("ownerId"), "owner"));
            for (Map.Entry<String, String> row : members.getOrDefault(note.getString("id"), Map.of()).entrySet())
                list.put(member(row.getKey(), row.getValue()));
            return list;
        });
        server.route("POST", "/notes/{id}/members", call -> {
            JSONObject note = note(call, "owner");
            String role = call.body().getString("role");
            JSONObject user = server.accounts.byName(call.body().getString("username").trim());
            if (!role.equals("editor") && !role.equals("viewer")) throw new Server.Fail(400, "权限无效");
            if (user == null) throw new Server.Fail(404, "用户不存在");
            if (user.getString("id").equals(note.getString("ownerId"))) throw new Server.Fail(400, "所有者无需邀请");
            members.computeIfAbsent(note.getString("id"), key -> new LinkedHashMap<>()).put(user.getString("id"), role);
            return member(user.getString("id"), role);
        });
        server.route("DELETE", "/notes/{id}/members/{userId}", call -> {
            Map<String, String> list = members.get(note(call, "owner").getString("id"));
            if (list == null || list.remove(call.var("userId")) == null) throw new Server.Fail(404, "成员不存在");
            return new JSONObject();
        });
        server.route("GET", "/notes/{id}/comments", call -> new JSONArray(list(comments, note(call, null))));
        server.route("POST", "/notes/{id}/comments", call -> {
            JSONObject note = note(call, null);
            String text = call.body().getString("text").trim();
            if (text.isEmpty() || text.length() > 2000) throw new Server.Fail(400, "评论需为 1 到 2000 字");
            JSONObject comment = new JSONObject().put("id", Server.id()).put("authorId", call.userId())
                .put("authorName", call.user.getString("nickname")).put("createdAt", Server.now()).put("text", text);
            list(comments, note).add(comment);
            return comment;
        });
        server.route("DELETE", "/notes/{id}/comments/{commentId}", call -> {
            JSONObject note = note(call, null), comment = find(list(comments, note), call.var("commentId"));
            if (!call.userId().equals(comment.getString("authorId")) && !"owner".equals(role(note, call.userId())))
                throw new Server.Fail(403, "只能删除自己的评论");
            list(comments, note).remove(comment);
            return new JSONObject();
        });
    }

    /** The user's notebooks; a new user gets a default one. */
    List<JSONObject> books(String userId) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject book : books.values()) if (book.getString("ownerId").equals(userId)) own.add(book);
        if (own.isEmpty()) {
            JSONObject book = new JSONObject().put("id", Server.id()).put("name", "默认笔记本").put("ownerId", userId);
            books.put(book.getString("id"), book);
            own.add(book);
        }
        return own;
    }

    private JSONObject book(Server.Call call) throws JSONException {
        JSONObject book = books.get(call.var("id"));
        if (book == null || !book.getString("ownerId").equals(call.userId())) throw new Server.Fail(404, "笔记本不存在");
        return book;
    }

    private static String name(Server.Call call) throws JSONException {
        String name = call.body().getString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new Server.Fail(400, "笔记本名称需为 1 到 80 字");
        return name;
    }

    /** "owner", "editor", "viewer", or null when the user has no access. */
    String role(JSONObject note, String userId) {
        if (note == null) return null;
        if (note.optString("ownerId").equals(userId)) return "owner";
        return members.getOrDefault(note.optString("id"), Map.of()).get(userId);
    }

    /** The path's note if the user holds at least the needed role (null: any, "editor", "owner"). */
    private JSONObject note(Server.Call call, String need) throws JSONException {
        JSONObject note = notes.get(call.var("id"));
        String role = role(note, call.userId());
        if (role == null) throw new Server.Fail(404, "笔记不存在或无权访问");
        if ("editor".equals(need) && role.equals("viewer") || "owner".equals(need) && !role.equals("owner"))
            throw new Server.Fail(403, "没有此笔记的操作权限");
        return note;
    }

    private static String markdown(String source) {
        return HtmlRenderer.builder().extensions(MARKDOWN).build().render(Parser.builder().extensions(MARKDOWN).build().parse(source));
    }

    /** Marks the caller as viewing the note now. */
    private JSONObject seen(JSONObject note, Server.Call call) throws JSONException {
        seen.computeIfAbsent(note.getString("id"), key -> new HashMap<>()).put(call.userId(), System.currentTimeMillis());
        return note;
    }

    private JSONObject reply(JSONObject note, Server.Call call) throws JSONException {
        return new JSONObject(note.toString()).put("accessRole", role(note, call.userId()));
    }

    /** PUT /notes/{id}: version 0 on an unknown id creates the note; otherwise the version must match. */
    private Object put(Server.Call call) throws JSONException {
        JSONObject body = call.body(), note = notes.get(call.var("id"));
        long version = body.optLong("version", -1);
        boolean owner;
        if (note == null) {
            if (version != 0) throw new Server.Fail(404, "笔记不存在或已被删除");
            note = new JSONObject().put("id", call.var("id")).put("ownerId", call.userId()).put("version", 0L)
                .put("title", "").put("html", "").put("plainText", "").put("delta", "").put("markdown", "")
                .put("contentFormat", "html").put("tags", new JSONArray()).put("favorite", false).put("deleted", false)
                .put("purged", false).put("notebookId", books(call.userId()).get(0).getString("id"))
                .put("createdAt", Server.now());
            owner = true;
        } else {
            owner = "owner".equals(role(note(call, "editor"), call.userId()));
            if (version != note.getLong("version")) throw conflict();
        }
        String bookId = body.optString("notebookId", note.getString("notebookId"));
        boolean deleted = body.optBoolean("deleted", note.getBoolean("deleted"));
        if (!owner && (!bookId.equals(note.getString("notebookId")) || deleted != note.getBoolean("deleted")))
            throw new Server.Fail(403, "只有所有者可以移动或删除笔记");
        JSONObject book = books.get(bookId);
        if (book == null || !book.getString("ownerId").equals(note.getString("ownerId"))) throw new Server.Fail(400, "笔记本不存在");
        if (notes.containsKey(note.getString("id"))) {
            for (String key : BODY) if (body.has(key) && !body.get(key).toString().equals(note.get(key).toString())) {
                list(history, note).add(0, snapshot(note));
                break;
            }
        }
        // A save that changes a stored note's body keeps its plainText the text of the HTML stored.
        boolean rewritten = notes.containsKey(note.getString("id"))
            && (!body.optString("html", note.getString("html")).equals(note.getString("html"))
                || !body.optString("markdown", note.getString("markdown")).equals(note.getString("markdown")));
        for (String key : BODY) if (body.has(key)) note.put(key, body.getString(key));
        // A Markdown note's HTML is rendered here from its source, which is all the editor sends.
        if (note.getString("contentFormat").equals("markdown")) note.put("html", markdown(note.getString("markdown")));
        if (rewritten) note.put("plainText", Jsoup.parse(note.getString("html")).text());
        if (body.has("tags")) {
            JSONArray tags = body.getJSONArray("tags");
            boolean valid = tags.length() <= 30;
            for (int i = 0; i < tags.length(); i++) valid &= tags.getString(i).length() <= 40;
            if (!valid) throw new Server.Fail(400, "最多30个标签，每个不超过40字");
            note.put("tags", tags);
        }
        note.put("favorite", body.optBoolean("favorite", note.getBoolean("favorite"))).put("deleted", deleted).put("notebookId", bookId);
        notes.put(note.getString("id"), note);
        return reply(touch(note, call), call);
    }

    private static JSONObject touch(JSONObject note, Server.Call call) throws JSONException {
        return note.put("version", note.getLong("version") + 1).put("updatedAt", Server.now())
            .put("editIp", call.ip).put("editDevice", call.agent == null ? JSONObject.NULL : call.agent);
    }

    private static JSONObject snapshot(JSONObject note) throws JSONException {
        JSONObject saved = new JSONObject().put("id", Server.id()).put("noteId", note.getString("id"))
            .put("savedAt", note.getString("updatedAt")).put("editIp", note.opt("editIp")).put("editDevice", note.opt("editDevice"));
        for (String key : BODY) saved.put(key, note.get(key));
        return saved;
    }

    private static Server.Fail conflict() { return new Server.Fail(409, "其他设备已修改此笔记，请先同步；本机草稿仍保留"); }

    private JSONObject member(String userId, String role) throws JSONException {
        return new JSONObject().put("userId", userId)
            .put("username", server.accounts.users.get(userId).getString("username")).put("role", role);
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, JSONObject note) throws JSONException {
        return map.computeIfAbsent(note.getString("id"), key -> new ArrayList<>());
    }

    private static JSONObject find(List<JSONObject> list, String id) throws JSONException {
        for (JSONObject item : list) if (item.getString("id").equals(id)) return item;
        throw new Server.Fail(404, "记录不存在");
    }
}
