/*
 * Drives the meeting screens end to end under Robolectric. Each test starts with a host phone
 * signed in and open on the meetings page. Most tests then call meeting(), which builds a
 * two-phone meeting: the host schedules a room, invites a second account and shares the link, and
 * the guest joins with it. Screen stands for one activity that receives taps, typing and file
 * picks, and Backend supplies accounts and sign-in. Both phones run in one app process, so phone()
 * clears the stored token before each new activity. Connection states arrive asynchronously and
 * are awaited with until().
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    /**
     * Two MainActivity screens that take part in one meeting; guest is set only by meeting(), so
     * tests that skip that helper must not touch it.
     */
    private Screen host, guest;
    /**
     * Index 0 is typed into the invite field as the username, and the tests later look for it in
     * the host's participant list.
     */
    private String[] guestAccount;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        Device.media(RuntimeEnvironment.getApplication());
        host = phone(Backend.account("user"));
        // Every test begins on the workbench's meetings tab, which schedule() and the far-future
        // test rely on when they tap 创建会议.
        host.tap("工作台");
        host.tap("会议");
    }

    /** A phone signed in with account; the phones share the app's storage, so it starts signed out. */
    private static Screen phone(String[] account) {
        // Deleting the token keeps the new activity from reusing the previous phone's session, so
        // signIn really switches accounts. A vault failure is rethrown unchecked, so callers need
        // no throws clause.
        try { new Vault(RuntimeEnvironment.getApplication()).put("token", null); }
        catch (Exception error) { throw new IllegalStateException(error); }
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        Backend.signIn(screen, account);
        return screen;
    }

    /**
     * Polls for up to 20 s. Each round settles the screen and returns as soon as the presence of
     * text equals shown, so passing false waits for the text to disappear. On timeout the message
     * starts with 不见 when the text was expected and 仍见 when it should have gone, followed by the
     * full screen text.
     */
    private static void until(Screen screen, String text, boolean shown) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            screen.settle();
            if (screen.text().contains(text) == shown) return;
            try { Thread.sleep(200); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        fail((shown ? "不见“" : "仍见“") + text + "”\n" + screen.text());
    }

    /**
     * The first tap on 创建会议 opens the form and the last one submits it, with 预约会议 chosen in
     * between. The start time stays at its default.
     */
    private void schedule() {
        host.tap("创建会议");
        host.type("例如：本周灵感讨论", "周会");
        host.tap("预约会议");
        host.tap("创建会议");
    }

    /** The host invites the guest by username and shares the link; the guest joins with it. */
    private void meeting() {
        guestAccount = Backend.account("user");
        schedule();
        host.tap("Telegram 私聊邀请");
        host.type("青叶账号或邮箱", guestAccount[0]);
        host.tap("发送邀请");
        // The invite result is checked before sharing, so a failed invite stops the test here
        // rather than showing up later as a join timeout.
        assertTrue(host.text(), host.text().contains("邀请已提交"));
        host.tap("分享邀请");
        host.tap("进入会议");
        guest = phone(guestAccount);
        guest.tap("工作台");
        guest.tap("会议");
        guest.paste("粘贴青叶会议邀请链接");
        guest.tap("通过链接加入");
        // Each side reports the connection on its own and asynchronously, so both phones are
        // awaited before any test goes on.
        until(guest, "已连接", true);
        until(host, "已连接", true);
    }

    @Test
    public void roomIsCreatedAndListed() {
        schedule();
        assertTrue(host.text(), host.text().contains("预约会议已创建"));
        // A new room reports 0 people online; the rest of that line is left unchecked.
        assertTrue(host.text().contains("我创建的会议室\n周会\n0 人在线 · "));
        assertTrue(host.text().contains("（北京时间）\n[进入会议]\n[分享邀请]"));
    }

    @Test
    public void invitedUserJoinsWithTheLinkAndBothAreConnected() {
        meeting();
        assertTrue(guest.text(), guest.text().contains("周会\n已连接\n"));
        // The host's view lists the guest's username directly after 已连接, which ties the connection
        // to the invited account.
        assertTrue("the host sees the guest", host.text().contains("已连接\n" + guestAccount[0] + "\n"));
    }

    @Test
    public void chatMessageAndFileReachTheOtherSideAndTheFileOpens() throws Exception {
        meeting();
        host.type("输入会议消息（最多 2000 字）", "大家好");
        host.tap("发送");
        until(guest, "大家好", true);
        // The file is written into the shared app files directory, so the guest phone can pick it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "纪要.txt");
        Files.write(file.toPath(), "会议纪要：周五发布".getBytes(StandardCharsets.UTF_8));
        guest.tap("图片／文件");
        guest.pick(file);
        // The 查看／播放 button next to the name only appears once the file has reached the host.
        until(host, "纪要.txt\n[查看／播放]", true);
        host.tap("查看／播放");
        assertTrue(host.top() instanceof NativeMediaActivity);
        // The text is 9 CJK characters of 3 UTF-8 bytes each, 27 bytes in all, and 27 / 1048576 MB
        // rounds to the 0.0 MB shown.
        assertTrue(host.text(), host.text().contains("纪要.txt\n0.0 MB\n会议纪要：周五发布"));
    }

    @Test
    public void microphoneMutesCameraAndScreenShareStartAndStop() {
        meeting();
        host.tap("开启麦克风");
        host.tap("关闭麦克风");
        // Each button names the next action, so turning the microphone on and then off brings back
        // 开启麦克风.
        assertTrue(host.text(), host.text().contains("[开启麦克风]"));
        host.tap("开启摄像头");
        assertTrue(host.text(), host.text().contains("[关闭摄像头]"));
        assertEquals(View.VISIBLE, preview().getVisibility());
        host.tap("关闭摄像头");
        assertEquals(View.GONE, preview().getVisibility());
        host.tap("共享屏幕");
        assertTrue(host.text(), host.text().contains("[停止共享屏幕]"));
        NotificationManager notices = host.activity.getSystemService(NotificationManager.class);
        // Index 0 assumes the screen-share notification is the only one posted; its text is read
        // from the extras through Robolectric's shadow.
        assertEquals("正在共享屏幕", shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text"));
        host.tap("停止共享屏幕");
        assertTrue(host.text().contains("[共享屏幕]"));
        // Stopping the share must cancel that notification, leaving none at all.
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        // After all the toggles the guest must still be connected.
        until(guest, "已连接", true);
    }

    private View preview() {
        // Failing here with a clear message keeps a missing preview from turning into a
        // NullPointerException in the visibility checks.
        View found = find(host.top().getWindow().getDecorView());
        if (found == null) throw new AssertionError("no preview");
        return found;
    }

    /**
     * Searches depth first and returns the first SurfaceViewRenderer in child order, or null; a
     * view that is not a group ends its branch.
     */
    private static View find(View view) {
        if (view instanceof SurfaceViewRenderer) return view;
        if (view instanceof android.view.ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void leavingEndsThePeerOnTheOtherSide() {
        meeting();
        guest.tap("离开会议");
        // Leaving closes the meetings activity on the guest, and the host then waits for the
        // guest's username to vanish.
        assertFalse(guest.top() instanceof NativeMeetingsActivity);
        until(host, guestAccount[0], false);
    }

    @Test
    public void aMeetingMoreThanSevenDaysAheadIsRefused() throws Exception {
        host.tap("创建会议");
        host.type("例如：本周灵感讨论", "远期会议");
        host.tap("预约会议");
        // The date button is found by its label: the Beijing date 30 minutes from now. After 23:30
        // that is already the next day.
        host.tap(ZonedDateTime.now(MeetingInput.ZONE).plusMinutes(30).toLocalDate().toString());
        // Eight days ahead in Beijing time is one day past the seven-day window.
        host.date(LocalDate.now(MeetingInput.ZONE).plusDays(8).toString());
        host.tap("OK");
        host.tap("创建会议");
        assertTrue(host.text(), host.text().contains("会议开始时间须在未来7天内（北京时间）"));
        // The same limit is then checked at the server, skipping the form. The request reuses the
        // stored token and sends a UTC instant eight days ahead.
        Api api = new Api(host.activity);
        api.token = new Vault(host.activity).get("token");
        try {
            api.request("/meetings", "POST", MainActivity.obj("title", "远期会议",
                "startsAt", Instant.now().plus(8, ChronoUnit.DAYS).toString()));
            fail("the server took a meeting eight days ahead");
        } catch (Api.HttpError refused) {
            // The server answers 400 with the same message the form shows.
            assertEquals(400, refused.status);
            assertEquals("会议开始时间须在未来7天内（北京时间）", refused.getMessage());
        }
    }
}
