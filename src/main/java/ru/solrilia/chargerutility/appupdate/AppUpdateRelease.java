/*
 * Parses and validates the JSON feed that describes the newest charger APK release, and can write
 * a release back to JSON. parse checks for schemaVersion 1, the private constructor reads and
 * checks every field, and then parse compares the application id. Any JSONException is rethrown as
 * IOException, so callers handle one exception type. toJson writes the same keys with
 * schemaVersion 1, so parse accepts its output when given the same application id.
 */
package ru.solrilia.chargerutility.appupdate;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateRelease {
    public static final String FEED_PATH = "/downloads/app/charger/latest.json";

    public final String variant = "charger";
    public final int versionCode;
    public final String applicationId;
    public final String versionName;
    public final int minSdk;
    public final String path;
    public final String sha256;
    public final long size;
    public final String summary;

    private AppUpdateRelease (JSONObject object) throws JSONException, IOException {
        // Read as a long so that an out-of-range value is rejected instead of wrapping: 3000000000
        // fails this check rather than becoming a negative int.
        long code = object.getLong("versionCode");
        if (code < 1L || code > Integer.MAX_VALUE)
            throw new IOException("Invalid APK version");
        versionCode = (int)code;
        applicationId = object.getString("applicationId");
        versionName = object.getString("versionName");
        minSdk = object.getInt("minSdk");
        path = object.getString("path");
        // Uppercased before the hex check, so a lowercase digest still matches [0-9A-F]{64}.
        sha256 = object.getString("sha256").toUpperCase(Locale.ROOT);
        size = object.getLong("size");
        // The summary is optional: a missing key gives an empty string instead of an exception.
        summary = object.optString("releaseSummary");
        // The path must be a numeric version folder with two to four dot-separated parts under the
        // charger downloads directory, such as /downloads/app/charger/1.4.2/app.apk. The file-name
        // part allows dots, so ".." is refused separately.
        if (!path.matches("/downloads/app/charger/[0-9]+(?:\\.[0-9]+){1,3}/[A-Za-z0-9_.-]+\\.apk")
                || path.contains("..") || !sha256.matches("[0-9A-F]{64}")
                || size <= 0L || minSdk < 1 || versionName.isEmpty())
            throw new IOException("Invalid APK release metadata");
    }

    public static AppUpdateRelease parse (String json, String expectedApplicationId)
            throws IOException {
        try {
            JSONObject object = new JSONObject(json);
            // A missing schemaVersion throws JSONException, which the catch below turns into
            // IOException.
            if (object.getInt("schemaVersion") != 1)
                throw new IOException("Unknown APK feed schema");
            AppUpdateRelease release = new AppUpdateRelease(object);
            // The id is compared only after full validation, so this error is raised only for a
            // feed that is otherwise well formed.
            if (!expectedApplicationId.equals(release.applicationId))
                throw new IOException("APK belongs to another application");
            return release;
        } catch (JSONException e) {
            throw new IOException("Invalid APK update feed", e);
        }
    }

    public String cacheName () {
        // The name depends only on versionCode, so each release maps to one cache file, for
        // example update-42.apk.
        return "update-" + versionCode + ".apk";
    }

    public String toJson () throws IOException {
        try {
            return new JSONObject()
                    .put("schemaVersion", 1)
                    .put("applicationId", applicationId)
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("minSdk", minSdk)
                    .put("path", path)
                    .put("sha256", sha256)
                    .put("size", size)
                    .put("releaseSummary", summary)
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
