/*
 * Stand-in, host side: the user's eyes and finger on the phone Robolectric plays. It reads the
 * visible text of the screen (the dialog on top, else the activity, and the newest notice since
 * the last action), taps what carries a text (or an item of a drop-down list), types into the field
 * with a hint (or a description), goes back, answers a system picker with a file (a content URI of
 * PickedFiles), and draws the screen into a PNG. After each action it lets the main thread run
 * until the app's tasks are done.
 * When the app starts one of its own activities (the viewer, the QR scanner, meetings), the screen
 * goes into it, and back out once it finishes (see Phone). It copies a file in another app, pastes
 * the clipboard into a field, selects text in a field and picks a day in a date dialog. The start
 * (Start) and the tests use it.
 */
package com.welsaro.notes.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.welsaro.stub.device.Phone;
import com.welsaro.stub.device.PickedFiles;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Screen {
    public final Activity activity;
    private final Phone phone;
    private int toasts;

    public Screen(Activity activity) {
        this.activity = activity;
        phone = new Phone(activity);
        settle();
    }

    /** Runs the main thread until no task is in flight and nothing more arrives for a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = phone.run();
            busy |= activity instanceof MainActivity && ((MainActivity) activity).working() || pooled(top());
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try { Thread.sleep(40); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity in front. */
    public Activity top() { return phone.front(); }

    /** Whether another activity's background pool (a field io) still has work, as a spinner would show. */
    private static boolean pooled(Activity front) {
        if (front instanceof MainActivity) return false;
        try {
            Field field = front.getClass().getDeclaredField("io"); field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(front);
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException | ClassCastException none) { return false; }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    /**
     * The visible texts, one a line: [button] ([switch: 开] or [switch: 关]), <hint: value> for
     * fields with （错误）and the field's error after it, then new notices.
     */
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
            out.append('<').append(label(field)).append(": ").append(field.getText()).append('>');
            if (field.getError() != null) out.append("（错误）").append(field.getError());
            out.append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof CompoundButton) text += ((CompoundButton) view).isChecked() ? ": 开" : ": 关";
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }

    /**
     * Taps the enabled view whose text is label, or else the first one that starts with it; either
     * way a view that takes taps goes before a plain text (a heading) that reads the same.
     */
    public void tap(String label) {
        toasts = ShadowToast.shownToastCount();
        View target = find(root(), label, true, true);
        if (target == null) target = find(root(), label, true, false);
        if (target == null) target = find(root(), label, false, true);
        if (target == null) target = find(root(), label, false, false);
        if (target == null && choose(root(), label)) { settle(); return; }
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

    /** Chooses the item with that text in a visible drop-down list, as a finger does from its pop-up. */
    private boolean choose(View view, String label) {
        if (!view.isShown()) return false;
        if (view instanceof Spinner) {
            SpinnerAdapter items = ((Spinner) view).getAdapter();
            for (int index = 0; items != null && index < items.getCount(); index++)
                if (String.valueOf(items.getItem(index)).equals(label)) { ((Spinner) view).setSelection(index); return true; }
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (choose(((ViewGroup) view).getChildAt(index), label)) return true;
        return false;
    }

    /** A field's hint, or its content description when it has no hint. */
    private static String label(EditText field) {
        return String.valueOf(field.getHint() != null ? field.getHint() : field.getContentDescription());
    }

    /** The names a field is found by: its hint and its content description. */
    private static List<String> names(EditText field) {
        return List.of(String.valueOf(field.getHint()), String.valueOf(field.getContentDescription()));
    }

    /** The visible field whose hint (or description) is hint. */
    private EditText field(String hint) {
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        for (EditText field : fields) if (names(field).contains(hint)) return field;
        throw new AssertionError("没有找到输入框“" + hint + "”\n" + text());
    }

    /** Types into the field whose hint (or description) is hint, replacing what it held; as the keyboard's
     *  input does, this takes away an error that the change itself did not set. */
    public void type(String hint, String value) {
        toasts = ShadowToast.shownToastCount();
        EditText field = field(hint);
        field.requestFocus(); field.resetErrorChangedFlag(); field.setText(value); field.hideErrorIfUnchanged(); settle();
    }

    /** Selects the first place where text stands in the field, as a long press would. */
    public void select(String hint, String text) {
        toasts = ShadowToast.shownToastCount();
        EditText field = field(hint);
        int at = field.getText().toString().indexOf(text);
        if (at < 0) throw new AssertionError("输入框“" + hint + "”里没有“" + text + "”\n" + text());
        field.requestFocus(); field.setSelection(at, at + text.length()); settle();
    }

    /** A "type" step: the longest hint that starts the line, then the text, where \\n is a new line. */
    void type(String line) {
        String hint = hint(line);
        type(hint, line.substring(hint.length() + 1).replace("\\n", "\n"));
    }

    /** A "select" step: the longest hint that starts the line, then the text. */
    void select(String line) {
        String hint = hint(line);
        select(hint, line.substring(hint.length() + 1));
    }

    /** The longest hint (or description) of a visible field that starts the line, before a space. */
    private String hint(String line) {
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        String hint = null;
        for (EditText field : fields)
            for (String candidate : names(field))
                if (line.startsWith(candidate + " ") && (hint == null || candidate.length() > hint.length())) hint = candidate;
        if (hint == null) throw new AssertionError("没有找到输入框：" + line + "\n" + text());
        return hint;
    }

    private void fields(View view, List<EditText> out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) fields(((ViewGroup) view).getChildAt(index), out);
    }

    /** Pastes the clipboard into the field whose hint (or description) is hint, replacing what it held. */
    public void paste(String hint) {
        toasts = ShadowToast.shownToastCount();
        EditText field = field(hint);
        field.requestFocus(); field.selectAll(); field.onTextContextMenuItem(android.R.id.paste); settle();
    }

    /** Picks the day yyyy-MM-dd in the date dialog on top (OK still has to be tapped). */
    public void date(String day) {
        if (!(dialog() instanceof DatePickerDialog)) throw new AssertionError("没有打开的日期选择\n" + text());
        String[] part = day.split("-");
        ((DatePickerDialog) dialog()).updateDate(Integer.parseInt(part[0]), Integer.parseInt(part[1]) - 1, Integer.parseInt(part[2]));
        settle();
    }

    /** Copies the file in another app: its document URI goes on the clipboard. */
    public void copy(File file) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), file.getName(), PickedFiles.uri(file)));
    }

    public void back() {
        toasts = ShadowToast.shownToastCount();
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel(); else top().onBackPressed();
        settle();
    }

    /** Answers the system picker the app opened last with the file, granting read access as a picker does. */
    public void pick(File file) {
        toasts = ShadowToast.shownToastCount();
        Activity top = top();
        ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("没有打开的文件选择器");
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        settle();
        // A scanner of the app reads the picture on its own worker; it is waited for until it finishes.
        for (long until = System.currentTimeMillis() + 10000; top != activity && !top.isFinishing() && System.currentTimeMillis() < until; ) settle();
        settle();
    }

    /** Draws the activity, and the dialog on top of it, into a PNG. */
    public void shot(File file) throws Exception {
        View page = top().getWindow().getDecorView();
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
