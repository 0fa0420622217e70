/*
 * Drives the admin console under Robolectric against Backend. console() signs in as admin and
 * opens a tab; tests then tap, type and pick dates through Screen and compare the rendered text
 * with server state. That state is read or changed through Api, sometimes from a second account
 * signed in on its own Api. The tests cover overview counts, account creation with VPN permission,
 * trashing and restoring notes with log entries, log date filters, bot, reminder, VIP and AI
 * settings, VIP order approval, ledger entries, VPN asset listing, and the refusal shown to
 * non-admins.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private Screen screen;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Every console tab is reached the same way: sign in as admin, open the console, then tap the
     * tab label.
     */
    private void console(String tab) {
        Backend.signIn(screen, "admin");
        screen.tap("控制台");
        screen.tap(tab);
    }

    private MainActivity app() { return (MainActivity) screen.activity; }

    /** A note of the signed-in user, created as the editor's first save does. */
    private void note(String title) throws Exception {
        // A PUT to a fresh random id with version 0 creates the note as the signed-in user, with
        // html content and no tags.
        app().api.request("/notes/" + UUID.randomUUID(), "PUT", MainActivity.obj("title", title, "html", "<p>x</p>",
            "plainText", "x", "delta", "", "markdown", "", "contentFormat", "html", "tags", new JSONArray(), "version", 0));
    }

    /** Another account's own phone, signed in. */
    private static Api phone(String name, String password) throws Exception {
        // Uses its own Api with a stored token, so requests act as that account without changing
        // what the screen shows.
        Api phone = new Api(RuntimeEnvironment.getApplication());
        phone.token = ((JSONObject) phone.request("/auth/login", "POST", MainActivity.obj("username", name, "password", password))).getString("token");
        return phone;
    }

    private long figure(String label) {
        // Reads the number on the line below a label; for example, text containing "注册用户\n12\n"
        // gives 12. The test fails when the label is missing.
        Matcher m = Pattern.compile(label + "\n(\\d+)\n").matcher(screen.text());
        assertTrue(screen.text(), m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * Opens the picker from the button with the given text, sets the day, and confirms with OK.
     */
    private void pickDate(String button, LocalDate day) {
        screen.tap(button);
        screen.date(day.toString());
        screen.tap("OK");
    }

    @Test
    public void overviewFiguresMatchWhatExists() throws Exception {
        console("数据概览");
        // The baselines are read before any change, so the assertions hold however many users and
        // notes already exist.
        long users = figure("注册用户"), notes = figure("空间笔记");
        // One new account should add one registered user, and the note saved by admin should add
        // one note.
        Backend.account("user");
        note("概览新增");
        screen.tap("刷新数据");
        assertEquals(users + 1, figure("注册用户"));
        assertEquals(notes + 1, figure("空间笔记"));
        // The overview date is compared in the Asia/Shanghai zone, as in the other date checks
        // here.
        assertTrue(screen.text().contains(LocalDate.now(ZoneId.of("Asia/Shanghai")) + " · "));
    }

    @Test
    public void userIsCreatedAndGivenVpnAccess() throws Exception {
        console("用户管理");
        screen.tap("创建账号");
        String name = "vpn" + UUID.randomUUID().toString().substring(0, 8);
        screen.type("账号／邮箱", name);
        screen.type("初始密码（8–64位）", "short");
        screen.type("确认初始密码", "short");
        screen.tap("创建账号");
        // The error is shown next to the confirm field, after its "<label: value>" text, and no
        // account is created.
        assertTrue(screen.text(), screen.text().contains("<确认初始密码: short>（错误）初始密码须8–64位"));
        screen.type("初始密码（8–64位）", "long-enough-1");
        screen.type("确认初始密码", "long-enough-1");
        screen.tap("创建账号");
        assertTrue(screen.text(), screen.text().contains("普通账号已创建"));
        assertTrue(screen.text().contains(name + " · 普通用户 · 正常使用"));
        screen.tap("账号与权限");
        screen.tap("单独授权 VPN 管理");
        screen.tap("核对并保存");
        screen.tap("确认保存");
        assertTrue(screen.text(), screen.text().contains("权限已保存"));
        JSONObject me = (JSONObject) phone(name, "long-enough-1").request("/auth/me", "GET", null);
        // Reading /auth/me from the new account's own session shows that the VPN permission was
        // stored on the server.
        assertTrue(me.toString(), NativeVpnAssets.allowed(me));
    }

    @Test
    public void noteIsTrashedAndRestoredWithAReason() throws Exception {
        Backend.signIn(screen, "admin");
        String title = "整理" + UUID.randomUUID().toString().substring(0, 8);
        note(title);
        screen.tap("控制台");
        screen.tap("笔记管理");
        screen.type("搜索名称、备注或账号", title);
        screen.tap("搜索");
        screen.tap("移入回收站");
        screen.tap("确认");
        // Each row shows its state followed by the only action it allows, so the label switches
        // after each confirmed move.
        assertTrue(screen.text(), screen.text().contains("回收站\n[恢复笔记]"));
        screen.tap("恢复笔记");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("正常笔记\n[移入回收站]"));
        screen.tap("操作日志");
        screen.type("搜索操作者、操作、IP或详细记录", title);
        screen.tap("搜索");
        assertTrue(screen.text(), screen.text().contains("操作：恢复笔记"));
        assertTrue(screen.text().contains("操作：笔记移入回收站"));
        // The log entry carries the note title and the reason text sent with the action.
        assertTrue(screen.text().contains("《" + title + "》：管理员通过原生客户端整理笔记"));
    }

    @Test
    public void auditIsFilteredByDates() throws Exception {
        Backend.signIn(screen, "admin");
        String name = "audit" + UUID.randomUUID().toString().substring(0, 8);
        app().api.request("/admin/users", "POST", MainActivity.obj("username", name, "nickname", "", "password", "long-enough-1"));
        screen.tap("控制台");
        screen.tap("操作日志");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        pickDate("开始日期（含）", today);
        // The end date is set one day before the start date, so the search must be refused.
        pickDate("结束日期（含）", today.minusDays(1));
        screen.type("搜索操作者、操作、IP或详细记录", name);
        screen.tap("搜索");
        assertTrue(screen.text(), screen.text().contains("开始日期不能晚于结束日期"));
        // Date buttons show their picked date. This taps the end button, which now reads
        // yesterday, and moves it to tomorrow, so the range today–tomorrow includes the account
        // created above.
        pickDate(today.minusDays(1).toString(), today.plusDays(1));
        screen.tap("搜索");
        assertTrue(screen.text(), screen.text().contains("操作：创建普通账号"));
        assertTrue(screen.text().contains("\n" + name + "\n"));
        // Moves the start date from today to tomorrow, so the range leaves out today's record and
        // the list must be empty.
        pickDate(today.toString(), today.plusDays(1));
        screen.tap("搜索");
        assertTrue(screen.text(), screen.text().contains("暂无符合条件的记录"));
    }

    @Test
    public void botReminderAndVipSettingsAreSaved() {
        console("服务设置");
        screen.tap("进入机器人与网络");
        screen.tap("青叶机器人");
        screen.type("Bot Token", "12345:secret");
        screen.type("每日成功绑定次数（1–100）", "5");
        screen.tap("保存配置");
        screen.tap("确认保存");
        // The saved token is never shown again; its field reads empty, and the label says that
        // leaving it empty keeps the stored value.
        assertTrue(screen.text(), screen.text().contains("<Bot Token（已保存，留空保留）: >"));
        assertTrue(screen.text().contains("<每日成功绑定次数（1–100）: 5>"));
        screen.back();
        screen.tap("进入机器人与网络");
        screen.tap("私聊提醒规则");
        // 9 is outside 0–5, so saving stops at the range message before any confirmation.
        screen.type("追加提醒次数（0–5）", "9");
        screen.tap("保存配置");
        assertTrue(screen.text(), screen.text().contains("请检查数值范围"));
        screen.type("追加提醒次数（0–5）", "3");
        screen.type("提前提醒分钟（0–1440，0关闭）", "30");
        screen.tap("保存配置");
        screen.tap("确认保存");
        assertTrue(screen.text(), screen.text().contains("<提前提醒分钟（0–1440，0关闭）: 30>"));
        assertTrue(screen.text().contains("<追加提醒次数（0–5）: 3>"));
        screen.back();
        screen.tap("进入账号与权益");
        screen.tap("VIP 收款配置");
        screen.tap("开放充值凭证提交");
        screen.tap("保存配置");
        // Opening payment submission with no receiving address is refused; adding an address then
        // lets the save go through.
        assertTrue(screen.text(), screen.text().contains("开放充值前请填写收款网络和地址"));
        screen.type("USDT 收款地址", "TSettingsAddress000000000000000000");
        screen.tap("保存配置");
        screen.tap("确认保存");
        assertTrue(screen.text(), screen.text().contains("<USDT 收款地址: TSettingsAddress000000000000000000>"));
    }

    @Test
    public void approvedVipOrderExtendsTheUsersVip() throws Exception {
        String[] member = Backend.account("user");
        Backend.vipPayment("TRC20", "TOrdersAddress0000000000000000000");
        // A UUID without dashes gives a 32-character hex transaction id that is unique for each
        // run.
        String txId = UUID.randomUUID().toString().replace("-", "");
        phone(member[0], member[1]).request("/vip/orders", "POST", MainActivity.obj("txId", txId, "note", "十月续费"));
        console("服务设置");
        screen.tap("进入账号与权益");
        screen.tap("充值审核");
        assertTrue(screen.text(), screen.text().contains("交易哈希：" + txId));
        screen.tap("核对到账并开通");
        screen.tap("确认");
        assertTrue(screen.text(), screen.text().contains("审核已提交"));
        assertTrue(screen.text().contains("状态：APPROVED\n收款网络：TRC20\n收款地址：TOrdersAddress0000000000000000000\n交易哈希：" + txId));
        screen.back();
        screen.tap("用户管理");
        screen.type("搜索账号或昵称", member[0]);
        screen.tap("搜索");
        // Approving the order gives the member, who had no VIP before, an expiry one month from
        // today.
        assertTrue(screen.text(), screen.text().contains("VIP · 到期 " + LocalDate.now(ZoneId.of("Asia/Shanghai")).plusMonths(1)));
    }

    @Test
    public void aiServiceIsSavedWithAProxyFromThePool() throws Exception {
        // A loopback server socket on a free port gives the pool an address that accepts
        // connections. The pool file holds a comment line and two entries. The finally block
        // clears the property so other tests do not read this file.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            File list = File.createTempFile("proxies", ".txt");
            String address = "http://127.0.0.1:" + proxy.getLocalPort();
            Files.writeString(list.toPath(), "# pool\n" + address + "\nsocks5://127.0.0.1:1\n");
            System.setProperty("welsaro.proxy.sources", list.getPath());
            console("服务设置");
            screen.tap("进入AI 与邮件");
            screen.tap("AI 代理池");
            screen.tap("重新抓取并测速");
            screen.tap("确认");
            // A tested entry is listed as its address followed by the local-network label.
            assertTrue(screen.text(), screen.text().contains(address + "\n本机网络 · "));
            screen.back();
            screen.tap("进入AI 与邮件");
            screen.tap("AI 服务");
            screen.tap("从代理池选择");
            // The proxy is chosen from the pool by tapping its address, which must then fill the
            // proxy field.
            screen.tap(address);
            screen.type("模型名称", "gemini-2.5-flash");
            screen.type("API Key", "k-123");
            screen.tap("启用 AI 助手");
            screen.tap("保存配置");
            screen.tap("确认保存");
            assertTrue(screen.text(), screen.text().contains("<代理地址（留空直连）: " + address + ">"));
            assertTrue(screen.text().contains("<API Key（已保存，留空保留）: >"));
            assertTrue(screen.text().contains("<模型名称: gemini-2.5-flash>"));
        } finally {
            System.clearProperty("welsaro.proxy.sources");
        }
    }

    @Test
    public void ledgerEntryIsAdded() {
        String[] owner = Backend.account("user");
        console("服务设置");
        screen.tap("进入机器人与网络");
        screen.tap("Telegram 记账管理");
        screen.tap("补记流水");
        screen.tap("选择所属用户");
        screen.type("搜索账号或昵称", owner[0]);
        screen.tap("搜索");
        screen.tap(owner[0] + " · " + owner[0]);
        // 1.234 has three decimals, so the amount is refused with the two-decimal message.
        screen.type("金额", "1.234");
        screen.tap("保存流水");
        assertTrue(screen.text(), screen.text().contains("请输入最多两位小数的金额或比例"));
        screen.type("金额", "12.5");
        screen.type("折扣比例（0–100%）", "5");
        screen.type("备注", "垫付服务器费用");
        screen.tap("保存流水");
        // The amount is shown with two decimals, 12.5 as 12.50, and the discount as 5.00%.
        assertTrue(screen.text(), screen.text().contains("12.50 · 折扣 5.00%\n用户：" + owner[0]));
    }

    @Test
    public void aUsersVpnServerIsListedInAdminMode() throws Exception {
        String[] member = Backend.account("user");
        Api phone = phone(member[0], member[1]);
        String id = ((JSONObject) phone.request("/auth/me", "GET", null)).getString("id");
        Backend.signIn(screen, "admin");
        // The admin enables VPN for the member first, because the asset is then created from the
        // member's own phone.
        app().api.request("/admin/users/" + id, "PUT", MainActivity.obj("vpnEnabled", true, "reason", "开通 VPN"));
        phone.request("/vpn/assets", "POST", MainActivity.obj("kind", "SERVER", "name", "东京节点", "content",
            "IP: 203.0.113.7\n端口: 22\n账号: root", "remark", "", "serverId", "", "createsLines", false));
        screen.tap("控制台");
        screen.tap("VPN 数据");
        // The owner filter and its button, as NativeVpnAssets spells them.
        screen.type("\u7b5b\u9009\u7528\u6237\u8d26\u53f7\u6216\u6635\u79f0", member[0]);
        screen.tap("\u67e5\u8be2");
        assertTrue(screen.text(), screen.text().contains("东京节点\n"));
        assertTrue(screen.text().contains("：" + member[0] + "\n"));
        // The server entry's content lines are shown as address:port followed by the login name.
        assertTrue(screen.text().contains("203.0.113.7:22 · root"));
    }

    @Test
    public void aNonAdminCannotOpenTheConsole() throws Exception {
        Backend.signIn(screen, "user");
        assertFalse(screen.text(), screen.text().contains("[控制台]"));
        // show is called directly because the console button is absent; the refusal must still
        // appear and the note list must remain.
        new NativeAdmin(app()).show("overview", 0, "");
        screen.settle();
        assertTrue(screen.text(), screen.text().contains("仅管理员可访问管理后台"));
        assertTrue(screen.text().contains("[新建笔记]"));
        // The server refuses the same endpoint with 403, independently of the UI check.
        try {
            app().api.request("/admin/overview", "GET", null);
            throw new AssertionError("refused");
        } catch (Api.HttpError refused) {
            assertEquals(403, refused.status);
        }
    }
}
