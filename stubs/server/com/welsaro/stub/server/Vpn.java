/*
 * Backend stand-in, VPN group: each account's VPN assets (here the LINEs that the asset list pages
 * through and the detail opens with their content) and the mesh. A device registers under a name
 * with its WireGuard public key (POST /mesh/devices {name, publicKey}, the stand-in's own endpoint;
 * registering a name again re-keys that device) and gets an address in its owner's /24 of
 * 100.96.0.0/11 and a new connection id. Heartbeats keep it online for 90 s; a disconnect with its
 * connection id ends the connection. No gateway runs here: its key pair is made at start and its
 * endpoint is this server's own address. Mesh needs meshEnabled, VIP or the admin role.
 */
package com.welsaro.stub.server;

import java.net.URI;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Vpn {
    private static final int PAGE = 20;
    private record Asset(String owner, JSONObject asset, String content) {}
    final Map<String, Asset> assets = new LinkedHashMap<>();
    /** Mesh devices by id: {id, name, publicKey, connectionId}, with their owner, host number and last heartbeat. */
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, Integer> hosts = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    /** Each owner's network number n: 100.(96 + n / 256).(n % 256).0/24. */
    private final Map<String, Integer> networks = new HashMap<>();
    private final String gatewayKey;
    private final Server server;

    Vpn(Server server) {
        this.server = server;
        try {
            byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            gatewayKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        } catch (Exception error) { throw new IllegalStateException(error); }
        server.route("GET", "/vpn/assets", call -> {
            String kind = call.query("kind");
            if (!List.of("SERVER", "SCRIPT", "LINE").contains(kind)) throw new Server.Fail(400, "资产类型无效");
            int page = Integer.parseInt(call.query("page") == null ? "0" : call.query("page"));
            if (page < 0) throw new Server.Fail(400, "页码无效");
            List<JSONObject> mine = new ArrayList<>();
            for (Asset item : assets.values())
                if (item.owner.equals(call.userId()) && item.asset.getString("kind").equals(kind)) mine.add(item.asset);
            JSONArray content = new JSONArray();
            for (int i = page * PAGE; i < Math.min(mine.size(), (page + 1) * PAGE); i++) content.put(mine.get(i));
            int pages = (mine.size() + PAGE - 1) / PAGE;
            return new JSONObject().put("content", content).put("last", page + 1 >= pages)
                .put("totalPages", pages).put("totalElements", (long) mine.size());
        });
        server.route("GET", "/vpn/assets/{id}", call -> {
            Asset item = assets.get(call.var("id"));
            if (item == null || !item.owner.equals(call.userId())) throw new Server.Fail(404, "资产不存在");
            return new JSONObject().put("asset", item.asset).put("content", item.content);
        });
        server.route("POST", "/mesh/devices", call -> register(call));
        server.route("GET", "/mesh/devices", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject device : devices.values())
                if (mesh(call).equals(owners.get(device.getString("id"))))
                    list.put(new JSONObject().put("device", new JSONObject().put("id", device.getString("id"))
                        .put("name", device.getString("name")).put("connectionId", device.get("connectionId"))
                        .put("address", address(device))).put("online", online(device)));
            return list;
        });
        server.route("GET", "/mesh/devices/{id}/configuration", call -> configuration(device(call)));
        server.route("POST", "/mesh/devices/{id}/heartbeat", call -> {
            JSONObject device = device(call);
            if (device.isNull("connectionId")) throw new Server.Fail(409, "组网连接已结束，请重新连接");
            seen.put(device.getString("id"), System.currentTimeMillis());
            return new JSONObject();
        });
        server.route("POST", "/mesh/devices/{id}/disconnect", call -> {
            JSONObject device = device(call);
            // Only the connection named ends; a later one of the same device stays up.
            if (call.body().isNull("connectionId") || call.body().getString("connectionId").equals(device.optString("connectionId")))
                device.put("connectionId", JSONObject.NULL);
            return new JSONObject();
        });
    }

    /** A LINE asset in the owner's account; host and port are read from a share link when it has them. */
    JSONObject line(String owner, String name, String content) throws JSONException {
        String protocol = content.startsWith("[Interface]") ? "wireguard" : content.contains("://")
            ? content.substring(0, content.indexOf("://")).toLowerCase() : "";
        String host = ""; int port = 0;
        try { URI uri = new URI(content); if (uri.getHost() != null) { host = uri.getHost(); port = Math.max(uri.getPort(), 0); } }
        catch (Exception notAUri) {}
        JSONObject asset = new JSONObject().put("id", Server.id()).put("kind", "LINE").put("name", name)
            .put("tags", protocol).put("protocol", protocol).put("host", host).put("port", port).put("location", "")
            .put("remark", "").put("version", 1L).put("createdAt", Server.now());
        assets.put(asset.getString("id"), new Asset(owner, asset, content));
        return asset;
    }

    private String mesh(Server.Call call) throws JSONException {
        JSONObject user = call.user;
        if (!user.optBoolean("meshEnabled") && !user.optBoolean("vipActive") && !"admin".equals(user.optString("role")))
            throw new Server.Fail(403, "当前账号未开通异地组网");
        return call.userId();
    }

    private JSONObject register(Server.Call call) throws Exception {
        String owner = mesh(call);
        String name = call.body().getString("name").trim(), key = call.body().getString("publicKey");
        if (name.isEmpty() || name.length() > 64) throw new Server.Fail(400, "设备名称需为 1 到 64 字");
        if (!key.matches("[A-Za-z0-9+/]{43}=") || Base64.getDecoder().decode(key).length != 32) throw new Server.Fail(400, "设备公钥无效");
        JSONObject device = null;
        for (JSONObject item : devices.values())
            if (owner.equals(owners.get(item.getString("id"))) && item.getString("name").equals(name)) device = item;
        if (device == null) {
            if (!networks.containsKey(owner)) {
                if (networks.size() >= 8192) throw new Server.Fail(409, "组网网段已用完");
                networks.put(owner, networks.size());
            }
            int host = 2;
            while (host <= 253 && taken(owner, host)) host++;
            if (host > 253) throw new Server.Fail(409, "组网设备已达上限");
            device = new JSONObject().put("id", Server.id()).put("name", name);
            owners.put(device.getString("id"), owner);
            hosts.put(device.getString("id"), host);
            devices.put(device.getString("id"), device);
        }
        device.put("publicKey", key).put("connectionId", Server.id());
        seen.remove(device.getString("id"));
        return configuration(device);
    }

    private boolean taken(String owner, int host) {
        for (Map.Entry<String, Integer> item : hosts.entrySet())
            if (item.getValue() == host && owner.equals(owners.get(item.getKey()))) return true;
        return false;
    }

    private JSONObject device(Server.Call call) throws JSONException {
        JSONObject device = devices.get(call.var("id"));
        if (device == null || !mesh(call).equals(owners.get(device.getString("id")))) throw new Server.Fail(404, "组网设备不存在");
        return device;
    }

    private String prefix(JSONObject device) throws JSONException {
        int network = networks.get(owners.get(device.getString("id")));
        return "100." + (96 + network / 256) + "." + network % 256 + ".";
    }

    private String address(JSONObject device) throws JSONException {
        return prefix(device) + hosts.get(device.getString("id")) + "/32";
    }

    private boolean online(JSONObject device) throws JSONException {
        Long last = seen.get(device.getString("id"));
        return !device.isNull("connectionId") && last != null && System.currentTimeMillis() - last < 90_000;
    }

    private JSONObject configuration(JSONObject device) throws Exception {
        return new JSONObject()
            .put("device", new JSONObject().put("id", device.getString("id")).put("name", device.getString("name"))
                .put("publicKey", device.getString("publicKey")).put("connectionId", device.get("connectionId")))
            .put("allowedIps", new JSONArray().put(prefix(device) + "0/24")).put("address", address(device))
            .put("serverPublicKey", gatewayKey).put("endpoint", new URI(server.origin()).getHost() + ":51820");
    }
}
