/*
 * Robolectric tests of the app settings screen and its background work: the update check,
 * download, signature check and installer hand-off; bug reports that fail while the stub servers
 * are down and are resent from the pending list; the screenshot switch arming a capture callback;
 * saving the diagnostics switch and support name; and queued uploads of the application log and
 * usage events. The stub servers start once for the class, and one test stops and restarts them.
 * Tests drive the screen through find, click and waitFor, which run the main looper by hand so
 * posted work and background threads finish before each assertion.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import ru.solrilia.chargerutility.appupdate.AppUpdateContentProvider;
import ru.solrilia.chargerutility.appupdate.AppUpdateController;
import ru.solrilia.chargerutility.export.BugReportController;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticRedactor;

import ru.solrilia.chargerutility.export.BugReportStore;
import ru.solrilia.chargerutility.stubs.StubServers;
import ru.solrilia.chargerutility.support.UsageRecorder;
import ru.solrilia.chargerutility.support.UsageUploadJob;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {
    @BeforeClass public static void servers() throws Exception { StubServers.start(); }

    /** Each test has a new Application: the process-wide singletons start again with it. */
    @Before public void freshProcess() {
        // The field names must match the private statics of those classes, or the reflection call
        // fails.
        ReflectionHelpers.setStaticField(UsageRecorder.class, "shared", null);
        ReflectionHelpers.setStaticField(DiagnosticJournal.class, "instance", null);
        ReflectionHelpers.setStaticField(AppUpdateController.class, "shared", null);
    }

    @Test public void updateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        byte[] archive = "update archive 0.6.0".getBytes(StandardCharsets.UTF_8);
        // Publishes version code 40 with these bytes as its archive on the stub server.
        StubServers.release(40, "0.6.0", archive);
        Context context = RuntimeEnvironment.getApplication();
        // The package manager shadow reports the given archive info only for this file in the
        // update directory.
        String pending = new File(AppUpdateContentProvider.directory(context), "pending-40.apk").getAbsolutePath();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // The installed app and the archive get different signers, so the first download has to be
        // rejected.
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signedBy("0a0b0c");
        packages.setPackageArchiveInfo(pending, archiveInfo(context, 40, "0d0e0f"));
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        click(find(activity.getWindow().getDecorView(), "Обновить приложение"));
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView action = panel.findViewWithTag("app_update_action");
        // Waits for the update check to finish and turn the button into the offer; the status line
        // then starts with the offered version.
        waitFor(() -> action.getText().toString().equals("Новая версия — обновить"));
        assertTrue(((TextView) panel.findViewWithTag("app_update_status")).getText().toString().startsWith("0.6.0"));
        click(action);
        waitFor(() -> action.getText().toString().equals("Повторить загрузку"));
        // After the signer mismatch the button offers a retry, the controller state carries the
        // error, and no update-40.apk exists.
        assertTrue(AppUpdateController.get(activity).state().error.endsWith("APK signing certificate differs"));
        assertFalse(new File(AppUpdateContentProvider.directory(context), "update-40.apk").exists());
        // Now the archive carries the installed app's signer and installs are allowed, so the
        // retry reaches the installer.
        packages.setPackageArchiveInfo(pending, archiveInfo(context, 40, "0a0b0c"));
        packages.setCanRequestPackageInstalls(true);
        click(action);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The intent's URI, read back through the content resolver, must yield exactly the
        // published bytes.
        try (InputStream input = context.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(archive, input.readAllBytes());
        }
    }

    /**
     * Wraps one signature in a SigningInfo through its Robolectric shadow.
     */
    private static SigningInfo signedBy(String signature) {
        SigningInfo info = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[]{new Signature(signature)});
        return info;
    }

    /**
     * Package info the package manager shadow hands out for the downloaded file: the app's own
     * package name, the given version code and signer, and minSdkVersion 26.
     */
    private static PackageInfo archiveInfo(Context context, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        info.signingInfo = signedBy(signature);
        return info;
    }

    @Test public void bugReportFromSettingsIsSentAndAFailedOneStaysPending() throws Exception {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        click(find(activity.getWindow().getDecorView(), "Сообщить об ошибке"));
        // Opening the form creates a pending report at once, with a screenshot file and a details
        // file naming the settings screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Снимок и журнал приложения прикреплены") != null);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        View layout = form.getWindow().getDecorView();
        BugReportStore.Report report = BugReportStore.pending(activity).get(0);
        assertTrue(report.image().length() > 0);
        String details = new String(java.nio.file.Files.readAllBytes(report.data().toPath()), "UTF-8");
        assertTrue(details, details.contains("Настройки приложения") && details.contains("AppSettingsActivity"));
        ((EditText) layout.findViewWithTag("bug_report_description")).setText("Кнопка не нажимается");
        // Moves the main looper clock on 400 ms so work posted with a delay after typing can run
        // before the stored description is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> report.description().equals("Кнопка не нажимается"));
        // With the servers down the send fails: the button turns into a retry and the status ends
        // with the report id.
        StubServers.stop();
        click(form.getButton(AlertDialog.BUTTON_POSITIVE));
        TextView status = layout.findViewWithTag("bug_report_status");
        waitFor(() -> form.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Повторить"));
        assertTrue(status.getText().toString().endsWith(report.id));
        click(form.getButton(AlertDialog.BUTTON_NEGATIVE));
        // With a report pending, the same button opens a list of two entries, and entry 1 reopens
        // that report with its typed description.
        click(find(activity.getWindow().getDecorView(), "Сообщить об ошибке"));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getCount());
        shadowOf(list.getListView()).performItemClick(1);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText description = again.getWindow().getDecorView().findViewWithTag("bug_report_description");
        assertEquals("Кнопка не нажимается", description.getText().toString());
        // Once the servers are back, the resend shows the saved-report dialog with the same id and
        // leaves nothing pending.
        StubServers.start();
        click(again.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> ShadowDialog.getLatestDialog() != again);
        View done = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(done, "Багрепорт сохранён на сервере. Номер: " + report.id) != null);
        assertTrue(BugReportStore.pending(activity).isEmpty());
        // The stored upload is picked by its uploadId metadata and opened as a zip.
        StubServers.Upload stored = StubServers.uploads().stream()
                .filter(upload -> upload.metadata.optString("uploadId").equals(report.id)).findFirst().get();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stored.raw))) {
            // Skips entries until report.json, leaving the stream positioned on that entry's
            // bytes.
            while (!zip.getNextEntry().getName().equals("report.json")) { }
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Кнопка не нажимается"));
        }
    }

    @Test public void screenshotSwitchArmsTheCaptureCallback() throws Exception {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Switch toggle = activity.getWindow().getDecorView().findViewWithTag("bug_report_screenshot_toggle");
        assertTrue(toggle.isChecked());
        // Reads the Activity's private registration map to count the screen-capture callbacks
        // currently registered.
        Map<?, ?> callbacks = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler"), "mScreenCaptureRegistrations");
        // The switch starts on with one callback; turning it off disables reports and unregisters
        // it, and turning it back on registers it again.
        assertEquals(1, callbacks.size());
        toggle.setChecked(false);
        assertFalse(BugReportController.enabled(activity));
        assertEquals(0, callbacks.size());
        toggle.setChecked(true);
        assertEquals(1, callbacks.size());
        ((Activity.ScreenCaptureCallback) callbacks.keySet().iterator().next()).onScreenCaptured();
        // The callback invoked by hand just above runs the capture path, which must leave a
        // pending report whose trigger is screenshot.
        waitFor(() -> !BugReportStore.pending(activity).isEmpty());
        assertTrue(BugReportStore.pending(activity).get(0).metadata().getString("trigger").equals("screenshot"));
    }

    @Test public void diagnosticsSwitchAndSupportNameAreSavedAndShown() throws Exception {
        // Saves the switch off and a name padded with spaces, then builds a new activity to see
        // what was stored.
        View screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get().getWindow().getDecorView();
        ((Switch) screen.findViewWithTag("support_enabled")).setChecked(false);
        ((EditText) screen.findViewWithTag("support_customer_name")).setText(" Иван ");
        click(screen.findViewWithTag("support_save_name"));
        screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get().getWindow().getDecorView();
        assertFalse(((Switch) screen.findViewWithTag("support_enabled")).isChecked());
        // The name comes back trimmed, and the status reports diagnostics as off.
        assertEquals("Иван", ((EditText) screen.findViewWithTag("support_customer_name")).getText().toString());
        TextView status = screen.findViewWithTag("support_upload_status");
        assertTrue(status.getText().toString().startsWith("Отправка диагностики выключена"));
        ((Switch) screen.findViewWithTag("support_enabled")).setChecked(true);
        // The looper is run for a second before the status text is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status.getText().toString().startsWith("Отправка диагностики включена"));
    }

    @Test public void applicationLogIsQueuedAndUploaded() throws Exception {
        View screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get().getWindow().getDecorView();
        // Uploads are counted first so only the ones sent after the click are searched.
        int before = StubServers.uploads().size();
        click(screen.findViewWithTag("support_send_log"));
        TextView status = screen.findViewWithTag("support_upload_status");
        waitFor(() -> status.getText().toString().startsWith("Журнал добавлен в отправку"));
        // Waits for an upload whose body contains the application_journal key.
        waitFor(() -> StubServers.uploads().stream().skip(before)
                .anyMatch(upload -> new String(upload.raw, StandardCharsets.UTF_8).contains("\"application_journal\"")));
        // The log's lines are cleaned one by one and keep their breaks, leading ones too.
        assertEquals("\n\nRX 0102", DiagnosticRedactor.clean("\n\nRX 0102"));
    }

    @Test public void usageUploadJobIsScheduledAndItsRunUploadsTheQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsageRecorder recorder = UsageRecorder.get(context);
        // Recording an event queues it and schedules the upload job with id 43_030.
        recorder.event("test_event", Map.of("value", 1));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        waitFor(() -> scheduler.getPendingJob(43_030) != null);
        int before = StubServers.uploads().size();
        // The job service is built and started by hand instead of waiting for the scheduler to run
        // it.
        UsageUploadJob job = Robolectric.buildService(UsageUploadJob.class).create().get();
        // A true return means the job keeps working in the background; the test then waits for it
        // to finish without asking for a reschedule, with the queue empty and the event uploaded.
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(0, recorder.pending());
        assertTrue(StubServers.uploads().stream().skip(before)
                .anyMatch(upload -> new String(upload.raw, StandardCharsets.UTF_8).contains("\"test_event\"")));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; returns null when
     * none does.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Running the main looper after the click lets posted UI work finish before the next
     * assertion.
     */
    static void click(View view) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls up to 1000 times, sleeping 10 ms and running the main looper each time, so background
     * threads and posted tasks get roughly ten seconds; the final assertTrue fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
