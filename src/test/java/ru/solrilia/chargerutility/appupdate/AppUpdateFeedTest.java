package ru.solrilia.chargerutility.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solrilia.chargerutility.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateFeedTest {
    private static final String APP = "ru.solrilia.chargerutility";

    @Test public void onlyAValidNewerReleaseIsOfferedAndOnlyItsExactFileIsKept() throws Exception {
        StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        AppUpdateClient client = new AppUpdateClient(AppDownloadEndpoints.fixed(AppDownloadEndpoints.PRIMARY),
                new AppUpdateArchiveVerifier(context));
        byte[] archive = "archive".getBytes(StandardCharsets.UTF_8);
        // The release carries versionCode 31, equal to the installed 31 passed below, so latest
        // answers null rather than offering it.
        StubServers.release(31, "0.5.1", archive);
        assertNull(client.latest(APP, 31, 35));
        StubServers.release(33, "0.5.3", archive);
        // The same 0.5.3 feed asked with 25 as the last argument is refused with the API 26
        // message instead of being returned.
        assertEquals("APK requires Android API 26",
                assertThrows(IOException.class, () -> client.latest(APP, 31, 25)).getMessage());
        AppUpdateRelease release = client.latest(APP, 31, 35);
        assertEquals(33, release.versionCode);
        String feed = release.toJson();
        // Each row spoils one field of an otherwise valid feed: schema 2, a path that climbs out
        // with .., a non-hex checksum, zero size, zero versionCode and another package; parse must
        // throw for every row.
        Object[][] bad = {{"schemaVersion", 2}, {"path", "/downloads/app/charger/0.5.3/../x.apk"},
                {"sha256", "XYZ"}, {"size", 0}, {"versionCode", 0}, {"applicationId", "other.app"}};
        for (Object[] field : bad) {
            String json = new JSONObject(feed).put((String) field[0], field[1]).toString();
            // The spoiled JSON is the failure message, so a failing row names itself.
            assertThrows(json, IOException.class, () -> AppUpdateRelease.parse(json, APP));
        }
        // A well-formed checksum that differs from the archive's, so parse accepts it and only
        // download can refuse it.
        AppUpdateRelease wrong = AppUpdateRelease.parse(
                new JSONObject(feed).put("sha256", "00".repeat(32)).toString(), APP);
        File directory = AppUpdateContentProvider.directory(context);
        // Both callbacks do nothing and the second answers false, so the asserted checksum message
        // is what ends the download.
        IOException refused = assertThrows(IOException.class,
                () -> client.download(directory, wrong, bytes -> { }, () -> false));
        assertEquals("APK checksum or size differs from release", refused.getMessage());
        // After the refusal no file under the release's cache name is left in the update
        // directory.
        assertFalse(new File(directory, wrong.cacheName()).exists());
    }
}
