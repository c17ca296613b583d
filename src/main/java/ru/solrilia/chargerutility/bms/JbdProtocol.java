/*
 * Builds JBD BMS request frames with a 16-bit checksum, and provides encoders and decoders for
 * big-endian 16-bit values, length-prefixed ASCII, six-character passwords and a separate rename
 * packet. Incoming BLE chunks go to Assembler.push, which buffers them, cuts out complete frames
 * as Frame objects and keeps any unfinished tail for the next call. status turns a frame's status
 * byte into a user message. The static helpers hold no state; each Assembler keeps its own buffer
 * and corrupt counter between calls.
 */
package ru.solrilia.chargerutility.bms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Протокол JBD / Smart BMS.
 *
 * Кадр: DD &lt;код&gt; &lt;регистр&gt; &lt;длина&gt; [данные] &lt;crc-hi&gt; &lt;crc-lo&gt; 77
 * CRC = 0x10000 − (сумма байт от регистра до конца данных).
 *
 * Коды: R=0xA5 чтение, W=0x5A запись. Ответ: 0x00 принято, 0x80 неизвестно,
 * 0x81 операция отклонена, 0x82 CRC, 0x83 неверный пароль.
 */
public final class JbdProtocol {

    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY  = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE   = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * Frame delimiters and the two request codes that frame() places in byte 1.
     */
    public static final int START = 0xDD;
    public static final int END = 0x77;
    public static final int READ = 0xA5;
    public static final int WRITE_CMD = 0x5A;

    public static final int REG_FACTORY = 0x00;
    public static final int REG_FACTORY_EXIT = 0x01;
    public static final int REG_BASIC = 0x03;
    public static final int REG_CELLS = 0x04;
    public static final int REG_DEVICE = 0x05;
    public static final int REG_USE_PASSWORD = 0x06;
    public static final int REG_SET_PASSWORD = 0x07;
    public static final int REG_CLEAR_PASSWORD = 0x09;
    public static final int REG_CONTROL = 0x0A;
    /** Оставшаяся ёмкость. */
    public static final int REG_REMAINING = 0xE0;
    public static final int REG_MOS = 0xE1;
    /** Ток холостого хода, ток заряда и ток разряда. */
    public static final int REG_IDLE_CURRENT = 0xAD;
    public static final int REG_CHARGE_CURRENT = 0xAE;
    public static final int REG_DISCHARGE_CURRENT = 0xAF;
    /** Счётчики срабатываний защит. */
    public static final int REG_ERROR_COUNTS = 0xAA;
    /** Управление MOSFET на v1.1. */
    public static final int REG_MOS_V11 = 0xFB;

    /** Калибровка NTC‑датчиков. */
    public static final int REG_NTC_CAL = 0xD0;
    /** Калибровка напряжения ячеек. */
    public static final int REG_CELL_CAL = 0xB0;
    /** Режим теста балансировки. */
    public static final int REG_BALANCE_TEST = 0xE2;

    /**
     * Status values; in received frames byte 2 carries the status, Frame.ok() accepts only
     * STATUS_OK, and status() maps each value to a message.
     */
    public static final int STATUS_OK = 0x00;
    public static final int STATUS_UNKNOWN = 0x80;
    public static final int STATUS_OPERATION = 0x81;
    public static final int STATUS_CHECKSUM = 0x82;
    public static final int STATUS_PASSWORD = 0x83;

    public static final String CLEAR_PASSWORD = "J1B2D4";

    /** Вход в заводской режим: 0x56 0x78. */
    public static final byte[] FACTORY_ENTER = {0x56, 0x78};
    /** Выход с сохранением (0x28 0x28). */
    public static final byte[] FACTORY_EXIT_SAVE = {0x28, 0x28};
    /** Выход без сохранения (0x00 0x00). */
    public static final byte[] FACTORY_EXIT_PLAIN = {0x00, 0x00};

