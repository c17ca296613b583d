/*
 * Packs a bug-report archive into a size-checked gzip with SHA-256 metadata (or takes ready event
 * data through prepareEvents), then POSTs it to each storage endpoint in turn until one returns a
 * matching receipt. One of the two prepare methods must run before upload, which refuses to start
 * while metadata or packed is null. Each endpoint attempt runs on the shared NETWORK pool while
 * the caller thread polls it, so cancel() and the idle timeout act from outside the blocking I/O.
 * Retryable failures move on to the next endpoint and Rejected ones end the upload; close()
 * cancels and deletes the packed file only when it is temporary.
 */
package ru.solrilia.chargerutility.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.solrilia.chargerutility.network.StorageEndpoints;

public final class DiagnosticUploadClient implements AutoCloseable {
    /**
     * Both limits are checked in prepareBugReport: MAX_RAW (1,073,741,824 bytes) against
     * uncompressed bytes read, MAX_PACKED (134,217,728 bytes) against the gzip temp file.
     */
    static final long MAX_RAW = 1024L * 1024 * 1024;
    static final long MAX_PACKED = 128L * 1024 * 1024;

    /**
     * Called on a network thread after each written chunk with the running byte count and
     * packed.length().
     */
    public interface Progress { void update(long sent, long total); }
    /**
     * Seam for opening connections; the public constructor casts url.openConnection() to
     * HttpsURLConnection.
     */
    interface Connections { HttpsURLConnection open(URL url) throws IOException; }

