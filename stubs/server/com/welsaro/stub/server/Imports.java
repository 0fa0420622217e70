/*
 * Backend stand-in, ZIP import batches. The preview unpacks the uploaded ZIP for real (at most
 * 100 MB, 200 MB unpacked, 2000 files, 100 HTML notes, resources at most 10 MB each, safe paths
 * only), finds each note's local images and attachments, and keeps the batch for an hour. Importing
 * an item creates the note in the chosen notebook with its resources as attachments, the links
 * pointing at them; asking again for an imported item returns the same note.
 */
package com.welsaro.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class Imports {
    private static final long ZIP = 100L << 20, UNPACKED = 200L << 20, RESOURCE = 10L << 20;
    private record Batch(String ownerId, long expires, Map<String, byte[]> files, JSONArray items, Map<Integer, String> created) {}
    private final Server server;
    private final Map<String, Batch> batches = new HashMap<>();

    Imports(Server server) {
        this.server = server;
        server.upload("/imports/batch/preview", call -> {
            Server.Part zip = call.part("files");
            if (zip.data().length > ZIP) throw new Server.Fail(400, "ZIP 必须小于等于100MB");
            Map<String, byte[]> files = unpack(zip.data());
            JSONArray items = new JSONArray();
            for (String path : files.keySet())
                if (path.toLowerCase(Locale.ROOT).matches(".*\\.html?")) items.put(item(items.length(), path, files));
            if (items.length() == 0) throw new Server.Fail(400, "ZIP 中没有 HTML 笔记");
            if (items.length() > 100) throw new Server.Fail(400, "一个批次最多100篇笔记");
            String id = Server.id();
            batches.put(id, new Batch(call.userId(), System.currentTimeMillis() + 3600_000, files, items, new HashMap<>()));
            return new JSONObject().put("id", id).put("items", items);
        });
        server.route("POST", "/imports/batch/{id}/items/{index}", call -> {
            Batch batch = batch(call);
            int index = Integer.parseInt(call.var("index"));
            if (index < 0 || index >= batch.items.length()) throw new Server.Fail(404, "导入项目不存在");
            JSONObject item = batch.items.getJSONObject(index);
            if (!item.getBoolean("ready")) throw new Server.Fail(400, item.getString("error"));
            JSONObject book = server.notes.books.get(call.body().getString("notebookId"));
            if (book == null || !book.getString("ownerId").equals(call.userId())) throw new Server.Fail(400, "笔记本不存在");
            JSONObject done = server.notes.notes.get(batch.created.get(index));
            if (done == null) {
                done = create(item, batch.files, book.getString("id"), call.userId());
                batch.created.put(index, done.getString("id"));
            }
            return new JSONObject(done.toString()).put("accessRole", "owner");
        });
        server.route("DELETE", "/imports/batch/{id}", call -> {
            batch(call);
            batches.remove(call.var("id"));
            return new JSONObject();
        });
    }

    /** The caller's batch; 404 when unknown, 410 once its hour has passed. */
    private Batch batch(Server.Call call) throws JSONException {
        Batch batch = batches.get(call.var("id"));
        if (batch == null || !batch.ownerId.equals(call.userId())) throw new Server.Fail(404, "导入批次不存在");
        if (batch.expires < System.currentTimeMillis()) { batches.remove(call.var("id")); throw new Server.Fail(410, "导入批次已过期，请重新上传"); }
        return batch;
    }

    /** Every file by its normalised path; refuses unsafe paths and anything over the limits. */
    private static Map<String, byte[]> unpack(byte[] zip) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            byte[] buffer = new byte[65536];
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                String path = entry.getName().replace('\\', '/');
                if (path.startsWith("/") || path.matches("(.*/)?\\.\\.(/.*)?") || path.contains(":"))
                    throw new Server.Fail(400, "ZIP 包含不安全的路径：" + path);
                if (files.size() >= 2000) throw new Server.Fail(400, "ZIP 最多2000个文件");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if ((total += count) > UNPACKED) throw new Server.Fail(400, "ZIP 展开后不能超过200MB");
                    data.write(buffer, 0, count);
                }
                if (files.put(path, data.toByteArray()) != null) throw new Server.Fail(400, "ZIP 包含重复的路径：" + path);
            }
        } catch (java.util.zip.ZipException broken) { throw new Server.Fail(400, "ZIP 文件已损坏"); }
        return files;
    }

    /** The preview row of one HTML file: its title, local resources found, and what is wrong. */
    private static JSONObject item(int index, String path, Map<String, byte[]> files) throws JSONException {
        Document document = Jsoup.parse(new String(files.get(path), StandardCharsets.UTF_8));
        Element heading = document.selectFirst("h1");
        String name = path.substring(path.lastIndexOf('/') + 1);
        String title = !document.title().isBlank() ? document.title() : heading != null ? heading.text() : name.replaceAll("\\.[^.]*$", "");
        JSONArray warnings = new JSONArray();
        String error = "";
        int resources = 0;
        for (Element link : document.select("[src], a[href]")) {
            String reference = link.hasAttr("src") ? link.attr("src") : link.attr("href");
            String target = resolve(path, reference);
            if (target == null) {
                if (link.hasAttr("src") && reference.matches("(?i)https?://.*")) warnings.put("外部图片不会下载：" + reference);
            } else if (!files.containsKey(target)) warnings.put("缺少资源：" + reference);
            else if (files.get(target).length > RESOURCE) error = "资源超过10MB：" + reference;
            else resources++;
        }
        if (files.get(path).length > 1_000_000) error = "HTML 超过1MB";
        return new JSONObject().put("index", index).put("ready", error.isEmpty()).put("title", title.trim())
            .put("path", path).put("resources", resources).put("error", error).put("warnings", warnings);
    }

    /** A local reference as a path inside the ZIP, or null for links elsewhere. */
    private static String resolve(String page, String reference) {
        if (reference.isBlank() || reference.startsWith("#") || reference.startsWith("/") || reference.matches("(?i)[a-z][a-z0-9+.-]*:.*"))
            return null;
        String clean = URLDecoder.decode(reference.replaceAll("[?#].*", "").replace("+", "%2B"), StandardCharsets.UTF_8);
        List<String> parts = new ArrayList<>(List.of(page.split("/")));
        parts.remove(parts.size() - 1);
        for (String part : clean.split("/")) {
            if (part.equals("..")) { if (parts.isEmpty()) return null; parts.remove(parts.size() - 1); }
            else if (!part.isEmpty() && !part.equals(".")) parts.add(part);
        }
        return String.join("/", parts);
    }

    /** The note with its resources uploaded as attachments and its links pointing at them. */
    private JSONObject create(JSONObject item, Map<String, byte[]> files, String bookId, String ownerId) throws JSONException {
        String path = item.getString("path"), noteId = Server.id();
        Document document = Jsoup.parse(new String(files.get(path), StandardCharsets.UTF_8));
        Map<String, String> uploaded = new HashMap<>();
        for (Element link : document.select("[src], a[href]")) {
            String attribute = link.hasAttr("src") ? "src" : "href", target = resolve(path, link.attr(attribute));
            if (target == null || !files.containsKey(target)) continue;
            String fileId = uploaded.get(target);
            if (fileId == null) {
                fileId = Server.id();
                String filename = target.substring(target.lastIndexOf('/') + 1);
                server.notes.files.put(fileId, new JSONObject().put("id", fileId).put("filename", filename)
                    .put("size", (long) files.get(target).length).put("contentType", type(filename))
                    .put("noteId", noteId).put("createdAt", Server.now()));
                server.notes.blobs.put(fileId, files.get(target));
                uploaded.put(target, fileId);
            }
            link.attr(attribute, (link.tagName().equals("img") ? "/api/media/" : "/api/attachments/") + fileId);
        }
        String html = document.body().html();
        JSONObject note = new JSONObject().put("id", noteId).put("ownerId", ownerId).put("version", 1L)
            .put("title", item.getString("title").isEmpty() ? "无标题笔记" : item.getString("title")).put("html", html)
            .put("plainText", document.body().text()).put("delta", "").put("markdown", "").put("contentFormat", "html")
            .put("tags", new JSONArray()).put("favorite", false).put("deleted", false).put("purged", false)
            .put("notebookId", bookId).put("createdAt", Server.now()).put("updatedAt", Server.now());
        server.notes.notes.put(noteId, note);
        return note;
    }

    private static String type(String filename) {
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : name.endsWith(".gif") ? "image/gif"
            : name.endsWith(".webp") ? "image/webp" : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".pdf") ? "application/pdf"
            : name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }
}
