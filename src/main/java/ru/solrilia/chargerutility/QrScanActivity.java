/*
 * Scans a charger QR code with the camera and returns its text as the "qr" extra with RESULT_OK.
 * surfaceCreated opens and configures the camera, whose preview frames go to scan, which throttles
 * them and decodes a copy on one background thread, first as captured, then turned a quarter. The
 * flags decoding, closed and done allow one decode at a time, ignore results after release and
 * deliver only the first success. onPause and surfaceDestroyed release the camera, onResume
 * reopens it on a surviving surface, and onDestroy stops the decoder.
 */
package ru.solrilia.chargerutility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solrilia.chargerutility.export.BugReportController;
import ru.solrilia.chargerutility.ui.GlassUi;

public final class QrScanActivity extends Activity implements SurfaceHolder.Callback {
    private Camera camera;
    /** The preview surface while it exists, so that a resume after a pause opens the camera again. */
    private SurfaceHolder surface;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is queued or being decoded; scan skips new frames until the task clears
     * it.
     */
    private volatile boolean decoding;
    /**
     * Set by release and cleared by surfaceCreated, so frames and late results are ignored while
     * the camera is closed.
     */
    private volatile boolean closed;
    /**
     * Set once the first successful decode is posted, so no second result is sent.
     */
    private volatile boolean done;
    /**
     * Elapsed-realtime milliseconds of the last accepted frame, for the 300 ms throttle.
     */
    private long last;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GlassUi.init(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Pads the root by the system bar insets so the hint and buttons stay clear of the bars;
        // API 30 and later use the typed insets call.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = GlassUi.text(this, "Наведите камеру на QR-код зарядника", 18, GlassUi.INK);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(GlassUi.dialogSurface(this));
        int pad = GlassUi.dp(this, 16);
        hint.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        params.setMargins(pad, pad, pad, pad);
        root.addView(hint, params);
        Button close = GlassUi.button(this, "Закрыть", false);
        close.setBackground(GlassUi.dialogSurface(this));
        close.setOnClickListener(view -> finish());
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        Button bug = GlassUi.button(this, "Сообщить об ошибке", false);
        bug.setTextSize(12);
        bug.setBackground(GlassUi.dialogSurface(this));
        bug.setOnClickListener(view -> BugReportController.manual(this));
        LinearLayout.LayoutParams bugParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bugParams.bottomMargin = GlassUi.dp(this, 10);
        actions.addView(bug, bugParams);
        actions.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        buttonParams.setMargins(pad, pad, pad, pad);
        root.addView(actions, buttonParams);
        setContentView(root);
        root.requestApplyInsets();
        // Clears the light-bar appearance so bar icons are drawn light over the black camera
        // background.
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() &
                            ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Reset because an earlier release left it set, which would make scan drop every
            // frame.
            closed = false;
            surface = holder;
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size size = sizes.get(0);
            // Keep enough detail but avoid decoding very large frames on each preview callback.
            for (Camera.Size item : sizes) {
                // Keeps the smallest-area size with width 640 to 1280, compared from the first
                // listed size: 1920x1080, 1280x720, 640x480 ends at 640x480; the first entry stays
                // if no in-range size is smaller, even when its own width is outside the range.
                if (item.width >= 640 && item.width <= 1280 && item.width * item.height < size.width * size.height) {
                    size = item;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Turns only the on-screen preview; the frame bytes handed to scan keep the sensor's
            // orientation, which is why the decoder also tries a rotated copy.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // Each frame is passed with the size read back from the camera, which also gives the
            // luminance plane's dimensions.
            camera.setPreviewCallback((data, source) -> scan(data, source.getParameters().getPreviewSize()));
            camera.startPreview();
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть камеру: " + BleClient.message(error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scan(byte[] data, Camera.Size size) {
        long now = SystemClock.elapsedRealtime();
        // Drops frames while a decode is pending, after release or success, and within 300 ms of
        // the last accepted frame: with one accepted at 1000 ms, a frame at 1200 is dropped and
        // one at 1310 passes if no decode is running.
        if (decoding || closed || done || now - last < 300) return;
        last = now;
        decoding = true;
        // The background task works on its own copy rather than the array handed to the callback.
        byte[] frame = data.clone();
        decoder.execute(() -> {
            try {
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                hints.put(DecodeHintType.TRY_HARDER, true);
                MultiFormatReader reader = new MultiFormatReader();
                reader.setHints(hints);
                // Uses only the first width×height bytes, the luminance plane that the default
                // NV21 preview format stores first.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false);
                Result result;
                try {
                    // Preserve natural camera orientation first, then try a rotated frame.
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException firstAttempt) {
                    // The planar source cannot rotate itself, so the luminance plane is turned a
                    // quarter counter-clockwise here: column x becomes row width - 1 - x.
                    byte[] turned = new byte[size.width * size.height];
                    // For a 640x480 frame the turned image is 480 wide and 640 tall, and pixel
                    // x=0, y=0 lands at row 639, index 639*480 = 306720.
                    for (int y = 0; y < size.height; y++)
                        for (int x = 0; x < size.width; x++) turned[(size.width - 1 - x) * size.height + y] = frame[y * size.width + x];
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                            turned, size.height, size.width, 0, 0, size.height, size.width, false))));
                }
                String value = result.getText();
                // Checked again on the decoder thread because release or an earlier success may
                // have happened while this frame decoded; done is set before posting so later
                // tasks skip.
                if (!closed && !done) {
                    done = true;
                    runOnUiThread(() -> {
                        setResult(RESULT_OK, new Intent().putExtra("qr", value));
                        finish();
                    });
                }
            } catch (Exception ignored) {
                // Keep scanning until a valid QR code appears in view.
            } finally {
                // Cleared whether decoding succeeded or threw, so the next throttled frame can
                // start.
                decoding = false;
            }
        });
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Forgetting the holder keeps onResume from reopening the camera onto a surface that no longer
     * exists.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = null; release(); }

    private void release() {
        closed = true;
        // The callback is removed before stopping so no further frame reaches scan, and camera is
        // nulled so onResume knows to reopen.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The surface reference is kept, letting onResume reopen the camera if the surface survives.
     */
    @Override public void onPause() { super.onPause(); release(); }

    /** A surface that outlived the pause gets no new surfaceCreated, so the camera is opened here. */
    @Override public void onResume() { super.onResume(); if (surface != null && camera == null) surfaceCreated(surface); }

    /**
     * Stops the decode thread, interrupting a running task and discarding queued ones.
     */
    @Override public void onDestroy() { decoder.shutdownNow(); super.onDestroy(); }
}
