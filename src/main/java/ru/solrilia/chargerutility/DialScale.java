/*
 * Gives a dial its range: resolve prefers the device's voltage or current limits, else a
 * zero-based range grown from the measurement; fraction and clampTenth place or round values on
 * it.
 */
package ru.solrilia.chargerutility;

/** Dial range taken from the device limits when known, otherwise derived from the measured value. */
public record DialScale(double minimum, double maximum, boolean deviceLimit) {
    public double fraction(double value) {
        // A collapsed range acts as a threshold: 1 at or above maximum, otherwise 0.
        if (maximum <= minimum) return value >= maximum ? 1 : 0;
        return Math.max(0, Math.min(1, (value - minimum) / (maximum - minimum)));
    }
    public static double tenth(double value) { return Math.round(value * 10) / 10.0; }
    public double clampTenth(double value) {
        return deviceLimit ? new ChargerLimits.Range(minimum, maximum).clampTenth(value)
                           : Math.max(0, tenth(value));
    }

    public static DialScale resolve(ChargerModel.Kind kind, boolean voltage, byte[] settings,
                                    byte[] telemetry, MiniProtocol protocol, double measured) {
        ChargerLimits limits = ChargerLimits.resolve(kind, settings, telemetry, protocol);
        ChargerLimits.Range range = voltage ? limits.voltage() : limits.current();
        if (range.ready()) return new DialScale(range.minimum(), range.maximum(), true);
        // Fallback is a quarter above the measurement, at least 100 for voltage or 30 for current,
        // rounded up to tens: current 42 gives 52.5, so 60; a NaN measurement gives 30.
        double target = Math.max(voltage ? 100 : 30, Double.isFinite(measured) ? measured * 1.25 : 0);
        return new DialScale(0, Math.ceil(target / 10) * 10, false);
    }
}
