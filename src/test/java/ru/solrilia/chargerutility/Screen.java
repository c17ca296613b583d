package ru.solrilia.chargerutility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.stubs.StubBle;

/** What a user sees and taps, for the screen tests. */
final class Screen {
    private Screen() {}

    static void bluetoothReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Ends the process-wide session so the next test starts as a fresh process does. */
    static void endSession() throws Exception {
        StubBle.reset();
        BmsSession.get(RuntimeEnvironment.getApplication()).disconnect();
        java.lang.reflect.Field shared = BmsSession.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Opens the BMS screen on a board, as a home row does, and waits for its first readings (76 % and shown). */
    static BmsActivity openBms(String address, String name, String profile, String... shown) throws InterruptedException {
        BmsActivity screen = Robolectric.buildActivity(BmsActivity.class, new Intent(RuntimeEnvironment.getApplication(), BmsActivity.class)
                .putExtra("device.address", address).putExtra("device.name", name)
                .putExtra("device.bms_profile", profile)).setup().get();
        waitFor(() -> texts(screen).contains("BMS подключена") && texts(screen).contains("76 %")
                && Arrays.stream(shown).allMatch(texts(screen)::contains));
        return screen;
    }

    /** Runs the main looper (and the radio and poll threads meanwhile) until condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 10 s on the main looper's clock, within the link's 16 s watchdog.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown texts, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Taps the shown text, or the row or card holding it. */
    static void tap(View root, String text) {
        View found = find(root, text);
        assertTrue("no \"" + text + "\" in:\n" + texts(root), found != null);
        while (!found.isClickable()) found = (View) found.getParent();
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** The open dialog's view, else the screen's. */
    static View root(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Types into the open dialog's fields in order and presses its button. */
    static void answer(int button, String... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        for (View view : all(dialog.getWindow().getDecorView())) {
            if (view instanceof EditText field && i < values.length) field.setText(values[i++]);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the open dialog's list. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().equals(item)) {
                dialog.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    /** The view and all views under it. */
    static java.util.List<View> all(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i)));
        return out;
    }

    /** The first shown view of the type, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
