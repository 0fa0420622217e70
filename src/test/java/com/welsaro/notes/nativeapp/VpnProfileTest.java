package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileTest {
    static final String UUID = "0b7f3e2a-1c4d-4e5f-8a9b-0c1d2e3f4a5b";
    static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    static final String WG = "# office\n[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.0.0.2/32, fd00::2/128\n\n[Peer]\nPublicKey = "
        + KEY + "\nEndpoint = [2001:db8::9]:51820\n";

    static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject out(String link) throws Exception {
        JSONObject config = new JSONObject(VpnProfile.configuration(link));
        assertEquals("vpn", config.getJSONObject("route").getString("final"));
        return config.getJSONArray("outbounds").getJSONObject(0);
    }

    @Test public void shareLinksToConfigs() throws Exception {
        JSONObject ss = out(" ss://" + b64("aes-256-gcm:pa:ss") + "@[2001:db8::1]:8388#home ");
        assertEquals("shadowsocks|vpn|2001:db8::1|8388|aes-256-gcm|pa:ss", String.join("|", ss.getString("type"), ss.getString("tag"),
            ss.getString("server"), ss.get("server_port").toString(), ss.getString("method"), ss.getString("password")));
        assertEquals("p+w", out("ss://chacha20-ietf-poly1305:p+w@s.example").getString("password"));

        // Standard Base64, as such links usually are: "???" makes a slash.
        JSONObject vmess = out("vmess://" + Base64.getEncoder().encodeToString(("{\"ps\":\"???\",\"add\":\"v.example\",\"port\":8443,\"id\":\"" + UUID
            + "\",\"tls\":\"tls\",\"sni\":\"\",\"host\":\"cdn.example\",\"net\":\"ws\",\"path\":\"/ws\"}").getBytes(StandardCharsets.UTF_8)));
        assertEquals(8443, vmess.getInt("server_port"));
        assertEquals(UUID, vmess.getString("uuid"));
        assertEquals("cdn.example", vmess.getJSONObject("tls").getString("server_name"));
        assertEquals("/ws", vmess.getJSONObject("transport").getString("path"));
        assertEquals("cdn.example", vmess.getJSONObject("transport").getJSONObject("headers").getString("Host"));

        JSONObject vless = out("vless://" + UUID + "@r.example:443?security=reality&pbk=PUB&sid=ab&flow=xtls-rprx-vision&type=grpc&path=svc");
        assertEquals("PUB", vless.getJSONObject("tls").getJSONObject("reality").getString("public_key"));
        assertEquals("chrome", vless.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"));
        assertEquals("r.example", vless.getJSONObject("tls").getString("server_name"));
        assertEquals("svc", vless.getJSONObject("transport").getString("service_name"));
        assertFalse(out("vless://" + UUID + "@r.example?security=none").has("tls"));

        JSONObject trojan = out("trojan://p%40ss@t.example?sni=front.example&alpn=h2,http/1.1");
        assertEquals("p@ss", trojan.getString("password"));
        assertEquals(443, trojan.getInt("server_port"));
        assertEquals("front.example", trojan.getJSONObject("tls").getString("server_name"));
        assertEquals("http/1.1", trojan.getJSONObject("tls").getJSONArray("alpn").getString(1));

        JSONObject hy2 = out("hy2://pw@h.example:8443?obfs=salamander&obfs-password=ob");
        assertEquals("hysteria2", hy2.getString("type"));
        assertEquals("ob", hy2.getJSONObject("obfs").getString("password"));
        assertEquals("hysteria2", out("hysteria2://pw@h.example").getString("type"));

        JSONObject tuic = out("tuic://" + UUID + ":pw@q.example:443?congestion_control=bbr");
        assertEquals("pw", tuic.getString("password"));
        assertEquals("h3", tuic.getJSONObject("tls").getJSONArray("alpn").getString(0));
        assertEquals("bbr", tuic.getString("congestion_control"));
    }

    @Test public void ssrL2tpAndWireGuard() throws Exception {
        String ssrLink = "ssr://" + b64("ssr.example:8443:auth_aes128_md5:aes-256-cfb:tls1.2_ticket_auth:" + b64("pw:1")
            + "/?obfsparam=" + b64("cdn.example") + "&remarks=" + b64("x")) + "#name";
        VpnProfile.validate(ssrLink);
        JSONObject ssr = VpnProfile.ssr(ssrLink);
        assertEquals("ssr.example|8443|pw:1|aes-256-cfb|auth_aes128_md5|tls1.2_ticket_auth|cdn.example||" + VpnProfile.LOCAL_PORT,
            String.join("|", ssr.getString("server"), ssr.get("server_port").toString(), ssr.getString("password"), ssr.getString("method"),
                ssr.getString("protocol"), ssr.getString("obfs"), ssr.getString("obfs_param"), ssr.getString("protocol_param"),
                ssr.get("local_port").toString()));

        String l2tpLink = "l2tp://alice:p%2Bw+x@vpn.example?psk=s%21k";
        VpnProfile.validate(l2tpLink);
        JSONObject l2tp = VpnProfile.l2tp(l2tpLink);
        assertEquals("vpn.example|alice|p+w+x|s!k", String.join("|", l2tp.getString("server"), l2tp.getString("username"),
            l2tp.getString("password"), l2tp.getString("psk")));

        assertEquals("wireguard", VpnProfile.protocol(WG));
        JSONObject config = new JSONObject(VpnProfile.configuration(WG));
        assertEquals(0, config.getJSONArray("outbounds").length());
        JSONObject wg = config.getJSONArray("endpoints").getJSONObject(0);
        assertEquals("vpn", wg.getString("tag"));
        assertEquals("fd00::2/128", wg.getJSONArray("address").getString(1));
        JSONObject peer = wg.getJSONArray("peers").getJSONObject(0);
        assertEquals("2001:db8::9", peer.getString("address"));
        assertEquals(51820, peer.getInt("port"));
        assertEquals("[\"0.0.0.0\\/0\",\"::\\/0\"]", peer.getJSONArray("allowed_ips").toString());
        assertEquals(config.toString(), VpnProfile.configuration("wireguard://" + b64(WG)));
    }

    @Test public void badLinksRefused() {
        String[] bad = {"", "http://proxy.example:8080", "ss://aes-256-gcm:pw@s.example?plugin=obfs-local", "ss://" + b64("nocolon") + "@s.example",
            "vless://not-a-uuid@r.example", "vless://" + UUID + "@r.example?security=reality", "vless://" + UUID + "@r.example?type=kcp",
            "trojan://pw@t.example?allowInsecure=1", "trojan://pw@t.example?ca=" + b64("not a cert"), "trojan://@t.example",
            "trojan://pw@t.example?sni=a b", "vmess://" + b64("{\"add\":\"v.example\",\"port\":0,\"id\":\"" + UUID + "\"}"),
            "tuic://" + UUID + "@q.example", "hy2://pw@h.example?obfs=salamander",
            "ssr://" + b64("ssr.example:70000:origin:aes-256-cfb:plain:" + b64("pw")), "ssr://" + b64("ssr.example:8443:origin:plain"),
            "l2tp://alice:pw@vpn.example", "l2tp://alice@vpn.example?psk=k",
            WG + "[Peer]\n", WG.replace("PrivateKey = " + KEY, "PrivateKey = " + KEY.substring(4)),
            WG.replace("Endpoint = [2001:db8::9]:51820", "Endpoint = wg.example"), WG + "Garbage\n"};
        for (String link : bad) assertThrows(link, IllegalArgumentException.class, () -> VpnProfile.validate(link));
    }
}
