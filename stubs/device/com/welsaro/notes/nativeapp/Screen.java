/*
 * Stand-in, host side: the user's eyes and finger on the phone Robolectric plays. It reads the
 * visible text of the screen (the dialog on top, else the activity, and the newest notice since
 * the last action), taps what carries a text (or an item of a drop-down list), types into the
 * field with a hint, goes back, answers a system picker with a file, and draws the screen into a
 * PNG. After each action it lets the main thread run until the app's tasks are done. The start
 * (Start) and the tests use it.
 */
package com.welsaro.notes.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Screen {
    public final Activity activity;
    private int toasts;

    public Screen(Activity activity) {
        this.activity = activity;
        settle();
    }

    /** Runs the main thread until no task is in flight and nothing more arrives for a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = activity instanceof MainActivity && ((MainActivity) activity).working();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try { Thread.sleep(40); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Taps the enabled view whose text is label, or else the first one that starts with it. */
    public void tap(String label) {
        toasts = ShadowToast.shownToastCount();
        View target = find(root(), label, true);
        if (target == null) target = find(root(), label, false);
        if (target == null && choose(root(), label)) { settle(); return; }
        if (target == null) throw new AssertionError("没有找到“" + label + "”\n" + text());
        if (target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else target.performClick();
        settle();
    }

    private View find(View view, String label, boolean exact) {
        if (!view.isShown() || !view.isEnabled() && view instanceof TextView) return null;
        if (view instanceof TextView && !(view instanceof EditText)) {
            String text = ((TextView) view).getText().toString().trim();
            if (exact ? text.equals(label) : text.startsWith(label)) return view;
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label, exact);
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
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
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
