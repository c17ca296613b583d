/*
 * Records app, connection, charging, setting-change and log events as JSON records in a local
 * queue and uploads them in compressed batches. Callers on any thread hand work to a single disk
 * thread, which owns the connection state, the charge history and the queue, so those fields
 * change in one order without locks. The network thread only runs uploads and hands each result
 * back to the disk thread. Each record takes its session id from the active charge, else from the
 * current connection, or from a setting change. A snapshot of an unfinished charge is kept in
 * preferences so that the next start can log it as interrupted.
 */
package ru.solrilia.chargerutility.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.BuildConfig;
import ru.solrilia.chargerutility.ChargerModel;
import ru.solrilia.chargerutility.MiniProtocol;
import ru.solrilia.chargerutility.Protocol;
import ru.solrilia.chargerutility.Telemetry;
import ru.solrilia.chargerutility.UnifiedCatalog;
import ru.solrilia.chargerutility.export.BugReportController;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticRedactor;
import ru.solrilia.chargerutility.export.DiagnosticUploadClient;

/**
 * Local diagnostic journal that is queued and uploaded in batches.
 *
 * Session rules:
 *  - setting requests and results share the change id;
 *  - charging telemetry shares the charge-session id;
 *  - idle telemetry is sampled and polling requests are aggregated per minute;
 *  - other events outside a charge share the connection id.
 */
public final class UsageRecorder {
    /**
     * Application context, so the singleton does not hold on to an activity.
     */
    private final Context context;
    private final SharedPreferences preferences;
    private final UsageQueue queue;
    /**
     * Main-thread handler that delivers sendApplicationLog results back to the UI.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread that serializes every queue write and all connection, history and
     * sampling state; it is a daemon so it does not keep the process alive.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "charger-support-disk");
        t.setDaemon(true);
        return t;
    });
    /**
     * Separate single upload thread, so slow network work never delays queue writes on the disk
     * thread.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "charger-support-upload");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set while a batch is being prepared or sent; compareAndSet in flush lets only one upload run
     * at a time.
     */
    private final AtomicBoolean uploading = new AtomicBoolean();
    private final ChargeHistory history;
    /**
     * Wall-clock time of the last poll_activity record and the count of poll log lines since then;
     * both are touched only on the disk thread.
     */
    private long lastPollSummary;
    private int polls;
    /**
     * Queue size, mirrored after each write so that status and details can read it from any
     * thread.
     */
    private volatile int pending;
    private volatile String status = "";
    /**
     * Device JSON as last bound on the caller's thread, read by event and beginChange; diskDevice
     * is the copy the disk thread attaches to connection and sampling records.
     */
    private volatile String currentDevice = "{}";
    private volatile String currentSession = "";
    private String diskDevice = "{}";
    /**
     * Id of the current connection and the upper-case MAC it belongs to; both are empty when no
     * charger is bound.
     */
    private String connection = "";
    private String connectionKey = "";
    /**
     * Metrics of the latest sample, merged into each charge_sample record that the history
     * produces.
     */
    private Map<String, Object> latestMetrics = Collections.emptyMap();
    private static UsageRecorder shared;
    /**
     * Time of the last idle telemetry record, used for the five-second sampling gap.
     */
    private long lastIdleSample;
    private volatile boolean captureLogs;
    private volatile boolean manualUpload;
    /**
     * Client of the upload in flight, kept so that disabling support can cancel it.
     */
    private volatile DiagnosticUploadClient activeUpload;

