/*
 * Backend stand-in, meetings group: rooms a user creates (instant or up to seven days ahead), invites
 * by username, joining with the room's invite secret, which gives a peer id and a meeting token
 * (X-Meeting-Token) for the room calls: the event feed numbered by seq, chat, signals relayed to
 * their target peer, leaving, and files shared in the room. Closing a room ends every session in it.
 * The Telegram bot that would deliver invites is not here; invites are kept on the room.
 */
package com.welsaro.stub.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Meetings {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A peer's events: those for everyone (target null) and those sent to it. */
    private record Event(long seq, String target, String kind, JSONObject data) {}
    private record Peer(String id, String name, String userId, long joined) {}

    private static final class Room {
        String id, title, ownerId, startsAt, invite;
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, Peer> peers = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();
        final List<JSONObject> chat = new ArrayList<>();
        final Map<String, Server.Part> files = new LinkedHashMap<>();
        long seq;
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Meeting tokens to {room id, peer id}. */
    private final Map<String, String[]> sessions = new LinkedHashMap<>();
    private final Server server;

    Meetings(Server server) {
        this.server = server;
        server.route("GET", "/meetings", call -> {
            JSONArray list = new JSONArray();
            for (Room room : rooms.values()) if (room.ownerId.equals(call.userId())) list.put(summary(room));
            return list;
        });
        server.route("POST", "/meetings", call -> {
            String title = call.body().getString("title").trim();
            if (title.isEmpty() || title.length() > 80) throw new Server.Fail(400, "会议主题需为 1 到 80 字");
            String startsAt = call.body().optString("startsAt", "");
            if (!startsAt.isEmpty()) {
                Instant start = Instant.parse(startsAt), now = Instant.now();
                if (!start.isAfter(now) || start.isAfter(now.plusSeconds(604_800)))
                    throw new Server.Fail(400, "会议开始时间须在未来7天内（北京时间）");
                startsAt = start.toString();
            }
            Room room = new Room();
            room.id = Server.id(); room.title = title; room.ownerId = call.userId(); room.startsAt = startsAt;
            room.invite = hex();
            rooms.put(room.id, room);
            return summary(room);
        });
        server.route("POST", "/meetings/{id}/close", call -> {
            Room room = owned(call);
            rooms.remove(room.id);
            sessions.values().removeIf(session -> session[0].equals(room.id));
            return new JSONObject();
        });
        server.route("POST", "/meetings/{id}/invite", call -> {
            Room room = owned(call);
            List<String> names = new ArrayList<>();
            for (String name : call.body().getString("usernames").split(",")) if (!name.isBlank()) names.add(name.trim());
            if (names.isEmpty() || names.size() > 20) throw new Server.Fail(400, "每次可邀请 1 到 20 个青叶账号");
            for (String name : names)
                if (server.accounts.byName(name) == null) throw new Server.Fail(400, "账号不存在：" + name);
            room.invited.addAll(names);
            return new JSONObject().put("invited", names.size());
        });
        server.route("POST", "/meetings/{id}/join", call -> {
            Room room = rooms.get(call.var("id"));
            if (room == null) throw new Server.Fail(404, "会议不存在或已结束");
            if (!room.invite.equals(call.body().optString("invite"))) throw new Server.Fail(403, "邀请链接无效");
            String name = call.body().optString("name").trim();
            if (name.isEmpty()) name = call.user.getString("username");
            if (name.length() > 40) name = name.substring(0, 40);
            JSONArray peers = new JSONArray();
            for (Peer peer : room.peers.values()) peers.put(new JSONObject().put("id", peer.id()).put("name", peer.name()));
            Peer peer = new Peer(Server.id(), name, call.userId(), room.seq);
            room.peers.put(peer.id(), peer);
            String token = hex();
            sessions.put(token, new String[] {room.id, peer.id()});
            return new JSONObject().put("id", peer.id()).put("token", token).put("title", room.title)
                .put("iceServers", new JSONArray()).put("peers", peers).put("chat", new JSONArray(room.chat));
        });
        server.route("GET", "/meetings/{id}/events", call -> {
            Room room = room(call); Peer self = self(call, room);
            long after = Math.max(self.joined(), Long.parseLong(call.query("after")));
            JSONArray events = new JSONArray();
            for (Event event : room.events)
                if (event.seq() > after && (event.target() == null || event.target().equals(self.id())))
                    events.put(new JSONObject().put("kind", event.kind()).put("data", event.data()));
            return new JSONObject().put("events", events).put("seq", room.seq);
        });
        server.route("POST", "/meetings/{id}/chat", call -> {
            Room room = room(call); Peer self = self(call, room);
            String text = call.body().getString("text").trim();
            if (text.isEmpty() || text.length() > 2000) throw new Server.Fail(400, "消息需为 1 到 2000 字");
            chat(room, new JSONObject().put("id", Server.id()).put("sender", self.name()).put("text", text));
            return new JSONObject();
        });
        server.route("POST", "/meetings/{id}/signal", call -> {
            Room room = room(call); Peer self = self(call, room);
            String kind = call.body().getString("kind"), target = call.body().getString("target");
            if (!kind.matches("offer|answer|ice")) throw new Server.Fail(400, "信令类型无效");
            if (!room.peers.containsKey(target)) throw new Server.Fail(404, "对方已离开会议");
            add(room, target, kind, new JSONObject().put("id", self.id()).put("name", self.name())
                .put("payload", call.body().getString("data")));
            return new JSONObject();
        });
        server.route("POST", "/meetings/{id}/leave", call -> {
            Room room = room(call); Peer self = self(call, room);
            room.peers.remove(self.id());
            sessions.remove(call.meetingToken);
            add(room, null, "left", new JSONObject().put("id", self.id()));
            return new JSONObject();
        });
        server.upload("/meetings/{id}/files", call -> {
            Room room = room(call); Peer self = self(call, room);
            Server.Part part = call.part("file");
            String id = Server.id(), filename = part.filename() == null || part.filename().isBlank() ? "附件" : part.filename();
            room.files.put(id, new Server.Part(filename, part.type(), part.data()));
            JSONObject file = new JSONObject().put("id", id).put("filename", filename);
            chat(room, new JSONObject().put("id", Server.id()).put("sender", self.name()).put("file", file));
            return file;
        });
        server.download("/meetings/{id}/files/{fileId}", call -> {
            Room room = room(call); self(call, room);
            Server.Part part = room.files.get(call.var("fileId"));
            if (part == null) throw new Server.Fail(404, "文件不存在");
            return new Server.Raw(part.type(), part.data());
        });
    }

    private static JSONObject summary(Room room) throws JSONException {
        return new JSONObject().put("id", room.id).put("title", room.title).put("participants", room.peers.size())
            .put("startsAt", room.startsAt).put("invite", room.invite);
    }

    private Room owned(Server.Call call) throws JSONException {
        Room room = rooms.get(call.var("id"));
        if (room == null || !room.ownerId.equals(call.userId())) throw new Server.Fail(404, "会议不存在或已结束");
        return room;
    }

    private Room room(Server.Call call) {
        Room room = rooms.get(call.var("id"));
        if (room == null) throw new Server.Fail(404, "会议不存在或已结束");
        return room;
    }

    /** The peer the meeting token names, in this room and for this user; 403 otherwise. */
    private Peer self(Server.Call call, Room room) throws JSONException {
        String[] session = sessions.get(call.meetingToken);
        Peer peer = session == null || !session[0].equals(room.id) ? null : room.peers.get(session[1]);
        if (peer == null || !peer.userId().equals(call.userId())) throw new Server.Fail(403, "会议会话已失效，请重新加入");
        return peer;
    }

    private static void chat(Room room, JSONObject item) {
        room.chat.add(item);
        if (room.chat.size() > 100) room.chat.remove(0);
        add(room, null, "chat", item);
    }

    private static void add(Room room, String target, String kind, JSONObject data) {
        room.events.add(new Event(++room.seq, target, kind, data));
    }

    private static String hex() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
