/*
 * Scans a QR code for NativeVpn (a line) or, with the extra "login", for NativeQrLogin. With the
 * extra "picture" it opens the system image picker and decodes the chosen image; otherwise it
 * shows the framework camera's preview and decodes its NV21 frames, one at a time, on a worker.
 * Both go through VpnQr, which validates the text. The text goes back with RESULT_OK in the extra
 * "text"; leaving without one gives RESULT_CANCELED.
 */
package com.welsaro.notes.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * startCamera is reached from onRequestPermissionsResult, surfaceCreated and onResume, in whatever
 * order they arrive; its guard lets only the call that finds the surface ready, the permission
 * granted and no camera open do any work.
 */
public class VpnQrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    static final String TEXT = "text";
    /**
     * Request codes; onActivityResult and onRequestPermissionsResult return at once for any other
     * code.
     */
    private static final int PICK = 1, CAMERA = 2;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Set while a frame is being decoded; frames that arrive meanwhile are dropped. */
    private final AtomicBoolean decoding = new AtomicBoolean();
    /**
     * done is set once by deliver and from then on stops further deliveries, frame handling and
     * any camera restart.
     */
    private boolean login, done;
    private Camera camera;
    private int width, height;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed, so the camera is opened only
     * while there is a surface to show it on.
     */
    private SurfaceHolder holder;
    private TextView hint;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        login = getIntent().getBooleanExtra("login", false);
        boolean picture = getIntent().getBooleanExtra("picture", false);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(NativeLook.PAPER);
        int pad = NativeLook.dp(this, 16); page.setPadding(pad, pad, pad, pad);
        setContentView(page); NativeLook.applyInsets(page);
        TextView title = new TextView(this); title.setText(login ? "扫码确认登录" : "扫码导入线路");
        title.setTextSize(21); title.setTextColor(NativeLook.INK); page.addView(title);
        SurfaceView preview = new SurfaceView(this);
        page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        hint = new TextView(this); hint.setTextSize(14); hint.setTextColor(NativeLook.MUTED); hint.setGravity(Gravity.CENTER);
        hint.setText(picture ? "请选择含二维码的图片" : "将二维码放入取景框内");
        page.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        page.addView(NativeLook.button(this, "取消", false, this::finish), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeLook.dp(this, 52)));
        if (picture) {
            preview.setVisibility(android.view.View.GONE);
            // Only on first creation: a recreated activity, which has saved state, waits for the
            // pending result instead of opening a second picker.
            if (saved == null) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK);
            // Returning before addCallback leaves holder null, so the startCamera call in onResume
            // does nothing in picture mode.
            return;
        }
        preview.getHolder().addCallback(this);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != CAMERA) return;
        // An empty results array, as when the request is interrupted, counts as a refusal and
        // closes the activity.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else { Toast.makeText(this, "需要相机权限才能扫码，也可以选择图片导入", Toast.LENGTH_SHORT).show(); finish(); }
    }

    @Override public void surfaceCreated(SurfaceHolder created) { holder = created; startCamera(); }
    @Override public void surfaceChanged(SurfaceHolder changed, int format, int w, int h) {}
    @Override public void surfaceDestroyed(SurfaceHolder destroyed) { holder = null; stopCamera(); }
    /**
     * onResume can run before the surface exists; startCamera then returns, and surfaceCreated
     * opens the camera later.
     */
    @Override protected void onResume() { super.onResume(); startCamera(); }
    @Override protected void onPause() { stopCamera(); super.onPause(); }

    /** Opens the back camera once the surface exists and the permission is granted. */
    private void startCamera() {
        // camera != null keeps a second caller from opening the device twice; done keeps a
        // finished scan from restarting it.
        if (camera != null || holder == null || done || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            if (camera == null) throw new IllegalStateException("no camera");
            Camera.Parameters parameters = camera.getParameters();
            // The mode list is checked for null before use; without continuous focus the camera
            // keeps its default mode.
            if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width; height = size.height;
            // Rotates only the on-screen preview; the frame bytes stay in the sensor's
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception unavailable) {
            stopCamera();
            Toast.makeText(this, "无法打开相机，请选择图片导入", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        // The callback is cleared first so that no frame is delivered while the preview stops and
        // the camera is released.
        camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null;
    }

    /** A frame without a code is dropped; a code that is not accepted shows why and scanning goes on. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        // compareAndSet admits one frame at a time; frames that arrive while it decodes are
        // dropped rather than queued, so the worker never falls behind the camera.
        if (done || data == null || !decoding.compareAndSet(false, true)) return;
        int w = width, h = height;
        worker.execute(() -> {
            try {
                // NV21 begins with a w by h luminance plane, and that plane is all
                // PlanarYUVLuminanceSource reads here: the full frame, with no crop and no
                // mirroring.
                String text = VpnQr.decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false), login);
                runOnUiThread(() -> deliver(text));
            } catch (ReaderException | IllegalArgumentException | ArrayIndexOutOfBoundsException missed) {
                // A ReaderException means no code in the frame and stays silent; an
                // IllegalArgumentException from VpnQr shows its message as the hint; a bad array
                // index is dropped like a miss.
                if (missed instanceof IllegalArgumentException) runOnUiThread(() -> hint.setText(missed.getMessage()));
            } catch (Exception ignored) {
            } finally { decoding.set(false); }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK) return;
        // A cancelled picker or missing data gives no uri, and finishing then returns
        // RESULT_CANCELED.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) { finish(); return; }
        hint.setText("正在识别二维码…");
        worker.execute(() -> {
            String text = null, problem;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                text = VpnQr.image(input, login); problem = null;
            } catch (ReaderException missed) { problem = "图片中没有识别到二维码";
            } catch (IllegalArgumentException invalid) { problem = invalid.getMessage();
            } catch (Exception unreadable) { problem = "无法读取图片"; }
            String found = text, message = problem;
            runOnUiThread(() -> {
                if (found != null) { deliver(found); return; }
                // Unlike the camera, a picked image gets no second try: any failure shows its
                // reason and closes the activity.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    private void deliver(String text) {
        // Further frames can decode before the first deliver runs on the UI thread; done makes
        // only the first text count.
        if (done) return;
        done = true; stopCamera();
        setResult(RESULT_OK, new Intent().putExtra(TEXT, text));
        finish();
    }

    @Override protected void onDestroy() { stopCamera(); worker.shutdownNow(); super.onDestroy(); }
}
