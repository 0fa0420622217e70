package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.Test;

public class VpnQrTest {
    static final String LINK = "trojan://secret@t.example:443?sni=front.example";
    static final String LOGIN = "https://note.welsaro.example/#/pages/qr-approve/index?id=" + "a".repeat(43);

    static RGBLuminanceSource qr(String text, boolean lightOnDark) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) pixels[y * 240 + x] = matrix.get(x, y) != lightOnDark ? 0xFF000000 : 0xFFFFFFFF;
        return new RGBLuminanceSource(240, 240, pixels);
    }

    @Test public void scannedCodesReadBack() throws Exception {
        assertEquals(LINK, VpnQr.decode(qr(LINK, false)));
        assertEquals(LINK, VpnQr.decode(qr(LINK, true)));
        assertEquals(LOGIN, VpnQr.decode(qr(LOGIN, false), true));
    }

    @Test public void wrongKindRefused() throws Exception {
        for (String text : new String[]{"hello world", LOGIN})
            assertThrows(text, IllegalArgumentException.class, () -> VpnQr.decode(qr(text, false)));
        assertThrows(IllegalArgumentException.class, () -> VpnQr.decode(qr(LINK, false), true));
    }

    @Test public void sharePayload() throws Exception {
        assertEquals(LINK, VpnQr.payload(" " + LINK + "\n"));
        assertEquals("请复制配置导入", assertThrows(IllegalArgumentException.class,
            () -> VpnQr.payload("l2tp://alice:pw@vpn.example?psk=k")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> VpnQr.payload(LINK + "&alpn=" + "h2,".repeat(1000) + "h2"));
        assertThrows(IllegalArgumentException.class, () -> VpnQr.payload("ftp://files.example"));
    }
}
