/*
 * Drives MainActivity under Robolectric through the Screen helper to check note attachments end to
 * end: uploading from the files library, listing, viewing in NativeMediaActivity, saving a copy,
 * embedding picked and pasted images, recording a voice note, and refusing empty or oversized
 * files. Before each test, a fresh activity signs in with a new "user" account on the server
 * reached through Backend.origin(), and two files are written to a temporary folder: an 18-byte
 * UTF-8 text and a 3 × 2 PNG. The helpers note() and noteWith() build the shared starting state.
 * The "microphone" property set by the voice test is cleared after every test.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welsaro.stub.device.Device;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * JUnit deletes this folder and everything created in it after each test, so every test gets
     * fresh plan.txt and map.png files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private Screen screen;
    private File text, image;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so the app's API origin already points at the shared
        // server when MainActivity first talks to it.
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = new Screen(controller.get());
        Backend.signIn(screen, "user");
        text = folder.newFile("plan.txt");
        // Six CJK characters at three UTF-8 bytes each make 18 bytes, which the attachment list
        // rounds to 0.0 MB.
        Files.write(text.toPath(), "预算四十二万".getBytes(StandardCharsets.UTF_8));
        image = folder.newFile("map.png");
        // A 3 × 2 RGB image; the viewer later reports exactly these pixel dimensions.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    /**
     * Clears the property through which the voice test points recording at a file, so later tests
     * in the same JVM do not inherit it.
     */
    @After
    public void quiet() { System.clearProperty("microphone"); }

    /** A saved note named 行程, shown. */
    private void note() {
        screen.tap("新建笔记");
        screen.type("笔记标题", "行程");
        screen.tap("保存");
    }

    /** A saved note named 行程 holding the files, uploaded from the files library. */
    private void noteWith(File... files) {
        note();
        // note() leaves the saved note on screen; going back lets the 文件 tab be tapped.
        screen.back();
        screen.tap("文件");
        screen.tap("上传到笔记");
        screen.tap("行程");
        // The first file goes to the picker opened by 上传到笔记. Each further file needs the note's
        // own 上传附件 button to open the picker again.
        for (int index = 0; index < files.length; index++) {
            if (index > 0) screen.tap("上传附件");
            screen.pick(files[index]);
        }
    }

    @Test
    public void uploadedAttachmentIsListed() {
        noteWith(text);
        // Square brackets in screen.text() mark buttons. The section shows the size limit, the
        // file name, its size rounded to one decimal, and a 查看 button.
        assertTrue(screen.text(), screen.text().contains("笔记附件\n图片、音视频与文件 · 单个文件小于 200MB\n[上传附件]\nplan.txt\n0.0 MB\n[查看]"));
        assertTrue(screen.text().contains("（提示）附件已上传"));
    }

    @Test
    public void textAndImageOpenInTheViewerWhichDeletesItsFile() throws Exception {
        noteWith(text, image);
        screen.tap("查看");
        assertTrue(screen.text(), screen.text().contains("plan.txt\n0.0 MB\n预算四十二万"));
        // The viewer receives the path of a temporary copy in its "file" extra. That copy must
        // exist while the viewer is open.
        File temp = new File(((NativeMediaActivity) screen.top()).getIntent().getStringExtra("file"));
        assertTrue(temp.isFile());
        // Going back returns to MainActivity, and the temporary copy must be gone by then.
        screen.back();
        assertTrue(screen.top() instanceof MainActivity);
        assertFalse("the viewer owns its temp file", temp.exists());
        // The second 查看, in the files library, opens map.png. Its line adds the kind and the pixel
        // size read from the PNG.
        screen.tap("文件");
        screen.tap("查看");
        assertTrue(screen.text(), screen.text().contains("map.png\n0.0 MB · 图片 3 × 2"));
    }

    @Test
    public void viewerRefusesAFileOutsideTheCache() throws Exception {
        // The intent points straight at a file in the temporary folder rather than in the app
        // cache. The viewer must show an error instead of the file.
        ActivityController<NativeMediaActivity> viewer = Robolectric.buildActivity(NativeMediaActivity.class,
            new Intent().putExtra("file", text.getPath()).putExtra("name", "plan.txt")).setup();
        assertTrue(new Screen(viewer.get()).text().contains("文件不存在或位置无效"));
        viewer.get().finish();
        // After a full teardown of the refused viewer, the outside file is still present.
        viewer.pause().stop().destroy();
        assertTrue(text.exists());
    }

    @Test
    public void savedAttachmentHasTheSameBytes() throws Exception {
        noteWith(image);
        screen.tap("下载");
        File target = new File(folder.getRoot(), "copy.png");
        // The picker hands back copy.png as the save target. The saved bytes must match the
        // uploaded PNG byte for byte.
        screen.pick(target);
        assertTrue(screen.text(), screen.text().contains("（提示）文件已保存到所选位置"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void filesLibraryListsTheAttachment() {
        noteWith(text);
        screen.tap("文件");
        // Each library row shows the file name, then the title of the note that owns it, then the
        // size followed by further text after the middle dot.
        assertTrue(screen.text(), screen.text().contains("[上传到笔记]\nplan.txt\n行程\n0.0 MB · "));
        // A query that matches neither a file name nor a note title empties the list.
        screen.type("搜索文件名或笔记标题", "没有这个");
        screen.tap("查询文件");
        assertTrue(screen.text().contains("暂无符合条件的文件"));
    }

    @Test
    public void imagesFromPickerAndClipboardBecomeEmbedsInTheSavedNote() throws Exception {
        note();
        screen.tap("编辑");
        screen.tap("插入图片");
        screen.pick(image);
        // The same PNG goes on the clipboard and is pasted, giving a second upload beside the
        // picked one.
        screen.copy(image);
        screen.tap("粘贴图片");
        screen.tap("保存");
        String html = ((MainActivity) screen.activity).note.getString("html");
        // Because split with limit -1 keeps trailing pieces, n matches give n + 1 pieces: two
        // embeds give 3 pieces, minus 1 is 2. Each src is /api/media/ followed by a 36-character
        // UUID.
        assertEquals(html, 2, html.split("<img src=\"/api/media/[0-9a-f-]{36}\"", -1).length - 1);
        // The embedded image is also listed among the note's attachments.
        assertTrue(screen.text(), screen.text().contains("map.png\n0.0 MB\n[查看]"));
    }

    @Test
    public void voiceNoteIsSavedAsANoteWithItsAudio() throws Exception {
        // A 2.5 s M4A as the microphone hears it: ftyp, then moov with mvhd (time scale 1000).
        ByteBuffer sound = ByteBuffer.allocate(136).putInt(20).put("ftypM4A ".getBytes(StandardCharsets.US_ASCII)).putInt(0)
            .put("M4A ".getBytes(StandardCharsets.US_ASCII)).putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII))
            .putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2500);
        File heard = folder.newFile("heard.m4a");
        Files.write(heard.toPath(), sound.array());
        // The voice flow is pointed at the prepared M4A file through the "microphone" system
        // property.
        System.setProperty("microphone", heard.getPath());
        screen.tap("语音笔记");
        screen.type("语音笔记标题", "晨会口述");
        screen.tap("开始录音");
        // Starting to record first asks for RECORD_AUDIO under request code
        // NativeVoice.MICROPHONE. The permission is then granted and the result callback is
        // replayed by hand.
        assertEquals(NativeVoice.MICROPHONE, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.activity.onRequestPermissionsResult(NativeVoice.MICROPHONE, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.text(), screen.text().contains("正在录音"));
        // Pausing and resuming the activity stands for a trip to the background, which must stop
        // the recording and keep it.
        controller.pause();
        controller.resume();
        assertTrue("going to the background stops and keeps the recording", screen.text().contains("录音已保留在本机"));
        screen.tap("保存为语音笔记");
        assertTrue(screen.text(), screen.text().contains("晨会口述\n[编辑]"));
        // The saved note carries the tag 语音笔记 and one attachment named 语音- plus a UUID and .m4a.
        // The (?s) flag lets .* cross line breaks.
        assertTrue(screen.text().matches("(?s).*标签：语音笔记.*\n语音-[0-9a-f-]{36}\\.m4a\n0\\.0 MB\n\\[播放].*"));
    }

    @Test
    public void emptyAndOversizedFilesAreRefused() throws Exception {
        // A zero-byte file is refused with the size hint before anything is stored.
        noteWith(folder.newFile("empty.txt"));
        assertTrue(screen.text(), screen.text().contains("（提示）文件必须大于 0 且小于 200MB"));
        File big = folder.newFile("big.bin");
        // setLength creates a sparse file of 200 × 1024 × 1024 = 209,715,200 bytes without writing
        // data. Exactly 200MB is refused, because the limit is strictly less than 200MB.
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) { sparse.setLength(200L * 1024 * 1024); }
        screen.tap("上传到笔记");
        screen.tap("行程");
        screen.pick(big);
        assertTrue(screen.text(), screen.text().contains("（提示）单个附件必须小于 200MB"));
        // Neither refused file appears in the library afterwards.
        assertTrue(screen.text().contains("暂无符合条件的文件"));
    }
}