    private UsageRecorder(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("charger", Context.MODE_PRIVATE);
        queue = new UsageQueue(this.context);
        pending = queue.pending();
        // The history is driven only from disk tasks, so this callback runs on the disk thread and
        // may read latestMetrics and diskDevice directly.
        history = new ChargeHistory((type, session, data) -> {
            Map<String, Object> event = new LinkedHashMap<>(data);
            if (type.equals("charge_sample")) event.putAll(latestMetrics);
            store(type, session, event, diskDevice);
            // charge_end clears the visible session; every other history event exposes its own
            // session.
            currentSession = historySession(type, session);
            // Each non-final charge event overwrites a snapshot of the event, the charger and the
            // session id in preferences, and charge_end deletes it, so a snapshot left behind
            // means the app stopped mid-charge.
            if (type.equals("charge_end")) preferences.edit().remove("support_unfinished").apply();
            else {
                try { preferences.edit().putString("support_unfinished", new JSONObject()
                        .put("data", new JSONObject(event)).put("charger", new JSONObject(diskDevice))
                        .put("sessionId", session).toString()).apply(); } catch (JSONException ignore) { }
            }
        });
        // Startup task, queued ahead of any later disk task.
        disk.execute(() -> {
            String saved = preferences.getString("support_unfinished", "");
            // The snapshot becomes a charge_interrupted record only when support is enabled;
            // otherwise it is kept for a later start.
            if (!saved.isEmpty() && enabled(this.context)) {
                try {
                    JSONObject wrapper = new JSONObject(saved);
                    JSONObject data = wrapper.optJSONObject("data");
                    // A snapshot without a data object is used as the data itself.
                    if (data == null) data = wrapper;
                    data.put("reason", "application_interrupted");
                    store("charge_interrupted", wrapper.optString("sessionId"), jsonMap(data),
                            wrapper.optJSONObject("charger") == null ? "{}" : wrapper.getJSONObject("charger").toString());
                } catch (Exception ignore) { }
                // The snapshot is removed even when parsing failed, so a broken one is not retried
                // on every start.
                preferences.edit().remove("support_unfinished").apply();
            }
            // Records pending from an earlier run get an upload job right away.
            if (pending > 0) UsageUploadJob.schedule(this.context);
        });
    }

    /**
     * Lazily created process-wide instance; synchronized so that concurrent first calls build only
     * one.
     */
    public static synchronized UsageRecorder get(Context context) {
        if (shared == null) shared = new UsageRecorder(context);
        return shared;
    }

    /**
     * Turns on app-log capture and records an app_open event with the version and API level.
     */
    public static UsageRecorder attach(Context context) {
        UsageRecorder recorder = get(context);
        recorder.captureLogs = true;
        recorder.event("app_open", Map.of("version", BuildConfig.VERSION_NAME,
                "code", BuildConfig.VERSION_CODE, "androidApi", Build.VERSION.SDK_INT));
        return recorder;
    }

    /**
     * Support logging defaults to on until the user turns it off.
     */
    public static boolean enabled(Context context) {
        return context.getSharedPreferences("charger", Context.MODE_PRIVATE)
                .getBoolean("support_enabled", true);
    }

    /**
     * Static entry point for log lines; lines are ignored until an instance exists and attach or
     * enabling has turned capture on.
     */
    public static void applicationLog(Context context, String line) {
        UsageRecorder recorder = shared;
        if (recorder != null && recorder.captureLogs && enabled(context)) recorder.appLog(line);
    }

    private String historySession(String type, String session) {
        return type.equals("charge_end") ? "" : session;
    }

    public String installationId() { return DiagnosticUploadClient.installationId(context); }
    public String customerName() { return preferences.getString("support_customer_name", ""); }

    /**
     * Stores the trimmed name and records the change as an event.
     */
    public void customerName(String value) {
        preferences.edit().putString("support_customer_name", value.trim()).apply();
        event("customer_name_changed", Map.of("name", value.trim()));
    }

