/*
 * Holds the latest parsed state of a JBD-style battery management system (cell voltages, the basic
 * measurement block, error counters and raw configuration registers) and renders it as
 * semicolon-separated CSV lines. Cells, Basic and ErrorCounts are immutable snapshots built from
 * raw response payloads through parse, or from values supplied elsewhere through millivolts and
 * measurements. The outer object publishes each snapshot through a volatile field. Readers copy
 * that field into a local first, so a concurrent replacement cannot mix two snapshots within one
 * call. Protection and alarm bitmasks are turned into names through the static tables, indexed by
 * bit position.
 */
package ru.solrilia.chargerutility.bms;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/** Разобранное состояние BMS. Создаётся из ответов JBD или внешних источников. */
public final class JbdState {
    /**
     * Indexed by bit number of protectionBits through bits(); entry 12 matches the 0x1000 mask
     * tested by softwareLock, and bit 15 has no entry, so it is labelled generically.
     */
    public static final String[] PROTECTIONS = {"Перенапряжение ячейки","Низкое напряжение ячейки","Перенапряжение батареи","Низкое напряжение батареи","Перегрев при заряде","Низкая температура заряда","Перегрев при разряде","Низкая температура разряда","Перегрузка по току заряда","Перегрузка по току разряда","Короткое замыкание","Ошибка микросхемы измерения (AFE)","MOS заблокированы программно","Пробой MOS заряда","Пробой MOS разряда"};
    /**
     * Indexed by bit number of alarmBits; bits 12 to 15 fall past the table and get a generic
     * label.
     */
    public static final String[] ALARMS = {"Высокое напряжение ячейки","Низкое напряжение ячейки","Высокое напряжение батареи","Низкое напряжение батареи","Высокая температура заряда","Низкая температура заряда","Высокая температура разряда","Низкая температура разряда","Большой ток заряда","Большой ток разряда","Большой разброс ячеек","Низкая ёмкость"};
    /**
     * Labels for ErrorCounts entries by position; total() sums only the first eleven, so the last
     * entry here is excluded.
     */
    public static final String[] ERROR_COUNTS = {"Короткое замыкание","Перегрузка по току заряда","Перегрузка по току разряда","Перенапряжение ячейки","Низкое напряжение ячейки","Перегрев при заряде","Низкая температура заряда","Перегрев при разряде","Низкая температура разряда","Перенапряжение батареи","Низкое напряжение батареи","Перезапуски системы"};
    /**
     * Indexed by chipType; index 0 is also what tiLayout treats as the default layout.
     */
    public static final String[] CHIPS = {"TI BQ769x0","Bump 7717","Panasonic 49522","Zhongying 309","Zhongying 303","Jiche DC10xx","OZ3714"};

    public volatile String protocol = "jbd_bms";
    public volatile long deviceAt;
    public volatile String serial;
    public volatile Integer chipType;
    public volatile Cells cells;
    public volatile long cellsAt;
    public volatile Basic basic;
    public volatile long basicAt;
    public volatile String device;
    public volatile String firmware;
    public volatile ErrorCounts errors;
    public volatile long settingsAt;
    public volatile boolean passwordCleared;
    public volatile Integer mosLock;
    /**
     * Changed only through touch, which holds the object lock; volatile lets readers see the new
     * value without locking.
     */
    public volatile long revision;
    /**
     * Keyed by register address and kept in ascending order by TreeMap; the synchronized wrapper
     * covers single calls only, so iteration must synchronize on the map itself.
     */
    public final Map<Integer, byte[]> registers = Collections.synchronizedMap(new TreeMap<>());
    public final Map<Integer, Integer> registerStatus = Collections.synchronizedMap(new TreeMap<>());