    /** Подтверждение переименования: FF AA 07 00 07. */
    public static final byte[] BLE_RENAME_ACK = {(byte) 0xFF, (byte) 0xAA, 0x07, 0x00, 0x07};

    private JbdProtocol() {
    }

    /** Кадр чтения регистра. */
    public static byte[] read(int reg) {
        // Empty data gives a seven-byte frame; for read(REG_BASIC) the checksum sums only 0x03 and
        // 0x00, so it is 0x10000 - 3 = 0xFFFD and the frame is DD A5 03 00 FF FD 77.
        return frame(READ, reg, new byte[0]);
    }

    /** Кадр записи регистра. */
    public static byte[] write(int reg, byte[] data) {
        return frame(WRITE_CMD, reg, data);
    }

    public static byte[] frame(int code, int reg, byte[] data) {
        // The data length must fit the single length byte at index 3.
        if (data.length > 255) {
            throw new IllegalArgumentException("Слишком длинные данные для кадра JBD");
        }
        // Seven fixed bytes: start, code, register, length, two checksum bytes and end.
        final byte[] out = new byte[7 + data.length];
        out[0] = (byte) START;
        out[1] = (byte) code;
        out[2] = (byte) reg;
        out[3] = (byte) data.length;
        System.arraycopy(data, 0, out, 4, data.length);
        // The checksum covers register, length and data, from index 2 up to the first checksum
        // byte, and is stored high byte first.
        final int crc = checksum(out, 2, 4 + data.length);
        out[4 + data.length] = (byte) (crc >> 8);
        out[5 + data.length] = (byte) crc;
        out[6 + data.length] = (byte) END;
        return out;
    }

    /** 0x10000 минус сумма байт [offset, endExclusive), по модулю 0x10000. */
    public static int checksum(byte[] out, int offset, int endExclusive) {
        // Masking adds each byte as 0..255 instead of a negative Java byte; the final mask keeps
        // the result in 0..0xFFFF, so a zero sum yields 0 rather than 0x10000.
        int sum = 0;
        for (int i = offset; i < endExclusive; i++) {
            sum += out[i] & 0xFF;
        }
        return (0x10000 - sum) & 0xFFFF;
    }

    public static byte[] u16(int value) {
        // Big-endian; bits above 16 are dropped, so 0x12345 encodes as 23 45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int u16(byte[] data, int offset) {
        // Reads two bytes high first as an unsigned 0..65535 value; offset + 1 must be inside the
        // array.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static int s16(byte[] data, int offset) {
        // The short cast reads the same bytes as signed: FF 38 gives 65336 from u16 but -200 here.
        return (short) u16(data, offset);
    }

    public static String hex(byte[] data) {
        final StringBuilder out = new StringBuilder();
        for (byte value : data) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // Each byte becomes two upper-case hex digits with Locale.ROOT, so output does not
            // vary with device locale; an empty array gives "".
            out.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return out.toString();
    }

    /** Строка ASCII с байтом длины впереди. */
    public static byte[] lengthPrefixed(String value) {
        // Non-ASCII characters are replaced during encoding, not rejected, so this method only
        // enforces the length limit.
        final byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        if (ascii.length > 255) {
            throw new IllegalArgumentException("Строка длиннее 255 байт");
        }
        final byte[] out = new byte[ascii.length + 1];
        out[0] = (byte) ascii.length;
        System.arraycopy(ascii, 0, out, 1, ascii.length);
        return out;
    }

    public static String lengthPrefixed(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // A first byte below 0x20 is taken as a length; a larger one is treated as text, so the
        // whole array decodes with no prefix.
        final int declared = data[0] & 0xFF;
        if (declared < 0x20) {
            // The declared length is clamped to the bytes present, so {05, 'A', 'B'} yields "AB".
            return ascii(data, 1, Math.min(declared, data.length - 1));
        }
        return ascii(data, 0, data.length);
    }

