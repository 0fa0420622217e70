/*
 * Fills the shell screen with a source download button and the text of two bundled license files
 * read from assets. When the app version does not start with the published source release, a
 * notice explains that the link points to that release. The button opens the download through an
 * external viewer, and a message appears if none can be started. Each license file is read whole
 * into memory and decoded as UTF-8. An unreadable file adds an error line in its place, and the
 * loop goes on to the next file.
 */
package com.welsaro.notes.nativeapp;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Native, offline source-code and license notices. */
final class NativeOpenSource {
    static void show(MainActivity app) {
        app.shell("开源许可与源码", app::home);
        // Prefix match, so any build whose version starts with the published release counts as
        // that release.
        if (!app.version().startsWith("0.25.1")) {
            app.body.addView(app.text("当前为本机开发测试版本，尚未公开下载。以下源码链接对应官网已发布的 "
                    + "0.25.1；本次改动保存在项目原生源码目录。", 14, 0xff586f65));
        }
        app.body.addView(app.button(app.version().startsWith("0.25.1")
                ? "下载对应版本源码"
                : "下载已公开的 0.25.1 源码", true, () -> {
            try {
                // ACTION_VIEW hands the address to whichever app handles it; when none does,
                // startActivity throws and the catch shows a fallback message.
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://notes.example/downloads/Welsaro-Notes-0.25.1-Android-Native-Source.zip")));
            } catch (Exception error) {
                app.message("请在官网下载页面获取源码");
            }
        }));
        for (String name : new String[]{"OPEN-SOURCE.md", "GPL-3.0.txt"}) {
            // Try-with-resources closes both streams even when reading fails partway.
            try (InputStream input = app.getAssets().open("licenses/" + name);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // Copies 4096-byte chunks until read returns -1 at end of file.
                for (int count; (count = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, count);
                }
                app.body.addView(app.text(new String(output.toByteArray(), StandardCharsets.UTF_8),
                        13, 0xff334e43));
            } catch (IOException error) {
                app.body.addView(app.text("许可文件读取失败，请通过官网下载对应源码。", 14, 0xff9b3434));
            }
        }
    }
}
