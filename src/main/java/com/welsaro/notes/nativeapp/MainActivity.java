/*
 * The activity that starts the app and that every screen draws into. shell() rebuilds the page
 * for each screen: a header row (back button, title, then the screen's own actions), a status
 * line, a fresh body column in a scroll view, and the primary navigation under it. Network work
 * goes through task(), which runs it on a pool and hands the result or the error back on the main
 * thread. The signed-in token lives in the Vault under "token" and in api.token; user, notes and
 * books hold the profile and the lists loaded after sign-in, and note the note that is open.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class MainActivity extends Activity {
    /** Background body of a task; anything it throws goes to the failure path. */
    interface Work { Object run() throws Exception; }
    /** Main-thread continuation of a task; what it throws goes to the failure path too. */
    interface Done { void run(Object value) throws Exception; }

    Api api;
    JSONObject user, note;
    JSONArray notes = new JSONArray(), books = new JSONArray();
    LinearLayout body, toolbar;
    TextView status;
    NativeMarkdown markdownEditor;
    NativeLanCast casting;
    /** Picker-result receivers: each registers itself here before it opens the system picker. */
    NativeExport noteExport;
    NativeImport noteImport;
    NativeZipImport zipImport;
    NativeBackupRestore backupRestore;
    NativeFullBackup fullBackup;
    NativeAttachments fileActions;
    NativeVpnAssets vpnAssetsFiles;
    NativeEditorMedia editorMedia;
    /** The voice screen while it is open. */
    NativeVoice voice;
    /**
     * Tasks may overlap: a restore goes on while the user moves to other screens, so the pool
     * grows instead of queueing them behind each other.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger running = new AtomicInteger();
    private LinearLayout navigation;
    private Runnable back, list = this::home;
    /** The rich editor: its fields, the body it was drawn into, and whether it edits HTML source. */
    private EditText editor, editorTitle;
    private LinearLayout editorBody;
    private boolean source;
    /** The visual editor of a note whose HTML the text field can't keep. */
    private NativeDocument document;
    private volatile boolean closed;

    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index + 1 < pairs.length; index += 2)
            value.put((String) pairs[index], pairs[index + 1] == null ? JSONObject.NULL : pairs[index + 1]);
        return value;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(NativeLook.GREEN);
        api = new Api(this);
        casting = new NativeLanCast(this);
        try { api.token = new Vault(this).get("token"); } catch (Exception unreadable) { api.token = ""; }
        if (api.token.isEmpty()) { login(); return; }
        shell("青叶笔记", this::finish);
        status.setText("正在同步…");
        body.addView(button("重试", false, this::loadNotes));
        loadNotes();
    }

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    Drawable bg(int fill) { return NativeLook.shape(this, fill, 12, 0xffd9e4dc); }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextColor(color); view.setTextSize(sp);
        view.setPadding(0, dp(6), 0, dp(6)); view.setLineSpacing(dp(3), 1f);
        return view;
    }

    /** Full width; a null action does nothing, so callers may set their own listener. */
    Button button(String label, boolean primary, Runnable action) {
        Button item = NativeLook.button(this, label, primary, action == null ? () -> {} : action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(5)); item.setLayoutParams(params);
        return item;
    }

    Button iconButton(String label, int icon, boolean primary, Runnable action) {
        Button item = button(label, primary, action);
        item.setCompoundDrawablesWithIntrinsicBounds(new NativeIcon(this, icon, primary ? 0xffffffff : NativeLook.GREEN), null, null, null);
        item.setCompoundDrawablePadding(dp(8));
        return item;
    }

    /** Appends itself to body. */
    EditText field(String hint, String value, boolean multiline) {
        EditText item = new EditText(this);
        item.setHint(hint); item.setText(value); item.setTextSize(16); item.setTextColor(NativeLook.INK);
        item.setContentDescription(hint); item.setBackground(bg(0xffffffff));
        item.setPadding(dp(12), dp(10), dp(12), dp(10)); item.setMinHeight(dp(48));
        if (multiline) { item.setMinLines(6); item.setGravity(Gravity.TOP); }
        else item.setSingleLine(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(5)); body.addView(item, params);
        return item;
    }

    void message(String text) {
        Toast.makeText(this, text == null || text.isEmpty() ? "操作失败，请重试" : text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A new screen: header, status line, a fresh body in a scroll view, and an empty navigation
     * bar that primaryNavigation fills. Screens that hold secrets add FLAG_SECURE after this, so
     * it is cleared here.
     */
    void shell(String title, Runnable back) {
        this.back = back;
        if (voice != null) { voice.close(); voice = null; }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(NativeLook.PAPER); page.setPadding(dp(16), dp(6), dp(16), dp(6));
        setContentView(page); NativeLook.applyInsets(page);
        toolbar = new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL); page.addView(toolbar);
        toolbar.addView(button("返回", false, back), new LinearLayout.LayoutParams(dp(72), dp(48)));
        TextView heading = text(title, 21, NativeLook.INK); heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(true); heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heading.setPadding(dp(10), 0, dp(6), 0);
        toolbar.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        status = text("", 13, NativeLook.MUTED); page.addView(status);
        ScrollView scroll = new ScrollView(this); page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, 0, 0, dp(16));
        scroll.addView(body);
        HorizontalScrollView bar = new HorizontalScrollView(this); bar.setHorizontalScrollBarEnabled(false);
        navigation = new LinearLayout(this); bar.addView(navigation); page.addView(bar);
    }

    /** Marks the active top-level section in the navigation bar; body is left alone. */
    void primaryNavigation(String section) {
        navigation.removeAllViews();
        String[] labels = {"笔记", "文件", "语音笔记", "工作台", "VPN", "VPN管理", "控制台"};
        int[] icons = {NativeIcon.LEAF, NativeIcon.ATTACHMENT, NativeIcon.MIC, 1, NativeIcon.NETWORK, NativeIcon.LOCK, 2};
        Runnable[] routes = {this::home, () -> new NativeLibrary(this).show(), this::voiceNotes, this::workspace,
            () -> new NativeVpn(this).show(), () -> new NativeVpnAssets(this).show(), () -> new NativeAdmin(this).show("overview", 0, "")};
        // VPN management and the console only for those they let in.
        boolean[] shown = {true, true, true, true, true, NativeVpnAssets.allowed(user), new NativeAdmin(this).allowed()};
        for (int index = 0; index < labels.length; index++) {
            if (!shown[index]) continue;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
            params.setMargins(0, dp(4), dp(6), 0);
            navigation.addView(iconButton(labels[index], icons[index], labels[index].equals(section), routes[index]), params);
        }
    }

    void task(Work work, Done done) { task(work, done, null); }

    /** after runs once the task has ended, after success and after failure. */
    void task(Work work, Done done, Runnable after) {
        running.incrementAndGet();
        execute(work, done, this::fail, after, true);
    }

    /** A background render: its failure goes to error alone, and it is not counted by working(). */
    void renderWork(Work work, Done done, Consumer<Exception> error) { execute(work, done, error, null, false); }

    boolean working() { return running.get() > 0; }

    /** Results reach the screen even after it changed; only a destroyed activity drops them. */
    private void execute(Work work, Done done, Consumer<Exception> failure, Runnable after, boolean counted) {
        io.execute(() -> {
            Object value = null; Exception error = null;
            try { value = work.run(); } catch (Exception thrown) { error = thrown; }
            Object result = value; Exception problem = error;
            main.post(() -> {
                if (counted) running.decrementAndGet();
                if (closed) return;
                try { if (problem != null) throw problem; done.run(result); }
                catch (Exception thrown) { failure.accept(thrown); }
                finally { if (after != null) after.run(); }
            });
        });
    }

    /**
     * A 401 means the sign-in is gone: the token is dropped and the sign-in screen shown. Other
     * errors show their message, or a fallback when they carry none.
     */
    private void fail(Exception error) {
        if (error instanceof Api.HttpError && ((Api.HttpError) error).status == 401 && !api.token.isEmpty()) {
            signedOut();
            status.setText(error.getMessage());
            return;
        }
        message(error.getMessage() == null ? "网络连接失败，请重试" : error.getMessage());
    }

    String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception unknown) { return ""; }
    }

    private void login() {
        shell("登录青叶笔记", this::finish);
        toolbar.getChildAt(0).setVisibility(View.GONE);
        body.addView(text("登录后，笔记会在你的设备之间同步。", 14, NativeLook.MUTED));
        EditText username = field("账号", "", false);
        EditText password = field("密码", "", false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(button("登录", true, () -> {
            String name = username.getText().toString().trim(), secret = password.getText().toString();
            if (name.isEmpty() || secret.isEmpty()) { status.setText("请填写账号和密码"); return; }
            task(() -> {
                JSONObject result = (JSONObject) api.request("/auth/login", "POST", obj("username", name, "password", secret));
                new Vault(this).put("token", result.getString("token"));
                return result;
            }, value -> {
                JSONObject result = (JSONObject) value;
                api.token = result.getString("token"); user = result.getJSONObject("user");
                loadNotes();
            });
        }));
    }

    void signOut() {
        new AlertDialog.Builder(this).setTitle("退出登录？").setMessage("本机保存的登录状态会被清除。")
            .setNegativeButton("取消", null).setPositiveButton("退出", (dialog, which) -> task(() -> {
                try { api.request("/auth/logout", "POST", new JSONObject()); } catch (Exception ignored) {}
                return null;
            }, value -> signedOut())).show();
    }

    /** Forgets the sign-in here and in the Vault, then shows the sign-in screen. */
    private void signedOut() {
        api.token = ""; user = null; note = null; notes = new JSONArray(); books = new JSONArray();
        if (markdownEditor != null) { markdownEditor.dispose(); markdownEditor = null; }
        casting.stop();
        try { new Vault(this).put("token", null); } catch (Exception error) { message("无法清除本机登录状态"); }
        login();
    }

    /** Fetches the profile, the notes and the notebooks, then shows the notes list. */
    void loadNotes() {
        task(() -> new Object[] {api.request("/auth/me", "GET", null), api.request("/notes", "GET", null),
            api.request("/notebooks", "GET", null)}, value -> {
            Object[] result = (Object[]) value;
            user = (JSONObject) result[0]; notes = (JSONArray) result[1]; books = (JSONArray) result[2];
            MeshStop.retry(this, user.optString("id"));
            home();
        });
    }

    /** The notes list; drawn from the loaded lists at once. */
    void home() { showList("青叶笔记", null, false); }

    void showBook(String notebookId) { showList(bookName(notebookId), notebookId, false); }

    private void showList(String title, String notebookId, boolean trash) {
        note = null; list = () -> showList(title, notebookId, trash);
        shell(title, notebookId != null ? () -> new NativeWorkspace(this).notebooks() : trash ? this::home : this::finish);
        if (notebookId == null && !trash) {
            toolbar.getChildAt(0).setVisibility(View.GONE);
            toolbar.addView(iconButton("账号", 3, false, () -> new NativeAccount(this).show()), new LinearLayout.LayoutParams(dp(94), dp(48)));
            toolbar.addView(iconButton("退出", NativeIcon.LOGOUT, false, this::signOut), new LinearLayout.LayoutParams(dp(94), dp(48)));
        }
        if (!trash) body.addView(iconButton("新建笔记", NativeIcon.PLUS, true, () -> create(notebookId)));
        List<JSONObject> shown = new ArrayList<>();
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item != null && !item.optBoolean("purged") && item.optBoolean("deleted") == trash
                && (notebookId == null || notebookId.equals(item.optString("notebookId")))) shown.add(item);
        }
        // Favourites first, then the latest change; ISO instants sort as text.
        shown.sort((a, b) -> a.optBoolean("favorite") != b.optBoolean("favorite") ? a.optBoolean("favorite") ? -1 : 1
            : b.optString("updatedAt").compareTo(a.optString("updatedAt")));
        if (shown.isEmpty()) body.addView(text(trash ? "回收站是空的。" : "还没有笔记，点“新建笔记”写下第一篇。", 16, NativeLook.MUTED));
        for (JSONObject item : shown) {
            Button row = button((item.optBoolean("favorite") ? "★ " : "") + NoteText.title(item.optString("title"))
                + "\n" + bookName(item.optString("notebookId")) + " · " + NoteText.date(item.optString("updatedAt")), false,
                () -> openNote(item.optString("id")));
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            body.addView(row);
        }
        if (!trash && notebookId == null) body.addView(iconButton("回收站", NativeIcon.TRASH, false, () -> showList("回收站", null, true)));
        primaryNavigation(notebookId == null && !trash ? "笔记" : "");
    }

    private String bookName(String id) {
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.optJSONObject(index);
            if (book != null && book.optString("id").equals(id)) return book.optString("name");
        }
        return "笔记本";
    }

    private void workspace() {
        note = null;
        shell("工作台", this::home);
        body.addView(iconButton("笔记本", NativeIcon.FOLDER, false, () -> new NativeWorkspace(this).notebooks()));
        body.addView(iconButton("任务", NativeIcon.TASK, false, () -> new NativeTasks(this).show(false)));
        body.addView(iconButton("日历", NativeIcon.CALENDAR, false, () -> new NativeTasks(this).show(true)));
        body.addView(iconButton("会议", NativeIcon.MEETING, false, () -> startActivity(new Intent(this, NativeMeetingsActivity.class))));
        body.addView(iconButton("开源许可与源码", NativeIcon.LEAF, false, () -> NativeOpenSource.show(this)));
        primaryNavigation("工作台");
    }

    /** The voice screen; voice is set once it is drawn, since drawing it closes the one before. */
    private void voiceNotes() {
        try { NativeVoice screen = new NativeVoice(this); screen.show(); voice = screen; }
        catch (Exception error) { message(error.getMessage()); }
    }

    /** A new note lives only here until its first save creates it with PUT and version 0. */
    private void create(String notebookId) {
        if (books.length() == 0) { message("请先在工作台创建笔记本"); return; }
        try {
            note = obj("id", UUID.randomUUID().toString(), "title", "", "html", "", "plainText", "", "delta", "",
                "markdown", "", "contentFormat", "html", "tags", new JSONArray(), "favorite", false, "deleted", false,
                "version", 0, "accessRole", "owner", "ownerId", user.optString("id"),
                "notebookId", notebookId != null ? notebookId : books.getJSONObject(0).getString("id"));
            edit(false);
        } catch (Exception error) { message(error.getMessage()); }
    }

    void openNote(String noteId) {
        task(() -> api.request("/notes/" + noteId, "GET", null), value -> { acceptNote((JSONObject) value); detail(); });
    }

    /** The open note replaces its summary in notes, or joins the list when it is new. */
    void acceptNote(JSONObject value) throws JSONException {
        note = value;
        casting.changed(value);
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item != null && item.optString("id").equals(value.optString("id"))) { notes.put(index, value); return; }
        }
        notes.put(value);
    }

    /** The note's fields a PUT sends back, with the note's own version. */
    JSONObject payload(JSONObject source) throws JSONException {
        JSONArray tags = source.optJSONArray("tags");
        return obj("title", source.optString("title"), "notebookId", source.optString("notebookId"),
            "html", source.optString("html"), "plainText", source.optString("plainText"), "delta", source.optString("delta"),
            "contentFormat", source.optString("contentFormat").equals("markdown") ? "markdown" : "html",
            "markdown", source.optString("markdown"), "tags", tags == null ? new JSONArray() : new JSONArray(tags.toString()),
            "favorite", source.optBoolean("favorite"), "deleted", source.optBoolean("deleted"), "version", source.optLong("version"));
    }

    void updateFlag(String key, boolean value) {
        if (note == null) return;
        try {
            JSONObject next = payload(note).put(key, value);
            String id = note.getString("id");
            task(() -> api.request("/notes/" + id, "PUT", next), result -> { acceptNote((JSONObject) result); message("已保存并同步"); detail(); });
        } catch (Exception error) { message(error.getMessage()); }
    }

    /** The open note, read-only; drawn from note without fetching. */
    void detail() {
        if (note == null) { home(); return; }
        editor = null; document = null;
        shell(NoteText.title(note.optString("title")), list);
        if (!note.optBoolean("deleted") && new NativeNoteActions(this).editable())
            toolbar.addView(iconButton("编辑", NativeIcon.EDIT, true, note.optString("contentFormat").equals("markdown")
                ? this::markdown : () -> edit(false)), new LinearLayout.LayoutParams(dp(94), dp(48)));
        toolbar.addView(iconButton("更多", NativeIcon.MORE, false, () -> new NativeNoteActions(this).menu()),
            new LinearLayout.LayoutParams(dp(94), dp(48)));
        JSONArray tags = note.optJSONArray("tags");
        List<String> labels = new ArrayList<>();
        for (int index = 0; tags != null && index < tags.length(); index++) labels.add(tags.optString(index));
        body.addView(text(bookName(note.optString("notebookId")) + " · " + NoteText.date(note.optString("updatedAt"))
            + (note.optBoolean("deleted") ? " · 回收站" : "") + (labels.isEmpty() ? "" : "\n标签：" + String.join("、", labels)),
            13, NativeLook.MUTED));
        if (NativeRichText.complex(note.optString("html"))) new NativeDocument(this, note.optString("html"), false).show(body);
        else {
            TextView content = text("正在加载…", 17, NativeLook.INK);
            content.setTextIsSelectable(true); body.addView(content);
            renderInto(content, note.optString("html"));
        }
        new NativeAttachments(this, note.optString("id")).inline(body);
    }

    /**
     * The rich editor of note: a text field with the formatting toolbar, the HTML source when
     * sourceMode is set, or a NativeDocument when the note holds content the text field can't keep.
     */
    void edit(boolean sourceMode) {
        if (note == null) return;
        String html = note.optString("html");
        source = sourceMode;
        document = !source && NativeRichText.complex(html) ? new NativeDocument(this, html, true) : null;
        boolean saved = note.has("updatedAt");
        shell(saved ? "编辑笔记" : "新建笔记", null);
        toolbar.addView(iconButton("保存", NativeIcon.SYNC, true, this::save), new LinearLayout.LayoutParams(dp(94), dp(48)));
        EditText title = editorTitle = field("笔记标题", note.optString("title"), false);
        title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
        LinearLayout inserts = new LinearLayout(this); body.addView(inserts);
        editor = document != null ? null : field(source ? "HTML 源码" : "正文", "", true);
        editorBody = body;
        if (document != null) document.show(body);
        else if (source) { editor.setText(html); editor.setTypeface(Typeface.MONOSPACE); }
        else { editor.setText(NativeRichText.fromHtml(html)); NativeRichText.toolbar(this, editor); }
        LinearLayout media = new LinearLayout(this); body.addView(media);
        media.addView(button("插入图片", false, () -> new NativeEditorMedia(this).choose()), new LinearLayout.LayoutParams(0, dp(48), 1));
        media.addView(button("粘贴图片", false, () -> new NativeEditorMedia(this).paste()), new LinearLayout.LayoutParams(0, dp(48), 1));
        String baseline = title.getText() + "\n" + editorHtml();
        inserts.addView(button("插入 SVG", false, () -> NativeComplex.choose(this)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The source editor takes over what was typed here; unchanged, it shows the note's own HTML.
        if (!source) inserts.addView(button("源码编辑", false, () -> {
            String typedTitle = title.getText().toString(), typed = editorHtml();
            boolean changed = !baseline.equals(typedTitle + "\n" + typed);
            edit(true);
            if (changed) { editorTitle.setText(typedTitle); editor.setText(typed); }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        back = () -> {
            Runnable leave = saved ? this::detail : list;
            if (baseline.equals(title.getText() + "\n" + editorHtml())) { editor = null; leave.run(); return; }
            new AlertDialog.Builder(this).setTitle("放弃未保存的修改？").setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃", (dialog, which) -> { editor = null; leave.run(); }).show();
        };
        toolbar.getChildAt(0).setOnClickListener(view -> back.run());
    }

    void markdown() { new NativeMarkdown(this, new Vault(this)).show(note); }

    private String editorHtml() { return document != null ? document.html() : source ? editor.getText().toString() : NativeRichText.html(editor); }

    private void save() {
        try {
            String html = editorHtml();
            JSONObject request = payload(note).put("title", editorTitle.getText().toString().trim()).put("html", html)
                .put("plainText", Jsoup.parse(html).text()).put("contentFormat", "html").put("markdown", "").put("delta", "");
            String id = note.getString("id");
            task(() -> api.request("/notes/" + id, "PUT", request), result -> {
                editor = null; acceptNote((JSONObject) result); message("已保存并同步"); detail();
            });
        } catch (Exception error) { message(error.getMessage()); }
    }

    boolean richEditing(String noteId) {
        return (editor != null || document != null) && editorBody == body && note != null && noteId.equals(note.optString("id"));
    }

    void appendContent(String html) {
        if (document != null) { document.append(editorBody, html); return; }
        if (editor == null) return;
        if (source) editor.append(html); else editor.append(NativeRichText.fromHtml(html));
    }

    /**
     * Fills the view with the HTML rendered off the main thread; images under /api/ are fetched
     * with the sign-in and scaled to the screen width. A failure leaves the text without images.
     */
    void renderInto(TextView placeholder, String html) {
        int width = getResources().getDisplayMetrics().widthPixels - dp(32);
        renderWork(() -> Html.fromHtml(html, 0, path -> {
            if (path == null || !path.startsWith("/api/")) return null;
            try {
                byte[] data = api.bytes(path, 20 * 1024 * 1024);
                BitmapDrawable image = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
                float scale = Math.min(1f, width / (float) Math.max(1, image.getIntrinsicWidth()));
                image.setBounds(0, 0, Math.round(image.getIntrinsicWidth() * scale), Math.round(image.getIntrinsicHeight() * scale));
                return image;
            } catch (Exception unreadable) { return null; }
        }, NativeRichText.codeTags()), value -> placeholder.setText((CharSequence) value),
            error -> placeholder.setText(NativeRichText.fromHtml(html)));
    }

    /** Who else has the note open, filled in when the server answers. */
    void presence(TextView view, String noteId) {
        renderWork(() -> api.request("/notes/" + noteId + "/presence", "GET", null), value -> {
            JSONArray people = (JSONArray) value;
            List<String> names = new ArrayList<>();
            for (int index = 0; index < people.length(); index++) {
                JSONObject person = people.getJSONObject(index);
                if (user == null || !user.optString("id").equals(person.optString("userId")))
                    names.add(person.optString("nickname", person.optString("username")));
            }
            view.setText(names.isEmpty() ? "目前只有你在查看" : "正在查看：" + String.join("、", names));
        }, error -> view.setText("在线成员暂不可用"));
    }

    /** A picked document reaches the screen that asked for it; the scanner returns its text in "text". */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        boolean ok = result == RESULT_OK && data != null;
        Uri picked = ok ? data.getData() : null;
        switch (request) {
            case NativeVpn.REQUEST: if (result == RESULT_OK) NativeVpn.approved(this); else NativeVpn.cancelPending(this); break;
            case NativeMesh.REQUEST: if (result == RESULT_OK) NativeMesh.approved(this); else NativeMesh.cancelPending(this); break;
            case 4272: if (ok) new NativeVpn(this).importProfile(data.getStringExtra(VpnQrActivity.TEXT)); break;
            case NativeAttachments.UPLOAD: if (fileActions != null && picked != null) fileActions.upload(picked); break;
            case NativeAttachments.SAVE: if (fileActions != null && picked != null) fileActions.saveTo(picked); break;
            case NativeEditorMedia.REQUEST: if (editorMedia != null && picked != null) editorMedia.read(picked); break;
            case NativeComplex.REQUEST: if (picked != null) NativeComplex.read(this, picked); break;
            case NativeExport.REQUEST: if (ok && noteExport != null) noteExport.save(picked); break;
            case NativeImport.REQUEST: if (ok && noteImport != null) noteImport.read(picked); break;
            case NativeZipImport.REQUEST: if (ok && zipImport != null) zipImport.read(picked); break;
            case NativeBackupRestore.REQUEST: if (ok && backupRestore != null) backupRestore.read(picked, data.getFlags()); break;
            case NativeFullBackup.SAVE: if (ok && fullBackup != null) fullBackup.save(picked); break;
            case NativeFullBackup.OPEN: if (ok && fullBackup != null) fullBackup.read(picked, data.getFlags()); break;
            case NativeQrLogin.REQUEST: if (ok) new NativeQrLogin(this).show(data.getStringExtra(VpnQrActivity.TEXT)); break;
            case NativeVpnAssets.UPLOAD: if (vpnAssetsFiles != null && picked != null) vpnAssetsFiles.upload(picked); break;
            case NativeVpnAssets.DOWNLOAD:
                if (vpnAssetsFiles != null) { if (picked != null) vpnAssetsFiles.saveTo(picked); else vpnAssetsFiles.cancelDownload(); }
                break;
            default: break;
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == NativeVoice.MICROPHONE && voice != null)
            voice.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override protected void onPause() {
        super.onPause();
        if (markdownEditor != null) markdownEditor.saveDraft();
        if (voice != null) voice.pause();
    }

    @Override public void onBackPressed() { if (back != null) back.run(); else super.onBackPressed(); }

    @Override protected void onDestroy() {
        if (voice != null) { voice.close(); voice = null; }
        closed = true; io.shutdown();
        if (markdownEditor != null) markdownEditor.dispose();
        casting.stop();
        super.onDestroy();
    }
}