    private final Connections connections;
    private final StorageEndpoints endpoints;
    private final long idleTimeoutMs;
    /**
     * Never reset once set, so after cancel() every later checkCancelled throws and the instance
     * cannot upload again.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The attempt in flight, kept so cancel() on another thread can reach its future and
     * connection.
     */
    private volatile Attempt active;
    private Consumer<String> stages = stage -> { };
    /**
     * Deleted by close() only while packedTemporary is true; prepareBugReport sets it false and
     * prepareEvents sets it true.
     */
    private File packed;
    private boolean packedTemporary = true;
    /**
     * Non-null means prepared: prepareBugReport then returns at once, and upload requires it.
     */
    private JSONObject metadata;
    /**
     * Daemon threads run both upload bodies and connection disconnects, so neither keeps the
     * process alive.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "charger-report-network");
        thread.setDaemon(true); return thread;
    });

    public DiagnosticUploadClient() {
        this(url -> (HttpsURLConnection) url.openConnection(),
                StorageEndpoints.shared());
    }

    DiagnosticUploadClient(Connections connections) { this(connections,
            StorageEndpoints.fixed(StorageEndpoints.PRIMARY)); }

    DiagnosticUploadClient(Connections connections, StorageEndpoints endpoints) {
        this(connections, endpoints, 15_000L);
    }

    DiagnosticUploadClient(Connections connections, StorageEndpoints endpoints,
                           long idleTimeoutMs) {
        this.connections = connections;
        this.endpoints = endpoints;
        this.idleTimeoutMs = idleTimeoutMs;
    }

    void stages(Consumer<String> stages) { this.stages = stages; }

    /**
     * Static synchronization makes concurrent first calls in this process create and store a
     * single UUID; commit() is synchronous, so a failed write throws instead of returning an
     * unsaved ID.
     */
    public static synchronized String installationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("diagnostic-upload", Context.MODE_PRIVATE);
        String id = prefs.getString("installation-id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString("installation-id", id).commit())
                throw new IllegalStateException("Не удалось сохранить ID телефона");
        }
        return id;
    }

    public void prepareBugReport(Context context, BugReportStore.Report report) throws Exception {
        if (metadata != null) return;
        checkCancelled();
        // The packed file belongs to the report and is reused by later runs, so close() must not
        // delete it.
        packedTemporary = false;
        packed = report.packed();
        // Reuse branch: when both the saved upload metadata and the packed file exist,
        // recompression and rehashing are skipped.
        if (report.uploadMetadata().isFile() && packed.isFile()) {
            String text = new String(Files.readAllBytes(report.uploadMetadata().toPath()),
                    StandardCharsets.UTF_8);
            metadata = new JSONObject(text);
            return;
        }
        File original = report.archive();
        if (!original.isFile()) throw new IOException("Багрепорт не подготовлен");
        stages.accept("Подготавливаем вложения…");
        // Compressing into a temp file and moving it afterwards means packed never holds a partial
        // gzip.
        File tmp = new File(report.directory, "upload.gz.tmp");
        MessageDigest raw = MessageDigest.getInstance("SHA-256");
        long bytes = 0;
        try (InputStream in = new FileInputStream(original);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp)) {{ def.setLevel(Deflater.BEST_SPEED); }}) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                checkCancelled();
                bytes += read;
                // Counted before writing, so an archive of exactly 1 GiB passes and one byte more
                // throws.
                if (bytes > MAX_RAW) throw new IOException("Багрепорт больше 1 ГБ");
                raw.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }
        // An empty archive or a gzip over 128 MiB is refused before anything replaces packed.
        if (bytes == 0 || tmp.length() > MAX_PACKED)
            throw new IOException("Не удалось подготовить багрепорт для отправки");
        Files.move(tmp.toPath(), packed.toPath(), StandardCopyOption.REPLACE_EXISTING);

        JSONObject local = report.metadata();
        checkCancelled();
        // Blank device fields become "unknown"; packedSha256 is read back from the moved file, so
        // it matches the bytes that upload sends.
        metadata = new JSONObject()
                .put("schema", 1)
                .put("uploadId", report.id)
                .put("installationId", local.getString("installationId"))
                .put("manufacturer", text(local.optString("manufacturer")))
                .put("phoneModel", text(local.optString("phoneModel")))
                .put("androidVersion", text(local.optString("androidVersion")))
                .put("appVersion", text(local.optString("appVersion")))
                .put("appCode", local.getInt("appCode"))
                .put("kind", "bug_report")
                .put("fileName", original.getName())
                .put("rawBytes", bytes)
                .put("rawSha256", hex(raw.digest()))
                .put("packedSha256", hashChecked(packed));
        // Saving the metadata sends the next prepareBugReport for this report down the reuse
        // branch.
        BugReportStore.atomicJson(report.uploadMetadata(), metadata);
    }

    /**
     * Endpoints are tried in ordered() sequence; a Rejected error is not caught here and ends the
     * loop, while a Retryable one is reported through failed() and the next endpoint is tried.
     * With no endpoints a generic IOException is thrown, otherwise the last Retryable.
     */
    public JSONObject upload(String token, Progress progress) throws Exception {
        if (metadata == null || packed == null)
            throw new IllegalStateException("Журнал не подготовлен");
        stages.accept("Подключаемся к серверу…");
        IOException last = null;
        for (String endpoint : endpoints.ordered()) {
            checkCancelled();
            try {
                return uploadAt(endpoint, token, progress);
            } catch (Retryable e) {
                checkCancelled();
                endpoints.failed(endpoint);
                last = e;
            }
        }
        throw last == null
                ? new IOException("Хранилища недоступны; можно повторить отправку")
                : last;
    }

    /**
     * Caller-supplied file and metadata; marking it temporary makes close() delete the file.
     */
    public void prepareEvents(File packed, JSONObject metadata) {
        this.packed = packed; this.metadata = metadata; packedTemporary = true;
    }

    /**
     * Polls the future every 100 ms so cancellation and idleness are seen without waiting on the
     * network. Idle time runs from the last touch(): with the default 15,000 ms, a body stalled
     * for 15 s cancels the attempt and throws Retryable, so upload moves to the next endpoint.
     */
    private JSONObject uploadAt(String endpoint, String token, Progress progress) throws Exception {
        Attempt attempt = new Attempt();
        active = attempt;
        attempt.future = NETWORK.submit(() ->
                uploadNetwork(endpoint, token, progress, attempt));
        try {
            while (true) {
                checkCancelled();
                try {
                    return attempt.future.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException pending) {
                    long elapsed = TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - attempt.progressAt.get());
                    if (elapsed >= idleTimeoutMs) {
                        attempt.cancel();
                        throw new Retryable("Сервер не отвечает. Отчёт сохранён; " +
                                "повторите отправку.");
                    }
                } catch (CancellationException e) {
                    throw new IOException("Отправка отменена");
                } catch (ExecutionException e) {
                    // Rejected passes through unchanged; any other IOException, Retryable
                    // included, becomes Retryable so the next endpoint is tried.
                    Throwable cause = e.getCause();
                    if (cause instanceof Rejected) throw (Rejected) cause;
                    if (cause instanceof IOException) throw new Retryable((IOException) cause);
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw new IOException("Не удалось отправить отчёт", cause);
                }
            }
        } finally {
            // The identity check keeps a newer attempt registered by another call from being
            // cleared.
            if (active == attempt) active = null;
            if (!attempt.future.isDone()) attempt.cancel();
        }
    }

    private JSONObject uploadNetwork(String endpoint, String token, Progress progress,
                                     Attempt attempt) throws Exception {
        HttpsURLConnection connection;
        try { connection = connections.open(new URL(endpoint + "/diagnostics/v1/retail/uploads"));
        } catch (IOException e) { throw new Retryable(e); }
        // Publishing the connection before reading the flag means a concurrent cancel either sees
        // it and disconnects it, or is seen here.
        attempt.connection = connection;
        if (attempt.cancelled) {
            attempt.disconnect();
            throw new IOException("Отправка отменена");
        }
        try {
            // With redirects off, a 3xx response is not followed and ends up Rejected by the
            // status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            // Fixed-length streaming sends the body as written instead of buffering the whole file
            // in memory.
            connection.setFixedLengthStreamingMode(packed.length());
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/gzip");
            // NO_WRAP keeps the Base64 of the UTF-8 metadata JSON on one header line.
            connection.setRequestProperty("X-4Future-Metadata",
                    Base64.encodeToString(metadata.toString().getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP));
            try (InputStream in = new FileInputStream(packed);
                 OutputStream out = connection.getOutputStream()) {
                // Checks before and after each write let cancellation stop the body between 64 KiB
                // chunks; touch() restarts the idle clock.
                checkAttempt(attempt);
                attempt.touch(); stages.accept("Отправляем вложения…");
                byte[] buffer = new byte[64 * 1024];
                long sent = 0; int read;
                while ((read = in.read(buffer)) != -1) {
                    checkAttempt(attempt);
                    out.write(buffer, 0, read);
                    checkAttempt(attempt);
                    attempt.touch();
                    progress.update(sent += read, packed.length());
                }
            }
            checkAttempt(attempt);
            stages.accept("Ждём подтверждения сервера…"); attempt.touch();
            // 401 and any other code than 200 or 201 are Rejected, 500 and above are Retryable.
            int code = connection.getResponseCode();
            if (code == 401)
                throw new Rejected("Не удалось подтвердить отправку багрепорта. " +
                        "Повторите отправку");
            if (code >= 500) throw new Retryable("Хранилище временно недоступно");
            if (code != 200 && code != 201) throw new Rejected("Сервер не подтвердил выгрузку (" +
                    code + "). Можно повторить отправку");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    checkAttempt(attempt); attempt.touch();
                    // Caps the receipt at 32 KiB; a larger body is Rejected rather than read on.
                    if (response.size() + read > 32 * 1024)
                        throw new Rejected("Неверная квитанция сервера");
                    response.write(buffer, 0, read);
                }
            }
            JSONObject receipt = new JSONObject(response.toString("UTF-8"));
            // The receipt must echo the identity and sizes of the uploaded file.
            for (String field : new String[]{"uploadId", "installationId", "kind",
                    "fileName", "rawSha256", "packedSha256"}) {
                // A field missing from the receipt reads as "" and so counts as a mismatch.
                if (!metadata.getString(field).equals(receipt.optString(field)))
                    throw new Rejected("Квитанция относится к другому файлу");
            }
            // optLong gives 0 for an absent field, so a receipt without sizes fails unless the
            // metadata size is also 0.
            if (!"STORED".equals(receipt.optString("status")) ||
                    receipt.optLong("rawBytes") != metadata.getLong("rawBytes") ||
                    receipt.optLong("packedBytes") != packed.length())
                throw new Rejected("Размер выгрузки не подтверждён");
            return receipt;
        } catch (IOException e) {
            if (e instanceof Rejected) throw e;
            throw new Retryable(e);
        } finally { attempt.disconnect(); }
    }

    /**
     * Empty string until one of the prepare methods has set metadata.
     */
    public String uploadId() { return metadata == null ? "" : metadata.optString("uploadId"); }
    private static String text(String value) { return value == null || value.trim().isEmpty() ? "unknown" : value.trim(); }
    /**
     * Also honours interruption, which future.cancel(true) delivers to the network thread.
     */
    void checkCancelled() throws IOException {
        if (cancelled.get() || Thread.currentThread().isInterrupted())
            throw new IOException("Отправка отменена");
    }

    private void checkAttempt(Attempt attempt) throws IOException {
        checkCancelled();
        if (attempt.cancelled) throw new IOException("Отправка отменена");
    }

    /**
     * Sets the sticky flag first, then stops the attempt in flight, if any.
     */
    public void cancel() {
        cancelled.set(true); Attempt current = active;
        if (current != null) current.cancel();
    }

    @Override public void close() {
        cancel();
        if (packed != null && packedTemporary) packed.delete();
    }

    /**
     * Same digest as hashChecked but without cancellation checks between chunks.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private String hashChecked(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                checkCancelled();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Uppercase two-digit hex per byte; masking with 0xff stops sign extension, so byte -1 becomes
     * "FF" rather than a longer value.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }

    /**
     * Per-endpoint state shared between the polling caller thread and the network thread.
     */
    private static final class Attempt {
        volatile HttpsURLConnection connection;
        volatile Future<JSONObject> future;
        /**
         * Starts at construction, so the idle clock runs from submission even before the first
         * byte is sent.
         */
        final AtomicLong progressAt = new AtomicLong(System.nanoTime());
        volatile boolean cancelled;
        void touch() { progressAt.set(System.nanoTime()); }
        void disconnect() {
            HttpsURLConnection current = connection;
            // Disconnecting on the pool keeps cancel() from blocking the caller thread.
            if (current != null) NETWORK.execute(current::disconnect);
        }
        void cancel() { cancelled = true; Future<JSONObject> current = future;
            if (current != null) current.cancel(true); disconnect(); }
    }

    /**
     * Retryable sends upload to the next endpoint; Rejected ends the upload with no further
     * endpoints tried.
     */
    private static final class Retryable extends IOException {
        Retryable(IOException cause) { super(cause); }
        Retryable(String message) { super(message); }
    }

    private static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }
}
