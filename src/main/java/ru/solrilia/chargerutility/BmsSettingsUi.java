package ru.solrilia.chargerutility;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.BmsSettingsLayout;
import ru.solrilia.chargerutility.bms.BmsTemperatureSensors;
import ru.solrilia.chargerutility.bms.JbdCatalog;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.bms.ant.AntCatalog;
import ru.solrilia.chargerutility.bms.ant.AntDriver;
import ru.solrilia.chargerutility.bms.ant.AntSetting;
import ru.solrilia.chargerutility.ui.BmsPlaqueGrid;
import ru.solrilia.chargerutility.ui.DeviceUi;
import ru.solrilia.chargerutility.ui.GlassFonts;
import ru.solrilia.chargerutility.ui.GlassLayout;
import ru.solrilia.chargerutility.ui.GlassUi;
import ru.solrilia.chargerutility.ui.Palette;
import ru.solrilia.chargerutility.ui.ThresholdLadderView;
import ru.solrilia.chargerutility.ui.UtilityIcon;

final class BmsSettingsUi {

    private BmsSettingsUi() {
    }

    static final class LiveReading {
        final Double value;
        final String label;
        final String formatted;

        LiveReading(Double value, String label, String formatted) {
            this.value = value;
            this.label = label;
            this.formatted = formatted;
        }
    }

    static final class SliderSpec {
        final double min;
        final double max;
        final double step;
        final int decimals;
        final String unit;
        final int accentColor;

