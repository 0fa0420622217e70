/*
 * The viewer the app opens for a downloaded file. Extras: "file", the path of a temp file in the
 * cache directory; "name", its display name; "mime", its content type (absent or empty at times).
 * The kind comes from the name (NativeFiles.kind), else from the type: images are decoded
 * downsampled to the screen, audio and video play in a VideoView, SVG is drawn with androidsvg,
 * PDF pages with PdfRenderer, and text shows as UTF-8 up to 1 MB. The viewer owns the file and
 * deletes it when it finishes; a path outside the cache directory is refused and left alone.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * onCreate lays out the page and hands off to one renderer; each renderer appends views to content
 * and may extend the status line. onDestroy stops any player and deletes the file only when the
 * activity is finishing.
 */
public final class NativeMediaActivity extends Activity {
    /**
     * TEXT_LIMIT is 1,048,576 bytes. PDF_PAGES caps how many pages are rendered, however long the
     * document is.
     */
    private static final int TEXT_LIMIT = 1024 * 1024, PDF_PAGES = 20;
    /**
     * Stays null when the extra is missing or the path lies outside the cache, so onDestroy
     * deletes nothing then.
     */
    private File file;
    private LinearLayout content;
    private TextView status;
    /**
     * Set only by play; onDestroy stops it when it is non-null.
     */
    private VideoView player;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(NativeLook.GREEN);
        String name = NativeFiles.filename(getIntent().getStringExtra("name"));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(NativeLook.PAPER); page.setPadding(dp(16), dp(6), dp(16), dp(6));
        setContentView(page); NativeLook.applyInsets(page);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); page.addView(header);
        header.addView(NativeLook.button(this, "返回", false, this::finish), new LinearLayout.LayoutParams(dp(72), dp(48)));
        TextView title = text(name, 19); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE); title.setPadding(dp(10), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        status = text("", 13); status.setTextColor(NativeLook.MUTED); page.addView(status);
        // Height 0 with weight 1 makes the scroll view take whatever space the header and status
        // line leave.
        ScrollView scroll = new ScrollView(this); page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        // inCache resolves the path canonically before checking it, so ".." segments are resolved
        // before the check.
        file = inCache(getIntent().getStringExtra("file"));
        // Returning here leaves only the status message on screen; no renderer runs.
        if (file == null || !file.isFile()) { status.setText("文件不存在或位置无效"); return; }
        String kind = kind(name, getIntent().getStringExtra("mime"));
        // For example, 3,145,728 bytes shows "3.0 MB". Locale.ROOT keeps the decimal separator a
        // dot.
        status.setText(String.format(Locale.ROOT, "%.1f MB", file.length() / 1048576.0));
        try {
            switch (kind) {
                case "image" -> image();
                case "svg" -> svg();
                case "pdf" -> pdf();
                case "text" -> text();
                case "audio", "video" -> play(kind.equals("video"));
                default -> status.setText("此格式无法预览，请下载后打开");
            }
        } catch (Exception | OutOfMemoryError | LinkageError unreadable) {
            // A LinkageError comes from a platform whose PdfRenderer lacks its native side.
            content.removeAllViews();
            status.setText("无法预览此文件，请下载后打开");
        }
    }

    /** The kind by the name's extension, else by the major part of the content type. */
    static String kind(String name, String mime) {
        // A name that NativeFiles.kind classifies as anything but "file" wins, and the content
        // type is read only when it gives "file".
        String kind = NativeFiles.kind(name);
        if (!kind.equals("file") || mime == null) return kind;
        if (mime.equals("image/svg+xml")) return "svg";
        if (mime.equals("application/pdf")) return "pdf";
        // For "text/plain", major is "text". A type without a slash gives indexOf -1, clamped to
        // 0, so major is "" and the result is "file"; an empty type ends the same way.
        String major = mime.substring(0, Math.max(0, mime.indexOf('/')));
        return major.matches("image|audio|video|text") ? major : "file";
    }

    /** The canonical file when it lies inside the cache directory, else null. */
    private File inCache(String path) {
        if (path == null) return null;
        try {
            File candidate = new File(path).getCanonicalFile();
            // Adding the separator refuses the cache directory itself and any sibling whose name
            // merely starts with the cache path.
            return candidate.getPath().startsWith(getCacheDir().getCanonicalPath() + File.separator) ? candidate : null;
        } catch (IOException unreadable) { return null; }
    }

    private int dp(int value) { return NativeLook.dp(this, value); }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextColor(NativeLook.INK); view.setTextSize(sp);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    /**
     * The screen width less the 16 dp padding on each side of the page.
     */
    private int width() { return getResources().getDisplayMetrics().widthPixels - dp(32); }

    private void picture(Bitmap bitmap) {
        ImageView view = new ImageView(this);
        // With adjustViewBounds and a full-width layout, the view's height follows the bitmap's
        // aspect ratio.
        view.setImageBitmap(bitmap); view.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6)); content.addView(view, params);
    }

    /** Halves the decoded size until it is at most twice the screen wide and 16 megapixels. */
    private void image() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; a file that
        // can't be read leaves them at or below 0.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("文件不是有效图片");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For example, with width() 1000 and an 8000×6000 image, the sample goes 1, 2, 4 and stops
        // at 4 (2000×1500). The long cast keeps the product from overflowing int.
        while (bounds.outWidth / options.inSampleSize > 2 * width()
            || (long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > 16_000_000L)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IllegalArgumentException("文件不是有效图片");
        // Reports the original dimensions, not the downsampled ones.
        status.setText(status.getText() + " · 图片 " + bounds.outWidth + " × " + bounds.outHeight);
        picture(bitmap);
    }

    private void svg() throws Exception {
        // Set before parsing so the parser expands no internal entities.
        SVG.setInternalEntitiesEnabled(false);
        SVG svg;
        try (InputStream input = new FileInputStream(file)) { svg = SVG.getFromInputStream(input); }
        // Read before the width and height are replaced by percentages below.
        float ratio = svg.getDocumentAspectRatio();
        // Scaled to the view: a drawing without a viewBox gets one from its own width and height.
        if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0)
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        svg.setDocumentWidth("100%"); svg.setDocumentHeight("100%");
        // At width 1000, a ratio of 0.5 gives 2000, a ratio of 0.2 gives 5000 and is capped to
        // 4000, and an unknown ratio gives a square.
        int width = width(), height = Math.min(4 * width, ratio > 0 ? Math.round(width / ratio) : width);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills white under transparent parts of the drawing.
        canvas.drawColor(0xffffffff);
        svg.renderToCanvas(canvas, new RectF(0, 0, width, height));
        picture(bitmap);
    }

    private void pdf() throws Exception {
        // Try-with-resources closes the renderer and then the descriptor, even when a page fails
        // to render.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int pages = renderer.getPageCount();
            // For example, 35 pages shows "共 35 页，显示前 20 页".
            status.setText(status.getText() + " · 共 " + pages + " 页" + (pages > PDF_PAGES ? "，显示前 " + PDF_PAGES + " 页" : ""));
            for (int index = 0; index < Math.min(pages, PDF_PAGES); index++) {
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next opens.
                try (PdfRenderer.Page sheet = renderer.openPage(index)) {
                    // A 612×792 page at width 1000 gives 1000 × 792 / 612 ≈ 1294. Math.max guards
                    // against a zero-width page.
                    int width = width(), height = Math.max(1, Math.round(width * sheet.getHeight() / (float) Math.max(1, sheet.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages render onto a transparent bitmap, so it is erased to white first.
                    bitmap.eraseColor(0xffffffff);
                    sheet.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    picture(bitmap);
                }
            }
        }
    }

    private void text() throws IOException {
        byte[] data;
        // readNBytes stops at TEXT_LIMIT. A multi-byte character cut at the limit decodes as a
        // replacement character.
        try (InputStream input = new FileInputStream(file)) { data = input.readNBytes(TEXT_LIMIT); }
        // Compares the file size, not the bytes read, to decide whether the text was cut.
        if (file.length() > TEXT_LIMIT) status.setText(status.getText() + " · 仅显示前 1MB");
        TextView view = text(new String(data, StandardCharsets.UTF_8), 14);
        view.setTypeface(Typeface.MONOSPACE); view.setTextIsSelectable(true);
        content.addView(view);
    }

    private void play(boolean video) {
        player = new VideoView(this);
        player.setVideoPath(file.getPath());
        // Audio still needs the VideoView to play, so it gets a 1 dp strip that is in effect
        // hidden.
        content.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, video ? dp(240) : dp(1)));
        Button toggle = NativeLook.button(this, "播放", true, null);
        toggle.setOnClickListener(view -> {
            // The label shows the next action: 播放 while paused, 暂停 while playing.
            if (player.isPlaying()) { player.pause(); toggle.setText("播放"); }
            else { player.start(); toggle.setText("暂停"); }
        });
        player.setOnCompletionListener(done -> toggle.setText("播放"));
        // Returning true marks the error handled, so VideoView shows no dialog of its own.
        player.setOnErrorListener((failed, what, extra) -> { toggle.setText("播放"); status.setText("无法播放此文件，请下载后打开"); return true; });
        content.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    @Override protected void onDestroy() {
        // Releases the media player whenever the activity is destroyed.
        if (player != null) player.stopPlayback();
        // isFinishing is false during a configuration change, so the recreated activity can still
        // open the same file.
        if (isFinishing() && file != null) file.delete();
        super.onDestroy();
    }
}
