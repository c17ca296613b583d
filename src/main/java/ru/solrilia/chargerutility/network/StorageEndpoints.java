/*
 * Picks the order in which approval and storage requests try the two configured origins. A fixed
 * route returns its validated list unchanged. Otherwise `ordered` races a health probe against
 * each origin for up to 1.5 s, puts the first healthy one first, and reuses that order for 5 s.
 * `failed` expires that reuse, so the next call races again.
 */
package ru.solrilia.chargerutility.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/// Orders the storage origins: either a fixed route, or the winner of a bounded
/// health-probe race first. The race result is cached briefly.
public final class StorageEndpoints {
    /**
     * Both origins can be overridden through system properties.
     */
    public static final String PRIMARY = System.getProperty("chargerutility.storage.primary", "https://203.0.113.10:9443");
    public static final String RUSSIA = System.getProperty("chargerutility.storage.russia", "https://10.0.5.49:9443");

    public interface Probe {
        boolean healthy(String origin) throws Exception;
    }

    /**
     * This default order is what `ordered` returns until some race produces a winner.
     */
    private static final List<String> SERVERS =
            Collections.unmodifiableList(Arrays.asList(PRIMARY, RUSSIA));
    private static final ExecutorService PROBES = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "examplecorp-storage-probe");
        thread.setDaemon(true);
        return thread;
    });
    private static final StorageEndpoints SHARED =
            new StorageEndpoints(StorageEndpoints::probe);

    private final List<String> fixed;
    private final Probe probe;
    /**
     * `cached` and `until` are volatile so threads see each other's updates. The two are written
     * separately, not as one atomic step.
     */
    private volatile List<String> cached = SERVERS;
    /**
     * A `System.nanoTime` deadline; the cached order is reused while the clock is below it.
     */
    private volatile long until;

    /**
     * The fixed-route instance copies its origins and has no probe. `ordered` checks `fixed`
     * first, so the null probe is never called.
     */
    private StorageEndpoints(List<String> fixed) {
        this.fixed = Collections.unmodifiableList(new ArrayList<>(fixed));
        this.probe = null;
    }

    public StorageEndpoints(Probe probe) {
        this.probe = Objects.requireNonNull(probe);
        this.fixed = null;
    }

    public static StorageEndpoints shared() {
        return SHARED;
    }

    public static StorageEndpoints fixed(String... origins) {
        // One or two origins are accepted, each of which must be a configured server. Duplicates
        // are not rejected, so `fixed(PRIMARY, PRIMARY)` passes.
        if (origins.length == 0 || origins.length > SERVERS.size()) {
            throw new IllegalArgumentException("Storage route required");
        }
        for (String origin : origins) {
            if (!SERVERS.contains(origin)) {
                throw new IllegalArgumentException("Unknown storage origin");
            }
        }
        return new StorageEndpoints(Arrays.asList(origins));
    }

    public List<String> ordered() {
        if (fixed != null) return fixed;
        if (System.nanoTime() < until) return cached;

        // Both probes run concurrently, and the completion service hands back whichever finishes
        // first.
        ExecutorCompletionService<String> race = new ExecutorCompletionService<>(PROBES);
        List<Future<String>> tasks = new ArrayList<>();
        for (String origin : SERVERS) {
            tasks.add(race.submit(() -> probe.healthy(origin) ? origin : null));
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500);
        try {
            for (int index = 0; index < SERVERS.size(); index++) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // A probe that answers unhealthy yields null, and the loop keeps waiting for the
                // other one within the same deadline.
                Future<String> completed = race.poll(remaining, TimeUnit.NANOSECONDS);
                if (completed == null) break;
                try {
                    String winner = completed.get();
                    if (winner != null) {
                        // The winner goes first and the other server second, e.g. a healthy RUSSIA
                        // reply first gives [RUSSIA, PRIMARY].
                        cached = Collections.unmodifiableList(Arrays.asList(
                                winner, winner.equals(PRIMARY) ? RUSSIA : PRIMARY));
                        until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                        // When no winner arrives in time, `cached` and `until` stay as they were,
                        // so the previous order is returned, even if it has expired.
                        break;
                    }
                } catch (ExecutionException ignored) {
                    // A failed candidate simply loses this race.
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, which was cleared when `poll` threw.
            Thread.currentThread().interrupt();
        } finally {
            // `cancel(true)` interrupts probes still running. On already-finished futures it does
            // nothing.
            for (Future<String> task : tasks) task.cancel(true);
        }
        return cached;
    }

    /**
     * Ignores which origin failed. It only zeroes the expiry, so the next `ordered` call runs a
     * fresh race.
     */
    public void failed(String origin) {
        until = 0;
    }

    /**
     * Healthy means status 200 plus a JSON body with schema version 1 and status "ok", read within
     * 1 s timeouts. Connection and parse errors propagate and count as a lost race.
     */
    private static boolean probe(String origin) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(origin + "/storage/v1/ping").openConnection();
        try {
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store");
            if (connection.getResponseCode() != 200) return false;

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[256];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the body can never exceed 2048 bytes. E.g. 1900
                    // bytes held plus 256 read gives 2156 and counts as unhealthy.
                    if (response.size() + read > 2048) return false;
                    response.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(
                    response.toString(StandardCharsets.UTF_8.name()));
            return object.optInt("schemaVersion") == 1
                    && "ok".equals(object.optString("status"));
        } finally {
            connection.disconnect();
        }
    }
}
