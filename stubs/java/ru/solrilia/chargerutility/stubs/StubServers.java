/*
 * Stands in for the two HTTPS hosts the app talks to, on one loopback port:
 *  - the storage server (health ping, diagnostic and usage uploads with STORED receipts, and the
 *    device approval check, which always answers approved:false: the vendor's licence stays in force);
 *  - the application update feed (latest.json describing an archive it also serves).
 * It presents the certificate the app trusts (res/raw/bugreport_server) with stubs/server-key.pem,
 * and start() points the four address properties of the app at it and makes this JVM trust it.
 */
package ru.solrilia.chargerutility.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class StubServers {
    public static final String APPLICATION_ID = "ru.solrilia.chargerutility";
    private static final String[] PROPERTIES = {"chargerutility.storage.primary", "chargerutility.storage.russia",
            "chargerutility.download.primary", "chargerutility.download.russia"};

    /** One stored upload: the metadata the client sent, the unpacked bytes and the receipt given. */
    public static final class Upload {
        public final JSONObject metadata;
        public final byte[] raw;
        public final String receipt;

        Upload(JSONObject metadata, byte[] raw, String receipt) {
            this.metadata = metadata; this.raw = raw; this.receipt = receipt;
        }
    }

    private static HttpsServer server;
    private static String origin;
    private static final Map<String, Upload> uploads = new LinkedHashMap<>();
    private static JSONObject release;
    private static byte[] archive;

    private StubServers() {
    }

    /**
     * Starts the stand-in (once; a later call returns the running origin), sets the four address
     * properties to its https://127.0.0.1:PORT origin and makes this JVM trust its certificate. A
     * port already named in chargerutility.storage.primary (the build reserves one) is reused, so
     * the app's address constants stay valid across stop() and start().
     */
    public static String start() throws Exception {
        String started = bind();
        // One request to itself, so the TLS classes are set up before Robolectric adds its own
        // security provider in front.
        HttpsURLConnection ping = (HttpsURLConnection) new URL(started + "/storage/v1/ping").openConnection();
        try {
            if (ping.getResponseCode() != 200) throw new IOException("Stand-in did not answer");
        } finally {
            ping.disconnect();
        }
        return started;
    }

    private static synchronized String bind() throws Exception {
        if (server != null) return origin;
        SSLContext context = context(true);
        Matcher named = Pattern.compile("https://127\\.0\\.0\\.1:(\\d+)")
                .matcher(System.getProperty(PROPERTIES[0], ""));
        int port = named.matches() ? Integer.parseInt(named.group(1)) : 0;
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException taken) {
            // Robolectric loads this class again in each sandbox: the stand-in that another
            // sandbox started keeps serving the named port.
            if (port == 0) throw taken;
            HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
            return "https://127.0.0.1:" + port;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.createContext("/", StubServers::handle);
        created.start();
        server = created;
        origin = "https://127.0.0.1:" + created.getAddress().getPort();
        for (String property : PROPERTIES) System.setProperty(property, origin);
        HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
        if (release == null) release(32, "0.5.2", defaultArchive());
        return origin;
    }

    /** Stops serving; stored uploads and the published release are kept for a later start(). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Publishes a release on the feed: the archive is served at its path, its size and SHA-256 computed from it. */
    public static synchronized void release(int versionCode, String versionName, byte[] bytes) throws Exception {
        archive = bytes.clone();
        release = new JSONObject().put("schemaVersion", 1).put("applicationId", APPLICATION_ID)
                .put("versionCode", versionCode).put("versionName", versionName).put("minSdk", 26)
                .put("path", "/downloads/app/charger/" + versionName + "/charger-" + versionName + ".apk")
                .put("sha256", sha256(bytes)).put("size", bytes.length)
                .put("releaseSummary", "Версия " + versionName);
    }

    /** The uploads stored so far, in arrival order (a repeated uploadId is stored once). */
    public static synchronized List<Upload> uploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads.values()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (StubServers.class) {
                if (method.equals("GET") && path.equals("/storage/v1/ping")) {
                    json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("status", "ok").toString());
                } else if (method.equals("POST") && path.equals("/diagnostics/v1/retail/uploads")) {
                    upload(exchange, body);
                } else if (method.equals("POST") && path.equals("/devices/v1/check")) {
                    String mac = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("mac");
                    // The vendor's licence: no charger is approved by this stand-in.
                    json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("mac", mac)
                            .put("approved", false).toString());
                } else if (method.equals("GET") && release != null && path.equals("/downloads/app/charger/latest.json")) {
                    json(exchange, 200, release.toString());
                } else if (method.equals("GET") && release != null && path.equals(release.getString("path"))) {
                    send(exchange, 200, "application/vnd.android.package-archive", archive);
                } else {
                    json(exchange, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (Exception error) {
            json(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static void upload(HttpExchange exchange, byte[] packed) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.matches("Bearer \\S+")) {
            json(exchange, 401, "{\"error\":\"token\"}");
            return;
        }
        if (!"application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            json(exchange, 415, "{\"error\":\"type\"}");
            return;
        }
        JSONObject metadata = new JSONObject(new String(Base64.getDecoder().decode(
                exchange.getRequestHeaders().getFirst("X-4Future-Metadata")), StandardCharsets.UTF_8));
        String uploadId = metadata.getString("uploadId");
        Upload stored = uploads.get(uploadId);
        if (stored == null) {
            byte[] raw;
            try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(packed))) {
                raw = input.readAllBytes();
            }
            String receipt = new JSONObject().put("uploadId", uploadId)
                    .put("installationId", metadata.getString("installationId"))
                    .put("kind", metadata.getString("kind")).put("fileName", metadata.getString("fileName"))
                    .put("rawSha256", sha256(raw)).put("packedSha256", sha256(packed))
                    .put("rawBytes", raw.length).put("packedBytes", packed.length)
                    .put("status", "STORED").toString();
            stored = new Upload(metadata, raw, receipt);
            uploads.put(uploadId, stored);
        }
        json(exchange, 201, stored.receipt);
    }

    private static void json(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The server side (key and certificate) or the client side (trusting that certificate only). */
    private static SSLContext context(boolean server) throws Exception {
        Certificate certificate;
        try (InputStream input = Files.newInputStream(Paths.get("src/main/res/raw/bugreport_server"))) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        SSLContext context = SSLContext.getInstance("TLS");
        if (server) {
            String pem = new String(Files.readAllBytes(Paths.get("stubs/server-key.pem")), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----|\\s", "");
            store.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))), new char[0],
                    new Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            context.init(keys.getKeyManagers(), null, null);
        } else {
            store.setCertificateEntry("server", certificate);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            context.init(null, trust.getTrustManagers(), null);
        }
        return context;
    }

    /** A small archive standing in for the next build when no release was published. */
    private static byte[] defaultArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0L);
            zip.putNextEntry(entry);
            zip.write(("package=" + APPLICATION_ID + " versionCode=32").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value))
            text.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return text.toString();
    }
}
