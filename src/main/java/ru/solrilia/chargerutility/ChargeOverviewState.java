/*
 * Combines raw settings and telemetry bytes with the parsed protocol into one snapshot for the
 * charge overview: three meters, each pairing a live value with the scale it is drawn against,
 * plus a status line and a charging flag. Unified kinds with a protocol take their targets and
 * power limits from protocol values, and other kinds take them from named settings. Missing or
 * unparseable numbers become NaN and carry through as "no scale".
 */
package ru.solrilia.chargerutility;

/** Charge status and scaled current, voltage and power meters. */
public record ChargeOverviewState(
        Meter voltage,
        Meter current,
        Meter power,
        String status,
        boolean charging
) {
    /** Metric value and its reference scale. */
    public record Meter(
            double value,
            double reference,
            String referenceName) {
        /**
         * Clamps value/reference to 0..1; for example, 42 V against 84 V gives 0.5, 90 V gives
         * 1.0, and a NaN value or a missing scale gives 0.
         */
        public double fraction() {
            return hasScale() && Double.isFinite(value)
                    ? Math.max(0.0, Math.min(1.0, value / reference))
                    : 0.0;
        }

        public boolean hasScale() {
            return Double.isFinite(reference) && reference > 0.0;
        }
    }

    public static ChargeOverviewState resolve(
            ChargerModel.Kind kind,
            byte[] settings,
            byte[] telemetry,
            MiniProtocol protocol,
            boolean connected,
            boolean telemetryFresh
    ) {
        double voltage = Telemetry.voltage(kind, telemetry);

        double current = Telemetry.current(kind, telemetry);
        // Unified kinds read power from the telemetry Float32 field at 8, with null telemetry
        // giving NaN; other kinds multiply voltage by current.
        double power = UnifiedCatalog.supported(kind)
                ? telemetry == null ? Double.NaN
                : Protocol.value(telemetry, 8, "Float32")
                : voltage * current;

        // If that read was not finite, the product is used whenever both inputs are known.
        if (!Double.isFinite(power) && Double.isFinite(voltage) && Double.isFinite(current))
            power = voltage * current;

        double targetVoltage = setting(
                kind, settings, "Напряжение зарядки"
        );
        if (protocol != null && UnifiedCatalog.supported(kind))
            targetVoltage = number(protocol, "SV");

        double currentLimit = ChargerLimits.resolve(kind, settings, telemetry, protocol)
                .current().maximum();

        // Written as a negated comparison so that NaN, zero and negative limits all become NaN,
        // which hasScale treats as no scale.
        if (!(currentLimit > 0.0)) currentLimit = Double.NaN;

        double powerLimit;
        String powerName;
        if (protocol != null && UnifiedCatalog.supported(kind)) {
            powerName = "Макс.";
            // HWCAN multiplies SYSPOWER by the MODULES metric, which falls back to 1 unless it is
            // finite and at least 1; for example, 3000 × 2 modules gives 6000. Other kinds use
            // SMW, then UMW labelled as a limit.
            powerLimit = kind == ChargerModel.Kind.HWCAN
                    ? number(protocol, "SYSPOWER")
                    * metric(protocol, "MODULES", 1)
                    : number(protocol, "SMW");
            if (!(powerLimit > 0.0) && kind != ChargerModel.Kind.HWCAN) {
                powerLimit = number(protocol, "UMW");
                powerName = "Лимит";
            }
            // HWCAN falls back to POWER only when PLMODE parses to 0; a missing PLMODE is NaN, so
            // this branch is skipped.
            if (!(powerLimit > 0.0)
                    && kind == ChargerModel.Kind.HWCAN
                    && number(protocol, "PLMODE") == 0.0) {
                powerLimit = number(protocol, "POWER");
                powerName = "Лимит";
            }
        } else {
            powerName = "Макс.";
            powerLimit = setting(kind, settings,
                    "Максимальная мощность");
            if (!(powerLimit > 0.0)) {
                powerLimit = setting(kind, settings,
                        "Ограничение мощности");
                powerName = "Лимит";
            }
        }

        double output = Telemetry.output(kind, telemetry);
        boolean hasLiveValue = Double.isFinite(voltage)
                || Double.isFinite(current)
                || Double.isFinite(power);

        String text = protocol == null ? "" : protocol.status;
        boolean terminal = text.contains("заверш")
                || text.contains("выключ")
                || text.contains("Ошибка")
                || text.contains("Перегрев");
        // Charging needs a connection, fresh telemetry, no terminal status, current above 0.05 and
        // power above 0.5; an unknown (NaN) output still passes because NaN != 0.0.
        boolean charging = connected
                && telemetryFresh && !terminal
                && output != 0.0
                && Double.isFinite(current) && current > 0.05
                && Double.isFinite(power) && power > 0.5;

        String status;
        // The checks run in priority order, so a disconnected charger never shows stale device
        // text; the device status is shown only when nothing else applies.
        if (!connected) status = "Подключите зарядник";
        else if (!hasLiveValue) status = "Читаем данные…";
        else if (!telemetryFresh) status = "Нет свежих данных";
        else if (output == 0.0) status = "Выход выключен";
        else if (charging) status = "Идёт зарядка";
        else status = text.isEmpty() ? "Ожидание зарядки" : text;
        return new ChargeOverviewState(
                new Meter(voltage, targetVoltage, "Цель"),
                new Meter(current, currentLimit, "Макс."),
                new Meter(power, powerLimit, powerName),
                status, charging
        );
    }

    private static double setting(
            ChargerModel.Kind kind,
            byte[] settings,
            String title
    ) {
        for (var setting : ChargerModel.settings(kind)) {
            if (setting.title.equals(title))
                return parse(setting.read(settings));
        }
        return Double.NaN;
    }

    private static double number(
            MiniProtocol protocol,
            String name
    ) {
        // A missing key reaches parse as null; the exception is caught there, giving NaN.
        return parse(protocol.values.get(name));
    }

    private static double metric(
            MiniProtocol protocol,
            String name,
            double fallback
    ) {
        var value = protocol.metrics.getOrDefault(name, fallback);
        return Double.isFinite(value) && value >= 1.0 ? value : fallback;
    }

    private static double parse(String text) {
        try {
            // Accepts a decimal comma, so "54,6" parses as 54.6.
            return Double.parseDouble(text.replace(',', '.'));
        } catch (Exception error) {
            return Double.NaN;
        }
    }
}
