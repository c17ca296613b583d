/*
 * Shows the process-wide BMS session as a screen with four tabs: overview, cells, settings and
 * device. `draw()` builds the fixed header and tab bar once, and `render()` rebuilds the tab body
 * on session updates, tab clicks and action results. The settings and device tabs keep their views
 * between polls unless `dirty` is set, and only re-run the `live` binders. Device actions go
 * through `work()`, one at a time on a background thread, and their outcomes collect in `lines`.
 * Setting edits gather in `jbdEdits` or `antEdits` through `draft()` until `writeDrafts()` sends
 * them. Whether `ant` is set chooses between the ANT and JBD paths of each action.
 */
package ru.solrilia.chargerutility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.bms.BmsAlertLinks;
import ru.solrilia.chargerutility.bms.BmsDriver;
import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.BmsSettingsLayout;
import ru.solrilia.chargerutility.bms.BmsTemperatureSensors;
import ru.solrilia.chargerutility.bms.JbdCatalog;
import ru.solrilia.chargerutility.bms.JbdDriver;
import ru.solrilia.chargerutility.bms.JbdFig;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.bms.ant.AntCatalog;
import ru.solrilia.chargerutility.bms.ant.AntCommand;
import ru.solrilia.chargerutility.bms.ant.AntCommandCatalog;
import ru.solrilia.chargerutility.bms.ant.AntDriver;
import ru.solrilia.chargerutility.bms.ant.AntSetting;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticScreen;
import ru.solrilia.chargerutility.ui.BmsChart;
import ru.solrilia.chargerutility.ui.BmsPlaqueGrid;
import ru.solrilia.chargerutility.ui.BmsRows;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassDialogBuilder;
import ru.solrilia.chargerutility.ui.GlassFonts;
import ru.solrilia.chargerutility.ui.GlassLayout;
import ru.solrilia.chargerutility.ui.GlassUi;
import ru.solrilia.chargerutility.ui.MeterBar;
import ru.solrilia.chargerutility.ui.Palette;
import ru.solrilia.chargerutility.ui.ThresholdLadderView;
import ru.solrilia.chargerutility.ui.ThresholdSliderView;

/**
 * The BMS screen over the process's BmsSession. A home row opens it with the device extras and it
 * connects; the connection notification opens it without extras and it shows the live session.
 */
public final class BmsActivity extends Activity implements DiagnosticScreen {
    /**
     * Used by format(), so numbers show with a comma as the decimal separator: "%.2f" of 12.5
     * gives "12,50".
     */
    private static final Locale RU = Locale.forLanguageTag("ru");
    /** Tab ids and titles, in bar order. */
    private static final String[][] TABS = {
            {"overview", "Обзор"},
            {"cells", "Ячейки"},
            {"settings", "Настройки"},
            {"device", "Устройство"},
    };
    /**
     * Request codes for the document pickers started by fig(); onActivityResult tells the export
     * and import results apart by them.
     */
    private static final int FIG_EXPORT = 1, FIG_IMPORT = 2;

    /**
     * Obtained in onCreate from BmsSession.get, so the connection belongs to the process and
     * outlives this activity; the screen only reads and drives it.
     */
    private BmsSession session;
    /**
     * Set in onStart and closed in onStop, so session updates redraw the screen only while it is
     * visible.
     */
    private AutoCloseable subscription;
    /**
     * Id of the shown tab, one of the first entries of TABS; saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private String tab = "overview";
    /**
     * The header views and the tab containers are created once by draw(); everything inside
     * tabBody is thrown away and rebuilt by render().
     */
    private TextView title;
    private TextView subtitle;
    private TextView statusText;
    private Button connection;
    private LinearLayout tabBar;
    private LinearLayout tabBody;
    /** Edits not yet written, per setting, as the editors gave them. */
    private final Map<JbdCatalog.Setting, String> jbdEdits = new LinkedHashMap<>();
    /**
     * Keyed like jbdEdits but for ANT settings; draft() fills one map or the other depending on
     * antProfile(), and render() clears both when the driver changes.
     */
    private final Map<AntSetting, String> antEdits = new LinkedHashMap<>();
    /** The outcome of the last action, one line per result. */
    private final List<BmsSettingsUi.WriteLine> lines = new ArrayList<>();
    /** Rebinds the live values of the settings and device tabs between rebuilds. */
    private final List<Runnable> live = new ArrayList<>();
    /**
     * Sliders of the current build; while any is being dragged, render() only rebinds values and
     * does not rebuild, so the drag is not cut off.
     */
    private final List<ThresholdSliderView> sliders = new ArrayList<>();
    /** The running action, or null. */
    private String busy;
    /**
     * Either "main" (cards) or "secondary" (categories); chooses which layout settings() builds,
     * and follow() and the related-settings rows switch it.
     */
    private String tier = "main";
    /**
     * Key of the open main card, or null when all are closed; mainCard() shows editors only for
     * this one.
     */
    private String card;
    /**
     * Id of the open secondary category, or null; secondaryCategory() opens only the matching one.
     */
    private String category;
    /**
     * Key of the editor, or "overview_mos", to bring on screen at the next build; it is consumed
     * when the matching view is built.
     */
    private String focusKey;
    /**
     * The view found for focusKey during a build; render() scrolls to it at the end and clears it.
     */
    private View focusView;
    /**
     * Diagnostic note shown under the MOS switches after an alert route led to them; it stays
     * until the activity is recreated.
     */
    private String mosNote;
    /** The settings and device tabs are rebuilt only when this is set. */
    private boolean dirty = true;
    /**
     * session.ready() at the last full build; when the connection comes or goes, the settings and
     * device tabs are rebuilt instead of only rebound.
     */
    private boolean builtReady;
    /**
     * Each allows one automatic read per connection: settings() and device() set them before
     * reading, and render() resets them when the driver changes.
     */
    private boolean settingsAsked;
    private boolean deviceAsked;
    /**
     * Whether a balance test was started successfully; jbdCommands() then offers the stop row
     * instead of the start row.
     */
    private boolean balanceTest;
    // Taken at the start of each render.
    private BmsProfile profile = BmsProfile.JBD;
    private JbdState state;
    private AntDriver ant;
    private BmsDriver driver;

    /**
     * The parameter named state is the saved Bundle and hides the JbdState field of the same name
     * inside this method.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        session = BmsSession.get(this);
        if (state != null) tab = state.getString("tab", tab);
        // draw() must run before any render(), because render() returns at once while the header
        // views are still null.
        draw();
        // A recreated screen keeps the session it had rather than connecting again.
        if (state == null) open(getIntent());
    }

    /**
     * A second launch into the running screen, for example from the home row with new device
     * extras, connects through open() and redraws with the new intent kept as the current one.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
        render();
    }

    @Override public void onStart() {
        super.onStart();
        // render is registered as the session's listener; the explicit call shows the current
        // state at once instead of waiting for the next update.
        subscription = session.observe(this::render);
        render();
    }

    @Override public void onStop() {
        if (subscription != null) {
            // A failure while unsubscribing is ignored; the field is cleared anyway so a later
            // onStart starts a fresh subscription.
            try { subscription.close(); } catch (Exception ignored) { }
        }
        subscription = null;
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the tab survives recreation; edits, open cards and results start over.
        state.putString("tab", tab);
    }

    /** Connects to the device named by the extras, unless it is the live session already. */
    private void open(Intent intent) {
        // A launch from the connection notification carries no address, so nothing is connected
        // and the live session is shown as it is.
        String address = intent.getStringExtra("device.address");
        if (address == null) return;
        // The address comparison ignores case, so "aa:bb:…" and "AA:BB:…" count as the same live
        // device and no reconnect happens.
        if (session.ready() && session.address().equalsIgnoreCase(address)) return;
        // The profile id from the extras decides which driver the session uses; a null id goes to
        // BmsProfile.fromId as it is.
        session.connect(address, intent.getStringExtra("device.name"),
                BmsProfile.fromId(intent.getStringExtra("device.bms_profile")));
    }

    private int dp(float value) {
        return GlassUi.dp(this, value);
    }

    private String format(String pattern, Object... values) {
        return String.format(RU, pattern, values);
    }

