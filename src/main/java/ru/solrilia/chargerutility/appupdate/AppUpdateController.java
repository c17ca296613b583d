/*
 * Runs the update state machine from one process-wide instance. check and download post their work
 * to a single background thread, and each result goes through emit, which stores the new State at
 * once and replays it to listeners on the main thread. A check that finds nothing newer clears the
 * install request and old cached APKs. A failed check falls back to a download recorded in
 * ready.json. requestedInstall, together with a code kept in SharedPreferences, decides when
 * takeInstallRequest lets an install proceed.
 */
package ru.solrilia.chargerutility.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import ru.solrilia.chargerutility.BuildConfig;
import ru.solrilia.chargerutility.export.DiagnosticJournal;

/** One process-wide APK update controller. */
public final class AppUpdateController {
    public enum Phase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, ERROR }

    /**
     * Immutable snapshot, where received counts downloaded bytes and error holds the exception
     * text or an empty string.
     */
    public static final class State {
        public final Phase phase;
        public final AppUpdateRelease release;
        public final long received;
        public final String error;

        State(Phase phase, AppUpdateRelease release, long received, String error) {
            this.phase = phase; this.release = release; this.received = received; this.error = error;
        }

        /**
         * Uses long arithmetic and clamps at 100: 5000000 of 20000000 bytes gives 25.
         */
        public int percent() { return release == null ? 0 : (int) Math.min(100, received * 100 / release.size); }
    }

    private static final String PREFERENCES = "app_update";
    private static final String PENDING_PERMISSION = "installPermission";
    private static final long CHECK_INTERVAL_MILLIS = 60_000;
    /** Version code of the installed build. */
    private static final int INSTALLED_VERSION_CODE = BuildConfig.VERSION_CODE;
    private static AppUpdateController shared;

    private final Context context;
    private final AppUpdateClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs checks and downloads one after another, so their client calls do not
     * run concurrently.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "acme-app-update");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArrayList<Consumer<State>> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = new State(Phase.IDLE, null, 0, "");
    private volatile boolean cancelled;
    private long lastCheck;
    private int requestedInstall;

    /**
     * Creates the shared instance on first use, with the RUSSIA origin tried before PRIMARY.
     */
    public static synchronized AppUpdateController get(Context context) {
        if (shared == null)
            shared = new AppUpdateController(context, new AppUpdateClient(
                    AppDownloadEndpoints.fixed(
                            AppDownloadEndpoints.RUSSIA, AppDownloadEndpoints.PRIMARY),
                    new AppUpdateArchiveVerifier(context)));
        return shared;
    }

    public AppUpdateController(Context context, AppUpdateClient client) {
        this.context = context.getApplicationContext();
        this.client = client;
    }

    public State state() { return state; }

    /**
     * Delivers the current state synchronously on the caller's thread and later states on the main
     * thread. Closing the returned handle unregisters the listener.
     */
    public AutoCloseable listen(Consumer<State> listener) {
        listeners.add(listener);
        listener.accept(state);
        return () -> listeners.remove(listener);
    }

    public void check(boolean manual) {
        if (state.phase == Phase.CHECKING || state.phase == Phase.DOWNLOADING) return;
        long now = SystemClock.elapsedRealtime();
        // A lastCheck of 0 means no check has run yet. Example: an automatic call 30000 ms after
        // the last check returns early, while one at 60000 ms runs; manual calls skip this test.
        if (!manual && lastCheck != 0 && now - lastCheck < CHECK_INTERVAL_MILLIS) return;
        lastCheck = now;
        State previous = state;
        // Keeps the previous release and progress while checking, so a failed check can still
        // report the release that was known.
        emit(new State(Phase.CHECKING, previous.release, previous.received, ""));
        io.execute(() -> {
            try {
                AppUpdateRelease release = client.latest(context.getPackageName(),
                        INSTALLED_VERSION_CODE, Build.VERSION.SDK_INT);
                if (release == null) {
                    // Nothing newer exists, so any armed install is cleared, along with cached
                    // APKs for the installed or older versions.
                    requestInstall(0);
                    clearInstalledCache();
                    emit(new State(Phase.UP_TO_DATE, null, 0, ""));
                } else {
                    boolean ready = client.cached(directory(), release);
                    emit(new State(ready ? Phase.READY : Phase.AVAILABLE, release,
                            ready ? release.size : 0, ""));
                    log("Доступна " + release.versionName + " · code" + release.versionCode
                            + " · charger");
                }
            } catch (IOException | RuntimeException error) {
                AppUpdateRelease ready = restoreReady();
                if (ready != null) emit(new State(Phase.READY, ready, ready.size, ""));
                else emit(new State(Phase.ERROR, previous.release, 0, error.toString()));
                log("Не удалось проверить обновление: " + error);
            }
        });
    }

    public void download() {
        AppUpdateRelease release = state.release;
        if (release == null || state.phase == Phase.CHECKING || state.phase == Phase.DOWNLOADING) return;
        cancelled = false;
        // The install request is armed before the download starts and cleared again if it is
        // cancelled or fails.
        requestInstall(release.versionCode);
        emit(new State(Phase.DOWNLOADING, release, 0, ""));
        io.execute(() -> {
            try {
                // The array lets the progress lambda remember the last percent. Emitting only when
                // the whole percent changes limits a download to at most 101 updates.
                final int[] lastPercent = {-1};
                File file = client.download(directory(), release, received -> {
                    int percent = (int) Math.min(100, received * 100 / release.size);
                    if (percent == lastPercent[0]) return;
                    lastPercent[0] = percent;
                    emit(new State(Phase.DOWNLOADING, release, received, ""));
                }, () -> cancelled);
                // Records the verified release in ready.json, written under a temporary name first
                // and then moved over, so restoreReady can find it after a failed check.
                File marker = new File(directory(), "ready.json");
                File temporary = new File(directory(), "ready.tmp");
                Files.write(temporary.toPath(), release.toJson().getBytes(StandardCharsets.UTF_8));
                Files.move(temporary.toPath(), marker.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log("APK проверен" + " · code" + release.versionCode
                        + " · " + file.length() + " байт · SHA-256 " + release.sha256);
                emit(new State(Phase.READY, release, release.size, ""));
            } catch (AppUpdateClient.Cancelled cancellation) {
                requestInstall(0);
                emit(new State(Phase.AVAILABLE, release, 0, ""));
                log("Загрузка APK отменена");
            } catch (IOException | RuntimeException error) {
                requestInstall(0);
                emit(new State(Phase.ERROR, release, 0, error.toString()));
                log("Не удалось скачать APK: " + error);
            }
        });
    }

    /**
     * Only sets a flag; the worker notices it at the client's next cancellation poll and then
     * reports AVAILABLE.
     */
    public void cancelDownload() { cancelled = true; requestInstall(0); }

    public synchronized void requestInstall(int versionCode) { requestedInstall = versionCode; }

    /**
     * Succeeds once per armed request: the code must match and be non-zero, and a success disarms
     * it, so a repeated call returns false.
     */
    public synchronized boolean takeInstallRequest(int versionCode) {
        if (requestedInstall != versionCode || versionCode == 0) return false;
        requestedInstall = 0;
        return true;
    }

    /**
     * Persists the code in SharedPreferences, where, unlike requestedInstall, it survives a
     * restart of the process.
     */
    public void waitForPermission(int versionCode) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(PENDING_PERMISSION, versionCode).apply();
    }

    /**
     * Consumes the stored code once. The install is armed again only if permission was granted and
     * the code is still newer than the installed build.
     */
    public void permissionReturned(boolean granted) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int version = preferences.getInt(PENDING_PERMISSION, 0);
        if (version == 0) return;
        preferences.edit().remove(PENDING_PERMISSION).apply();
        if (granted && version > INSTALLED_VERSION_CODE) requestInstall(version);
    }

    public File readyFile() {
        return state.phase == Phase.READY && state.release != null
                ? new File(directory(), state.release.cacheName()) : null;
    }

    private File directory() { return AppUpdateContentProvider.directory(context); }

    /**
     * Uses the marker only if it fits the feed size cap, names a newer version this device's SDK
     * supports, and its cached file still passes full verification. Any error yields null.
     */
    private AppUpdateRelease restoreReady() {
        try {
            File marker = new File(directory(), "ready.json");
            if (!marker.isFile() || marker.length() > AppUpdateClient.MAX_FEED_BYTES) return null;
            AppUpdateRelease release = AppUpdateRelease.parse(new String(
                    Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8), context.getPackageName());
            return release.versionCode > INSTALLED_VERSION_CODE
                    && release.minSdk <= Build.VERSION.SDK_INT
                    && client.cached(directory(), release) ? release : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private void clearInstalledCache() {
        File[] files = directory().listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // The regex admits only positive decimal codes without leading zeros. The slice drops
            // the prefix and the four-character suffix, so update-42.apk yields 42. A code too
            // large for int raises NumberFormatException, and that file is left alone.
            if (!name.matches("update-[1-9][0-9]*\\.apk")) continue;
            try {
                int version = Integer.parseInt(name.substring("update-".length(), name.length() - 4));
                if (version <= INSTALLED_VERSION_CODE) Files.deleteIfExists(file.toPath());
            } catch (IOException | NumberFormatException ignored) {
            }
        }
    }

    /**
     * The state field changes at once on the calling thread, while listeners get the value
     * captured here on the main thread, in posting order.
     */
    private void emit(State value) {
        state = value;
        main.post(() -> {
            for (Consumer<State> listener : listeners) listener.accept(value);
        });
    }

    private void log(String message) {
        DiagnosticJournal.get(context).append("[APP UPDATE] " + message);
    }
}
