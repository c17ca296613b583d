/*
 * Drives one charger over Bluetooth LE from a single screen. MainActivity builds its views in
 * draw(), refreshes them in render(), and hands each user action to a static Session that owns the
 * BleClient. The Session outlives activity instances: open() reuses it when the intent has no
 * usable address or the same one, replaces it when another address arrives, and onDestroy closes
 * it only when the screen is finishing. Link work runs through client.execute, and results come
 * back through main.post, where stale() and `asked != kind` checks drop the replies of a replaced
 * session or a switched kind. Status callbacks start a one-second poll loop when a link appears
 * and stop it when the link is lost.
 */
package ru.solrilia.chargerutility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.appupdate.AppUpdateUi;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticScreen;
import ru.solrilia.chargerutility.network.DeviceApproval;
import ru.solrilia.chargerutility.network.DeviceApprovalPolicy;
import ru.solrilia.chargerutility.support.ConnectionKeeperService;
import ru.solrilia.chargerutility.support.UsageRecorder;
import ru.solrilia.chargerutility.ui.ChargeDial;
import ru.solrilia.chargerutility.ui.ChargeOverview;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassDialogBuilder;
import ru.solrilia.chargerutility.ui.GlassLayout;
import ru.solrilia.chargerutility.ui.GlassUi;

/**
 * The charger screen. One connection lives per process (Session) so that the keep-alive
 * notification, which opens this screen without extras, finds the charger still connected.
 */
public class MainActivity extends Activity implements DiagnosticScreen {
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult dispatches
     * on the first four, onRequestPermissionsResult matches CAMERA, and the only rule is that they
     * stay distinct.
     */
    private static final int FIRMWARE = 51, IMAGE = 52, ANIMATION = 53, QR = 54, CAMERA = 55;
    /**
     * Six two-digit hex groups, each but the last optionally followed by ':' or '-', in any case.
     * find() locates the address inside a longer QR text, so "Charger AA:BB:CC:DD:EE:FF" and
     * "aabbccddeeff" both match.
     */
    private static final Pattern MAC = Pattern.compile("(?i)([0-9a-f]{2}[:-]?){5}[0-9a-f]{2}");
    /**
     * Static so a recreated activity finds the same connection. open() replaces it and onDestroy
     * clears it, both on the main thread.
     */
    private static Session session;

