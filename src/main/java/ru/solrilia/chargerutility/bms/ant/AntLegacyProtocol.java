/*
 * Builds the six-byte request frames of the older streaming ANT protocol and decodes its 140-byte
 * telemetry frames into AntTelemetry. Every write uses one layout: two 0xA5 bytes, the command, a
 * big-endian 16-bit value and a one-byte additive checksum. decode checks length, header, checksum
 * and cell count before reading any field. Decoder reassembles frames from arbitrary chunks and
 * resynchronises on the header after garbage or a rejected frame.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Старый потоковый протокол ANT: фиксированный запрос и пакет 140 байт. */
public final class AntLegacyProtocol {
    public static final int FRAME_LENGTH = 140;
    private static final int[] HEADER = {0xAA, 0x55, 0xAA, 0xFF};

    private AntLegacyProtocol() {
    }

    public static byte[] poll() {
        return new byte[]{(byte) 0xDB, (byte) 0xDB, 0, 0, 0, 0};
    }

    /**
     * A null or empty password yields an empty list, so no frames are sent. Otherwise the
     * characters, each at most 127, are packed in pairs into four writes to commands 0xF1 through
     * 0xF4. For "12345678" the first value is 0x3132.
     */
    public static List<byte[]> authenticate(String password) {
        List<byte[]> out = new ArrayList<>();
        if (password == null || password.isEmpty()) {
            return out;
        }
        if (password.length() != 8) {
            throw new IllegalArgumentException("Пароль ANT должен содержать 8 символов");
        }
        for (int i = 0; i < password.length(); i++) {
            if (password.charAt(i) > 127) {
                throw new IllegalArgumentException("Пароль ANT должен содержать только латиницу и цифры");
            }
        }
        for (int i = 0; i < 4; i++) {
            out.add(write(0xF1 + i, (password.charAt(i * 2) << 8) | password.charAt(i * 2 + 1)));
        }
        return out;
    }

    public static byte[] charge(boolean enabled) {
        return write(0xFA, enabled ? 1 : 0);
    }

    public static byte[] discharge(boolean enabled) {
        return write(0xF9, enabled ? 1 : 0);
    }

    public static byte[] apply() {
        return write(0xFF, 0);
    }

    /**
     * The checksum is the low byte of cmd + hi + lo, so charge(true) gives A5 A5 FA 00 01 FB.
     */
    private static byte[] write(int cmd, int value) {
        int hi = (value >>> 8) & 0xFF;
        int lo = value & 0xFF;
        return new byte[]{(byte) 0xA5, (byte) 0xA5, (byte) cmd,
                (byte) hi, (byte) lo, (byte) (cmd + hi + lo)};
    }

    public static AntTelemetry decode(byte[] b) {
        if (b == null || b.length != FRAME_LENGTH) throw new IllegalArgumentException("Неполный пакет ANT");
        for (int i = 0; i < HEADER.length; i++) if (u8(b, i) != HEADER[i]) throw new IllegalArgumentException("Неверный заголовок ANT");
        int sum = 0;
        // The sum of bytes 4 to 137 is compared, truncated to 16 bits, with the big-endian word at
        // offset 138.
        for (int i = 4; i < 138; i++) sum += u8(b, i);
        if ((sum & 0xFFFF) != u16(b, 138)) throw new IllegalArgumentException("Ошибка контрольной суммы ANT");
        int cells = u8(b, 123);
        // The cell count bounds the voltage loop. With 32 cells the words at offsets 6 through 68
        // are read, ending just before the current at 70.
        if (cells < 1 || cells > 32) throw new IllegalArgumentException("Неверное число ячеек ANT");
        AntTelemetry t = new AntTelemetry();
        t.voltage = u16(b, 4) / 10.0;
        // Casting the unsigned 32-bit value to int makes it signed. For example, 0xFFFFFFF6 gives
        // rawCurrent -1.0 and current 1.0.
        t.rawCurrent = (int) u32(b, 70) / 10.0;
        t.current = -t.rawCurrent;
        int soc = u8(b, 74);
        // SoC values above 100 become null. Capacities also use 0xFFFFFFFF as unknown and are
        // otherwise divided by one million.
        t.soc = soc <= 100 ? soc : null;
        t.nominalAh = u32(b, 75) == 0xFFFFFFFFL ? null : u32(b, 75) / 1_000_000.0;
        t.remainingAh = u32(b, 79) == 0xFFFFFFFFL ? null : u32(b, 79) / 1_000_000.0;
        t.cellsMv = new int[cells];
        for (int i = 0; i < cells; i++) t.cellsMv[i] = u16(b, 6 + i * 2);
        t.temperatures = new Double[6];
        // Each temperature word is read as signed 16-bit, so 0xFFFB becomes -5.0.
        for (int i = 0; i < 4; i++) t.temperatures[i] = (double) (short) u16(b, 95 + i * 2);
        t.temperatures[4] = (double) (short) u16(b, 91);
        t.temperatures[5] = (double) (short) u16(b, 93);
        int charge = u8(b, 103), discharge = u8(b, 104);
        t.rawChargeState = charge; t.rawDischargeState = discharge;
        t.chargeEnabled = charge == 1; t.dischargeEnabled = discharge == 1;
        t.device = "ANT BMS (старый протокол)";
        t.protectionsKnown = false;
        addMosReason(t, true, charge);
        addMosReason(t, false, discharge);
        return t;
    }

