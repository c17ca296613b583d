/*
 * Contract for screens that supply bug-report details as JSON and build a log file asynchronously
 * through callbacks.
 */
package ru.solrilia.chargerutility.export;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public interface DiagnosticScreen {
    JSONObject bugReportDetails() throws Exception;
    void prepareBugReportLog(Consumer<File> callback, Consumer<Exception> errorCallback);
}
