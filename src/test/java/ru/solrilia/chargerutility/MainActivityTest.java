/*
 * Drives MainActivity under Robolectric against devices registered in StubBle, and checks both
 * what the screen shows and what each device receives. Before each test the registry is refilled
 * with an NIU charger, a BMS relay and an HWCDQ charger, and Bluetooth is enabled with scan and
 * connect granted. After each test the open activity is torn down and the registry is cleared.
 * Tests reach a screen through open, connected or refused, act through click, Screen.answer and
 * Screen.choose, and wait with until. Each open closes the previous MainActivity first.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solrilia.chargerutility.Screen.answer;
import static ru.solrilia.chargerutility.Screen.choose;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.solrilia.chargerutility.network.DeviceApproval;
import ru.solrilia.chargerutility.network.DeviceApprovalPolicy;
import ru.solrilia.chargerutility.ui.ChargeOverview;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubBmsRelay;
import ru.solrilia.chargerutility.stubs.StubCamera;
import ru.solrilia.chargerutility.stubs.StubCharger;
import ru.solrilia.chargerutility.stubs.StubServers;
import ru.solrilia.chargerutility.support.ChargeHistory;
import ru.solrilia.chargerutility.support.ConnectionKeeperService;
import ru.solrilia.chargerutility.support.UsageRecorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * HW is registered in radio with its own StubCharger; tests that must inspect that charger's
     * commands register a fresh one under the same address.
     */
    private static final String NIU = "C4:7F:51:00:7A:1C", RELAY = "D0:22:33:44:55:66", HW = "C4:7F:51:00:01:02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so tests can read what the NIU received: commands, config, restarts,
     * firmware and passwordHash.
     */
    private final StubCharger niu = new StubCharger("NIU_BMS-7A1C");
    private final StubBmsRelay relay = new StubBmsRelay();
    /**
     * Set by open and cleared by close; a null screen tells close there is nothing to tear down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    /**
     * Runs once for the whole class, before the first test; nothing here stops the servers.
     */
    @BeforeClass public static void servers() throws Exception { StubServers.start(); }

    @Before public void radio() {
        // The reset comes before the adds, so devices a test added, such as the unnamed band in
        // h1, do not carry over.
        StubBle.reset();
        StubBle.add(NIU, niu);
        StubBle.add(RELAY, relay);
        StubBle.add(HW, new StubCharger("HWCDQ-0102"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Permissions and the adapter state must be set before open, because setup runs the
        // activity's creation at once.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After public void leave() {
        close();
        StubBle.reset();
    }

    /**
     * Dismisses a lingering dialog, finishes the activity and drives it through pause, stop and
     * destroy. It then idles the looper so callbacks posted during teardown run before anything
     * new is built. Clearing screen makes a second call do nothing, so leave is harmless after a
     * test that already closed.
     */
    private void close() {
        if (screen == null) return;
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        screen.finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        screen = null;
    }

    /**
     * The address and name always go in, and skipSupport is always true. The profile extra is left
     * out when null, so the screen picks the kind itself; c2 relies on this to get NIU from the
     * name. setup runs the activity up to resumed, and the method returns without waiting for a
     * connection.
     */
    private MainActivity open(String address, String name, String profile) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("device.address", address)
                .putExtra("device.name", name).putExtra("verification.skipSupport", true);
        if (profile != null) intent.putExtra("device.profile", profile);
        // Tearing down the previous activity first means two screens never hold links at once.
        close();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        return screen;
    }

    private MainActivity connected(String address, String name, String profile) {
        open(address, name, profile);
        // Gives up after the 10 s wall-clock limit of until.
        until(() -> text("charger_status").equals("Подключено"));
        return screen;
    }

    /** Opens a charger kind: the stand-in server refuses it and the screen says so in its dialog, which is closed. */
    private void refused(String address, String name, String profile) {
        open(address, name, profile);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cast assumes the latest dialog is an AlertDialog. Title and message must match
        // exactly, so any other dialog that shows first fails here.
        assertEquals(DeviceApprovalPolicy.AUTHORIZATION_TITLE, shadowOf(dialog).getTitle().toString());
        assertEquals(DeviceApprovalPolicy.unauthorizedMessage(address), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling runs the dismiss callbacks before the caller clicks or reads labels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round advances the main looper by 20 ms and sleeps 5 ms of real time so the radio and
     * worker threads can progress. For example, a reading that appears after 3 s of looper time
     * needs about 150 rounds. The deadline is measured in wall-clock time, not looper time. The
     * last idle runs whatever the satisfying work posted.
     */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws rather than returning null when no view has the tag or the view is not a TextView.
     */
    private String text(String tag) { return ((TextView) screen.getWindow().getDecorView().findViewWithTag(tag)).getText().toString(); }

    /**
     * Searches Screen.root, which is the showing dialog's view if there is one, else the
     * activity's. Screen labels cannot be found while a dialog is open. Returns the first shown
     * TextView, in depth-first order, whose text starts with prefix, or null.
     */
    private TextView find(String prefix) {
        for (View view : Screen.all(Screen.root(screen))) {
            if (view instanceof TextView label && view.isShown() && label.getText().toString().startsWith(prefix)) return label;
        }
        return null;
    }

    private void click(String prefix) {
        TextView view = find(prefix);
        assertNotNull(prefix, view);
        // Clicks the label itself, unlike Screen.tap, which climbs to the nearest clickable
        // parent.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() { return text("charger_message"); }

    @Test public void c1BmsTypeProfileSkipsTheApprovalCheckAndAChargerKindIsRefused() {
        connected(NIU, "NIU_BMS-7A1C", "niu_bms");
        // Lets the NIU session get as far as receiving command 11 before another device is opened
        // over it.
        until(() -> niu.commands.contains(11));
        StubCharger charger = new StubCharger("HWCDQ-0102");
        // Replacing the HW registration gives a charger whose command list starts empty, so any
        // traffic the refused screen sends would show.
        StubBle.add(HW, charger);
        refused(HW, "HWCDQ-0102", "hwcdq");
        // Three seconds of looper time after the refusal must change neither the status text nor
        // the empty command list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DeviceApprovalPolicy.unauthorizedMessage(HW), text("charger_status"));
        assertTrue(charger.commands.isEmpty());
        // A refused charger's chooser offers no BMS-type kind, which would skip the check.
        click("Профиль:");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every listed item is checked, not just the first.
        for (int i = 0; i < chooser.getListView().getCount(); i++) {
            assertFalse(chooser.getListView().getItemAtPosition(i).toString().contains("BMS"));
        }
    }

    @Test public void h1AnUnnamedDeviceOpenedAsAChargerIsListedInTheChargerCardOnTheNextScan() throws Exception {
        // The advertiser comes from DeviceHomeActivityTest and carries a name no charger kind
        // matches.
        StubBle.add("D0:11:22:33:44:55", DeviceHomeActivityTest.advertising("Mi Band 7"));
        refused("D0:11:22:33:44:55", "Mi Band 7", null);
        // The charger screen is closed first, so only the home screen is live during the scan.
        close();
        DeviceHomeActivity home = Robolectric.buildActivity(DeviceHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.tap(home, "Подключить зарядник");
        assertTrue(Screen.texts(Screen.root(home)).contains("Mi Band 7"));
        // The home screen made the process-wide BMS session: the next test class starts without it.
        Screen.endSession();
    }

    @Test public void c2ProfileIsRecognisedSwitchedOnConnectOrChosen() {
        // With no profile extra, the kind is recognised from the advertised name.
        open(NIU, "NIU_BMS-7A1C", null);
        assertNotNull(find("Профиль: " + ChargerModel.Kind.NIU.title));
        // withCan must be set before open for the relay to offer that service when connected.
        relay.withCan = true;
        open(RELAY, "BMS Relay 2", "bms_relay");
        // The relay offers CAN-Control's service: the charger kind goes through its own check first.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(find("Профиль: " + ChargerModel.Kind.CAN_CONTROL.title));
        // The CAN_CONTROL check ends in its dialog, so the relay never gets to connected and
        // receives no command.
        assertFalse(text("charger_status").equals("Подключено"));
        assertTrue(relay.commands.isEmpty());
        // Chosen by hand: from a BMS-type kind, where the chooser lists every kind.
        relay.withCan = false;
        // The relay now lacks CAN, and the bms_display profile opens it as a BMS-type kind, whose
        // chooser lists BMS_RELAY.
        open(RELAY, "BMS Relay 2", "bms_display");
        click("Профиль:");
        choose(ChargerModel.Kind.BMS_RELAY.title);
        until(() -> text("charger_status").equals("Подключено"));
        until(() -> find("Bluetooth-адрес BMS: A4:C1:38:0B:55:21") != null);
    }

    @Test public void c3IdentityGoesToApprovalAndUsage() throws Exception {
        connected(NIU, "NIU_BMS-7A1C", null);
        until(() -> find("Серийный номер: NIU2305-0042") != null);
        assertTrue(find("Серийный номер").getText().toString().contains("Версия: 1.07"));
        // The serial read from the charger is what DeviceApproval stores for this address and the
        // niu_bms profile.
        assertEquals("NIU2305-0042", DeviceApproval.identity(app, NIU, "niu_bms", ""));
        assertEquals("NIU2305-0042", UsageRecorder.get(app).details().getJSONObject("charger").getString("serial"));
    }

    @Test public void c4OverviewShowsTelemetryAndOpensAChargeSession() throws Exception {
        connected(NIU, "NIU_BMS-7A1C", null);
        until(() -> find("Идёт зарядка") != null);
        ChargeOverview overview = screen.getWindow().getDecorView().findViewWithTag("charge_overview");
        // The voltage shown is compared with a tolerance of 0.01.
        assertEquals(58.2, overview.state().voltage().value(), 0.01);
        assertNotNull(find("Разброс ячеек"));
        until(() -> {
            // Any exception, such as a missing sessionId key, counts as not yet and keeps until
            // polling.
            try { return !UsageRecorder.get(app).details().getString("sessionId").isEmpty(); }
            catch (Exception e) { return false; }
        });
    }

    @Test public void c4OverviewShownAgainStillLosesItsFreshDataInTime() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(host);
        host.setContentView(page);
        ChargeOverview overview = new ChargeOverview(host);
        page.addView(overview);
        // The data is fresh only until 1 s after now. Detaching and reattaching the view must not
        // cancel that expiry, so 2 s later the label reads the no-fresh-data text.
        overview.bind(ChargeOverviewState.resolve(ChargerModel.Kind.NIU, null, null, null, true, true), SystemClock.elapsedRealtime() + 1_000);
        page.removeView(overview);
        page.addView(overview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Нет свежих данных", ((TextView) overview.findViewWithTag("charging_status")).getText().toString());
    }

    @Test public void c4UsageKeepsOnlyTheReadingsADeviceHas() {
        // The relay reports its signal and an output code, but no voltage and no output state of its own.
        MiniProtocol relayReport = new MiniProtocol();
        relayReport.receive(ChargerModel.Kind.BMS_RELAY, "STATE:CONNECTED;RSSI:-61;OUT:1".getBytes(StandardCharsets.UTF_8));
        // Both readings come back NaN, not zero, for a kind that lacks them.
        assertTrue(Double.isNaN(Telemetry.voltage(ChargerModel.Kind.BMS_RELAY, relayReport.telemetry())));
        assertTrue(Double.isNaN(Telemetry.output(ChargerModel.Kind.BMS_RELAY, relayReport.telemetry())));
        // A sample without a voltage reading leaves the average voltage to the samples that had one.
        List<Map<String, Object>> ended = new ArrayList<>();
        ChargeHistory history = new ChargeHistory((type, session, data) -> { if (type.equals("charge_end")) ended.add(data); });
        // The first sample has a voltage of 58.0 and the second has NaN. If the NaN counted as
        // zero, the average would be (58.0 + 0) / 2 = 29.0 instead of 58.0.
        history.sample(0, 0, 58.0, 10.0, 580.0, 10.0, Double.NaN, Double.NaN);
        history.sample(1_000, 1_000, Double.NaN, 10.0, 580.0, 10.0, Double.NaN, Double.NaN);
        // finish emits charge_end, which the listener above collects into ended.
        history.finish("output_off");
        assertEquals(58.0, (double) ended.get(0).get("averageVoltage"), 0.001);
    }

    @Test public void c5DialsOfAnUnapprovedChargerStayUnreadAndSendNothing() {
        StubCharger charger = new StubCharger("HWCDQ-0102");
        StubBle.add(HW, charger);
        refused(HW, "HWCDQ-0102", "hwcdq");
        View plus = screen.getWindow().getDecorView().findViewWithTag("dial_plus");
        // The plus dial stays disabled because no limit was read from the refused charger.
        assertFalse(plus.isEnabled());
        assertNotNull(find("Предел не прочитан"));
        assertTrue(charger.commands.isEmpty());
    }

    @Test public void c6SettingsAreReadAndWrittenAndChargerLimitsRefuseAValue() {
        connected(NIU, "NIU_BMS-7A1C", null);
        until(() -> find("Количество последовательных ячеек: 16 S") != null);
        click("Количество последовательных ячеек");
        // The value typed is 20, and the stored byte in config[3] must follow it.
        answer(AlertDialog.BUTTON_POSITIVE, "20");
        until(() -> find("Количество последовательных ячеек: 20 S") != null);
        assertEquals(20, niu.config[3]);
        click("Режим BMS: BMS");
        choose("По напряжению");
        until(() -> niu.config[0] == 1);
        // Uses the HWCDQ charger registered in radio, whose limits are never received because it
        // is refused.
        refused(HW, "HWCDQ-0102", "hwcdq");
        click("Напряжение зарядки");
        answer(AlertDialog.BUTTON_POSITIVE, "54");
        // Checked right after answer, without until, so the refusal message is set synchronously
        // by the tap.
        assertEquals("Пределы зарядника ещё не получены. Повторите чтение настроек.", message());
    }

    @Test public void c7OutputOfAnUnapprovedChargerIsNotSwitched() {
        StubCharger charger = new StubCharger("HWCDQ-0102");
        StubBle.add(HW, charger);
        refused(HW, "HWCDQ-0102", "hwcdq");
        click("Выход: нет данных");
        until(() -> message().equals("Сначала подключите зарядник"));
        assertTrue(charger.commands.isEmpty());
    }

    @Test public void c8DeviceActionsReachTheDevice() {
        connected(RELAY, "BMS Relay 2", "bms_relay");
        click("Найти BMS через ретранслятор");
        // The scan command must reach the relay and move its state.
        until(() -> relay.state.equals("SCANNING"));
        click("Подключить выбранную BMS");
        until(() -> find("-61 дБм") != null && relay.state.equals("CONNECTED"));
        // Opening the NIU closes the relay screen first, so only the NIU link is live when restart
        // is tapped.
        connected(NIU, "NIU_BMS-7A1C", null);
        click("Перезапустить зарядник");
        until(() -> niu.restarts == 1);
    }

    @Test public void c9PasswordLoginAndChange() {
        connected(NIU, "NIU_BMS-7A1C", null);
        click("Ввести пароль");
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        // A wrong password 1234 is tried first, so its rejection must show before the correct 0000
        // is accepted.
        until(() -> message().startsWith("Зарядник отклонил изменение"));
        click("Ввести пароль");
        answer(AlertDialog.BUTTON_POSITIVE, "0000");
        until(() -> message().equals("Пароль принят"));
        click("Сменить пароль");
        // The change dialog's fields are filled in order: current password, then new one.
        answer(AlertDialog.BUTTON_POSITIVE, "0000", "4321");
        until(() -> message().equals("Пароль изменён"));
        assertEquals(StubCharger.md5("4321"), niu.passwordHash);
    }

    @Test public void c10FirmwareUpdateShowsProgressKeepsAppUpdatesWaitingAndCancels() throws Exception {
        connected(NIU, "NIU_BMS-7A1C", null);
        byte[] image = new byte[3000];
        // Values wrap when cast to byte, so the content varies. For example, i = 40 gives 280,
        // stored as 24.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        // Read by reflection from the private updates object, so renaming either field breaks this
        // test.
        BooleanSupplier busy = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "updates"), "firmwareBusy");
        // holdBlocks stops the transfer at 1024 bytes, and release is called only after cancel, so
        // the cancel takes effect at exactly that count.
        niu.holdBlocks = true;
        pickFile("Обновить прошивку", file);
        until(() -> niu.firmware.size() == 1024);
        assertTrue(busy.getAsBoolean());
        click("Отменить прошивку");
        niu.release();
        until(() -> text("firmware_progress").equals("Передача отменена на 1024 байтах"));
        assertFalse(busy.getAsBoolean());
        pickFile("Обновить прошивку", file);
        until(() -> text("firmware_progress").equals("Прошивка передана"));
        // After the second full transfer, the charger's buffer must equal all 3000 bytes of the
        // image.
        assertArrayEquals(image, niu.firmware.toByteArray());
    }

    @Test public void c11ScreenTextIsRenderedButNotSentToAnUnapprovedCharger() {
        // No charger is registered under this name; the refusal dialog still appears for HW.
        refused(HW, "HWCAN", "hwcan");
        click("Текст на экран");
        answer(AlertDialog.BUTTON_POSITIVE, "48V");
        ImageView preview = screen.getWindow().getDecorView().findViewWithTag("media_preview");
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is rendered locally at 100 pixels wide even though nothing is sent.
        assertEquals(100, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        until(() -> message().equals("Соединение закрыто"));
    }

    @Test public void c12FaultCodesAreDecoded() {
        open(NIU, "NIU_BMS-7A1C", null);
        click("Расшифровать код ошибки");
        // Each kind takes its code in its own input form: a plain number here and a
        // colon-separated pair for the relay.
        answer(AlertDialog.BUTTON_POSITIVE, "5");
        assertNotNull(find("Выход: блокировка перенапряжения\nОтключение: неисправность модуля"));
        open(RELAY, "BMS Relay 2", "bms_relay");
        click("Расшифровать код ошибки");
        answer(AlertDialog.BUTTON_POSITIVE, "02:09");
        assertNotNull(find("Модуль Выключен\nВентилятор Неисправен"));
    }

    @Test public void c13QrCodeAsksForTheCameraAndOpensThatCharger() throws Exception {
        connected(NIU, "NIU_BMS-7A1C", null);
        StubCharger other = new StubCharger("NIU_BMS-9B2D");
        StubBle.add("C4:7F:51:00:9B:2D", other);
        click("Сканировать QR-код");
        // The tap must ask for CAMERA before any scan starts; the grant is then delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<QrScanActivity> scanner = Robolectric.buildActivity(QrScanActivity.class, scan.intent).setup();
        QrScanActivity camera = scanner.get();
        for (View view : Screen.all(camera.getWindow().getDecorView())) {
            if (view instanceof SurfaceView surface) {
                // Calls surfaceCreated on every registered callback so the scanner can start its
                // camera.
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
            }
        }
        // A dialog over the scanner pauses it while its surface stays; it scans again once resumed.
        scanner.pause().resume();
        // The camera keeps sending frames; the scanner decodes at most one every 300 ms.
        Camera lens = ReflectionHelpers.getField(camera, "camera");
        // A frame is shown on each round, because the scanner skips frames within 300 ms of the
        // last decode; polling stops once the scanner finishes.
        until(() -> {
            StubCamera.show(lens, "NIU_BMS-9B2D C4:7F:51:00:9B:2D");
            return camera.isFinishing();
        });
        // The scanner's result intent is handed back to the charger screen as its activity result.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        until(() -> text("charger_status").equals("Подключено") && find("NIU_BMS-9B2D") != null);
        until(() -> other.commands.contains(11));
    }

    @Test public void c14KeepAliveNotificationReopensTheLiveChargerAndDisconnectEndsIt() {
        connected(NIU, "NIU_BMS-7A1C", null);
        until(() -> niu.commands.contains(11));
        assertTrue(ConnectionKeeperService.running());
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the intent the activity started and driven through create and
        // startCommand to get its foreground notification.
        ConnectionKeeperService service = Robolectric.buildService(ConnectionKeeperService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Delivers the notification's intent to the same activity, as tapping it would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Подключено", text("charger_status"));
        // Reopening from the notification must not start a second session, so the NIU receives
        // command 10 only once.
        assertEquals(1, niu.commands.stream().filter(c -> c == 10).count());
        click("Отключить");
        // Checked right after the tap: the service state, the status text and the stop request all
        // change synchronously.
        assertFalse(ConnectionKeeperService.running());
        assertEquals("Отключено", text("charger_status"));
        assertEquals(ConnectionKeeperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Clicks the action, then answers the activity it started for a result with RESULT_OK and the
     * file's Uri.
     */
    private void pickFile(String action, File file) {
        click(action);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