    /**
     * Enabling logs an event and tries an upload at once. Disabling stops any manual upload and
     * cancels both the running upload and the scheduled job. It then ends the charge history and
     * clears the connection state on the disk thread, so the next bind starts a new connection.
     */
    public void enabled(boolean enabled) {
        preferences.edit().putBoolean("support_enabled", enabled).apply();
        if (enabled) {
            captureLogs = true;
            event("support_enabled", Collections.emptyMap());
            flush(() -> { });
        } else {
            manualUpload = false;
            DiagnosticUploadClient upload = activeUpload;
            if (upload != null) upload.cancel();
            UsageUploadJob.cancel(context);
            disk.execute(() -> {
                history.finish("logging_disabled");
                connectionKey = ""; connection = ""; diskDevice = "{}"; currentDevice = "{}"; currentSession = "";
            });
        }
    }

    public int pending() { return pending; }

    /**
     * Status text for the UI: the enabled state, the queue size and the last upload or error
     * message, if there is one.
     */
    public String status() {
        return (enabled(context) ? "Отправка диагностики включена" : "Отправка диагностики выключена")
                + "\nВ очереди: " + pending
                + (status.isEmpty() ? "" : "\n" + status);
    }

    /**
     * Snapshot for support screens; any JSON failure yields an empty object.
     */
    public JSONObject details() {
        try {
            return new JSONObject().put("installationId", installationId())
                    .put("customerName", customerName()).put("enabled", enabled(context))
                    .put("charger", new JSONObject(currentDevice))
                    .put("sessionId", currentSession).put("pendingEvents", pending);
        } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Does nothing when support is disabled or no MAC is known; the MAC is upper-cased so the same
     * charger matches whatever case it arrives in.
     */
    public void bind(ChargerModel.Kind profile, String serial, String mac, String model) {
        if (!enabled(context)) return;
        String normalizedMac = mac == null ? "" : mac.toUpperCase(Locale.ROOT);
        if (normalizedMac.isEmpty()) return;
        try {
            String device = new JSONObject().put("serial", serial == null ? "" : serial).put("mac", normalizedMac)
                    .put("name", model == null ? "" : model).put("profile", profile.id).toString();
            // Set on the caller's thread, so events sent before the disk task runs already carry
            // the new identity.
            currentDevice = device;
            disk.execute(() -> {
                // A different MAC ends any charge and the previous connection, then opens a new
                // connection id. The same MAC with a changed serial, name or profile only records
                // an identity event under the current session.
                if (!connectionKey.equals(normalizedMac)) {
                    history.finish("charger_changed");
                    if (!connection.isEmpty()) store("connection_end", connection,
                            Map.of("reason", "charger_changed"), diskDevice);
                    connection = UUID.randomUUID().toString();
                    connectionKey = normalizedMac;
                    diskDevice = device;
                    store("connection_start", connection, Collections.emptyMap(), device);
                } else if (!device.equals(diskDevice)) {
                    diskDevice = device;
                    store("identity", session(), Collections.emptyMap(), device);
                }
            });
        } catch (JSONException e) {
            Log.e("ChargerSupport", "Identity", e);
        }
    }

    /**
     * Ends the charge and the connection on the disk thread, clears the identity, then tries an
     * upload; store still writes nothing while support is disabled.
     */
    public void disconnected(String reason) {
        disk.execute(() -> {
            history.finish(reason);
            if (!connection.isEmpty()) store("connection_end", connection, Map.of("reason", reason), diskDevice);
            connectionKey = ""; connection = ""; diskDevice = "{}"; currentDevice = "{}"; currentSession = "";
            flush(() -> { });
        });
    }

    /**
     * Parses a telemetry frame on the caller's thread and passes the numbers to the disk thread;
     * it does nothing when support is disabled or there is no telemetry.
     */
    public void sample(ChargerModel.Kind profile, byte[] settingsFrame, byte[] telemetry,
            MiniProtocol mini) {
        if (!enabled(context) || telemetry == null) return;
        long atMs = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        Map<String, Object> metrics = new LinkedHashMap<>();
        // Metric keys are the title plus the unit in brackets; NaN and infinite readings are left
        // out.
        for (Telemetry.Metric metric : Telemetry.metrics(profile)) {
            double value = metric.read(telemetry);
            if (Double.isFinite(value)) metrics.put(metric.title()
                    + (metric.unit().isEmpty() ? "" : " (" + metric.unit() + ")"), value);
        }
        double voltage = Telemetry.voltage(profile, telemetry), current = Telemetry.current(profile, telemetry);
        // For profiles in the unified catalog, power is read as a Float32 at offset 8 of the
        // frame; otherwise it is voltage times current, for example 14.4 V × 5 A = 72 W.
        double power = UnifiedCatalog.supported(profile) ? Protocol.value(telemetry, 8, "Float32") : voltage * current;
        double output = Telemetry.output(profile, telemetry);
        double charged = Double.NaN, energy = Double.NaN;
        // Session charge and energy are picked by metric title; when both the session title and
        // the plain title exist, the later one in the list wins.
        for (Telemetry.Metric metric : Telemetry.metrics(profile)) {
            if (metric.title().equals("Заряжено за сеанс") || metric.title().equals("Заряжено"))
                charged = metric.read(telemetry);
            if (metric.title().equals("Энергия за сеанс") || metric.title().equals("Энергия"))
                energy = metric.read(telemetry);
        }
        // Adds the configured charging voltage and current setpoints, read from the settings
        // frame.
        for (ChargerModel.Setting setting : ChargerModel.settings(profile)) {
            if (setting.title.equals("Напряжение зарядки") || setting.title.equals("Ток зарядки"))
                metrics.put("Задано: " + setting.title, setting.read(settingsFrame));
        }
        if (mini != null) metrics.put("Состояние", mini.status);
        // A finished, error or overheat status is passed to the history as zero output.
        boolean terminal = mini != null && (mini.status.contains("заверш")
                || mini.status.contains("Ошибка") || mini.status.contains("Перегрев"));
        double cleanOutput = terminal ? 0d : output;
        // Effectively-final copies so the lambda can capture them.
        double chargedValue = charged, energyValue = energy;
        disk.execute(() -> {
            latestMetrics = metrics;
            history.sample(atMs, elapsed, voltage, current, power, cleanOutput, chargedValue, energyValue);
            currentSession = history.session();
            // Outside a charge, telemetry is stored at most every 5 s. With lastIdleSample at 10
            // 000 ms, a sample at 13 000 is skipped and one at 15 000 is stored. During a charge
            // only the history's callback records data.
            if (!history.active() && atMs - lastIdleSample >= 5_000) {
                store("telemetry", session(), metrics, diskDevice);
                lastIdleSample = atMs;
            }
        });
    }

    /**
     * Valid only on the disk thread, which owns the history and the connection.
     */
    private String session() { return history.active() ? history.session() : connection; }

    /**
     * The device is captured now, while the session is resolved when the disk task runs.
     */
    public void event(String type, Map<String, Object> data) {
        if (!enabled(context)) return;
        String device = currentDevice;
        disk.execute(() -> store(type, session(), data, device));
    }

    /**
     * Records with an explicit session and device instead of the current ones.
     */
    public void eventFor(String type, String session, Map<String, Object> data, JSONObject device) {
        if (!enabled(context)) return;
        String serialized = device.toString();
        disk.execute(() -> store(type, session, data, serialized));
    }

    /**
     * Redaction happens before queueing, so raw lines never reach the disk thread.
     */
    private void appLog(String line) {
        String clean = DiagnosticRedactor.clean(line);
        disk.execute(() -> {
            long now = System.currentTimeMillis();
            // Live polling is counted per minute, not stored per request.
            if (clean.startsWith("BLE · ") && clean.contains(" · запрос ")) {
                polls++;
                // A summary is written only when a poll line arrives at least 60 s after the last
                // summary. The first poll after start is written at once with a count of 1,
                // because lastPollSummary starts at zero.
                if (now - lastPollSummary >= 60_000) {
                    store("poll_activity", session(), Map.of("requests", polls), diskDevice);
                    polls = 0;
                    lastPollSummary = now;
                }
            } else store("app_log", session(), Map.of("message", clean), diskDevice);
        });
    }

    /**
     * Builds one record with a fresh id and timestamp, appends it to the queue and schedules an
     * upload job. Application journals are kept even when support is disabled, since a manual send
     * produces them. A failed write only sets the status message.
     */
    private void store(String type, String session, Map<String, Object> data, String device) {
        if (!enabled(context) && !type.equals("application_journal")) return;
        try {
            JSONObject record = new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("atMs", System.currentTimeMillis())
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("appCode", BuildConfig.VERSION_CODE).put("kind", type).put("sessionId", session)
                    .put("charger", new JSONObject(device)).put("data", new JSONObject(data));
            queue.append(record);
            pending = queue.pending();
            UsageUploadJob.schedule(context);
        } catch (Exception write) {
            status = "Не удалось записать часть журнала: " + write.getClass().getSimpleName();
            Log.e("ChargerSupport", "Queue", write);
        }
    }

    /**
     * A setting whose lower-cased title mentions a password, a registration code or an access key
     * is treated as secret.
     */
    private static boolean secret(ChargerModel.Setting setting) {
        String name = setting.title.toLowerCase(Locale.ROOT);
        return name.matches(".*(парол|код регистрации|ключ доступа).*");
    }

    /**
     * Opens a setting change whose id, device and session are fixed now, so the later result
     * shares them even if the connection has changed in the meantime.
     */
    public Change beginChange(ChargerModel.Kind profile, ChargerModel.Setting setting, String before,
            String requested, String transport) {
        Change change = new Change(UUID.randomUUID().toString(), setting, secret(setting),
                requested, transport, currentDevice, currentSession);
        // Secret values are handed to the redactor and replaced by a placeholder in the record.
        if (change.secret) {
            DiagnosticRedactor.registerSecret(before);
            DiagnosticRedactor.registerSecret(requested);
        }
        Map<String, Object> data = changeData(change);
        data.put("before", change.secret ? "[скрыто]" : before);
        data.put("requested", change.secret ? "[скрыто]" : requested);
        disk.execute(() -> store("setting_requested", change.session, data, change.device));
        return change;
    }

    public void finishChange(Change change, String actual, String result) {
        // A null change is ignored.
        if (change == null) return;
        Map<String, Object> data = changeData(change);
        data.put("requested", change.secret ? "[скрыто]" : change.requested);
        data.put("actual", change.secret ? "[скрыто]" : actual);
        data.put("result", change.secret ? "[данные доступа скрыты]"
                : DiagnosticRedactor.clean(result));
        disk.execute(() -> store("setting_result", change.session, data, change.device));
    }

    /**
     * Fields shared by the request record and the result record of one change.
     */
    private static Map<String, Object> changeData(Change change) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("changeId", change.id); data.put("parameter", change.setting.title);
        data.put("unit", change.setting.unit); data.put("command", change.setting.command);
        data.put("source", change.source);
        return data;
    }

