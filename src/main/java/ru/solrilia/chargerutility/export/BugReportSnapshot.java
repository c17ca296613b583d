/*
 * Captures an activity and the dialogs shown over it into one bitmap. capture builds a Capture,
 * which checks the activity and its layout and then starts an Attempt. The Attempt copies each
 * visible window in turn through the Copier, starting the next copy from the previous copy's
 * callback on the main-thread handler. Each copied window is drawn into a bitmap sized to the
 * activity's decor view. A changed window stack, a window that is not ready or a transient copy
 * error ends the Attempt and makes Capture retry after a delay, up to a fixed attempt count, and
 * only one of complete or failure is called.
 */
package ru.solrilia.chargerutility.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.function.Consumer;

/** Снимает все видимые окна activity, чтобы диалог и подложка появились на одном изображении. */
public final class BugReportSnapshot {
  /**
   * Seam over PixelCopy.request so the copy step can be replaced; the public capture passes the
   * platform method.
   */
  interface Copier {
    void request(Window source, Bitmap destination,
        PixelCopy.OnPixelCopyFinishedListener listener, Handler handler);
  }

  public static void capture(
      Activity activity,
      Consumer<Bitmap> complete,
      Consumer<Exception> failure) {
    capture(activity, complete, failure, PixelCopy::request);
  }

  static void capture(
      Activity activity,
      Consumer<Bitmap> complete,
      Consumer<Exception> failure,
      Copier copier) {
    new Capture(activity, complete, failure, copier).start();
  }

  private static final class Capture {
    private static final int ATTEMPTS = 4;
    private static final long RETRY_MILLISECONDS = 80L;
    private final Activity activity;
    private final Consumer<Bitmap> complete;
    private final Consumer<Exception> failure;
    private final Copier copier;
    /**
     * Copy callbacks and delayed retries both run on the main looper, so Capture and Attempt state
     * is only touched from that thread once capture has started there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts calls to start that get past the finished check; the retry log and the limit check
     * read it, so with ATTEMPTS 4 the fourth failed start fails the capture instead of posting
     * another retry.
     */
    private int attempts;
    /**
     * Set once a result or an error has been delivered; after that, start, retry and fail do
     * nothing and done only recycles its bitmap.
     */
    private boolean finished;

    Capture(
        Activity activity,
        Consumer<Bitmap> complete,
        Consumer<Exception> failure,
        Copier copier) {
      this.activity = activity;
      this.complete = complete;
      this.failure = failure;
      this.copier = copier;
    }

    /**
     * The zero-size check below has to stay before Attempt is built, because Bitmap.createBitmap
     * rejects a width or height of zero.
     */
    void start() {
      if (finished) return;
      attempts++;
      if (activity.isFinishing() || activity.isDestroyed()) {
        fail(new IllegalStateException("Окно приложения уже закрыто"));
        return;
      }
      View decor = activity.getWindow().getDecorView();
      if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
        retry(new IllegalStateException("Экран ещё не готов для снимка"), "layout");
        return;
      }
      new Attempt(this, decor).copy(0);
    }

    void retry(Exception exception, String reason) {
      if (finished) return;
      DiagnosticJournal.get(activity).append("[Багрепорт] Захват окна · "
          + activity.getClass().getSimpleName() + " · " + reason
          + " · попытка " + attempts + "/" + ATTEMPTS
          + " · " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
      if (attempts >= ATTEMPTS) {
        fail(exception);
        return;
      }
      // Each retry waits 80 ms, so a capture that fails every time ends after three waits, about
      // 240 ms plus copy time.
      handler.postDelayed(this::start, RETRY_MILLISECONDS);
    }

    void fail(Exception exception) {
      if (!finished) {
        finished = true;
        failure.accept(exception);
      }
    }

    /**
     * A bitmap that arrives after the capture has finished is recycled here because no caller will
     * ever receive it.
     */
    void done(Bitmap image) {
      if (finished) {
        image.recycle();
        return;
      }
      finished = true;
      complete.accept(image);
    }
  }

