/*
 * Connects the update controller to Android views: it keeps a list of Panel views, repaints all of
 * them on each controller state change, and opens the system package installer. The constructor
 * registers app-wide activity lifecycle callbacks and a controller listener; close removes both
 * and runs by itself when the activity is destroyed. When the activity resumes, it reports whether
 * install permission is now granted, may start an automatic check, and repaints. Installation
 * starts on a button click, or from render while resumed when the controller accepts an install
 * request for the ready version.
 */
package ru.solrilia.chargerutility.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import ru.solrilia.chargerutility.BuildConfig;
import ru.solrilia.chargerutility.R;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.ui.GlassDialogBuilder;
import ru.solrilia.chargerutility.ui.GlassUi;

public final class AppUpdateUi {
    private final Activity activity;
    private final AppUpdateController controller;
    /**
     * Polled before every install attempt; while it returns true, installing is refused with a
     * toast.
     */
    private final BooleanSupplier firmwareBusy;
    /**
     * When true, every resume of the activity calls controller.check(false).
     */
    private final boolean automatic;
    private final AutoCloseable subscription;
    private final List<Panel> panels = new ArrayList<>();
    /**
     * resumed allows installs started from render only while the activity is in the foreground;
     * closed turns render and the resume handler into no-ops after close.
     */
    private boolean resumed, closed;
    private final Application.ActivityLifecycleCallbacks lifecycle =
            new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed (Activity value) {
                    // The callbacks are registered for the whole application, so events from other
                    // activities are ignored.
                    if (value != activity || closed) return;
                    resumed = true;
                    // Reports the current unknown-sources permission, for example after the user
                    // returns from the settings screen that install opens.
                    controller.permissionReturned(
                            activity.getPackageManager().canRequestPackageInstalls());
                    if (automatic) controller.check(false);
                    render(controller.state());
                }
                public void onActivityDestroyed (Activity value) {
                    if (value == activity) close();
                }
                public void onActivityPaused (Activity value) {
                    if (value == activity) resumed = false;
                }
                public void onActivityCreated (Activity value, Bundle state) {}
                public void onActivityStarted (Activity value) {}
                public void onActivityStopped (Activity value) {}
                public void onActivitySaveInstanceState (Activity value, Bundle state) {}
            };

    public AppUpdateUi (Activity activity, BooleanSupplier firmwareBusy, boolean automatic) {
        this(activity, AppUpdateController.get(activity), firmwareBusy, automatic);
    }

    public AppUpdateUi (Activity activity, AppUpdateController controller,
                        BooleanSupplier firmwareBusy, boolean automatic) {
        this.activity = activity;
        this.controller = controller;
        this.firmwareBusy = firmwareBusy;
        this.automatic = automatic;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        subscription = controller.listen(this::render);
    }

    public void clearMainPanels () {
        // Notice panels (always false) are dropped; settings-dialog panels stay until their dialog
        // is dismissed.
        panels.removeIf(panel -> !panel.always);
    }

    public View notice () {
        // The notice is hidden until a release is known; the caller places the returned view in
        // its layout.
        Panel panel = new Panel(false);
        panels.add(panel);
        panel.render(controller.state());
        return panel;
    }

    public Dialog showSettings () {
        Panel panel = new Panel(true);
        panels.add(panel);
        AlertDialog dialog = new GlassDialogBuilder(activity)
                .setTitle("Обновить приложение").setView(panel)
                .setNegativeButton("Закрыть", null).show();
        // Removing the panel on dismiss stops render from updating a view that is no longer shown.
        dialog.setOnDismissListener(value -> panels.remove(panel));
        panel.render(controller.state());
        controller.check(true);
        return dialog;
    }

    private void render (AppUpdateController.State state) {
        if (closed) return;
        // Iterates over a copy, so a change to the panel list during rendering cannot cause
        // ConcurrentModificationException.
        for (Panel panel : new ArrayList<>(panels)) panel.render(state);
        // Installs on its own only in the foreground, only in READY with a release, and only if
        // the controller accepts an install request for that versionCode.
        if (resumed && state.phase == AppUpdateController.Phase.READY
                && state.release != null && controller.takeInstallRequest(state.release.versionCode))
            install();
    }

    /**
     * Button handler: READY installs; a known release that is not being checked is downloaded,
     * which also covers a retry after ERROR; otherwise a new check starts.
     */
    private void action () {
        AppUpdateController.State state = controller.state();
        if (state.phase == AppUpdateController.Phase.READY) install();
        else if (state.release != null && state.phase != AppUpdateController.Phase.CHECKING)
            controller.download();
        else controller.check(true);
    }

    private void install () {
        if (firmwareBusy.getAsBoolean()) {
            Toast.makeText(activity, "Дождитесь завершения прошивки зарядника, затем "
                    + "установите обновление приложения.", Toast.LENGTH_LONG).show();
            return;
        }
        File file = controller.readyFile();
        // A missing or deleted APK starts a new check instead of giving the installer a path that
        // is not there.
        if (file == null || !file.isFile()) {
            controller.check(true);
            return;
        }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // The version is recorded with the controller before the settings screen opens, so
                // the update can continue when the user comes back.
                controller.waitForPermission(controller.state().release.versionCode);
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                Toast.makeText(activity, "Разрешите установку из этого приложения "
                        + "и вернитесь — обновление продолжится.", Toast.LENGTH_LONG).show();
                return;
            }
            // The installer runs in another app, so the file is passed as a content URI with a
            // read grant instead of a file path.
            Uri uri = AppUpdateContentProvider.uri(activity, file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also put in ClipData so that the read-permission grant covers it.
            intent.setClipData(ClipData.newRawUri("Northwind application update", uri));
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            DiagnosticJournal.get(activity).append("[APP UPDATE] Installer: " + e);
            Toast.makeText(activity, "Не удалось открыть установку. APK сохранён, "
                    + "можно повторить.", Toast.LENGTH_LONG).show();
        }
    }

    public void close () {
        // close can be called more than once; an exception from closing the subscription is
        // ignored so that the panel list is still cleared.
        if (closed) return;
        closed = true;
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        try { subscription.close(); }
        catch (Exception ignored) {}
        panels.clear();
    }

    /**
     * always is true for the settings-dialog panel, which is always visible and has no card
     * background; notice panels appear only once a release exists.
     */
    private final class Panel extends LinearLayout {
        final boolean always;
        final Button action, cancel;
        final TextView status;

        Panel (boolean always) {
            super(activity);
            this.always = always;
            setTag(always ? "app_update_settings" : "app_update_notice");
            setOrientation(VERTICAL);
            int pad = GlassUi.dp(activity, 16);
            setPadding(pad, pad, pad, pad);
            if (!always) setBackground(GlassUi.card(activity));
            action = GlassUi.button(activity, "Обновить приложение", true);
            action.setTag("app_update_action");
            action.setOnClickListener(value -> AppUpdateUi.this.action());
            addView(action, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            status = GlassUi.text(activity, "", 13, GlassUi.SECONDARY);
            status.setTag("app_update_status");
            status.setPadding(0, GlassUi.dp(activity, 8), 0, GlassUi.dp(activity, 8));
            addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            cancel = GlassUi.button(activity, "Отменить загрузку", false);
            cancel.setTag("app_update_cancel");
            cancel.setOnClickListener(value -> controller.cancelDownload());
            addView(cancel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void render (AppUpdateController.State state) {
            boolean hasRelease = state.release != null;
            boolean working = state.phase == AppUpdateController.Phase.DOWNLOADING;
            setVisibility(always || hasRelease ? VISIBLE : GONE);
            // The button is disabled while downloading or checking, so a click cannot start a
            // second operation.
            action.setEnabled(!working && state.phase != AppUpdateController.Phase.CHECKING);
            cancel.setVisibility(working ? VISIBLE : GONE);
            // Label priority: download progress with percent, then checking, ready, retry after an
            // error with a release, update offer, and otherwise a plain check.
            action.setText(working ? "Скачиваем обновление · " + state.percent() + "%"
                    : state.phase == AppUpdateController.Phase.CHECKING ? "Проверяем обновления…"
                    : state.phase == AppUpdateController.Phase.READY ? "Установить обновление"
                    : hasRelease && state.phase == AppUpdateController.Phase.ERROR
                    ? "Повторить загрузку"
                    : hasRelease ? "Новая версия — обновить" : "Проверить обновление приложения");
            // Without a release, the installed version is shown
            String text = hasRelease ? state.release.versionName + " · "
                    + String.format(Locale.forLanguageTag("ru"), "%.1f МБ",
                    state.release.size / 1_048_576d) : BuildConfig.VERSION_NAME;
            // The size above is bytes divided by 1,048,576 with one decimal in the Russian locale,
            // so 15728640 bytes shows as 15,0. Status lines for the current phase are added after
            // it.
            if (state.phase == AppUpdateController.Phase.UP_TO_DATE)
                text += "\nУстановлена последняя версия";
            if (state.phase == AppUpdateController.Phase.ERROR)
                text += "\nСервер недоступен. Проверьте интернет и повторите.";
            // The summary line comes from a string resource and is added only when a release is
            // known.
            if (hasRelease) text += "\n" + activity.getString(R.string.app_update_summary);
            status.setText(text);
        }
    }
}
