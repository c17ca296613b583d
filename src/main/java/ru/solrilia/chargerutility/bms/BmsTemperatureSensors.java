/*
 * Turns the temperature slots of a BMS state snapshot into the list of sensors treated as
 * connected, after dropping null and non-finite readings. For the ANT protocol it skips slots
 * hidden by the temperature shield setting read through the driver and readings outside the open
 * range -40…130 °C, and it names the last two slots after the MOS switches and balancing. For JBD
 * it filters by the NtcConfig bit mask when that register was read and by reported NTC faults.
 * When raw ADC values are absent, it also drops readings outside -30…130 °C.
 */
package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.solrilia.chargerutility.bms.ant.AntCatalog;
import ru.solrilia.chargerutility.bms.ant.AntDriver;
import ru.solrilia.chargerutility.bms.ant.AntSetting;

/** Отбор подключённых датчиков температуры BMS: shield-маска ANT и NTC-маска JBD
 *  обрабатываются в одном месте. */
public final class BmsTemperatureSensors {
    private BmsTemperatureSensors() {}

    public static final class Reading {
        public final int index;
        public final String defaultLabel;
        public final double celsius;

        public Reading(int index, String defaultLabel, double celsius) {
            this.index = index;
            this.defaultLabel = defaultLabel;
            this.celsius = celsius;
        }
    }

    public static List<Reading> connected(JbdState state, AntDriver antDriver) {
        if (state == null || state.basic == null || state.basic.temperatures == null) {
            return Collections.emptyList();
        }
        JbdState.Basic basic = state.basic;
        boolean ant = "ant_bms".equals(state.protocol);
        // For JBD, or when the shield setting cannot be read, the mask is 0, so it hides no slot.
        int shield = ant ? antShieldMask(antDriver) : 0;
        // NtcConfig (0x2E): битовая маска подключённых NTC.
        Integer jbdHardwareMask = (!ant && state.registers.containsKey(0x2E))
                ? state.word(0x2E) : null;
        int slots = basic.temperatures.length;
        List<Reading> readings = new ArrayList<>(slots);
        for (int index = 0; index < slots; index++) {
            Double celsius = basic.temperatures[index];
            if (celsius == null || !Double.isFinite(celsius)) continue;
            if (ant) {
                // Only the first 16 slots can be shielded, and bit n hides slot n: mask 0b101
                // hides slots 0 and 2.
                if (index < 16 && (shield & (1 << index)) != 0) continue;
                /* Показания вне физического диапазона считаются неподключённым датчиком. */
                if (celsius <= -40.0 || celsius >= 130.0) continue;
                // With 6 slots, index 4 is labelled "Ключи MOS", index 5 "Балансировка", and
                // indexes 0…3 "Датчик 1"…"Датчик 4" (one-based).
                String label = slots >= 2 && index == slots - 2 ? "Ключи MOS"
                        : slots >= 2 && index == slots - 1 ? "Балансировка"
                        : "Датчик " + (index + 1);
                readings.add(new Reading(index, label, celsius));
                continue;
            }
            // The mask covers only slots 0…7; later slots always pass this check, and with no
            // register read nothing is masked.
            if (jbdHardwareMask != null && index < 8
                    && (jbdHardwareMask & (1 << index)) == 0) continue;
            if (basic.ntcFault(index) != null) continue;
            /* Без сырых значений АЦП отбрасываем показания вне физического диапазона. */
            if (basic.rawTemperatures.length == 0
                    && (celsius <= -30.0 || celsius >= 130.0)) continue;
            readings.add(new Reading(index, "Датчик " + (index + 1), celsius));
        }
        return readings;
    }

    private static int antShieldMask(AntDriver driver) {
        if (driver == null) return 0;
        AntSetting setting = AntCatalog.find("temperatureShield");
        if (setting == null) return 0;
        byte[] raw = driver.value(setting);
        if (raw == null || raw.length == 0) return 0;
        try {
            // Any decoding failure yields 0, so a broken setting hides no sensor.
            return setting.decode(raw).intValue();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
