/*
 * Keeps usage events in a SQLite journal and hands them out for upload one sealed batch at a time.
 * append stores an event and then trims the oldest unsealed events while the summed byte count is
 * above the cap. prepare either returns the stored batch or, inside one transaction, seals the
 * oldest events into gzipped JSON with checksummed metadata. acknowledge deletes that batch and
 * every event up to its last sequence. Only prepare inserts into batch, and only when it is empty,
 * so it holds at most one row; trim, prepare and acknowledge read its last_seq to tell sealed
 * events from unsealed ones.
 */
package ru.solrilia.chargerutility.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable queue. The journal is trimmed once it exceeds the hard 32 MiB local limit. */
public final class UsageQueue extends SQLiteOpenHelper {
    /**
     * Cap on the summed UTF-8 payload sizes of queued events, 32 × 1024 × 1024 bytes, checked by
     * trim after each append.
     */
    public static final long MAX_QUEUED_BYTES = 33554432L;

    public UsageQueue(Context c) { this(c, "charger-support.sqlite3"); }

    public UsageQueue(Context c, String name) { super(c, name, null, 1); }

    /**
     * onConfigure runs before onCreate, so a new database gets full auto-vacuum before its tables
     * exist, and pages freed by deletes are given back to the file.
     */
    @Override public void onConfigure(SQLiteDatabase database) { database.execSQL("PRAGMA auto_vacuum=FULL"); }

    @Override public void onCreate(SQLiteDatabase database) {
        // bytes is stored with each row so trim can sum sizes in SQL without re-encoding payloads.
        database.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT,payload TEXT NOT NULL,bytes INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE batch(id TEXT PRIMARY KEY,last_seq INTEGER NOT NULL,metadata TEXT NOT NULL,packed BLOB NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /** Writes one event and removes oldest work if the local storage cap was reached. */
    public void append(JSONObject event) {
        SQLiteDatabase database = getWritableDatabase();
        String payload = event.toString();
        ContentValues values = new ContentValues();
        values.put("payload", payload);
        // Counts encoded UTF-8 bytes, not characters, to match the byte cap.
        values.put("bytes", payload.getBytes(StandardCharsets.UTF_8).length);
        database.insertOrThrow("events", null, values);
        trim(database);
    }

    /** @return number of events still in the journal, including those in an unacknowledged batch. */
    public int pending() {
        // Sealed events stay in events until acknowledge deletes them, so they are counted here
        // too.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM events", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private void trim(SQLiteDatabase database) {
        long total = 0;
        try (Cursor cursor = database.rawQuery("SELECT coalesce(sum(bytes),0) FROM events", null)) {
            cursor.moveToFirst();
            total = cursor.getLong(0);
        }
        if (total <= MAX_QUEUED_BYTES) return;
        // Stays 0 when no batch exists, so every event is then eligible for deletion.
        long lastSealed = 0;
        try (Cursor cursor = database.rawQuery("SELECT last_seq FROM batch LIMIT 1", null)) {
            if (cursor.moveToFirst()) lastSealed = cursor.getLong(0);
        }
        try (Cursor cursor = database.rawQuery("SELECT seq,bytes FROM events WHERE seq>? ORDER BY seq", new String[] {Long.toString(lastSealed)})) {
            // Deletes the oldest unsealed events until the total fits; if the total is 5 KiB over
            // and the oldest two unsealed events are 3 KiB and 4 KiB, both go. Events in the
            // sealed batch are never deleted here, so the total can stay above the cap.
            while (total > MAX_QUEUED_BYTES && cursor.moveToNext()) {
                database.delete("events", "seq=?", new String[] {cursor.getString(0)});
                total -= cursor.getLong(1);
            }
        }
    }

    /** Returns the persisted unacknowledged batch if one exists; otherwise atomically seals the oldest events. */
    public Batch prepare(String installationId, String customerName, String appVersion, int appCode) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // A stored batch is returned unchanged, so a repeated upload sends the same id,
            // metadata and bytes.
            try (Cursor cursor = database.rawQuery("SELECT id,last_seq,metadata,packed FROM batch LIMIT 1", null)) {
                if (cursor.moveToFirst()) {
                    Batch outstanding = new Batch(cursor.getString(0), cursor.getLong(1), new JSONObject(cursor.getString(2)), cursor.getBlob(3));
                    database.setTransactionSuccessful();
                    return outstanding;
                }
            }
            JSONArray events = new JSONArray();
            long last = 0;
            int included = 0;
            try (Cursor cursor = database.rawQuery("SELECT seq,payload,bytes FROM events ORDER BY seq LIMIT 200", null)) {
                // Takes at most 200 events and stops before the first one that would push the sum
                // past 256 KiB, but the first event is always taken so an oversized one still goes
                // out alone; with sizes 100, 100 and 100 KiB, two are taken.
                while (cursor.moveToNext() && (events.length() <= 0 || included + cursor.getInt(2) <= 256 * 1024)) {
                    last = cursor.getLong(0);
                    events.put(new JSONObject(cursor.getString(1)));
                    included += cursor.getInt(2);
                }
            }
            // Nothing queued: no batch row is written and callers get null.
            if (events.length() == 0) {
                database.setTransactionSuccessful();
                return null;
            }
            String uploadId = UUID.randomUUID().toString();
            byte[] raw = new JSONObject().put("schemaVersion", 1).put("batchId", uploadId).put("installationId", installationId)
                    .put("customerName", customerName).put("appVersion", appVersion).put("appCode", appCode)
                    .put("events", events).toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(packed)) { zip.write(raw); }
            byte[] gzip = packed.toByteArray();
            JSONObject metadata = new JSONObject().put("schema", 1).put("uploadId", uploadId).put("installationId", installationId)
                    .put("kind", "charger_usage").put("fileName", "events.json")
                    .put("rawBytes", raw.length).put("rawSha256", sha(raw)).put("packedSha256", sha(gzip))
                    .put("appVersion", appVersion).put("appCode", appCode);
            ContentValues values = new ContentValues();
            values.put("id", uploadId);
            // last_seq marks the highest sequence in this batch; events above it stay unsealed.
            values.put("last_seq", last);
            values.put("metadata", metadata.toString());
            values.put("packed", gzip);
            // The batch row and the returned batch come from the same transaction, so a failure
            // before commit leaves no partial batch.
            database.insertOrThrow("batch", null, values);
            database.setTransactionSuccessful();
            return new Batch(uploadId, last, metadata, gzip);
        } finally {
            database.endTransaction();
        }
    }

    /** Clears the given batch and its events if it is still the stored batch. */
    public void acknowledge(Batch batch) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            boolean current = false;
            try (Cursor c = database.rawQuery("SELECT last_seq FROM batch WHERE id=?", new String[] {batch.id})) {
                // Matching both id and last_seq makes a stale or repeated acknowledge delete
                // nothing.
                current = c.moveToFirst() && c.getLong(0) == batch.lastSequence;
            }
            if (current) {
                database.delete("events", "seq<=?", new String[] {Long.toString(batch.lastSequence)});
                database.delete("batch", "id=?", new String[] {batch.id});
            }
            // Committed even when the batch was not current, as a no-op.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static String sha(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        // Uppercase hex, two digits per byte, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format(java.util.Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }

    public record Batch(String id, long lastSequence, JSONObject metadata, byte[] packed) {}
}
