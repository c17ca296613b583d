/*
 * Drives the BMS screen against a StubJbdBoard registered under one address in StubBle, and checks
 * what the user sees after connecting, tapping and changing the board between polls. Each test
 * starts with Bluetooth ready and the board nearby, and ends the shared session afterwards so the
 * next test connects afresh. The board's public fields are changed during a test, and the
 * assertions then wait through waitFor for a later reading to show them. Two tests replace the
 * board with a Wrapped radio, which drops the link either while services are read or while a write
 * waits for its acknowledgement.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solrilia.chargerutility.Screen.tap;
import static ru.solrilia.chargerutility.Screen.texts;
import static ru.solrilia.chargerutility.Screen.waitFor;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.solrilia.chargerutility.bms.android.BmsConnectionService;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.bms.android.JbdBleLink;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubJbdBoard;

@RunWith(RobolectricTestRunner.class)
public class BmsActivityTest {
    /**
     * Address the board is registered under; a Wrapped radio registers itself at the same address
     * and so takes the board's place.
     */
    private static final String JBD = "A4:C1:38:5E:11:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read and change its fields while connected; the screen sees a change only on a later
     * reading.
     */
    private final StubJbdBoard board = new StubJbdBoard();

    @Before public void nearby() {
        Screen.bluetoothReady();
        StubBle.add(JBD, board);
    }

    @After public void end() throws Exception {
        // Runs after every test, failed ones included, so a live session does not carry over into
        // the next test.
        Screen.endSession();
    }

    /** The board, seen through a radio that runs onWrite first; replaces the board at its address. */
    private abstract class Wrapped implements StubBle.Peripheral {
        Wrapped() { StubBle.add(JBD, this); }
        @Override public String name() { return board.name(); }
        @Override public List<UUID> advertised() { return board.advertised(); }
        @Override public List<BluetoothGattService> services() { return board.services(); }
        /**
         * By default a write goes straight to the board; subclasses override this to hold or drop
         * the link first and then call super.
         */
        @Override public void onWrite(StubBle.Link link, UUID characteristic, byte[] value) { board.onWrite(link, characteristic, value); }
    }

    /** Opens the screen from a home row and waits for the first readings. */
    private BmsActivity connected() throws Exception {
        // The name and profile are the ones the home screen passes for this board.
        return Screen.openBms(JBD, "JBD-SP04S034", "jbd_bms");
    }

    @Test public void connectsJbdAndTheNotificationReopensTheScreen() throws Exception {
        connected();
        // Connecting stores the address as the last BMS, and its profile under a per-address key,
        // in the "charger" preferences.
        assertEquals(JBD, app.getSharedPreferences("charger", Context.MODE_PRIVATE).getString("bms.last_address", ""));
        assertEquals("jbd_bms", app.getSharedPreferences("charger", Context.MODE_PRIVATE).getString("bms.profile." + JBD, ""));

        // Robolectric only records a started service, so the test builds and starts it by hand to
        // reach its foreground notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BmsConnectionService.class.getName(), started.getComponent().getClassName());
        BmsConnectionService service = Robolectric.buildService(BmsConnectionService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is opened as a new activity, which must show the same
        // connected session.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        BmsActivity again = Robolectric.buildActivity(BmsActivity.class, reopen).setup().get();
        assertTrue(texts(again).contains("JBD-SP04S034\n"));
        assertTrue(texts(again).contains("BMS подключена"));
    }

    @Test public void overviewShowsTheBoardsValuesChartAndTotals() throws Exception {
        BmsActivity screen = connected();
        String shown = texts(screen);
        // Values as the screen formats them, with comma decimals; on failure the message prints
        // the whole screen text.
        for (String value : new String[]{"13,24 В", "-4,20 А", "-55,6 Вт", "76,40 из 100,00 А·ч", "24,5 °C", "26,1 °C"}) {
            assertTrue(value + " in\n" + shown, shown.contains(value));
        }
        assertFalse(shown.contains("Выключен"));
        // Turning the charge MOS off and setting a positive 10 A must show up on a later poll as a
        // switched-off key and the new current.
        board.chargeMos = false;
        board.currentA = 10;
        waitFor(() -> texts(screen).contains("Выключен") && texts(screen).contains("10,00 А"));
        // The session chart shows the samples; the discharge before the change was integrated.
        assertEquals(View.VISIBLE, screen.getWindow().getDecorView().findViewWithTag("bms_chart").getVisibility());
        // The board reported -4,20 A before the change and 10 A after it, so the session totals
        // must hold both discharge and charge ampere-hours.
        JSONObject report = screen.bugReportDetails();
        assertTrue(report.getJSONObject("totals").getDouble("dischargeAh") > 0);
        assertTrue(report.getJSONObject("totals").getDouble("chargeAh") > 0);
        assertTrue(report.getJSONObject("bmsConnection").getBoolean("connected"));
    }

    @Test public void cellsTabShowsVoltagesSpreadAndBalancing() throws Exception {
        BmsActivity screen = connected();
        tap(screen, "Ячейки");
        // Traced: the lowest cell is 3,298 V (№4) and the highest 3,321 V (№3), so the spread is
        // 3321 − 3298 = 23 mV; only cell 3 is marked as balancing.
        String shown = texts(screen);
        for (String value : new String[]{"Ячейки · 4", "3,298 В · №4", "3,321 В · №3", "23 мВ", "Ячейка 3\n3,321 В · баланс",
                "Ячейка 1\n3,312 В\n"}) {
            assertTrue(value + " in\n" + shown, shown.contains(value));
        }
        assertTrue(shown.contains("Балансировка\n№3"));
        // With every balance bit cleared, the balancing plaque must change to "not running" on a
        // later reading.
        board.balanceBits = 0;
        waitFor(() -> texts(screen).contains("Балансировка\nне идёт"));
    }

    @Test public void disconnectsAndReconnects() throws Exception {
        BmsActivity screen = connected();
        // Empties the record of started services, so the checks below see only what the disconnect
        // and the reconnect do.
        shadowOf(app).clearStartedServices();
        tap(screen, "Отключить");
        assertTrue(texts(screen).contains("BMS отключена"));
        // Disconnecting also stops the foreground service.
        assertEquals(BmsConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // This changes while disconnected, so 40 % can appear only if reconnecting reads the board
        // again.
        board.soc = 40;
        tap(screen, "Подключиться снова");
        waitFor(() -> texts(screen).contains("BMS подключена") && texts(screen).contains("40 %"));
        assertTrue(texts(screen).contains("Отключить"));
    }

    @Test public void aBoardThatDropsEachLinkBeforeItIsReadyIsGivenUpAfterTheRetries() throws Exception {
        new Wrapped() {
            /** The link drops with status 133 while the services are read, before it is ready. */
            @Override public List<BluetoothGattService> services() {
                // Reaches through private fields of the shared BmsSession to the GATT object of
                // its current link. It fires a disconnect with status 133 from inside service
                // discovery, so every attempt, retries included, drops before the link is ready.
                BluetoothGatt gatt = ReflectionHelpers.getField(ReflectionHelpers.getField(BmsSession.get(app), "link"), "gatt");
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return board.services();
            }
        };
        // Opened directly with the extras the home screen sends, because connected() would wait
        // for first readings that never come.
        BmsActivity screen = Robolectric.buildActivity(BmsActivity.class, new Intent(app, BmsActivity.class)
                .putExtra("device.address", JBD).putExtra("device.name", "JBD-SP04S034")
                .putExtra("device.bms_profile", "jbd_bms")).setup().get();
        // Once the retries run out, the screen shows the disconnected state along with the last
        // Bluetooth status.
        waitFor(() -> texts(screen).contains("BMS отключена · Bluetooth 133"));
    }

    @Test public void aWriteWhoseLinkDropsBeforeItIsAcknowledgedFails() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        AtomicBoolean stall = new AtomicBoolean();
        new Wrapped() {
            /** Writes are acknowledged ones only, so a write waits up to 4 s for its acknowledgement. */
            @Override public List<BluetoothGattService> services() {
                List<BluetoothGattService> services = board.services();
                // Clearing the write-without-response property on every characteristic leaves only
                // acknowledged writes.
                for (BluetoothGattService service : services) for (BluetoothGattCharacteristic value : service.getCharacteristics())
                    ReflectionHelpers.setField(value, "mProperties", value.getProperties() & ~BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                return services;
            }
            /** While stalled, the radio holds after this write, so the next one gets no acknowledgement. */
            @Override public void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
                // Once stalling is on, onWrite blocks here for up to 5 s or until released.
                if (stall.get()) try { released.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                super.onWrite(link, characteristic, value);
            }
        };
        // The link is driven directly, without a screen, and its listener ignores every update.
        JbdBleLink link = new JbdBleLink(app, (text, ready) -> { });
        link.connect(JBD);
        waitFor(link::ready);
        stall.set(true);
        link.write(new byte[]{1});
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The second write runs on its own thread because it blocks until it is acknowledged or
        // fails.
        Thread writer = new Thread(() -> {
            try { link.write(new byte[]{2}); } catch (Exception e) { failure.set(e); }
        });
        writer.start();
        while (ReflectionHelpers.getField(link, "writing") == null) Thread.sleep(1);
        // Disconnects once the private writing field shows the write is in flight; that pending
        // write must then fail rather than wait on.
        link.disconnect();
        // The join allows 2 s, less than the 4 s acknowledgement wait, so an IOException recorded
        // by then came from the disconnect and not from the timeout.
        writer.join(2_000);
        // Releases the held onWrite so nothing stays blocked after the test.
        released.countDown();
        assertTrue(String.valueOf(failure.get()), failure.get() instanceof IOException);
    }
}
