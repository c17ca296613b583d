/*
 * Runs a per-activity bug-report flow: lifecycle callbacks keep one controller per activity and,
 * on API 34+, register a screenshot listener while the activity is started and the preference
 * allows it. A screenshot or manual request gathers device metadata, a journal export and a
 * snapshot bitmap. When both asynchronous pieces have arrived, a background thread stores them as
 * a report, and a dialog then shows a preview and a description field whose text is saved as a
 * debounced draft. Sending packs and uploads on a worker thread, posts progress back to the UI
 * thread and can be cancelled; on failure the stored report stays for a retry under the same id.
 */
package ru.solrilia.chargerutility.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.json.JSONObject;

import ru.solrilia.chargerutility.BuildConfig;
import ru.solrilia.chargerutility.ui.GlassDialogBuilder;
import ru.solrilia.chargerutility.ui.GlassUi;

public final class BugReportController {
    /**
     * Entries are added in onActivityCreated and removed in onActivityDestroyed, so activities
     * created before installLifecycle ran have no controller, and manual or refresh calls for them
     * do nothing.
     */
    private static final Map<Activity, BugReportController> CONTROLLERS =
        new WeakHashMap<>();

    private final Activity activity;
    /**
     * Created lazily by refresh, only on API 34+, and reused across later start and stop calls.
     */
    private Api34 detector;
    /**
     * Mirrors onStart and onStop; refresh registers the detector only while this is true.
     */
    private boolean started;
    /**
     * Set once by close; after that begin, failed, show and the send callbacks stop opening
     * dialogs.
     */
    private boolean destroyed;
    /**
     * True from begin until the store thread finishes or failed runs, so overlapping screenshot
     * events start only one capture.
     */
    private boolean capturing;
    /**
     * Points at the newest attempt; the journal callback compares against it to discard files from
     * a superseded capture.
     */
    private Capture capture;
    /**
     * The open report dialog; begin refuses new captures while it is showing, and it is cleared on
     * dismiss only if no newer dialog replaced it.
     */
    private AlertDialog form;
    /**
     * Non-null while an upload thread runs; send ignores repeat clicks, and Cancel or close cancel
     * it.
     */
    private DiagnosticUploadClient uploading;
    /**
     * A fresh client is taken from this factory for every send attempt.
     */
    private Supplier<DiagnosticUploadClient> uploadClients =
        DiagnosticUploadClient::new;