    /**
     * Decodes the first two bytes with JbdProtocol.u16; an absent or one-byte register yields null
     * rather than throwing.
     */
    public Integer word(int address) { byte[] b = registers.get(address); return b == null || b.length < 2 ? null : JbdProtocol.u16(b, 0); }
    public String text(int address) { byte[] b = registers.get(address); return b == null ? null : JbdProtocol.lengthPrefixed(b); }
    // Регистр 45, бит 12: ёмкость и ток в единицах по 10 мА·ч
    public boolean capacityUnit100() { Integer cfg = word(45); return cfg != null && (cfg & 0x1000) != 0; }
    /**
     * An unknown chip type (null) is treated the same as type 0.
     */
    public boolean tiLayout() { Integer type = chipType; return type == null || type == 0; }
    /**
     * Out-of-table values, negative ones included, become a generic label, e.g. type 9 gives "Тип
     * 9".
     */
    public String chipName() { Integer type = chipType; if (type == null) return null; return type >= 0 && type < CHIPS.length ? CHIPS[type] : "Тип " + type; }
    public synchronized void touch() { revision++; }

    /**
     * Cell voltages in millivolts with min, max, their indices and the mean, all computed once in
     * the constructor.
     */
    public static final class Cells {
        public final int[] millivolts;
        public final int min, max, minIndex, maxIndex;
        public final double average;
        /**
         * At least one 16-bit value is required; an odd trailing byte is dropped by the length/2
         * division.
         */
        public static Cells parse(byte[] p) { if (p == null || p.length < 2) throw new IllegalArgumentException("Ответ 0x04 без напряжений ячеек"); return new Cells(p); }
        public static Cells millivolts(int[] values) {
            if (values == null || values.length == 0) throw new IllegalArgumentException("Нет напряжений ячеек");
            // Encodes high byte first so the shared constructor decodes both sources identically,
            // e.g. 3300 mV = 0x0CE4 becomes bytes 0x0C, 0xE4.
            byte[] payload = new byte[values.length * 2];
            for (int i = 0; i < values.length; i++) {
                int mv = values[i];
                // Values must fit in two unsigned bytes, 0 to 65535.
                if (mv < 0 || mv > 0xFFFF) throw new IllegalArgumentException("Неверное напряжение ячейки");
                payload[i*2] = (byte) (mv >>> 8); payload[i*2 + 1] = (byte) mv;
            }
            return new Cells(payload);
        }
        /**
         * One pass finds min and max; strict comparisons keep the first index on ties, e.g. {3300,
         * 3280, 3280} gives minIndex 1.
         */
        private Cells(byte[] p) { millivolts = new int[p.length / 2]; int mn = Integer.MAX_VALUE, mx = Integer.MIN_VALUE, mi = 0, xi = 0; long sum = 0;
            for (int i = 0; i < millivolts.length; i++) { int v = JbdProtocol.u16(p, i * 2); millivolts[i] = v; sum += v; if (v < mn) { mn = v; mi = i; } if (v > mx) { mx = v; xi = i; } }
            min = mn; max = mx; minIndex = mi; maxIndex = xi; average = (double) sum / millivolts.length; }
        public int count() { return millivolts.length; } public int delta() { return max - min; }
    }