        SliderSpec(double min, double max, double step, int decimals, String unit, int accentColor) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.decimals = decimals;
            this.unit = unit == null ? "" : unit;
            this.accentColor = accentColor;
        }
    }

    static final class WriteLine {
        final String title;
        final String detail;
        final int kind;

        WriteLine(String title, String detail, int kind) {
            this.title = title;
            this.detail = detail;
            this.kind = kind;
        }
    }

    static LinearLayout tierSwitch(Activity activity, String current, Consumer<String> onSelect) {
        boolean compact = DeviceUi.compact(activity);
        LinearLayout group = new GlassLayout(activity);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setGravity(Gravity.CENTER);
        int pad = GlassUi.dp(activity, 4);
        group.setPadding(pad, pad, pad, pad);
        group.setBackground(GlassUi.navSurface(activity));

        String[][] tiers = new String[][]{
                {"main", "Основные", "bms_tier_main"},
                {"secondary", "Дополнительные", "bms_tier_secondary"}
        };
        for (String[] tier : tiers) {
            boolean selected = tier[0].equals(current);
            TextView tab = GlassUi.text(activity, tier[1], compact ? 13.5f : 14.5f,
                    selected ? Palette.MINT : GlassUi.SECONDARY);
            tab.setTag(tier[2]);
            tab.setTypeface(selected ? GlassFonts.bold(activity) : GlassFonts.regular(activity));
            tab.setGravity(Gravity.CENTER);
            tab.setMaxLines(1);
            tab.setAutoSizeTextTypeUniformWithConfiguration(9, compact ? 14 : 15, 1, 2);
            tab.setMinimumHeight(GlassUi.dp(activity, compact ? 42 : 46));
            tab.setPadding(GlassUi.dp(activity, compact ? 6 : 10), GlassUi.dp(activity, 8),
                    GlassUi.dp(activity, compact ? 6 : 10), GlassUi.dp(activity, 8));
            tab.setBackground(selected ? GlassUi.navSelection(activity) : null);
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setOnClickListener(v -> {
                if (!selected) {
                    onSelect.accept(tier[0]);
                }
            });
            group.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return group;
    }


    static android.widget.Button stepButton(Context context, String label, String tag, String description, Runnable action) {
        android.widget.Button button = new android.widget.Button(context);
        button.setTag(tag);
        button.setText(label);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setTextSize(18f);
        button.setTypeface(GlassFonts.bold(context));
        button.setTextColor(GlassUi.INK);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(GlassUi.dp(context, 12));
        normal.setColor(0x14ffffff);
        normal.setStroke(Math.max(1, GlassUi.dp(context, 1)), 0x2cb3c3d8);
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(GlassUi.dp(context, 12));
        mask.setColor(0xffffffff);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3685e5d5), normal, mask));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(GlassUi.dp(context, 40));
        button.setMinimumHeight(GlassUi.dp(context, 40));
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setOnClickListener(v -> action.run());
        return button;
    }


    static ImageButton compactRefreshButton(Context context, String tag, String description,
                                                   View delegateParent, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setImageDrawable(new UtilityIcon(UtilityIcon.REFRESH).color(Palette.BMS));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int innerPad = GlassUi.dp(context, 8);
        button.setPadding(innerPad, innerPad, innerPad, innerPad);
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setColor(0x14a78bfa);
        normal.setStroke(Math.max(1, GlassUi.dp(context, 1)), 0x38b3c3d8);
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xffffffff);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3685e5d5), normal, mask));
        button.setOnClickListener(v -> action.run());
        if (delegateParent != null) {
            // Once laid out, widen the tap area to at least 48dp through the parent's TouchDelegate.
            delegateParent.post(() -> {
                Rect rect = new Rect();
                View v = button;
                int dx = 0;
                int dy = 0;
                while (v != null && v != delegateParent) {
                    dx += v.getLeft();
                    dy += v.getTop();
                    if (!(v.getParent() instanceof View)) {
                        v = null;
                    } else {
                        v = (View) v.getParent();
                    }
                }
                if (v == delegateParent) {
                    button.getDrawingRect(rect);
                    rect.offset(dx, dy);
                    int touchTarget = GlassUi.dp(context, 48);
                    rect.inset(-Math.max(0, (touchTarget - rect.width() + 1) / 2),
                            -Math.max(0, (touchTarget - rect.height() + 1) / 2));
                    delegateParent.setTouchDelegate(new TouchDelegate(rect, button));
                }
            });
        }
        return button;
    }

    static String normalizeJbdDate(String raw) {
        String text = raw == null ? "" : raw.trim();
        int year;
        int month;
        int day;
        if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            String[] parts = text.split("-");
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            day = Integer.parseInt(parts[2]);
        } else if (text.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
            String[] parts = text.split("\\.");
            day = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            year = Integer.parseInt(parts[2]);
        } else if (text.matches("\\d{8}")) {
            year = Integer.parseInt(text.substring(0, 4));
            month = Integer.parseInt(text.substring(4, 6));
            day = Integer.parseInt(text.substring(6, 8));
        } else {
            throw new IllegalArgumentException("Введите дату в формате ГГГГ-ММ-ДД, ДД.ММ.ГГГГ или ГГГГММДД (2000…2127)");
        }
        if (year < 2000 || year > 2127) {
            throw new IllegalArgumentException("Год должен быть в диапазоне 2000…2127");
        }
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("Месяц должен быть от 1 до 12 (2000…2127)");
        }
        int daysInMonth = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day < 1 || day > daysInMonth) {
            throw new IllegalArgumentException("Некорректный день месяца для выбранной даты (2000…2127)");
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }

    static void validateJbdAscii(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Введите текст ASCII");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                throw new IllegalArgumentException("Допустимы только печатные символы ASCII (латиница, цифры и знаки)");
            }
        }
        if (value.length() > 31) {
            throw new IllegalArgumentException("Не больше 31 символа ASCII");
        }
    }

    static void validateJbdSetting(JbdCatalog.Setting setting, String text, JbdState state) {
        if (setting.kind == JbdCatalog.Kind.TEXT) {
            validateJbdAscii(text);
            setting.encodeText(text);
            return;
        }
        if (setting.kind == JbdCatalog.Kind.DATE) {
            String normalizedDate = normalizeJbdDate(text);
            Integer original = state.word(setting.register);
            setting.encode(normalizedDate, original == null ? 0 : original, state);
            return;
        }
        if ("serial".equals(setting.id)) {
            long serial;
            try {
                serial = Long.parseLong(text.trim());
            } catch (NumberFormatException parseError) {
                throw new IllegalArgumentException("Введите целое число от 0 до 65535");
            }
            if (serial < 0 || serial > 65535) {
                throw new IllegalArgumentException("Серийный номер должен быть от 0 до 65535");
            }
        }
        Integer original = state.word(setting.register);
        setting.encode(text, original == null ? 0 : original, state);
    }

    static void validateAntSetting(AntSetting setting, String text) {
        if (setting.wireType == AntSetting.WireType.UTF8 && !setting.secret) {
            if (text.indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException("Нулевые символы недопустимы");
            }
            int byteLength = text.getBytes(StandardCharsets.UTF_8).length;
            if (byteLength > setting.length) {
                throw new IllegalArgumentException("Не больше " + setting.length + " байт UTF-8 (сейчас " + byteLength + ")");
            }
        }
        setting.encode(text);
    }

    static String stepAnt(AntSetting setting, AntDriver ant, Map<AntSetting, String> pending, int direction) {
        String raw = pending.get(setting);
        if (raw == null) {
            byte[] live = ant == null ? null : ant.value(setting);
            if (live == null) {
                return null;
            }
            raw = setting.format(live).replace(',', '.');
        } else {
            raw = raw.replace(',', '.');
        }
        BigDecimal value;
        try {
            value = new BigDecimal(raw.trim());
        } catch (Exception parseError) {
            return null;
        }
        BigDecimal delta = antStepSize(setting);
        BigDecimal next = value.add(delta.multiply(BigDecimal.valueOf(direction)));
        if ((setting.wireType == AntSetting.WireType.UINT16 || setting.wireType == AntSetting.WireType.UINT32)
                && next.compareTo(BigDecimal.ZERO) < 0) {
            next = BigDecimal.ZERO;
        }
        String encoded = next.stripTrailingZeros().toPlainString();
        try {
            setting.encode(encoded);
            return encoded;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BigDecimal antStepSize(AntSetting setting) {
        String unit = BmsSettingsLayout.displayUnit(setting.key, setting.unit);
        if ("В".equals(unit)) {
            if ("balanceDifference".equals(setting.key) || "balanceOffDifference".equals(setting.key)
                    || "setStartVolDiff".equals(setting.key) || "setStopVolDiff".equals(setting.key)) {
                return new BigDecimal("0.001");
            }
            return setting.scale.compareTo(new BigDecimal("100")) >= 0
                    ? new BigDecimal("0.01") : new BigDecimal("0.1");
        }
        if ("А".equals(unit)) {
            return BigDecimal.ONE;
        }
        if ("А·ч".equals(unit)) {
            return BigDecimal.ONE;
        }
        if ("°C".equals(unit)) {
            return BigDecimal.ONE;
        }
        return BigDecimal.ONE.divide(setting.scale, Math.max(0, setting.scale.precision() - 1),
                RoundingMode.HALF_UP).stripTrailingZeros();
    }

    static String stepJbd(JbdCatalog.Setting setting, JbdState state, Map<JbdCatalog.Setting, String> pending, int direction) {
        if (setting.kind != JbdCatalog.Kind.NUMBER) {
            return null;
        }
        double value;
        String raw = pending.get(setting);
        if (raw != null) {
            try {
                value = Double.parseDouble(raw.trim().replace(',', '.'));
            } catch (Exception parseError) {
                return null;
            }
        } else {
            try {
                Double numeric = setting.number(state);
                if (numeric == null) {
                    return null;
                }
                value = numeric;
            } catch (Exception parseError) {
                return null;
            }
        }
        double step;
        if ("В".equals(setting.unit)) {
            step = setting.decimals >= 3 ? 0.01d : 0.1d;
        } else if ("А".equals(setting.unit) || "А·ч".equals(setting.unit)
                || "°C".equals(setting.unit) || "мВ".equals(setting.unit)) {
            step = 1d;
        } else {
            step = Math.pow(10d, -Math.max(0, setting.decimals));
        }
        value += direction * step;
        if (!setting.signed && !setting.negate && value < 0d) {
            value = 0d;
        }
        String encoded = String.format(Locale.ROOT, "%." + Math.max(0, setting.decimals) + "f", value);
        if (setting.decimals > 0 && encoded.contains(".")) {
            encoded = encoded.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        try {
            Integer original = state.word(setting.register);
            setting.encode(encoded, original == null ? 0 : original, state);
            return encoded;
        } catch (Exception ignored) {
            return null;
        }
    }

    static LiveReading liveForLinked(String linkedKey, JbdState state) {
        return liveForLinked(linkedKey, state, null);
    }

    static LiveReading liveForLinked(String linkedKey, JbdState state, AntDriver ant) {
        if (linkedKey == null || state == null) {
            return null;
        }
        JbdState.Basic basic = state.basic;
        JbdState.Cells cells = state.cells;
        switch (linkedKey) {
            case "dischargeCurrent":
            case "shortCircuit":
            case "discharge2":
                if (basic != null && basic.current != null) {
                    double value = Math.max(0d, -basic.current);
                    return new LiveReading(value, "Ток разряда",
                            fmt(value, 2) + " А");
                }
                break;
            case "chargeCurrent":
                if (basic != null && basic.current != null) {
                    double value = Math.max(0d, basic.current);
                    return new LiveReading(value, "Ток заряда",
                            fmt(value, 2) + " А");
                }
                break;
            case "packHigh":
            case "packLow":
                if (basic != null && basic.voltage != null) {
                    return new LiveReading(basic.voltage, "Напряжение батареи",
                            fmt(basic.voltage, 2) + " В");
                }
                break;
            case "cellHigh":
            case "l2CellHigh":
                if (cells != null) {
                    return new LiveReading(cells.max / 1000d, "Макс. ячейка",
                            fmt(cells.max / 1000d, 3) + " В");
                }
                break;
            case "cellLow":
            case "l2CellLow":
                if (cells != null) {
                    return new LiveReading(cells.min / 1000d, "Мин. ячейка",
                            fmt(cells.min / 1000d, 3) + " В");
                }
                break;
            case "imbalance":
                if (cells != null) {
                    return new LiveReading(cells.delta() / 1000d, "Разброс ячеек",
                            cells.delta() + " мВ");
                }
                break;
            case "chargeTemp":
            case "dischargeTemp":
                List<BmsTemperatureSensors.Reading> sensors = BmsTemperatureSensors.connected(state, ant);
                if (sensors.isEmpty()) {
                    return null;
                }
                Double sensorMin = null;
                Double sensorMax = null;
                for (BmsTemperatureSensors.Reading sensor : sensors) {
                    sensorMin = sensorMin == null ? sensor.celsius : Math.min(sensorMin, sensor.celsius);
                    sensorMax = sensorMax == null ? sensor.celsius : Math.max(sensorMax, sensor.celsius);
                }
                if (sensorMax == null) {
                    return null;
                }
                String sensorRange = sensorMin.equals(sensorMax)
                        ? fmt(sensorMax, 1) + " °C"
                        : fmt(sensorMin, 1) + " … " + fmt(sensorMax, 1) + " °C";
                return new LiveReading(sensorMax, "Подключённые датчики", sensorRange);
            default:
                break;
        }
        return null;
    }

    static LiveReading liveForMetric(String key, JbdState state) {
        return liveForMetric(key, state, null);
    }

    static LiveReading liveForMetric(String key, JbdState state, AntDriver ant) {
        if (key == null || state == null) {
            return null;
        }
        JbdState.Basic basic = state.basic;
        JbdState.Cells cells = state.cells;
        switch (key) {
            case "soc":
                if (basic != null && basic.soc != null) {
                    return new LiveReading((double) basic.soc.intValue(), "Уровень заряда", basic.soc + " %");
                }
                break;
            case "pack":
                if (basic != null && basic.voltage != null) {
                    return new LiveReading(basic.voltage, "Напряжение батареи",
                            fmt(basic.voltage, 2) + " В");
                }
                break;
            case "chargeCurrent":
                if (basic != null && basic.current != null) {
                    return new LiveReading(Math.max(0d, basic.current), "Текущий ток",
                            fmt(basic.current, 2) + " А");
                }
                break;
            case "dischargeCurrent":
                if (basic != null && basic.current != null) {
                    return new LiveReading(Math.max(0d, -basic.current), "Текущий ток",
                            fmt(basic.current, 2) + " А");
                }
                break;
            case "cellMax":
                if (cells != null) {
                    return new LiveReading(cells.max / 1000d, "Максимум ячейки",
                            fmt(cells.max / 1000d, 3) + " В");
                }
                break;
            case "cellMin":
                if (cells != null) {
                    return new LiveReading(cells.min / 1000d, "Минимум ячейки",
                            fmt(cells.min / 1000d, 3) + " В");
                }
                break;
            case "cellDelta":
                if (cells != null) {
                    return new LiveReading((double) cells.delta(), "Разброс ячеек",
                            cells.delta() + " мВ");
                }
                break;
            case "mosTemp": {
                Double hottest = extremeTemp(state, ant, true);
                if (hottest != null) {
                    return new LiveReading(hottest, "Температура", fmt(hottest, 1) + " °C");
                }
                break;
            }
            case "tempMax": {
                Double max = extremeTemp(state, ant, true);
                if (max != null) {
                    return new LiveReading(max, "Макс. температура", fmt(max, 1) + " °C");
                }
                break;
            }
            case "tempMin": {
                Double min = extremeTemp(state, ant, false);
                if (min != null) {
                    return new LiveReading(min, "Мин. температура", fmt(min, 1) + " °C");
                }
                break;
            }
            case "remainingAh":
                if (basic != null && basic.remainingAh != null) {
                    return new LiveReading(basic.remainingAh, "Остаток ёмкости",
                            fmt(basic.remainingAh, 2) + " А·ч");
                }
                break;
            default:
                break;
        }
        return null;
    }

    private static Double extremeTemp(JbdState state, AntDriver ant, boolean hot) {
        List<BmsTemperatureSensors.Reading> sensors = BmsTemperatureSensors.connected(state, ant);
        if (sensors.isEmpty()) {
            return null;
        }
        Double best = null;
        for (BmsTemperatureSensors.Reading sensor : sensors) {
            best = best == null ? sensor.celsius : hot ? Math.max(best, sensor.celsius) : Math.min(best, sensor.celsius);
        }
        return best;
    }

    static List<ThresholdLadderView.Marker> ladderMarkers(BmsProfile profile, String groupId,
                                                                 JbdState jbdState, AntDriver ant,
                                                                 Map<JbdCatalog.Setting, String> jbdEdits,
                                                                 Map<AntSetting, String> antEdits) {
        Map<String, BmsSettingsLayout.Entry> roles = BmsSettingsLayout.linkedRoles(profile, groupId);
        List<ThresholdLadderView.Marker> markers = new ArrayList<>();
        for (Map.Entry<String, BmsSettingsLayout.Entry> roleEntry : roles.entrySet()) {
            String role = roleEntry.getKey();
            if (role.endsWith("delay") || role.endsWith("retry")) {
                continue;
            }
            String settingKey = roleEntry.getValue().key;
            Double numeric = numericValue(profile, settingKey, jbdState, ant, jbdEdits, antEdits);
            if (numeric == null || !Double.isFinite(numeric)) {
                continue;
            }
            boolean pending = profile == BmsProfile.ANT
                    ? antEdits.containsKey(AntCatalog.find(settingKey))
                    : jbdEdits.containsKey(JbdCatalog.byId(settingKey));
            int color = roleColor(role);
            String unit = unitOf(profile, settingKey);
            String text = fmtCompact(numeric) + (unit.isEmpty() ? "" : " " + unit);
            markers.add(new ThresholdLadderView.Marker(numeric, role, text, color, pending));
        }
        return markers;
    }

    static String linkedSummary(BmsProfile profile, String groupId, JbdState jbdState, AntDriver ant,
                                       Map<JbdCatalog.Setting, String> jbdEdits, Map<AntSetting, String> antEdits) {
        Map<String, BmsSettingsLayout.Entry> roles = BmsSettingsLayout.linkedRoles(profile, groupId);
        List<String> parts = new ArrayList<>();
        int pending = 0;
        for (BmsSettingsLayout.Entry entry : roles.values()) {
            boolean edited = profile == BmsProfile.ANT
                    ? antEdits.containsKey(AntCatalog.find(entry.key))
                    : jbdEdits.containsKey(JbdCatalog.byId(entry.key));
            if (edited) {
                pending++;
            }
        }
        if ("chargeTemp".equals(groupId) || "dischargeTemp".equals(groupId)) {
            Double coldTrip = roleNum(profile, roles.get("cold.trip"), jbdState, ant, jbdEdits, antEdits);
            Double hotTrip = roleNum(profile, roles.get("hot.trip"), jbdState, ant, jbdEdits, antEdits);
            if (coldTrip != null && hotTrip != null) {
                parts.add(fmtCompact(coldTrip) + " … " + fmtCompact(hotTrip) + " °C");
            }
        } else {
            Double setpoint = roleNum(profile, roles.get("setpoint"), jbdState, ant, jbdEdits, antEdits);
            Double warning = roleNum(profile, roles.get("warning"), jbdState, ant, jbdEdits, antEdits);
            Double trip = roleNum(profile, roles.get("trip"), jbdState, ant, jbdEdits, antEdits);
            Double recovery = roleNum(profile, roles.get("recovery"), jbdState, ant, jbdEdits, antEdits);
            String unit = roles.get("trip") != null ? unitOf(profile, roles.get("trip").key) : "";
            if (setpoint != null) {
                parts.add("ЗУ " + fmtCompact(setpoint) + (unit.isEmpty() ? "" : " " + unit));
            }
            if (warning != null) {
                parts.add("пред. " + fmtCompact(warning));
            }
            if (trip != null) {
                parts.add("защита " + fmtCompact(trip) + (unit.isEmpty() ? "" : " " + unit));
            }
            if (recovery != null && warning == null) {
                parts.add("возвр. " + fmtCompact(recovery) + (unit.isEmpty() ? "" : " " + unit));
            }
        }
        if (pending > 0) {
            parts.add("изменено: " + pending);
        }
        return parts.isEmpty() ? "Откройте для просмотра и настройки порогов" : String.join(" · ", parts);
    }

    static String hysteresisWarning(BmsProfile profile, BmsSettingsLayout.LinkedGroup group,
                                           JbdState jbdState, AntDriver ant,
                                           Map<JbdCatalog.Setting, String> jbdEdits,
                                           Map<AntSetting, String> antEdits) {
        if (group == null) {
            return "";
        }
        Map<String, BmsSettingsLayout.Entry> roles = BmsSettingsLayout.linkedRoles(profile, group.id);
        if ("high".equals(group.side)) {
            Double warning = roleNum(profile, roles.get("warning"), jbdState, ant, jbdEdits, antEdits);
            Double warningRecovery = roleNum(profile, roles.get("warningRecovery"), jbdState, ant, jbdEdits, antEdits);
            Double trip = roleNum(profile, roles.get("trip"), jbdState, ant, jbdEdits, antEdits);
            Double recovery = roleNum(profile, roles.get("recovery"), jbdState, ant, jbdEdits, antEdits);
            if (recovery != null && trip != null && recovery > trip) {
                return "Порог возврата защиты выше порога отключения — проверьте гистерезис перед записью.";
            }
            if (warning != null && trip != null && warning > trip) {
                return "Порог предупреждения выше порога защитного отключения.";
            }
            if (warningRecovery != null && warning != null && warningRecovery > warning) {
                return "Порог снятия предупреждения выше порога предупреждения.";
            }
        } else if ("low".equals(group.side)) {
            Double warning = roleNum(profile, roles.get("warning"), jbdState, ant, jbdEdits, antEdits);
            Double warningRecovery = roleNum(profile, roles.get("warningRecovery"), jbdState, ant, jbdEdits, antEdits);
            Double trip = roleNum(profile, roles.get("trip"), jbdState, ant, jbdEdits, antEdits);
            Double recovery = roleNum(profile, roles.get("recovery"), jbdState, ant, jbdEdits, antEdits);
            if (recovery != null && trip != null && recovery < trip) {
                return "Порог возврата защиты ниже порога отключения — проверьте гистерезис перед записью.";
            }
            if (warning != null && trip != null && warning < trip) {
                return "Порог предупреждения ниже порога защитного отключения.";
            }
            if (warningRecovery != null && warning != null && warningRecovery < warning) {
                return "Порог снятия предупреждения ниже порога предупреждения.";
            }
        } else if ("window".equals(group.side)) {
            Double hotTrip = roleNum(profile, roles.get("hot.trip"), jbdState, ant, jbdEdits, antEdits);
            Double hotRecovery = roleNum(profile, roles.get("hot.recovery"), jbdState, ant, jbdEdits, antEdits);
            Double coldTrip = roleNum(profile, roles.get("cold.trip"), jbdState, ant, jbdEdits, antEdits);
            Double coldRecovery = roleNum(profile, roles.get("cold.recovery"), jbdState, ant, jbdEdits, antEdits);
            if (hotRecovery != null && hotTrip != null && hotRecovery > hotTrip) {
                return "Возврат после перегрева выше порога срабатывания перегрева.";
            }
            if (coldRecovery != null && coldTrip != null && coldRecovery < coldTrip) {
                return "Возврат после охлаждения ниже порога защиты от холода.";
            }
            if (coldTrip != null && hotTrip != null && coldTrip >= hotTrip) {
                return "Порог защиты от холода не ниже порога перегрева.";
            }
        }
        return "";
    }

    static float[] socCurvePoints(BmsProfile profile, JbdState jbdState, AntDriver ant,
                                         Map<JbdCatalog.Setting, String> jbdEdits,
                                         Map<AntSetting, String> antEdits) {
        List<BmsSettingsLayout.Entry> entries = BmsSettingsLayout.secondaryCategorySettings(profile, "socTable");
        List<Float> values = new ArrayList<>();
        List<BmsSettingsLayout.Entry> ordered = new ArrayList<>(entries);
        Collections.reverse(ordered);
        for (BmsSettingsLayout.Entry entry : ordered) {
            Double numeric = numericValue(profile, entry.key, jbdState, ant, jbdEdits, antEdits);
            values.add(numeric == null ? Float.NaN : numeric.floatValue());
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private static Double roleNum(BmsProfile profile, BmsSettingsLayout.Entry entry, JbdState jbdState,
                                         AntDriver ant, Map<JbdCatalog.Setting, String> jbdEdits,
                                         Map<AntSetting, String> antEdits) {
        if (entry == null) {
            return null;
        }
        return numericValue(profile, entry.key, jbdState, ant, jbdEdits, antEdits);
    }

    static Double numericValue(BmsProfile profile, String key, JbdState jbdState, AntDriver ant,
                                       Map<JbdCatalog.Setting, String> jbdEdits,
                                       Map<AntSetting, String> antEdits) {
        if (profile == BmsProfile.ANT) {
            AntSetting setting = AntCatalog.find(key);
            if (setting == null) {
                return null;
            }
            String pending = antEdits.get(setting);
            try {
                if (pending != null) {
                    return setting.decode(setting.encode(pending)).doubleValue();
                }
                byte[] live = ant == null ? null : ant.value(setting);
                return live == null ? null : setting.decode(live).doubleValue();
            } catch (Exception parseError) {
                return null;
            }
        }
        JbdCatalog.Setting setting = JbdCatalog.byId(key);
        if (setting == null) {
            return null;
        }
        String pending = jbdEdits.get(setting);
        try {
            if (pending != null) {
                return Double.parseDouble(pending.trim().replace(',', '.'));
            }
            return setting.number(jbdState);
        } catch (Exception parseError) {
            return null;
        }
    }

    static Double bmsNumericValue(BmsProfile profile, String key, JbdState jbdState, AntDriver ant) {
        if (profile == BmsProfile.ANT) {
            AntSetting setting = AntCatalog.find(key);
            if (setting == null || ant == null) {
                return null;
            }
            byte[] live = ant.value(setting);
            if (live == null) {
                return null;
            }
            try {
                return setting.decode(live).doubleValue();
            } catch (Exception ignored) {
                return null;
            }
        }
        JbdCatalog.Setting setting = JbdCatalog.byId(key);
        if (setting == null || jbdState == null || !jbdState.registers.containsKey(setting.register)) {
            return null;
        }
        try {
            return setting.number(jbdState);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String linkedRoleTitle(String role) {
        if (role == null) {
            return "";
        }
        switch (role) {
            case "hot.warning":
            case "cold.warning":
                return "Порог предупреждения";
            case "warning":
                return "Порог срабатывания";
            case "trip":
            case "hot.trip":
            case "cold.trip":
                return "Порог отключения";
            case "recovery":
            case "hot.recovery":
            case "cold.recovery":
                return "Возврат защиты";
            case "warningRecovery":
            case "hot.warningRecovery":
            case "cold.warningRecovery":
                return "Снятие предупреждения";
            case "setpoint":
                return "Рабочий ток заряда";
            case "delay":
            case "hot.delay":
            case "cold.delay":
                return "Задержка отключения";
            case "retry":
                return "Повторное включение";
            default:
                String title = BmsSettingsLayout.ROLE_TITLES.get(role);
                return title != null ? title : role;
        }
    }

    private static int activeSeriesCells(BmsProfile profile, JbdState jbdState, AntDriver ant) {
        if (profile == BmsProfile.ANT) {
            Double seriesCells = bmsNumericValue(profile, "packCellNumSet", jbdState, ant);
            if (seriesCells != null && seriesCells >= 3d && seriesCells <= 36d) {
                return (int) Math.round(seriesCells);
            }
        } else {
            Double cellCount = bmsNumericValue(profile, "cell_count", jbdState, ant);
            if (cellCount != null && cellCount >= 3d && cellCount <= 36d) {
                return (int) Math.round(cellCount);
            }
        }
        if (jbdState != null && jbdState.cells != null
                && jbdState.cells.count() >= 3 && jbdState.cells.count() <= 36) {
            return jbdState.cells.count();
        }
        return 16;
    }

    private static double maxLinkedBmsValue(BmsProfile profile, String groupId, JbdState jbdState, AntDriver ant) {
        double largest = 0d;
        for (Map.Entry<String, BmsSettingsLayout.Entry> roleEntry : BmsSettingsLayout.linkedRoles(profile, groupId).entrySet()) {
            String role = roleEntry.getKey();
            if (role.endsWith("delay") || role.endsWith("retry")) {
                continue;
            }
            Double value = bmsNumericValue(profile, roleEntry.getValue().key, jbdState, ant);
            if (value != null && Double.isFinite(value)) {
                largest = Math.max(largest, Math.abs(value));
            }
        }
        return largest;
    }

    static SliderSpec sliderSpecFor(BmsProfile profile, String groupId, String role, String settingKey,
                                           JbdState jbdState, AntDriver ant) {
        if (groupId == null) {
            return balanceSliderSpec(profile, settingKey);
        }
        int accent = roleColor(role);
        String unit = unitOf(profile, settingKey);
        if (role != null && (role.endsWith("delay") || role.endsWith("retry"))) {
            return new SliderSpec(0d, "chargeCurrent".equals(groupId) || "dischargeCurrent".equals(groupId) ? 120d : 60d,
                    1d, 0, unit.isEmpty() ? "с" : unit, Palette.BMS);
        }
        switch (groupId) {
            case "cellHigh":
            case "l2CellHigh":
                return new SliderSpec(2.5d, 4.5d, 0.01d, 2, "В", accent);
            case "cellLow":
            case "l2CellLow":
                return new SliderSpec(1.5d, 3.6d, 0.01d, 2, "В", accent);
            case "packHigh": {
                int cells = activeSeriesCells(profile, jbdState, ant);
                double min = Math.max(8d, Math.floor(cells * 2.5d));
                double max = Math.min(650d, Math.ceil(cells * 4.5d));
                return new SliderSpec(min, max, 0.1d, 1, "В", accent);
            }
            case "packLow": {
                int cells = activeSeriesCells(profile, jbdState, ant);
                double min = Math.max(6d, Math.floor(cells * 1.5d));
                double max = Math.min(650d, Math.ceil(cells * 3.8d));
                return new SliderSpec(min, max, 0.1d, 1, "В", accent);
            }
            case "imbalance":
                return "мВ".equals(unit)
                        ? new SliderSpec(5d, 500d, 5d, 0, "мВ", accent)
                        : new SliderSpec(0.01d, 1d, 0.01d, 2, "В", accent);
            case "chargeCurrent": {
                double ceiling = maxLinkedBmsValue(profile, groupId, jbdState, ant);
                double max = Math.min(profile == BmsProfile.JBD ? 320d : 500d,
                        Math.max(120d, Math.ceil((ceiling * 1.4d) / 10d) * 10d));
                return new SliderSpec(1d, max, 1d, 1, "А", accent);
            }
            case "dischargeCurrent": {
                double ceiling = maxLinkedBmsValue(profile, groupId, jbdState, ant);
                double max = Math.min(profile == BmsProfile.JBD ? 320d : 600d,
                        Math.max(250d, Math.ceil((ceiling * 1.4d) / 10d) * 10d));
                return new SliderSpec(5d, max, 1d, 1, "А", accent);
            }
            case "mosTemp":
                return new SliderSpec(40d, 110d, 1d, 0, "°C", accent);
            case "chargeTemp":
            case "dischargeTemp":
                if (role != null && role.startsWith("cold.")) {
                    return new SliderSpec(-35d, 25d, 1d, 0, "°C", Palette.COLD);
                }
                return new SliderSpec(20d, 90d, 1d, 0, "°C", accent);
            case "discharge2":
                return new SliderSpec(10d, 600d, 5d, 0, "А", accent);
            case "shortCircuit":
                return new SliderSpec(100d, 2500d, 10d, 0, "А", accent);
            case "socWarn":
                return new SliderSpec(1d, 50d, 1d, 0, unit, accent);
            case "humidity":
                return new SliderSpec(0d, 100d, 1d, 1, "%", accent);
            default:
                return new SliderSpec(0d, 100d, 1d, 1, unit, accent);
        }
    }

    static SliderSpec balanceSliderSpec(BmsProfile profile, String settingKey) {
        String unit = unitOf(profile, settingKey);
        if ("balanceStartVoltage".equals(settingKey)) {
            return new SliderSpec(2.0d, 4.3d, 0.01d, 2, "В", Palette.BALANCE);
        }
        if ("balanceDifference".equals(settingKey)) {
            return new SliderSpec(0.003d, 0.1d, 0.001d, 3, "В", Palette.BALANCE);
        }
        if ("balanceOffDifference".equals(settingKey)) {
            return new SliderSpec(0.001d, 0.05d, 0.001d, 3, "В", Palette.MINT);
        }
        if ("balanceHigVoltage".equals(settingKey)) {
            return new SliderSpec(2.5d, 4.5d, 0.01d, 2, "В", Palette.BALANCE);
        }
        if ("balanceCurrent".equals(settingKey)) {
            return new SliderSpec(1d, 25d, 1d, 0, unit, Palette.BALANCE);
        }
        if ("balanceChCurrent".equals(settingKey)) {
            return new SliderSpec(1d, 50d, 1d, 0, "А", Palette.CHARGER);
        }
        if ("balance_start".equals(settingKey)) {
            return new SliderSpec(2.0d, 4.3d, 0.01d, 2, "В", Palette.BALANCE);
        }
        if ("balance_window".equals(settingKey)) {
            return new SliderSpec(5d, 200d, 5d, 0, "мВ", Palette.BALANCE);
        }
        return new SliderSpec(0d, 100d, 1d, 1, unit, Palette.BALANCE);
    }

    static Double liveForStandaloneSlider(BmsProfile profile, String settingKey, JbdState jbdState) {
        if (jbdState == null || jbdState.cells == null) {
            return null;
        }
        JbdState.Cells cells = jbdState.cells;
        if ("balanceStartVoltage".equals(settingKey) || "balanceHigVoltage".equals(settingKey)
                || "balance_start".equals(settingKey)) {
            return cells.max / 1000d;
        }
        if ("balanceDifference".equals(settingKey) || "balanceOffDifference".equals(settingKey)) {
            return cells.delta() / 1000d;
        }
        if ("balance_window".equals(settingKey)) {
            return (double) cells.delta();
        }
        return null;
    }

    static String unitOf(BmsProfile profile, String settingKey) {
        if (profile == BmsProfile.ANT) {
            AntSetting setting = AntCatalog.find(settingKey);
            return setting == null ? "" : BmsSettingsLayout.displayUnit(setting.key, setting.unit);
        }
        JbdCatalog.Setting setting = JbdCatalog.byId(settingKey);
        return setting == null || setting.unit == null ? "" : setting.unit;
    }

    private static int roleColor(String role) {
        if ("setpoint".equals(role)) {
            return Palette.CHARGER;
        }
        if (role != null && (role.startsWith("warning") || role.endsWith(".warning")
                || role.endsWith(".warningRecovery"))) {
            return Palette.WARNING;
        }
        if (role != null && role.startsWith("cold")) {
            return Palette.COLD;
        }
        if (role != null && role.contains("recovery")) {
            return Palette.MINT;
        }
        return Palette.ERROR;
    }

    static List<BmsPlaqueGrid.Item> buildInfoPlaques(boolean ant, BmsSession bms, JbdState jbd,
                                                            Map<JbdCatalog.Setting, String> jbdEdits, Map<AntSetting, String> antEdits,
                                                            Consumer<JbdCatalog.Setting> onJbdEdit, Consumer<AntSetting> onAntEdit) {
        List<BmsPlaqueGrid.Item> plaques = new ArrayList<>();
        if (ant) {
            AntDriver driver = bms.ant();
            if (driver != null && driver.generation() == AntDriver.Generation.LEGACY) {
                plaques.add(new BmsPlaqueGrid.Item("legacy_proto", "Протокол", driver.protocolLabel(),
                        "", "", true, false, false, false, false, null));
                String legacyModel = jbd.device != null && !jbd.device.isBlank() ? jbd.device : "—";
                plaques.add(new BmsPlaqueGrid.Item("legacy_model", "Модель", legacyModel,
                        "", "", false, false, false, "—".equals(legacyModel), false, null));
                String legacyFirmware = jbd.firmware != null && !jbd.firmware.isBlank() ? jbd.firmware : "—";
                plaques.add(new BmsPlaqueGrid.Item("legacy_fw", "Прошивка", legacyFirmware,
                        "", "", false, false, false, "—".equals(legacyFirmware), false, null));
                return plaques;
            }
            for (BmsSettingsLayout.Entry entry : BmsSettingsLayout.editableInfo(BmsProfile.ANT)) {
                AntSetting setting = AntCatalog.find(entry.key);
                if (setting == null) {
                    continue;
                }
                String infoLabel = entry.displayLabel != null ? entry.displayLabel : setting.title;
                boolean immutable = "packId".equals(setting.key) || "onlyCode".equals(setting.key);
                byte[] infoValue = driver == null ? null : driver.value(setting);
                String infoText = infoValue == null ? "" : setting.format(infoValue).trim();
                if (infoText.isEmpty() && infoValue != null && setting.wireType == AntSetting.WireType.UTF8) {
                    infoText = "(пусто)";
                }
                String infoPending = antEdits.get(setting);
                if (infoPending != null) {
                    String pendingText = setting.wireType == AntSetting.WireType.UTF8
                            ? (infoPending.isEmpty() ? "(пусто)" : infoPending)
                            : setting.format(setting.encode(infoPending));
                    String infoBms = infoText.isEmpty() ? "—" : infoText;
                    plaques.add(new BmsPlaqueGrid.Item(setting.key, infoLabel, pendingText,
                            BmsSettingsLayout.displayUnit(setting.key, setting.unit),
                            "Не записано · в BMS: " + infoBms, immutable, false, true,
                            false, false, () -> onAntEdit.accept(setting)));
                } else {
                    boolean infoEmpty = infoValue == null;
                    String infoShown = infoEmpty ? "—" : infoText;
                    plaques.add(new BmsPlaqueGrid.Item(setting.key, infoLabel, infoShown,
                            BmsSettingsLayout.displayUnit(setting.key, setting.unit), "", immutable, false, false,
                            infoEmpty, false, () -> onAntEdit.accept(setting)));
                }
            }
            return plaques;
        }
        String runtimeFirmware = jbd.basic != null && jbd.basic.version() != null && !jbd.basic.version().isBlank()
                ? jbd.basic.version() : "—";
        plaques.add(new BmsPlaqueGrid.Item("runtime_firmware", "Прошивка", runtimeFirmware,
                "", "", false, false, false, "—".equals(runtimeFirmware), false, null));
        String runtimeAfe = jbd.chipName() != null && !jbd.chipName().isBlank() ? jbd.chipName() : "—";
        plaques.add(new BmsPlaqueGrid.Item("runtime_afe", "Микросхема защиты", runtimeAfe,
                "", "", false, false, false, "—".equals(runtimeAfe), false, null));
        for (BmsSettingsLayout.Entry entry : BmsSettingsLayout.editableInfo(BmsProfile.JBD)) {
            JbdCatalog.Setting setting = JbdCatalog.byId(entry.key);
            if (setting == null) {
                continue;
            }
            String infoLabel = entry.displayLabel != null ? entry.displayLabel : setting.title;
            boolean immutable = "barcode".equals(setting.id);
            boolean loaded = jbd.registers.containsKey(setting.register);
            String infoText;
            if (loaded) {
                infoText = setting.format(jbd);
            } else if ("model".equals(setting.id) && jbd.device != null && !jbd.device.isBlank()) {
                infoText = jbd.device;
            } else {
                infoText = "";
            }
            if (loaded && setting.textual() && (infoText == null || infoText.isEmpty())) {
                infoText = "(пусто)";
            }
            String infoPending = jbdEdits.get(setting);
            if (infoPending != null) {
                String pendingText = setting.textual() && infoPending.isEmpty() ? "(пусто)" : infoPending;
                String infoBms = infoText == null || infoText.isEmpty() ? "—" : infoText;
                plaques.add(new BmsPlaqueGrid.Item(setting.id, infoLabel, pendingText,
                        setting.unit, "Не записано · в BMS: " + infoBms, immutable, false, true,
                        false, false, () -> onJbdEdit.accept(setting)));
            } else {
                boolean infoEmpty = infoText == null || infoText.isEmpty();
                plaques.add(new BmsPlaqueGrid.Item(setting.id, infoLabel, infoEmpty ? "—" : infoText, setting.unit, "", immutable, false, false,
                        infoEmpty, false, () -> onJbdEdit.accept(setting)));
            }
        }
        return plaques;
    }

    static List<BmsPlaqueGrid.Item> buildCounterPlaques(boolean ant, BmsSession bms,
                                                               JbdState jbd, boolean[] anySeen) {
        List<BmsPlaqueGrid.Item> plaques = new ArrayList<>();
        if (ant) {
            AntDriver driver = bms.ant();
            boolean supported = driver != null && driver.supportsSettings();
            AntSetting accumulated = AntCatalog.find("packAllAhSetL");
            byte[] accumulatedValue = supported && accumulated != null ? driver.value(accumulated) : null;
            boolean seen = accumulatedValue != null;
            String accumulatedText = accumulatedValue != null ? accumulated.format(accumulatedValue) : "—";
            plaques.add(new BmsPlaqueGrid.Item("packAllAhSetL", "Накопленная ёмкость разряда",
                    accumulatedText, "А·ч", "", true, true, false, accumulatedValue == null, false, null));
            for (BmsSettingsLayout.CounterSpec counter : BmsSettingsLayout.ANT_COUNTERS) {
                AntDriver.CounterStatus status = supported ? driver.counterStatus(counter.commandKey) : null;
                Integer value = status == null ? null : status.value;
                if (value != null) {
                    seen = true;
                }
                plaques.add(new BmsPlaqueGrid.Item(counter.commandKey, counter.title,
                        value == null ? "—" : Integer.toString(value), "", "", false, false, false, value == null,
                        !"packCycNum".equals(counter.commandKey) && !"packChNum".equals(counter.commandKey)
                                && value != null && value > 0, null));
            }
            if (anySeen != null && anySeen.length > 0) {
                anySeen[0] = seen && driver != null && driver.countersCount() > 0;
            }
            return plaques;
        }
        JbdCatalog.Setting cycleSetting = JbdCatalog.byId("cycle_count");
        String cycText = cycleSetting != null && jbd.registers.containsKey(cycleSetting.register)
                ? cycleSetting.format(jbd)
                : (jbd.basic != null && jbd.basic.cycles != null
                ? Integer.toString(jbd.basic.cycles) : null);
        plaques.add(new BmsPlaqueGrid.Item("cycle_count", "Циклы заряда-разряда",
                cycText == null ? "—" : cycText, "", "", false, true, false, cycText == null, false, null));
        String tripText = jbd.errors != null ? Integer.toString(jbd.errors.total()) : "—";
        plaques.add(new BmsPlaqueGrid.Item("jbd_total_trips", "Всего срабатываний защит",
                tripText, "", "", false, true, false, jbd.errors == null,
                jbd.errors != null && jbd.errors.total() > 0, null));
        for (int i = 0; i < JbdState.ERROR_COUNTS.length; i++) {
            Integer occurrenceCount = jbd.errors != null && i < jbd.errors.counts.length
                    ? jbd.errors.counts[i] : null;
            plaques.add(new BmsPlaqueGrid.Item("jbd_err_" + i, JbdState.ERROR_COUNTS[i],
                    occurrenceCount == null ? "—" : Integer.toString(occurrenceCount), "", "", false, false, false,
                    occurrenceCount == null, occurrenceCount != null && occurrenceCount > 0, null));
        }
        if (anySeen != null && anySeen.length > 0) {
            anySeen[0] = jbd.errors != null;
        }
        return plaques;
    }

    static String fmt(double value, int decimals) {
        return String.format(Locale.forLanguageTag("ru"), "%." + decimals + "f", value);
    }

    static String fmtCompact(double value) {
        String formatted = String.format(Locale.forLanguageTag("ru"), "%.3f", value);
        if (formatted.contains(",")) {
            formatted = formatted.replaceAll("0+$", "").replaceAll(",$", "");
        }
        return formatted;
    }
}