    /**
     * Builds the fixed part of the screen: header with the back action, title, subtitle, status
     * and connection button, then the tab bar and the empty tab body that render() fills.
     */
    private void draw() {
        LinearLayout root = DeviceUi.root(this);
        DeviceUi.header(this, root, this::finish);
        LinearLayout body = DeviceUi.content(this, root);
        LinearLayout head = DeviceUi.panel(this, body);
        title = GlassUi.text(this, "", 20, GlassUi.INK);
        title.setTypeface(GlassFonts.bold(this));
        head.addView(title);
        subtitle = GlassUi.text(this, "", 12, GlassUi.SECONDARY);
        subtitle.setPadding(0, dp(4), 0, 0);
        head.addView(subtitle);
        statusText = GlassUi.text(this, "", 14, GlassUi.ACCENT);
        statusText.setTag("bms_status");
        statusText.setPadding(0, dp(8), 0, 0);
        head.addView(statusText);
        connection = GlassUi.button(this, "", false);
        connection.setTag("bms_connection");
        // One button serves both directions: it disconnects a ready session and otherwise asks the
        // session to reconnect to its last device.
        connection.setOnClickListener(view -> {
            if (session.ready()) session.disconnect();
            else session.reconnect();
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(10);
        head.addView(connection, buttonParams);
        tabBar = new GlassLayout(this);
        tabBar.setGravity(Gravity.CENTER);
        tabBar.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabBar.setBackground(GlassUi.navSurface(this));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.bottomMargin = dp(16);
        body.addView(tabBar, barParams);
        tabBody = GlassUi.column(this);
        body.addView(tabBody);
    }

    /**
     * Central redraw: header texts and tab bar every time, then either a rebind of the live values
     * or a full rebuild of the tab body, then a scroll to the focused view.
     */
    private void render() {
        // Returns until draw() has created the views, so an early session callback cannot touch
        // null fields.
        if (title == null) return;
        String address = session.address();
        // An empty address means no BMS was ever chosen, so a generic title and a hint are shown
        // and the connection button is hidden.
        title.setText(address.isEmpty() ? "BMS" : session.name());
        subtitle.setText(address.isEmpty() ? "Выберите BMS на главном экране"
                : address + " · " + session.profile().title);
        statusText.setText(session.status());
        statusText.setTextColor(session.ready() ? Palette.MINT : GlassUi.SECONDARY);
        connection.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
        connection.setText(session.ready() ? "Отключить" : "Подключиться снова");
        renderTabs();
        // Snapshot of the session taken once per render; the tab builders and the live binders
        // read these fields rather than the session.
        profile = session.profile();
        state = session.state();
        ant = session.ant();
        // A different driver object means a new connection, detected by reference comparison.
        if (session.driver() != driver) {
            // Another connection: its settings are read afresh and no edit carries over.
            driver = session.driver();
            settingsAsked = false;
            deviceAsked = false;
            balanceTest = false;
            jbdEdits.clear();
            antEdits.clear();
            dirty = true;
        }
        // The settings and device tabs keep their views (and an open editor) between polls.
        boolean still = ("settings".equals(tab) || "device".equals(tab)) && state != null && !dirty
                && builtReady == session.ready();
        // A slider being dragged forces the rebind path even if a rebuild was asked for, so the
        // user's drag is not destroyed by a poll.
        for (ThresholdSliderView slider : sliders) still |= slider.isDragging();
        if (still) {
            for (Runnable update : live) update.run();
            return;
        }
        // From here the tab is rebuilt: binders and sliders of the old views are dropped together
        // with the views.
        dirty = false;
        builtReady = session.ready();
        live.clear();
        sliders.clear();
        tabBody.removeAllViews();
        // The busy and results panel is built first, so it sits above every tab's content.
        results();
        JbdState.Basic basic = state == null ? null : state.basic;
        // Any tab id other than the three named ones falls through to the overview.
        if ("cells".equals(tab)) cells(state == null ? null : state.cells, basic);
        else if ("settings".equals(tab)) settings();
        else if ("device".equals(tab)) device();
        else overview(basic);
        // Posting the scroll lets layout run first, so the target has real width and height when
        // the rectangle is requested.
        if (focusView != null) {
            View target = focusView;
            focusView = null;
            target.post(() -> target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true));
        }
    }

    /**
     * Rebuilds the tab labels on every render so the selection colour follows tab; each label gets
     * weight 1, giving equal widths.
     */
    private void renderTabs() {
        tabBar.removeAllViews();
        for (String[] item : TABS) {
            boolean selected = item[0].equals(tab);
            TextView view = GlassUi.text(this, item[1], 14.5f, selected ? Palette.MINT : GlassUi.SECONDARY);
            view.setTag("bms_tab_" + item[0]);
            view.setTypeface(selected ? GlassFonts.bold(this) : GlassFonts.regular(this));
            view.setGravity(Gravity.CENTER);
            view.setMinimumHeight(dp(44));
            view.setBackground(selected ? GlassUi.navSelection(this) : null);
            view.setClickable(true);
            view.setOnClickListener(ignored -> {
                // Changing tab sets dirty so the settings and device tabs, which otherwise only
                // rebind, build their views for the new tab.
                tab = item[0];
                dirty = true;
                render();
            });
            tabBar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Returns false when data exist; otherwise it adds a placeholder saying whether data are still
     * being read or the BMS is not connected, and returns true so the caller stops.
     */
    private boolean waiting(Object data) {
        if (data != null) return false;
        TextView empty = GlassUi.text(this, session.ready() ? "Читаем данные BMS…"
                : "Нет данных: BMS не подключена", 14, GlassUi.SECONDARY);
        empty.setPadding(dp(2), dp(8), 0, dp(8));
        tabBody.addView(empty);
        return true;
    }

    /**
     * Builds the overview: charge panel, protections, temperatures, MOS keys with their switches,
     * and the session chart with totals.
     */
    private void overview(JbdState.Basic basic) {
        if (waiting(basic)) return;
        LinearLayout battery = DeviceUi.panel(this, tabBody);
        // An unknown SoC shows a dash, and the bar gets -1; a known SoC of 87 becomes 0.87 for the
        // bar.
        TextView soc = GlassUi.text(this, basic.soc == null ? "—" : basic.soc + " %", 34, GlassUi.INK);
        soc.setTypeface(GlassFonts.bold(this));
        soc.setTag("bms_soc");
        battery.addView(soc);
        MeterBar bar = new MeterBar(this);
        bar.set(basic.soc == null ? -1f : basic.soc / 100f, Palette.BMS, Palette.MINT);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = dp(8);
        barParams.bottomMargin = dp(6);
        battery.addView(bar, barParams);
        DeviceUi.line(this, battery, "Напряжение", number(basic.voltage, "%.2f В"));
        DeviceUi.line(this, battery, "Ток", number(basic.current, "%.2f А"));
        DeviceUi.line(this, battery, "Мощность", number(basic.power, "%.1f Вт"));
        // Both capacities are needed; if either is missing the line gets null instead of a partial
        // text.
        DeviceUi.line(this, battery, "Остаток", basic.remainingAh == null || basic.nominalAh == null ? null
                : format("%.2f из %.2f А·ч", basic.remainingAh, basic.nominalAh));
        DeviceUi.line(this, battery, "Циклы", basic.cycles == null ? null : basic.cycles.toString());

        alerts(basic);

        LinearLayout sensors = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, sensors, "Температуры");
        // The connected sensors are chosen by BmsTemperatureSensors from the JBD state and the ANT
        // driver together; an empty list shows "нет".
        List<BmsTemperatureSensors.Reading> connected = BmsTemperatureSensors.connected(state, ant);
        for (BmsTemperatureSensors.Reading sensor : connected) {
            DeviceUi.line(this, sensors, sensor.defaultLabel, number(sensor.celsius, "%.1f °C"));
        }
        if (connected.isEmpty()) DeviceUi.line(this, sensors, "Датчики", "нет");

        LinearLayout mos = DeviceUi.panel(this, tabBody);
        // Set by follow() for an alert that routes to the MOS keys; this panel becomes the scroll
        // target.
        if ("overview_mos".equals(focusKey)) {
            focusKey = null;
            focusView = mos;
        }
        DeviceUi.heading(this, mos, "Ключи MOS");
        // When the BMS does not report a key's state the line gets null, while the switch below
        // still starts from chargeFet() or dischargeFet().
        DeviceUi.line(this, mos, "Заряд", basic.chargeKnown ? (basic.chargeFet() ? "Включён" : "Выключен") : null);
        DeviceUi.line(this, mos, "Разряд", basic.dischargeKnown ? (basic.dischargeFet() ? "Включён" : "Выключен") : null);
        mosSwitch(mos, "Ключ заряда", "bms_mos_charge", basic.chargeFet(), true);
        mosSwitch(mos, "Ключ разряда", "bms_mos_discharge", basic.dischargeFet(), false);
        if (mosNote != null) {
            TextView note = GlassUi.text(this, mosNote, 13, Palette.WARNING);
            note.setTag("bms_mos_note");
            note.setPadding(0, dp(8), 0, 0);
            mos.addView(note);
        }

        LinearLayout chart = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, chart, "Сеанс");
        BmsChart view = new BmsChart(this);
        view.setTag("bms_chart");
        view.setSamples(session.samples(), session.samplesSpanMs());
        chart.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The totals summary is a map of boxed numbers, formatted with three decimals for
        // ampere-hours and one for watt-hours.
        Map<String, Object> totals = session.totals().summary();
        DeviceUi.line(this, chart, "Заряжено", format("%.3f А·ч · %.1f Вт·ч",
                totals.get("chargeAh"), totals.get("chargeWh")));
        DeviceUi.line(this, chart, "Разряжено", format("%.3f А·ч · %.1f Вт·ч",
                totals.get("dischargeAh"), totals.get("dischargeWh")));
        // Duration needs at least one sample; elapsedMs is read from the summary as a Long.
        DeviceUi.line(this, chart, "Длительность", session.totals().hasSamples()
                ? BmsChart.formatSpanRu((Long) totals.get("elapsedMs")) : null);
    }

    /**
     * Cell voltages arrive in millivolts and show in volts: 3312 becomes "3,312 В"; indexes are
     * shown from 1.
     */
    private void cells(JbdState.Cells cells, JbdState.Basic basic) {
        if (waiting(cells)) return;
        LinearLayout summary = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, summary, "Ячейки · " + cells.count());
        DeviceUi.line(this, summary, "Минимум", format("%.3f В · №%d", cells.min / 1000d, cells.minIndex + 1));
        DeviceUi.line(this, summary, "Максимум", format("%.3f В · №%d", cells.max / 1000d, cells.maxIndex + 1));
        DeviceUi.line(this, summary, "Разница", cells.delta() + " мВ");
        DeviceUi.line(this, summary, "Среднее", format("%.3f В", cells.average / 1000d));
        // Balancing comes from the basic state; without it the line gets null rather than "не
        // идёт", because the balancing state is unknown.
        List<String> balancing = new ArrayList<>();
        for (int index = 0; index < cells.count(); index++) {
            if (basic != null && basic.balancing(index)) balancing.add("№" + (index + 1));
        }
        DeviceUi.line(this, summary, "Балансировка", basic == null ? null
                : balancing.isEmpty() ? "не идёт" : String.join(", ", balancing));
        LinearLayout list = DeviceUi.panel(this, tabBody);
        for (int index = 0; index < cells.count(); index++) {
            boolean balanced = basic != null && basic.balancing(index);
            DeviceUi.line(this, list, "Ячейка " + (index + 1),
                    format("%.3f В", cells.millivolts[index] / 1000d) + (balanced ? " · баланс" : ""));
        }
    }