    private final Handler main = new Handler(Looper.getMainLooper());
    private UsageRecorder usage;
    private AppUpdateUi updates;
    /**
     * Set and cleared on the main thread around a firmware transfer. It is read by the poll loop,
     * which skips its ticks meanwhile, and by the supplier handed to AppUpdateUi.
     */
    private volatile boolean firmwareBusy;
    private TextView status, message, identity, progress;
    private Button connectButton, outputButton, cancelUpdate;
    private ChargeOverview overview;
    private ChargeDial voltageDial, currentDial;
    private LinearLayout telemetryRows, settingsRows;
    private ImageView mediaPreview;
    /**
     * Settings bytes that settingsRows were last built from. render rebuilds the rows only when
     * the new bytes differ, so the buttons are not recreated on every poll.
     */
    private byte[] shownSettings;
    /**
     * True while a dial write is in flight. It is passed to ChargeDial.bind and cleared by write's
     * done callback, which runs whether the write succeeds, fails or is refused before sending.
     */
    private boolean dialPending;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // When the extra is true, the recorder is only fetched with get instead of attach, and
        // AppUpdateUi receives false as its last argument.
        boolean noSupport = getIntent().getBooleanExtra("verification.skipSupport", false);
        usage = noSupport ? UsageRecorder.get(this) : UsageRecorder.attach(this);
        updates = new AppUpdateUi(this, () -> firmwareBusy, !noSupport);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; open applies the same
        // reuse-or-replace rule as onCreate.
        setIntent(intent);
        open(intent);
    }

    @Override public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        // Only the instance the session currently points to detaches, so an older instance
        // destroyed after a newer one has attached leaves the session alone.
        if (session != null && session.screen == this) {
            session.screen = null;
            // Leaving the screen ends the connection; a recreated screen takes it over instead.
            if (isFinishing()) {
                // close stops polling and the keeper service and journals the disconnect,
                // client.close then releases the BleClient, and nulling the field makes a later
                // open without an address show the empty screen.
                session.close("screen_closed");
                session.client.close();
                session = null;
            }
        }
        super.onDestroy();
    }

    /** A home row gives an address; the notification gives none and keeps the live charger. */
    private void open(Intent intent) {
        String address = intent.getStringExtra("device.address");
        if (address != null) {
            // Protocol.address normalizes the text; a malformed address throws, is treated like a
            // missing one, and so falls through to reattaching the current session.
            try {
                address = Protocol.address(address);
            } catch (IllegalArgumentException wrong) {
                address = null;
            }
        }
        // A new Session is made only for a different address; the same address, for example from a
        // home row of the live charger, just reattaches below.
        if (address != null && (session == null || !session.address.equals(address))) {
            if (session != null) {
                // The old session is detached before it closes, so nothing it reports from here on
                // reaches these views.
                session.screen = null;
                session.close("charger_changed");
                session.client.close();
            }
            String name = intent.getStringExtra("device.name");
            if (name == null || name.isEmpty()) name = address;
            String profile = intent.getStringExtra("device.profile");
            // An explicit profile id wins; otherwise ChargerDiscovery.select picks a kind from the
            // name alone, with its other inputs null and false.
            ChargerModel.Kind kind = profile != null ? ChargerModel.Kind.from(profile)
                    : ChargerDiscovery.select(name, null, null, false);
            // The application context is passed, so the session holds no reference to this
            // activity beyond the screen field it clears.
            session = new Session(getApplicationContext(), address, name, kind);
            session.screen = this;
            // draw runs before connect so the views exist when the first status callback calls
            // render.
            draw();
            session.connect();
            return;
        }
        // No usable address: the existing session, if any, is reattached; with none, draw shows
        // the empty state that offers only a QR scan.
        if (session != null) session.screen = this;
        draw();
    }

    private int dp(float value) { return GlassUi.dp(this, value); }

    /**
     * Rebuilds the whole view tree for the current session; open, choose and profile call it,
     * because the kind decides which panels exist.
     */
    private void draw() {
        Session s = session;
        LinearLayout root = DeviceUi.root(this);
        DeviceUi.header(this, root, this::finish,
                () -> startActivity(new Intent(this, AppSettingsActivity.class)));
        root.addView(updates.notice());
        LinearLayout body = DeviceUi.content(this, root);
        // These references are set below only for kinds that have the matching panel, and render
        // checks them for null; nulling shownSettings forces render to rebuild the settings rows.
        voltageDial = currentDial = null;
        outputButton = cancelUpdate = null;
        shownSettings = null;
        LinearLayout head = DeviceUi.panel(this, body);
        DeviceUi.heading(this, head, s == null ? "Зарядник" : s.name);
        status = GlassUi.text(this, s == null ? "Нет подключённого зарядника" : s.status, 14, GlassUi.ACCENT);
        status.setTag("charger_status");
        head.addView(status);
        message = GlassUi.text(this, "", 13, GlassUi.SECONDARY);
        message.setTag("charger_message");
        message.setPadding(0, dp(6), 0, 0);
        head.addView(message);
        // Without a session only the heading, status and QR action are built; render returns early
        // when session is null, so the missing views are never touched.
        if (s == null) {
            DeviceUi.action(this, head, "Сканировать QR-код", true, this::scanQr);
            return;
        }
        identity = GlassUi.text(this, "", 13, GlassUi.SECONDARY);
        identity.setPadding(0, dp(6), 0, 0);
        head.addView(identity);
        DeviceUi.action(this, head, "Профиль: " + s.kind.title, false, this::chooseProfile);
        connectButton = GlassUi.button(this, "", false);
        // One button both connects and disconnects; while an attempt is still connecting it
        // cancels that attempt.
        connectButton.setOnClickListener(v -> {
            if (s.connected || s.connecting) {
                // close changes status and flags without calling render, so the click refreshes
                // the screen itself.
                s.close("user");
                render();
            } else s.connect();
        });
        head.addView(connectButton);

        LinearLayout live = DeviceUi.panel(this, body);
        // The relay's and the display's telemetry hold no voltage: they keep their rows alone.
        boolean measured = s.kind != ChargerModel.Kind.BMS_RELAY && s.kind != ChargerModel.Kind.BMS_DISPLAY;
        overview = measured ? new ChargeOverview(this) : null;
        if (measured) live.addView(overview);
        telemetryRows = GlassUi.column(this);
        live.addView(telemetryRows);

        ChargerModel.Setting voltage = setting(s.kind, "Напряжение зарядки");
        ChargerModel.Setting current = setting(s.kind, "Ток зарядки");
        // Dials appear only for unified charger kinds that define both settings under these exact
        // titles; bindDial looks them up again by the same titles and relies on this check.
        if (UnifiedCatalog.charger(s.kind) && voltage != null && current != null) {
            LinearLayout dials = DeviceUi.panel(this, body);
            LinearLayout row = new GlassLayout(this);
            voltageDial = new ChargeDial(this, "Напряжение", "В");
            currentDial = new ChargeDial(this, "Ток", "А");
            // Each Dial writes its own setting; the flag marks the voltage dial so commit can pair
            // its value with the other dial's current value.
            voltageDial.listener(new Dial(voltage, true));
            currentDial.listener(new Dial(current, false));
            row.addView(voltageDial, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(currentDial, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            dials.addView(row);
            outputButton = GlassUi.button(this, "", true);
            outputButton.setOnClickListener(v -> output());
            dials.addView(outputButton);
        }

        LinearLayout settings = DeviceUi.panel(this, body);
        DeviceUi.heading(this, settings, "Настройки");
        settingsRows = GlassUi.column(this);
        settings.addView(settingsRows);
        DeviceUi.action(this, settings, "Прочитать настройки", false, s::readSettings);

        LinearLayout device = DeviceUi.panel(this, body);
        DeviceUi.heading(this, device, "Устройство");
        // Each catalog action goes through confirm with its help text; an empty help text runs the
        // action without a dialog.
        for (UnifiedCatalog.Action action : UnifiedCatalog.actions(s.kind)) {
            DeviceUi.action(this, device, action.title(), false, () -> confirm(action.help(), () -> s.action(action)));
        }
        // Kinds outside the unified catalog get restart, clear and statistics only when the
        // command number is non-negative; a negative number means the kind lacks that command.
        if (!UnifiedCatalog.supported(s.kind)) {
            if (s.kind.restart >= 0) DeviceUi.action(this, device, "Перезапустить зарядник", false,
                    () -> s.command("Перезапустить зарядник", s.kind.restart));
            if (s.kind.clear >= 0) DeviceUi.action(this, device, "Обнулить статистику", false,
                    () -> confirm("Счётчики зарядника будут обнулены.", () -> s.command("Обнулить статистику", s.kind.clear)));
            if (ChargerModel.statisticsCommand(s.kind) >= 0) DeviceUi.action(this, device, "Статистика", false, s::statistics);
        }
        // Both a login command and a positive field width are needed, since Session.login pads or
        // cuts the hash to passwordWidth bytes.
        if (s.kind.auth >= 0 && s.kind.passwordWidth > 0) {
            DeviceUi.action(this, device, "Ввести пароль", false, this::login);
            DeviceUi.action(this, device, "Сменить пароль", false, this::changePassword);
        }
        if (s.kind.update >= 0) {
            DeviceUi.action(this, device, "Обновить прошивку", false,
                    () -> pick("*/*", FIRMWARE));
            progress = GlassUi.text(this, "", 13, GlassUi.SECONDARY);
            progress.setTag("firmware_progress");
            device.addView(progress);
            cancelUpdate = GlassUi.button(this, "Отменить прошивку", false);
            // Cancelling only raises a flag on the client; render shows this button only while
            // firmwareBusy is set.
            cancelUpdate.setOnClickListener(v -> s.client.cancelUpdate = true);
            device.addView(cancelUpdate);
        }
        if (s.kind == ChargerModel.Kind.HWCAN) {
            DeviceUi.action(this, device, "Изображение на экран", false, () -> pick("image/*", IMAGE));
            DeviceUi.action(this, device, "Текст на экран", false, this::screenText);
            DeviceUi.action(this, device, "Анимация на экран", false, () -> pick("image/gif", ANIMATION));
            // The preview stays hidden until the first image, text or animation is sent, then
            // shows that upload's preview bitmap at 100 by 100 dp.
            mediaPreview = new ImageView(this);
            mediaPreview.setTag("media_preview");
            mediaPreview.setVisibility(View.GONE);
            device.addView(mediaPreview, new LinearLayout.LayoutParams(dp(100), dp(100)));
        }
        DeviceUi.action(this, device, "Расшифровать код ошибки", false, this::decodeFault);
        DeviceUi.action(this, device, "Сканировать QR-код", false, this::scanQr);
        render();
    }

    /** Shows the session's latest state in the views draw() built. */
    void render() {
        Session s = session;
        // connectButton is null before the first full draw and stays unset on the empty screen, so
        // render does nothing there.
        if (s == null || connectButton == null) return;
        status.setText(s.status);
        connectButton.setText(s.connected || s.connecting ? "Отключить" : "Подключить");
        // The serial and version lines appear only when non-empty, while the newline before the
        // address is always added; serial "A1" with no version gives "Серийный номер: A1", an
        // empty line, then the address.
        identity.setText((s.serial.isEmpty() ? "" : "Серийный номер: " + s.serial + "\n")
                + (s.version().isEmpty() ? "" : "Версия: " + s.version()) + "\n" + s.address);
        byte[] settings = s.settings(), telemetry = s.telemetry();
        // Fresh for five seconds after the last received(); elapsedRealtime is monotonic, so
        // changing the wall clock does not affect it.
        boolean fresh = SystemClock.elapsedRealtime() < s.freshUntil;
        if (overview != null) overview.bind(ChargeOverviewState.resolve(s.kind, settings, telemetry, s.mini(), s.connected, fresh), s.freshUntil);
        // Telemetry rows are rebuilt on every render, and with no telemetry they stay empty.
        telemetryRows.removeAllViews();
        if (telemetry != null) {
            for (Telemetry.Metric metric : Telemetry.metrics(s.kind)) {
                DeviceUi.line(this, telemetryRows, metric.title(), metric.display(telemetry));
            }
        }
        if (voltageDial != null) {
            bindDial(voltageDial, true, settings, telemetry);
            bindDial(currentDial, false, settings, telemetry);
            // NaN means the telemetry cannot tell the output state; 0 means the output is off, so
            // the button offers to switch it on.
            double out = Telemetry.output(s.kind, telemetry);
            outputButton.setText(Double.isNaN(out) ? "Выход: нет данных"
                    : out == 0 ? "Включить выход" : "Выключить выход");
        }
        if (cancelUpdate != null) cancelUpdate.setVisibility(firmwareBusy ? View.VISIBLE : View.GONE);
        // Arrays.equals treats two nulls as equal, so the child-count check makes a fresh draw
        // build the rows even before any settings have been read.
        if (!Arrays.equals(settings, shownSettings) || settingsRows.getChildCount() == 0) {
            shownSettings = settings;
            settingsRows.removeAllViews();
            for (ChargerModel.Setting raw : ChargerModel.settings(s.kind)) {
                // UnifiedCatalog.present may change how a setting is shown for this kind and
                // MiniProtocol state; the presented setting is also the one edit writes.
                ChargerModel.Setting setting = UnifiedCatalog.present(s.kind, raw, s.mini());
                Button row = GlassUi.button(this, setting.title + ": " + setting.display(settings), false);
                row.setOnClickListener(v -> edit(setting));
                settingsRows.addView(row);
            }
        }
    }

    private void bindDial(ChargeDial dial, boolean voltage, byte[] settings, byte[] telemetry) {
        Session s = session;
        // Measured telemetry feeds the dial's scale, while the pointer shows the stored setpoint;
        // number turns an unreadable setpoint into NaN.
        double measured = voltage ? Telemetry.voltage(s.kind, telemetry) : Telemetry.current(s.kind, telemetry);
        ChargerModel.Setting target = setting(s.kind, voltage ? "Напряжение зарядки" : "Ток зарядки");
        DialScale scale = DialScale.resolve(s.kind, voltage, settings, telemetry, s.mini(), measured);
        dial.bind(number(target.read(settings)), scale, dialPending);
    }

    private final class Dial implements ChargeDial.Listener {
        private final ChargerModel.Setting setting;
        private final boolean voltage;

        Dial(ChargerModel.Setting setting, boolean voltage) {
            this.setting = setting;
            this.voltage = voltage;
        }

        /**
         * Dragging does nothing; only commit writes, and cancel redraws the stored values.
         */
        @Override public void preview(double value) { }

        @Override public void commit(double value) {
            Session s = session;
            try {
                // The pair is checked with the moved dial's new value and the other dial's current
                // value, so moving voltage to 54.6 validates (54.6, currentDial.value()).
                ChargerLimits.validatePair(s.kind, voltage ? value : voltageDial.value(),
                        voltage ? currentDial.value() : value, s.settings(), s.telemetry(), s.mini());
            } catch (IllegalArgumentException refused) {
                // On refusal the reason is shown and render puts both dials back to the stored
                // setpoints.
                message(refused.getMessage());
                render();
                return;
            }
            // The pending flag is raised before the write is queued, and done clears it on the
            // main thread however the write ends.
            dialPending = true;
            s.write(setting, ChargerModel.format(value), () -> dialPending = false);
            render();
        }

        @Override public void cancel() { render(); }

        @Override public void edit() { MainActivity.this.edit(setting); }
    }

    /**
     * Toggles the output: a reading of 0 writes "1", any other reading writes "0", NaN included,
     * since NaN == 0 is false.
     */
    private void output() {
        Session s = session;
        double out = Telemetry.output(s.kind, s.telemetry());
        s.write(ChargerModel.output(s.kind), out == 0 ? "1" : "0", null);
    }

    private void edit(ChargerModel.Setting setting) {
        Session s = session;
        // Switches write the picked index, 0 for off and 1 for on; choices add choiceOffset, so
        // with offset 1 the second item (which = 1) writes "2".
        if (setting.type == ChargerModel.Type.SWITCH || setting.type == ChargerModel.Type.CHOICE) {
            String[] items = setting.type == ChargerModel.Type.SWITCH
                    ? new String[]{"Выключено", "Включено"} : setting.choices;
            new GlassDialogBuilder(this).setTitle(setting.title)
                    .setItems(items, (dialog, which) -> s.write(setting, Integer.toString(
                            which + (setting.type == ChargerModel.Type.CHOICE ? setting.choiceOffset : 0)), null))
                    .setNegativeButton("Отмена", null).show();
            return;
        }
        // The field starts with the value read from the current settings; write validates whatever
        // the user enters.
        EditText field = field(setting.read(s.settings()));
        // Decimal and signed input is allowed for both FLOAT and INT; ChargerLimits in write
        // rejects values the kind does not accept.
        if (setting.type == ChargerModel.Type.FLOAT || setting.type == ChargerModel.Type.INT) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        new GlassDialogBuilder(this).setTitle(setting.title)
                .setMessage(setting.help + (setting.unit.isEmpty() ? "" : "\nЕдиницы: " + setting.unit))
                .setView(field)
                .setPositiveButton("Записать", (dialog, which) -> s.write(setting, field.getText().toString().trim(), null))
                .setNegativeButton("Отмена", null).show();
    }

    /** A charger kind lists charger kinds only, so a hand-picked BMS-type kind cannot skip its approval check. */
    private void chooseProfile() {
        boolean bms = DeviceApprovalPolicy.isBms(session.kind.id);
        // Only when the current kind is itself BMS-type are BMS-type kinds offered; otherwise they
        // are filtered out.
        ChargerModel.Kind[] kinds = Arrays.stream(ChargerModel.Kind.values())
                .filter(kind -> bms || !DeviceApprovalPolicy.isBms(kind.id)).toArray(ChargerModel.Kind[]::new);
        String[] titles = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) titles[i] = kinds[i].title;
        // choose marks the profile as manual, redraws for the new kind and reconnects.
        new GlassDialogBuilder(this).setTitle("Профиль зарядника")
                .setItems(titles, (dialog, which) -> session.choose(kinds[which]))
                .setNegativeButton("Отмена", null).show();
    }

    private void login() {
        // The typed password is not sent as is; Session.login sends a hash of it.
        EditText password = field("");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new GlassDialogBuilder(this).setTitle("Пароль зарядника").setView(password)
                .setPositiveButton("Войти", (d, w) -> session.login(password.getText().toString()))
                .setNegativeButton("Отмена", null).show();
    }

    private void changePassword() {
        LinearLayout fields = GlassUi.column(this);
        // No check happens here; Protocol.passwordChange validates both values and its message is
        // shown if it refuses.
        EditText old = field(""), next = field("");
        old.setHint("Текущий пароль");
        next.setHint("Новый пароль");
        fields.addView(old);
        fields.addView(next);
        new GlassDialogBuilder(this).setTitle("Смена пароля").setView(fields)
                .setPositiveButton("Сменить", (d, w) -> session.changePassword(
                        old.getText().toString(), next.getText().toString()))
                .setNegativeButton("Отмена", null).show();
    }

    private void screenText() {
        EditText text = field("");
        // The text is turned into a white media upload and goes the same way as a picked image.
        new GlassDialogBuilder(this).setTitle("Текст на экран").setView(text)
                .setPositiveButton("Отправить", (d, w) -> media(
                        ChargerMedia.text(text.getText().toString(), Color.WHITE)))
                .setNegativeButton("Отмена", null).show();
    }

    private void media(ChargerMedia.Upload upload) {
        // The preview shows before the transfer starts; the transfer's outcome arrives later as a
        // message.
        mediaPreview.setImageBitmap(upload.preview());
        mediaPreview.setVisibility(View.VISIBLE);
        session.upload(upload);
    }

    private void decodeFault() {
        Session s = session;
        // Unified kinds decode a CAN frame typed as hex ID, colon, hex bytes, so "02:09" gives ID
        // 2 with byte 0x09; other kinds decode one hex number.
        boolean can = UnifiedCatalog.supported(s.kind);
        EditText code = field("");
        code.setHint(can ? "ID:байты, например 02:09" : "Код ошибки, например 0005");
        new GlassDialogBuilder(this).setTitle("Код ошибки").setView(code)
                .setPositiveButton("Расшифровать", (d, w) -> {
                    String text;
                    try {
                        String raw = code.getText().toString().trim();
                        if (can) {
                            // The limit of 2 leaves further colons in the byte part; input without
                            // a colon makes parts[1] throw, which the RuntimeException catch turns
                            // into the hint text, as it does for bad hex.
                            String[] parts = raw.split(":", 2);
                            text = ChargerDiagnostics.can(Integer.parseInt(parts[0], 16), MiniProtocol.hex(parts[1]));
                        } else text = ChargerDiagnostics.hw(Long.parseLong(raw, 16));
                    } catch (RuntimeException wrong) {
                        text = "Введите шестнадцатеричный код";
                    }
                    // An empty decoding means the code reports no faults.
                    new GlassDialogBuilder(this).setTitle("Расшифровка")
                            .setMessage(text.isEmpty() ? "Ошибок нет" : text)
                            .setPositiveButton("Понятно", null).show();
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void scanQr() {
        // Without the camera permission it is requested first, and onRequestPermissionsResult
        // calls scanQr again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
            return;
        }
        startActivityForResult(new Intent(this, QrScanActivity.class), QR);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != CAMERA) return;
        // An empty results array, as when the request is interrupted, counts as a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) scanQr();
        else message("Для сканирования QR-кода нужен доступ к камере");
    }

    private void pick(String type, int code) {
        // OPENABLE limits the picker to documents that openInputStream can read; the type filters
        // what is offered.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), code);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker or scanner returns nothing and changes nothing.
        if (result != RESULT_OK || data == null) return;
        if (code == QR) {
            String text = data.getStringExtra("qr");
            // A missing QR text is treated as empty, so it fails the match instead of throwing.
            Matcher mac = MAC.matcher(text == null ? "" : text);
            if (!mac.find()) {
                message("В QR-коде нет адреса зарядника");
                return;
            }
            // The name is the QR text with the address cut out and trimmed, so "Зарядник
            // AA:BB:CC:DD:EE:FF" gives "Зарядник"; an empty remainder falls back to the address.
            String name = (text.substring(0, mac.start()) + text.substring(mac.end())).trim();
            // Going through open normalizes the address and replaces the session when it names a
            // different charger.
            open(new Intent().putExtra("device.address", mac.group())
                    .putExtra("device.name", name.isEmpty() ? mac.group() : name));
            return;
        }
        try {
            // The whole file is read into memory before dispatch; a read failure is shown as a
            // message and nothing is sent.
            byte[] bytes = read(data.getData());
            if (code == FIRMWARE) {
                // Set before the transfer is queued so the poll loop stops and the cancel button
                // shows; the done callback clears it on the main thread.
                firmwareBusy = true;
                render();
                session.update(bytes, () -> {
                    firmwareBusy = false;
                    render();
                });
            } else if (code == IMAGE) media(ChargerMedia.image(bytes, false, 1f, 0f, 0f));
            else if (code == ANIMATION) media(ChargerMedia.animation(bytes, false, false, 1f, 0f, 0f));
        } catch (IOException failure) {
            message(BleClient.message(failure));
        }
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A null stream becomes an IOException, so the caller handles it like any other read
            // failure.
            if (in == null) throw new IOException("Не удалось открыть файл");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private void confirm(String help, Runnable action) {
        // Actions with no help text skip the confirmation dialog.
        if (help.isEmpty()) {
            action.run();
            return;
        }
        new GlassDialogBuilder(this).setTitle("Подтвердите действие").setMessage(help)
                .setPositiveButton("Выполнить", (d, w) -> action.run())
                .setNegativeButton("Отмена", null).show();
    }

    private EditText field(String value) {
        return GlassUi.field(this, value);
    }

    void message(String text) {
        // Session callbacks can arrive before draw has built the message view, hence the null
        // check.
        if (message != null) message.setText(text);
    }

    void denied(String text) {
        new GlassDialogBuilder(this).setTitle(DeviceApprovalPolicy.AUTHORIZATION_TITLE)
                .setMessage(text).setPositiveButton("Понятно", null).show();
    }

    private static ChargerModel.Setting setting(ChargerModel.Kind kind, String title) {
        // Linear search by exact title, returning null when the kind has no such setting.
        for (ChargerModel.Setting setting : ChargerModel.settings(kind)) if (setting.title.equals(title)) return setting;
        return null;
    }

    private static double number(String text) {
        // Any parse failure, a null text included, gives NaN, which callers treat as no value.
        try { return Double.parseDouble(text); } catch (RuntimeException e) { return Double.NaN; }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff avoids sign extension, so bytes {0x0A, (byte) 0xFF} give "0AFF".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return out.toString();
    }

    /**
     * Snapshot for bug reports; with no session the charger object stays empty.
     */
    @Override public JSONObject bugReportDetails() throws JSONException {
        Session s = session;
        JSONObject charger = new JSONObject();
        if (s != null) {
            charger.put("mac", s.address).put("name", s.name).put("profile", s.kind.id)
                    .put("connected", s.connected).put("status", s.status)
                    .put("serial", s.serial).put("version", s.version());
        }
        return new JSONObject().put("tab", "Зарядник").put("charger", charger)
                .put("firmwareBusy", firmwareBusy)
                .put("support", UsageRecorder.get(this).details());
    }

    @Override public void prepareBugReportLog(Consumer<File> success, Consumer<Exception> failure) {
        try {
            // Building the details can throw; every failure, JSON errors included, goes to the
            // failure callback instead of propagating.
            DiagnosticJournal.get(this).export(bugReportDetails().toString(2), success, failure);
        } catch (Exception problem) {
            failure.accept(problem);
        }
    }

    /** The live charger: its BleClient, what it reported and the poll loop. */
    static final class Session implements BleClient.Listener, BleClient.Receiver {
        final Context context;
        final BleClient client;
        final String address;
        final String name;
        final Handler main = new Handler(Looper.getMainLooper());
        /** The replies of a unified kind while an upload waits for its ack, else null. */
        volatile BlockingQueue<String> replies;
        /**
         * These volatile fields are read off the main thread too: receive uses kind and mini
         * directly, and replies is shared with the upload worker.
         */
        volatile ChargerModel.Kind kind;
        volatile MiniProtocol mini = new MiniProtocol();
        volatile byte[] config, values;
        volatile String serial = "", version = "";
        /**
         * Zero until the first data arrives; telemetry() returns null for unified kinds while it
         * is zero.
         */
        volatile long freshUntil;
        String status = "";
        boolean connected, connecting, polling;
        MainActivity screen;

        Session(Context context, String address, String name, ChargerModel.Kind kind) {
            this.context = context;
            this.address = address;
            this.name = name;
            this.kind = kind;
            client = new BleClient(context, this);
        }

        boolean unified() { return UnifiedCatalog.supported(kind); }

        /**
         * Unified kinds keep their state in MiniProtocol; other kinds use config, values and
         * version filled by request replies.
         */
        MiniProtocol mini() { return unified() ? mini : null; }

        String version() { return unified() ? mini.version : version; }

        byte[] settings() { return unified() ? mini.settings(kind) : config; }

        byte[] telemetry() { return unified() ? (freshUntil == 0 ? null : mini.telemetry()) : values; }

        void connect() {
            // connecting stays true until status reports a link or a text that does not end with
            // "…".
            connecting = true;
            // The scan lists this address as a charger from now on, even when its name says nothing.
            if (!DeviceApprovalPolicy.isBms(kind.id)) context.getSharedPreferences("charger", Context.MODE_PRIVATE)
                    .edit().putString("device.category." + address, "charger").apply();
            // Data from a previous kind or attempt is dropped, so nothing stale shows under the
            // new kind.
            config = values = null;
            serial = version = "";
            mini = new MiniProtocol();
            freshUntil = 0;
            // Only unified kinds receive raw data through this Receiver; other kinds work by
            // request and reply.
            client.protocol(kind, unified() ? this : null);
            client.connect(address);
        }

        void close(String reason) {
            // The disconnect is journaled only when a link or attempt was active, so closing twice
            // records it once.
            boolean was = connected || connecting;
            connecting = false;
            connected = false;
            main.removeCallbacks(poll);
            client.disconnect();
            status = "Отключено";
            ConnectionKeeperService.stop(context);
            if (was) UsageRecorder.get(context).disconnected(reason);
        }

        /** A profile picked by hand; BleClient keeps it and the approval check runs for it. */
        void choose(ChargerModel.Kind next) {
            client.manualProfile = true;
            kind = next;
            if (screen != null) screen.draw();
            connect();
        }

        @Override public void found(BluetoothDevice device, int rssi, byte[] advertisement) { }

        /** Callbacks of a replaced session, still queued when it closed, change nothing. */
        private boolean stale() { return session != this; }

        @Override public void status(String text, boolean now) {
            if (stale()) return;
            status = text;
            boolean was = connected;
            connected = now;
            // Texts of an attempt under way end with "…"; any other text without a link ends it.
            if (!now && !text.endsWith("…")) connecting = false;
            // Only transitions act: a new link starts the keeper service, identify and the first
            // poll, a lost link undoes them, and a repeated state updates the text alone.
            if (now && !was) {
                ConnectionKeeperService.start(context);
                identify();
                main.post(poll);
            } else if (!now && was) {
                main.removeCallbacks(poll);
                ConnectionKeeperService.stop(context);
                UsageRecorder.get(context).disconnected("link_lost");
            }
            if (screen != null) screen.render();
        }

        @Override public void log(String text) {
            if (!stale() && screen != null) screen.message(text);
        }

        /**
         * BleClient switched the kind after reading the services. A charger kind reached from a
         * BMS-type profile has not had its own approval check, so it connects again through it.
         */
        @Override public void profile(ChargerModel.Kind next) {
            if (stale()) return;
            boolean check = DeviceApprovalPolicy.isBms(kind.id) && !DeviceApprovalPolicy.isBms(next.id);
            kind = next;
            // Without the check the link stays up and only the protocol is pointed at the new
            // kind.
            if (check) connect();
            else client.protocol(kind, unified() ? this : null);
            if (screen != null) screen.draw();
        }

        @Override public void authorizationDenied(String text) {
            if (stale()) return;
            // A refusal ends the attempt; render updates the button before the refusal dialog
            // shows.
            connecting = false;
            if (screen != null) {
                screen.render();
                screen.denied(text);
            }
        }

        @Override public void receive(byte[] data) {
            // receive feeds MiniProtocol and the upload queue on the caller's thread before
            // posting to main; the unbounded queue's offer never blocks.
            mini.receive(kind, data);
            BlockingQueue<String> waiting = replies;
            if (waiting != null) waiting.offer(new String(data, StandardCharsets.UTF_8));
            main.post(this::received);
        }

        private void received() {
            if (stale()) return;
            // Each reply extends freshness by five seconds and journals a usage sample.
            freshUntil = SystemClock.elapsedRealtime() + 5_000;
            UsageRecorder.get(context).sample(kind, settings(), telemetry(), mini());
            if (screen != null) screen.render();
        }

        private final Runnable poll = new Runnable() {
            @Override public void run() {
                // The loop ends by itself once the link drops or the session is replaced;
                // otherwise it reschedules before doing any work.
                if (!connected || stale()) return;
                main.postDelayed(this, 1_000);
                // A tick is skipped while the previous request is still running or firmware is
                // being sent, so requests never pile up.
                if (polling || screen != null && screen.firmwareBusy) return;
                polling = true;
                // The kind is captured so a reply that arrives after a profile switch is dropped
                // below.
                ChargerModel.Kind asked = kind;
                client.execute(() -> {
                    try {
                        if (UnifiedCatalog.supported(asked)) {
                            byte[] request = MiniProtocol.poll(asked);
                            // For unified kinds the reply does not come back here; it arrives
                            // through receive.
                            if (request != null) client.send(request);
                        } else {
                            byte[] reply = client.request(asked.values, new byte[0]);
                            main.post(() -> {
                                if (asked != kind) return;
                                values = reply;
                                received();
                            });
                        }
                    } finally {
                        // polling is cleared on the main thread even when the request throws, so
                        // one failure does not stop later ticks.
                        main.post(() -> polling = false);
                    }
                });
            }
        };

        /** Serial and version go to the approval service and the usage journal. */
        private void identify() {
            ChargerModel.Kind asked = kind;
            if (UnifiedCatalog.supported(asked)) {
                // Unified kinds bind with an empty serial and skip the approval report.
                UsageRecorder.get(context).bind(asked, "", address, name);
                return;
            }
            client.execute(() -> {
                // A negative command number skips that read; serial and version are taken as
                // strings of at most 64 bytes from offset 0.
                byte[] settings = asked.config >= 0 ? client.request(asked.config, new byte[0]) : null;
                String number = asked.serial >= 0 ? Protocol.string(client.request(asked.serial, new byte[0]), 0, 64) : "";
                String release = asked.version >= 0 ? Protocol.string(client.request(asked.version, new byte[0]), 0, 64) : "";
                main.post(() -> {
                    // Replies for a kind that has since changed are dropped.
                    if (asked != kind) return;
                    config = settings;
                    serial = number;
                    version = release;
                    DeviceApproval.observe(context, address, name, asked.id, number);
                    UsageRecorder.get(context).bind(asked, number, address, name);
                    if (screen != null) screen.render();
                });
            });
        }

        void readSettings() {
            ChargerModel.Kind asked = kind;
            if (UnifiedCatalog.supported(asked)) {
                // Unified kinds have no separate settings read; the poll request refreshes
                // MiniProtocol, and the reply arrives through receive.
                byte[] request = MiniProtocol.poll(asked);
                if (request != null) client.execute(() -> client.send(request));
                return;
            }
            client.execute(() -> {
                byte[] settings = client.request(asked.config, new byte[0]);
                main.post(() -> {
                    config = settings;
                    if (screen != null) screen.render();
                });
            });
        }

        /** Validates with ChargerLimits, then writes, journaling the change. */
        void write(ChargerModel.Setting setting, String raw, Runnable done) {
            ChargerModel.Kind asked = kind;
            // The settings before the write give the old value for the change journal.
            byte[] before = settings();
            List<byte[]> unifiedCommand;
            byte[] encoded;
            try {
                ChargerLimits.validate(asked, setting, raw, before, telemetry(), mini());
                // A catalog parameter becomes MiniProtocol commands, a unified kind without one
                // gets a text command such as "OUT:1" for raw "1", and other kinds get a binary
                // encoding; any refusal stops before sending and still runs done.
                UnifiedCatalog.Parameter parameter = UnifiedCatalog.find(asked, setting.command);
                if (parameter != null) {
                    unifiedCommand = MiniProtocol.command(asked, parameter, raw);
                    encoded = null;
                } else if (UnifiedCatalog.supported(asked)) {
                    unifiedCommand = List.of(("OUT:" + raw).getBytes(StandardCharsets.UTF_8));
                    encoded = null;
                } else {
                    unifiedCommand = null;
                    encoded = setting.encode(raw);
                }
            } catch (IllegalArgumentException refused) {
                if (screen != null) screen.message(BleClient.message(refused));
                if (done != null) done.run();
                return;
            }
            UsageRecorder recorder = UsageRecorder.get(context);
            // The change is opened before sending and closed on the main thread with the value
            // read afterwards.
            UsageRecorder.Change change = recorder.beginChange(asked, setting, setting.read(before), raw,
                    unifiedCommand != null ? "unified" : "ble");
            client.execute(() -> {
                String result;
                try {
                    if (unifiedCommand != null) {
                        for (byte[] command : unifiedCommand) client.send(command);
                    } else {
                        client.set(setting.command, encoded);
                        // Re-reading config lets finishChange see the new value; both posts go to
                        // the same handler, so config is set before finishChange reads it.
                        byte[] settings = asked.config >= 0 ? client.request(asked.config, new byte[0]) : null;
                        main.post(() -> config = settings);
                    }
                    result = "Записано: " + setting.title;
                } catch (Exception failure) {
                    result = BleClient.message(failure);
                }
                String shown = result;
                main.post(() -> {
                    recorder.finishChange(change, setting.read(settings()), shown);
                    if (done != null) done.run();
                    if (screen != null) {
                        screen.message(shown);
                        screen.render();
                    }
                });
            });
        }

        void action(UnifiedCatalog.Action action) {
            ChargerModel.Kind asked = kind;
            client.execute(() -> {
                // Each frame is journaled as hex after it is sent.
                for (byte[] command : MiniProtocol.action(asked, action.command())) {
                    client.send(command);
                    UsageRecorder.get(context).command(action.title(), hex(command), "sent");
                }
                main.post(() -> { if (screen != null) screen.message("Выполнено: " + action.title()); });
            });
        }

        void command(String title, int command) {
            client.execute(() -> {
                client.set(command, new byte[0]);
                // The journal records the frame Protocol.frame builds for this command with an
                // empty payload.
                UsageRecorder.get(context).command(title, hex(Protocol.frame(command, new byte[0])), "done");
                main.post(() -> { if (screen != null) screen.message("Выполнено: " + title); });
            });
        }

        void statistics() {
            int command = ChargerModel.statisticsCommand(kind);
            client.execute(() -> {
                byte[] reply = client.request(command, new byte[0]);
                main.post(() -> { if (screen != null) screen.message("Статистика: " + hex(reply)); });
            });
        }

        void login(String password) {
            ChargerModel.Kind asked = kind;
            // The ASCII hash is padded with zero bytes or cut to passwordWidth; a width of 16 and
            // an 8-character hash adds 8 zeros.
            byte[] field = Arrays.copyOf(Protocol.passwordHash(password).getBytes(StandardCharsets.US_ASCII),
                    asked.passwordWidth);
            client.execute(() -> {
                client.set(asked.auth, field);
                main.post(() -> { if (screen != null) screen.message("Пароль принят"); });
            });
        }

        void changePassword(String old, String next) {
            ChargerModel.Kind asked = kind;
            byte[] payload;
            try {
                payload = Protocol.passwordChange(old, next, asked.passwordWidth);
            } catch (IllegalArgumentException wrong) {
                if (screen != null) screen.message(wrong.getMessage());
                return;
            }
            client.execute(() -> {
                client.set(asked.password, payload);
                main.post(() -> { if (screen != null) screen.message("Пароль изменён"); });
            });
        }

        /** Firmware transfer; done runs on the main thread however it ends. */
        void update(byte[] firmware, Runnable done) {
            ChargerModel.Kind asked = kind;
            client.execute(() -> {
                String result;
                try {
                    // Progress is posted to the main thread; progress exists only when draw built
                    // the firmware panel.
                    client.update(asked, firmware, (sent, total) -> main.post(() -> {
                        if (screen != null && screen.progress != null) {
                            screen.progress.setText("Прошивка: " + sent + " из " + total + " байт");
                        }
                    }));
                    result = "Прошивка передана";
                } catch (Exception failure) {
                    result = BleClient.message(failure);
                }
                String shown = result;
                main.post(() -> {
                    if (screen != null) {
                        screen.message(shown);
                        if (screen.progress != null) screen.progress.setText(shown);
                    }
                    // done runs even with no screen attached, so firmwareBusy is always cleared.
                    done.run();
                });
            });
        }

        /** Screen media: header, wait for the device's ack (values sent meanwhile pass by), data, end. */
        void upload(ChargerMedia.Upload upload) {
            client.execute(() -> {
                String result;
                // A fresh queue is published so receive copies every incoming text into it; the
                // finally block unpublishes it so later data is not queued.
                BlockingQueue<String> waiting = new LinkedBlockingQueue<>();
                replies = waiting;
                try {
                    client.send(upload.header().getBytes(StandardCharsets.UTF_8));
                    // One three-second deadline covers the whole wait: replies without the ack,
                    // such as telemetry, are consumed and the loop waits for the remaining time,
                    // and poll returns null once it runs out.
                    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
                    String ack = "";
                    while (ack != null && !ack.contains(upload.ack())) {
                        ack = waiting.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                    }
                    // A null result means the deadline passed with no ack, so no data is sent.
                    if (ack == null) throw new IOException("Зарядник не принял изображение");
                    // Data goes in pieces sized by the client's packet size, and the end marker
                    // follows only after all of them.
                    client.send(upload.bytes(), client.packetSize(), 20);
                    client.send(upload.end().getBytes(StandardCharsets.UTF_8));
                    result = "Изображение передано";
                } catch (Exception failure) {
                    result = BleClient.message(failure);
                } finally {
                    replies = null;
                }
                String shown = result;
                main.post(() -> { if (screen != null) screen.message(shown); });
            });
        }
    }
}
