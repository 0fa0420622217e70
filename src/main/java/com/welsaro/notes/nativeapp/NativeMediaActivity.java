/*
 * The viewer for a downloaded temp file (extras file, name, mime), in its smallest form: it shows the
 * name and, for text files, the text. It owns the file: paths outside the cache directory are
 * refused, and the file is deleted when the viewer finishes.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class NativeMediaActivity extends Activity {
    private File file;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(NativeLook.dp(this, 16), NativeLook.dp(this, 8), NativeLook.dp(this, 16), NativeLook.dp(this, 8));
        setContentView(page); NativeLook.applyInsets(page);
        page.addView(NativeLook.button(this, "返回", false, this::finish));
        String name = String.valueOf(getIntent().getStringExtra("name"));
        TextView title = new TextView(this); title.setText(name); title.setTextSize(20); page.addView(title);
        TextView content = new TextView(this); content.setTextSize(15); content.setTextIsSelectable(true); page.addView(content);
        try {
            file = new File(getIntent().getStringExtra("file")).getCanonicalFile();
            if (!file.getPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)) { file = null; throw new SecurityException(); }
            if (NativeFiles.kind(name).equals("text") && file.length() <= 1024 * 1024)
                content.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception error) { content.setText("无法打开此文件"); }
    }

    @Override protected void onDestroy() {
        if (file != null && isFinishing()) file.delete();
        super.onDestroy();
    }
}
