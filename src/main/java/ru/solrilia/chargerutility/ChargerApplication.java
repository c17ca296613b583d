/*
 * On process start, records the app name, version name and version code in the diagnostic journal,
 * then installs the bug-report lifecycle hooks.
 */
package ru.solrilia.chargerutility;

import android.app.Application;

import ru.solrilia.chargerutility.export.BugReportController;
import ru.solrilia.chargerutility.export.DiagnosticJournal;

public final class ChargerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticJournal.get(this).append("Запуск "
                + AppIdentity.NAME + " " + BuildConfig.VERSION_NAME
                + " (" + BuildConfig.VERSION_CODE + ")");
        BugReportController.installLifecycle(this);
    }
}
