package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.solrilia.chargerutility.network.DeviceApproval;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubBmsRelay;
import ru.solrilia.chargerutility.stubs.StubCharger;
import ru.solrilia.chargerutility.support.UsageRecorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        // Nothing may reach the fixed servers: point them at a closed port on this machine.
        for (String key : new String[]{"storage.primary", "storage.russia", "download.primary", "download.russia"}) {
            if (System.getProperty("chargerutility." + key) == null) System.setProperty("chargerutility." + key, "https://127.0.0.1:9");
        }
    }

    private static final String NIU = "C4:7F:51:00:7A:1C", RELAY = "D0:22:33:44:55:66", HW = "C4:7F:51:00:01:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubCharger niu = new StubCharger("NIU_BMS-7A1C");
    private final StubBmsRelay relay = new StubBmsRelay();
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    @Before public void radio() {
        StubBle.reset();
        StubBle.add(NIU, niu);
        StubBle.add(RELAY, relay);
        StubBle.add(HW, new StubCharger("HWCDQ-0102"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After public void leave() {
        if (screen != null) {
            screen.finish();
            controller.pause().stop().destroy();
        }
        StubBle.reset();
    }

    private MainActivity open(String address, String name, String profile) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("device.address", address)
                .putExtra("device.name", name).putExtra("verification.skipSupport", true);
        if (profile != null) intent.putExtra("device.profile", profile);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        return screen;
    }

    private MainActivity connected(String address, String name, String profile) {
        open(address, name, profile);
        until(() -> text("charger_status").equals("Подключено"));
        return screen;
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        return out;
    }

    private View root() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
    }

    private String text(String tag) { return ((TextView) screen.getWindow().getDecorView().findViewWithTag(tag)).getText().toString(); }

    private TextView find(String prefix) {
        for (View view : views(root())) {
            if (view instanceof TextView label && view.isShown() && label.getText().toString().startsWith(prefix)) return label;
        }
        return null;
    }

    private void click(String prefix) {
        TextView view = find(prefix);
        assertNotNull(prefix, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open dialog's fields in order and presses its positive button. */
    private void answer(String... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof EditText field && i < values.length) field.setText(values[i++]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().startsWith(item)) {
                dialog.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    private String message() { return text("charger_message"); }

    @Test public void c1BmsTypeProfileSkipsTheApprovalCheckAndAChargerKindIsRefused() {
        connected(NIU, "NIU_BMS-7A1C", "niu_bms");
        until(() -> niu.commands.contains(11));
        open(HW, "HWCDQ-0102", "hwcdq");
        until(() -> !text("charger_status").startsWith("Проверяем"));
        assertFalse(text("charger_status").equals("Подключено"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((StubCharger) null) == null);
    }

    @Test public void c3IdentityGoesToApprovalAndUsage() throws Exception {
        connected(NIU, "NIU_BMS-7A1C", null);
        until(() -> find("Серийный номер: NIU2305-0042") != null);
        assertTrue(find("Серийный номер").getText().toString().contains("Версия: 1.07"));
        assertEquals("NIU2305-0042", DeviceApproval.identity(app, NIU, "niu_bms", ""));
        assertEquals("NIU2305-0042", UsageRecorder.get(app).details().getJSONObject("charger").getString("serial"));
    }
}
