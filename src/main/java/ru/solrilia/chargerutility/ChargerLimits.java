/*
 * Works out a charger's voltage and current limits and checks typed setting values against them.
 * The limits come either from a catalog snapshot of string key/values or from raw settings and
 * telemetry byte buffers. resolve builds both ranges, and forSetting picks the range for one
 * settings row, with an override for one legacy key. check and validatePair parse the input and
 * call Range.require. NaN marks a limit that is not yet known, which keeps Range.ready false.
 */
package ru.solrilia.chargerutility;

import java.util.Collections;
import java.util.Map;

/** Voltage and current limits reported by a charger. */
public record ChargerLimits(Range voltage, Range current) {
    /**
     * NONE marks a setting with no range check.
     */
    public enum Axis { VOLTAGE, CURRENT, NONE }

    /** Inclusive coercion range. A hardware zero minimum is valid; absent/negative metrics are not ready. */
    public record Range(double minimum, double maximum) {
        public boolean ready() {
            // NaN fails every comparison, so any unknown bound makes this false; a range of 0 to 0
            // is also not ready.
            return Double.isFinite(minimum) && minimum >= 0 && Double.isFinite(maximum) && maximum > 0 && maximum >= minimum;
        }
        public double require(double value, String unit) {
            // Input is checked before readiness, so a bad number gets the non-negative message
            // even while the limits are unknown.
            if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Введите неотрицательное число");
            if (!ready()) throw new IllegalArgumentException("Пределы зарядника ещё не получены. Повторите чтение настроек.");
            // The 1e-7 slack lets values that differ from a bound only by floating-point rounding
            // pass.
            if (value < minimum - 1e-7 || value > maximum + 1e-7) throw new IllegalArgumentException(message(unit));
            return value;
        }
        public String message(String unit) { return "Допустимо " + ChargerModel.format(minimum).replace('.', ',') + "\u2013" + ChargerModel.format(maximum).replace('.', ',') + ' ' + unit; }

        /** Snaps a value to the 0.1 grid inside the limits; while limits are unknown it is only snapped and kept non-negative. */
        public double clampTenth(double value) {
            if (!Double.isFinite(value)) return value;
            if (!ready()) return Math.max(0, DialScale.tenth(value));
            // These are the smallest and largest tenths inside the limits, with 2e-5 slack; for
            // example, 42.05 to 58.44 gives 42.1 to 58.4.
            double lower = Math.ceil((minimum - 2e-5) * 10) / 10;
            double upper = Math.floor((maximum + 2e-5) * 10) / 10;
            // If no tenth fits, for example 1.01 to 1.09 (lower 1.1, upper 1.0), the raw limits
            // are used and the value is not snapped.
            if (lower > upper) { lower = minimum; upper = maximum; } else value = DialScale.tenth(value);
            return Math.max(lower, Math.min(upper, value));
        }
    }

    public Range range(Axis axis) {
        // Every axis other than VOLTAGE, NONE included, returns the current range.
        return axis == Axis.VOLTAGE ? voltage : current;
    }

    /** Maps a known catalog parameter or legacy settings-screen label to the limit axis used for validation. */
    public static Axis axis(ChargerModel.Kind kind, ChargerModel.Setting setting) {
        UnifiedCatalog.Parameter unified = UnifiedCatalog.find(kind, setting.command);
        if (unified != null) {
            String key = unified.key();
            // String.matches needs a full match, so only SV, SV2 and SV3 map here.
            if (key.matches("SV[23]?")) return Axis.VOLTAGE;
            if (key.matches("SA[23]?")) return Axis.CURRENT;
            return Axis.NONE;
        }
        // This is the fallback when the catalog has no entry; titles must match exactly.
        return switch (setting.title) {
            case "Напряжение зарядки", "Автономное напряжение",
                 "Напряжение второй ступени", "Напряжение третьей ступени", "Сообщаемое напряжение" -> Axis.VOLTAGE;
            case "Ток зарядки", "Автономный ток",
                 "Ток второй ступени", "Ток третьей ступени" -> Axis.CURRENT;
            default -> Axis.NONE;
        };
    }

    /** Resolves the limits from device data, multiplying per-module current by the reported module count where available. */
    public static ChargerLimits resolve(ChargerModel.Kind kind, byte[] settings, byte[] telemetry, MiniProtocol snapshot) {
        // Minimums start at 0 and maximums at NaN, so a maximum that is never read leaves its
        // range not ready.
        double vmin = 0, vmax = Double.NaN, amin = 0, amax = Double.NaN;
        if (UnifiedCatalog.supported(kind)) {
            // With no snapshot every lookup gives NaN.
            Map<String, String> values = snapshot == null ? Collections.emptyMap() : snapshot.values;
            if (kind == ChargerModel.Kind.HWCAN) {
                vmin = number(values, "MINV"); vmax = number(values, "MAXV");
                // HWCAN has no reported current minimum, so it is fixed at 1.
                amin = 1;
                // The per-module maximum is scaled by the module count, for example MAXA "25" with
                // 3 modules gives 75.
                amax = number(values, "MAXA") * modules(snapshot == null ? 1 : snapshot.metrics.getOrDefault("MODULES", 1d));
            } else if (kind == ChargerModel.Kind.CAN_CONTROL || kind == ChargerModel.Kind.CAN_LEGACY) {
                vmin = number(values, "LSV"); vmax = number(values, "HSV");
                amin = number(values, "LSA"); amax = number(values, "HSA");
            }
            // A negative minimum becomes NaN so the range reports not ready; other catalog kinds
            // keep NaN maximums.
            return new ChargerLimits(new Range(vmin < 0 ? Double.NaN : vmin, vmax), new Range(amin < 0 ? Double.NaN : amin, amax));
        }
        for (ChargerModel.Setting setting : ChargerModel.settings(kind)) {
            // Rows other than the four limit titles are skipped, as are a missing buffer and a
            // 4-byte field that would run past the buffer.
            if (!(setting.title.equals("Минимальное напряжение") || setting.title.equals("Максимальное напряжение")
                    || setting.title.equals("Максимальный ток") || setting.title.equals("Максимальный ток одного модуля")) || settings == null || setting.offset < 0 || setting.offset + 4 > settings.length) continue;
            double value = Protocol.value(settings, setting.offset, setting.wire);
            if (setting.title.equals("Минимальное напряжение")) vmin = value;
            if (setting.title.equals("Максимальное напряжение")) vmax = value;
            // Both current titles write amax, so the later row wins; the current minimum stays 0
            // on this path.
            if (setting.title.equals("Максимальный ток") || setting.title.equals("Максимальный ток одного модуля")) amax = value;
        }
        // The HW module count is read from telemetry byte 45. A NaN amax stays NaN.
        if (kind == ChargerModel.Kind.HW) amax *= modules(telemetry == null ? 1 : Protocol.value(telemetry, 45, "Uint8"));
        return new ChargerLimits(new Range(vmin < 0 ? Double.NaN : vmin, vmax), new Range(amin < 0 ? Double.NaN : amin, amax));
    }

