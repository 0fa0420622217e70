/*
 * Backend stand-in, AI group: stands in for the AI service, which can't be had here. No model runs:
 * each action is worked out from the note's own text (its sentences), and the note must be one the
 * user can read.
 */
package com.welsaro.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

final class Ai {
    private static final List<String> ACTIONS = List.of("summary", "polish", "continue", "translate", "todos", "title", "ask");

    Ai(Server server) {
        server.route("GET", "/ai/status", call -> new JSONObject().put("configured", true).put("provider", "stand-in")
            .put("model", "note-text").put("autoFallback", false).put("providers", new JSONArray()).put("routingVersion", "1"));
        server.route("POST", "/ai/generate", call -> {
            JSONObject body = call.body();
            String action = body.getString("action"), instruction = body.optString("instruction").trim();
            if (!body.optBoolean("consent")) throw new Server.Fail(400, "请先同意发送笔记内容");
            if (!ACTIONS.contains(action) || instruction.length() > 1500) throw new Server.Fail(400, "请求内容无效");
            if (action.equals("ask") && instruction.isEmpty()) throw new Server.Fail(400, "请输入问题");
            JSONObject note = server.notes.notes.get(body.getString("noteId"));
            if (server.notes.role(note, call.userId()) == null) throw new Server.Fail(404, "笔记不存在");
            List<String> sentences = sentences(note);
            if (sentences.isEmpty()) throw new Server.Fail(400, "笔记没有文字内容");
            return new JSONObject().put("noteId", note.getString("id")).put("provider", "stand-in")
                .put("model", "note-text").put("fallback", false).put("text", reply(action, instruction, sentences));
        });
    }

    private static List<String> sentences(JSONObject note) throws JSONException {
        String text = "markdown".equals(note.optString("contentFormat")) ? note.optString("markdown")
            : Jsoup.parse(note.optString("html")).text();
        List<String> out = new ArrayList<>();
        for (String part : text.split("(?<=[。！？!?.])|\\n")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    private static String reply(String action, String instruction, List<String> sentences) {
        switch (action) {
            case "summary": return String.join("", sentences.subList(0, Math.min(2, sentences.size())));
            case "title": return sentences.get(0).replaceAll("[。！？!?.]$", "");
            case "continue": return "接上文：" + sentences.get(sentences.size() - 1);
            case "todos": {
                StringBuilder out = new StringBuilder();
                for (String sentence : sentences) out.append("- [ ] ").append(sentence).append('\n');
                return out.toString().trim();
            }
            case "ask": {
                List<String> found = new ArrayList<>();
                for (String sentence : sentences)
                    for (String word : instruction.toLowerCase(Locale.ROOT).split("[\\s，,？?。]+"))
                        if (!word.isEmpty() && sentence.toLowerCase(Locale.ROOT).contains(word)) { found.add(sentence); break; }
                return found.isEmpty() ? "笔记中没有与问题相关的内容。" : String.join("", found);
            }
            default: return String.join("", sentences).replaceAll("\\s+", " ");
        }
    }
}
