package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.github.shadowsocks.bg.SsrClientWrapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welsaro.stub.device.Device;
import com.welsaro.stub.device.ShadowVpnBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VpnTest {
    static final String SSR = "ssr://" + b64("127.0.0.1:8388:auth_aes128_md5:aes-256-cfb:tls1.2_ticket_auth:" + b64("ssr-secret"));
    static final String VLESS = "vless://0b5f7a1e-3c2d-4e5f-8a9b-1c2d3e4f5a6b@127.0.0.1:8443?security=tls&sni=edge.example&type=ws&path=%2Fws";
    private Screen screen;
    private String username;

    static String b64(String text) { return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes()); }

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        NotesVpnService.state = "未连接";
        ShadowVpnBuilder.last = null;
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stop() {
        if (NotesVpnService.state.equals("已连接") || NotesVpnService.state.equals("连接中")) NotesVpnService.disconnect(screen.activity);
        screen.settle();
    }

    private void signIn(String role) {
        String[] account = Backend.account(role);
        username = account[0];
        Backend.signIn(screen, account);
        screen.tap("VPN");
    }

    private void paste(String link) {
        screen.tap("粘贴连接配置");
        screen.type("粘贴分享链接或 WireGuard 配置", link);
        screen.tap("继续");
    }

    /** Lets the phone run until the condition holds, for at most 15 s. */
    private void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(NotesVpnService.state + "\n" + screen.text());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            screen.settle();
        }
    }

    private void connected(String detail) throws Exception {
        until(() -> screen.text().contains("已连接\n" + detail + "\n"));
    }

    @Test
    public void ssrLineIsPastedSavedConnectedAndDisconnected() throws Exception {
        signIn("user");
        paste("ssr://bad");
        assertTrue(screen.text(), screen.text().contains("（提示）不是有效的受支持VPN配置"));
        screen.type("搜索当前页和本机线路", "vless");
        paste(SSR);
        assertTrue(screen.text(), screen.text().contains("服务器：127.0.0.1\n端口：8388"));
        screen.tap("保存线路");
        assertTrue(screen.text().contains("（提示）线路已导入，尚未连接"));
        screen.tap("连接此线路");
        screen.tap("连接");
        connected("导入的 SSR 线路 · SSR 127.0.0.1:8388");
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        assertEquals(List.of(screen.activity.getPackageName()), tun.disallowed);
        assertFalse("the pending line is consumed", new Vault(screen.activity).get("vpn-pending").contains("ssr"));
        screen.tap("断开连接");
        until(() -> screen.text().contains("\n未连接\n"));
        assertFalse(screen.text().contains("导入的 SSR 线路 ·"));
        screen.tap("连接此线路");
        screen.tap("连接");
        connected("导入的 SSR 线路 · SSR 127.0.0.1:8388");
        SsrClientWrapper.stopSsrClient();
        until(() -> screen.text().contains("\n线路连接已中断\n") && !ShadowVpnBuilder.up());
    }

    @Test
    public void l2tpLineConnectsThroughL2tpSession() throws Exception {
        signIn("user");
        paste("l2tp://alice:pa55word@127.0.0.1?psk=shared-key");
        screen.tap("保存线路");
        screen.tap("连接此线路");
        screen.tap("连接");
        connected("导入的 L2TP 线路 · L2TP 127.0.0.1");
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals("青叶 L2TP", tun.session);
        assertEquals(1402, tun.mtu);
        assertEquals(List.of("192.168.42.10/32"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("1.1.1.1"), tun.dns);
        screen.tap("断开连接");
        until(() -> screen.text().contains("\n未连接\n"));
    }

    @Test
    public void accountLineConnectsAfterConsent() throws Exception {
        signIn("user");
        Backend.line(username, "东京线路", VLESS);
        screen.tap("VPN");
        assertTrue(screen.text(), screen.text().contains("VLESS · 账号同步\n东京线路"));
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        screen.tap("连接此线路");
        screen.tap("连接");
        Intent consent = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("", new Vault(screen.activity).get("vpn-pending"));
        screen.tap("连接此线路");
        screen.tap("连接");
        consent = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen.activity).receiveResult(consent, Activity.RESULT_OK, null);
        connected("东京线路 · VLESS 127.0.0.1:8443");
    }

    @Test
    public void lineIsImportedFromAPickedQrPicture() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(VLESS, BarcodeFormat.QR_CODE, 320, 320);
        BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 320; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        File picture = File.createTempFile("line", ".png");
        ImageIO.write(image, "png", picture);
        signIn("user");
        screen.tap("图片导入");
        screen.pick(picture);
        until(() -> screen.text().contains("确认导入线路"));
        assertTrue(screen.text(), screen.text().contains("服务器：127.0.0.1\n端口：8443"));
        screen.tap("保存线路");
        assertTrue(screen.text(), screen.text().contains("VLESS · 本机导入\n导入的 VLESS 线路"));
    }

    @Test
    public void meshRegistersConnectsWhenOnlineAndStops() throws Exception {
        signIn("user");
        assertFalse("mesh needs meshEnabled, VIP or admin", screen.text().contains("[异地组网]"));
        screen.tap("返回");
        screen.tap("退出");
        screen.tap("退出");
        signIn("admin");
        screen.tap("异地组网");
        screen.tap("连接");
        until(() -> screen.text().contains("异地组网 · 连接中"));
        JSONObject device = devices().getJSONObject(0);
        assertFalse(device.getBoolean("online"));
        String address = device.getJSONObject("device").getString("address");
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals(List.of(address.substring(0, address.lastIndexOf('.')) + ".0/24"), tun.routes);
        assertEquals(1280, tun.mtu);
        assertTrue(tun.bypass);
        // The first heartbeat, 5 s on, finds the device online with this connection.
        until(() -> screen.text().contains("异地组网 · 已连接"));
        assertTrue(devices().getJSONObject(0).getBoolean("online"));
        screen.tap("断开连接");
        until(() -> screen.text().contains("异地组网 · 未连接"));
        for (int wait = 0; !devices().getJSONObject(0).getJSONObject("device").isNull("connectionId"); wait++) {
            assertTrue("the disconnect reaches the server", wait < 50);
            Thread.sleep(100);
        }
        assertFalse(devices().getJSONObject(0).getBoolean("online"));
        String record = "mesh-stop-" + ((MainActivity) screen.activity).user.getString("id");
        until(() -> { try { return new Vault(screen.activity).get(record).isEmpty(); } catch (Exception error) { return false; } });
        screen.tap("异地组网");
        screen.tap("连接");
        until(ShadowVpnBuilder::up);
        new Vault(screen.activity).put("token", "no-longer-valid");
        until(() -> screen.text().contains("异地组网 · 组网授权、握手或网络已失效") && !ShadowVpnBuilder.up());
    }

    @Test
    public void lineInfoKeepsNoSecretsAndReadsItsOwnOutput() throws Exception {
        String wireguard = "[Interface]\nPrivateKey = " + Base64.getEncoder().encodeToString(new byte[32])
            + "\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = " + Base64.getEncoder().encodeToString(new byte[32]) + "\nEndpoint = wg.example:51820\n";
        String[][] cases = {{SSR, "SSR 127.0.0.1:8388", "ssr-secret"}, {"l2tp://alice:pa55word@10.1.2.3?psk=shared-key", "L2TP 10.1.2.3", "pa55word"},
            {VLESS, "VLESS 127.0.0.1:8443", "0b5f7a1e"}, {wireguard, "WireGuard wg.example:51820", "AAAAAAAA"}};
        for (String[] line : cases) {
            JSONObject info = VpnLineInfo.safe(line[0], new JSONObject().put("name", "线路\n一").put("location", "东京").put("content", line[0]));
            assertFalse(info.toString(), info.toString().contains(line[2]) || info.toString().contains("shared-key"));
            assertEquals("线路 一 · " + line[1] + " · 东京", VpnLineInfo.display(VpnLineInfo.safe(line[0], info).toString()));
        }
        assertEquals("", VpnLineInfo.display(""));
        assertEquals("", VpnLineInfo.display("{broken"));
    }

    private JSONArray devices() throws Exception {
        Api api = new Api(screen.activity);
        api.token = new Vault(screen.activity).get("token");
        return (JSONArray) api.request("/mesh/devices", "GET", null);
    }
}
