/*
 * Backend stand-in, tasks group: each user's tasks with a date (yyyy-MM-dd), a time (HH:mm), an
 * optional note they can access, and a version that PUT and DELETE must match (409 otherwise).
 */
package com.welsaro.stub.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tasks {
    final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Server server;

    Tasks(Server server) {
        this.server = server;
        server.route("GET", "/tasks", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject task : tasks.values()) if (task.getString("ownerId").equals(call.userId())) list.put(task);
            return list;
        });
        server.route("POST", "/tasks", call -> save(call, new JSONObject().put("id", Server.id())
            .put("ownerId", call.userId()).put("version", 0L)));
        server.route("PUT", "/tasks/{id}", call -> save(call, task(call, call.body().optLong("version", -1))));
        server.route("DELETE", "/tasks/{id}", call ->
            tasks.remove(task(call, Long.parseLong(call.query("version"))).getString("id")));
    }

    private JSONObject task(Server.Call call, long version) throws JSONException {
        JSONObject task = tasks.get(call.var("id"));
        if (task == null || !task.getString("ownerId").equals(call.userId())) throw new Server.Fail(404, "任务不存在");
        if (task.getLong("version") != version) throw new Server.Fail(409, "任务已在其他设备修改，请刷新后重试");
        return task;
    }

    private JSONObject save(Server.Call call, JSONObject task) throws JSONException {
        JSONObject body = call.body();
        String title = body.getString("title").trim();
        if (title.isEmpty() || title.length() > 200) throw new Server.Fail(400, "任务标题需为 1 到 200 字");
        Object noteId = body.isNull("noteId") ? JSONObject.NULL : body.getString("noteId");
        if (noteId instanceof String id && server.notes.role(server.notes.notes.get(id), call.userId()) == null)
            throw new Server.Fail(400, "关联笔记不存在");
        Object date = body.isNull("dueDate") ? JSONObject.NULL : LocalDate.parse(body.getString("dueDate")).toString();
        Object time = date == JSONObject.NULL || body.isNull("dueTime") ? JSONObject.NULL
            : LocalTime.parse(body.getString("dueTime")).toString();
        task.put("title", title).put("noteId", noteId).put("dueDate", date).put("dueTime", time)
            .put("completed", body.optBoolean("completed")).put("remind", body.optBoolean("remind"))
            .put("version", task.getLong("version") + 1).put("updatedAt", Server.now());
        tasks.put(task.getString("id"), task);
        return task;
    }
}