  /** Состояние одной попытки: снимок стека окон, смещение activity и итоговое изображение. */
  private static final class Attempt {
    private final Capture capture;
    /**
     * Window list taken when the attempt starts; each step compares it with a fresh list to notice
     * dialogs opening or closing during the copy.
     */
    private final List<Window> windows;
    /**
     * Screen position of the activity's decor view, subtracted from each window's position to
     * place that window on the result bitmap.
     */
    private final int[] origin = new int[2];
    private final Bitmap image;
    private boolean ended;

    Attempt(Capture capture, View decor) {
      this.capture = capture;
      windows = BugReportWindows.visible(capture.activity);
      decor.getLocationOnScreen(origin);
      image = Bitmap.createBitmap(
          decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    }

    boolean sameStack() {
      return windows.equals(BugReportWindows.visible(capture.activity));
    }

    /**
     * ended is set before the image is recycled, so a PixelCopy callback that arrives later sees
     * ended and only recycles its own part.
     */
    void retry(Exception exception, String reason) {
      if (ended) return;
      ended = true;
      image.recycle();
      capture.retry(exception, reason);
    }

    void fail(Exception exception) {
      if (ended) return;
      ended = true;
      image.recycle();
      capture.fail(exception);
    }

    /**
     * Copies the window at index and, from the copy callback, calls itself with index + 1;
     * reaching the list size hands the finished image to Capture.
     */
    void copy(int index) {
      if (ended) return;
      if (!sameStack()) {
        retry(new IllegalStateException("Стек окон изменился во время снимка"), "stack");
        return;
      }
      if (index == windows.size()) {
        ended = true;
        capture.done(image);
        return;
      }
      Window source = windows.get(index);
      View sourceDecor = source.getDecorView();
      if (!sourceDecor.isAttachedToWindow()
          || sourceDecor.getWidth() <= 0
          || sourceDecor.getHeight() <= 0) {
        retry(new IllegalStateException("Окно ещё не готово к снимку"), "window" + index);
        return;
      }
      Bitmap part = Bitmap.createBitmap(
          sourceDecor.getWidth(), sourceDecor.getHeight(), Bitmap.Config.ARGB_8888);
      int[] position = new int[2];
      sourceDecor.getLocationOnScreen(position);
      try {
        capture.copier.request(source, part, result -> {
          if (ended) { part.recycle(); return; }
          if (result != PixelCopy.SUCCESS) {
            part.recycle();
            IllegalStateException error = new IllegalStateException(
                "Не удалось снять изображение окна (" + result + "). Можно повторить.");
            // Отсутствие или недействительность источника считаем временным отказом и
            // повторяем захват всего стека; постоянная ошибка исчерпает повторы.
            if (result == PixelCopy.ERROR_SOURCE_NO_DATA
                || result == PixelCopy.ERROR_SOURCE_INVALID) {
              retry(error, "surface" + index);
            } else {
              fail(error);
            }
            return;
          }
          if (!sameStack()) {
            part.recycle();
            retry(new IllegalStateException("Стек окон изменился во время копирования"),
                "copied" + index);
            return;
          }
          Canvas canvas = new Canvas(image);
          // A dialog with FLAG_DIM_BEHIND darkens everything already drawn before it is drawn
          // itself; the activity window at index 0 is never dimmed. A dimAmount of 0.6 gives an
          // alpha of round(153.0) = 153.
          if (index > 0 && (source.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
            int dimAlpha = Math.round(source.getAttributes().dimAmount * 255f);
            canvas.drawColor(Color.argb(dimAlpha, 0, 0, 0));
          }
          // Окно рисуется в своей экранной позиции относительно окна activity.
          canvas.drawBitmap(part, position[0] - origin[0], position[1] - origin[1], null);
          part.recycle();
          copy(index + 1);
        }, capture.handler);
      } catch (IllegalArgumentException error) {
        // This catch comes before the general RuntimeException catch, so only argument errors get
        // the surface message check.
        part.recycle();
        String message = error.getMessage();
        // Ошибка отсутствующего backing surface может прийти синхронно из request();
        // её повторяем, остальные ошибки параметров остаются фатальными.
        if (message != null
            && (message.contains("backing surface")
                || message.contains("Surface")
                || message.contains("surface"))) {
          retry(error, "request" + index);
        } else {
          fail(error);
        }
      } catch (RuntimeException error) {
        // Any other runtime error from request ends the whole capture without a retry.
        part.recycle();
        fail(error);
      }
    }
  }
}