    /**
     * Handle returned by beginChange and passed back to finishChange.
     */
    public record Change(String id, ChargerModel.Setting setting, boolean secret, String requested,
            String source, String device, String session) { }

    /**
     * The frame is prefixed with TX and run through the redactor before it is queued.
     */
    public void command(String action, String frame, String phase) {
        event("command", Map.of("action", action, "command", DiagnosticRedactor.clean("TX " + frame),
                "phase", phase));
    }

    /**
     * Marks a manual upload so it goes out even with support disabled. It exports the journal,
     * splits it into parts, queues them and then starts an upload. On the success path the result
     * message is posted to the main thread; the export-failure callback calls it directly.
     */
    public void sendApplicationLog(String stateSnapshot, Consumer<String> result) {
        manualUpload = true;
        DiagnosticJournal.get(context).export(stateSnapshot, file -> disk.execute(() -> {
            try {
                String snapshotId = UUID.randomUUID().toString();
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                int maxChunk = 16_000;
                // Ceiling division: a 40 000-character journal gives 3 parts of 16 000, 16 000 and
                // 8 000 characters, all sharing one snapshotId.
                int parts = (text.length() + maxChunk - 1) / maxChunk;
                for (int index = 0; index < parts; index++) {
                    int start = index * maxChunk, end = Math.min(text.length(), start + maxChunk);
                    store("application_journal", session(), Map.of(
                            "snapshotId", snapshotId, "part", index + 1, "parts", parts,
                            "text", text.substring(start, end)), diskDevice);
                }
                main.post(() -> result.accept("Журнал добавлен в отправку. "
                        + pending + " событий в очереди."));
                flush(() -> { });
            } catch (Exception e) {
                manualUpload = false;
                main.post(() -> result.accept("Не удалось подготовить журнал: " + e.getMessage()));
            } finally {
                // The exported file is deleted whether or not queueing succeeded.
                file.delete();
            }
        }), e -> {
            manualUpload = false;
            result.accept("Не удалось подготовить журнал: " + e.getMessage());
        });
    }

