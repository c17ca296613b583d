/*
 * Home screen where the user picks a charger or a BMS to connect to over Bluetooth. DeviceScanner
 * pushes scan results into updated(), which stores them and redraws the two preview cards and,
 * when it is open, the search dialog. Both read one list from listedDevices, which also folds in
 * the connected or last remembered BMS from BmsSession and the "charger" preferences. Scanning
 * only starts while the activity is resumed and after ensureBluetooth has passed its permission
 * and adapter checks, which may detour through a system prompt and continue via afterPermission.
 * Choosing a device stops the scan and opens MainActivity or BmsActivity; the class also supplies
 * bug-report data as a DiagnosticScreen.
 */
package ru.solrilia.chargerutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.appupdate.AppUpdateUi;
import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticScreen;
import ru.solrilia.chargerutility.support.UsageRecorder;
import ru.solrilia.chargerutility.ui.BmsRows;
import ru.solrilia.chargerutility.ui.ChargerIcon;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassDialogBuilder;
import ru.solrilia.chargerutility.ui.GlassFonts;
import ru.solrilia.chargerutility.ui.GlassLayout;
import ru.solrilia.chargerutility.ui.GlassUi;
import ru.solrilia.chargerutility.ui.Palette;
import ru.solrilia.chargerutility.ui.UtilityIcon;

