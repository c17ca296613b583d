package ru.solrilia.chargerutility.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solrilia.chargerutility.stubs.StubServers;
import ru.solrilia.chargerutility.support.UsageQueue;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticUploadClientTest {
    @Test public void aRetriedBatchKeepsItsUploadIdAndAReceiptForAnotherFileIsRejected() throws Exception {
        StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        UsageQueue queue = new UsageQueue(context, "retry.sqlite3");
        queue.append(new JSONObject().put("kind", "first"));
        UsageQueue.Batch batch = queue.prepare("installation", "", "0.5.1", 31);
        queue.append(new JSONObject().put("kind", "second"));
        // The second prepare follows a new append but must return the first batch's id, which
        // makes the upload below a repeat rather than a new batch.
        UsageQueue.Batch retried = queue.prepare("installation", "", "0.5.1", 31);
        assertEquals(batch.id(), retried.id());
        JSONObject receipt = upload(context, batch.metadata(), batch.packed());
        assertEquals(batch.id(), receipt.getString("uploadId"));
        // The repeated upload must get back a receipt equal, field for field, to the first.
        assertEquals(receipt.toString(), upload(context, retried.metadata(), retried.packed()).toString());
        // Counted by id: other test classes' background uploads may reach the same server meanwhile.
        assertEquals(1, StubServers.uploads().stream().filter(u -> batch.id().equals(u.metadata.optString("uploadId"))).count());
        // pending() is 1 afterwards, so of the two appended events one is still queued.
        queue.acknowledge(retried);
        assertEquals(1, queue.pending());

        byte[] raw = "other events".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(packed)) { zip.write(raw); }
        // Copies the real batch's metadata, uploadId included, but replaces rawBytes, rawSha256
        // and packedSha256 with those of other gzipped bytes. File and metadata then agree with
        // each other but not with the batch already sent under that id.
        JSONObject other = new JSONObject(batch.metadata().toString()).put("rawBytes", raw.length)
                .put("rawSha256", UsageQueue.sha(raw)).put("packedSha256", UsageQueue.sha(packed.toByteArray()));
        IOException rejected = assertThrows(IOException.class, () -> upload(context, other, packed.toByteArray()));
        assertEquals("Квитанция относится к другому файлу", rejected.getMessage());
    }

    /**
     * Writes the packed bytes to a temporary file in the cache directory because prepareEvents
     * takes a file. It then uploads with a fixed token, ignores progress and closes the client
     * through try-with-resources.
     */
    private static JSONObject upload(Context context, JSONObject metadata, byte[] packed) throws Exception {
        File file = File.createTempFile("batch", ".gz", context.getCacheDir());
        Files.write(file.toPath(), packed);
        try (DiagnosticUploadClient client = new DiagnosticUploadClient()) {
            client.prepareEvents(file, metadata);
            return client.upload("token", (sent, total) -> { });
        }
    }
}