    /**
     * Uploads one batch and, after a successful send with records still left, chains another
     * flush. In each path shown, done runs once.
     */
    public void flush(Runnable done) {
        // Skips the upload, but still calls done, when support is disabled without a manual
        // request or when another upload is already running.
        if ((!enabled(context) && !manualUpload) || !uploading.compareAndSet(false, true)) {
            done.run();
            return;
        }
        disk.execute(() -> {
            try {
                UsageQueue.Batch batch = queue.prepare(installationId(), customerName(),
                        BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
                // An empty queue ends the manual upload and releases the flag.
                if (batch == null) {
                    manualUpload = false;
                    uploading.set(false);
                    done.run();
                    return;
                }
                // The packed batch is written to a cache file, named by batch id, for the upload
                // client.
                File file = new File(context.getCacheDir(), "support-" + batch.id() + ".gz");
                Files.write(file.toPath(), batch.packed());
                network.execute(() -> {
                    boolean uploaded = false;
                    try (DiagnosticUploadClient client = new DiagnosticUploadClient()) {
                        activeUpload = client;
                        // If support was turned off in the meantime, the client is cancelled
                        // before sending.
                        if (!enabled(context) && !manualUpload) client.cancel();
                        client.prepareEvents(file, batch.metadata());
                        client.upload(BugReportController.credential(context), (sent, total) -> { });
                        uploaded = true;
                    } catch (Exception offline) {
                        manualUpload = false;
                        status = "Ожидаем интернет или сервер. Журнал сохранён.";
                    } finally {
                        activeUpload = null;
                    }
                    boolean sent = uploaded;
                    // Results go back to the disk thread, so acknowledging and counting stay in
                    // order with other queue writes.
                    disk.execute(() -> {
                        if (sent) {
                            queue.acknowledge(batch);
                            status = "Последняя отправка: " + java.time.Instant.now();
                        }
                        pending = queue.pending();
                        if (pending == 0) manualUpload = false;
                        uploading.set(false);
                        done.run();
                        // Remaining records keep a scheduled job, and only a successful send
                        // continues at once, so a failing network does not loop.
                        if (pending > 0) {
                            UsageUploadJob.schedule(context);
                            if (sent) flush(() -> { });
                        }
                    });
                });
            } catch (Exception prepare) {
                uploading.set(false);
                status = "Журнал сохранён; повторим отправку позже.";
                done.run();
                UsageUploadJob.schedule(context);
            }
        });
    }

    /**
     * Shallow copy of the top-level keys; nested objects stay as JSONObject values.
     */
    private static Map<String, Object> jsonMap(JSONObject object) {
        Map<String, Object> data = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, object.opt(key));
        }
        return data;
    }

}
