/*
 * Tracks dialogs through weak references so the snapshot code can list the windows shown over an
 * activity; remember registers each dialog once, and visible walks the registry and drops dialogs
 * that have been collected.
 */
package ru.solrilia.chargerutility.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Реестр собственных диалоговых окон, чтобы багрепорт мог захватить весь стек экрана. */
public final class BugReportWindows {
  /**
   * Weak references let dialogs be collected without being unregistered; registration order
   * becomes the drawing order.
   */
  private static final List<WeakReference<Dialog>> dialogs = new ArrayList<>();

  public static void remember(Dialog dialog) {
    for (WeakReference<Dialog> reference : dialogs) {
      if (reference.get() == dialog) return;
    }
    dialogs.add(new WeakReference<>(dialog));
  }

  /**
   * Unwraps ContextWrapper layers until it finds an Activity; it stops if a wrapper returns itself
   * and returns null when there is no Activity.
   */
  static Activity owner(Context context) {
    Context current = context;
    while (current instanceof ContextWrapper) {
      if (current instanceof Activity) return (Activity) current;
      Context next = ((ContextWrapper) current).getBaseContext();
      if (next == current) break;
      current = next;
    }
    return current instanceof Activity ? (Activity) current : null;
  }

  /**
   * The activity window always comes first, so Attempt draws it at the bottom; a dialog whose
   * decor view does not exist yet is still included.
   */
  static List<Window> visible(Activity activity) {
    List<Window> windows = new ArrayList<>();
    windows.add(activity.getWindow());
    Iterator<WeakReference<Dialog>> iterator = dialogs.iterator();
    while (iterator.hasNext()) {
      Dialog dialog = iterator.next().get();
      if (dialog == null) {
        iterator.remove();
        continue;
      }
      if (!dialog.isShowing() || owner(dialog.getContext()) != activity) continue;
      Window window = dialog.getWindow();
      if (window == null) continue;
      View decor = window.peekDecorView();
      if (decor == null || decor.getVisibility() == View.VISIBLE) windows.add(window);
    }
    return windows;
  }
}
