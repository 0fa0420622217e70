/*
 * Drives the app's account screens under Robolectric against Backend. Each test signs in a fresh
 * "user" account and opens the account tab, then taps, types and picks files through Screen and
 * reads the rendered text. Server state is cross-checked through the activity's Api. The tests
 * cover single-file import and its size cap, a pausable and resumable ZIP import, JSON and full
 * ZIP backup and restore, VIP payment submission, QR sign-in from a picture, password change, and
 * Telegram binding. Helpers return to the account tab after each detour, so every step starts from
 * the screen the next tap expects.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welsaro.stub.device.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Screen screen;
    private MainActivity app;
    private String[] account;

    /**
     * Runs before each test and leaves the app on the account tab, which every test takes as its
     * starting screen.
     */
    @Before
    public void signIn() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        screen = new Screen(app = Robolectric.buildActivity(MainActivity.class).setup().get());
        // account[0] is the username and account[1] the password; the password and QR tests read
        // them back.
        account = Backend.account("user");
        Backend.signIn(screen, account);
        screen.tap("账号");
    }

    /**
     * Writes the bytes into the per-test temporary folder, which the TemporaryFolder rule removes
     * after each test.
     */
    private File file(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Goes back from the account tab, saves a note through the editor, and takes its id from
     * app.note while the editor is still open. It then returns to the account tab, so callers
     * continue on the same screen.
     */
    private String newNote(String title, String text) throws Exception {
        screen.back();
        screen.tap("新建笔记");
        screen.type("笔记标题", title);
        screen.type("正文", text);
        screen.tap("保存");
        String id = app.note.getString("id");
        screen.back();
        screen.tap("账号");
        return id;
    }

    /**
     * Counts server notes whose title matches exactly. Restore and import tests use it to tell
     * added copies from duplicates; for example, restoring a one-note backup makes "出差清单" count 2.
     */
    private int count(String title) throws Exception {
        JSONArray notes = (JSONArray) app.api.request("/notes", "GET", null);
        int found = 0;
        for (int i = 0; i < notes.length(); i++) if (notes.getJSONObject(i).getString("title").equals(title)) found++;
        return found;
    }

    @Test
    public void markdownFileBecomesANoteAndA2MbFileIsRefused() throws Exception {
        screen.tap("数据工具");
        screen.tap("导入笔记文件");
        // Two million zero bytes is over the 1 MB cap, so the import must stop at the hint instead
        // of showing a preview.
        screen.pick(file("big.md", new byte[2_000_000]));
        assertTrue(screen.text(), screen.text().contains("（提示）当前原生单文件导入上限为 1MB"));
        screen.back();
        screen.tap("账号");
        screen.tap("数据工具");
        screen.tap("导入笔记文件");
        // A Markdown heading becomes the preview title, and the bold list item must reach the
        // stored html as a strong element.
        screen.pick(file("notes.md", "# 周报\n\n- 完成**导入**\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(screen.text(), screen.text().contains("<导入标题: 周报>"));
        screen.tap("确认导入为新笔记");
        assertTrue(screen.text(), screen.text().contains("（提示）笔记已导入并同步"));
        assertEquals("markdown", app.note.getString("contentFormat"));
        assertTrue(app.note.getString("html").contains("<strong>导入</strong>"));
        // One byte past 1,000,000 must fail with IOException: parse gets only a stream, so it must
        // enforce the cap on the bytes it reads.
        assertThrows(java.io.IOException.class, () -> NoteImport.parse(new ByteArrayInputStream(new byte[1_000_001]), "a.txt"));
        // A lone 0xC3 starts a two-byte UTF-8 sequence that never ends, so decoding must reject it
        // instead of substituting a character.
        assertThrows(IllegalArgumentException.class, () -> NoteImport.parse(new ByteArrayInputStream(new byte[] {(byte) 0xC3}), "a.txt"));
    }

    @Test
    public void zipOfTwoHtmlNotesIsImportedAndResumedWithoutDuplicates() throws Exception {
        File zip = new File(folder.getRoot(), "batch.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Both pages point at the same image, one from the root and one from sub/ through
            // "../", so the import must resolve both paths to img/p.png.
            String[][] entries = {{"a.html", "<title>甲笔记</title><p>图<img src=\"img/p.png\"></p>"},
                {"sub/b.html", "<h1>乙笔记</h1><a href=\"../img/p.png\">附件</a>"}, {"img/p.png", "PNGDATA"}};
            for (String[] entry : entries) { out.putNextEntry(new ZipEntry(entry[0])); out.write(entry[1].getBytes(StandardCharsets.UTF_8)); }
        }
        screen.tap("数据工具");
        screen.tap("ZIP 资源导入");
        screen.tap("选择 ZIP 文件");
        screen.pick(zip);
        // Only the two .html entries count as notes; img/p.png is treated as a resource, not a
        // third note.
        assertTrue(screen.text(), screen.text().contains("已完成 0 / 2 篇"));
        // The stand-in holds the first item while the pause is pressed, so exactly one is done.
        synchronized (Backend.lock()) {
            // click searches the live view tree instead of going through Screen, so the taps
            // happen while Backend.lock() is still held.
            click("确认／继续导入");
            Thread.sleep(600);
            click("暂停");
        }
        // Settling after the lock is released lets the held item finish before the progress count
        // is read.
        screen.settle();
        assertTrue(screen.text(), screen.text().contains("已完成 1 / 2 篇"));
        screen.back();
        // Resuming must skip the note already imported, which the counts of exactly 1 below prove.
        screen.tap("继续上次批次");
        screen.tap("确认／继续导入");
        assertTrue(screen.text(), screen.text().contains("ZIP 导入完成"));
        assertEquals(1, count("甲笔记"));
        assertEquals(1, count("乙笔记"));
        screen.tap("查看笔记");
        screen.tap("甲笔记");
        // The relative image path must be rewritten to a server media URL that ends in a
        // 36-character id.
        assertTrue(app.note.getString("html").matches("(?s).*<img src=\"/api/media/[0-9a-f-]{36}\">.*"));
    }

    /**
     * Clicks the first Button whose text equals the label, and fails the test with the label as
     * its message when none is found.
     */
    private void click(String label) {
        View found = find(app.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError(label);
        found.performClick();
    }

    /**
     * Depth-first search in child order; returns the first matching Button, or null if the subtree
     * has none.
     */
    private static View find(View view, String label) {
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(label)) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void allNotesExportedAsJsonAndRestoredAsNewNotes() throws Exception {
        newNote("出差清单", "护照");
        File backup = new File(folder.getRoot(), "backup.json");
        screen.tap("数据工具");
        screen.tap("导出全部笔记备份");
        screen.tap("选择保存位置");
        screen.pick(backup);
        assertTrue(screen.text(), screen.text().contains("（提示）笔记已导出到所选位置"));
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("出差清单"));
        screen.back();
        screen.tap("账号");
        screen.tap("数据工具");
        screen.tap("恢复 JSON 备份");
        screen.tap("选择 JSON 备份");
        screen.pick(backup);
        // The preview counts one note and one notebook. Restoring adds new notes instead of
        // overwriting, so the title then counts 2.
        assertTrue(screen.text(), screen.text().contains("1 篇笔记 · 1 个笔记本"));
        screen.tap("确认／继续恢复");
        assertTrue(screen.text(), screen.text().contains("备份恢复完成"));
        assertEquals(2, count("出差清单"));
        // A null title in a backup counts as absent.
        assertEquals("无标题笔记", BackupPlan.payload(new JSONObject().put("id", "n").put("title", JSONObject.NULL), "b").getString("title"));
    }

    @Test
    public void fullBackupWrittenAndRestoredWithItsAttachment() throws Exception {
        String id = newNote("合同", "见附件");
        // The attachment is uploaded through Api rather than the UI, so the full backup must
        // collect it from the server.
        JSONObject uploaded = app.api.upload("/notes/" + id + "/attachments",
            file("合同.txt", "第一条".getBytes(StandardCharsets.UTF_8)), "合同.txt", "text/plain", null);
        File archive = new File(folder.getRoot(), "full.zip");
        screen.tap("数据工具");
        screen.tap("完整备份与恢复");
        screen.tap("导出完整备份 ZIP");
        screen.tap("选择保存位置");
        screen.pick(archive);
        assertTrue(screen.text(), screen.text().contains("（提示）完整备份已保存"));
        screen.tap("选择完整备份 ZIP 恢复／继续");
        screen.pick(archive);
        assertTrue(screen.text(), screen.text().contains("1 篇笔记 · 1 个图片／附件"));
        screen.tap("确认／继续完整恢复");
        assertTrue(screen.text(), screen.text().contains("完整恢复完成"));
        JSONArray notes = (JSONArray) app.api.request("/notes", "GET", null);
        String copy = null;
        // Selects the note titled 合同 whose id differs from the original one, that is, the restored
        // copy.
        for (int i = 0; i < notes.length(); i++)
            if (notes.getJSONObject(i).getString("title").equals("合同") && !notes.getJSONObject(i).getString("id").equals(id))
                copy = notes.getJSONObject(i).getString("id");
        JSONObject restored = ((JSONArray) app.api.request("/notes/" + copy + "/attachments", "GET", null)).getJSONObject(0);
        assertEquals("合同.txt", restored.getString("filename"));
        // The restored attachment gets a new id but must still download the original bytes.
        assertTrue(!restored.getString("id").equals(uploaded.getString("id")));
        File back = new File(folder.getRoot(), "back.txt");
        app.api.download("/attachments/" + restored.getString("id"), back, null);
        assertEquals("第一条", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void vipPaymentSubmittedAndListedAsPending() {
        // Sets the payment network and address on the server before the VIP screen is opened.
        Backend.vipPayment("TRC20", "TXvipAddressForTests0000000000000");
        screen.tap("青叶 VIP");
        screen.tap("查看地址并提交凭证");
        // 64 hex characters, built as "ab12" repeated 16 times.
        screen.type("交易哈希（TxID）", "ab12".repeat(16));
        screen.tap("提交审核");
        screen.tap("确认提交");
        assertTrue(screen.text(), screen.text().contains("10 USDT · 待审核"));
        assertTrue(screen.text().contains("交易哈希：" + "ab12".repeat(16)));
    }

    @Test
    public void qrSignInApprovedFromAPickedPicture() throws Exception {
        // Starts a QR login without a token, as another device would, and then draws its link as a
        // 300×300 black-on-white PNG for the picker.
        JSONObject request = (JSONObject) new Api(app).plain("/auth/qr", "POST", MainActivity.obj("device", "Windows · Chrome"));
        BitMatrix matrix = new QRCodeWriter().encode(request.getString("link"), BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File png = new File(folder.getRoot(), "qr.png");
        ImageIO.write(image, "png", png);
        screen.tap("从图片识别登录二维码");
        screen.pick(png);
        String code = request.getString("displayCode");
        // The display code is shown split after its third character; for example, "123456" appears
        // as "123 456".
        assertTrue(screen.text(), screen.text().contains(code.substring(0, 3) + " " + code.substring(3)));
        assertTrue(screen.text().contains("设备：Windows · Chrome"));
        screen.tap("确认登录");
        assertTrue(screen.text(), screen.text().contains("已确认，请回到电脑查看登录结果"));
        // The requesting side's token endpoint must now return a session for the account that
        // confirmed.
        JSONObject computer = (JSONObject) new Api(app).plain("/auth/qr/" + request.getString("id") + "/token", "GET", null);
        assertEquals(account[0], computer.getJSONObject("user").getString("username"));
    }

    @Test
    public void passwordChangedAndAWeakOneRefused() {
        screen.tap("修改密码");
        screen.type("当前密码", account[1]);
        screen.type("新密码", "short");
        screen.type("再次输入新密码", "short");
        screen.tap("保存新密码");
        // The current-password field is not retyped below, so the second attempt relies on it
        // keeping its value after the refusal.
        assertTrue(screen.text(), screen.text().contains("当前密码与新密码须为8–64位"));
        screen.type("新密码", "a-much-better-pass");
        screen.type("再次输入新密码", "a-much-better-pass");
        screen.tap("保存新密码");
        assertTrue(screen.text(), screen.text().contains("（提示）密码已修改"));
        screen.tap("退出登录");
        screen.tap("退出");
        screen.type("账号", account[0]);
        screen.type("密码", "a-much-better-pass");
        // Signing in with the new password and reaching the note list shows that the change was
        // saved on the server.
        screen.tap("登录");
        assertTrue(screen.text(), screen.text().contains("[新建笔记]"));
    }

    @Test
    public void telegramScreenShowsTheBindingLink() throws Exception {
        screen.tap("Telegram 绑定与提醒");
        assertTrue(screen.text(), screen.text().contains("https://t.me/WelsaroNotesBot?start="));
        screen.tap("打开 Telegram 绑定");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The start code is taken from the intent that was opened, and is then posted to the
        // binding endpoint on the bot's behalf.
        String code = opened.getData().getQueryParameter("start");
        Api.HttpError refused = assertThrows(Api.HttpError.class,
            () -> new Api(app).plain("/telegram/start", "POST", MainActivity.obj("start", code, "username", "no")));
        // The same code then binds alice_tg, so the 400 must not use up the code.
        assertEquals("a bad username is refused and leaves the link usable", 400, refused.status);
        new Api(app).plain("/telegram/start", "POST", MainActivity.obj("start", code, "username", "alice_tg"));
        screen.tap("我已完成绑定，刷新");
        assertTrue(screen.text(), screen.text().contains("已绑定 Telegram：@alice_tg"));
        screen.tap("解除绑定");
        screen.tap("解除");
        assertTrue(screen.text(), screen.text().contains("[打开 Telegram 绑定]"));
    }
}
