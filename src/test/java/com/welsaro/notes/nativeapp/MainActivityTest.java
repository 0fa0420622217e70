/*
 * Runs MainActivity under Robolectric and steps through sign-in, the note editor, notebooks and
 * tasks with the Screen helper, asserting on the rendered text. Every test starts from a fresh
 * activity against the shared server from Backend.origin(). The sign-in tests also read the stored
 * token through Vault, where an empty string means signed out.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welsaro.stub.device.Device;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Screen screen;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndOut() throws Exception {
        String[] account = Backend.account("user");
        screen.type("账号", account[0]);
        screen.type("密码", "wrong-password");
        screen.tap("登录");
        // A wrong password keeps the sign-in screen, shows the error and stores no token.
        assertTrue(screen.text(), screen.text().contains("[登录]\n（提示）用户名或密码错误"));
        assertEquals("", new Vault(screen.activity).get("token"));
        screen.type("密码", account[1]);
        screen.tap("登录");
        assertTrue(screen.text().contains("[新建笔记]"));
        assertFalse(new Vault(screen.activity).get("token").isEmpty());
        // A second activity reads the stored token, so it lands on the note list without a new
        // sign-in.
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue("a restart keeps the sign-in", screen.text().contains("[新建笔记]"));
        // Signing out takes two taps on 退出 and clears the stored token.
        screen.tap("退出");
        screen.tap("退出");
        assertTrue(screen.text().contains("[登录]"));
        assertEquals("", new Vault(screen.activity).get("token"));
    }

    @Test
    public void aRefusedTokenLeadsBackToSignIn() throws Exception {
        // A token unknown to the server is planted before the activity starts. The app must say
        // the sign-in expired, show sign-in again and clear the token.
        new Vault(RuntimeEnvironment.getApplication()).put("token", "no-longer-valid");
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(screen.text(), screen.text().contains("登录已失效"));
        assertTrue(screen.text().contains("[登录]"));
        assertEquals("", new Vault(screen.activity).get("token"));
    }

    @Test
    public void noteIsCreatedListedEditedAndSaved() {
        Backend.signIn(screen, "user");
        screen.tap("新建笔记");
        screen.type("笔记标题", "周会记录");
        screen.type("正文", "讨论发布计划");
        screen.tap("保存");
        assertTrue(screen.text(), screen.text().contains("讨论发布计划"));
        screen.tap("编辑");
        screen.type("正文", "发布推迟到周五");
        screen.tap("保存");
        assertTrue(screen.text().contains("发布推迟到周五"));
        // Back on the list, the note appears as a button whose label starts with its title.
        screen.back();
        assertTrue(screen.text().contains("[周会记录\n"));
    }

    @Test
    public void formattingBarActsOnTheSelectionAndUndoes() throws Exception {
        Backend.signIn(screen, "user");
        screen.tap("新建笔记");
        screen.type("笔记标题", "发布");
        screen.type("正文", "请看发布说明和附录\n第二段\n第三段");
        // Formatting without a selection is refused with a hint.
        screen.tap("B");
        assertTrue(screen.text(), screen.text().contains("（提示）请先选中要设置格式的文字"));
        screen.select("正文", "发布");
        screen.tap("B");
        screen.select("正文", "说明");
        screen.tap("链接");
        screen.type("https://", "ftp://example.com/notes");
        screen.tap("保存");
        assertTrue(screen.text(), screen.text().contains("<https://: ftp://example.com/notes>（错误）请输入有效的 HTTP 或 HTTPS 链接"));
        screen.type("https://", "https://example.com/notes");
        screen.tap("保存");
        screen.select("正文", "附录");
        screen.tap("I");
        // Undo reverts the italic that was just applied, so the saved HTML has no <i>.
        screen.tap("撤销");
        // Selecting 第二段 together with its line break turns only that paragraph into a list item.
        screen.select("正文", "第二段\n");
        screen.tap("列表");
        screen.select("正文", "三段");
        EditText body = (EditText) screen.activity.getWindow().getDecorView().findFocus();
        // Swapping start and end keeps the same range but makes it backward, with the start after
        // the end. U must still format it.
        body.setSelection(body.getSelectionEnd(), body.getSelectionStart());
        screen.tap("U");
        screen.tap("保存");
        // The saved HTML is parsed to check that each tag wraps exactly the text that was
        // selected.
        Document saved = Jsoup.parse(((MainActivity) screen.activity).note.getString("html"));
        assertEquals("发布", saved.select("b").text());
        assertEquals("说明", saved.select("a[href=https://example.com/notes]").text());
        assertTrue("undo took the italic back", saved.select("i").isEmpty());
        assertEquals("a list takes the selected paragraph alone", "第二段", saved.select("li").text());
        assertEquals("a backward selection is formatted", "三段", saved.select("u").text());
    }

    @Test
    public void notebookIsCreatedAndRenamed() {
        Backend.signIn(screen, "user");
        screen.tap("工作台");
        // Notebooks are reached through 工作台, and each notebook name shows as a button.
        screen.tap("笔记本");
        screen.tap("新建笔记本");
        screen.type("输入笔记本名称", "读书");
        screen.tap("保存");
        assertTrue(screen.text(), screen.text().contains("[读书]"));
        screen.tap("重命名");
        screen.type("输入笔记本名称", "读书摘录");
        screen.tap("保存");
        assertTrue(screen.text().contains("[读书摘录]"));
    }

    @Test
    public void taskIsCreatedAndTicked() {
        Backend.signIn(screen, "user");
        screen.tap("工作台");
        screen.tap("任务");
        screen.tap("添加任务");
        screen.type("任务标题", "交周报");
        screen.tap("保存任务");
        // Task rows read status · title, and ticking a task moves it from 待完成 to 已完成.
        assertTrue(screen.text(), screen.text().contains("待完成 · 交周报"));
        screen.tap("完成任务");
        assertTrue(screen.text().contains("已完成 · 交周报"));
    }
}
