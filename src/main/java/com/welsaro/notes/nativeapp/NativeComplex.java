/*
 * Recognises embedded formulas and SVG graphics in parsed note HTML, turns them into bitmaps for
 * display, and offers a source editor that applies only text that has rendered successfully. show
 * sorts an element into formula or SVG, gets its source through ComplexContent and builds a
 * preview box whose bitmap comes from the activity's renderWork. Edits go through edit, and the
 * HTML it returns replaces the element in the RichDocument. choose and read form a second path: a
 * picked SVG file is read, passed through ComplexContent.svg and opened in the same editor, and
 * the applied result is appended to the note.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.welsaro.content.ComplexContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ru.noties.jlatexmath.JLatexMathAndroid;
import ru.noties.jlatexmath.JLatexMathDrawable;

final class NativeComplex {
    /**
     * Request code passed to startActivityForResult in choose, so the activity gets the picked
     * document back under this code.
     */
    static final int REQUEST = 4317;

    /**
     * An element counts only when it is an svg or math tag, has the ql-formula class, or is an img
     * whose src is a base64 SVG data URI.
     */
    static boolean matches(Element element) {
        return element.normalName().matches("svg|math")
                || element.hasClass("ql-formula")
                || element.normalName().equals("img") && element.attr("src").startsWith("data:image/svg+xml;base64,");
    }

    /**
     * Only math tags and ql-formula elements are formulas; every other element that matches
     * accepts, including the data-URI img, is rendered as SVG.
     */
    static boolean formula(Element element) {
        return element.normalName().equals("math") || element.hasClass("ql-formula");
    }

    /**
     * For example, a ql-formula span with data-value "x^2" yields latex("x^2"), and without that
     * attribute its visible text is used; an svg tag reaches the last line. Any exception from
     * ComplexContent propagates, and show catches it.
     */
    static String source(Element element) {
        if (element.normalName().equals("math")) return ComplexContent.mathml(ComplexContent.markup(element));
        if (element.hasClass("ql-formula")) return ComplexContent.latex(element.hasAttr("data-value") ? element.attr("data-value") : element.text());
        if (element.normalName().equals("img")) return ComplexContent.svgSource(element.attr("src"));
        return ComplexContent.svg(ComplexContent.markup(element));
    }

    /**
     * Formulas take the JLatexMath drawable's intrinsic size at 22dp text and 10dp padding. SVGs
     * are 300dp wide, with height from the aspect ratio or 220dp when the ratio is not positive;
     * at density 2 a ratio of 1.5 gives 600 by 400 pixels.
     */
    static Bitmap bitmap(Context context, boolean formula, String source) throws Exception {
        int width;
        int height;
        Drawable drawable = null;
        SVG svg = null;
        if (formula) {
            JLatexMathAndroid.init(context);
            drawable = JLatexMathDrawable.builder(ComplexContent.latex(source))
                    .textSize((int) (22 * context.getResources().getDisplayMetrics().density))
                    .padding((int) (10 * context.getResources().getDisplayMetrics().density))
                    .color(0xff183e32)
                    .build();
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        } else {
            // Internal entity expansion is turned off before parsing, so entities defined inside
            // the SVG source are not expanded.
            SVG.setInternalEntitiesEnabled(false);
            svg = SVG.getFromString(ComplexContent.svg(source));
            float ratio = svg.getDocumentAspectRatio();
            width = (int) (300 * context.getResources().getDisplayMetrics().density);
            height = ratio > 0 ? Math.round(width / ratio) : (int) (220 * context.getResources().getDisplayMetrics().density);
        }
        // Refuse bitmaps that are empty or too large to render safely.
        if (width < 1 || height < 1 || width > 8192 || height > 4096 || (long) width * height > 1_000_000L)
            throw new IllegalArgumentException("内容尺寸过大，请拆分后预览");
        // The one-million-pixel area cap is tighter than the side limits: at density 3 an SVG is
        // 900 pixels wide, so its height may reach 1111 before the check throws. At ARGB_8888 that
        // caps a bitmap near 4 MB.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives transparent parts of the formula or graphic a white background.
        canvas.drawColor(0xffffffff);
        // drawable is set exactly when formula is true, so the else branch always has a parsed
        // svg.
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } else svg.renderToCanvas(canvas, new RectF(0, 0, width, height));
        return bitmap;
    }

    /**
     * The image and a status line are added at once; renderWork later fills the image or replaces
     * the status with the error message, and the source text is kept either way.
     */
    static void preview(MainActivity activity, LinearLayout layout, boolean formula, String source) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setFillViewport(false);
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setContentDescription(formula ? "数学公式预览，可横向滑动" : "SVG图形预览");
        scroll.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(scroll);
        TextView status = activity.text("正在绘制…", 13, 0xff586f65);
        layout.addView(status);
        activity.renderWork(
                () -> bitmap(activity, formula, source),
                result -> {
                    image.setImageBitmap((Bitmap) result);
                    status.setText(formula ? "公式 · 可横向滑动" : "SVG · 本地静态图形");
                },
                error -> status.setText("预览不可用，源码保留：" + error.getMessage()));
    }

    /**
     * When source extraction fails, no preview is built; an edit button is still offered, seeded
     * with data-value for formulas or the element's outer HTML otherwise.
     */
    static void show(MainActivity activity, LinearLayout layout, Element element, RichDocument document, boolean editable) {
        boolean formula = formula(element);
        String source;
        try {
            source = source(element);
        } catch (Exception error) {
            layout.addView(activity.text("内容保留，预览不可用：" + error.getMessage(), 13, 0xff9c493a));
            if (editable) layout.addView(activity.button("编辑嵌入源码", false, () -> edit(activity, formula,
                    formula ? element.attr("data-value") : element.outerHtml(), html -> document.replaceWhole(element, html))));
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        box.setBackground(activity.bg(0xfff1f6f3));
        layout.addView(box);
        preview(activity, box, formula, source);
        if (editable) {
            // A one-slot array lets the button's lambda store the latest source, so a second edit
            // opens with the last applied text rather than the first.
            String[] sources = new String[] { source };
            box.addView(activity.button(formula ? "编辑公式" : "编辑 SVG 图形", false, () -> edit(activity, formula, sources[0], html -> {
                document.replaceWhole(element, html);
                // The applied HTML is reparsed and its first body child gives the new source shown
                // in the preview.
                Element changed = Jsoup.parseBodyFragment(html).body().child(0);
                sources[0] = source(changed);
                while (box.getChildCount() > 1) box.removeViewAt(0);
                LinearLayout replacement = new LinearLayout(activity);
                replacement.setOrientation(LinearLayout.VERTICAL);
                box.addView(replacement, 0);
                preview(activity, replacement, formula, sources[0]);
            })));
        }
    }

    static void edit(MainActivity activity, boolean formula, String source, Consumer<String> consumer) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        content.addView(activity.text(formula ? "LaTeX 源码 · 支持分式、根式、矩阵与常用符号"
                : "SVG 源码 · 支持静态路径、形状、文字、渐变及内部引用；禁止脚本和外部资源",
                13, 0xff586f65));
        EditText input = new EditText(activity);
        input.setTypeface(Typeface.MONOSPACE);
        input.setMinLines(4);
        input.setMaxLines(7);
        input.setText(source);
        input.setContentDescription(formula ? "公式源码" : "SVG源码");
        // LaTeX is limited to 4096 characters and SVG to 128000, the same figure read passes to
        // NativeFiles.copy.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(formula ? ComplexContent.TEX_LIMIT : ComplexContent.SVG_LIMIT) });
        content.addView(input);
        LinearLayout previewBox = new LinearLayout(activity);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView previewScroll = new ScrollView(activity);
        previewScroll.addView(previewBox);
        content.addView(previewScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(180)));
        Button check = activity.button("预览并校验", false, null);
        content.addView(check);
        TextView hint = activity.text("预览成功后才能应用；取消不会修改正文。", 13, 0xff586f65);
        content.addView(hint);
        ScrollView dialogScroll = new ScrollView(activity);
        dialogScroll.setFillViewport(false);
        dialogScroll.addView(content);
        // Both buttons get null listeners here. The positive button's real handler is installed
        // after showing, so a click does not dismiss the dialog by default and a failed apply can
        // leave it open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(formula ? "编辑公式" : "编辑 SVG 图形")
                .setView(dialogScroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setEnabled(false);
            // Apply stays disabled until the current text has passed a preview.
            String[] verified = new String[1];
            String[] pending = new String[1];
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int a, int b, int c) {}
                // Any keystroke cancels an earlier verification, so a preview of older text can
                // never be applied.
                @Override public void onTextChanged(CharSequence text, int a, int b, int c) {
                    save.setEnabled(false);
                    verified[0] = null;
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
            check.setOnClickListener(view -> {
                String current = input.getText().toString();
                check.setEnabled(false);
                save.setEnabled(false);
                hint.setText("正在校验…");
                // HTML conversion and rendering run on a new thread; both throw on invalid source,
                // and the message ends up in the hint.
                new Thread(() -> {
                    try {
                        String html = formula ? ComplexContent.formulaHtml(current) : ComplexContent.svgHtml(current);
                        Bitmap bitmap = bitmap(activity, formula, current);
                        activity.runOnUiThread(() -> {
                            check.setEnabled(true);
                            // The check button is re-enabled first, but the result is dropped if
                            // the dialog has closed or the text changed while the check ran, so a
                            // stale bitmap is never marked as verified.
                            if (!dialog.isShowing() || !current.equals(input.getText().toString())) return;
                            previewBox.removeAllViews();
                            ImageView image = new ImageView(activity);
                            image.setImageBitmap(bitmap);
                            image.setAdjustViewBounds(true);
                            HorizontalScrollView imageScroll = new HorizontalScrollView(activity);
                            imageScroll.addView(image);
                            previewBox.addView(imageScroll);
                            verified[0] = current;
                            pending[0] = html;
                            save.setEnabled(true);
                            hint.setText("预览通过，点击应用后保存笔记。");
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> {
                            check.setEnabled(true);
                            hint.setText("校验失败：" + error.getMessage());
                        });
                    }
                }).start();
            });
            save.setOnClickListener(view -> {
                // Apply compares the text with the verified text again before using pending. If
                // the consumer throws, the dialog stays open and shows the error.
                if (verified[0] == null || !verified[0].equals(input.getText().toString())) return;
                try {
                    consumer.accept(pending[0]);
                    dialog.dismiss();
                } catch (Exception error) {
                    hint.setText(error.getMessage());
                }
            });
        });
        dialog.show();
        // The keyboard resizes the dialog instead of covering the input; the width is the screen
        // width less 24dp, and the height follows the content.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    static void choose(MainActivity activity) {
        // Any file type is allowed, while the MIME list steers the picker toward SVG and XML
        // documents.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/svg+xml", "text/xml", "application/xml" }), REQUEST);
    }

    static void read(MainActivity activity, Uri uri) {
        // The note id is captured before the background read, so that on completion richEditing
        // can check the same note is still being edited. With no note open, an empty id is
        // captured.
        String noteId = activity.note == null ? "" : activity.note.optString("id");
        activity.task(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("文件不可读");
                // The copy is given a 128000 limit; the bytes are then decoded as UTF-8 and passed
                // through ComplexContent.svg before editing.
                NativeFiles.copy(input, output, ComplexContent.SVG_LIMIT);
                return ComplexContent.svg(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        }, svgText -> {
            // If the user moved to another note during the read, the editor is not opened;
            // otherwise the applied HTML is appended through appendContent.
            if (activity.richEditing(noteId)) edit(activity, false, (String) svgText, activity::appendContent);
            else activity.message("请回到原笔记重新选择 SVG 文件");
        });
    }

    private NativeComplex() {}
}