    public static final class Basic {
        public final byte[] raw; public final boolean unit100;
        public final Double voltage; public final Double current; public final Double power; public final Integer soc; public final Double remainingAh; public final Double nominalAh; public final Integer cycles; public final Integer rawDate; public final Integer versionCode; public final int fet; public final int protectionBits; public final long balanceBits; public final Integer ntcCount; public final Double[] temperatures; public final int[] rawTemperatures; public final Integer cellCount; public final Integer humidity; public final Integer alarmBits; public final Double fullChargeAh; public final Double remaining2Ah; public final Integer balanceCurrentMa;
        /** true, если состояние MOS заряда известно. */
        public final boolean chargeKnown;
        public final boolean dischargeKnown;
        public final boolean protectionsKnown;
        /**
         * Null only for instances decoded from bytes; protections() and alarms() then fall back to
         * decoding bits.
         */
        private final List<String> externalProtections;
        private final List<String> externalWarnings;
        private final String externalFirmware;
        /**
         * 23 bytes is the fixed header, ending with the NTC count at offset 22.
         */
        public static Basic parse(byte[] p) { if (p == null || p.length < 23) throw new IllegalArgumentException("Неполный ответ 0x03: " + (p == null ? 0 : p.length) + " байт"); return new Basic(p); }
        public static Basic measurements(Double voltage, Double current, Integer soc, Double remainingAh, Double nominalAh, Integer cycles, int cellCount, Double[] temperatures, Boolean chargeEnabled, Boolean dischargeEnabled, long balanceBits, List<String> protections, List<String> warnings, boolean protectionsKnown, String firmware) {
            return new Basic(voltage, current, soc, remainingAh, nominalAh, cycles, cellCount, temperatures, chargeEnabled, dischargeEnabled, balanceBits, protections, warnings, protectionsKnown, firmware);
        }
        private Basic(Double voltage, Double current, Integer soc, Double remainingAh, Double nominalAh, Integer cycles, int cellCount, Double[] temperatures, Boolean chargeEnabled, Boolean dischargeEnabled, long balanceBits, List<String> protections, List<String> warnings, boolean protectionsKnown, String firmware) {
            // External data has no raw payload or unit flag; power is left null unless both
            // voltage and current are given.
            this.raw = new byte[0]; this.unit100 = false; this.voltage = voltage; this.current = current; this.power = voltage == null || current == null ? null : voltage * current;
            this.soc = soc; this.remainingAh = remainingAh; this.nominalAh = nominalAh; this.cycles = cycles; this.rawDate = null; this.cellCount = cellCount;
            this.humidity = null; this.alarmBits = null; this.fullChargeAh = null; this.remaining2Ah = null; this.balanceCurrentMa = null; this.versionCode = null;
            this.temperatures = temperatures == null ? new Double[0] : temperatures.clone(); this.rawTemperatures = new int[0]; this.ntcCount = this.temperatures.length;
            this.chargeKnown = chargeEnabled != null; this.dischargeKnown = dischargeEnabled != null;
            // Synthesizes the FET byte so chargeFet and dischargeFet work; an unknown state reads
            // as off, and chargeKnown/dischargeKnown tell it apart.
            this.fet = (Boolean.TRUE.equals(chargeEnabled) ? 0x01 : 0) | (Boolean.TRUE.equals(dischargeEnabled) ? 0x02 : 0);
            // protectionBits stays 0 here, but protections() returns the external list instead.
            this.protectionBits = 0; this.balanceBits = balanceBits;
            this.externalProtections = protections == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(protections));
            this.externalWarnings = warnings == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(warnings));
            this.protectionsKnown = protectionsKnown; this.externalFirmware = firmware;
        }
        /**
         * Bit 0x80 of the FET byte at offset 20 switches current and capacities to a ×10 scale.
         */
        private Basic(byte[] p) { externalProtections = null; externalWarnings = null; externalFirmware = null; protectionsKnown = true; chargeKnown = true; dischargeKnown = true; raw = p.clone(); fet = p[20] & 0xFF; unit100 = (fet & 0x80) != 0; double k = unit100 ? 10.0 : 1.0;
            // Values are hundredths: voltage word 5230 gives 52.30 V; a signed current word of
            // −150 with unit100 set gives −15.0 A.
            voltage = JbdProtocol.u16(p, 0) / 100.0; current = JbdProtocol.s16(p, 2) * k / 100.0; power = voltage * current; remainingAh = JbdProtocol.u16(p, 4) * k / 100.0; nominalAh = JbdProtocol.u16(p, 6) * k / 100.0;
            // Balance bits join two words (offset 12 low, offset 14 high) to cover 32 cells; the
            // remaining single bytes follow at fixed offsets 18 to 22.
            cycles = JbdProtocol.u16(p, 8); rawDate = JbdProtocol.u16(p, 10); balanceBits = JbdProtocol.u16(p, 12) | ((long) JbdProtocol.u16(p, 14) << 16); protectionBits = JbdProtocol.u16(p, 16); versionCode = p[18] & 0xFF; soc = p[19] & 0xFF; cellCount = p[21] & 0xFF; ntcCount = p[22] & 0xFF;
            // Arrays are sized by the declared NTC count, but only sensors whose bytes are present
            // get decoded; missing entries stay null in temperatures and 0 in rawTemperatures.
            int n = Math.min(ntcCount, (p.length - 23) / 2); temperatures = new Double[ntcCount]; rawTemperatures = new int[ntcCount];
            // Raw values are tenths of a kelvin: 2981 gives (2981 − 2731) / 10 = 25.0 °C.
            for (int i = 0; i < n; i++) { rawTemperatures[i] = JbdProtocol.u16(p, 23 + i * 2); temperatures[i] = (rawTemperatures[i] - 2731) / 10.0; }
            // Offset of the optional trailing fields, taken from the declared count, not from the
            // number actually decoded.
            int tail = 23 + ntcCount * 2;
            // Each optional field is read only when the payload reaches its end, e.g. with 4 NTCs
            // tail is 31, humidity needs 32 bytes and alarmBits 34.
            humidity = p.length >= tail + 1 ? p[tail] & 0xFF : null; alarmBits = p.length >= tail + 3 ? JbdProtocol.u16(p, tail + 1) : null; fullChargeAh = p.length >= tail + 5 ? JbdProtocol.u16(p, tail + 3) * k / 100.0 : null; remaining2Ah = p.length >= tail + 7 ? JbdProtocol.u16(p, tail + 5) * k / 100.0 : null; balanceCurrentMa = p.length >= tail + 9 ? JbdProtocol.u16(p, tail + 7) : null;
        }
        public boolean chargeFet() { return (fet & 0x01) != 0; } public boolean dischargeFet() { return (fet & 0x02) != 0; } public boolean currentLimit() { return (fet & 0x04) != 0; } public boolean softwareLock() { return (protectionBits & 0x1000) != 0; } public boolean heating() { return (fet & 0x08) != 0; }
        /**
         * Indices outside 0 to 63 return false, because Java would otherwise wrap the shift
         * distance.
         */
        public boolean balancing(int i) { return i >= 0 && i < 64 && ((balanceBits >>> i) & 1L) != 0; } public boolean anyBalancing() { return balanceBits != 0; }
        /**
         * Upper nibble is the major and lower the minor number, e.g. 0x23 gives "2.3".
         */
        public String version() { return externalFirmware != null ? externalFirmware : versionCode == null ? null : (versionCode >> 4) + "." + (versionCode & 0xF); }
        public int[] productionDate() { return date(rawDate); } public List<String> protections() { return externalProtections != null ? externalProtections : bits(protectionBits, PROTECTIONS); }
        public List<String> alarms() { return externalWarnings != null ? externalWarnings : alarmBits == null ? Collections.emptyList() : bits(alarmBits, ALARMS); }
        /**
         * Raw 2431 is −30.0 °C and 4231 is 150.0 °C; readings at or beyond these hint at an open
         * or shorted sensor; external instances have an empty raw array, so this returns null for
         * them.
         */
        public String ntcFault(int index) { if (index < 0 || index >= temperatures.length || index >= rawTemperatures.length || temperatures[index] == null) return null; return rawTemperatures[index] <= 2431 ? "Возможен обрыв датчика" : rawTemperatures[index] >= 4231 ? "Возможно замыкание датчика" : null; }
    }

    public static final class ErrorCounts {
        public final int[] counts;
        public static ErrorCounts parse(byte[] p) { if (p == null || p.length < 2) throw new IllegalArgumentException("Ответ 0xAA без счётчиков"); return new ErrorCounts(p); }
        /**
         * One unsigned 16-bit counter per byte pair; an odd trailing byte is ignored.
         */
        private ErrorCounts(byte[] p) { counts = new int[p.length / 2]; for (int i = 0; i < counts.length; i++) counts[i] = JbdProtocol.u16(p, i * 2); }
        /**
         * Counters past the table are named 1-based, e.g. index 12 gives "Счётчик 13".
         */
        public String label(int index) { return index < ERROR_COUNTS.length ? ERROR_COUNTS[index] : "Счётчик " + (index + 1); }
        public int total() { int s = 0; for (int i = 0; i < counts.length && i < 11; i++) s += counts[i]; return s; }
    }
    /**
     * Packed date: day in bits 0 to 4, month in bits 5 to 8, years since 2000 above that; month 0
     * or 13 to 15, or day 0, gives null, so raw 0 yields null.
     */
    static int[] date(Integer raw) { if (raw == null) return null; int day = raw & 31, month = raw >> 5 & 15, year = 2000 + (raw >> 9); return month < 1 || month > 12 || day < 1 ? null : new int[]{year, month, day}; }
    /**
     * Only the low 16 bits are examined; set bits beyond the name table get "Бит n".
     */
    static List<String> bits(int value, String[] names) { List<String> out = new ArrayList<>(); for (int i = 0; i < 16; i++) if ((value >> i & 1) != 0) out.add(i < names.length ? names[i] : "Бит " + i); return out; }
    /** Заголовок CSV; отсутствующие данные в строках пишутся как пусто. */
    public String csvHeader() {
        // Column counts come from the current snapshots, so rows line up with this header only
        // while the cell and temperature counts stay the same.
        StringJoiner h = new StringJoiner(";");
        h.add("Время").add("Напряжение В").add("Ток А").add("Мощность Вт").add("SOC %").add("Остаток А·ч");
        Cells c = cells;
        if (c != null) for (int i = 0; i < c.count(); i++) h.add("Ячейка " + (i + 1) + " мВ");
        Basic b = basic;
        if (b != null) for (int i = 0; i < b.temperatures.length; i++) h.add("Т" + (i + 1) + " °C");
        h.add("MOS заряд").add("MOS разряд").add("Защиты").add("Балансировка");
        return h.toString();
    }
    public String csvRow(long timestamp) {
        StringJoiner j = new StringJoiner(";"); Basic b = basic; Cells c = cells;
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // uses the default time zone.
        j.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(timestamp)));
        j.add(num(b == null ? null : b.voltage, 2)).add(num(b == null ? null : b.current, 2)).add(num(b == null ? null : b.power, 1));
        j.add(b == null || b.soc == null ? "" : String.valueOf(b.soc)).add(num(b == null ? null : b.remainingAh, 2));
        if (c != null) for (int mv : c.millivolts) j.add(Integer.toString(mv));
        if (b != null) for (Double t : b.temperatures) j.add(num(t, 1));
        // Empty when the FET state is unknown, otherwise 1 or 0.
        j.add(b == null || !b.chargeKnown ? "" : b.chargeFet() ? "1" : "0"); j.add(b == null || !b.dischargeKnown ? "" : b.dischargeFet() ? "1" : "0");
        // Balance bits as at least eight uppercase hex digits, e.g. cells 1 and 3 balancing gives
        // 00000005.
        j.add(b == null ? "" : String.join(", ", b.protections())); j.add(b == null ? "" : String.format(Locale.ROOT, "%08X", b.balanceBits));
        return j.toString();
    }
    /**
     * Null, NaN and infinite values become empty cells; Locale.ROOT forces a decimal point, e.g.
     * 52.3 with 2 digits gives "52.30".
     */
    static String num(Double value, int digits) { return value == null || !Double.isFinite(value) ? "" : String.format(Locale.ROOT, "%." + digits + "f", value); }
}
