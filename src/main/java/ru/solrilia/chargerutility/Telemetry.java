/*
 * Decodes charger telemetry byte arrays into named, unit-labelled values for each charger kind.
 * metrics picks a layout per kind, and each Metric reads its value by offset and type through
 * Protocol.value, or derives it from fixed fields. voltage and current read entries 0 and 1 of
 * that layout, so list order matters. output reads the output state at a per-kind offset rather
 * than through the list.
 */
package ru.solrilia.chargerutility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Telemetry {
    /**
     * Offset and type say where and how the value is decoded. The types InputPower and
     * CellDifference are computed instead, so their offset of -1 is never read.
     */
    public record Metric(String title, String unit, int offset, String type) {
        public double read(byte[] data) {
            // Missing data yields NaN, which display turns into a dash.
            if (data == null) return Double.NaN;
            // Derived metrics are computed from fixed fields rather than read at their own offset
            if (type.equals("InputPower")) return Protocol.value(data, 0, "Float32") * Protocol.value(data, 4, "Float32");
            // Maximum cell at 11 minus minimum cell at 15, volts to millivolts: 3.42 − 3.38 = 0.04
            // V gives 40.
            if (type.equals("CellDifference")) return (Protocol.value(data, 11, "Float32") - Protocol.value(data, 15, "Float32")) * 1000.0;
            return Protocol.value(data, offset, type);
        }
        public String display(byte[] data) {
            double value = read(data);
            // Checked before the state titles, so a value that is NaN or infinite shows a dash
            // instead of an off or on word.
            if (!Double.isFinite(value)) return "—";
            // State metrics are recognised by title, so changing a title string here or in metrics
            // breaks the match. Zero means off, and any non-zero value means on.
            if (title.equals("Связь с BMS")) return value == 0 ? "Отключена" : "Подключена";
            if (title.equals("Состояние выхода") || title.equals("Контактор")) return value == 0 ? "Выключен" : "Включён";
            // An empty unit adds no trailing space.
            return ChargerModel.format(value) + (unit.isEmpty() ? "" : " " + unit);
        }
    }

    /**
     * Shorthand constructors for the two plain decoded types.
     */
    private static Metric float32(String title, String unit, int offset) { return new Metric(title, unit, offset, "Float32"); }
    private static Metric uint8(String title, String unit, int offset) { return new Metric(title, unit, offset, "Uint8"); }

    public static List<Metric> metrics(ChargerModel.Kind kind) {
        if (UnifiedCatalog.supported(kind)) {
            // The BMS kinds in the unified catalog carry a single value each, not the shared
            // layout.
            if (kind == ChargerModel.Kind.BMS_DISPLAY) return Arrays.asList(float32("Протокол BMS", "", 0));
            if (kind == ChargerModel.Kind.BMS_RELAY) return Arrays.asList(float32("Сигнал BMS", "дБм", 80));
            String[] titles = {"Выходное напряжение", "Выходной ток", "Выходная мощность", "Температура выхода", "Входное напряжение", "Входной ток", "Входная мощность", "Температура входа", "Заряжено за сеанс", "Энергия за сеанс", "Заряжено всего", "Энергия всего", "Время сеанса", "Время всего", "Заряд батареи", "Состояние выхода", "КПД", "Потери", "Модулей"};
            String[] units = {"В", "А", "Вт", "°C", "В", "А", "Вт", "°C", "А·ч", "Вт·ч", "А·ч", "Вт·ч", "с", "с", "%", "", "%", "Вт", ""};
            List<Metric> result = new ArrayList<>();
            // Entries are packed four bytes apart, so index 15 (output state) lands at 60,
            // matching output(), and the last of 19 entries sits at 72.
            for (int i = 0; i < titles.length; i++) result.add(float32(titles[i], units[i], i * 4));
            return result;
        }
        // Kinds outside the unified catalog use hand-placed offsets that mix four-byte floats and
        // one-byte fields, so offsets are not multiples of four.
        switch (kind) {
            // Entry 0 is output voltage at 20, while input voltage sits at 0. The derived input
            // power multiplies offsets 0 and 4, e.g. 230 V × 5 A = 1150 W.
            case HW: return Arrays.asList(float32("Выходное напряжение", "В", 20), float32("Выходной ток", "А", 24), float32("Входное напряжение", "В", 0), float32("Входной ток", "А", 4), new Metric("Входная мощность", "Вт", -1, "InputPower"), float32("Частота сети", "Гц", 8), float32("Температура 1", "°C", 12), float32("Температура 2", "°C", 16), float32("Точка ограничения тока", "А", 28), float32("КПД", "%", 32), uint8("Состояние выхода", "", 36), float32("Заряжено", "А·ч", 37), float32("Энергия", "Вт·ч", 41), uint8("Модулей", "", 45));
            case EV_QD: return Arrays.asList(float32("Выходное напряжение", "В", 0), float32("Выходной ток", "А", 4), float32("Минимальное напряжение станции", "В", 8), float32("Максимальное напряжение станции", "В", 12), float32("Минимальный ток станции", "А", 16), float32("Максимальный ток станции", "А", 20), float32("Вспомогательное напряжение", "В", 24), float32("Высокое напряжение", "В", 28), uint8("Контактор", "", 32), uint8("Состояние зарядки", "", 33), float32("Внутренняя температура", "°C", 34), float32("Входное напряжение станции", "В", 38), float32("Заряжено", "А·ч", 42), float32("Энергия", "Вт·ч", 46), float32("Температура 1", "°C", 50));
            case EVR: return Arrays.asList(float32("Выходное напряжение", "В", 0), float32("Выходной ток", "А", 4), uint8("Модулей", "", 8), uint8("Состояние выхода", "", 9), float32("Заряжено", "А·ч", 10), float32("Энергия", "Вт·ч", 14));
            case EV_TEST: return Arrays.asList(float32("Вспомогательное напряжение", "В", 0), float32("Высокое напряжение", "В", 4));
            // Temperature is a signed byte at 10, and the cell floats start at 11 and 15, the same
            // offsets CellDifference reads.
            case NIU: return Arrays.asList(float32("Напряжение батареи", "В", 0), float32("Ток батареи", "А", 4), uint8("Заряд батареи", "%", 8), uint8("Связь с BMS", "", 9), new Metric("Температура батареи", "°C", 10, "Int8"), float32("Максимальная ячейка", "В", 11), float32("Минимальная ячейка", "В", 15), new Metric("Разброс ячеек", "мВ", -1, "CellDifference"));
            // The fallback list has one entry, so it has no index 1 for current().
            default: return Arrays.asList(float32("Текущее напряжение", "В", 0));
        }
    }

    public static double voltage(ChargerModel.Kind kind, byte[] data) {
        // The relay's and the display's only entry is a signal or a protocol number, no voltage.
        if (kind == ChargerModel.Kind.BMS_RELAY || kind == ChargerModel.Kind.BMS_DISPLAY) return Double.NaN;
        // Entry 0 of each layout is treated as the voltage.
        return metrics(kind).get(0).read(data);
    }
    public static double current(ChargerModel.Kind kind, byte[] data) {
        // These kinds are excluded because their index 1 is absent, as with a single-entry list,
        // or, as for EV_TEST, is not a current.
        if (kind == ChargerModel.Kind.DJ || kind == ChargerModel.Kind.EV_TEST || kind == ChargerModel.Kind.BMS_RELAY || kind == ChargerModel.Kind.BMS_DISPLAY) return Double.NaN;
        return metrics(kind).get(1).read(data);
    }
    public static double output(ChargerModel.Kind kind, byte[] data) {
        // The relay's and the display's telemetry has no output state at offset 60.
        if (data == null || kind == ChargerModel.Kind.BMS_RELAY || kind == ChargerModel.Kind.BMS_DISPLAY) return Double.NaN;
        if (UnifiedCatalog.supported(kind)) return Protocol.value(data, 60, "Float32");
        // These offsets mirror the Uint8 output-state or contactor entries in the lists. Every
        // other kind gets -1 and so NaN.
        int offset = kind == ChargerModel.Kind.HW ? 36 : kind == ChargerModel.Kind.EVR ? 9 : kind == ChargerModel.Kind.EV_QD ? 32 : -1;
        return offset >= 0 ? Protocol.value(data, offset, "Uint8") : Double.NaN;
    }
}