public final class DeviceHomeActivity extends Activity
        implements DeviceScanner.Listener, DiagnosticScreen {
    private DeviceScanner scanner;
    private AppUpdateUi updates;
    private UsageRecorder usage;
    private LinearLayout chargerRows;
    private LinearLayout bmsRows;
    private TextView chargerEmpty;
    private TextView bmsEmpty;
    private TextView scanText;
    private TextView searchStatus;
    private LinearLayout searchRows;
    private AlertDialog searchDialog;
    private DeviceDiscovery.Category searchCategory;
    private BmsRows.Row allToggle;
    private boolean showAll;
    /**
     * Raw scan results as last reported by the scanner; the remembered BMS is merged in only when
     * the list is read through listedDevices.
     */
    private List<DeviceDiscovery.Device> devices = Collections.emptyList();
    private boolean scanning;
    /**
     * Set from a launch extra; while true, onResume and openSearch never start a scan, so the list
     * only changes through showDiscoveryFixture.
     */
    private boolean fixture;
    /**
     * When true, showStatus shows scanStatus as a warning instead of the normal prompt; set by
     * problem() and cleared by updated() and scan().
     */
    private boolean scanProblem;
    private String scanStatus = "Готовы к подключению";
    /**
     * Continuation to run once a permission request or the Bluetooth enable screen returns
     * successfully; it is taken and cleared by whichever result callback arrives.
     */
    private Runnable afterPermission;
    /**
     * Makes the first onResume run the full ensureBluetooth chain, which may prompt the user;
     * later resumes only rescan when everything is already granted and enabled.
     */
    private boolean startupAttempted;
    /**
     * Guards scan(), so a permission or enable result that lands while paused does not start the
     * scanner.
     */
    private boolean resumed;
    private AutoCloseable bmsSubscription;
    /**
     * Last BMS session state seen by refreshBmsConnection, compared field by field to skip redraws
     * when nothing changed.
     */
    private boolean bmsWasReady;
    private String bmsWasAddress = "";
    private String bmsWasName = "";
    /**
     * Maximum device rows per preview card; recomputed on every draw() and lowered one step at a
     * time by fitPreviews.
     */
    private int previewLimit = 3;
    private LinearLayout bmsPanel;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A true extra disables the startup search; the second extra defaults to the same value,
        // so such a launch also disables support recording unless told otherwise.
        fixture = getIntent().getBooleanExtra(
                "verification.skipStartupSearch", false
        );
        boolean noSupport = getIntent().getBooleanExtra(
                "verification.skipSupport", fixture
        );
        scanner = new DeviceScanner(this, this);
        // usage stays null when support is disabled, which draw() uses to decide whether to show
        // the support notice.
        if (!noSupport) usage = UsageRecorder.attach(this);
        updates = new AppUpdateUi(this, () -> false, !noSupport);
        draw();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        // Launches flagged for verification never scan on their own.
        if (fixture) return;
        if (!startupAttempted) {
            startupAttempted = true;
            // First resume runs the whole chain, so the user may see a permission prompt or the
            // enable-Bluetooth screen.
            ensureBluetooth(this::scan);
        } else if (permissionsGranted() && scanner.adapter() != null
                && scanner.adapter().isEnabled()) {
            // Later resumes rescan silently, without prompting; if anything is missing the cards
            // keep their last state until the user taps one.
            scan();
        }
    }

    @Override public void onPause() {
        super.onPause();
        resumed = false;
        // Scanning is tied to the foreground; it restarts through onResume.
        scanner.stop();
    }

    @Override public void onStart() {
        super.onStart();
        // The subscription is opened per start and closed in onStop, so session changes are only
        // rendered while the screen is visible; renderPreviews right after picks up any change
        // missed while stopped.
        bmsSubscription = BmsSession.get(this)
                .observe(this::refreshBmsConnection);
        renderPreviews();
    }

    @Override public void onStop() {
        if (bmsSubscription != null) {
            // Close failures are ignored because nothing can be done with them during teardown.
            try { bmsSubscription.close(); } catch (Exception ignored) { }
        }
        bmsSubscription = null;
        super.onStop();
    }

    @Override public void onDestroy() {
        scanner.close();
        if (updates != null) updates.close();
        if (searchDialog != null) searchDialog.dismiss();
        super.onDestroy();
    }

    private int dp(float value) {
        return GlassUi.dp(this, value);
    }


    private void draw() {
        // Rebuilds the whole screen; categoryPanel reassigns the row and empty-label fields, so
        // later renders target the new views rather than the discarded ones.
        boolean portrait = DeviceUi.compact(this);
        previewLimit = estimatedLimit();
        LinearLayout screen = DeviceUi.root(this);
        DeviceUi.header(this, screen, null,
                () -> startActivity(new Intent(this, AppSettingsActivity.class)));
        screen.addView(updates.notice());
        LinearLayout body = DeviceUi.content(this, screen);
        TextView title = GlassUi.text(this, "Подключение", portrait ? 21 : 26, GlassUi.INK);
        title.setTypeface(GlassFonts.bold(title.getContext()));
        title.setPadding(dp(2), dp(portrait ? 4 : 6), 0, dp(6));
        body.addView(title);
        scanText = GlassUi.text(this, "Выберите зарядник или батарею", portrait ? 13 : 14, GlassUi.SECONDARY);
        scanText.setTag("home_scan_status");
        scanText.setPadding(dp(2), 0, 0, dp(portrait ? 12 : 20));
        body.addView(scanText);
        categoryPanel(body, DeviceDiscovery.Category.CHARGER);
        categoryPanel(body, DeviceDiscovery.Category.BMS);
        SharedPreferences saved =
                getSharedPreferences("charger", MODE_PRIVATE);
        // The notice is shown only while support recording is active and until the user dismisses
        // it once; the dismissal is stored in the shared "charger" preferences.
        if (usage != null && !saved.getBoolean("support_notice_seen", false)) {
            LinearLayout supportNotice = DeviceUi.panel(this, body);
            supportNotice.addView(GlassUi.text(this,
                    "Диагностика включена: параметры устройств и журнал помогают поддержке Northwind разбирать проблемы. "
                            + "Имя необязательно; управление отправкой — в настройках приложения.",
                    13, GlassUi.SECONDARY));
            DeviceUi.action(this, supportNotice, "Понятно", false, () -> {
                saved.edit().putBoolean("support_notice_seen", true).apply();
                supportNotice.setVisibility(View.GONE);
            });
        }
        renderPreviews();
    }

    /**
     * Builds one card for the given category and stores its row container and empty label in the
     * matching fields; the whole card is a tap target that opens the search dialog.
     */
    private void categoryPanel(LinearLayout body, DeviceDiscovery.Category type) {
        boolean portrait = DeviceUi.compact(this);
        boolean bms = type == DeviceDiscovery.Category.BMS;
        LinearLayout panel = DeviceUi.panel(this, body);
        if (portrait) panel.setPadding(dp(12), dp(10), dp(12), dp(10));
        panel.setTag(bms ? "home_bms_card" : "home_charger_card");
        String cardLabel = bms ? "Подключить BMS" : "Подключить зарядник";
        panel.setContentDescription(cardLabel);
        panel.setClickable(true);
        panel.setOnClickListener(v -> openSearch(type));
        BmsRows.pressScale(panel);
        LinearLayout head = new GlassLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        ChargerIcon plug = new ChargerIcon(0);
        plug.color(Palette.CHARGER);
        mark.setImageDrawable(bms ? new UtilityIcon(UtilityIcon.BATTERY).color(Palette.BMS) : plug);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                dp(portrait ? 24 : 30), dp(portrait ? 28 : 34)
        );
        markParams.rightMargin = dp(portrait ? 8 : 12);
        head.addView(mark, markParams);
        TextView name = GlassUi.text(this, cardLabel,
                portrait ? 17 : 21, GlassUi.INK);
        name.setTypeface(GlassFonts.bold(name.getContext()));
        name.setMaxLines(2);
        head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.setMinimumHeight(dp(portrait ? 40 : 48));
        panel.addView(head);

        TextView description = GlassUi.text(this, bms ? "JBD · ANT · JNFN"
                : "Ток, напряжение и сеансы зарядки", 13, GlassUi.SECONDARY);
        description.setPadding(0, dp(7), 0, dp(10));
        // The description line is dropped in the compact layout to save height.
        if (!portrait) panel.addView(description);
        LinearLayout rows = GlassUi.column(this);
        panel.addView(rows);
        TextView empty = GlassUi.text(this, "Поиск устройств рядом…",
                14, GlassUi.ACCENT);
        empty.setPadding(0, dp(6), 0, dp(6));
        panel.addView(empty);
        if (bms) {
            bmsRows = rows;
            bmsEmpty = empty;
            bmsPanel = panel;
        } else {
            chargerRows = rows;
            chargerEmpty = empty;
        }
    }

    // Rough number of preview rows per card that fit on screen at the current font scale.
    private int estimatedLimit() {
        // Compact layout always shows one row. Otherwise, at fontScale 1 and a height of 800 dp:
        // reserved 390, row 124, (800 - 390) / 124 = 3.3, floor 3. At fontScale 1.3: reserved 507,
        // row 161.2, giving 1.8 and so 1. Scales below 1 count as 1, and a negative result is
        // clamped to 1.
        if (DeviceUi.compact(this)) return 1;
        Configuration configuration = getResources().getConfiguration();
        float fontScale = Math.max(1f, configuration.fontScale);
        float reserved = 150 * fontScale + 240 * fontScale;
        float rowHeight = 124 * fontScale;
        return Math.max(1, Math.min(3,
                (int) Math.floor((configuration.screenHeightDp - reserved)
                        / rowHeight)));
    }

    // Once laid out, drops one preview row while the BMS card still runs past the screen.
    private void fitPreviews() {
        LinearLayout panel = bmsPanel;
        if (panel == null) return;
        // Posted so it runs after layout, when the card has a bottom position to measure.
        panel.post(() -> {
            // Skips the pass if draw() has replaced the card in the meantime or the card is no
            // longer attached.
            if (panel != bmsPanel || !(panel.getParent() instanceof View)) return;
            View body = (View) panel.getParent().getParent();
            // Rows are only removed when some category has more than one device, so a single
            // device per card is never hidden behind an overflow row.
            boolean crowded = matching(DeviceDiscovery.Category.CHARGER).size() > 1
                    || matching(DeviceDiscovery.Category.BMS).size() > 1;
            if (body != null && body.getHeight() > 0
                    && panel.getBottom() > body.getHeight()
                    && previewLimit > 1 && crowded) {
                // renderPreviews calls fitPreviews again, so this repeats one row at a time until
                // the card fits or the limit reaches 1.
                previewLimit--;
                renderPreviews();
            }
        });
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout sizes depend on configuration, so the screen is rebuilt and the open dialog is
        // refilled.
        draw();
        renderSearch();
    }

    private List<DeviceDiscovery.Device> listedDevices() {
        BmsSession bms = BmsSession.get(this);
        SharedPreferences saved =
                getSharedPreferences("charger", MODE_PRIVATE);
        // With a live session its address and name are used; otherwise the last saved BMS from
        // preferences, with the name falling back to the address.
        boolean known = bms.ready();
        String bmsAddress = known ? bms.address()
                : saved.getString("bms.last_address", "");
        String bmsName = known ? bms.name()
                : saved.getString("bms.last_name", bmsAddress);
        List<DeviceDiscovery.Device> result =
                DeviceDiscovery.withKnownBms(devices,
                        bmsAddress, bmsName, known);
        // Ordering uses the user's alias for each address when one is saved, otherwise the
        // advertised name, with the address as the second key.
        result.sort(DeviceDiscovery.byName(
                device -> saved.getString("alias." + device.address(), device.name()),
                DeviceDiscovery.Device::address
        ));
        return result;
    }

    /**
     * True only for a BMS entry whose address matches the live session, compared without regard to
     * case.
     */
    private boolean connectedBms(DeviceDiscovery.Device device) {
        BmsSession session = BmsSession.get(this);
        return device.category() == DeviceDiscovery.Category.BMS
                && session.ready()
                && session.address().equalsIgnoreCase(device.address());
    }

    private void refreshBmsConnection() {
        BmsSession session = BmsSession.get(this);
        boolean ready = session.ready();
        // Observer callbacks that change neither readiness, address nor name cause no redraw.
        if (ready == bmsWasReady && session.address().equals(bmsWasAddress)
                && session.name().equals(bmsWasName)) return;
        bmsWasReady = ready;
        bmsWasAddress = session.address();
        bmsWasName = session.name();
        renderPreviews();
        renderSearch();
    }

    private List<DeviceDiscovery.Device> matching(
            DeviceDiscovery.Category category) {
        List<DeviceDiscovery.Device> result = new ArrayList<>();
        for (DeviceDiscovery.Device device : listedDevices()) {
            if (device.category() == category) result.add(device);
        }
        return result;
    }

    /**
     * Scanner callback. Replaces the list and status, and a fresh report clears any earlier
     * problem message.
     */
    @Override public void updated(List<DeviceDiscovery.Device> found,
                                  boolean running, String message) {
        devices = found;
        scanning = running;
        scanStatus = message;
        scanProblem = false;
        renderPreviews();
        renderSearch();
    }

    private void renderPreviews() {
        // Nothing is drawn before draw() has created the cards.
        if (chargerRows == null) return;
        renderPreview(chargerRows, chargerEmpty, DeviceDiscovery.Category.CHARGER);
        renderPreview(bmsRows, bmsEmpty, DeviceDiscovery.Category.BMS);
        showStatus();
        fitPreviews();
    }

    private void showStatus() {
        if (scanText == null) return;
        boolean portrait = DeviceUi.compact(this);
        // Priority: a problem message first, then the searching text, then the idle prompt; in the
        // compact layout the idle prompt is hidden entirely.
        scanText.setText(scanProblem ? scanStatus : scanning
                ? "Ищем устройства рядом…" : "Выберите зарядник или батарею");
        scanText.setTextColor(scanProblem ? Palette.WARNING : GlassUi.SECONDARY);
        scanText.setVisibility(
                portrait && !scanProblem && !scanning ? View.GONE : View.VISIBLE
        );
    }

    /**
     * Shows an error in the status line of both the home screen and the search dialog until the
     * next scan report or scan start clears it.
     */
    private void problem(String message) {
        scanStatus = message;
        scanProblem = true;
        renderPreviews();
        renderSearch();
    }

    private void renderPreview(LinearLayout rows, TextView empty,
                               DeviceDiscovery.Category type) {
        // Rebuilt from scratch on each call, so rows never accumulate.
        rows.removeAllViews();
        boolean bms = type == DeviceDiscovery.Category.BMS;
        List<DeviceDiscovery.Device> items = matching(type);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        empty.setText(scanning ? "Ищем совместимые устройства…"
                : "Нажмите, чтобы выбрать устройство");
        empty.setTextColor(bms ? Palette.BMS : Palette.CHARGER);
        // With 5 devices and a limit of 3, three rows are drawn and an overflow row reads the
        // total 5 and, outside compact layout, 2 more in the full list; tapping it opens the
        // search dialog.
        int count = Math.min(previewLimit, items.size());
        for (int index = 0; index < count; index++) {
            DeviceDiscovery.Device device = items.get(index);
            rows.addView(deviceRow(device,
                    () -> connect(type, device), DeviceUi.compact(this)));
        }
        if (items.size() > count) {
            BmsRows.Row all = BmsRows.action(this, rows,
                    (DeviceUi.compact(this) ? "Все устройства · "
                            : "Показать все найденные · ") + items.size(),
                    DeviceUi.compact(this) ? null
                            : "Ещё " + (items.size() - count)
                            + " в полном списке",
                    () -> openSearch(type));
            all.title.setTextColor(!bms ? Palette.CHARGER : Palette.BMS);
            if (DeviceUi.compact(this)) {
                all.title.setTextSize(14);
                all.view.setMinimumHeight(dp(48));
                all.view.setPadding(0, dp(4), 0, dp(4));
            }
        }
    }

    /**
     * Full-size row, used in the search dialog.
     */
    private View deviceRow(DeviceDiscovery.Device device, Runnable action) {
        return deviceRow(device, action, false);
    }

    private View deviceRow(DeviceDiscovery.Device device, Runnable action,
                           boolean compact) {
        boolean bms = device.category() == DeviceDiscovery.Category.BMS;
        boolean connected = connectedBms(device);
        // A BMS with rssi 0 was not heard in this scan, as with the remembered entry and with
        // manual entries, which are built with rssi 0; it is labelled as saved.
        boolean saved = bms && device.rssi() == 0;
        String info = connected ? "Подключено · открыть"
                : saved ? "Сохранено · подключиться" : "";
        String address = device.address();
        // Keeps the last 8 characters, so AA:BB:CC:DD:EE:FF becomes …DD:EE:FF; shorter strings are
        // shown whole.
        String shortAddress = address.length() > 8
                ? "…" + address.substring(address.length() - 8) : address;
        String name = getSharedPreferences("charger", MODE_PRIVATE)
                .getString("alias." + address, device.name());
        LinearLayout row = new GlassLayout(this);
        row.setTag("device." + address);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(2), dp(compact ? 5 : 10), dp(2), dp(compact ? 5 : 10));
        row.setMinimumHeight(dp(compact ? 48 : 58));
        row.setContentDescription((connected ? "Открыть " : "Подключить ")
                + name + " · " + shortAddress
                + (info.isEmpty() ? "" : " · " + info));
        BmsRows.pressable(row, action);
        LinearLayout labels = GlassUi.column(this);
        TextView title = GlassUi.text(this, name, compact ? 14 : 16, GlassUi.INK);
        title.setTypeface(GlassFonts.bold(title.getContext()));
        if (compact) {
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
        labels.addView(title);
        String portraitSummary =
                (connected ? "Подключено · " : saved ? "Сохранено · " : "") + shortAddress;
        // In compact layout a BMS row puts its status and short address into this one line;
        // chargers and full rows show the full address.
        TextView mac = GlassUi.text(this,
                compact && bms ? portraitSummary : address, 11,
                connected ? Palette.MINT : GlassUi.SECONDARY);
        mac.setPadding(0, dp(5), 0, 0);
        labels.addView(mac);
        if (!compact && !info.isEmpty()) {
            TextView status = GlassUi.text(this, info, 12,
                    connected ? Palette.MINT : Palette.BMS);
            status.setPadding(0, dp(4), 0, 0);
            labels.addView(status);
        }
        row.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        ));
        // Negative rssi marks a device heard in this scan; saved and manual entries, with rssi 0,
        // get no signal label.
        if (!compact && device.rssi() < 0) {
            TextView signal = GlassUi.text(this, device.rssi() + " дБм", 12,
                    Palette.signal(device.rssi()));
            signal.setPadding(dp(8), 0, 0, 0);
            row.addView(signal);
        }
        return row;
    }


    /**
     * Opens the device list dialog for one category; it reads the same device list as the cards
     * and is refreshed by renderSearch on every scan update.
     */
    public void openSearch(DeviceDiscovery.Category type) {
        searchCategory = type;
        // Each dialog opens filtered to its category.
        showAll = false;
        LinearLayout content = GlassUi.column(this);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        searchStatus = GlassUi.text(this, scanStatus, 13, GlassUi.SECONDARY);
        content.addView(searchStatus);
        searchRows = GlassUi.column(this);
        content.addView(searchRows);
        DeviceUi.action(this, content, "Повторить поиск", true,
                () -> ensureBluetooth(this::scan));
        allToggle = BmsRows.action(this, content,
                "Показать все Bluetooth-устройства",
                "Если устройство переименовано или не распознано", () -> {
                    showAll = !showAll;
                    renderSearch();
                });
        BmsRows.action(this, content, "Ввести MAC-адрес", null,
                () -> manual(type));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        searchDialog = new GlassDialogBuilder(this)
                .setTitle(type == DeviceDiscovery.Category.BMS
                        ? "Подключение BMS" : "Подключение зарядника")
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .show();
        // Clearing these fields on dismiss turns renderSearch into a no-op until the dialog is
        // opened again.
        searchDialog.setOnDismissListener(ignored -> {
            searchDialog = null;
            searchRows = null;
            searchStatus = null;
            allToggle = null;
        });
        renderSearch();
        // Starts a scan only if none is running, which may prompt for permissions or Bluetooth.
        if (!scanning && !fixture) ensureBluetooth(this::scan);
    }

    private void renderSearch() {
        // Nothing to do while no dialog is open.
        if (searchRows == null) return;
        searchRows.removeAllViews();
        searchStatus.setText(scanStatus);
        if (allToggle != null) {
            allToggle.title.setText(showAll
                    ? "Только совместимые устройства"
                    : "Показать все Bluetooth-устройства");
            allToggle.detail(showAll ? null :
                    "Если устройство переименовано или не распознано");
        }
        int count = 0;
        for (DeviceDiscovery.Device device : listedDevices()) {
            // With the toggle on, all devices are listed; every row still connects under the
            // dialog's category, whatever category the device has.
            if (!showAll && device.category() != searchCategory) continue;
            searchRows.addView(deviceRow(device,
                    () -> connect(searchCategory, device)));
            count++;
        }
        if (count == 0) {
            TextView empty = GlassUi.text(this, scanning
                    ? "Поиск продолжается…"
                    : "Совместимые устройства пока не найдены. "
                            + "Проверьте питание и расстояние или откройте полный список.",
                    14, GlassUi.SECONDARY);
            empty.setPadding(0, dp(18), 0, dp(12));
            searchRows.addView(empty);
        }
    }

    /**
     * Stops scanning and closes the dialog before handing the device to the next screen.
     */
    private void connect(DeviceDiscovery.Category type,
                         DeviceDiscovery.Device device) {
        scanner.stop();
        if (searchDialog != null) searchDialog.dismiss();
        if (DeviceDiscovery.usesBmsScreen(type, device)) {
            SharedPreferences saved =
                    getSharedPreferences("charger", MODE_PRIVATE);
            String remembered =
                    saved.getString("bms.profile." + device.address(), "");
            BmsSession current = BmsSession.get(this);
            // Profile choice: the live session's profile when it is this device, else the profile
            // saved for this address, else one guessed from the name; a remaining null falls back
            // to the JBD check on name and advertising data, and then to asking the user.
            BmsProfile profile = current.ready()
                    && current.address().equalsIgnoreCase(device.address())
                    ? current.profile() : remembered.isEmpty()
                    ? BmsProfile.named(device.name())
                    : BmsProfile.fromId(remembered);
            if (profile == null && DeviceDiscovery.jbd(
                    device.name(), device.advertising()
            )) profile = BmsProfile.JBD;
            if (profile != null) openBms(device, profile);
            else new GlassDialogBuilder(this)
                    .setTitle("Тип BMS")
                    .setItems(new String[]{
                            BmsProfile.JBD.title, BmsProfile.ANT.title
                    }, (dialog, which) -> openBms(device,
                            which == 0 ? BmsProfile.JBD : BmsProfile.ANT))
                    .setNegativeButton("Отмена", null)
                    .show();
            return;
        }
        Intent charger = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("device.address", device.address())
                .putExtra("device.name", device.name());
        // The extra is only set when the device has a legacy kind.
        if (device.legacyKind() != null) {
            charger.putExtra("device.profile", device.legacyKind().id);
        }
        startActivity(charger);
    }

    private void openBms(DeviceDiscovery.Device device, BmsProfile profile) {
        // Same flags as the charger path, so an existing BmsActivity is reused.
        startActivity(new Intent(this, BmsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("device.address", device.address())
                .putExtra("device.name", device.name())
                .putExtra("device.bms_profile", profile.id));
    }

    /**
     * Lets the user type an address for a device that did not appear in the scan.
     */
    private void manual(DeviceDiscovery.Category type) {
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setTextColor(GlassUi.INK);
        field.setHintTextColor(GlassUi.SECONDARY);
        field.setHint("AA:BB:CC:DD:EE:FF");
        field.setBackground(GlassUi.input(this));
        field.setPadding(dp(16), dp(16), dp(16), dp(16));
        new GlassDialogBuilder(this)
                .setTitle("MAC-адрес устройства")
                .setView(field)
                .setPositiveButton("Подключить", (dialog, which) -> {
                    try {
                        String address = Protocol.address(
                                field.getText().toString()
                        );
                        // The address doubles as the name, rssi is 0 and advertising is empty, so
                        // the row logic treats it like a saved device; the boolean argument is
                        // true only for BMS.
                        DeviceDiscovery.Device device = new DeviceDiscovery.Device(
                                address, address, 0, new byte[0], type,
                                type == DeviceDiscovery.Category.BMS, null
                        );
                        connect(type, device);
                    } catch (Exception problem) {
                        Toast.makeText(this, BleClient.message(problem),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void scan() {
        // Ignored while not resumed; onResume starts the scan later if permissions and the adapter
        // are ready by then.
        if (resumed) {
            scanProblem = false;
            scanner.start();
        }
    }

    /**
     * Checks permissions without prompting; used by onResume to decide whether a silent rescan is
     * possible.
     */
    private boolean permissionsGranted() {
        String[] required;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            required = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        for (String permission : required) {
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void ensureBluetooth(Runnable ready) {
        String[] missing;
        // Android 12 and later need the scan and connect permissions; older versions need location
        // for Bluetooth scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            missing = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            missing = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        for (String permission : missing) {
            // If any permission is missing the whole set is requested at once, and the chain
            // continues in onRequestPermissionsResult with request code 41.
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                afterPermission = ready;
                requestPermissions(missing, 41);
                return;
            }
        }
        BluetoothAdapter adapter = scanner.adapter();
        if (adapter == null) {
            problem("На этом устройстве нет Bluetooth");
            return;
        }
        if (!adapter.isEnabled()) {
            afterPermission = ready;
            // The system enable screen answers in onActivityResult with request code 42.
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 42
            );
            return;
        }
        // Reached only with permissions granted and the adapter on.
        ready.run();
    }

    @Override public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 41) return;
        // An empty results array, as from a cancelled request, counts as denied.
        boolean allowed = results.length > 0;
        for (int result : results) allowed &=
                result == PackageManager.PERMISSION_GRANTED;
        Runnable next = afterPermission;
        afterPermission = null;
        // On success the checks run again from the start, so a disabled adapter is handled next.
        if (allowed && next != null) ensureBluetooth(next);
        else problem("Для поиска нужен доступ к Bluetooth. Нажмите карточку, чтобы разрешить.");
    }

    @Override protected void onActivityResult(
            int code, int result, Intent data
    ) {
        super.onActivityResult(code, result, data);
        if (code == 42) {
            Runnable next = afterPermission;
            afterPermission = null;
            // Only RESULT_OK continues; any other result, or no pending continuation, shows the
            // disabled-Bluetooth message.
            if (result == RESULT_OK && next != null) ensureBluetooth(next);
            else problem("Bluetooth выключен. Нажмите карточку, чтобы включить и найти устройства.");
        }
    }

    /**
     * Feeds a given list through the same path as a scan report, marked as not scanning.
     */
    public void showDiscoveryFixture(
            List<DeviceDiscovery.Device> found
    ) {
        updated(found, false, "Демонстрация списка устройств");
    }

    @Override public JSONObject bugReportDetails()
            throws JSONException {
        JSONArray found = new JSONArray();
        // Reports the raw scan list only; the remembered BMS is covered by the session block
        // below.
        for (DeviceDiscovery.Device device : devices) {
            found.put(new JSONObject()
                    .put("name", device.name())
                    .put("mac", device.address())
                    .put("category", device.category().name())
                    .put("rssi", device.rssi()));
        }
        BmsSession bms = BmsSession.get(this);
        return new JSONObject()
                .put("tab", "Выбор устройства")
                .put("scanning", scanning)
                .put("nearby", found)
                .put("bmsConnection", new JSONObject()
                        .put("connected", bms.ready())
                        .put("mac", bms.address())
                        .put("name", bms.name())
                        .put("status", bms.status()))
                .put("support", UsageRecorder.get(this).details());
    }

    @Override public void prepareBugReportLog(
            Consumer<File> success,
            Consumer<Exception> failure
    ) {
        try {
            // The details are pretty-printed with an indent of 2 and handed to the journal export,
            // which reports through the two callbacks.
            DiagnosticJournal.get(this).export(
                    bugReportDetails().toString(2), success, failure
            );
        } catch (Exception problem) {
            // Any failure while building the details or starting the export is passed to the
            // failure callback instead of being thrown.
            failure.accept(problem);
        }
    }
}
