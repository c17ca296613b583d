/*
 * Maps the keys of a JBD ".FIG" text file to BMS register fields and converts in both directions.
 * A table built once in the static initializer pairs each key with a register and a bit mask, and
 * flags text, identity and unconfirmed entries. format writes a dump from a JbdState, and missing
 * lists the keys whose registers are not yet read. parse splits file text into known values and
 * unknown keys, and patches turns that Parsed result into JbdDriver write patches. The table order
 * sets both the export line order and which entry a key lookup finds first.
 */
package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ключи файла ".FIG" JBD: файл начинается с FileCode "3838", далее строки
 *  «ключ значение». */
public final class JbdFig {
    private JbdFig() {}

    public static final String FILE_CODE = "3838";

    /** Ключ файла и его поле в регистре BMS. */
    public static final class Entry {
        public final String key;
        public final int register;
        /** Маска битов поля; 0xFFFF значит регистр целиком. */
        public final int mask;
        public final boolean text;
        /** Идентификация: записывается только с явного разрешения. */
        public final boolean identity;
        /** Адрес не подтверждён: записывается только с явного разрешения. */
        public final boolean inferred;

        Entry(String key, int register, int mask, boolean text, boolean identity, boolean inferred) {
            this.key = key;
            this.register = register;
            this.mask = mask;
            this.text = text;
            this.identity = identity;
            this.inferred = inferred;
        }

        /**
         * Position of the lowest mask bit: 0xFF00 gives 8, while 0xFF and 0xFFFF give 0.
         */
        public int shift() { return Integer.numberOfTrailingZeros(mask); }

        /** Значение поля ключа в прочитанном регистре. */
        Integer field(JbdState state) {
            Integer word = state.word(register);
            if (word == null) return null;
            // Example: word 0x1234 with mask 0xFF00 gives 0x1200 >>> 8 = 0x12, and with mask 0xFF
            // gives 0x34; an unread register gives null.
            return (word & mask) >>> shift();
        }
    }

    /**
     * Filled only by the static block through word, pair and direct adds; callers get a read-only
     * view from entries().
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private static void word(String key, int register) {
        ENTRIES.add(new Entry(key, register, 0xFFFF, false, false, false));
    }

    /** Два байтовых поля одного регистра: первое — старший байт, второе — младший. */
    private static void pair(String high, String low, int register) {
        ENTRIES.add(new Entry(high, register, 0x0000FF00, false, false, false));
        ENTRIES.add(new Entry(low, register, 0x000000FF, false, false, false));
    }

    static {
        // Ёмкости, пороги температуры/напряжений, тайминги защит
        word("DesignCapacity", 0x10);
        word("CycleCapacity", 0x11);
        word("FullChargeVol", 0x12);
        word("ChargeEndVol", 0x13);
        word("DischargingRate", 0x14);
        // Идентификационные поля.
        ENTRIES.add(new Entry("ManufactureDate", 0x15, 0xFFFF, false, true, false));
        ENTRIES.add(new Entry("SerialNumber", 0x16, 0xFFFF, false, true, false));
        ENTRIES.add(new Entry("CycleCount", 0x17, 0xFFFF, false, true, false));
        word("ChgOverTemp", 0x18);
        word("ChgOTRelease", 0x19);
        word("ChgLowTemp", 0x1A);
        word("ChgUTRelease", 0x1B);
        word("DisOverTemp", 0x1C);
        word("DsgOTRelease", 0x1D);
        word("DisLowTemp", 0x1E);
        word("DsgUTRelease", 0x1F);
        word("PackOverVoltage", 0x20);
        word("PackOVRelease", 0x21);
        word("PackUnderVoltage", 0x22);
        word("PackUVRelease", 0x23);
        word("CellOverVoltage", 0x24);
        word("CellOVRelease", 0x25);
        word("CellUnderVoltage", 0x26);
        word("CellUVRelease", 0x27);
        word("OverChargeCurrent", 0x28);
        word("OverDisCurrent", 0x29);
        word("BalanceStartVoltage", 0x2A);
        word("BalanceWindow", 0x2B);
        word("SenseResistor", 0x2C);
        word("BatteryConfig", 0x2D);
        word("NtcConfig", 0x2E);
        word("PackNum", 0x2F);
        word("fet_ctrl_time_set", 0x30);
        word("led_disp_time_set", 0x31);
        word("VoltageCap80", 0x32);
        word("VoltageCap60", 0x33);
        word("VoltageCap40", 0x34);
        word("VoltageCap20", 0x35);
        word("HardCellOverVoltage", 0x36);
        word("HardCellUnderVoltage", 0x37);
        pair("HardChgOverCurrent", "HardDsgOverCurrent", 0x38);
        pair("HardTime", "SCReleaseTime", 0x39);
        pair("ChgUTDelay", "ChgOTDelay", 0x3A);
        pair("DsgUTDelay", "DsgOTDelay", 0x3B);
        pair("PackUVDelay", "PackOVDelay", 0x3C);
        pair("CellUVDelay", "CellOVDelay", 0x3D);
        pair("ChgOCDelay", "ChgOCRDelay", 0x3E);
        pair("DsgOCDelay", "DsgOCRDelay", 0x3F);
        // Text entries carry mask 0 and are never run through field or the numeric path, because
        // format and patches branch on text first.
        ENTRIES.add(new Entry("ManufacturerName", 0xA0, 0, true, true, false));
        ENTRIES.add(new Entry("DeviceName", 0xA1, 0, true, true, false));
        ENTRIES.add(new Entry("BarCode", 0xA2, 0, true, true, false));
        // Marked inferred, so patches writes these two only when the caller allows inferred keys.
        ENTRIES.add(new Entry("GPS_VOL", 0x40, 0xFFFF, false, false, true));
        ENTRIES.add(new Entry("GPS_TIME", 0x41, 0xFFFF, false, false, true));
        word("VoltageCap90", 0x42);
        word("VoltageCap70", 0x43);
        word("VoltageCap50", 0x44);
        word("VoltageCap30", 0x45);
        word("VoltageCap10", 0x46);
        word("VoltageCap100", 0x47);
    }