    /* ---------- actions: one at a time, off the main thread; their results show on the tab ---------- */

    private interface Job<T> {
        T run() throws Exception;
    }

    /** Runs job on its own thread; done gets its result on the main thread, a failure shows as a line. */
    private <T> void work(String what, Job<T> job, Consumer<T> done) {
        if (busy != null) return;
        if (!session.ready() || session.driver() == null) {
            refused(what, "BMS не подключена");
            return;
        }
        // Results of the previous action are cleared, and the immediate render shows the busy
        // heading.
        lines.clear();
        busy = what;
        dirty = true;
        // The state of this moment is watched: its passwordCleared flag is reset so that only this
        // action can raise the note added below.
        JbdState watched = state;
        if (watched != null) watched.passwordCleared = false;
        render();
        new Thread(() -> {
            T result = null;
            Exception failure = null;
            try {
                result = job.run();
            } catch (Exception error) {
                failure = error;
            }
            // Copies into effectively final locals so the main-thread lambda can read the outcome.
            T value = result;
            Exception problem = failure;
            // All bookkeeping happens on the main thread: busy is freed, a failure becomes an
            // error line with kind 2, and done runs only on success and only if given.
            runOnUiThread(() -> {
                busy = null;
                dirty = true;
                if (problem != null) lines.add(new BmsSettingsUi.WriteLine(what, BleClient.message(problem), 2));
                else if (done != null) done.accept(value);
                // The JBD driver clears a password it cannot get past to open factory mode; a
                // password action tells of its own.
                if (watched != null && watched.passwordCleared && !"Пароль BMS".equals(what))
                    lines.add(new BmsSettingsUi.WriteLine("Пароль BMS", "Пароль BMS сброшен для входа в заводской режим", 1));
                render();
            });
        }, "bms-action").start();
    }

    /**
     * Maps a driver write result to a line kind: 0 for success, 2 for an outcome of REJECTED, 1
     * for any other failure.
     */
    private void result(JbdDriver.WriteResult result) {
        lines.add(new BmsSettingsUi.WriteLine(result.label, result.message,
                result.success() ? 0 : result.outcome == JbdDriver.Outcome.REJECTED ? 2 : 1));
    }

    private void results(List<JbdDriver.WriteResult> results) {
        for (JbdDriver.WriteResult each : results) result(each);
    }

    /**
     * Replaces every earlier line with one error line, kind 2, and redraws.
     */
    private void refused(String what, String why) {
        lines.clear();
        lines.add(new BmsSettingsUi.WriteLine(what, why, 2));
        dirty = true;
        render();
    }

    /** The running action and the results of the last one, above the tab. */
    private void results() {
        if (busy == null && lines.isEmpty()) return;
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        panel.setTag("bms_results");
        TextView heading = GlassUi.text(this, busy != null ? busy + "…" : "Результат", 15, busy != null ? GlassUi.ACCENT : GlassUi.INK);
        heading.setTypeface(GlassFonts.bold(this));
        panel.addView(heading);
        for (BmsSettingsUi.WriteLine line : lines) {
            TextView item = GlassUi.text(this, line.title + ": " + line.detail, 13,
                    line.kind == 0 ? Palette.MINT : line.kind == 1 ? Palette.WARNING : Palette.ERROR);
            item.setPadding(0, dp(6), 0, 0);
            panel.addView(item);
        }
    }

    /**
     * A cast of the session driver; callers use it in branches where ant is null or on rows built
     * only for a non-ANT profile.
     */
    private JbdDriver jbd() {
        return (JbdDriver) session.driver();
    }

    /* ---------- MOS switches, protections and warnings ---------- */

