/*
 * Shares the open note on the local network through a LanCast server that serves bundled asset
 * files, and builds the screen that starts, shows and stops that share. show reads the server's
 * JSON status and either shows the running link with copy and stop buttons or offers one start
 * button per local address. changed pushes later saves of the cast note to the server. noteId
 * records which note is cast and is cleared by every stop, so while it is empty, changed ignores
 * every notice.
 */
package com.welsaro.notes.nativeapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;

import com.welsaro.notes.LanCast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

final class NativeLanCast {
    private final MainActivity app;
    private final LanCast server;
    /**
     * Id of the note passed to server.start; it is empty when no cast is running, so no real note
     * id matches it.
     */
    private String noteId = "";

    NativeLanCast(MainActivity app) {
        this.app = app;
        // The server asks for files by path, and each one is read whole from the app's "cast/"
        // asset folder in 4096-byte chunks and returned as a byte array; a missing asset makes
        // open throw out of the lambda.
        server = new LanCast(path -> {
            try (InputStream input = app.getAssets().open("cast/" + path);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                return output.toByteArray();
            }
        });
    }

    void stop() {
        server.stop();
        // Clearing the id after stopping keeps changed from pushing updates for a cast that no
        // longer exists.
        noteId = "";
    }

    private String content(JSONObject note) {
        String source = note.optString("html");
        // HTML longer than 2,097,152 characters is refused before cleaning; both callers catch the
        // exception, stop the cast and show a message.
        if (source.length() > 2097152) throw new IllegalArgumentException("笔记内容过大，无法投屏");
        // Only markup allowed by jsoup's relaxed safelist reaches the server, and relative links
        // are kept as written rather than resolved against the base URI.
        return Jsoup.clean(source, "https://notes.example", Safelist.relaxed().preserveRelativeLinks(true));
    }

    void changed(JSONObject notice) {
        // Notices for any other note, and all notices while nothing is cast, are ignored.
        if (!noteId.equals(notice.optString("id"))) return;
        if (notice.optBoolean("deleted") || notice.optBoolean("purged")) {
            stop();
            return;
        }
        try {
            // The server status is read first; if the server reports no active cast, only local
            // state is reset.
            if (new JSONObject(server.info()).optBoolean("active")) {
                server.update(notice.optString("title"), content(notice), app.api.token);
            } else stop();
        } catch (Exception error) {
            stop();
            app.message("投屏已停止，请重新开始");
        }
    }

    void show() {
        JSONObject note = app.note;
        // An open, undeleted note and a signed-in user are both required; otherwise nothing is
        // drawn.
        if (note == null || app.user == null || note.optBoolean("deleted")) return;
        app.shell("局域网投屏", app::detail);
        app.body.addView(app.text("在同一 Wi-Fi 的设备上打开临时链接，即可查看这篇笔记。已保存的修改会同步到接收端。", 15, 0xff476456));
        app.body.addView(app.text("链接仅分享给可信设备，一小时后失效。退出登录或关闭应用会结束投屏。", 13, 0xff586f65));
        try {
            JSONObject status = new JSONObject(server.info());
            if (status.optBoolean("active")) {
                String url = status.getString("url");
                // The active cast may belong to another note; the label says which, but the link
                // and stop button act on whatever is being cast.
                boolean current = noteId.equals(note.optString("id"));
                app.body.addView(app.text(current ? "正在投屏当前笔记" : "正在投屏另一篇笔记", 16, 0xff22705b));
                TextView link = app.text(url, 14, 0xff183e32);
                link.setTextIsSelectable(true);
                app.body.addView(link);
                app.body.addView(app.button("复制投屏链接", true, () -> {
                    app.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText("临时投屏链接", url));
                    app.message("链接已复制");
                }));
                app.body.addView(app.button("停止投屏", false, () -> {
                    stop();
                    // Calling show again after stopping redraws the screen in its idle state, with
                    // the address choices.
                    show();
                    app.message("投屏链接已失效");
                }));
                return;
            }
            // Addresses are read only when no cast is active; an empty list offers a refresh that
            // just rebuilds this screen.
            JSONArray addresses = status.getJSONArray("addresses");
            if (addresses.length() == 0) {
                app.body.addView(app.text("没有可用的局域网地址，请连接 Wi-Fi 后刷新。", 15, 0xff586f65));
                app.body.addView(app.button("刷新网络", false, this::show));
                return;
            }
            app.body.addView(app.text("选择接收设备可访问的本机地址", 14, 0xff476456));
            for (int index = 0; index < addresses.length(); ++index) {
                String address = addresses.getJSONObject(index).getString("address");
                app.body.addView(app.button("开始投屏 · " + address, true, () -> {
                    try {
                        // Content comes from the note captured when the screen was drawn; noteId
                        // is set only after start succeeds, and show then redraws into the active
                        // view.
                        server.start(note.optString("title"), content(note), app.api.token, address);
                        noteId = note.getString("id");
                        show();
                    } catch (Exception error) {
                        stop();
                        // The exception's own message is shown, or a generic one when it has none.
                        app.message(error.getMessage() == null ? "无法启动投屏" : error.getMessage());
                    }
                }));
            }
        } catch (Exception error) {
            // Status that cannot be parsed, or lacks url or addresses, leaves the screen showing
            // only the intro text.
            app.message("无法读取投屏状态，请重试");
        }
    }
}
