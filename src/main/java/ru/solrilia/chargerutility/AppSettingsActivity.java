/*
 * Builds the app-level settings screen in code: an about panel with the version and an update
 * action, a bug-report panel, and a support panel. The usage recorder and the update UI are
 * created in onCreate, and the bug-report hooks and onDestroy use them, so those hooks rely on
 * onCreate having run. The bug-report details are one JSON object that feeds both the support
 * panel and the exported diagnostic log.
 */
package ru.solrilia.chargerutility;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.appupdate.AppUpdateUi;
import ru.solrilia.chargerutility.export.BugReportController;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticScreen;
import ru.solrilia.chargerutility.support.SupportPanel;
import ru.solrilia.chargerutility.support.UsageRecorder;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassUi;

/** App-level settings: updates, bug reports and support. */
public final class AppSettingsActivity extends Activity implements DiagnosticScreen {
    /**
     * Set in onCreate; bugReportDetails reads it, so calling that method before onCreate would
     * fail.
     */
    private UsageRecorder usage;
    private AppUpdateUi updates;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When the verification.skipSupport extra is true, the recorder comes from
        // UsageRecorder.get rather than attach, and the update UI receives false as its last
        // argument; the extra defaults to false.
        boolean noSupport = getIntent().getBooleanExtra("verification.skipSupport", false);
        usage = noSupport ? UsageRecorder.get(this) : UsageRecorder.attach(this);
        updates = new AppUpdateUi(this, () -> false, !noSupport);
        LinearLayout root = DeviceUi.root(this);
        DeviceUi.header(this, root, this::finish);
        LinearLayout content = DeviceUi.content(this, root);
        DeviceUi.heading(this, content, "Настройки приложения");
        LinearLayout about = DeviceUi.panel(this, content);
        DeviceUi.heading(this, about, AppIdentity.NAME);
        about.addView(GlassUi.text(this, "Версия " + BuildConfig.VERSION_NAME, 14, GlassUi.SECONDARY));
        DeviceUi.action(this, about, "Обновить приложение", true, updates::showSettings);
        LinearLayout reports = DeviceUi.panel(this, content);
        DeviceUi.heading(this, reports, "Багрепорты");
        // The switch for a bug report on screenshot is only offered on API 34 and above; below
        // that, the panel shows just the note and the manual action.
        if (Build.VERSION.SDK_INT >= 34) {
            Switch screenshot = new Switch(this);
            GlassUi.switchStyle(screenshot);
            screenshot.setTag("bug_report_screenshot_toggle");
            screenshot.setText("Багрепорт при скриншоте");
            screenshot.setTextSize(15);
            screenshot.setTextColor(GlassUi.INK);
            screenshot.setChecked(BugReportController.enabled(this));
            // Each toggle is passed straight to BugReportController.enabled, and the switch's
            // initial state is read from the same controller just above.
            screenshot.setOnCheckedChangeListener((button, enabled) -> BugReportController.enabled(this, enabled));
            reports.addView(screenshot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView note = GlassUi.text(this,
                "Снимок, описание и журнал приложения отправляются в поддержку. "
                        + "Неотправленные отчёты сохраняются для повторной отправки.", 13, GlassUi.SECONDARY);
        note.setPadding(0, GlassUi.dp(this, 12), 0, GlassUi.dp(this, 6));
        reports.addView(note);
        DeviceUi.action(this, reports, "Сообщить об ошибке", false, () -> BugReportController.manual(this));
        // The support panel gets the indented details JSON on demand; any failure yields an empty
        // string instead of an exception, and the second callback ignores its argument.
        SupportPanel panel = new SupportPanel(this, usage, () -> {
            try {
                return bugReportDetails().toString(2);
            } catch (Exception error) {
                return "";
            }
        }, ignored -> {
        });
        content.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onDestroy() {
        // The null check covers onCreate failing before the update UI was assigned.
        if (updates != null) updates.close();
        super.onDestroy();
    }

    @Override
    public JSONObject bugReportDetails() throws JSONException {
        return new JSONObject().put("tab", "Настройки приложения").put("support", usage.details());
    }

    @Override
    public void prepareBugReportLog(Consumer<File> ready, Consumer<Exception> failure) {
        // Errors while building the details go to the failure callback rather than being thrown to
        // the caller.
        try {
            DiagnosticJournal.get(this).export(bugReportDetails().toString(2), ready, failure);
        } catch (Exception error) {
            failure.accept(error);
        }
    }
}
