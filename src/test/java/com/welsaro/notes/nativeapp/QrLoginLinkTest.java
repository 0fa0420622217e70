/*
 * Checks that QrLoginLink.id takes the login id only from an HTTPS approval link of the accepted
 * shape, and refuses anything else with one fixed message.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import org.junit.Test;

public class QrLoginLinkTest {
    static final String ID = "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk"; // 43 characters
    static final String PAGE = "#/pages/qr-approve/index?id=";

    @Test public void idFromApprovalLinks() {
        assertEquals(ID, QrLoginLink.id("https://note.welsaro.example/" + PAGE + ID));
        // Host letter case, the default port 443 written out, and surrounding spaces are all
        // accepted.
        assertEquals(ID, QrLoginLink.id(" https://NOTE.BACKUP.EXAMPLE:443" + PAGE + ID + " "));
    }

    @Test public void otherLinksRefused() {
        // Refused: null, plain http, a lookalike host, user info, another port, a query or path
        // before the fragment, a 42-character id, extra parameters, a trailing newline, another
        // page, and text that is not a URL.
        String[] bad = {null, "http://note.welsaro.example/" + PAGE + ID, "https://note.welsaro.example.evil.example/" + PAGE + ID,
            "https://u@note.welsaro.example/" + PAGE + ID, "https://note.welsaro.example:8443/" + PAGE + ID,
            "https://note.welsaro.example/?x=1" + PAGE + ID, "https://note.welsaro.example/app" + PAGE + ID,
            "https://note.welsaro.example/" + PAGE + ID.substring(1), "https://note.welsaro.example/" + PAGE + ID + "&x=1",
            "https://note.welsaro.example/" + PAGE + ID + "\n", "https://note.welsaro.example/#/pages/other?id=" + ID, "nonsense"};
        for (String link : bad) {
            IllegalArgumentException error = assertThrows(String.valueOf(link), IllegalArgumentException.class, () -> QrLoginLink.id(link));
            assertEquals("这不是Everleaf登录二维码，请扫描电脑登录页面的二维码。", error.getMessage());
        }
    }
}