    private void mosSwitch(LinearLayout parent, String label, String tag, boolean on, boolean charge) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTag(tag);
        toggle.setTextColor(GlassUi.INK);
        GlassUi.switchStyle(toggle);
        toggle.setChecked(on);
        toggle.setPadding(0, dp(8), 0, dp(8));
        toggle.setOnClickListener(view -> {
            // isChecked() already reflects the new position when the click listener runs.
            boolean wanted = toggle.isChecked();
            Boolean chargeOn = charge ? wanted : null;
            Boolean dischargeOn = charge ? null : wanted;
            // The ANT driver of the moment of the click is captured, so the background job does
            // not read the field later.
            AntDriver driver = ant;
            work("Ключи MOS", () -> driver != null ? driver.setMos(chargeOn, dischargeOn)
                    : jbd().setMos(chargeOn, dischargeOn), this::result);
        });
        parent.addView(toggle);
    }

    /**
     * With protectionsKnown false the panel only says the state is not transmitted; otherwise each
     * active protection and warning becomes a row leading to its route.
     */
    private void alerts(JbdState.Basic basic) {
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Защиты и предупреждения");
        if (!basic.protectionsKnown) {
            DeviceUi.line(this, panel, "Состояние", "не передаётся");
            return;
        }
        // Legacy ANT boards resolve alert labels differently, so this flag goes to BmsAlertLinks
        // with each label.
        boolean legacy = ant != null && ant.generation() == AntDriver.Generation.LEGACY;
        List<String> protections = basic.protections();
        List<String> warnings = basic.alarms();
        if (protections.isEmpty() && warnings.isEmpty()) DeviceUi.line(this, panel, "Активных", "нет");
        // The boolean after legacy marks warnings: false for protections, true for alarms.
        for (String label : protections) alert(panel, BmsAlertLinks.resolve(profile, legacy, false, label));
        for (String label : warnings) alert(panel, BmsAlertLinks.resolve(profile, legacy, true, label));
    }

    /**
     * Each alert row shows severity, the route's action and, when the route names a metric with a
     * live reading, its current value; warnings use the warning colour, protections the error
     * colour.
     */
    private void alert(LinearLayout panel, BmsAlertLinks.Route route) {
        BmsSettingsUi.LiveReading reading = BmsSettingsUi.liveForMetric(route.liveMetric, state, ant);
        BmsRows.Row row = BmsRows.action(this, panel, route.label,
                ("warning".equals(route.severity) ? "Предупреждение · " : "Защита · ") + route.actionLabel
                        + (reading == null ? "" : " · " + reading.label + ": " + reading.formatted),
                () -> follow(route));
        row.title.setTextColor("warning".equals(route.severity) ? Palette.WARNING : Palette.ERROR);
    }

    /** Leads to the settings card or category of the route, to the MOS rows, or shows its note. */
    private void follow(BmsAlertLinks.Route route) {
        if (route.navigatesToSettings()) {
            String target = route.target;
            tab = "settings";
            focusKey = route.primaryKey;
            // A "cat:" target names a secondary category: "cat:socTable" opens the category
            // "socTable".
            if (target.startsWith("cat:")) {
                tier = "secondary";
                category = target.substring(4);
            } else {
                // A "linked:" target names a linked group by the text after the seven-character
                // prefix.
                BmsSettingsLayout.LinkedGroup group = target.startsWith("linked:")
                        ? BmsSettingsLayout.LINKED_GROUPS.get(target.substring(7)) : null;
                BmsSettingsLayout.Entry entry = route.primaryKey == null ? null
                        : BmsSettingsLayout.entry(profile, route.primaryKey);
                // A linked group that lives on a main card wins; otherwise the entry of the
                // primary key decides the tier, and its section is set as both card and category
                // so either tier finds it open.
                if (group != null && group.card != null) {
                    tier = "main";
                    card = group.card;
                } else if (entry != null) {
                    tier = entry.isSecondary() ? "secondary" : "main";
                    card = entry.section;
                    category = entry.section;
                }
            }
        } else if ("overview_mos".equals(route.target)) {
            tab = "overview";
            mosNote = route.label + ": " + route.diagnosticNote;
            focusKey = "overview_mos";
        } else {
            // A route with only a note changes nothing on the screen, so it returns without a
            // redraw.
            new GlassDialogBuilder(this).setTitle(route.label).setMessage(route.diagnosticNote)
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        dirty = true;
        render();
    }
    /* ---------- settings tab ---------- */

    private boolean antProfile() {
        return profile == BmsProfile.ANT;
    }

    /**
     * A full read of the settings; the result line is green only when no setting failed and the
     * exit was confirmed, else it is a warning.
     */
    private void readSettings() {
        AntDriver driver = ant;
        work("Чтение настроек", () -> driver != null ? driver.readSettings() : jbd().readSettings(),
                report -> lines.add(new BmsSettingsUi.WriteLine("Настройки прочитаны", report.message(),
                        report.failed.isEmpty() && report.exitConfirmed ? 0 : 1)));
    }

    /**
     * The settings tab needs basic data, is unavailable on legacy ANT, and needs settings read at
     * least once, shown by settingsAt being non-zero.
     */
    private void settings() {
        if (waiting(state == null ? null : state.basic)) return;
        if (ant != null && ant.generation() == AntDriver.Generation.LEGACY) {
            DeviceUi.line(this, DeviceUi.panel(this, tabBody), ant.protocolLabel(), "настройки не передаёт");
            return;
        }
        if (state.settingsAt == 0) {
            // The first visit with a ready session reads the settings by itself once per
            // connection; later visits without data show a button instead.
            if (!settingsAsked && session.ready()) {
                settingsAsked = true;
                readSettings();
                // work() calls render() itself, which rebuilds the tab with the busy panel;
                // returning here keeps this pass from adding views after that rebuild.
                return;
            }
            DeviceUi.action(this, DeviceUi.panel(this, tabBody), "Прочитать настройки", true, this::readSettings);
            return;
        }
        LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchParams.bottomMargin = dp(16);
        // The tier switch sets dirty, since a change of tier needs a full rebuild of the tab.
        tabBody.addView(BmsSettingsUi.tierSwitch(this, tier, selected -> {
            tier = selected;
            dirty = true;
            render();
        }), switchParams);
        // Unwritten edits are shown above the cards, so their count and write button stay visible
        // on both tiers.
        drafts();
        if ("main".equals(tier)) {
            for (Map.Entry<String, String> main : BmsSettingsLayout.MAIN_CARDS.entrySet()) mainCard(main.getKey(), main.getValue());
        } else {
            // Categories arrive in order with their heading; a heading is printed only when it
            // differs from the previous one, so consecutive categories share it.
            String heading = null;
            for (BmsSettingsLayout.SecondaryCategory each : BmsSettingsLayout.activeSecondaryCategories(profile)) {
                if (!each.heading.equals(heading)) {
                    heading = each.heading;
                    TextView title = GlassUi.text(this, heading, 13, GlassUi.SECONDARY);
                    title.setPadding(dp(4), dp(4), 0, dp(8));
                    tabBody.addView(title);
                }
                secondaryCategory(each);
            }
        }
        DeviceUi.action(this, DeviceUi.panel(this, tabBody), "Прочитать настройки заново", false, this::readSettings);
    }

    /** Edits not yet written, the hysteresis warnings they raise, and the write. */
    private void drafts() {
        int count = jbdEdits.size() + antEdits.size();
        if (count == 0) return;
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        panel.setTag("bms_drafts");
        DeviceUi.heading(this, panel, "Не записано: " + count);
        for (Map.Entry<JbdCatalog.Setting, String> edit : jbdEdits.entrySet())
            DeviceUi.line(this, panel, edit.getKey().title, jbdDraft(edit.getKey(), edit.getValue()));
        for (Map.Entry<AntSetting, String> edit : antEdits.entrySet())
            DeviceUi.line(this, panel, edit.getKey().title, antText(edit.getKey(), edit.getKey().encode(edit.getValue())));
        for (BmsSettingsLayout.LinkedGroup group : BmsSettingsLayout.LINKED_GROUPS.values()) {
            String warning = BmsSettingsUi.hysteresisWarning(profile, group, state, ant, jbdEdits, antEdits);
            if (!warning.isEmpty()) warning(panel, group.title + ": " + warning, "bms_hysteresis");
        }
        DeviceUi.action(this, panel, "Записать в BMS", true, this::writeDrafts);
        // Discarding clears both maps and rebuilds, so editors fall back to the values read from
        // the BMS.
        DeviceUi.action(this, panel, "Отменить изменения", false, () -> {
            jbdEdits.clear();
            antEdits.clear();
            dirty = true;
            render();
        });
    }

    private void warning(LinearLayout parent, String text, String tag) {
        TextView view = GlassUi.text(this, text, 13, Palette.WARNING);
        view.setTag(tag);
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
    }

    /** Writes the edits; each is read back by the driver, and its result shows. */
    private void writeDrafts() {
        AntDriver driver = ant;
        Map<JbdCatalog.Setting, String> jbdValues = new LinkedHashMap<>(jbdEdits);
        Map<AntSetting, String> antValues = new LinkedHashMap<>(antEdits);
        work("Запись в BMS", () -> driver != null ? driver.writeSettings(antValues) : jbd().writeSettings(jbdValues), written -> {
            results(written);
            Set<String> done = new HashSet<>();
            // Edits are dropped only when a successful result carries their title as label; failed
            // or rejected edits stay as drafts for another try.
            for (JbdDriver.WriteResult each : written) if (each.success()) done.add(each.label);
            jbdEdits.keySet().removeIf(setting -> done.contains(setting.title));
            antEdits.keySet().removeIf(setting -> done.contains(setting.title));
        });
    }

    /**
     * Counts entries that have an unwritten edit; the closed card and category rows show this
     * count.
     */
    private int pending(List<BmsSettingsLayout.Entry> entries) {
        int count = 0;
        for (BmsSettingsLayout.Entry entry : entries) {
            if (edited(entry.key)) count++;
        }
        return count;
    }

    /**
     * A main card holds its own entries plus the roles of each linked group assigned to it; a card
     * with no entries for this profile is not shown.
     */
    private void mainCard(String key, String title) {
        List<BmsSettingsLayout.Entry> single = BmsSettingsLayout.mainCardSettings(profile, key);
        List<BmsSettingsLayout.Entry> all = new ArrayList<>(single);
        List<BmsSettingsLayout.LinkedGroup> groups = new ArrayList<>();
        for (BmsSettingsLayout.LinkedGroup group : BmsSettingsLayout.LINKED_GROUPS.values()) {
            if (!key.equals(group.card)) continue;
            groups.add(group);
            all.addAll(BmsSettingsLayout.linkedRoles(profile, group.id).values());
        }
        if (all.isEmpty()) return;
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        boolean open = key.equals(card);
        int edited = pending(all);
        // An open card's row has no subtitle; a closed one shows either the number of edits inside
        // it or "Открыть".
        BmsRows.action(this, panel, title, open ? null : edited > 0 ? "Изменено: " + edited : "Открыть",
                () -> {
                    // The open state comes from the build this row belongs to; tapping an open
                    // card closes it, tapping another opens it and closes the rest.
                    card = open ? null : key;
                    dirty = true;
                    render();
                }).view.setTag("bms_card_" + key);
        if (!open) return;
        for (BmsSettingsLayout.Entry entry : single) editor(panel, entry, null);
        for (BmsSettingsLayout.LinkedGroup group : groups) {
            linkedHeader(panel, group);
            for (BmsSettingsLayout.Entry entry : BmsSettingsLayout.linkedRoles(profile, group.id).values()) editor(panel, entry, group.id);
            BmsSettingsLayout.RelatedLink related = BmsSettingsLayout.relatedLink(profile, group.id);
            // A linked group may point to a secondary category for further settings; the row
            // switches tier, opens that category and scrolls to the highlighted key.
            if (related != null) BmsRows.action(this, panel, related.title, "Дополнительные настройки", () -> {
                tier = "secondary";
                category = related.categoryId;
                focusKey = related.highlightKey;
                dirty = true;
                render();
            });
        }
    }

    /**
     * A secondary category shows its editors only when it is the open one; the SoC table category
     * also gets a curve built from the current values and edits.
     */
    private void secondaryCategory(BmsSettingsLayout.SecondaryCategory each) {
        List<BmsSettingsLayout.Entry> entries = BmsSettingsLayout.secondaryCategorySettings(profile, each.id);
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        boolean open = each.id.equals(category);
        int edited = pending(entries);
        BmsRows.action(this, panel, each.title, open ? null : edited > 0 ? "Изменено: " + edited : "Открыть", () -> {
            category = open ? null : each.id;
            dirty = true;
            render();
        }).view.setTag("bms_category_" + each.id);
        if (!open) return;
        if ("socTable".equals(each.id)) {
            ThresholdLadderView curve = ThresholdLadderView.socCurve(this,
                    BmsSettingsUi.socCurvePoints(profile, state, ant, jbdEdits, antEdits));
            curve.setTag("bms_soc_curve");
            panel.addView(curve, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Set<String> shown = new HashSet<>();
        for (BmsSettingsLayout.Entry entry : entries) {
            // shown.add returns false for a group seen before, so each linked group gets its
            // header only before its first entry.
            if (entry.linked != null && shown.add(entry.linked)) linkedHeader(panel, BmsSettingsLayout.LINKED_GROUPS.get(entry.linked));
            editor(panel, entry, entry.linked);
        }
    }

    /** A linked group's title, summary, threshold ladder with the live value, and hysteresis warning. */
    private void linkedHeader(LinearLayout panel, BmsSettingsLayout.LinkedGroup group) {
        TextView title = GlassUi.text(this, group.title, 16, GlassUi.INK);
        title.setTypeface(GlassFonts.bold(this));
        title.setPadding(0, dp(14), 0, dp(4));
        panel.addView(title);
        TextView summary = GlassUi.text(this, "", 12, GlassUi.SECONDARY);
        panel.addView(summary);
        ThresholdLadderView ladder = new ThresholdLadderView(this, false);
        ladder.setTag("bms_ladder_" + group.id);
        panel.addView(ladder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView now = GlassUi.text(this, "", 12, GlassUi.ACCENT);
        panel.addView(now);
        Runnable bind = () -> {
            summary.setText(BmsSettingsUi.linkedSummary(profile, group.id, state, ant, jbdEdits, antEdits));
            BmsSettingsUi.LiveReading reading = BmsSettingsUi.liveForLinked(group.id, state, ant);
            ladder.bind(BmsSettingsUi.ladderMarkers(profile, group.id, state, ant, jbdEdits, antEdits),
                    reading == null ? null : reading.value, reading == null ? null : reading.label);
            now.setText(reading == null ? "" : "Сейчас: " + reading.label + " " + reading.formatted);
        };
        bind.run();
        live.add(bind);
        // The hysteresis warning is computed at build time only; it changes with edits, which
        // rebuild the tab.
        String warning = BmsSettingsUi.hysteresisWarning(profile, group, state, ant, jbdEdits, antEdits);
        if (!warning.isEmpty()) warning(panel, warning, "bms_hysteresis_" + group.id);
    }
    /** One editor per control: switch, stepper, slider, or a row opening its sheet. */
    private void editor(LinearLayout parent, BmsSettingsLayout.Entry entry, String groupId) {
        String control = entry.control;
        if ("none".equals(control) || "readonly-card".equals(control)) return;
        JbdCatalog.Setting jbdSetting = antProfile() ? null : JbdCatalog.byId(entry.key);
        AntSetting antSetting = antProfile() ? AntCatalog.find(entry.key) : null;
        if (jbdSetting == null && antSetting == null) return;
        if (jbdSetting != null && !jbdSetting.available(state)) return;
        // The layout's display label wins over the catalog title.
        String title = entry.displayLabel != null ? entry.displayLabel : jbdSetting != null ? jbdSetting.title : antSetting.title;
        View shown;
        // Only JBD settings become direct switches; ANT settings with a switch control go through
        // the row path below.
        if (jbdSetting != null && ("switch".equals(control) || "chip-toggle".equals(control))) {
            String pending = jbdEdits.get(jbdSetting);
            Integer raw = jbdSetting.raw(state);
            Switch toggle = new Switch(this);
            toggle.setText(title);
            toggle.setTag("bms_setting_" + entry.key);
            toggle.setTextColor(pending != null ? Palette.WARNING : GlassUi.INK);
            GlassUi.switchStyle(toggle);
            // A pending edit decides the switch position by "1"; otherwise any non-zero raw value
            // means on, and an unread value means off.
            toggle.setChecked(pending != null ? "1".equals(pending) : raw != null && raw != 0);
            toggle.setPadding(0, dp(8), 0, dp(8));
            toggle.setOnClickListener(view -> draft(entry.key, toggle.isChecked() ? "1" : "0"));
            parent.addView(toggle);
            shown = toggle;
        } else {
            LinearLayout row = new GlassLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout text = GlassUi.column(this);
            // Other controls show as a row with the current or pending value; tapping it opens the
            // matching sheet through open(entry).
            BmsRows.Row item = BmsRows.action(this, text, title, value(entry.key), () -> open(entry));
            item.view.setTag("bms_setting_" + entry.key);
            if (edited(entry.key)) item.title.setTextColor(Palette.WARNING);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if ("stepper".equals(control)) {
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(44), dp(40));
                buttonParams.leftMargin = dp(6);
                row.addView(BmsSettingsUi.stepButton(this, "−", "bms_step_down_" + entry.key, "Уменьшить: " + title,
                        () -> step(entry.key, -1)), buttonParams);
                row.addView(BmsSettingsUi.stepButton(this, "+", "bms_step_up_" + entry.key, "Увеличить: " + title,
                        () -> step(entry.key, 1)), buttonParams);
            }
            parent.addView(row);
            shown = row;
            // Operator precedence makes this "slider" or a stepper inside a linked group;
            // standalone steppers get no slider.
            if ("slider".equals(control) || "stepper".equals(control) && groupId != null) slider(parent, entry, groupId, title);
        }
        // The editor of the focused key becomes the scroll target, and the key is consumed so
        // later builds do not scroll again.
        if (entry.key.equals(focusKey)) {
            focusKey = null;
            focusView = shown;
        }
    }

    /**
     * Adds a slider configured from BmsSettingsUi; moving it drafts the new value, and its binder
     * refreshes value, BMS value, measured value and edit mark on every poll.
     */
    private void slider(LinearLayout parent, BmsSettingsLayout.Entry entry, String groupId, String title) {
        BmsSettingsUi.SliderSpec spec = BmsSettingsUi.sliderSpecFor(profile, groupId, entry.role, entry.key, state, ant);
        ThresholdSliderView slider = new ThresholdSliderView(this);
        slider.setTag("bms_slider_" + entry.key);
        slider.configure(title, spec.min, spec.max, spec.step, spec.decimals, spec.unit, spec.accentColor,
                value -> draft(entry.key, value));
        // Delay and retry roles measure time, so a live reading of the group is not shown on them.
        boolean timing = entry.role != null && (entry.role.endsWith("delay") || entry.role.endsWith("retry"));
        Runnable bind = () -> {
            // Grouped sliders take the group's live reading; standalone ones ask for a measured
            // value of their own key.
            BmsSettingsUi.LiveReading reading = groupId == null || timing ? null : BmsSettingsUi.liveForLinked(groupId, state, ant);
            Double measured = groupId == null ? BmsSettingsUi.liveForStandaloneSlider(profile, entry.key, state)
                    : reading == null ? null : reading.value;
            slider.bindState(BmsSettingsUi.numericValue(profile, entry.key, state, ant, jbdEdits, antEdits),
                    BmsSettingsUi.bmsNumericValue(profile, entry.key, state, ant), measured, edited(entry.key));
        };
        bind.run();
        live.add(bind);
        sliders.add(slider);
        parent.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * True when the key has an unwritten edit in the map of the current profile.
     */
    private boolean edited(String key) {
        return antProfile() ? antEdits.containsKey(AntCatalog.find(key)) : jbdEdits.containsKey(JbdCatalog.byId(key));
    }

    /**
     * The step helpers compute the next value from the edit or the BMS value; a null result leaves
     * the edits unchanged.
     */
    private void step(String key, int direction) {
        String next = antProfile() ? BmsSettingsUi.stepAnt(AntCatalog.find(key), ant, antEdits, direction)
                : BmsSettingsUi.stepJbd(JbdCatalog.byId(key), state, jbdEdits, direction);
        if (next != null) draft(key, next);
    }

    /** Takes an edit once BmsSettingsUi's validation passes it; a refused value shows why. */
    private void draft(String key, String text) {
        String title = key;
        try {
            if (antProfile()) {
                AntSetting setting = AntCatalog.find(key);
                title = setting.title;
                BmsSettingsUi.validateAntSetting(setting, text);
                antEdits.put(setting, text);
            } else {
                JbdCatalog.Setting setting = JbdCatalog.byId(key);
                title = setting.title;
                // JBD dates are normalized before validation and other JBD values are trimmed,
                // while ANT text is stored as given.
                String value = setting.kind == JbdCatalog.Kind.DATE ? BmsSettingsUi.normalizeJbdDate(text) : text.trim();
                BmsSettingsUi.validateJbdSetting(setting, value, state);
                jbdEdits.put(setting, value);
            }
        } catch (IllegalArgumentException refusedValue) {
            refused(title, refusedValue.getMessage());
            return;
        }
        lines.clear();
        dirty = true;
        render();
    }

    /** The value an editor shows: the edit when there is one, else the BMS's. */
    private String value(String key) {
        if (antProfile()) {
            AntSetting setting = AntCatalog.find(key);
            String pending = antEdits.get(setting);
            byte[] raw = pending != null ? setting.encode(pending) : ant == null ? null : ant.value(setting);
            String text = raw == null ? "—" : antText(setting, raw);
            return pending != null ? text + " · не записано" : text;
        }
        JbdCatalog.Setting setting = JbdCatalog.byId(key);
        String pending = jbdEdits.get(setting);
        return pending != null ? jbdDraft(setting, pending) + " · не записано" : setting.format(state);
    }

    /**
     * Secret settings are always masked; text and byte-list types show as formatted, and other
     * types show an option name when the decoded number has one, else the text with its display
     * unit.
     */
    private String antText(AntSetting setting, byte[] raw) {
        if (setting.secret) return "••••••";
        String text = setting.format(raw);
        if (setting.wireType == AntSetting.WireType.UTF8 || setting.wireType == AntSetting.WireType.BYTE_LIST) return text;
        String option = setting.options.get(setting.decode(raw).longValue());
        if (option != null) return option;
        String unit = BmsSettingsLayout.displayUnit(setting.key, setting.unit);
        return text + (unit.isEmpty() ? "" : " " + unit);
    }

    /**
     * Pending JBD values as the user sees them: a decimal point becomes a comma, so "3.65" with
     * unit "V" shows "3,65 V", and a choice code beyond the labels shows as "код 7".
     */
    private String jbdDraft(JbdCatalog.Setting setting, String value) {
        switch (setting.kind) {
            case BOOLEAN:
                return "1".equals(value) ? "Включено" : "Выключено";
            case CHOICE: {
                String[] labels = setting.choices(state);
                int code = Integer.parseInt(value);
                return code < labels.length ? labels[code] : "код " + code;
            }
            case TEXT:
                return value.isEmpty() ? "(пусто)" : value;
            case DATE:
                return value;
            default:
                return value.replace('.', ',') + (setting.unit.isEmpty() ? "" : " " + setting.unit);
        }
    }

    /** The sheet of an editor row: choices, flags or a typed value. */
    private void open(BmsSettingsLayout.Entry entry) {
        if ("choice-sheet".equals(entry.control)) choose(entry.key);
        else if ("flags-sheet".equals(entry.control) || "slave-mask-sheet".equals(entry.control)) flags(entry.key);
        else input(entry);
    }

    /**
     * codes and items are built in parallel, so the tapped index maps back to the code to draft:
     * the option key for ANT, the label index for JBD.
     */
    private void choose(String key) {
        List<String> items = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        String title;
        if (antProfile()) {
            AntSetting setting = AntCatalog.find(key);
            title = setting.title;
            for (Map.Entry<Long, String> option : setting.options.entrySet()) {
                codes.add(Long.toString(option.getKey()));
                items.add(option.getValue());
            }
        } else {
            JbdCatalog.Setting setting = JbdCatalog.byId(key);
            title = setting.title;
            String[] labels = setting.choices(state);
            for (int code = 0; code < labels.length; code++) {
                codes.add(Integer.toString(code));
                items.add(labels[code]);
            }
        }
        new GlassDialogBuilder(this).setTitle(title)
                .setItems(items.toArray(new String[0]), (dialog, which) -> draft(key, codes.get(which)))
                .setNegativeButton("Отмена", null).show();
    }

    /** Flag and slave-mask rows of ANT: the named bits, the others kept. */
    private void flags(String key) {
        AntSetting setting = AntCatalog.find(key);
        String pending = antEdits.get(setting);
        byte[] current = pending != null ? setting.encode(pending) : ant == null ? null : ant.value(setting);
        if (current == null) {
            refused(setting.title, "Значение ещё не прочитано из BMS");
            return;
        }
        List<Integer> bits = new ArrayList<>(setting.bits.keySet());
        String[] names = new String[bits.size()];
        boolean[] checked = new boolean[bits.size()];
        for (int i = 0; i < bits.size(); i++) {
            int bit = bits.get(i);
            names[i] = setting.bits.get(bit);
            // Bit n lives in byte n / 8 at position n % 8: bit 10 is bit 2 of byte 1, so byte
            // value 0x04 there means checked.
            checked[i] = (current[bit / 8] >> (bit % 8) & 1) != 0;
        }
        new GlassDialogBuilder(this).setTitle(setting.title)
                .setMultiChoiceItems(names, checked, (dialog, which, on) -> checked[which] = on)
                .setPositiveButton("Готово", (dialog, which) -> {
                    Map<Integer, Boolean> values = new LinkedHashMap<>();
                    for (int i = 0; i < bits.size(); i++) values.put(bits.get(i), checked[i]);
                    // Only the named bits are put into the map, and mergeBits starts from the
                    // current bytes, so unnamed bits keep their values.
                    draft(key, setting.format(setting.mergeBits(current, values)));
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * The typed-value sheet starts from the pending edit, else the BMS value; ANT secrets and
     * unread values start empty, and the hint joins help, unit and the layout's editor note.
     */
    private void input(BmsSettingsLayout.Entry entry) {
        String key = entry.key;
        String title;
        String value;
        String hint;
        if (antProfile()) {
            AntSetting setting = AntCatalog.find(key);
            byte[] raw = ant == null ? null : ant.value(setting);
            title = setting.title;
            value = antEdits.containsKey(setting) ? antEdits.get(setting)
                    : raw == null || setting.secret ? "" : setting.format(raw);
            String unit = BmsSettingsLayout.displayUnit(setting.key, setting.unit);
            hint = setting.help + (unit.isEmpty() ? "" : (setting.help.isEmpty() ? "" : "\n") + "Единицы: " + unit);
        } else {
            JbdCatalog.Setting setting = JbdCatalog.byId(key);
            title = setting.title;
            value = jbdEdits.containsKey(setting) ? jbdEdits.get(setting) : setting.editText(state);
            hint = setting.help + (setting.kind == JbdCatalog.Kind.DATE ? "Дата: ГГГГ-ММ-ДД"
                    : setting.unit.isEmpty() ? "" : (setting.help.isEmpty() ? "" : "\n") + "Единицы: " + setting.unit);
        }
        if (entry.editorNote != null) hint += (hint.isEmpty() ? "" : "\n") + entry.editorNote;
        EditText field = field(value);
        if ("masked-text-sheet".equals(entry.control)) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        GlassDialogBuilder dialog = new GlassDialogBuilder(this);
        dialog.setTitle(entry.displayLabel != null ? entry.displayLabel : title);
        if (!hint.isEmpty()) dialog.setMessage(hint);
        dialog.setView(field)
                .setPositiveButton("Готово", (shown, which) -> draft(key, field.getText().toString()))
                .setNegativeButton("Отмена", null).show();
    }

    private EditText field(String value) {
        return GlassUi.field(this, value);
    }
    /* ---------- device tab: information, counters, commands, passwords and FIG files ---------- */

    private void device() {
        if (waiting(state == null ? null : state.basic)) return;
        if (!deviceAsked && session.ready()) {
            deviceAsked = true;
            loadDevice();
            return;
        }
        boolean antBoard = antProfile();
        LinearLayout info = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, info, "Сведения");
        BmsPlaqueGrid infoGrid = new BmsPlaqueGrid(this);
        // Information plaques can open an editor: JBD plaques pass their setting id, ANT plaques
        // their key, both looked up in the layout.
        infoGrid.setItems(BmsSettingsUi.buildInfoPlaques(antBoard, session, state, jbdEdits, antEdits,
                setting -> input(BmsSettingsLayout.entry(profile, setting.id)),
                setting -> input(BmsSettingsLayout.entry(profile, setting.key))));
        info.addView(infoGrid);
        // Unwritten edits made from the plaques show here as on the settings tab.
        drafts();
        LinearLayout counters = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, counters, "Счётчики");
        BmsPlaqueGrid counterGrid = new BmsPlaqueGrid(this);
        counterGrid.setItems(BmsSettingsUi.buildCounterPlaques(antBoard, session, state, null));
        counters.addView(counterGrid);
        // The older ANT protocol has no counters to read.
        if (ant == null || ant.supportsSettings()) DeviceUi.action(this, counters, "Обновить счётчики", false, this::readCounters);
        if (antBoard) {
            antAccess();
            antCommands();
        } else {
            jbdCommands();
            jbdPasswords();
            fig();
        }
    }

    /** Counters, chip type and, unless read already, the settings behind the information plaques. */
    private void loadDevice() {
        AntDriver driver = ant;
        JbdState current = state;
        work("Чтение сведений о BMS", () -> {
            if (driver != null) {
                if (driver.supportsSettings()) {
                    driver.readCounters();
                    // current is the state captured before the thread started, so the check does
                    // not depend on later renders.
                    if (current.settingsAt == 0) driver.readSettings();
                }
            } else {
                jbd().readChipType();
                jbd().readErrorCounts();
                if (current.settingsAt == 0) jbd().readSettings();
            }
            return null;
        }, null);
    }

    private void readCounters() {
        AntDriver driver = ant;
        work("Чтение счётчиков", () -> driver != null ? driver.readCounters() : jbd().readErrorCounts(), null);
    }

    /**
     * Commands marked disruptive ask first with their help text; others run on tap.
     */
    private void jbdCommands() {
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Управление");
        for (JbdCatalog.Command command : JbdCatalog.commands()) {
            BmsRows.action(this, panel, command.title, command.help, () -> confirm(command.disruptive ? command.help : null,
                    () -> work(command.title, () -> jbd().control(command), this::result)));
        }
        panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Калибровка и ёмкость");
        BmsRows.action(this, panel, "Ток покоя", "Без нагрузки и зарядного устройства",
                () -> work("Калибровка тока покоя", () -> jbd().calibrateIdleCurrent(), this::result));
        BmsRows.action(this, panel, "Ток заряда", "По эталонному амперметру", () -> ask("Ток заряда, А", "", false,
                text -> work("Калибровка тока заряда", () -> jbd().calibrateChargeCurrent(number(text)), this::result)));
        BmsRows.action(this, panel, "Ток разряда", "По эталонному амперметру", () -> ask("Ток разряда, А", "", false,
                text -> work("Калибровка тока разряда", () -> jbd().calibrateDischargeCurrent(number(text)), this::result)));
        BmsRows.action(this, panel, "Напряжения ячеек", "По эталонному вольтметру", this::calibrateCells);
        BmsRows.action(this, panel, "Датчики температуры", "По эталонному термометру", this::calibrateSensors);
        JbdState.Basic basic = state.basic;
        // The remaining capacity is prefilled with a dot, 12.5 as "12.50"; number() accepts a dot
        // or a comma.
        String remaining = basic.remainingAh == null ? "" : String.format(Locale.ROOT, "%.2f", basic.remainingAh);
        BmsRows.action(this, panel, "Остаток ёмкости", remaining.isEmpty() ? null : remaining + " А·ч", () -> ask("Остаток ёмкости, А·ч", remaining, false,
                text -> work("Остаток ёмкости", () -> jbd().setRemainingCapacity(number(text)), this::result)));
        if (balanceTest) {
            BmsRows.action(this, panel, "Остановить тест", "Тест балансировки идёт", () -> work("Тест балансировки",
                    () -> jbd().balanceTestStop(), stopped -> {
                        result(stopped);
                        balanceTest = false;
                    }));
        } else {
            // The test modes are sent as 1 for odd cells, 2 for even cells and 3 for all keys
            // closed.
            BmsRows.action(this, panel, "Тест балансировки", "Ключи балансировки по выбору", () -> new GlassDialogBuilder(this)
                    .setTitle("Тест балансировки")
                    .setItems(new String[]{"Нечётные ячейки", "Чётные ячейки", "Все ключи закрыты"}, (dialog, which) ->
                            work("Тест балансировки", () -> jbd().balanceTest(which + 1), started -> {
                                result(started);
                                // The stop row is offered only after a start that succeeded.
                                balanceTest = started.success();
                            }))
                    .setNegativeButton("Отмена", null).show());
        }
    }

    /**
     * Each field starts with the cell's voltage in volts; only cells whose rounded millivolts
     * differ are sent, so "3.312" over 3312 mV is skipped and "3.318" sends 3318.
     */
    private void calibrateCells() {
        JbdState.Cells cells = state.cells;
        if (cells == null) return;
        LinearLayout fields = GlassUi.column(this);
        List<EditText> inputs = new ArrayList<>();
        for (int index = 0; index < cells.count(); index++) {
            EditText field = field(String.format(Locale.ROOT, "%.3f", cells.millivolts[index] / 1000d));
            field.setHint("Ячейка " + (index + 1) + ", В");
            inputs.add(field);
            fields.addView(field);
        }
        new GlassDialogBuilder(this).setTitle("Напряжения ячеек, В").setView(fields)
                .setPositiveButton("Калибровать", (dialog, which) -> {
                    Map<Integer, Integer> changed = new LinkedHashMap<>();
                    try {
                        for (int index = 0; index < inputs.size(); index++) {
                            int millivolts = (int) Math.round(number(inputs.get(index).getText().toString()) * 1000);
                            if (millivolts != cells.millivolts[index]) changed.put(index, millivolts);
                        }
                    } catch (IllegalArgumentException wrong) {
                        refused("Калибровка ячеек", wrong.getMessage());
                        return;
                    }
                    if (!changed.isEmpty()) work("Калибровка ячеек", () -> jbd().calibrateCells(changed), this::results);
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * A sensor is sent when its value moved by at least 0.05 °C, or when it had no reading; an
     * empty field for such a sensor fails number() and refuses the whole calibration.
     */
    private void calibrateSensors() {
        Double[] temperatures = state.basic.temperatures;
        LinearLayout fields = GlassUi.column(this);
        List<EditText> inputs = new ArrayList<>();
        for (int index = 0; index < temperatures.length; index++) {
            EditText field = field(temperatures[index] == null ? "" : String.format(Locale.ROOT, "%.1f", temperatures[index]));
            field.setHint("Датчик " + (index + 1) + ", °C");
            inputs.add(field);
            fields.addView(field);
        }
        new GlassDialogBuilder(this).setTitle("Датчики температуры, °C").setView(fields)
                .setPositiveButton("Калибровать", (dialog, which) -> {
                    Map<Integer, Double> changed = new LinkedHashMap<>();
                    try {
                        for (int index = 0; index < inputs.size(); index++) {
                            double celsius = number(inputs.get(index).getText().toString());
                            if (temperatures[index] == null || Math.abs(celsius - temperatures[index]) >= 0.05) changed.put(index, celsius);
                        }
                    } catch (IllegalArgumentException wrong) {
                        refused("Калибровка датчиков", wrong.getMessage());
                        return;
                    }
                    if (!changed.isEmpty()) work("Калибровка датчиков", () -> jbd().calibrateTemperatures(changed), this::results);
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Every password action runs under the name "Пароль BMS", which keeps work() from adding its
     * own password-cleared note to them.
     */
    private void jbdPasswords() {
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Пароль и Bluetooth");
        BmsRows.action(this, panel, "Ввести пароль BMS", "6 символов", () -> ask("Пароль BMS", "", true,
                text -> work("Пароль BMS", () -> jbd().usePassword(text), this::result)));
        BmsRows.action(this, panel, "Сменить пароль", null, () -> {
            LinearLayout fields = GlassUi.column(this);
            EditText old = field(""), next = field("");
            old.setHint("Текущий пароль");
            next.setHint("Новый пароль");
            old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            next.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            fields.addView(old);
            fields.addView(next);
            new GlassDialogBuilder(this).setTitle("Смена пароля BMS").setView(fields)
                    .setPositiveButton("Сменить", (dialog, which) -> work("Пароль BMS", () -> jbd().changePassword(
                            old.getText().toString(), next.getText().toString()), this::result))
                    .setNegativeButton("Отмена", null).show();
        });
        BmsRows.action(this, panel, "Сбросить пароль", "BMS останется без пароля", () -> confirm("Пароль BMS будет сброшен.",
                () -> work("Пароль BMS", () -> jbd().clearPassword(), this::result)));
        BmsRows.action(this, panel, "Имя Bluetooth", session.name(), () -> ask("Имя Bluetooth", session.name(), false,
                text -> work("Имя Bluetooth", () -> jbd().renameBluetooth(text.trim()), this::result)));
    }

    /**
     * Export asks for a new document named after the BMS; import accepts any file type and checks
     * the content instead.
     */
    private void fig() {
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Файл настроек .fig");
        BmsRows.action(this, panel, "Сохранить в файл", "Настройки BMS в формате JBD", () -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, session.name() + ".fig"), FIG_EXPORT));
        BmsRows.action(this, panel, "Загрузить из файла", "Записать настройки файла в BMS", () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), FIG_IMPORT));
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker or a result without a URI does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (code == FIG_EXPORT) {
            work("Сохранение .fig", () -> {
                String text = jbd().exportFig();
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new IOException("Не удалось открыть файл");
                    out.write(text.getBytes(StandardCharsets.US_ASCII));
                }
                // The line count uses split, which drops trailing empty strings, so "a\nb\n"
                // counts 2.
                return text.split("\n").length;
            }, count -> lines.add(new BmsSettingsUi.WriteLine("Файл .fig сохранён", "Строк: " + count, 0)));
        } else if (code == FIG_IMPORT) {
            importFig(uri);
        }
    }

    /** A FIG file is written only after its two consents: identity fields, and fields at unconfirmed addresses. */
    private void importFig(Uri uri) {
        String text;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Не удалось открыть файл");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            text = out.toString(StandardCharsets.US_ASCII);
        } catch (IOException failure) {
            refused("Загрузка .fig", BleClient.message(failure));
            return;
        }
        if (!JbdFig.FILE_CODE.equals(JbdFig.parse(text).fileCode())) {
            refused("Загрузка .fig", "Это не файл настроек JBD: нет строки FileCode " + JbdFig.FILE_CODE);
            return;
        }
        // Declining a consent still imports, with that group of fields left out; the second
        // question appears only after the first is answered.
        consent("Идентификация батареи", "Файл может задать дату производства, серийный номер, счётчик циклов, "
                + "производителя, модель и штрихкод. Записать их в эту BMS?", identity ->
                consent("Неподтверждённые адреса", "Поля GPS_VOL и GPS_TIME пишутся по адресам, которые документация "
                        + "не подтверждает. Записать их?", inferred ->
                        work("Загрузка .fig", () -> jbd().importFig(text, identity, inferred), imported -> {
                            results(imported.results);
                            // The summary line is green only when every result was confirmed, and
                            // it lists skipped and unknown keys.
                            lines.add(new BmsSettingsUi.WriteLine("Загрузка .fig", "Подтверждено " + imported.confirmed()
                                    + " из " + imported.results.size()
                                    + (imported.skipped.isEmpty() ? "" : " · пропущено: " + String.join(", ", imported.skipped))
                                    + (imported.unknown.isEmpty() ? "" : " · незнакомые ключи: " + String.join(", ", imported.unknown)),
                                    imported.confirmed() == imported.results.size() ? 0 : 1));
                        })));
    }

    /**
     * Both buttons answer, with true or false, so the caller always gets a decision once either
     * button is pressed.
     */
    private void consent(String title, String question, Consumer<Boolean> answer) {
        new GlassDialogBuilder(this).setTitle(title).setMessage(question)
                .setPositiveButton("Записать", (dialog, which) -> answer.accept(true))
                .setNegativeButton("Не записывать", (dialog, which) -> answer.accept(false))
                .show();
    }

    /**
     * Legacy ANT boards log in with one password sent as level 1; newer ones choose a level from 1
     * to 5 and offer challenge codes and authorization.
     */
    private void antAccess() {
        AntDriver driver = ant;
        boolean legacy = driver != null && driver.generation() == AntDriver.Generation.LEGACY;
        LinearLayout panel = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, panel, "Доступ");
        if (!legacy) DeviceUi.line(this, panel, "Уровень доступа",
                driver == null || driver.accessLevel() == null ? null : driver.accessLevel().toString());
        BmsRows.action(this, panel, "Войти с паролем", legacy ? "Пароль старого протокола" : "Уровни 1–5", () -> {
            if (legacy) {
                // The legacy path returns early, so the level dialog and the code rows below are
                // built only for newer boards.
                ask("Пароль BMS", "", true, password -> work("Пароль BMS", () -> driver.login(1, password), this::result));
                return;
            }
            new GlassDialogBuilder(this).setTitle("Уровень доступа")
                    .setItems(new String[]{"Уровень 1", "Уровень 2", "Уровень 3", "Уровень 4", "Уровень 5"}, (dialog, which) ->
                            ask("Пароль уровня " + (which + 1), "", true, password ->
                                    work("Уровень доступа", () -> driver.login(which + 1, password), this::result)))
                    .setNegativeButton("Отмена", null).show();
        });
        if (legacy) return;
        BmsRows.action(this, panel, "Код запроса", "Для получения кода авторизации", () -> work("Код запроса",
                driver::requestCode, challenge -> lines.add(new BmsSettingsUi.WriteLine("Код запроса",
                        dotted(challenge.raw) + " · " + challenge.uniqueCode, 0))));
        BmsRows.action(this, panel, "Ввести код авторизации", "Байты через точку", () -> ask("Код авторизации", "", false,
                code -> work("Код авторизации", () -> driver.authorize(code.trim(), false), this::result)));
        BmsRows.action(this, panel, "Ввести быстрый код авторизации", "16 байт через точку", () -> ask("Быстрый код авторизации", "", false,
                code -> work("Код авторизации", () -> driver.authorize(code.trim(), true), this::result)));
    }

    /**
     * Bytes as unsigned decimal numbers joined by dots: {10, (byte) 0xFF} gives "10.255".
     */
    private static String dotted(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(out.length() == 0 ? "" : ".").append(value & 0xFF);
        return out.toString();
    }

    /** AntCommandCatalog by group; the counters are read above and not listed. */
    private void antCommands() {
        AntDriver driver = ant;
        if (driver == null || !driver.supportsSettings()) return;
        Map<String, List<AntCommand>> groups = new LinkedHashMap<>();
        for (AntCommand command : AntCommandCatalog.ALL) {
            if (command.function != 0x05) groups.computeIfAbsent(command.group, ignored -> new ArrayList<>()).add(command);
        }
        for (Map.Entry<String, List<AntCommand>> group : groups.entrySet()) {
            LinearLayout panel = DeviceUi.panel(this, tabBody);
            DeviceUi.heading(this, panel, group.getKey());
            for (AntCommand command : group.getValue()) {
                BmsRows.action(this, panel, command.title, command.help.isEmpty()
                        ? "Уровень доступа " + command.requiredLevel : command.help, () -> {
                    // A template with a placeholder needs an argument typed by the user; others
                    // run directly, with a question only in the reset group.
                    if (command.requestTemplate.contains("{")) {
                        ask(command.title, "", false, argument ->
                                work(command.title, () -> driver.command(command, argument.trim()), this::result));
                    } else {
                        confirm("Сброс и перезапуск".equals(command.group) ? command.title + "?" : null,
                                () -> work(command.title, () -> driver.command(command, null), this::result));
                    }
                });
            }
        }
    }

    /**
     * A null question runs the action at once; otherwise it runs only after "Выполнить".
     */
    private void confirm(String question, Runnable action) {
        if (question == null) {
            action.run();
            return;
        }
        new GlassDialogBuilder(this).setTitle("Подтвердите действие").setMessage(question)
                .setPositiveButton("Выполнить", (dialog, which) -> action.run())
                .setNegativeButton("Отмена", null).show();
    }

    private void ask(String title, String value, boolean secret, Consumer<String> answer) {
        EditText field = field(value);
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new GlassDialogBuilder(this).setTitle(title).setView(field)
                .setPositiveButton("Готово", (dialog, which) -> answer.accept(field.getText().toString()))
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Accepts a comma or a dot: "3,5" gives 3.5; empty or non-numeric text becomes
     * IllegalArgumentException("Введите число"), which callers show as a refused line.
     */
    private static double number(String text) {
        try {
            return new BigDecimal(text.trim().replace(',', '.')).doubleValue();
        } catch (NumberFormatException wrong) {
            throw new IllegalArgumentException("Введите число");
        }
    }

    /**
     * Null, NaN and infinite values give null, so the line shows no number; others are formatted
     * with the RU locale.
     */
    private String number(Double value, String pattern) {
        return value == null || !Double.isFinite(value) ? null : format(pattern, BmsChart.cleanZero(value.floatValue()));
    }

    /**
     * The title of the current tab for bug reports, or the raw id if it is not in TABS.
     */
    private String tabTitle() {
        for (String[] item : TABS) if (item[0].equals(tab)) return item[1];
        return tab;
    }

    /**
     * Reads the session directly rather than the render snapshot, so the report reflects the
     * moment it is taken; basic and cell data are added only when present.
     */
    @Override public JSONObject bugReportDetails() throws JSONException {
        JbdState state = session.state();
        JbdState.Basic basic = state == null ? null : state.basic;
        JbdState.Cells cells = state == null ? null : state.cells;
        JSONObject details = new JSONObject()
                .put("tab", tabTitle())
                .put("bmsConnection", new JSONObject()
                        .put("connected", session.ready())
                        .put("mac", session.address())
                        .put("name", session.name())
                        .put("profile", session.profile().id)
                        .put("status", session.status())
                        .put("model", state == null ? null : state.device))
                .put("totals", new JSONObject(session.totals().summary()));
        if (basic != null) {
            details.put("basic", new JSONObject()
                    .put("voltage", basic.voltage)
                    .put("current", basic.current)
                    .put("soc", basic.soc)
                    .put("remainingAh", basic.remainingAh)
                    .put("nominalAh", basic.nominalAh)
                    .put("chargeMos", basic.chargeFet())
                    .put("dischargeMos", basic.dischargeFet())
                    .put("protections", new JSONArray(basic.protections())));
        }
        if (cells != null) details.put("cellsMv", new JSONArray(cells.millivolts));
        return details;
    }

    /**
     * Any failure while building the details goes to the failure callback instead of being thrown;
     * the JSON is indented by two spaces.
     */
    @Override public void prepareBugReportLog(Consumer<File> success, Consumer<Exception> failure) {
        try {
            DiagnosticJournal.get(this).export(bugReportDetails().toString(2), success, failure);
        } catch (Exception problem) {
            failure.accept(problem);
        }
    }
}
