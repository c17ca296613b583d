package ru.solrilia.chargerutility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.export.DiagnosticScreen;
import ru.solrilia.chargerutility.ui.BmsChart;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassFonts;
import ru.solrilia.chargerutility.ui.GlassLayout;
import ru.solrilia.chargerutility.ui.GlassUi;
import ru.solrilia.chargerutility.ui.MeterBar;
import ru.solrilia.chargerutility.ui.Palette;

/**
 * The BMS screen over the process's BmsSession. A home row opens it with the device extras and it
 * connects; the connection notification opens it without extras and it shows the live session.
 */
public final class BmsActivity extends Activity implements DiagnosticScreen {
    private static final Locale RU = Locale.forLanguageTag("ru");
    /** Tab ids and titles, in bar order. */
    private static final String[][] TABS = {
            {"overview", "Обзор"},
            {"cells", "Ячейки"},
    };

    private BmsSession session;
    private AutoCloseable subscription;
    private String tab = "overview";
    private TextView title;
    private TextView subtitle;
    private TextView statusText;
    private Button connection;
    private LinearLayout tabBar;
    private LinearLayout tabBody;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        session = BmsSession.get(this);
        if (state != null) tab = state.getString("tab", tab);
        draw();
        // A recreated screen keeps the session it had rather than connecting again.
        if (state == null) open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
        render();
    }

    @Override public void onStart() {
        super.onStart();
        subscription = session.observe(this::render);
        render();
    }

    @Override public void onStop() {
        if (subscription != null) {
            try { subscription.close(); } catch (Exception ignored) { }
        }
        subscription = null;
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("tab", tab);
    }

    /** Connects to the device named by the extras, unless it is the live session already. */
    private void open(Intent intent) {
        String address = intent.getStringExtra("device.address");
        if (address == null) return;
        if (session.ready() && session.address().equalsIgnoreCase(address)) return;
        session.connect(address, intent.getStringExtra("device.name"),
                BmsProfile.fromId(intent.getStringExtra("device.bms_profile")));
    }

    private int dp(float value) {
        return GlassUi.dp(this, value);
    }

    private String format(String pattern, Object... values) {
        return String.format(RU, pattern, values);
    }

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

    private void render() {
        if (title == null) return;
        String address = session.address();
        title.setText(address.isEmpty() ? "BMS" : session.name());
        subtitle.setText(address.isEmpty() ? "Выберите BMS на главном экране"
                : address + " · " + session.profile().title);
        statusText.setText(session.status());
        statusText.setTextColor(session.ready() ? Palette.MINT : GlassUi.SECONDARY);
        connection.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
        connection.setText(session.ready() ? "Отключить" : "Подключиться снова");
        renderTabs();
        tabBody.removeAllViews();
        JbdState state = session.state();
        JbdState.Basic basic = state == null ? null : state.basic;
        if ("cells".equals(tab)) cells(state == null ? null : state.cells, basic);
        else overview(basic);
    }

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
                tab = item[0];
                render();
            });
            tabBar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private boolean waiting(Object data) {
        if (data != null) return false;
        TextView empty = GlassUi.text(this, session.ready() ? "Читаем данные BMS…"
                : "Нет данных: BMS не подключена", 14, GlassUi.SECONDARY);
        empty.setPadding(dp(2), dp(8), 0, dp(8));
        tabBody.addView(empty);
        return true;
    }

    private void overview(JbdState.Basic basic) {
        if (waiting(basic)) return;
        LinearLayout battery = DeviceUi.panel(this, tabBody);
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
        DeviceUi.line(this, battery, "Остаток", basic.remainingAh == null || basic.nominalAh == null ? null
                : format("%.2f из %.2f А·ч", basic.remainingAh, basic.nominalAh));
        DeviceUi.line(this, battery, "Циклы", basic.cycles == null ? null : basic.cycles.toString());

        LinearLayout sensors = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, sensors, "Температуры");
        for (int index = 0; index < basic.temperatures.length; index++) {
            DeviceUi.line(this, sensors, "Датчик " + (index + 1), number(basic.temperatures[index], "%.1f °C"));
        }
        if (basic.temperatures.length == 0) DeviceUi.line(this, sensors, "Датчики", "нет");

        LinearLayout mos = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, mos, "Ключи MOS");
        DeviceUi.line(this, mos, "Заряд", basic.chargeKnown ? (basic.chargeFet() ? "Включён" : "Выключен") : null);
        DeviceUi.line(this, mos, "Разряд", basic.dischargeKnown ? (basic.dischargeFet() ? "Включён" : "Выключен") : null);

        LinearLayout chart = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, chart, "Сеанс");
        BmsChart view = new BmsChart(this);
        view.setTag("bms_chart");
        view.setSamples(session.samples(), session.samplesSpanMs());
        chart.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Map<String, Object> totals = session.totals().summary();
        DeviceUi.line(this, chart, "Заряжено", format("%.3f А·ч · %.1f Вт·ч",
                totals.get("chargeAh"), totals.get("chargeWh")));
        DeviceUi.line(this, chart, "Разряжено", format("%.3f А·ч · %.1f Вт·ч",
                totals.get("dischargeAh"), totals.get("dischargeWh")));
        DeviceUi.line(this, chart, "Длительность", session.totals().hasSamples()
                ? BmsChart.formatSpanRu((Long) totals.get("elapsedMs")) : null);
    }

    private void cells(JbdState.Cells cells, JbdState.Basic basic) {
        if (waiting(cells)) return;
        LinearLayout summary = DeviceUi.panel(this, tabBody);
        DeviceUi.heading(this, summary, "Ячейки · " + cells.count());
        DeviceUi.line(this, summary, "Минимум", format("%.3f В · №%d", cells.min / 1000d, cells.minIndex + 1));
        DeviceUi.line(this, summary, "Максимум", format("%.3f В · №%d", cells.max / 1000d, cells.maxIndex + 1));
        DeviceUi.line(this, summary, "Разница", cells.delta() + " мВ");
        DeviceUi.line(this, summary, "Среднее", format("%.3f В", cells.average / 1000d));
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

    private String number(Double value, String pattern) {
        return value == null || !Double.isFinite(value) ? null : format(pattern, BmsChart.cleanZero(value.floatValue()));
    }

    @Override public JSONObject bugReportDetails() throws JSONException {
        JbdState state = session.state();
        JbdState.Basic basic = state == null ? null : state.basic;
        JbdState.Cells cells = state == null ? null : state.cells;
        JSONObject details = new JSONObject()
                .put("tab", "cells".equals(tab) ? "Ячейки" : "Обзор")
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

    @Override public void prepareBugReportLog(Consumer<File> success, Consumer<Exception> failure) {
        try {
            DiagnosticJournal.get(this).export(bugReportDetails().toString(2), success, failure);
        } catch (Exception problem) {
            failure.accept(problem);
        }
    }
}
