/*
 * Casts the open note over the local network from a Robolectric MainActivity and reads it back
 * with plain HttpURLConnection requests, as a browser on the LAN would. start() signs in a new
 * user and saves the note 周会记录. cast() starts casting from the casting panel and pulls the link,
 * with its port and 32-character token, out of the screen text. The first test follows a save and
 * an uploaded image through the cast page, the viewer script, the note JSON and the media path,
 * then stops the cast. The second checks that paths outside the token get 404 and that signing out
 * closes the server.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welsaro.stub.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanCastTest {
    private Screen screen;
    private MainActivity app;

    @Before
    public void start() {
        Backend.origin();
        System.setProperty("welsaro.cast.address", "127.0.0.1");
        Device.online(RuntimeEnvironment.getApplication());
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        app = (MainActivity) screen.activity;
        Backend.signIn(screen, "user");
        screen.tap("新建笔记");
        screen.type("笔记标题", "周会记录");
        screen.type("正文", "讨论发布计划");
        screen.tap("保存");
    }

    /** Starts casting the open note on 127.0.0.1 and returns the link shown. */
    private String cast() {
        app.casting.show();
        screen.settle();
        screen.tap("开始投屏 · 127.0.0.1");
        Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/[A-Za-z0-9_-]{32}/").matcher(screen.text());
        assertTrue(screen.text(), link.find());
        return link.group();
    }

    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = get(url);
        // Any status other than 200 fails, with the URL as the message.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    private static JSONObject note(String link) throws Exception {
        return new JSONObject(new String(read(link + "note"), StandardCharsets.UTF_8));
    }

    /**
     * Only a ConnectException counts as stopped. Any HTTP answer, even an error code, fails the
     * test.
     */
    private static void assertRefused(String url) throws IOException {
        try {
            get(url).getResponseCode();
            fail("still served: " + url);
        } catch (java.net.ConnectException refused) {
            // The server socket is closed.
        }
    }

    /** Uploads an image to the open note as the signed-in user and returns its attachment id. */
    private String upload(byte[] image) throws Exception {
        // The upload bypasses the UI and posts straight to the backend's attachments endpoint for
        // the open note, using the bearer token the app holds.
        HttpURLConnection connection = get(Backend.origin() + "/api/notes/" + app.note.getString("id") + "/attachments");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + app.api.token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=cast");
        // Writes a single multipart part named file inside boundary "cast", closed by --cast--.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--cast\r\nContent-Disposition: form-data; name=\"file\"; filename=\"图.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(image);
            out.write("\r\n--cast--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
    }

    @Test
    public void castServesTheNoteFollowsSavesPassesImagesOnAndStops() throws Exception {
        String link = cast();
        assertTrue(screen.text().contains("正在投屏当前笔记"));
        // The cast page loads viewer.js, which fetches the relative path note, so both must
        // resolve under the token link.
        assertTrue(new String(read(link), StandardCharsets.UTF_8).contains("<script src=\"viewer.js\">"));
        assertTrue(new String(read(link + "viewer.js"), StandardCharsets.UTF_8).contains("fetch('note'"));
        JSONObject first = note(link);
        assertEquals("周会记录", first.getString("title"));
        assertTrue(first.getString("html").contains("讨论发布计划"));

        // Eleven fixed bytes uploaded as image/png; the cast must hand back exactly these bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
        String id = upload(image);
        // After edit(true), the HTML 源码 field takes markup that embeds the uploaded id.
        app.edit(true);
        screen.type("HTML 源码", "<p>发布推迟到周五</p><p><img src=\"/api/media/" + id + "\"></p>");
        screen.tap("保存");
        JSONObject saved = note(link);
        assertTrue(saved.getString("html"), saved.getString("html").contains("发布推迟到周五"));
        assertTrue(saved.getString("html").contains("src=\"/api/media/" + id + "\""));
        // The same link follows the save without a restart, and the revision number grows.
        assertTrue(saved.getInt("revision") > first.getInt("revision"));
        // Media referenced by the note is also served under the token path.
        assertArrayEquals(image, read(link + "api/media/" + id));

        app.casting.show();
        screen.settle();
        // After stopping, the start button is back and the server socket refuses connections.
        screen.tap("停止投屏");
        assertTrue(screen.text(), screen.text().contains("[开始投屏 · 127.0.0.1]"));
        assertRefused(link + "note");
    }

    @Test
    public void wrongPathsAreRefusedAndSigningOutEndsTheCast() throws Exception {
        String link = cast();
        String root = link.substring(0, link.indexOf('/', "http://".length()) + 1);
        // These paths all get 404: the root, a file at the root, media without the token, an all-A
        // token of the right length, dot-dot escapes, a manifest name and an API path.
        for (String wrong : new String[] {root, root + "index.html", root + "api/media/x",
            root + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/", link + "../index.html", link + "../../etc/passwd",
            link + "AndroidManifest.xml", link + "api/notes"})
            assertEquals(wrong, 404, get(wrong).getResponseCode());
        // Two backs reach the list, and signing out takes two taps on 退出. Once the sign-in button
        // shows, the cast link no longer connects.
        screen.tap("返回");
        screen.tap("返回");
        screen.tap("退出");
        screen.tap("退出");
        assertTrue(screen.text().contains("[登录]"));
        assertRefused(link);
    }
}
