/*
 * Keeps bug reports on disk as one directory per report under the app's files directory and packs
 * them into upload archives. save writes the screenshot, a copy of the journal and report.json.
 * describe and submit update the description, and submit then zips the three files into an archive
 * whose presence marks the report as submitted. sent stores the server receipt, after which
 * pending no longer lists the report. JSON files are written through atomicJson, and describe and
 * submit are synchronized on the class so their writes never interleave.
 */
package ru.solrilia.chargerutility.export;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Сохраняет багрепорты на диске, заносит в них описание и упаковывает для отправки. */
public final class BugReportStore {
  /**
   * Handle to one report directory; the id is the directory name, which save sets to a random
   * UUID. The file accessors only build paths and never touch the disk.
   */
  public static final class Report {
    public final String id;
    public final File directory;

    Report(File directory) {
      this.directory = directory;
      this.id = directory.getName();
    }

    public File image() { return new File(directory, "screenshot.png"); }
    public File journal() { return new File(directory, "application-log.txt"); }
    public File data() { return new File(directory, "report.json"); }
    public File archive() { return new File(directory, "4future-bug-report-" + id + ".zip"); }
    public File packed() { return new File(directory, "upload.gz"); }
    public File uploadMetadata() { return new File(directory, "upload-metadata.json"); }
    public File receipt() { return new File(directory, "receipt.json"); }
    public JSONObject metadata() throws Exception { return new JSONObject(new String(
        Files.readAllBytes(data().toPath()), StandardCharsets.UTF_8)); }
    /**
     * True once submit has moved a complete archive into place; the temporary zip never counts.
     */
    public boolean submitted() { return archive().isFile(); }
    /**
     * Returns an empty string when report.json is missing or unreadable, so callers always get a
     * non-null text.
     */
    public String description() {
      try { return metadata().optString("description"); } catch (Exception unused) { return ""; }
    }
  }

  private static File root(Context context) {
    return new File(context.getFilesDir(), "bug-reports");
  }

  public static Report save(
      Context context,
      Bitmap image,
      File journal,
      JSONObject metadata) throws Exception {
    File directory = new File(root(context), UUID.randomUUID().toString());
    if (!directory.mkdirs()) throw new IOException("Не удалось сохранить багрепорт");
    Report report = new Report(directory);
    try (FileOutputStream output = new FileOutputStream(report.image())) {
      if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) {
        throw new IOException("Не удалось сохранить снимок");
      }
      // The PNG is forced to disk before the journal is copied and report.json is written.
      output.getFD().sync();
    }
    // A missing or empty journal aborts the save after the screenshot has already been written.
    if (!journal.isFile() || journal.length() == 0) {
      throw new IOException("Журнал не подготовлен");
    }
    Files.copy(journal.toPath(), report.journal().toPath());
    // Copies the metadata through its JSON text so the added keys leave the caller's object
    // unchanged; the description starts empty until describe or submit sets it.
    JSONObject saved = new JSONObject(metadata.toString());
    saved.put("schema", 1).put("reportId", report.id).put("description", "");
    atomicJson(report.data(), saved);
    return report;
  }

  public static synchronized void describe(Report report, String description) throws Exception {
    // After submission the description no longer changes, since the archive already holds
    // report.json.
    if (report.submitted()) return;
    JSONObject data = report.metadata();
    data.put("description", description == null ? "" : description);
    atomicJson(report.data(), data);
  }

  public static synchronized File submit(Report report, String description) throws Exception {
    return submit(report, description, (written, total) -> { });
  }

  public interface Progress {
    void update(long written, long total) throws IOException;
  }

  public static synchronized File submit(
      Report report,
      String description,
      Progress progress) throws Exception {
    // A report that already has an archive returns it as is, even if the given description
    // differs.
    if (report.submitted()) return report.archive();
    JSONObject data = report.metadata();
    data.put("description", description == null ? "" : description);
    atomicJson(report.data(), data);
    File temporary = new File(report.directory, "report.zip.tmp");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporary))) {
      // total sums the uncompressed input sizes and written counts bytes read, so progress is in
      // raw bytes, not compressed output; 2 KB of JSON, 300 KB of PNG and 50 KB of log give a
      // total of 352 KB.
      long total = report.data().length() + report.image().length() + report.journal().length();
      long written = 0L;
      zip.setLevel(java.util.zip.Deflater.BEST_SPEED);
      // A Progress may throw IOException to abort; the catch below deletes the temporary zip and
      // rethrows.
      progress.update(written, total);
      for (File source : new File[] { report.data(), report.image(), report.journal() }) {
        ZipEntry entry = new ZipEntry(source.getName());
        // A fixed entry time keeps the archives of identical files byte for byte identical.
        entry.setTime(0L);
        zip.putNextEntry(entry);
        try (InputStream input = new FileInputStream(source)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            zip.write(buffer, 0, read);
            written += read;
            progress.update(written, total);
          }
        }
        zip.closeEntry();
      }
    } catch (Exception exception) {
      temporary.delete();
      throw exception;
    }
    // The zip is moved into place only after it is complete, so the archive path never points to a
    // partial file.
    Files.move(
        temporary.toPath(), report.archive().toPath(), StandardCopyOption.REPLACE_EXISTING);
    return report.archive();
  }

  public static void sent(Report report, JSONObject receipt) throws Exception {
    // The receipt must carry this report's id as uploadId and the status STORED; otherwise nothing
    // is written and the report stays pending.
    if (!report.id.equals(receipt.optString("uploadId"))
        || !"STORED".equals(receipt.optString("status"))) {
      throw new IOException("Сервер не подтвердил этот багрепорт");
    }
    atomicJson(report.receipt(), receipt);
  }

  /**
   * Lists directories that hold report.json, the screenshot and the journal but no receipt, newest
   * first by the modification time of report.json. Reports that are submitted but not yet
   * confirmed are included, and the list is empty when the root is missing.
   */
  public static List<Report> pending(Context context) {
    List<Report> reports = new ArrayList<>();
    File[] children = root(context).listFiles();
    if (children != null) for (File child : children) {
      Report report = new Report(child);
      if (child.isDirectory()
          && report.data().isFile()
          && report.image().isFile()
          && report.journal().isFile()
          && !report.receipt().isFile()) reports.add(report);
    }
    reports.sort((a, b) -> Long.compare(b.data().lastModified(), a.data().lastModified()));
    return reports;
  }

  /**
   * Writes to destination.tmp in the same directory, syncs it, then moves it over the destination,
   * so the destination is not left half-written. Output is indented by two spaces and ends with a
   * newline; a JSONException is rethrown as IOException.
   */
  public static void atomicJson(File destination, JSONObject data) throws IOException {
    File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write((data.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    } catch (JSONException exception) {
      throw new IOException(exception);
    }
    Files.move(
        temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
