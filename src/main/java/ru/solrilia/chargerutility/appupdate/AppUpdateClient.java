/*
 * Fetches the release feed and the APK through a pluggable Transport, trying each origin in order
 * until one succeeds. latest reads and parses the feed under a size cap. download streams the APK
 * into a pending file, and verify checks size and SHA-256 before handing it to the
 * ArchiveVerifier. Only then is the file renamed to its cache name. cached reuses verify, so an
 * earlier download is accepted only while it still passes every check.
 */
package ru.solrilia.chargerutility.appupdate;

import android.util.Log;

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
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Network and authenticity boundary of the APK update flow. */
public final class AppUpdateClient {
    /**
     * Feed bodies are capped at 262144 bytes, and AppUpdateController applies the same cap to the
     * ready marker it reads back.
     */
    static final long MAX_FEED_BYTES = 256 * 1024;
    private static final String TAG = "AcmeAppUpdate";

    private final AppDownloadEndpoints endpoints;
    private final Transport transport;
    private final ArchiveVerifier verifier;

    public AppUpdateClient(AppDownloadEndpoints endpoints, ArchiveVerifier verifier) {
        this(endpoints, AppUpdateClient::https, verifier);
    }

    public AppUpdateClient(AppDownloadEndpoints endpoints, Transport transport, ArchiveVerifier verifier) {
        this.endpoints = endpoints;
        this.transport = transport;
        this.verifier = verifier;
    }

    /**
     * Returns null when the feed's version is not newer than installedVersionCode, and the release
     * otherwise. An IOException at any step moves on to the next origin, including a bad status,
     * an oversized body or a minSdk above deviceSdk. If every origin fails, the last error is
     * thrown.
     */
    public AppUpdateRelease latest(String applicationId, int installedVersionCode, int deviceSdk)
            throws IOException {
        IOException last = null;
        for (String origin : endpoints.ordered()) {
            try (Response response = transport.open(origin + AppUpdateRelease.FEED_PATH)) {
                if (response.status() != 200)
                    throw new IOException("APK feed HTTP " + response.status());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = response.body()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before writing: with 260000 bytes held and a 4096-byte read,
                        // 264096 exceeds the cap and the feed is rejected.
                        if (output.size() + count > MAX_FEED_BYTES)
                            throw new IOException("APK feed is too large");
                        output.write(buffer, 0, count);
                    }
                }
                AppUpdateRelease release = AppUpdateRelease.parse(
                        output.toString(StandardCharsets.UTF_8.name()), applicationId);
                // A release that is not newer ends the search at once, so later origins are not
                // asked.
                if (release.versionCode <= installedVersionCode) return null;
                if (release.minSdk > deviceSdk)
                    throw new IOException("APK requires Android API " + release.minSdk);
                return release;
            } catch (IOException error) {
                last = error;
                endpoints.failed(origin);
            }
        }
        throw last != null ? last : new IOException("APK update servers unavailable");
    }

    public boolean cached(File directory, AppUpdateRelease release) {
        File file = new File(directory, release.cacheName());
        try {
            verify(file, release);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Returns the cached file without network access when it already verifies. Otherwise each
     * origin in turn streams into pending-<versionCode>.apk, and that file is renamed to the cache
     * name only after verify passes.
     */
    public File download(File directory, AppUpdateRelease release, Progress progress,
                         BooleanSupplier cancelled) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create APK cache");
        File target = new File(directory, release.cacheName());
        if (cached(directory, release)) return target;
        File partial = new File(directory, "pending-" + release.versionCode + ".apk");
        IOException last = null;
        for (String origin : endpoints.ordered()) {
            if (cancelled.getAsBoolean()) throw new Cancelled();
            try (Response response = transport.open(origin + release.path)) {
                if (response.status() != 200)
                    throw new IOException("APK download HTTP " + response.status());
                long received = 0;
                progress.received(0);
                try (InputStream input = response.body(); OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (cancelled.getAsBoolean()) throw new Cancelled();
                        received += count;
                        // Only an overlong body is caught while streaming; a short one fails later
                        // at the exact length check in verify.
                        if (received > release.size) throw new IOException("APK size differs from release");
                        output.write(buffer, 0, count);
                        progress.received(received);
                    }
                }
                if (cancelled.getAsBoolean()) throw new Cancelled();
                verify(partial, release);
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return target;
            } catch (Cancelled error) {
                throw error;
            } catch (IOException error) {
                last = error;
                endpoints.failed(origin);
            } finally {
                Files.deleteIfExists(partial.toPath());
            }
        }
        throw last != null ? last : new IOException("APK download servers unavailable");
    }

    /**
     * Cheap checks run first: a missing file or wrong length fails before any hashing, and the
     * package check runs only after the bytes match. The hash comparison is case-sensitive, so
     * release.sha256 must be uppercase hex, like the output of sha256.
     */
    public void verify(File file, AppUpdateRelease release) throws IOException {
        if (!file.isFile() || file.length() != release.size || !release.sha256.equals(sha256(file)))
            throw new IOException("APK checksum or size differs from release");
        verifier.verify(file, release);
    }

    public static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            StringBuilder text = new StringBuilder();
            // Each byte becomes two uppercase hex digits. The mask turns negative bytes positive,
            // so -1 becomes 255 and prints FF, giving 64 characters in all.
            for (byte b : digest.digest()) text.append(String.format(Locale.ROOT, "%02X", b & 0xff));
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    private static Response https(String url) throws IOException {
        Log.i(TAG, "GET " + url);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(15000);
        // With redirects off, a 3xx answer reaches the caller as a non-200 status, and that origin
        // counts as failed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return new Response() {
            public int status() throws IOException { return connection.getResponseCode(); }
            public InputStream body() throws IOException { return connection.getInputStream(); }
            public void close() { connection.disconnect(); }
        };
    }

    public interface Transport { Response open(String url) throws IOException; }
    /**
     * Response narrows close() so that it throws nothing, so try-with-resources around it needs no
     * handling of Exception.
     */
    public interface Response extends AutoCloseable { int status() throws IOException; InputStream body() throws IOException; void close(); }
    public interface Progress { void received(long bytes); }
    public interface ArchiveVerifier { void verify(File file, AppUpdateRelease release) throws IOException; }
    public static final class Cancelled extends IOException { public Cancelled() { super("APK download cancelled"); } }
}