    public static List<Entry> entries() { return Collections.unmodifiableList(ENTRIES); }

    /**
     * Linear search that ignores case, so "designcapacity" resolves to the canonical
     * "DesignCapacity" entry; an unknown key returns null.
     */
    public static Entry entry(String key) {
        for (Entry entry : ENTRIES) {
            if (entry.key.equalsIgnoreCase(key)) return entry;
        }
        return null;
    }

    /** Дамп для экспорта: FileCode и прочитанные регистры состояния. */
    public static String format(JbdState state) {
        StringBuilder out = new StringBuilder();
        line(out, "FileCode", FILE_CODE);
        for (Entry entry : ENTRIES) {
            if (entry.text) {
                // A text key is exported only once its register has been read.
                if (state.registers.containsKey(entry.register)) {
                    line(out, entry.key, state.text(entry.register));
                }
                continue;
            }
            Integer value = entry.field(state);
            // field returns null for an unread register, so that key is left out rather than
            // written as 0.
            if (value != null) line(out, entry.key, Integer.toString(value));
        }
        return out.toString();
    }

    /** Ключи, регистры которых ещё не прочитаны. */
    public static List<String> missing(JbdState state) {
        List<String> keys = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            // Both halves of a pair share one register, so both keys are listed until it is read.
            if (!state.registers.containsKey(entry.register)) keys.add(entry.key);
        }
        return keys;
    }

    private static void line(StringBuilder out, String key, String value) {
        out.append(key);
        // Pads keys with spaces to column 25: "HardCellUnderVoltage" (20 characters) gets 5
        // spaces.
        for (int pad = key.length(); pad < 25; pad++) out.append(' ');
        out.append(value).append('\n');
    }

    /** Разобранный файл: незнакомые ключи собираются отдельным списком. */
    public static final class Parsed {
        public final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        public final List<String> unknown = new ArrayList<>();

        public String fileCode() { return values.get("FileCode"); }
    }

    public static Parsed parse(String text) {
        Parsed out = new Parsed();
        // Accepts CRLF, CR or LF endings and skips blank lines. The first whitespace-delimited
        // token is the key and the trimmed rest is the value, so text values may contain spaces; a
        // bare key gets "".
        for (String raw : text.split("\\r\\n|\\r|\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+", 2);
            String key = parts[0];
            String value = parts.length > 1 ? parts[1].trim() : "";
            // FileCode is kept verbatim and not checked here; callers can compare fileCode() with
            // FILE_CODE.
            if (key.equals("FileCode")) {
                out.values.put(key, value);
                continue;
            }
            Entry entry = entry(key);
            if (entry == null) {
                out.unknown.add(key);
            } else {
                // Stored under the canonical spelling, so case variants collapse into one key and
                // a later line overwrites an earlier value.
                out.values.put(entry.key, value);
            }
        }
        return out;
    }

    /**
     * Патчи записи из разобранного файла. Идентификационные и неподтверждённые ключи
     * без разрешения не пишутся, а попадают в skipped.
     */
    public static List<JbdDriver.Patch> patches(Parsed parsed,
                                                boolean identity,
                                                boolean inferred,
                                                List<String> skipped) {
        List<JbdDriver.Patch> patches = new ArrayList<>();
        for (Map.Entry<String, String> entry : parsed.values.entrySet()) {
            Entry found = entry(entry.getKey());
            if (found == null) continue;
            // && binds tighter than ||: the key is skipped if it is identity without identity
            // permission, or inferred without inferred permission. skipped belongs to the caller
            // and is only appended to.
            if (found.identity && !identity || found.inferred && !inferred) {
                skipped.add(found.key);
                continue;
            }
            if (found.text) {
                patches.add(JbdDriver.Patch.text(found.register,
                        JbdProtocol.lengthPrefixed(entry.getValue()), found.key));
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(entry.getValue().trim());
            } catch (NumberFormatException ignored) {
                // One non-numeric value aborts the whole call, and the patches built so far are
                // dropped.
                throw new IllegalArgumentException(found.key + ": не число «" + entry.getValue() + "»");
            }
            // The largest field value: 0xFFFF for whole-register keys, 0xFF for byte halves.
            int capacity = found.mask >>> found.shift();
            // Negative values within short range become two's complement for whole-register keys
            // only: -1 becomes 65535 and -32768 becomes 32768. A byte field given -1 fails the
            // range check below.
            if (found.mask == 0xFFFF && value < 0 && value >= Short.MIN_VALUE) {
                value &= 0xFFFF;
            }
            // Examples: 300 for a byte field or 70000 for a word throws.
            if (value < 0 || value > capacity) {
                throw new IllegalArgumentException(found.key + ": " + value
                        + " не помещается в регистр (0…" + capacity + ")");
            }
            patches.add(JbdDriver.Patch.field(found.register, found.mask, value, found.key));
        }
        return patches;
    }
}
