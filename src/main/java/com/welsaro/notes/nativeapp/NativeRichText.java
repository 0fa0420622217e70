/*
 * Converts note HTML to and from Android spans and builds a formatting toolbar for the note
 * editors. complex() flags HTML that uses content beyond what the span editor handles, fromHtml()
 * and html() convert in both directions with code runs kept as monospace plus a tint, and
 * safeLink() checks link targets. Each toolbar button carries a command number (0 heading through
 * 14 redo) that is shared by apply() and formatSelection(). A click goes to NativeEditHistory for
 * undo and redo; other clicks go through apply(), which may ask for a value in a dialog and then
 * calls format(), which runs formatSelection() inside a recorded history step.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.net.URI;
import java.util.function.Supplier;
import java.util.regex.Pattern;

final class NativeRichText {
    /**
     * True if the HTML contains a "ql-formula" marker, a link whose href starts with
     * /api/attachments/ or /api/media/, or any of the listed tags in any letter case; null gives
     * false. For example "<UL><li>x" matches, but "<u>x</u>" does not, because the \b after the
     * tag name stops "u" from matching "ul".
     */
    static boolean complex(String h) {
        return h != null && (h.contains("ql-formula")
                || Pattern.compile("(?is)<a\\b[^>]*href=[\"']?/api/(?:attachments|media)/")
                .matcher(h).find() || h != null && Pattern
                .compile("(?is)<\\s*(table|img|video|audio|iframe|svg|math|pre|input|ul|ol|blockquote)\\b")
                .matcher(h).find());
    }

    static Html.TagHandler codeTags() {
        // Html.fromHtml passes tags it does not handle itself to this handler; here every tag
        // other than code is ignored.
        return (open, tag, out, x) -> {
            if (!tag.equalsIgnoreCase("code"))
                return;
            if (open) {
                // Zero-width marker recording where the code run begins
                out.setSpan(new CodeMark(), out.length(), out.length(), Spannable.SPAN_MARK_MARK);
                return;
            }
            // Closing a code tag pairs it with the most recently placed marker, so nested code
            // tags close innermost first.
            CodeMark[] spans = out.getSpans(0, out.length(), CodeMark.class);
            if (spans.length <= 0)
                return;
            CodeMark mark = spans[spans.length - 1];
            int start = out.getSpanStart(mark);
            out.removeSpan(mark);
            // An empty code element gets no style, but its marker is still removed.
            if (start < out.length()) {
                // This is the same monospace and background pair that command 6 applies, so parsed
                // code and code styled in the editor look alike.
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(0xffedf2ef), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        };
    }

    static Spanned fromHtml(String h) {
        return Html.fromHtml(h, 0, null, codeTags());
    }

    static String html(EditText t) {
        // Html.toHtml writes monospace spans as tt and alignment as start or end; rewriting these
        // to code, left and right lets the output be parsed again by codeTags().
        return Html.toHtml(t.getText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
                .replace("<tt>", "<code>").replace("</tt>", "</code>")
                .replaceAll("text-align:\\s*end", "text-align:right")
                .replaceAll("text-align:\\s*start", "text-align:left");
    }

    static boolean safeLink(String d) {
        try {
            URI u = new URI(d.trim());
            return ("https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme()))
                    && u.getHost() != null && u.getUserInfo() == null;
        }
        catch (Exception x) {
            return false;
        }
    }

    static void toolbar(MainActivity activity, EditText target) {
        // Calls NativeEditHistory.of on the editor before the bar is built, then places the bar in
        // activity.body.
        NativeEditHistory.of(target);
        toolbar(activity, target, activity.body);
    }

    static void toolbar(MainActivity activity, EditText target, LinearLayout parent) {
        // The bar takes the editor's current index, which pushes the editor down so the bar sits
        // right above it; if the editor is not a child of parent, indexOfChild gives -1 and the
        // bar goes first.
        toolbar(activity, parent, () -> target, Math.max(0, parent.indexOfChild(target)));
    }

    /**
     * The supplier is read on every click, so one bar can act on whichever editor is current at
     * that moment; null means no block is chosen yet.
     */
    static void toolbar(MainActivity activity, LinearLayout parent, Supplier<EditText> target, int index) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout bar = new LinearLayout(activity);
        scroll.addView(bar);
        parent.addView(scroll, index);
        // Label order defines the command numbers: 0 heading, 1–4 bold, italic, underline, strike,
        // 5 list, 6 code, 7 link, 8 clear, 9 color, 10 size, 11 align, 12 background, 13 undo, 14
        // redo. The loop bound of 15 must match this array and the description array.
        String[] labels = {"H₂", "B", "I", "U", "S", "列表", "代码", "链接", "清除", "颜色", "字号", "对齐", "底色", "撤销",
                "重做"};
        for (int c = 0; c < 15; c++) {
            final int command = c;
            Button b = activity.button(labels[c], false, () -> {
                EditText current = target.get();
                if (current == null) {
                    activity.message("请先点击文字区块并选中文字");
                    return;
                }
                // Undo and redo are handled before the plain-text check, so plain-text blocks
                // still get history.
                if (command == 13 || command == 14) {
                    boolean redo = command == 14;
                    if (!NativeEditHistory.of(current).move(redo))
                        activity.message(redo ? "当前区块没有可重做的修改" : "当前区块没有可撤销的修改");
                    return;
                }
                String desc = String.valueOf(current.getContentDescription());
                // Blocks whose content description starts with these prefixes stay plain text, so
                // formatting is refused with a message.
                if (desc.startsWith("代码区块") || desc.startsWith("嵌入旁文字")) {
                    activity.message("此区块保留纯文本，支持撤销和重做");
                    return;
                }
                apply(activity, current, command);
            });
            b.setContentDescription(new String[]{"二级标题", "加粗", "斜体", "下划线", "删除线", "项目列表", "代码样式", "插入链接", "清除文字格式", "文字颜色",
                    "文字字号", "段落对齐", "文字背景色", "撤销编辑", "重做编辑"}[c]);
            // The first five buttons use single-glyph labels and are 48dp wide; the rest are 64dp.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(activity.dp(c > 4 ? 64 : 48), activity.dp(48));
            p.setMargins(0, 0, activity.dp(4), 0);
            bar.addView(b, p);
        }
    }

    static void format(EditText t, int command, String value) {
        // Validation errors thrown inside propagate to the caller, which shows the message.
        NativeEditHistory.of(t).format(() -> formatSelection(t, command, value));
    }

    private static void formatSelection(EditText t, int command, String value) {
        // A backward selection is taken from its lower end. With no selection the start can be
        // -1, which is clamped to 0; the end is kept no lower than the start.
        int s = Math.max(0, Math.min(t.getSelectionStart(), t.getSelectionEnd()));
        int e = Math.max(s, Math.max(t.getSelectionStart(), t.getSelectionEnd()));
        if (s == e)
            throw new IllegalArgumentException("请先选中要设置格式的文字");
        // Values are checked before any span is touched, so a bad value leaves the text unchanged.
        // A null or non-numeric size throws NumberFormatException, which callers also catch.
        if (command == 7 && !safeLink(value))
            throw new IllegalArgumentException("请输入有效的 HTTP 或 HTTPS 链接");
        if ((command == 9 || command == 12)
                && (value == null || !value.matches("#[0-9a-fA-F]{6}")))
            throw new IllegalArgumentException("颜色无效");
        if (command == 10 && (Integer.parseInt(value) < 12 || Integer.parseInt(value) > 32))
            throw new IllegalArgumentException("字号范围12–32");
        Editable edit = t.getText();
        // Computed before any removal so that styles 1–4 and 6 toggle: if bold already spans the
        // whole selection, it is removed below and not added back.
        boolean covered = (command >= 1 && command <= 4 || command == 6)
                && NativeSpanEdits.covered(edit, s, e, command);
        // Every command except list and alignment first clears its own kind of span in the range,
        // so a new color or size replaces the old one instead of stacking on it.
        if (command != 5 && command != 11)
            NativeSpanEdits.remove(edit, s, e, command);
        if (!covered) {
            Object span;
            switch (command) {
                case 1 -> span = new StyleSpan(Typeface.BOLD);
                case 2 -> span = new StyleSpan(Typeface.ITALIC);
                case 3 -> span = new UnderlineSpan();
                case 4 -> span = new StrikethroughSpan();
                case 0 -> span = new AbsoluteSizeSpan(22, true);
                case 5 -> {
                    // SPAN_PARAGRAPH spans must start and end on paragraph boundaries, so the
                    // range widens to whole lines. In "ab\ncd\nef", selecting 'd' (4..5) gives
                    // start 3 and e 6, which covers "cd\n"; a selection of "cd\n" keeps e 6.
                    int start = edit.toString().lastIndexOf('\n', Math.max(0, s - 1)) + 1;
                    int end = edit.toString().indexOf('\n', e - 1);
                    s = start;
                    e = end < 0 ? edit.length() : end + 1;
                    span = new BulletSpan(14);
                }
                case 6 -> {
                    span = new TypefaceSpan("monospace");
                    // The background is set here directly; only the TypefaceSpan goes through the
                    // shared setSpan below.
                    edit.setSpan(new BackgroundColorSpan(0xffedf2ef), s, e,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                case 7 -> {
                    if (!safeLink(value))
                        throw new IllegalArgumentException("请输入有效的 HTTP 或 HTTPS 链接");
                    span = new URLSpan(value.trim());
                }
                case 9 -> {
                    if (value == null || !value.matches("#[0-9a-fA-F]{6}"))
                        throw new IllegalArgumentException("颜色无效");
                    span = new ForegroundColorSpan(Color.parseColor(value));
                }
                case 10 -> {
                    int px = Integer.parseInt(value);
                    if (px < 12 || px > 32)
                        throw new IllegalArgumentException("字号范围12–32");
                    span = new AbsoluteSizeSpan(px, true);
                }
                case 12 -> {
                    if (value == null || !value.matches("#[0-9a-fA-F]{6}"))
                        throw new IllegalArgumentException("颜色无效");
                    span = new BackgroundColorSpan(Color.parseColor(value));
                }
                case 11 -> {
                    int start = edit.toString().lastIndexOf('\n', Math.max(0, s - 1)) + 1;
                    int end = edit.toString().indexOf('\n', e - 1);
                    s = start;
                    e = end < 0 ? edit.length() : end + 1;
                    // Any other value, including null, gives ALIGN_NORMAL.
                    Layout.Alignment a = "center".equals(value) ? Layout.Alignment.ALIGN_CENTER
                            : "right".equals(value) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                    span = new AlignmentSpan.Standard(a);
                }
                // Command 8 (clear) ends here, because the removal above is the whole action.
                default -> {
                    t.setSelection(s, e);
                    return;
                }
            }
            edit.setSpan(span, s, e,
                    command == 5 || command == 11 ? Spannable.SPAN_PARAGRAPH
                            : Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (command == 6)
            NativeSpanEdits.remove(edit, s, e, 15);
        t.requestFocus();
        // For list and alignment, the selection becomes the widened paragraph range.
        t.setSelection(s, e);
    }

    private static void apply(MainActivity activity, EditText editor, int command) {
        // Commands 9 to 12 need a value picked from a list. The selection is captured before the
        // dialog opens and restored before formatting, because opening the dialog can change it.
        if (command >= 9) {
            String[] names;
            String[] values;
            if (command == 9 || command == 12) {
                names = new String[]{"深绿", "黑色", "红色", "蓝色", "紫色", "浅绿", "白色"};
                values = new String[]{"#22705b", "#183e32", "#b33d36", "#2769a1", "#7653a2", "#e1eedb", "#ffffff"};
            }
            else if (command == 10) {
                // Sizes use the same strings as labels and values.
                names = values = new String[]{"12", "14", "16", "18", "22", "28", "32"};
            }
            else {
                names = new String[]{"左对齐", "居中", "右对齐"};
                values = new String[]{"left", "center", "right"};
            }
            int ss = editor.getSelectionStart();
            int se = editor.getSelectionEnd();
            new AlertDialog.Builder(activity)
                    .setTitle(command == 12 ? "文字背景色"
                            : command == 9 ? "文字颜色" : command == 10 ? "文字字号" : "段落对齐")
                    .setItems(names, (d, w) -> {
                        try {
                            editor.setSelection(Math.max(0, ss), Math.max(0, se));
                            format(editor, command, values[w]);
                        }
                        catch (Exception x) {
                            activity.message(x.getMessage());
                        }
                    }).setNegativeButton("取消", null).show();
            return;
        }
        if (command == 7) {
            int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
            int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
            URLSpan[] existing = editor.getText().getSpans(start, end, URLSpan.class);
            // With a bare caret inside an existing link, the range widens to that whole link so it
            // can be edited or removed without selecting it again.
            if (start == end && existing.length > 0) {
                start = editor.getText().getSpanStart(existing[0]);
                end = editor.getText().getSpanEnd(existing[0]);
            }
            // Copied into effectively final locals so the dialog lambdas can use them.
            int targetStart = start;
            int targetEnd = end;
            if (targetStart == targetEnd) {
                activity.message("请选中文字，或将光标放入已有链接");
                return;
            }
            EditText input = new EditText(activity);
            if (existing.length > 0)
                input.setText(existing[0].getURL());
            input.setSingleLine(true);
            input.setHint("https://");
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("插入或修改链接")
                    .setView(input)
                    .setNeutralButton("移除链接", (d, w) -> {
                        // Removing the link also runs as a history step, so it can be undone.
                        NativeEditHistory.of(editor).format(() -> NativeSpanEdits
                                .remove(editor.getText(), targetStart, targetEnd, 7));
                        editor.requestFocus();
                        editor.setSelection(targetStart, targetEnd);
                    }).setPositiveButton("保存", null).setNegativeButton("取消", null).create();
            // Setting the click listener after the dialog is shown replaces AlertDialog's
            // automatic dismiss, so an invalid URL keeps the dialog open and shows the error on
            // the input field.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    editor.setSelection(Math.max(0, targetStart), Math.max(0, targetEnd));
                    format(editor, command, input.getText().toString());
                    dialog.dismiss();
                }
                catch (Exception x) {
                    input.setError(x.getMessage());
                }
            }));
            dialog.show();
            return;
        }
        try {
            // Commands 0 to 8 other than 7 apply at once with no value; errors such as an empty
            // selection appear as a message.
            format(editor, command, null);
        }
        catch (Exception x) {
            activity.message(x.getMessage());
        }
    }

    /**
     * A private marker type, so getSpans finds only the markers that codeTags itself placed.
     */
    private static final class CodeMark {
    }
}
