/*
 * Drives the VPN management screens as an admin: servers, scripts, lines, a remote terminal and
 * router records. NotesVpnService.state is a static field shared by all tests, so start() resets
 * it and stop() disconnects any connection still active or in progress. Helpers add records by tab
 * and hint text. until() advances the main looper's clock as well as real time, so posted delayed
 * tasks also run.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnAssetsTest {
    /**
     * Gives each test files that are deleted afterwards, used as upload sources and download
     * targets.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Screen screen;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        // The state survives from earlier tests, so it is set back to 未连接 before any screen reads
        // it.
        NotesVpnService.state = "未连接";
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stop() {
        // Only a connected or connecting service needs stopping; settle() then lets the disconnect
        // finish.
        if (NotesVpnService.state.equals("已连接") || NotesVpnService.state.equals("连接中")) NotesVpnService.disconnect(screen.activity);
        screen.settle();
    }

    /** Signs in with VPN management allowed (the admin role), opens it. */
    private void open() {
        Backend.signIn(screen, "admin");
        screen.tap("VPN管理");
    }

    /** Lets the phone run (its clock too) until the screen shows the text, for at most 15 s. */
    private void until(String text) throws Exception {
        // Each round sleeps 100 ms of real time and moves the main looper 800 ms ahead, so delayed
        // posts run about eight times faster than the wall clock. The loop fails after 15 s with
        // the screen text.
        for (long end = System.currentTimeMillis() + 15000; !screen.text().contains(text); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(screen.text());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            screen.settle();
        }
    }

    private void add(String kind, String name, String contentHint, String content) {
        screen.tap(kind);
        // The add button depends on the tab: 服务器 uses 添加服务器, 脚本库 uses 新建脚本, and any other tab uses
        // 添加线路.
        screen.tap(kind.equals("服务器") ? "添加服务器" : kind.equals("脚本库") ? "新建脚本" : "添加线路");
        screen.type("名称", name);
        screen.type(contentHint, content);
    }

    private void addServer() {
        // The connection info is one space-separated line: host, port 2222, account, password.
        add("服务器", "东京一号", "服务器连接信息（IP、端口、账号、密码）", "vps1.example 2222 root secret");
        screen.tap("保存记录");
    }

    @Test
    public void serverIsFingerprintedAndAScriptInstalledWithItsOutput() {
        open();
        add("脚本库", "init.sh", "脚本内容（UTF-8）", "apt-get update");
        screen.tap("保存记录");
        screen.back();
        addServer();
        screen.tap("选择脚本安装");
        screen.tap("我的脚本");
        screen.tap("init.sh");
        // Before running, the host's SHA256 fingerprint is shown for checking; the two
        // confirmations follow.
        assertTrue(screen.text(), screen.text().contains("核验 SSH 主机指纹\nvps1.example\nSHA256:"));
        screen.tap("确认");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("任务输出"));
        assertTrue(screen.text().contains("服务器：东京一号（vps1.example:2222）\n脚本：init.sh"));
        screen.back();
        // Back on the list, the task shows as server · script with its final status.
        assertTrue(screen.text(), screen.text().contains("东京一号 · init.sh\nSUCCEEDED"));
    }

    @Test
    public void scriptIsUploadedFromAFileAndDownloadedBackTheSame() throws Exception {
        File script = folder.newFile("deploy.sh"), saved = folder.newFile("saved.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho 部署\n".getBytes(StandardCharsets.UTF_8));
        open();
        screen.tap("脚本库");
        screen.tap("上传 .sh 文件");
        screen.pick(script);
        assertTrue(screen.text(), screen.text().contains("echo 部署"));
        screen.tap("下载脚本");
        screen.pick(saved);
        assertTrue(screen.text(), screen.text().contains("脚本已下载"));
        // The downloaded file must match the upload byte for byte, including UTF-8 text and the
        // trailing newline.
        assertEquals("#!/bin/sh\necho 部署\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void lineIsCreatedUnderAServerAndConnected() throws Exception {
        open();
        addServer();
        screen.back();
        add("VPN线路", "东京 VLESS", "线路链接 / 连接配置", VpnTest.VLESS);
        screen.tap("选择关联服务器");
        screen.tap("东京一号");
        screen.tap("保存记录");
        screen.back();
        assertTrue(screen.text(), screen.text().contains("东京 VLESS\nVLESS ·"));
        screen.tap("连接此线路");
        screen.tap("连接");
        until("已连接\n东京 VLESS · VLESS 127.0.0.1:8443\n");
    }

    @Test
    public void terminalEchoesACommandAndCloses() throws Exception {
        open();
        addServer();
        screen.tap("远程 SSH");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("root@vps1.example:2222 已连接"));
        screen.type("输入命令或回答脚本提示", "uptime");
        screen.tap("发送命令");
        // Terminal output ends lines with \r\n, so the echoed command follows 已连接 after a CRLF.
        until("已连接\r\nuptime");
        screen.tap("断开 SSH");
        assertTrue(screen.text(), screen.text().contains("[添加服务器]"));
    }

    @Test
    public void ikuaiRecordIsAddedItsPasswordCopiedThenDeleted() {
        open();
        screen.tap("iKuai 管理");
        screen.tap("新增 iKuai");
        screen.type("名称", "办公室路由");
        screen.type("HTTP / HTTPS 管理地址", "http://router.example:8080");
        screen.type("账号", "admin");
        screen.type("密码", "router-pass");
        screen.tap("保存 iKuai");
        screen.tap("复制密码");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("已复制iKuai 密码"));
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying needs confirmation; afterwards the password is in the primary clip.
        assertEquals("router-pass", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.tap("删除记录");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("暂无匹配的 iKuai 记录。"));
    }

    @Test
    public void aStaleVersionIsRefused() {
        open();
        addServer();
        screen.tap("修改记录");
        // A second activity shares the stored session, so it reaches VPN management without
        // signing in. It saves the same record first, while the first screen's form still holds
        // the older version.
        Screen other = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        other.tap("VPN管理");
        other.tap("查看与操作");
        other.tap("修改记录");
        other.type("名称", "东京二号");
        other.tap("保存记录");
        screen.type("名称", "大阪一号");
        screen.tap("保存记录");
        assertTrue(screen.text(), screen.text().contains("（提示）记录已被修改，请刷新后重试"));
    }

    @Test
    public void withoutVipOrVpnAccessThereIsNoVpnManagement() {
        Backend.signIn(screen, "user");
        // A plain user gets no VPN management entry at all.
        assertFalse(screen.text(), screen.text().contains("[VPN管理]"));
    }
}
