/*
 * Keeps a persistent application log on disk and builds export files from it. There is one
 * instance per process, created with the application context. append and export both run on a
 * single daemon thread, so an export includes every line appended before it and file accesses
 * never overlap. When the current file grows past 2 MiB it replaces the previous file, so at most
 * two journal files are kept.
 */
package ru.solrilia.chargerutility.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import ru.solrilia.chargerutility.AppIdentity;
import ru.solrilia.chargerutility.BuildConfig;
import ru.solrilia.chargerutility.support.UsageRecorder;

/** Постоянный ограниченный журнал приложения с переносом старых записей в предыдущий файл. */
public final class DiagnosticJournal {
  private static DiagnosticJournal instance;
  private final Context context;
  private final File current;
  private final File previous;
  /**
   * A daemon thread, so queued writes do not keep the process alive.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "charger-journal");
        thread.setDaemon(true);
        return thread;
      });
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Text of the most recent write failure; volatile because the journal thread writes it and
   * exports read it. An empty string means no failure has been recorded.
   */
  private volatile String failure = "";

  private DiagnosticJournal(Context context) {
    this.context = context;
    this.current = new File(context.getFilesDir(), "application-journal.txt");
    this.previous = new File(context.getFilesDir(), "application-journal.previous.txt");
  }

  /**
   * The first caller's context is reduced to the application context, so the singleton does not
   * hold on to an activity.
   */
  public synchronized static DiagnosticJournal get(Context context) {
    if (instance == null) instance = new DiagnosticJournal(context.getApplicationContext());
    return instance;
  }

  public void append(String event) {
    UsageRecorder.applicationLog(context, event);
    // The timestamp and redaction are applied on the calling thread, so the time shows when the
    // event was logged, not when it was written.
    String line = OffsetDateTime.now() + " · " + DiagnosticRedactor.clean(event) + "\n";
    writer.execute(() -> {
      try {
        // The size is checked before writing, so the file can exceed 2,097,152 bytes by one line;
        // the move overwrites the older previous file.
        if (current.length() > 2 * 1024 * 1024) {
          Files.move(
              current.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Writer output = new OutputStreamWriter(
            new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
          output.write(line);
        }
      } catch (IOException exception) {
        failure = exception.toString();
        Log.e("ChargerJournal", "Journal write failed", exception);
      }
    });
  }

  public void export(String stateSnapshot, Consumer<File> success, Consumer<Exception> fail) {
    String snapshot = DiagnosticRedactor.clean(stateSnapshot);
    writer.execute(() -> {
      try {
        // Each export creates a new file in the cache directory, and this method never deletes it.
        File output = File.createTempFile("charger-report-log-", ".txt", context.getCacheDir());
        try (Writer writer = new OutputStreamWriter(
            new FileOutputStream(output), StandardCharsets.UTF_8)) {
          writer.write(AppIdentity.NAME + " " + BuildConfig.VERSION_NAME + "\n"
              + "Журнал приложения и состояние\n\n");
          // The previous file is read first so the combined log stays in chronological order.
          for (File source : new File[] { previous, current }) {
            if (!source.isFile()) continue;
            try (Reader reader = new InputStreamReader(
                new FileInputStream(source), StandardCharsets.UTF_8)) {
              char[] buffer = new char[8192];
              int read;
              while ((read = reader.read(buffer)) != -1) writer.write(buffer, 0, read);
            }
          }
          if (!failure.isEmpty()) {
            writer.write("\nОшибка сохранения части журнала: " + failure + "\n");
          }
          writer.write("\n──────── СОСТОЯНИЕ ПРИ СНИМКЕ ────────\n" + snapshot + "\n");
        }
        // Both the success and the failure callbacks are posted to the main thread.
        main.post(() -> success.accept(output));
      } catch (Exception exception) {
        main.post(() -> fail.accept(exception));
      }
    });
  }
}