    private BugReportController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs the Application before any activity is created, because controllers are made only in
     * onActivityCreated.
     */
    public static void installLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle state) {
                    CONTROLLERS.put(activity, new BugReportController(activity));
                }

                public void onActivityStarted(Activity activity) {
                    BugReportController controller = CONTROLLERS.get(activity);
                    if (controller != null) {
                        controller.started = true;
                        controller.refresh();
                    }
                }

                public void onActivityResumed(Activity activity) {
                    // Each resume writes the screen's class name to the journal, so an exported
                    // journal shows the order of screens.
                    DiagnosticJournal.get(activity).append(
                        "Экран: " + activity.getClass().getSimpleName());
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                    BugReportController controller = CONTROLLERS.get(activity);
                    if (controller != null) {
                        controller.started = false;
                        // Only unregisters the screenshot listener; a capture, form or upload
                        // already in progress carries on.
                        controller.stop();
                    }
                }

                public void onActivitySaveInstanceState(
                    Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                    BugReportController controller =
                        CONTROLLERS.remove(activity);
                    if (controller != null) {
                        // close marks the controller destroyed, cancels any upload and dismisses
                        // the open form.
                        controller.close();
                    }
                }
            });
    }

    public static boolean enabled(Context context) {
        // Returns true when the preference has never been written.
        return context.getSharedPreferences("charger", Context.MODE_PRIVATE)
            .getBoolean("bug_report_on_screenshot", true);
    }

    public static void enabled(Context context, boolean enabled) {
        context.getSharedPreferences("charger", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("bug_report_on_screenshot", enabled)
            .apply();
        // Loops over a copy of the values, so changes to the map during the loop don't affect it;
        // each controller then re-checks whether its listener should be registered.
        for (BugReportController controller : new ArrayList<>(CONTROLLERS.values())) {
            controller.refresh();
        }
    }

    public static void manual(Activity activity) {
        BugReportController controller = CONTROLLERS.get(activity);
        if (controller != null) {
            controller.manual();
        }
    }

    private void refresh() {
        // Screenshot detection needs Android 14 (API 34).
        if (Build.VERSION.SDK_INT < 34) return;
        if (started && enabled(activity)) {
            if (detector == null) {
                detector = new Api34(activity, () -> {
                    // The preference is read again on each screenshot event, not only when the
                    // listener was registered.
                    if (enabled(activity)) begin("screenshot");
                });
            }
            // Repeated calls are harmless because Api34.start returns early once registered.
            detector.start();
        } else {
            stop();
        }
    }

    private void stop() {
        if (detector != null) detector.stop();
    }

    private void close() {
        destroyed = true;
        stop();
        if (uploading != null) uploading.cancel();
        if (form != null) form.dismiss();
    }

    private void manual() {
        List<BugReportStore.Report> reports =
            BugReportStore.pending(activity);
        // With nothing pending, a new capture starts at once with no chooser.
        if (reports.isEmpty()) {
            begin("manual");
            return;
        }
        // Slot 0 is the new-report entry, so report i is at label i+1; with two pending reports
        // there are three labels and choosing which == 2 opens reports.get(1).
        String[] labels = new String[reports.size() + 1];
        labels[0] = "Новый багрепорт";
        for (int i = 0; i < reports.size(); i++) {
            try {
                // Label is the capture time plus the first 8 characters of the id; if building it
                // throws, for example on an id shorter than 8 characters, the full id is shown
                // instead.
                labels[i + 1] = reports.get(i).metadata().optString(
                    "capturedAtUtc") + " · " +
                    reports.get(i).id.substring(0, 8);
            } catch (Exception ignored) {
                labels[i + 1] = reports.get(i).id;
            }
        }
        new GlassDialogBuilder(activity)
            .setTitle("Неотправленные отчёты")
            .setItems(labels, (dialog, which) -> {
                if (which == 0) {
                    dialog.dismiss();
                    // The chooser is dismissed first and the capture is posted 100 ms later on the
                    // decor view's queue, not run while the chooser is still on screen.
                    activity.getWindow().getDecorView()
                        .postDelayed(() -> begin("manual"), 100);
                } else {
                    show(reports.get(which - 1));
                }
            })
            .setNegativeButton("Закрыть", null)
            .show();
    }

    void begin(String trigger) {
        // Gives up quietly if a capture is already running or the activity is going away.
        if (capturing || destroyed || activity.isFinishing()) return;
        // No new capture while a report form is on screen.
        if (form != null && form.isShowing()) return;
        capturing = true;
        // A new Capture per attempt; storing it in capture lets late journal callbacks from an
        // older attempt see that they are stale.
        Capture value = new Capture();
        capture = value;
        try {
            // Screens implementing DiagnosticScreen supply their own details object; the common
            // fields below are added to it and replace any keys with the same names.
            JSONObject details = activity instanceof DiagnosticScreen
                ? ((DiagnosticScreen) activity).bugReportDetails()
                : new JSONObject();
            details.put("capturedAtUtc", java.time.Instant.now().toString())
                .put("trigger", trigger)
                .put("screen", activity.getClass().getSimpleName())
                .put("installationId",
                    DiagnosticUploadClient.installationId(activity))
                .put("manufacturer", Build.MANUFACTURER)
                .put("phoneModel", Build.MODEL)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("applicationId", "com.acme.chargerutility")
                .put("appName", "Acme Charger and BMS Utility")
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appCode", BuildConfig.VERSION_CODE)
                .put("fontScale",
                    activity.getResources().getConfiguration().fontScale)
                .put("densityDpi",
                    activity.getResources().getDisplayMetrics().densityDpi)
                .put("screenWidthPx",
                    activity.getResources().getDisplayMetrics().widthPixels)
                .put("screenHeightPx",
                    activity.getResources().getDisplayMetrics().heightPixels);
            value.metadata = details;
            // Journal and snapshot arrive independently; save() runs once both are present.
            java.util.function.Consumer<java.io.File> onJournal = file -> {
                // A journal file for a stale or failed capture is deleted rather than attached.
                if (capture != value || value.failed) file.delete();
                else { value.journal = file; save(value); }
            };
            // Both asynchronous sources share this handler; failed ignores repeats, so two
            // failures show a single dialog.
            java.util.function.Consumer<Exception> onFailure =
                error -> failed(value, error);
            if (activity instanceof DiagnosticScreen) {
                ((DiagnosticScreen) activity).prepareBugReportLog(
                    onJournal, onFailure);
            } else {
                // Screens without their own log hook get the generic journal export, given the
                // metadata pretty-printed with an indent of 2.
                DiagnosticJournal.get(activity).export(details.toString(2),
                    onJournal, onFailure);
            }
            BugReportSnapshot.capture(activity, bitmap -> {
                // After a failure the bitmap is recycled at once, since nothing will store it.
                if (value.failed) bitmap.recycle();
                else { value.image = bitmap; save(value); }
            }, onFailure);
        } catch (Exception error) {
            // Synchronous errors, such as a JSON put or a start call throwing, take the same
            // failure path as asynchronous ones.
            failed(value, error);
        }
    }

    private void save(Capture value) {
        // Runs only once both image and journal are present, whichever arrives second; the saving
        // flag keeps a repeated call from starting a second store thread.
        if (value.image == null || value.journal == null || value.saving
            || value.failed) return;
        value.saving = true;
        // Storing happens off the UI thread; the bitmap is recycled and the temporary journal
        // deleted only after the store succeeds.
        new Thread(() -> {
            try {
                BugReportStore.Report report = BugReportStore.save(
                    activity.getApplicationContext(), value.image,
                    value.journal, value.metadata);
                value.image.recycle();
                value.journal.delete();
                activity.runOnUiThread(() -> {
                    // capturing is cleared on the UI thread, and the form opens unless the
                    // activity has been destroyed.
                    capturing = false;
                    if (!destroyed) show(report);
                });
            } catch (Exception error) {
                // Store errors go back to the UI thread so failed can show its dialog.
                activity.runOnUiThread(() -> failed(value, error));
            }
        }, "charger-bugreport-capture").start();
    }

    private void failed(Capture value, Exception error) {
        // Only the first failure per capture acts, so cleanup and the dialog happen once.
        if (value.failed) return;
        value.failed = true;
        capturing = false;
        // Frees whatever already arrived; a bitmap that arrives later is recycled by the snapshot
        // callback because failed is now set.
        if (value.image != null && !value.image.isRecycled())
            value.image.recycle();
        if (value.journal != null) value.journal.delete();
        DiagnosticJournal.get(activity)
            .append("[Багрепорт] " + message(error));
        if (!destroyed) {
            // Retry starts a brand-new capture with the manual trigger.
            new GlassDialogBuilder(activity)
                .setTitle("Снимок не подготовлен")
                .setMessage(message(error))
                .setPositiveButton("Повторить",
                    (dialog, which) -> begin("manual"))
                .setNegativeButton("Закрыть", null)
                .show();
        }
    }

    private void show(BugReportStore.Report report) {
        // Reports that finish storing after the activity starts finishing are not shown; they can
        // still be found through the pending list.
        if (destroyed || activity.isFinishing()) return;
        LinearLayout layout = GlassUi.column(activity);
        int pad = GlassUi.dp(activity, 18);
        layout.setPadding(pad, GlassUi.dp(activity, 10), pad, pad);
        ImageView preview = new ImageView(activity);
        preview.setContentDescription("Снимок приложения");
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Two-pass decode: the first pass reads only the dimensions, then the sample size is width
        // / 600, at least 1; a 1440 px image gives 2 and decodes at 720 px, a 500 px image gives
        // 1, and BitmapFactory rounds values that aren't powers of two down to one.
        BitmapFactory.decodeFile(report.image().getPath(), bounds);
        bounds.inSampleSize = Math.max(1, bounds.outWidth / 600);
        bounds.inJustDecodeBounds = false;
        // May be null if the file can't be decoded; the dismiss listener checks for null before
        // recycling.
        Bitmap bitmap = BitmapFactory.decodeFile(report.image().getPath(), bounds);
        preview.setImageBitmap(bitmap);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            GlassUi.dp(activity, 160)));
        EditText description = new EditText(activity);
        description.setTag("bug_report_description");
        description.setHint("Что не так?");
        description.setTextColor(GlassUi.INK);
        description.setHintTextColor(GlassUi.SECONDARY);
        description.setTextSize(16);
        description.setBackground(GlassUi.input(activity));
        description.setPadding(GlassUi.dp(activity, 13),
            GlassUi.dp(activity, 12), GlassUi.dp(activity, 13),
            GlassUi.dp(activity, 12));
        description.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        description.setMinLines(2);
        // Restores the saved draft; once the report is marked submitted the text can no longer be
        // edited.
        description.setText(report.description());
        description.setEnabled(!report.submitted());
        LinearLayout.LayoutParams descriptionParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = GlassUi.dp(activity, 12);
        descriptionParams.bottomMargin = GlassUi.dp(activity, 12);
        layout.addView(description, descriptionParams);
        TextView status = GlassUi.text(activity,
            "Снимок и журнал приложения прикреплены",
            13, GlassUi.SECONDARY);
        status.setTag("bug_report_status");
        layout.addView(status);
        // The buttons get null listeners here and real ones after show(), because listeners set
        // through getButton keep the dialog open on click, and getButton returns null before
        // show().
        AlertDialog dialog = new GlassDialogBuilder(activity)
            .setTitle("Сообщить об ошибке")
            .setView(layout)
            .setPositiveButton("Отправить", null)
            .setNegativeButton("Отмена", null)
            .create();
        // Set before show() so begin sees the form and refuses a new capture while it is open.
        form = dialog;
        dialog.show();
        // The keyboard stays hidden when the form opens, and the window resizes when it does
        // appear.
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        description.setFocusableInTouchMode(true);
        layout.setFocusableInTouchMode(true);
        // Focus goes to the layout rather than the text field, so the keyboard doesn't pop up by
        // itself.
        layout.requestFocus();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Debounced draft save of the description text.
        Runnable saveDraft = () -> {
            String text = description.getText().toString();
            new Thread(() -> {
                try { BugReportStore.describe(report, text); }
                catch (Exception error) {
                    DiagnosticJournal.get(activity)
                        .append("[Багрепорт] Черновик: " + message(error));
                }
            }, "charger-report-draft").start();
        };
        description.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a,
                int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a,
                int b, int c) {
                // Debounce: each change cancels the pending save and schedules another 350 ms
                // later, so steady typing leads to one write after the pause.
                handler.removeCallbacks(saveDraft);
                handler.postDelayed(saveDraft, 350);
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The pending draft is dropped because send passes the current text to the store
            // itself.
            handler.removeCallbacks(saveDraft);
            send(report, description, status, dialog);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            // Cancels an upload in flight; the dismiss listener then saves the last text.
            if (uploading != null) uploading.cancel();
            dialog.dismiss();
        });
        dialog.setOnDismissListener(v -> {
            handler.removeCallbacks(saveDraft);
            // On any dismissal the pending debounce is replaced by an immediate save, so the final
            // edits are kept.
            saveDraft.run();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            // Cleared only if this is still the current form, so a newer dialog isn't lost.
            if (form == dialog) form = null;
        });
    }

    private void send(BugReportStore.Report report,
        EditText description, TextView status, AlertDialog dialog) {
        // A second click during an upload is ignored.
        if (uploading != null) return;
        android.view.inputmethod.InputMethodManager ime =
            (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) ime.hideSoftInputFromWindow(
            description.getWindowToken(), 0);
        description.clearFocus();
        // The text is read on the UI thread before the worker starts, and the field is then
        // locked.
        String text = description.getText().toString();
        description.setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        status.setText("Упаковываем вложения…");
        DiagnosticUploadClient client = uploadClients.get();
        uploading = client;
        // Stage messages come back through the UI thread and are dropped once the dialog is gone;
        // each is shown with the report id.
        client.stages(message -> activity.runOnUiThread(() -> {
            if (!destroyed && dialog.isShowing()) status.setText(message + "\n" + report.id);
        }));
        new Thread(() -> {
            try {
                // checkCancelled runs at each packaging step, so a cancel from the dialog is
                // noticed during packaging too; percent is integer math, so 3 of 8 shows 37, and
                // Math.max avoids dividing by a total of 0.
                BugReportStore.submit(report, text, (sent, total) -> {
                    client.checkCancelled();
                    activity.runOnUiThread(() -> {
                        if (!destroyed && dialog.isShowing())
                            status.setText("Упаковываем вложения · " +
                                (sent * 100L / Math.max(1L, total)) + "%");
                    });
                });
                client.prepareBugReport(activity.getApplicationContext(), report);
                // The server's upload result is recorded on the report through sent().
                BugReportStore.sent(report, client.upload(credential(activity), (sent, total) ->
                    activity.runOnUiThread(() -> {
                    if (!destroyed && dialog.isShowing())
                        status.setText("Отправляем · " +
                            (sent * 100L / Math.max(1L, total)) + "%\n" +
                            report.id);
                })));
                activity.runOnUiThread(() -> {
                    // Cleared only if no newer client has taken over.
                    if (uploading == client) uploading = null;
                    if (!destroyed && dialog.isShowing()) {
                        dialog.dismiss();
                        String message = "Багрепорт сохранён на сервере. Номер: "
                            + report.id;
                        new GlassDialogBuilder(activity)
                            .setTitle("Отправлено")
                            .setMessage(message)
                            .setPositiveButton("Готово", null)
                            .setNeutralButton("Скопировать",
                                (ignored, which) -> ((ClipboardManager)
                                    activity.getSystemService(
                                        Context.CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText(
                                        "Acme bug report", message)))
                            .show();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (uploading == client) uploading = null;
                    // On failure the status shows the error, a note that snapshot, description and
                    // journal are kept, and the report id; Send is re-enabled and relabelled for
                    // retry.
                    if (!destroyed && dialog.isShowing()) {
                        status.setText(message(error) +
                            "\nСнимок, описание и журнал сохранены. " +
                            "Повтор использует тот же номер.\n" +
                            report.id);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setText("Повторить");
                            description.setEnabled(!report.submitted());
                    }
                });
            } finally {
                // The client is closed after both success and failure.
                client.close();
            }
        }, "charger-bugreport-upload").start();
    }

    // Per-installation upload token, generated on first use and kept in preferences.
    public static synchronized String credential(Context context) {
        // Synchronized so two first-time calls in the process can't each create and store a
        // different token.
        SharedPreferences preferences = context.getSharedPreferences(
            "diagnostic-upload", Context.MODE_PRIVATE);
        String existing = preferences.getString("retail-token", "");
        if (!existing.isEmpty()) return existing;
        // Two dash-free UUIDs joined give a 64-character hex string; commit writes it
        // synchronously so the stored token is in place before it is returned.
        String value = UUID.randomUUID().toString().replace("-", "") +
            UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString("retail-token", value).commit();
        return value;
    }

    private static String message(Exception error) {
        // Falls back to the exception's simple class name when there is no message.
        return error.getMessage() == null ? error.getClass().getSimpleName()
            : error.getMessage();
    }

    /**
     * Collects the two asynchronous pieces of one capture plus its metadata; saving and failed
     * make save and failed act at most once each.
     */
    private static final class Capture {
        Bitmap image;
        java.io.File journal;
        JSONObject metadata;
        boolean saving, failed;
    }

    /**
     * Wraps screenshot-callback registration, with the registered flag making start and stop safe
     * to repeat.
     */
    private static final class Api34 {
        private final Activity activity;
        private final Activity.ScreenCaptureCallback callback;
        private boolean registered;

        Api34(Activity activity, Runnable capture) {
            this.activity = activity;
            // One callback instance is kept so that unregistering matches what was registered.
            callback = capture::run;
        }

        void start() {
            if (registered) return;
            try {
                // If registration throws, the error is journaled and registered stays false, so a
                // later start tries again.
                activity.registerScreenCaptureCallback(
                    activity.getMainExecutor(), callback);
                registered = true;
            } catch (RuntimeException error) {
                DiagnosticJournal.get(activity).append("[Багрепорт] " +
                    "Событие скриншота недоступно: " +
                    error.getClass().getSimpleName());
            }
        }

        void stop() {
            if (!registered) return;
            // The flag is cleared before unregistering, so an error during unregistration still
            // leaves it marked as not registered.
            registered = false;
            try { activity.unregisterScreenCaptureCallback(callback); }
            catch (RuntimeException ignored) { }
        }
    }
}