    private static void addMosReason(AntTelemetry t, boolean charge, int state) {
        if (state == 0 || state == 1) return;
        String prefix = charge ? "Заряд: " : "Разряд: ";
        String[] charging = {"", "", "перенапряжение ячейки", "превышение тока", "батарея заряжена",
                "перенапряжение батареи", "перегрев батареи", "перегрев MOSFET", "ошибка измерения тока",
                "обрыв измерительного провода", "перегрев платы", "состояние 11", "ошибка включения",
                "ошибка MOSFET разряда", "ожидание", "отключен вручную", "перенапряжение ячейки, уровень 2",
                "низкая температура", "большой разброс напряжений", "состояние 19", "ошибка самопроверки"};
        String[] discharging = {"", "", "низкое напряжение ячейки", "превышение тока", "превышение тока, уровень 2",
                "низкое напряжение батареи", "перегрев батареи", "перегрев MOSFET", "ошибка измерения тока",
                "обрыв измерительного провода", "перегрев платы", "включен заряд", "короткое замыкание",
                "ошибка MOSFET разряда", "ошибка предварительного заряда", "отключен вручную",
                "низкое напряжение ячейки, уровень 2", "низкая температура", "большой разброс напряжений",
                "ошибка самопроверки"};
        String[] labels = charge ? charging : discharging;
        // A code beyond the end of its table gets a generic label containing the number.
        String value = prefix + (state < labels.length ? labels[state] : "состояние " + state);
        // Code 15, charge codes 4 and 14, and discharge code 11 count as warnings; every other
        // code counts as a protection.
        if (state == 15 || (charge && (state == 4 || state == 14)) || (!charge && state == 11)) {
            t.warnings.add(value);
        } else {
            t.protections.add(value);
        }
    }

    private static int u8(byte[] b, int i) { return b[i] & 0xFF; }
    private static int u16(byte[] b, int i) { return (u8(b, i) << 8) | u8(b, i + 1); }
    private static long u32(byte[] b, int i) { return ((long) u16(b, i) << 16) | u16(b, i + 2); }

    /** Потоковый декодер: собирает пакеты по 140 байт из произвольных фрагментов. */
    public static final class Decoder {
        /**
         * After each byte the buffer is empty or starts with a full or partial header.
         */
        private final byte[] pending = new byte[FRAME_LENGTH];
        private int length;
        public int corrupt;

        /**
         * A decoded frame empties the buffer. A rejected frame only loses its first byte, so a
         * header hidden inside it is found again. Length therefore never exceeds 140.
         */
        public synchronized List<AntTelemetry> feed(byte[] data) {
            List<AntTelemetry> out = new ArrayList<>();
            if (data == null) return out;
            for (byte value : data) {
                pending[length++] = value;
                alignHeader();
                if (length == FRAME_LENGTH) {
                    try {
                        out.add(decode(Arrays.copyOf(pending, length)));
                        length = 0;
                    } catch (IllegalArgumentException e) {
                        corrupt++;
                        discardFirst();
                        alignHeader();
                    }
                }
            }
            return out;
        }

        /**
         * Also clears the count of rejected frames.
         */
        public synchronized void reset() {
            length = 0;
            corrupt = 0;
        }

        public synchronized int bufferedBytes() {
            return length;
        }

        private void alignHeader() {
            while (length > 0) {
                // Only the bytes present are compared, so a partial header such as AA 55 is kept.
                // A buffer holding 00 AA drops 00 and keeps AA.
                int checked = Math.min(length, HEADER.length);
                boolean match = true;
                for (int index = 0; index < checked; index++) {
                    if (u8(pending, index) != HEADER[index]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return;
                }
                discardFirst();
            }
        }

        private void discardFirst() {
            // Both callers invoke this only when length is above zero.
            System.arraycopy(pending, 1, pending, 0, --length);
        }
    }
}
