/*
 * Viewer for a downloaded temp file: extras "file" (absolute path in the cache directory) and
 * "name". Images are downsampled to the screen, SVG is drawn with androidsvg, text files are read as
 * UTF-8 up to 512 KB; other kinds show their name only. The viewer owns the file and deletes it when
 * it finishes; paths outside the cache directory are refused.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.welsaro.content.ComplexContent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public final class NativeMediaActivity extends Activity {
    private File file;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(NativeLook.PAPER); page.setPadding(NativeLook.dp(this, 16), NativeLook.dp(this, 6), NativeLook.dp(this, 16), NativeLook.dp(this, 6));
        ScrollView scroll = new ScrollView(this); scroll.addView(page); setContentView(scroll); NativeLook.applyInsets(page);
        page.addView(NativeLook.button(this, "返回", false, this::finish));
        String name = String.valueOf(getIntent().getStringExtra("name"));
        TextView title = new TextView(this); title.setText(name); title.setTextSize(18); title.setTextColor(NativeLook.INK); page.addView(title);
        try {
            file = new File(String.valueOf(getIntent().getStringExtra("file"))).getCanonicalFile();
            if (!file.getPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)) { file = null; throw new IllegalArgumentException("文件位置无效"); }
            int width = getResources().getDisplayMetrics().widthPixels;
            switch (NativeFiles.kind(name)) {
                case "image" -> {
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                    while (bounds.outWidth / options.inSampleSize > width * 2) options.inSampleSize *= 2;
                    image(page, BitmapFactory.decodeFile(file.getPath(), options));
                }
                case "svg" -> {
                    SVG.setInternalEntitiesEnabled(false);
                    SVG svg = SVG.getFromString(ComplexContent.svg(read(ComplexContent.SVG_LIMIT)));
                    float ratio = svg.getDocumentAspectRatio();
                    Bitmap bitmap = Bitmap.createBitmap(width, ratio > 0 ? Math.max(1, Math.round(width / ratio)) : width, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap); canvas.drawColor(0xffffffff);
                    svg.renderToCanvas(canvas, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                    image(page, bitmap);
                }
                case "text" -> { TextView text = new TextView(this); text.setTextIsSelectable(true); text.setTextColor(NativeLook.INK); text.setText(read(512 * 1024)); page.addView(text); }
                default -> throw new IllegalArgumentException("此类文件暂不支持预览，请保存后用其他应用打开");
            }
        } catch (Exception error) {
            TextView text = new TextView(this); text.setTextColor(NativeLook.MUTED);
            text.setText(error.getMessage() == null ? "文件无法打开" : error.getMessage()); page.addView(text);
        }
    }

    private void image(LinearLayout page, Bitmap bitmap) {
        if (bitmap == null) throw new IllegalArgumentException("图片无法解码");
        ImageView view = new ImageView(this); view.setAdjustViewBounds(true); view.setImageBitmap(bitmap); page.addView(view);
    }

    private String read(int limit) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(input.readNBytes(limit), StandardCharsets.UTF_8);
        }
    }

    @Override protected void onDestroy() {
        if (isFinishing() && file != null) file.delete();
        super.onDestroy();
    }
}
