/*
 * Runs the whole meeting flow in one activity by rebuilding its content tree for each page: a
 * lobby of the user's rooms, a create form, and an in-room view with chat, files, microphone,
 * camera and screen share. Network work goes through `job`, which runs it on the two-thread `io`
 * pool and posts the result or error back to the main thread, dropping both once `closed` is set.
 * A successful `join` starts a one-second poll of the room's event feed. The poll hands signalling
 * to `NativeMeetingRtc` and applies chat and leave events on the main thread. `NativeMeetingRtc`
 * calls back through `send`, `video` and `state`. `onDestroy` stops polling and sharing, releases
 * renderers and capture objects, restores the audio mode, and queues a leave call before shutting
 * the pool.
 */
package com.welsaro.notes.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements the RTC event callbacks, so the peer-connection layer can hand outgoing signals,
 * remote video tracks and status text back to this screen.
 */
public final class NativeMeetingsActivity extends Activity implements NativeMeetingRtc.Events {
    /**
     * Background body for `job`; anything it throws is routed to the failure handler on the main
     * thread.
     */
    interface Work { Object run() throws Exception; }
    /**
     * Main-thread continuation that receives the value `Work` returned; exceptions it throws also
     * reach the failure handler.
     */
    interface Done { void run(Object value) throws Exception; }

    /**
     * Request codes must stay distinct, because `onActivityResult` and
     * `onRequestPermissionsResult` branch on them; PICK, SAVE and PROJECTION are activity results,
     * MIC and CAMERA are permission requests.
     */
    private static final int PICK = 4291;
    private static final int SAVE = 4292;
    private static final int PROJECTION = 4293;
    private static final int MIC = 4294;
    private static final int CAMERA = 4295;
    /**
     * At most two background calls run at once and further ones queue, so a long upload can still
     * leave a thread for chat or signal posts.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * A single thread with fixed-delay scheduling keeps poll runs from overlapping, which keeps
     * `cursor` consistent between runs.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Api api;
    private LinearLayout body, chat, people;
    private TextView status, chatHeading;
    private EditText message;
    private Button micButton, cameraButton, shareButton;
    private SurfaceViewRenderer preview;
    private VideoTrack cameraTrack, shareTrack;
    private SurfaceTextureHelper cameraHelper, shareHelper;
    private VideoSource cameraSource, shareSource;
    private CameraVideoCapturer camera;
    private ScreenCapturerAndroid screen;
    private Runnable pageBack;
    private JSONObject user, room, session, saving;
    /**
     * Both stay empty until `join` succeeds; `call` builds every room path and header from them.
     */
    private String roomId = "", token = "";
    /**
     * Sequence number of the last event applied; `poll` sends it as `after` and replaces it with
     * the response's `seq`.
     */
    private long cursor;
    private int previousMode;
    /**
     * `projectionPending` covers the system consent screen and `shareRequested` covers the span
     * from service start until `stopShare` unbinds; `toggleShare` checks both so only one share
     * request runs at a time.
     */
    private boolean micOn, cameraOn, shareRequested, projectionPending, shareBound, sharing;
    /**
     * Volatile because worker threads read these flags (in `job`, `poll` and the `finally` blocks)
     * while the main thread writes them, and the reverse.
     */
    private volatile boolean closed, working, uploading, joined;
    private NativeMeetingRtc rtc;
    private AudioManager audioManager;
    private ServiceConnection shareConnection;
    /**
     * Keyed by peer id and touched only on the main thread, from the `video` callback, the `left`
     * event and `onDestroy`.
     */
    private final Map<String, SurfaceViewRenderer> renderers = new HashMap<>();
    private final Map<String, VideoTrack> remoteTracks = new HashMap<>();
    /**
     * Ids of chat entries already shown, so the join history and polled events never add the same
     * message twice; ids stay here even after their rows are trimmed.
     */
    private final Set<String> messages = new HashSet<>();

