/*
 * Keeps the charger-approval state on the device and talks to the approval server. `observe` saves
 * a reported serial under the MAC and protocol, and `identity` reads it back, while a copy is
 * posted to the server in the background. `check` runs a `DeviceApprovalPolicy` on a network
 * thread, backed by a preferences-based cache, and delivers the decision on the main thread. Every
 * server call goes through `requestBody`, which tries each origin in the order given by
 * `StorageEndpoints` and validates each reply.
 */
package ru.solrilia.chargerutility.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceApproval {
    /**
     * Cached pool of daemon threads, so blocking network calls never run on the caller's thread
     * and don't keep the process alive; the pool has no size bound.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(command -> {
        Thread thread = new Thread(command, "examplecorp-device-approval");
        thread.setDaemon(true);
        return thread;
    });

    private DeviceApproval() {}

    /// Stores the serial reported for this device and profile locally and reports it to the server.
    public static void observe(
            android.content.Context context,
            String mac,
            String buttonAddress,
            String protocol,
            String serial) {
        // The key is the MAC, a slash and the protocol, e.g. "AA:BB" and "ant_bms" give
        // "AA:BB/ant_bms". It is stored before the network report, so `identity` sees it even if
        // the report fails.
        context.getSharedPreferences("approval-identities", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(mac + "/" + protocol, serial)
                .apply();
        // The report is fire-and-forget. The validated reply is discarded, and IO or JSON failures
        // are swallowed with no retry.
        NETWORK.execute(() -> {
            try {
                requestBody(new JSONObject()
                        .put("mac", mac)
                        .put("name", buttonAddress)
                        .put("profile", protocol)
                        .put("serial", serial));
            } catch (IOException | JSONException ignored) {
            }
        });
    }

    /**
     * Returns the serial stored by `observe` for this MAC and protocol pair, or `current` when
     * none has been stored.
     */
    public static String identity(
            android.content.Context context, String mac, String protocol, String current) {
        String verified = context.getSharedPreferences(
                        "approval-identities", android.content.Context.MODE_PRIVATE)
                .getString(mac + "/" + protocol, null);
        return verified == null ? current : verified;
    }

    public static void check(
            android.content.Context context,
            String mac,
            java.util.function.Consumer<DeviceApprovalPolicy.Decision> completion) {
        // An empty protocol matches no BMS name, so this overload always goes through the server
        // and cache path.
        check(context, mac, "", completion);
    }

    public static void check(
            android.content.Context context,
            String mac,
            String bmsProtocol,
            java.util.function.Consumer<DeviceApprovalPolicy.Decision> completion) {
        // BMS protocols are answered synchronously on the caller's thread, with no network call
        // and no cache write.
        if (DeviceApprovalPolicy.isBms(bmsProtocol)) {
            completion.accept(new DeviceApprovalPolicy.Decision(
                    true, false, "Подключаем BMS…"));
            return;
        }
        // Approvals live in a separate preferences file from identities, keyed by the MAC alone.
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("approved-devices", android.content.Context.MODE_PRIVATE);
        NETWORK.execute(() -> {
            DeviceApprovalPolicy policy =
                    new DeviceApprovalPolicy(DeviceApproval::request, new DeviceApprovalPolicy.Cache() {
                        @Override
                        public boolean approved(String address) {
                            return prefs.getBoolean(address, false);
                        }

                        @Override
                        public void save(String address, boolean approved) {
                            android.content.SharedPreferences.Editor editor = prefs.edit();
                            // Only approvals are stored. A denial removes the key, so a later
                            // `getBoolean` falls back to false.
                            if (approved) editor.putBoolean(address, true);
                            else editor.remove(address);
                            // `commit` writes synchronously on the network thread, so the cache is
                            // up to date before the decision reaches the main thread.
                            editor.commit();
                        }
                    });
            // This can block for the endpoint race plus up to 2.5 s connect and read timeouts per
            // origin tried.
            DeviceApprovalPolicy.Decision decision = policy.check(mac);
            // The completion always runs on the main looper, whichever thread produced the
            // decision.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> completion.accept(decision));
        });
    }

    private static boolean request(String mac) throws IOException {
        try {
            // A missing or non-boolean `approved` field becomes an `IOException`, which the policy
            // treats as a transport failure and answers from cache.
            return requestBody(new JSONObject().put("mac", mac))
                    .getBoolean("approved");
        } catch (JSONException ex) {
            throw new IOException("Неверный ответ сервера", ex);
        }
    }

    private static JSONObject requestBody(JSONObject request) throws IOException {
        // Origins are tried in order, and the first valid reply wins. Each failure is reported to
        // `StorageEndpoints` and the loop moves on to the next origin.
        for (String origin : StorageEndpoints.shared().ordered()) {
            HttpsURLConnection connection = (HttpsURLConnection)
                    new URL(origin + "/devices/v1/check").openConnection();
            try {
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                // Redirects are not followed, so a 3xx reply fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, so non-ASCII values
                // still match the declared length.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Сервер проверки недоступен");
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] chunk = new byte[1024];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        response.write(chunk, 0, read);
                        // The size is checked after each chunk is written. A reply of exactly 8192
                        // bytes passes, while a ninth full 1024-byte chunk (9216 bytes) aborts.
                        if (response.size() > 8192) throw new IOException("Неверный ответ сервера");
                    }
                }
                JSONObject object = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
                // The reply must have schema version 1, echo the MAC that was sent, and carry
                // `approved` as a real JSON boolean. A missing MAC reads as "" and fails the
                // comparison.
                if (object.optInt("schemaVersion") != 1
                        || !request.optString("mac").equals(object.optString("mac"))
                        || !(object.opt("approved") instanceof Boolean)) {
                    throw new IOException("Неверный ответ сервера");
                }
                return object;
            } catch (IOException | JSONException ex) {
                // This also catches the status and validation `IOException`s thrown above. It
                // invalidates the cached endpoint order before the next origin is tried.
                StorageEndpoints.shared().failed(origin);
            } finally {
                connection.disconnect();
            }
        }
        // Reached only when every origin has failed or the ordered list was empty.
        throw new IOException("Нет связи с сервером проверки");
    }
}
