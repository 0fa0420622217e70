/*
 * Stand-in, host side: the user's eyes and finger on the phone Robolectric plays. It reads the
 * visible text of the screen (the dialog on top, else the activity, and the newest notice since
 * the last action), taps what carries a text, types into the field with a hint, goes back, answers
 * a system picker with a file, and draws the screen into a PNG. After each action it lets the
 * main thread run until the app's tasks are done. The start (Start) and the tests use it.
 * It follows the app into the activities of its own that it starts and back when they finish; a
 * shared text goes to the clipboard (the user picks "copy"), which paste puts into a field; and the
 * user allows screen capture when the system asks.
 */
package com.welsaro.notes.nativeapp;

import com.welsaro.stub.device.PickedFiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Screen {
    public Activity activity;
    private int toasts;
    /** The activities under the current one, and the controllers of those followed into. */
    private final Deque<Activity> under = new ArrayDeque<>();
    private final Deque<ActivityController<? extends Activity>> followed = new ArrayDeque<>();

    public Screen(Activity activity) {
        this.activity = activity;
        settle();
    }

    /** Runs the main thread until no task is in flight and nothing more arrives for a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < deadline; ) {
            follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = activity instanceof MainActivity ? ((MainActivity) activity).working() : pooled();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try { Thread.sleep(40); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the activity's background pool (a field io) still has work, as a spinner would show. */
    private boolean pooled() {
        try {
            Field field = activity.getClass().getDeclaredField("io"); field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(activity);
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException | ClassCastException none) { return false; }
    }

    /** Goes where the app went: see the top of the file. */
    private void follow() {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.peekNextStartedActivity();
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request != null && request.intent.getComponent() != null && request.intent.getComponent().equals(
            activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent())) {
            shadow.getNextStartedActivityForResult();
            if (started == request.intent) shadow.getNextStartedActivity();
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        } else if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
            shadow.getNextStartedActivity();
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (shared != null && shared.getStringExtra(Intent.EXTRA_TEXT) != null)
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", shared.getStringExtra(Intent.EXTRA_TEXT)));
        } else if (started != null && (request == null || request.intent != started || request.requestCode < 0) && started.getComponent() != null
            && started.getComponent().getPackageName().equals(activity.getPackageName())) {
            shadow.getNextStartedActivity();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                under.push(activity);
                followed.push(Robolectric.buildActivity(type, started).setup());
                activity = followed.peek().get();
            } catch (ClassNotFoundException missing) { throw new AssertionError(missing); }
        } else if (activity.isFinishing() && !followed.isEmpty()) {
            followed.pop().pause().stop().destroy();
            activity = under.pop();
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** The visible texts, one a line: [button], <hint: value> for fields, then new notices. */
    public String text() {
        StringBuilder out = new StringBuilder();
        collect(root(), out);
        // The newest notice shown since the last action.
        if (ShadowToast.shownToastCount() != toasts) out.append("（提示）").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append('<').append(field.getHint()).append(": ").append(field.getText()).append(">\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim();
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }

    /**
     * Taps the enabled view whose text is label, or else the first one that starts with it; a view
     * that takes taps goes before a plain text (a heading) that reads the same.
     */
    public void tap(String label) {
        toasts = ShadowToast.shownToastCount();
        View target = find(root(), label, true, true);
        if (target == null) target = find(root(), label, true, false);
        if (target == null) target = find(root(), label, false, false);
        if (target == null) throw new AssertionError("没有找到“" + label + "”\n" + text());
        if (target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else target.performClick();
        settle();
    }

    private View find(View view, String label, boolean exact, boolean clickable) {
        if (!view.isShown() || !view.isEnabled() && view instanceof TextView) return null;
        if (view instanceof TextView && !(view instanceof EditText) && (!clickable || view.isClickable())) {
            String text = ((TextView) view).getText().toString().trim();
            if (exact ? text.equals(label) : text.startsWith(label)) return view;
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label, exact, clickable);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the field whose hint is hint, replacing what it held. */
    public void type(String hint, String value) {
        toasts = ShadowToast.shownToastCount();
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        for (EditText field : fields)
            if (String.valueOf(field.getHint()).equals(hint)) { field.requestFocus(); field.setText(value); settle(); return; }
        throw new AssertionError("没有找到输入框“" + hint + "”\n" + text());
    }

    /** A "type" step: the longest hint that starts the line, then the text. */
    void type(String line) {
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        String hint = null;
        for (EditText field : fields) {
            String candidate = String.valueOf(field.getHint());
            if (line.startsWith(candidate + " ") && (hint == null || candidate.length() > hint.length())) hint = candidate;
        }
        if (hint == null) throw new AssertionError("没有找到输入框：" + line + "\n" + text());
        type(hint, line.substring(hint.length() + 1));
    }

    private void fields(View view, List<EditText> out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) fields(((ViewGroup) view).getChildAt(index), out);
    }

    /** Pastes the clipboard into the field whose hint is hint, replacing what it held. */
    public void paste(String hint) {
        toasts = ShadowToast.shownToastCount();
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        for (EditText field : fields)
            if (String.valueOf(field.getHint()).equals(hint)) {
                field.requestFocus(); field.selectAll(); field.onTextContextMenuItem(android.R.id.paste); settle(); return;
            }
        throw new AssertionError("没有找到输入框“" + hint + "”\n" + text());
    }

    /** Picks the day yyyy-MM-dd in the date dialog on top (OK still has to be tapped). */
    public void date(String day) {
        if (!(dialog() instanceof DatePickerDialog)) throw new AssertionError("没有打开的日期选择\n" + text());
        String[] part = day.split("-");
        ((DatePickerDialog) dialog()).updateDate(Integer.parseInt(part[0]), Integer.parseInt(part[1]) - 1, Integer.parseInt(part[2]));
        settle();
    }

    public void back() {
        toasts = ShadowToast.shownToastCount();
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel(); else activity.onBackPressed();
        settle();
    }

    /** Answers the system picker the app opened last with the file. */
    public void pick(File file) {
        toasts = ShadowToast.shownToastCount();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("没有打开的文件选择器");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(file)));
        settle();
    }

    /** Draws the activity, and the dialog on top of it, into a PNG. */
    public void shot(File file) throws Exception {
        View page = activity.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        page.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((page.getWidth() - top.getWidth()) / 2f, (page.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }
}