    static String ascii(byte[] data, int offset, int length) {
        int end = offset + length;
        // Trailing NUL and space bytes are trimmed so padded fields decode to their text; leading
        // ones are kept.
        while (end > offset && (data[end - 1] == 0 || data[end - 1] == 0x20)) {
            end--;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /** Цифры передаются значениями 0–9, остальные символы — кодами ASCII. */
    public static byte[] password(String value) {
        // Null is rejected along with any length other than six.
        if (value == null || value.length() != 6) {
            throw new IllegalArgumentException("Пароль JBD состоит ровно из 6 символов");
        }
        final byte[] out = new byte[6];
        for (int i = 0; i < out.length; i++) {
            final int code = value.charAt(i);
            if (code > 0x7F) {
                throw new IllegalArgumentException("Пароль JBD — только латиница и цифры");
            }
            // Digits become their numeric value and other characters keep their code, so "12ab34"
            // becomes 01 02 61 62 03 04.
            out[i] = (byte) (code >= '0' && code <= '9' ? code - '0' : code);
        }
        return out;
    }

    public static byte[] bleRename(String value) {
        final byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        // The regex accepts only printable ASCII, so any character the encoder would replace is
        // rejected; the encoded name must be 1 to 15 bytes.
        if (ascii.length == 0 || ascii.length > 15 || !value.matches("[\\x20-\\x7e]+")) {
            throw new IllegalArgumentException("Имя Bluetooth: 1–15 латинских символов");
        }
        // Layout is FF AA 07, name length, name bytes and one sum byte; this is not a DD...77
        // frame.
        final byte[] out = new byte[5 + ascii.length];
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xAA;
        out[2] = 0x07;
        out[3] = (byte) ascii.length;
        System.arraycopy(ascii, 0, out, 4, ascii.length);
        int sum = 0;
        // The sum runs from index 2 through the last name byte and keeps only the low 8 bits. For
        // "AB" it is 07+02+41+42 = 0x8C. BLE_RENAME_ACK fits the same scheme with length 0.
        for (int i = 2; i < out.length - 1; i++) {
            sum += out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) sum;
        return out;
    }

    public static String status(int status) {
        switch (status) {
            case STATUS_OK:
                return "Принято";
            case STATUS_UNKNOWN:
                return "BMS не поддерживает эту команду или регистр (0x80)";
            case STATUS_OPERATION:
                return "BMS отклонила операцию: нет заводского режима или пароль не совпал (0x81)";
            case STATUS_CHECKSUM:
                return "BMS сообщила об ошибке контрольной суммы (0x82)";
            case STATUS_PASSWORD:
                return "Неверный пароль BMS (0x83)";
            default:
                // Unlisted codes are shown in hex, so 0x84 prints as "BMS вернула код ошибки
                // 0x84".
                return String.format(Locale.ROOT, "BMS вернула код ошибки 0x%02X", status);
        }
    }

    /**
     * A received frame as split by Assembler.push: byte 1 goes to register, byte 2 to status, and
     * the body to data.
     */
    public static final class Frame {

        public final int register;
        public final int status;
        public final byte[] data;
        /**
         * candidate requires a matching checksum for any frame with a body, so this is false only
         * for a zero-length frame accepted despite a checksum mismatch.
         */
        public final boolean checksumOk;

        Frame(int register, int status, byte[] data, boolean checksumOk) {
            this.register = register;
            this.status = status;
            this.data = data;
            this.checksumOk = checksumOk;
        }

        public boolean ok() {
            return status == STATUS_OK && checksumOk;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "reg 0x%02X status 0x%02X len %d%s",
                    register, status, data.length, checksumOk ? "" : " bad checksum");
        }
    }

    /** Собирает кадры из фрагментированных BLE-нотификаций. Не потокобезопасен. */
    public static final class Assembler {

        /** Счётчик отброшенных битых или ложных заголовков кадров. */
        public int corrupt;

        /**
         * Holds received bytes not yet consumed as frames, carried over between push calls.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public void reset() {
            // Clears only the buffered bytes; the corrupt count keeps its value.
            pending.reset();
        }

        public int pending() {
            return pending.size();
        }

        /**
         * Appends the chunk, or just rescans the buffer when chunk is null, then decodes from the
         * start of the whole buffer. Frames are returned in arrival order, and unconsumed bytes
         * stay for the next call.
         */
        public List<Frame> push(byte[] chunk) {
            if (chunk != null) {
                pending.write(chunk, 0, chunk.length);
            }
            final byte[] data = pending.toByteArray();
            final List<Frame> out = new ArrayList<>();
            int offset = 0;
            while (offset < data.length) {
                // Bytes before a start marker are dropped without counting as corrupt.
                if ((data[offset] & 0xFF) != START) {
                    offset++;
                    continue;
                }
                // complete=true lets a zero-length frame with a bad checksum through, so it is
                // returned with checksumOk false instead of being skipped.
                final int length = candidate(data, offset, true);
                if (length > 0) {
                    final int bodyLength = data[offset + 3] & 0xFF;
                    final byte[] body = Arrays.copyOfRange(data,
                            offset + 4,
                            offset + 4 + bodyLength);
                    // The checksum is recomputed only to record the result in the Frame.
                    final boolean crcOk = JbdProtocol.checksum(data,
                            offset + 2,
                            offset + 4 + bodyLength)
                            == u16(data, offset + 4 + bodyLength);
                    out.add(new Frame(data[offset + 1] & 0xFF,
                            data[offset + 2] & 0xFF,
                            body,
                            crcOk));
                    offset += length;
                    continue;
                }
                // Reached only when candidate returned 0, meaning the header or body is still
                // short.
                if (length >= 0) {
                    // кадр ещё не дочитан: если дальше уже есть целый кадр,
                    // эта голова ложная; иначе ждём остальные байты
                    int next = -1;
                    for (int scan = offset + 1; scan < data.length; scan++) {
                        // The look-ahead uses complete=false, so only a later frame with a
                        // matching checksum and end marker proves this header false. A stray DD
                        // followed by a whole valid frame is skipped this way.
                        if ((data[scan] & 0xFF) == START && candidate(data, scan, false) > 0) {
                            next = scan;
                            break;
                        }
                    }
                    if (next < 0) {
                        // Nothing proves the header false, so scanning stops and the buffer keeps
                        // bytes from this header onward for the next chunk to complete.
                        break;
                    }
                    corrupt++;
                    offset = next;
                    continue;
                }
                if (length < 0) {
                    // структурно битый кадр — пропускаем байт начала
                    corrupt++;
                }
                // Advancing by one byte lets a start byte inside a broken frame be tried as a new
                // header.
                offset++;
            }
            // Keeps only the tail from offset; if the scan consumed everything, the buffer ends up
            // empty.
            pending.reset();
            pending.write(data, offset, data.length - offset);
            return out;
        }

        /**
         * 0 = нужно ещё байт, &gt; 0 = полный кадр этой длины,
         * &lt; 0 = битый кадр (нет `0x77` в конце или не сходится CRC).
         */
        private static int candidate(byte[] data, int offset, boolean complete) {
            // Fewer than four bytes means the length byte has not arrived yet.
            if (data.length - offset < 4) {
                return 0;
            }
            final int bodyLength = data[offset + 3] & 0xFF;
            // Total frame size is body + 7, so a length byte of 0x1B means 34 bytes.
            final int length = bodyLength + 7;
            if (data.length - offset < length) {
                return 0;
            }
            // The end marker is checked before the checksum, so a frame with a wrong length byte
            // is reported broken once enough bytes have arrived.
            if ((data[offset + length - 1] & 0xFF) != END) {
                return -1;
            }
            // при complete кадр без данных принимается и с неверным CRC
            final boolean crcOk = JbdProtocol.checksum(data,
                    offset + 2,
                    offset + 4 + bodyLength)
                    == u16(data, offset + 4 + bodyLength);
            if (crcOk || (complete && bodyLength == 0)) {
                return length;
            }
            return -1;
        }
    }
}