    /** Whether controls governed by this setting currently have usable device-reported limits. */
    public static boolean ready(ChargerModel.Kind kind, ChargerModel.Setting setting, byte[] settings,
                                byte[] telemetry, MiniProtocol snapshot) {
        // Settings with no axis always count as ready.
        return axis(kind, setting) == Axis.NONE || forSetting(kind, setting, settings, telemetry, snapshot).ready();
    }

    /** Returns the limit range for a settings row. */
    public static Range forSetting(ChargerModel.Kind kind, ChargerModel.Setting setting, byte[] settings,
                                   byte[] telemetry, MiniProtocol snapshot) {
        UnifiedCatalog.Parameter unified = UnifiedCatalog.find(kind, setting.command);
        // CAN_LEGACY second-stage voltage has its own L2V/H2V bounds; if only one key is present
        // the other is NaN, so the range is not ready.
        if (kind == ChargerModel.Kind.CAN_LEGACY && unified != null && unified.key().equals("SV2")
                && snapshot != null && (snapshot.values.containsKey("L2V") || snapshot.values.containsKey("H2V"))) {
            return new Range(number(snapshot.values, "L2V"), number(snapshot.values, "H2V"));
        }
        // For a NONE axis this returns the current range.
        return resolve(kind, settings, telemetry, snapshot).range(axis(kind, setting));
    }

    /** Validates a value, also rejecting it while the limits are not yet known. */
    public static void validate(ChargerModel.Kind kind, ChargerModel.Setting setting, String raw, byte[] settings,
                                byte[] telemetry, MiniProtocol snapshot) {
        check(kind, setting, raw, settings, telemetry, snapshot, true);
    }

    /** Validates a value, checking the range only once the limits are known. */
    public static void validateIfKnown(ChargerModel.Kind kind, ChargerModel.Setting setting, String raw, byte[] settings,
                                       byte[] telemetry, MiniProtocol snapshot) {
        check(kind, setting, raw, settings, telemetry, snapshot, false);
    }

    private static void check(ChargerModel.Kind kind, ChargerModel.Setting setting, String raw, byte[] settings,
                              byte[] telemetry, MiniProtocol snapshot, boolean requireReady) {
        Axis axis = axis(kind, setting);
        if (axis == Axis.NONE) return;
        double requested = parse(raw);
        // Unparsable input arrives here as NaN and is rejected.
        if (!Double.isFinite(requested) || requested < 0) throw new IllegalArgumentException("Введите неотрицательное число");
        Range range = forSetting(kind, setting, settings, telemetry, snapshot);
        // In the lenient mode, unknown limits let any non-negative value through.
        if (!requireReady && !range.ready()) return;
        // For native FLOAT settings the value is encoded with Protocol.floating and read back as
        // Float32, so the check sees that representation instead of the typed double.
        range.require(UnifiedCatalog.supported(kind) || setting.type != ChargerModel.Type.FLOAT ? requested : nativeNumber(requested),
                axis == Axis.VOLTAGE ? "В" : "А");
    }

    public static void validatePair(ChargerModel.Kind kind, double voltage, double current, byte[] settings,
                                    byte[] telemetry, MiniProtocol snapshot) {
        ChargerLimits limits = resolve(kind, settings, telemetry, snapshot);
        // The voltage is checked first and throws on failure, so a bad current is reported only
        // when the voltage passes; unknown limits are rejected.
        limits.voltage.require(UnifiedCatalog.supported(kind) ? voltage : nativeNumber(voltage), "В");
        limits.current.require(UnifiedCatalog.supported(kind) ? current : nativeNumber(current), "А");
    }

    private static double nativeNumber(double value) {
        return Protocol.value(Protocol.floating(value), 0, "Float32");
    }

    /**
     * NaN and values below 1 count as one module, and fractions are floored, so 2.7 gives 2.
     */
    private static double modules(double raw) { return Double.isFinite(raw) && raw >= 1 ? Math.floor(raw) : 1; }
    private static double number(Map<String, String> values, String key) { return parse(values.get(key)); }
    /**
     * A comma is accepted as the decimal separator; null or unparsable text yields NaN because the
     * exception is caught.
     */
    private static double parse(String raw) { try { return Double.parseDouble(raw.replace(',', '.')); } catch (Exception ignored) { return Double.NaN; } }
}