    /**
     * A missing or empty token and any failure reading it lead to the same login prompt; the
     * profile must load before the lobby, because `join` reads the display name from `user`.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(NativeLook.GREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        api = new Api(this);
        shell("青叶会议");
        try {
            api.token = new Vault(this).get("token");
            // An empty token is turned into an exception, so the catch below handles it the same
            // way as a token that could not be read.
            if (api.token.isEmpty()) throw new IOException("请先登录青叶账号");
            job(() -> api.request("/auth/me", "GET", null), value -> {
                user = (JSONObject) value;
                lobby();
            });
        } catch (Exception unused) { error("请先登录青叶账号"); }
    }

    /**
     * Rounds density-independent units to pixels, e.g. 16 at density 2.75 gives round(44.0) = 44
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextColor(0xff244b3a); view.setTextSize(sp);
        view.setPadding(0, dp(7), 0, dp(7)); view.setLineSpacing(dp(4), 1f); return view;
    }
    private GradientDrawable background(int fill) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(fill); item.setCornerRadius(dp(10)); item.setStroke(dp(1), 0xffd5e3db); return item;
    }
    /**
     * The three listed labels get NativeLook's emphasised style and every other label gets the
     * plain one, so renaming one of those labels also changes its look; all buttons are full
     * width.
     */
    private Button button(String label, Runnable action) {
        Button item = NativeLook.button(this, label,
                label.equals("创建会议") || label.equals("发送") || label.equals("通过链接加入"), action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(5)); item.setLayoutParams(params); return item;
    }
    /**
     * Appends the new field to the current `body`, so it must be called after `shell` has built
     * the page it belongs to.
     */
    private EditText input(String hint, int max) {
        EditText item = new EditText(this); item.setHint(hint); item.setTextSize(15f); item.setSingleLine(true);
        item.setMinHeight(dp(48)); item.setPadding(dp(12), dp(12), dp(12), dp(12)); item.setTextColor(0xff183e32);
        item.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)}); body.addView(item); return item;
    }
    /**
     * Replaces the entire content view and clears `pageBack`; `status` and `body` point to the new
     * views afterwards, and `lobby` relies on this to detect that the page has changed.
     */
    private void shell(String title) {
        pageBack = null; LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(NativeLook.PAPER); page.setPadding(dp(16), dp(8), dp(16), dp(12)); setContentView(page);
        NativeLook.applyInsets(page);
        page.addView(button("返回笔记", this::onBackPressed));
        TextView heading = text(title, 25); heading.setTypeface(null, Typeface.BOLD); page.addView(heading);
        status = text("", 13); page.addView(status);
        // Zero height with weight 1 lets the scroll area fill whatever height is left below the
        // back button, heading and status line.
        ScrollView scroll = new ScrollView(this); page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body);
    }
    /**
     * The back action is set after `shell`, because `shell` resets it to null.
     */
    private void shell(String title, Runnable back) { shell(title); pageBack = back; }
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(16), dp(12), dp(16), dp(14)); item.setBackground(background(0xffffffff));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, dp(8)); parent.addView(item, params);
        TextView heading = text(title, 19); heading.setTypeface(null, Typeface.BOLD); item.addView(heading); return item;
    }

    private void job(Work work, Done done) {
        // Shows the exception's message, or a generic network-failure text when the message is
        // null.
        job(work, done, err -> error(err.getMessage() == null ? "网络连接失败，请重试" : err.getMessage()));
    }
    private void job(Work work, Done done, java.util.function.Consumer<Exception> failure) {
        // Once `closed` is set no new work starts, and results from work already running are
        // posted but never delivered.
        if (closed) return;
        io.execute(() -> { try { Object value = work.run(); main.post(() -> {
            if (!closed) try { done.run(value); } catch (Exception err) { failure.accept(err); }
        }); } catch (Exception err) { main.post(() -> { if (!closed) failure.accept(err); }); } });
    }
    /**
     * Writes to the current page's status line; the null check covers calls made before any page
     * exists.
     */
    private void error(String message) { if (status != null) status.setText(message); }
    /**
     * Room-scoped call using the session token from `join`; `action` may carry a query string, as
     * in poll's `events?after=`.
     */
    private Object call(String action, String method, JSONObject body) throws Exception {
        return api.meeting("/meetings/" + roomId + "/" + action, method, body, token);
    }

    /**
     * Loads the room list asynchronously after building the create and join cards.
     */
    void lobby() {
        shell("青叶会议");
        LinearLayout start = card(body, "一起讨论，随时连接");
        start.addView(text("创建即时或预约会议，手机和电脑加入同一个会议。会议需要登录青叶账号。", 14));
        start.addView(button("创建会议", this::createPage));
        LinearLayout join = card(body, "已有会议邀请？");
        EditText link = new EditText(this); link.setHint("粘贴青叶会议邀请链接"); link.setContentDescription("会议邀请链接");
        link.setTextSize(15f); link.setMinHeight(dp(48)); link.setMaxLines(3);
        link.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1024)}); join.addView(link);
        join.addView(button("通过链接加入", () -> {
            try {
                // Only accept https invite links on the known hosts; room and invite sit in the hash route's query.
                Uri uri = Uri.parse(link.getText().toString().trim());
                // Accepts only https on the two listed hosts, with no port or an explicit 443, and
                // no user info; any other link ends in the generic invalid-link message.
                if (!"https".equals(uri.getScheme()) || !Arrays.asList("meetings.example", "meetings-mirror.example").contains(uri.getHost())
                        || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) throw new Exception();
                String fragment = uri.getFragment();
                if (fragment == null || !fragment.startsWith("/pages/meeting/index?")) throw new Exception();
                // A dummy base lets `Uri` parse the route's query string, e.g. fragment
                // `/pages/meeting/index?room=R&invite=I` yields query `room=R&invite=I`.
                Uri query = Uri.parse("https://local/?" + fragment.substring(fragment.indexOf('?') + 1));
                // A missing parameter arrives as null, and `join` rejects it with its own
                // invalid-link message rather than this catch.
                join(query.getQueryParameter("room"), query.getQueryParameter("invite"));
            } catch (Exception e) { error("请输入有效的青叶会议邀请链接"); }
        }));
        body.addView(text("我创建的会议室", 20));
        // Captures this page's `body`; if the user has moved to another page (which makes `shell`
        // replace `body`) or has joined before the list arrives, the response is discarded.
        LinearLayout list = body;
        job(() -> api.request("/meetings", "GET", null), value -> {
            if (joined || body != list) return;
            JSONArray rooms = (JSONArray) value;
            if (rooms.length() == 0) list.addView(text("还没有创建会议。创建后可分享链接或发送 Telegram 私聊邀请。", 14));
            for (int i = 0; i < rooms.length(); i++) roomCard(list, rooms.getJSONObject(i));
        });
    }
    private void roomCard(LinearLayout list, JSONObject value) {
        LinearLayout item = card(list, value.optString("title"));
        item.addView(text(value.optInt("participants") + " 人在线 · "
                + MeetingInput.display(value.optString("startsAt")), 14));
        LinearLayout actions = new LinearLayout(this); item.addView(actions);
        // Remembering the room lets `roomView` offer the private-invite button only when the
        // joined id matches this room.
        actions.addView(button("进入会议", () -> { room = value; join(value.optString("id"), value.optString("invite")); }),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button("分享邀请", () -> share(value)), new LinearLayout.LayoutParams(0, dp(48), 1));
        item.addView(button("Telegram 私聊邀请", () -> invite(value)));
        // The end-meeting action asks for confirmation first, then posts `close` and rebuilds the
        // lobby on success.
        item.addView(button("结束会议", () -> new AlertDialog.Builder(this)
                .setTitle("结束所有人的会议？").setMessage("邀请链接将失效，预约提醒将取消，会议临时文件将清理。")
                .setPositiveButton("结束", (dialog, choice) -> job(() -> api.request(
                        "/meetings/" + value.getString("id") + "/close", "POST", null), ignored -> lobby()))
                .setNegativeButton("取消", null).show()));
    }

    /**
     * Builds the create form; pressing back returns to the lobby.
     */
    void createPage() {
        shell("创建会议", this::lobby); body.addView(text("会议主题", 14));
        EditText title = input("例如：本周灵感讨论", 80); title.setContentDescription("会议主题");
        Switch enabled = new Switch(this); enabled.setText("预约会议"); enabled.setContentDescription("预约会议");
        enabled.setMinHeight(dp(48)); body.addView(enabled);
        // Default start time is now in MeetingInput.ZONE plus 30 minutes, truncated to the minute,
        // e.g. 14:07:42 becomes 14:37:00.
        LocalDateTime initial = ZonedDateTime.now(MeetingInput.ZONE).plusMinutes(30)
                .withSecond(0).withNano(0).toLocalDateTime();
        // Single-element arrays let the picker callbacks update values that the create button
        // reads later.
        final LocalDate[] date = { initial.toLocalDate() };
        final LocalTime[] time = { initial.toLocalTime() };
        LinearLayout when = new LinearLayout(this); when.setOrientation(LinearLayout.VERTICAL); body.addView(when);
        Button day = button(date[0].toString(), () -> new DatePickerDialog(this, (picker, year, month, dayOfMonth) -> {
            // DatePicker months are zero-based, hence the +1 here and the -1 when the dialog is
            // seeded.
            date[0] = LocalDate.of(year, month + 1, dayOfMonth);
            ((Button) when.getChildAt(0)).setText(date[0].toString());
        }, date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
        day.setContentDescription("选择会议日期");
        day.setCompoundDrawablesWithIntrinsicBounds(new NativeIcon(this, NativeIcon.CALENDAR, 0xff22705b), null, null, null);
        Button clock = button(time[0].toString(), () -> new TimePickerDialog(this, (picker, hour, minute) -> {
            time[0] = LocalTime.of(hour, minute);
            ((Button) when.getChildAt(1)).setText(time[0].toString());
        }, time[0].getHour(), time[0].getMinute(), true).show());
        clock.setContentDescription("选择会议时间");
        clock.setCompoundDrawablesWithIntrinsicBounds(new NativeIcon(this, NativeIcon.HISTORY, 0xff22705b), null, null, null);
        // Order matters: the picker callbacks find the date button at child 0 and the time button
        // at child 1.
        when.addView(day); when.addView(clock);
        when.addView(text("北京时间 · 可预约未来7天内的会议。", 13)); when.setVisibility(View.GONE);
        enabled.setOnCheckedChangeListener((item, checked) -> when.setVisibility(checked ? View.VISIBLE : View.GONE));
        body.addView(text("预约创建后可向已绑定 Telegram 的青叶账号发送邀请，提前时间、到点和重复提醒按后台规则执行。"
                + "服务重启会结束临时会议。", 14));
        body.addView(button("创建会议", () -> {
            // `working` blocks a second submit; it is cleared in the worker's `finally` once the
            // request ends.
            if (working) return;
            String theme = title.getText().toString().trim();
            if (theme.isEmpty()) { title.setError("请输入会议主题"); return; }
            title.setError(null);
            String startsAtValue; try {
                // An empty `startsAt` means an instant meeting; otherwise MeetingInput.start
                // validates the chosen time, and its error message is shown in the status line.
                startsAtValue = enabled.isChecked() ? MeetingInput.start(date[0], time[0], Instant.now()).toString()
                        : "";
            } catch (IllegalArgumentException err) { error(err.getMessage()); return; }
            // Copied to a final local so the background lambda can capture it.
            working = true; error("正在创建会议…"); final String startsAt = startsAtValue;
            job(() -> { try { JSONObject payload = MainActivity.obj("title", theme);
                // Only scheduled meetings send `startsAt`.
                if (!startsAt.isEmpty()) payload.put("startsAt", startsAt);
                return api.request("/meetings", "POST", payload);
            } finally { working = false; } }, value -> {
                // An instant meeting is joined at once with the returned id and invite; a
                // scheduled one goes back to the lobby, and the note is written after `lobby`
                // because `shell` builds a fresh, empty status line.
                room = (JSONObject) value; if (startsAt.isEmpty())
                    join(room.getString("id"), room.getString("invite"));
                else { lobby(); error("预约会议已创建，可在会议卡片中发送私聊邀请。"); }
            });
        }));
    }
    void invite(JSONObject value) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        box.addView(text("填写已绑定 Telegram 的青叶账号或邮箱，多个账号用逗号或空格分开，每次最多20个。", 14));
        box.addView(text("会议时间：" + MeetingInput.display(value.optString("startsAt"))
                + "\n预约提醒按后台配置执行；没有绑定的账号需先完成绑定。", 13));
        EditText names = new EditText(this); names.setHint("青叶账号或邮箱");
        names.setContentDescription("私聊邀请账号"); names.setMinHeight(dp(80)); names.setMinLines(2);
        names.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2000)}); box.addView(names);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        // The positive button starts with no handler, so the listener attached below can keep the
        // dialog open on errors.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Telegram 私聊邀请").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("发送邀请", null).create();
        // Attaching the click handler after the dialog is shown replaces the default one that
        // would dismiss it, so validation and network errors stay visible on the field.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(item -> {
            // MeetingInput.recipients turns the raw text into the value sent as `usernames`, or
            // throws with a message that is shown on the field.
            String recipients; try { recipients = MeetingInput.recipients(names.getText().toString()); }
            catch (IllegalArgumentException err) { names.setError(err.getMessage()); return; }
            if (working) return;
            // The button stays disabled during the request; the worker's `finally` re-enables it
            // on the main thread if the dialog is still showing.
            names.setError(null); working = true; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            job(() -> { try { return api.request("/meetings/" + value.getString("id") + "/invite", "POST",
                        MainActivity.obj("usernames", recipients)); } finally { working = false;
                        main.post(() -> { if (dialog.isShowing())
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); }); } }, response -> {
                        dialog.dismiss(); error("邀请已提交，绑定有效且提醒服务开启时发送。");
                    }, err -> names.setError(err.getMessage() == null ? "发送失败，请重试" : err.getMessage()));
        }));
        // The resize mode is set after `show`, so the keyboard shrinks the dialog instead of
        // covering the field.
        dialog.show(); dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    /**
     * Builds a link in the same hash-route form that the lobby's link parser accepts.
     */
    private void share(JSONObject value) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                Intent.EXTRA_TEXT, "https://meetings.example/#/pages/meeting/index?room="
                        + value.optString("id") + "&invite=" + value.optString("invite")),
                "分享会议邀请"));
    }

    /**
     * Ignored while another submit is running or after a join has succeeded, so one activity holds
     * at most one session.
     */
    private void join(String id, String secret) {
        if (working || joined) return;
        // The room id must be 36 characters of lowercase hex and hyphens and the invite 64
        // lowercase hex characters, e.g. an uppercase invite is rejected before any request is
        // made.
        if (id == null || !id.matches("[0-9a-f-]{36}") || secret == null || !secret.matches("[0-9a-f]{64}"))
            { error("邀请链接无效"); return; }
        working = true; error("正在加入会议…");
        job(() -> { try { return api.request("/meetings/" + id + "/join", "POST",
                MainActivity.obj("invite", secret, "name", user.optString("nickname", user.optString("username"))));
        } finally { working = false; } }, value -> {
            // The session token returned here authenticates every later room call made through
            // `call`.
            roomId = id; session = (JSONObject) value; token = session.getString("token"); joined = true;
            rtc = new NativeMeetingRtc(this, session.getJSONArray("iceServers"), session.getString("id"), this);
            // The previous audio mode is saved so `onDestroy` can restore it.
            audioManager = getSystemService(AudioManager.class); previousMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true); roomView();
            JSONArray peers = session.getJSONArray("peers");
            // This side starts an offer to every peer listed at join time.
            for (int i = 0; i < peers.length(); i++) {
                JSONObject peer = peers.getJSONObject(i);
                rtc.offer(peer.getString("id"), peer.optString("name"));
            }
            // Resetting `cursor` makes the first poll, which runs immediately, request events from
            // the start.
            cursor = 0; poller.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
        });
    }

    /**
     * Builds the in-room page; it needs `session` and `rtc`, so it runs only inside join's success
     * callback.
     */
    private void roomView() {
        shell(session.optString("title", "会议")); status.setText("已加入 · 麦克风和摄像头默认关闭");
        people = new LinearLayout(this); people.setOrientation(LinearLayout.VERTICAL); body.addView(people);
        // The local preview shares rtc's EGL context and stays hidden until the camera is turned
        // on.
        preview = new SurfaceViewRenderer(this); preview.init(rtc.egl.getEglBaseContext(), null);
        preview.setMirror(true); preview.setVisibility(View.GONE);
        people.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
        micButton = button("开启麦克风", this::toggleMic);
        cameraButton = button("开启摄像头", this::toggleCamera);
        shareButton = button("共享屏幕", this::toggleShare);
        body.addView(micButton); body.addView(cameraButton); body.addView(shareButton);
        // Rooms joined through a pasted link leave `room` null or holding another id, so the
        // invite button appears only for rooms opened from the lobby or the create form.
        if (room != null && roomId.equals(room.optString("id")))
            body.addView(button("Telegram 私聊邀请", () -> invite(room)));
        // Leaving finishes the activity, and `onDestroy` then sends the leave call.
        body.addView(button("离开会议", this::finish));
        body.addView(text("会议聊天 · 仅会议内可见，结束后清理", 17)); chatHeading = text("", 12);
        body.addView(chatHeading); chat = new LinearLayout(this); chat.setOrientation(LinearLayout.VERTICAL);
        body.addView(chat); JSONArray history = session.optJSONArray("chat");
        // History goes through `addChat` so its ids are recorded and the same messages arriving
        // through the poll are skipped.
        if (history != null) for (int i = 0; i < history.length(); i++) addChat(history.optJSONObject(i));
        // `input` appends to `body`, so the message field lands after the chat list.
        message = input("输入会议消息（最多 2000 字）", 2000); message.setSingleLine(false);
        message.setMinLines(2); message.setMaxLines(4);
        body.addView(button("发送", () -> {
            String value = message.getText().toString().trim(); if (value.isEmpty()) return;
            // The field is cleared only after the post succeeds; the sent message appears when it
            // returns through the polled chat events.
            job(() -> call("chat", "POST", MainActivity.obj("text", value)), ignored -> message.setText(""));
        }));
        body.addView(button("图片／文件", () -> {
            // No picker opens while an upload is in progress.
            if (uploading) return; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK);
        }));
    }

    /**
     * Runs on the poller thread; RTC signalling is handled on that thread, while UI changes are
     * posted to the main thread and re-check `joined` and `closed` there.
     */
    private void poll() {
        if (!joined || closed) return; int code = 0;
        // Any failure without an HTTP status keeps `code` at 0, which takes the
        // generic-interruption branch below.
        try { JSONObject data = (JSONObject) call("events?after=" + cursor, "GET", null);
            JSONArray events = data.getJSONArray("events");
            // Signalling events go straight to the RTC layer; chat and leave events update the UI.
            for (int i = 0; i < events.length(); i++) { JSONObject event = events.getJSONObject(i);
                String kind = event.getString("kind"); JSONObject item = event.getJSONObject("data");
                if (kind.equals("offer") || kind.equals("answer") || kind.equals("ice"))
                    rtc.signal(kind, item); else main.post(() -> { if (!joined || closed) return;
                    // A `left` event drops the peer from rtc, detaches its track, and removes and
                    // releases the renderer together with its labelled wrapper.
                    if (kind.equals("chat")) addChat(item); if (kind.equals("left")) {
                        String peerId = item.optString("id"); rtc.remove(peerId); SurfaceViewRenderer renderer =
                                renderers.remove(peerId); VideoTrack track = remoteTracks.remove(peerId);
                        if (renderer != null) { if (track != null) track.removeSink(renderer);
                            people.removeView((View) renderer.getParent()); renderer.release(); } } }); }
            // `cursor` advances only after the whole batch is dispatched; after a failure the same
            // events are requested again, and repeated chat entries are then skipped by id.
            cursor = data.getLong("seq"); } catch (Exception err) {
            int statusCode = err instanceof Api.HttpError ? ((Api.HttpError) err).status : code;
            main.post(() -> { if (!joined || closed) return;
                // These statuses end the session with a toast and finish; any other failure, such
                // as a 500 or a timeout, only shows a message while polling continues.
                if (statusCode == 401 || statusCode == 403 || statusCode == 404
                        || statusCode == 409 || statusCode == 410) {
                    Toast.makeText(this, "会议已结束或会话失效", Toast.LENGTH_LONG).show(); finish();
                } else error("会议连接中断，请离开后重新加入"); }); }
    }
    private void addChat(JSONObject item) {
        // Returns early for a missing entry or an id that has already been shown.
        if (item == null || !messages.add(item.optString("id"))) return;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(6), dp(12), dp(6)); row.setBackgroundColor(0xffe6f0e9);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(8), 0, dp(8));
        chat.addView(row, params); row.addView(text(item.optString("sender"), 13));
        if (item.has("text")) { TextView value = text(item.optString("text"), 15); value.setTextIsSelectable(true); row.addView(value); }
        JSONObject file = item.optJSONObject("file"); if (file != null) {
            row.addView(text(file.optString("filename"), 15));
            row.addView(button("查看／播放", () -> openFile(file)));
            // `saving` records which file the SAVE result should fetch; only one pending save is
            // tracked at a time.
            row.addView(button("下载", () -> { saving = file; startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,
                                    NativeFiles.filename(file.optString("filename"))), SAVE); }));
        }
        // Keeps at most 100 rows: adding the 101st removes the oldest, and the heading then reads
        // 100.
        if (chat.getChildCount() > 100) chat.removeViewAt(0);
        chatHeading.setText("当前显示 " + chat.getChildCount() + " 条消息");
    }
    private void openFile(JSONObject file) {
        // Files whose kind is `file` cannot be viewed here; other kinds are downloaded to a cache
        // temp file and opened in NativeMediaActivity by path.
        if (NativeFiles.kind(file.optString("filename")).equals("file")) {
            error("此格式请点击下载后打开"); return; }
        job(() -> { File output = File.createTempFile("attachment-", ".cache", getCacheDir());
            // The temp file is deleted only when the download fails; on success the viewer
            // receives its path.
            try { api.download("/meetings/" + roomId + "/files/" + file.getString("id"),
                output, token); return output; } catch (Exception failed) { output.delete(); throw failed; } },
                value -> startActivity(new Intent(this, NativeMediaActivity.class)
                        .putExtra("file", ((File) value).getAbsolutePath())
                        .putExtra("name", file.optString("filename"))));
    }

    private void toggleMic() {
        if (!joined) return;
        // Permission is requested only when turning the microphone on; a grant comes back through
        // `onRequestPermissionsResult`, which calls this method again.
        if (!micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); return;
        }
        micOn = !micOn; rtc.microphone(micOn); micButton.setText(micOn ? "关闭麦克风" : "开启麦克风");
    }
    private void toggleCamera() {
        // Disabled while sharing, because the screen track occupies the outgoing video slot.
        if (!joined || sharing) return;
        if (!cameraOn && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA); return;
        }
        // Turning off stops capture but keeps the capturer, source and track for reuse, and
        // `rtc.video(null)` withdraws outgoing video.
        try { if (cameraOn) { camera.stopCapture(); cameraOn = false; rtc.video(null); preview.setVisibility(View.GONE); }
            else { if (camera == null) { CameraEnumerator enumerator = Camera2Enumerator.isSupported(this)
                    ? new Camera2Enumerator(this) : new Camera1Enumerator(false);
                    // Starts with the first device and switches to the first front-facing one;
                    // with no devices the index throws and the catch reports failure.
                    String selected = enumerator.getDeviceNames()[0];
                    for (String name : enumerator.getDeviceNames()) if (enumerator.isFrontFacing(name)) { selected = name; break; }
                    camera = enumerator.createCapturer(selected, null);
                    if (camera == null) throw new IOException("摄像头不可用");
                    cameraSource = rtc.factory().createVideoSource(false);
                    cameraHelper = SurfaceTextureHelper.create("QyCamera", rtc.egl.getEglBaseContext());
                    camera.initialize(cameraHelper, this, cameraSource.getCapturerObserver());
                    cameraTrack = rtc.factory().createVideoTrack("camera", cameraSource); cameraTrack.addSink(preview);
                }
                // Captures at 640x480 and 24 fps, then hands the track to rtc as the outgoing
                // video.
                camera.startCapture(640, 480, 24); cameraOn = true; rtc.video(cameraTrack); preview.setVisibility(View.VISIBLE);
            } cameraButton.setText(cameraOn ? "关闭摄像头" : "开启摄像头");
        } catch (Exception imageError) { error("摄像头启动失败，请检查权限后重试"); }
    }
    private void toggleShare() {
        // A tap while sharing stops it; otherwise a new consent request starts only if none is
        // pending or already running.
        if (sharing) stopShare(); else if (joined && !projectionPending && !shareRequested) {
            projectionPending = true; startActivityForResult(
                    getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), PROJECTION);
        }
    }
    private void startShare(Intent data) {
        // Capture starts only after the foreground service is bound; `shareRequested` stops a
        // second result from starting another bind.
        if (closed || !joined || shareRequested) return; shareRequested = true;
        shareConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // If the activity was closed or left before the bind finished, everything is torn
                // down at once.
                shareBound = true; if (closed || !joined) { stopShare(); return; }
                ((NativeShareService.LocalBinder) binder).service().stopped = () -> main.post(NativeMeetingsActivity.this::stopShare);
                // The projection's `onStop` and the service's `stopped` hook both route to
                // `stopShare` on the main thread.
                try { screen = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                        @Override public void onStop() { main.post(NativeMeetingsActivity.this::stopShare); } });
                    shareSource = rtc.factory().createVideoSource(true);
                    shareHelper = SurfaceTextureHelper.create("QyScreen", rtc.egl.getEglBaseContext());
                    screen.initialize(shareHelper, NativeMeetingsActivity.this, shareSource.getCapturerObserver());
                    shareTrack = rtc.factory().createVideoTrack("screen", shareSource);
                    // Shares at 960x540 and 15 fps; the camera button is disabled until sharing
                    // stops.
                    screen.startCapture(960, 540, 15); rtc.video(shareTrack); sharing = true;
                    cameraButton.setEnabled(false); shareButton.setText("停止共享屏幕");
                } catch (Exception shareError) { error("无法启动屏幕共享"); stopShare(); } }
            @Override public void onServiceDisconnected(ComponentName name) { main.post(NativeMeetingsActivity.this::stopShare); }
        };
        Intent foreground = new Intent(this, NativeShareService.class);
        // A failed start or bind undoes `shareRequested` and stops the service, so the user can
        // grant again.
        try { startForegroundService(foreground); if (!bindService(foreground, shareConnection, Context.BIND_AUTO_CREATE))
            throw new IllegalStateException(); } catch (Exception e) {
            shareRequested = false; stopService(foreground); error("系统未允许屏幕共享，请重新授权");
        }
    }
    private void stopShare() {
        // Returns early when nothing is active, so repeated calls from the several stop paths are
        // harmless.
        if (!sharing && screen == null && !shareRequested) return;
        // The camera track goes back out if the camera was on; otherwise video is withdrawn.
        sharing = false; if (rtc != null) rtc.video(cameraOn ? cameraTrack : null);
        if (screen != null) { try { screen.stopCapture(); } catch (Exception ignored) {} screen.dispose(); screen = null;
            // Fields are cleared first and disposal is handed to `rtc.release` through locals, so
            // a new share starts from empty state.
            VideoTrack track = shareTrack; VideoSource source = shareSource; SurfaceTextureHelper helper = shareHelper;
            shareTrack = null; shareSource = null; shareHelper = null;
            if (rtc != null) rtc.release(() -> { if (track != null) track.dispose();
                if (source != null) source.dispose(); if (helper != null) helper.dispose(); }); }
        // Unbinds only if `startShare` reached the bind step.
        if (shareRequested) { shareRequested = false; shareBound = false; try { unbindService(shareConnection); } catch (Exception ignored) {} }
        stopService(new Intent(this, NativeShareService.class));
        if (shareButton != null) shareButton.setText("共享屏幕"); if (cameraButton != null) cameraButton.setEnabled(true);
    }

    /**
     * Outgoing signalling goes to the room's signal endpoint; success is ignored and failures use
     * the default status message.
     */
    @Override public void send(String peer, String type, String data) {
        if (joined && !closed) job(() -> call("signal", "POST", MainActivity.obj("target", peer, "kind", type, "data", data)), ignored -> {});
    }
    /**
     * The first track from a peer creates a labelled renderer block; a later track replaces the
     * old one, which is detached from the same view first.
     */
    @Override public void video(String peerId, String name, VideoTrack track) {
        main.post(() -> { if (closed || !joined) return; SurfaceViewRenderer view = renderers.get(peerId);
            if (view == null) { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
                item.addView(text(name, 15)); view = new SurfaceViewRenderer(this); view.init(rtc.egl.getEglBaseContext(), null);
                item.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180))); people.addView(item); renderers.put(peerId, view); }
            VideoTrack old = remoteTracks.put(peerId, track); if (old != null) old.removeSink(view); track.addSink(view); });
    }
    /**
     * Status text from rtc is shown as is; text beginning with the microphone word also resets the
     * mic button to off.
     */
    @Override public void state(String peerId, String value) { main.post(() -> { if (!closed) { status.setText(value); if (value.startsWith("麦克风")) {
        micOn = false; if (micButton != null) micButton.setText("开启麦克风"); } } }); }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Only the first result is checked; a grant re-runs whichever toggle matches the request
        // code.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) error("未授权，可以继续使用文字和文件聊天");
        else if (code == MIC) toggleMic(); else if (code == CAMERA) toggleCamera();
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The projection result always clears `projectionPending`, even when the user cancels.
        if (code == PROJECTION) { projectionPending = false; if (result == Activity.RESULT_OK && data != null && joined && !closed) startShare(data); return; }
        if (result != Activity.RESULT_OK || data == null || !joined) return; Uri uri = data.getData(); if (uri == null) return;
        // The picked document is copied to a cache file and uploaded from there; `uploading` is
        // cleared in `finally`.
        if (code == PICK) { uploading = true; job(() -> { File output = File.createTempFile("meeting-", ".upload", getCacheDir());
            try { String name = "附件"; try (Cursor values = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (values != null && values.moveToFirst()) { name = values.getString(0);
                    // A reported size of 209715200 bytes or more is rejected; 209715199 is passed
                    // to NativeFiles.copy as the largest allowed size.
                    if (!values.isNull(1) && values.getLong(1) >= NativeFiles.LIMIT)
                        throw new IOException("文件必须小于 200MB"); } }
                try (InputStream input = getContentResolver().openInputStream(uri);
                        OutputStream stream = new FileOutputStream(output)) {
                    if (input == null) throw new IOException("无法读取文件"); NativeFiles.copy(input, stream, 209715199L); }
                return api.upload("/meetings/" + roomId + "/files", output, name,
                        getContentResolver().getType(uri), token);
            } finally { output.delete(); uploading = false; } }, ignored -> error("文件已发送")); }
        else if (code == SAVE && saving != null) { JSONObject file = saving; saving = null;
            // The file is downloaded to a cache file and then copied into the chosen document; the
            // staged copy is always deleted.
            job(() -> { File staged = File.createTempFile("meeting-", ".download", getCacheDir());
                try { api.download("/meetings/" + roomId + "/files/" + file.getString("id"), staged, token);
                    try (InputStream input = new FileInputStream(staged); OutputStream output =
                            getContentResolver().openOutputStream(uri, "w")) {
                        if (output == null) throw new IOException("无法保存文件"); NativeFiles.copy(input, output, 209715199L); }
                    return null; } finally { staged.delete(); } }, ignored -> error("文件已保存")); }
    }

    /**
     * In a room, back asks before leaving; during a submit it only shows a wait note; otherwise it
     * runs the page's back action or the default behaviour.
     */
    @Override public void onBackPressed() { if (joined) new AlertDialog.Builder(this).setTitle("离开会议？")
            .setMessage("将关闭本机麦克风、摄像头和屏幕共享。")
            .setPositiveButton("离开", (item, value) -> finish()).setNegativeButton("取消", null).show();
        else if (working) error("正在提交，请稍候…"); else if (pageBack != null) pageBack.run(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        // `wasJoined` remembers the join state before `joined` is cleared, so callbacks that are
        // already posted return early while the leave call is still sent.
        closed = true; boolean wasJoined = joined; joined = false; poller.shutdownNow(); stopShare();
        if (camera != null) { try { camera.stopCapture(); } catch (Exception ignored) {} camera.dispose(); }
        if (preview != null) { if (cameraTrack != null) cameraTrack.removeSink(preview); preview.release(); }
        for (String id : renderers.keySet()) { VideoTrack track = remoteTracks.get(id); if (track != null)
            track.removeSink(renderers.get(id)); renderers.get(id).release(); }
        // Native video objects are disposed inside rtc's `finish` callback rather than directly.
        if (rtc != null) rtc.finish(() -> { if (cameraTrack != null) cameraTrack.dispose(); if (cameraSource != null)
            cameraSource.dispose(); if (cameraHelper != null) cameraHelper.dispose(); if (shareTrack != null)
            shareTrack.dispose(); if (shareSource != null) shareSource.dispose(); if (shareHelper != null)
            shareHelper.dispose(); });
        // The mode is restored only if it is still in communication; the speakerphone forced on at
        // joining is turned off.
        if (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) audioManager.setMode(previousMode);
        if (audioManager != null) audioManager.setSpeakerphoneOn(false);
        // Uses `io` directly because `job` does nothing once `closed` is set; `shutdown` still
        // runs queued tasks, so the leave call goes out.
        if (wasJoined) io.execute(() -> { try { call("leave", "POST", null); } catch (Exception ignored) {} });
        io.shutdown(); super.onDestroy();
    }
}
