/*
 * Exercises the rows of the note detail's 更多 menu under Robolectric. Each test signs in, creates a
 * notebook and a saved note through note(), then opens one row through menu(). The rows covered
 * are tags, moving, favourites and trash, history, the AI assistant, sharing with comments, and
 * Markdown editing with export. All checks read Screen.text(), where bracketed entries such as
 * [保存标签] are buttons.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteMenuTest {
    private Screen screen;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        // No one is signed in here; each test calls Backend.signIn with the role it needs.
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Creates a notebook from the workbench, then backs out twice so the caller can go on to 新建笔记.
     */
    private void notebook(String name) {
        screen.tap("工作台");
        screen.tap("笔记本");
        screen.tap("新建笔记本");
        screen.type("输入笔记本名称", name);
        screen.tap("保存");
        screen.back();
        screen.back();
    }

    /** Signs in, makes a notebook and a saved note, and leaves its detail screen open. */
    private void note(String role, String title, String body) {
        Backend.signIn(screen, role);
        notebook("工作");
        screen.tap("新建笔记");
        screen.type("笔记标题", title);
        screen.type("正文", body);
        screen.tap("保存");
    }

    private void menu(String row) {
        screen.tap("更多");
        screen.tap(row);
    }

    @Test
    public void tagsAreSetAndThirtyOneRefused() {
        note("user", "周报", "本周进展");
        menu("编辑标签");
        screen.type("每行一个标签", "工作\n周报");
        screen.tap("保存标签");
        assertTrue(screen.text(), screen.text().contains("标签：工作、周报"));
        List<String> many = new ArrayList<>();
        // Thirty-one tags, t0 to t30; the save must be refused.
        for (int index = 0; index < 31; index++) many.add("t" + index);
        menu("编辑标签");
        screen.type("每行一个标签", String.join("\n", many));
        screen.tap("保存标签");
        // A refused save keeps the dialog open. After backing out, the earlier tags are unchanged.
        assertTrue("the dialog stays open", screen.text().contains("[保存标签]"));
        screen.back();
        assertTrue(screen.text().contains("标签：工作、周报"));
    }

    @Test
    public void noteMovesToAnotherNotebook() {
        note("user", "周报", "本周进展");
        // The test leaves the note and makes a second notebook so the move has a target.
        screen.back();
        notebook("生活");
        screen.tap("周报");
        menu("移动到笔记本");
        screen.tap("生活");
        screen.tap("移动");
        // After the move the detail line starts with the new notebook's name.
        assertTrue(screen.text(), screen.text().contains("生活 · "));
    }

    @Test
    public void favouriteThenTrashAndRestore() {
        note("user", "周报", "本周进展");
        menu("加入收藏");
        screen.back();
        // Favourites are listed with a star before the title.
        assertTrue(screen.text(), screen.text().contains("[★ 周报"));
        screen.tap("★ 周报");
        menu("移入回收站");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains(" · 回收站"));
        menu("恢复笔记");
        screen.tap("确认");
        assertFalse(screen.text(), screen.text().contains(" · 回收站"));
    }

    @Test
    public void olderVersionIsPreviewedAndRestoredFromHistory() {
        note("user", "周报", "初稿内容");
        screen.tap("编辑");
        screen.type("正文", "第二稿内容");
        screen.tap("保存");
        menu("历史版本");
        // The history list names versions by title; tapping 周报 opens the older version, which
        // still holds the first draft.
        screen.tap("周报");
        assertTrue(screen.text(), screen.text().contains("初稿内容"));
        screen.tap("恢复");
        screen.tap("确认恢复");
        assertTrue(screen.text(), screen.text().contains("历史版本已恢复并同步"));
        assertTrue(screen.text().contains("初稿内容"));
    }

    @Test
    public void aiSummaryIsInsertedIntoTheNote() {
        note("admin", "周报", "发布推迟到周五。测试还差两项。其余按计划。");
        menu("AI 助手");
        screen.tap("我同意");
        screen.tap("生成结果");
        // The expected summary is the first two sentences of the body, followed by a newline.
        assertTrue(screen.text(), screen.text().contains("发布推迟到周五。测试还差两项。\n"));
        screen.tap("插入笔记末尾");
        screen.tap("确认插入");
        assertTrue(screen.text(), screen.text().contains("AI 结果已插入并同步"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // the occurrences. It is two here: one in the body and one in the inserted result.
        assertEquals(2, screen.text().split("测试还差两项", -1).length - 1);
    }

    @Test
    public void viewerReadsButCannotEditAndCommentsComeAndGo() {
        // The second account is made first so its username can be invited.
        String[] viewer = Backend.account("user");
        note("user", "共享计划", "大家看看");
        menu("协作与评论");
        screen.tap("邀请协作者");
        screen.type("邀请账号", viewer[0]);
        screen.tap("保存");
        // A new collaborator is listed as view-only.
        assertTrue(screen.text(), screen.text().contains(viewer[0] + "\n仅查看"));
        screen.back();
        screen.back();
        // Signing out takes two taps on 退出 before the viewer signs in on the same screen.
        screen.tap("退出");
        screen.tap("退出");
        Backend.signIn(screen, viewer);
        screen.tap("共享计划");
        assertTrue(screen.text(), screen.text().contains("大家看看"));
        // The view-only reader sees the body but no edit button, yet can still add a comment and
        // delete it.
        assertFalse(screen.text().contains("[编辑]"));
        menu("协作与评论");
        screen.tap("评论讨论");
        screen.type("添加评论（最多2000字）", "看过了");
        screen.tap("发送评论");
        assertTrue(screen.text(), screen.text().contains("看过了"));
        screen.tap("删除评论");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("还没有评论"));
    }

    @Test
    public void markdownNoteIsEditedPreviewedExportedAndItsDraftRestored() throws Exception {
        note("user", "清单", "占位");
        menu("Markdown 编辑");
        screen.type("Markdown 源码", "# 清单\n\n- 牛奶");
        screen.tap("预览");
        assertTrue(screen.text(), screen.text().contains("牛奶"));
        screen.tap("源码");
        screen.tap("保存");
        assertTrue(screen.text(), screen.text().contains("Markdown 已保存并同步"));
        screen.tap("编辑");
        screen.type("Markdown 源码", "# 清单\n\n- 牛奶\n- 面包");
        // Backing out of the editor keeps the unsaved 面包 line only in the local draft, so
        // reopening shows the saved source until the draft is restored.
        screen.back();
        screen.tap("编辑");
        assertFalse(screen.text().contains("面包"));
        screen.tap("恢复本机 Markdown 草稿");
        screen.tap("恢复");
        assertTrue(screen.text(), screen.text().contains("- 面包"));
        screen.back();
        menu("导出当前笔记");
        screen.tap("Markdown 原文（.md）");
        File file = File.createTempFile("export", ".md");
        screen.pick(file);
        assertTrue(screen.text(), screen.text().contains("笔记已导出到所选位置"));
        // The restored draft was never saved, so the .md export is still the saved Markdown
        // without 面包.
        assertEquals("# 清单\n\n- 牛奶", Files.readString(file.toPath()));
        menu("导出当前笔记");
        screen.tap("纯文本（.txt）");
        File text = File.createTempFile("export", ".txt");
        screen.pick(text);
        // The text export is the title, a blank line, then the plain text. Plain text drops the
        // heading and list markers and joins the lines with a space: "# 清单\n\n- 牛奶" becomes "清单
        // 牛奶".
        assertEquals("the text is the saved Markdown's", "清单\n\n清单 牛奶", Files.readString(text.toPath()));
    }
}
