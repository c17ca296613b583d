/*
 * Tests the launcher screen, which scans nearby Bluetooth devices and sorts them into a charger
 * card and a BMS card. Tapping a device opens the charger or BMS screen with its address and
 * profile in the intent. Devices are registered in StubBle before the activity is built, then
 * main-looper time is advanced so scan results arrive. Typed addresses, unknown devices, refused
 * permission, a disabled adapter and saved or live BMS sessions are each checked through shown
 * text, dialogs, toasts and started intents.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solrilia.chargerutility.Screen.tap;
import static ru.solrilia.chargerutility.Screen.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubJbdBoard;
import ru.solrilia.chargerutility.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeviceHomeActivityTest {
    private static final String JBD = "A4:C1:38:5E:11:01";
    private static final String CHARGER = "C8:47:8C:00:20:01";
    /**
     * It advertises neither a known name nor a known service, so it appears only when all devices
     * are shown.
     */
    private static final String OTHER = "D0:11:22:33:44:55";

    /** The update check finds no server, whatever test class started one before. */
    @Before public void begin() {
        StubServers.stop();
    }

    @After public void end() throws Exception {
        Screen.endSession();
    }

    /** A device that only advertises its name and the given services. */
    static StubBle.Peripheral advertising(String name, UUID... services) {
        // Offers no GATT services and ignores writes, so it only shows up in scans.
        return new StubBle.Peripheral() {
            @Override public String name() { return name; }
            @Override public List<UUID> advertised() { return List.of(services); }
            @Override public List<BluetoothGattService> services() { return List.of(); }
            @Override public void onWrite(StubBle.Link link, UUID characteristic, byte[] value) { }
        };
    }

    /** The launcher with Bluetooth on and allowed, after the first scan results. */
    private DeviceHomeActivity scanned() {
        Screen.bluetoothReady();
        StubBle.add(JBD, new StubJbdBoard());
        StubBle.add(CHARGER, advertising("HWCDQ-2000"));
        StubBle.add(OTHER, advertising("Mi Band 7"));
        DeviceHomeActivity home = Robolectric.buildActivity(DeviceHomeActivity.class).setup().get();
        // One second of looper time lets the first scan results reach the screen.
        idle(1);
        return home;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Takes the next started activity and fails unless it is the expected screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void typeAddress(View search, String text) {
        tap(search, "Ввести MAC-адрес");
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the dialog's first EditText, confirms, and idles so the screen handles the
        // entry.
        Screen.first(typed.getWindow().getDecorView(), EditText.class).setText(text);
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void scanFillsBothCardsShowAllWidensAndRetryScansAgain() {
        // A charger whose name says nothing is known by its CAN-Control service.
        StubBle.add("C8:47:8C:00:20:02", advertising("Station 7", StubBle.uuid16("fff0")));
        DeviceHomeActivity home = scanned();
        String shown = texts(home);
        // Expected order of the text: the charger heading, then both chargers, then the BMS
        // heading, then the JBD board.
        assertTrue(shown, shown.indexOf("Подключить зарядник") < shown.indexOf("HWCDQ-2000")
                && shown.indexOf("Подключить зарядник") < shown.indexOf("Station 7")
                && shown.indexOf("Station 7") < shown.indexOf("Подключить BMS")
                && shown.indexOf("HWCDQ-2000") < shown.indexOf("Подключить BMS")
                && shown.indexOf("Подключить BMS") < shown.indexOf("JBD-SP04S034"));
        // A device matching neither card is left out of both.
        assertFalse(shown.contains("Mi Band 7"));

        tap(home, "Подключить зарядник");
        assertTrue(texts(dialog()).contains("HWCDQ-2000"));
        assertFalse(texts(dialog()).contains("JBD-SP04S034"));
        // Showing all devices widens the list to every scanned device, BMS boards included.
        tap(dialog(), "Показать все Bluetooth-устройства");
        assertTrue(texts(dialog()).contains("Mi Band 7\n"));
        assertTrue(texts(dialog()).contains("JBD-SP04S034"));

        // After 12 s of looper time the scan reports it has finished; a device removed before the
        // retry must not come back.
        idle(12);
        assertTrue(texts(dialog()).contains("Поиск завершён"));
        StubBle.remove(OTHER);
        tap(dialog(), "Повторить поиск");
        idle(1);
        assertTrue(texts(dialog()).contains("Ищем устройства рядом…"));
        assertTrue(texts(dialog()).contains("HWCDQ-2000"));
        assertFalse(texts(dialog()).contains("Mi Band 7"));
    }

    @Test public void typedAddressOpensTheDeviceAndAMalformedOneShowsAToast() {
        DeviceHomeActivity home = scanned();
        tap(home, "Подключить зарядник");
        View search = dialog();
        // "12:34:5" is not six hex pairs, so a toast appears and no screen is started.
        typeAddress(search, "12:34:5");
        assertEquals("Введите Bluetooth-адрес вида AA:BB:CC:DD:EE:FF", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A lowercase address is accepted and passed on in uppercase.
        typeAddress(search, "c8:47:8c:00:20:99");
        assertEquals("C8:47:8C:00:20:99", started(home, MainActivity.class).getStringExtra("device.address"));
    }

    @Test public void tappingRowsOpensTheChargerOrTheBmsScreenAskingTheTypeWhenUnknown() {
        DeviceHomeActivity home = scanned();
        tap(home, "HWCDQ-2000");
        Intent charger = started(home, MainActivity.class);
        assertEquals(CHARGER, charger.getStringExtra("device.address"));
        // The charger's name alone selects the "hwcdq" profile.
        assertEquals("hwcdq", charger.getStringExtra("device.profile"));

        tap(home, "JBD-SP04S034");
        Intent bms = started(home, BmsActivity.class);
        assertEquals(JBD, bms.getStringExtra("device.address"));
        assertEquals("jbd_bms", bms.getStringExtra("device.bms_profile"));

        tap(home, "Подключить BMS");
        tap(dialog(), "Показать все Bluetooth-устройства");
        tap(dialog(), "Mi Band 7");
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Тип BMS", shadowOf(asked).getTitle().toString());
        // An unknown device asks for the BMS type, and item 1 leads to ant_bms.
        shadowOf(asked).clickOnItem(1);
        Intent ant = started(home, BmsActivity.class);
        assertEquals(OTHER, ant.getStringExtra("device.address"));
        assertEquals("ant_bms", ant.getStringExtra("device.bms_profile"));
    }

    @Test public void refusedPermissionAndAdapterOffShowTheirProblem() {
        // Without bluetoothReady the activity asks for permissions with request code 41; both are
        // denied.
        DeviceHomeActivity refused = Robolectric.buildActivity(DeviceHomeActivity.class).setup().get();
        assertEquals(41, shadowOf(refused).getLastRequestedPermission().requestCode);
        refused.onRequestPermissionsResult(41, shadowOf(refused).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(texts(refused).contains("Для поиска нужен доступ к Bluetooth. Нажмите карточку, чтобы разрешить."));

        Screen.bluetoothReady();
        // With the adapter off, the activity asks to enable it, and a cancelled answer leaves a
        // message on the card.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceHomeActivity off = Robolectric.buildActivity(DeviceHomeActivity.class).setup().get();
        Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(texts(off).contains("Bluetooth выключен. Нажмите карточку, чтобы включить и найти устройства."));
    }

    @Test public void remembersTheBmsShowsTheLiveSessionAndHidesTheNotice() throws Exception {
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("charger", Context.MODE_PRIVATE);
        // The saved last BMS is shown as a saved row even when no such device is nearby.
        saved.edit().putString("bms.last_address", "A4:C1:38:00:00:07").putString("bms.last_name", "Гараж JBD").commit();
        DeviceHomeActivity home = scanned();
        assertTrue(texts(home).contains("Гараж JBD\nA4:C1:38:00:00:07\nСохранено · подключиться"));

        // Connecting the shared session from outside the screen makes the home screen show that
        // device as connected.
        BmsSession.get(home).connect(JBD, "JBD-SP04S034", BmsProfile.JBD);
        Screen.waitFor(() -> texts(home).contains("JBD-SP04S034\n" + JBD + "\nПодключено · открыть"));

        // Dismissing the notice hides it and records support_notice_seen in the preferences.
        tap(home, "Понятно");
        assertFalse(texts(home).contains("Диагностика включена"));
        assertTrue(saved.getBoolean("support_notice_seen", false));
    }
}
