/*
 * Builds and parses the framed binary protocol this BMS speaks over a byte stream. Every request
 * builder ends in packet, which writes a start byte 0x7E, the address, the function, a
 * little-endian register, a length byte and the payload, then a CRC-16 and the tail 0xAA 0x55.
 * Decoder does the reverse: it keeps unconsumed bytes across feed calls, splits them into Frame
 * objects and holds back any unfinished frame for the next chunk. telemetry turns a status Frame
 * into AntTelemetry, and the two challenge parsers turn identity replies into Challenge values,
 * all reading fields through the little-endian helpers at the end.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AntProtocol {
    private AntProtocol() { }

    /**
     * Address used by the overloads that take no address argument.
     */
    public static final int DEFAULT_ADDRESS = 0xA1;

    /**
     * Indexed by bit number of the 64-bit protection mask in telemetry bytes 4..11; bits past the
     * end of the array get a generic label from protection.
     */
    private static final String[] PROTECTIONS = {
        "Не выбран тип ячеек", "Перенапряжение ячейки", "Перенапряжение ячейки, уровень 2",
        "Перенапряжение батареи", "Низкое напряжение ячейки", "Низкое напряжение ячейки, уровень 2",
        "Низкое напряжение батареи", "Большая разница ячеек", "Перегрев при заряде", "Перегрев при разряде",
        "Перегрев MOS", "Низкая температура заряда", "Низкая температура разряда", "Превышен ток заряда",
        "Превышен ток разряда", "Превышен ток разряда, уровень 2", "Короткое замыкание",
        "Разряд отключен, вход 1", "Разряд отключен, вход 2", "Разряд отключен, вход 3", "Разряд отключен, вход 4",
        "Заряд отключен, вход 1", "Заряд отключен, вход 2", "Заряд отключен, вход 3", "Заряд отключен, вход 4",
        "Обрыв балансировочного провода", "Ошибка измерения тока", "Ошибка разрядного MOS",
        "Ошибка зарядного MOS", "Ошибка внутренней связи", "Ошибка предзаряда", "Инициализация BMS",
        "Самопроверка 1", "Самопроверка 2", "Контроль связи с зарядником", "Нет GPS", "Защита от искры",
        "Самопроверка 3", "Требуется обновление прошивки", "Реле предзаряда выключено",
        "Залипание реле", "Предохранитель разряда", "Предохранитель заряда", "Нет связи с модулем",
        "Истек срок работы", "Ошибка MOS предразряда", "Ошибка MOS предзаряда",
        "Блокировка нагрузки", "Режим приемника"
    };

    /**
     * Indexed by bit number of the mask in telemetry bytes 12..19, shared by warnings and
     * statuses; bits past the end get a generic label from warning.
     */
    private static final String[] WARNINGS = {
        "Высокое напряжение ячейки", "Высокое напряжение батареи", "Низкое напряжение ячейки",
        "Низкое напряжение батареи", "Разница напряжений ячеек", "Высокая температура заряда",
        "Высокая температура разряда", "Низкая температура заряда", "Низкая температура разряда",
        "Высокая температура MOS", "Высокий ток заряда", "Высокий ток разряда",
        "Низкий заряд, уровень 1", "Низкий заряд, уровень 2", "Ошибка проверки напряжения ячеек",
        "Ошибка проверки напряжения батареи", "Ошибка предзаряда", "Батарея заряжена",
        "Зарядка", "Разряд", "Зарядник CAN", "Зарядник RS485", "Обнаружен ток зарядки",
        "Зарядный MOS включен", "Разрядный MOS включен", "Балансировка", "Ожидание",
        "Предел балансировки", "Разница для балансировки", "Автобалансировка",
        "Перегрев балансировки", "Защита по напряжению", "Защита по температуре",
        "Системная ошибка"
    };

    /**
     * One function/register/payload unit as produced by Decoder or passed to the parsers; the
     * constructor copies the payload, so later changes to the caller's array do not reach it.
     */
    public static final class Frame {
        public final int address;
        public final int function;
        public final int register;
        public final byte[] payload;

        public Frame(int address, int function, int register, byte[] payload) {
            this.address = address;
            this.function = function;
            this.register = register;
            this.payload = payload.clone();
        }
    }

    /**
     * Only parseChallenge and fallbackChallenge build this; source records which reply shape
     * produced it, and the constructor copies all three arrays.
     */
    public static final class Challenge {
        public final byte[] raw;
        public final byte[] randomBytes;
        public final byte[] passwordTypeBytes;
        public final String boardId;
        public final String uniqueCode;
        public final String source;

        private Challenge(byte[] raw, byte[] randomBytes, byte[] passwordTypeBytes,
                          String boardId, String uniqueCode, String source) {
            this.raw = raw.clone();
            this.randomBytes = randomBytes.clone();
            this.passwordTypeBytes = passwordTypeBytes.clone();
            this.boardId = boardId;
            this.uniqueCode = uniqueCode;
            this.source = source;
        }
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001 and initial value 0xFFFF, bits taken least
     * significant first; zero length returns 0xFFFF, and the result always fits in 16 bits.
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                int low = crc & 1;
                crc >>>= 1;
                if (low != 0) crc ^= 0xA001;
            }
        }
        return crc & 0xFFFF;
    }

    public static byte[] status(boolean on) {
        return status(DEFAULT_ADDRESS, on);
    }

    public static byte[] status(int address, boolean on) {
        // The on/off choice travels in the length byte (0xF5 or 0xBE) with an empty payload, so
        // the frame is exactly 10 bytes.
        return packet(address, 0x01, 0, on ? 0xF5 : 0xBE, new byte[0]);
    }

    public static byte[] readSettings(int register, int length) {
        return readSettings(DEFAULT_ADDRESS, register, length);
    }

    public static byte[] readSettings(int address, int register, int length) {
        // Here length is the number of bytes asked for, not the size of a payload; the request
        // itself carries none.
        return packet(address, 0x02, register, length, new byte[0]);
    }

    public static byte[] readInfo(int address, int register, int length) {
        return packet(address, 0x04, register, length, new byte[0]);
    }

    public static byte[] readCounters(int address) {
        return packet(address, 0x05, 0, 0x28, new byte[0]);
    }

    /**
     * AntCommand supplies the function, the register for this value, the declared length and the
     * payload; packet writes declared length and payload independently, so they need not match.
     */
    public static byte[] command(int address, AntCommand command, String value) {
        return packet(address, command.function, command.registerFor(value), command.declaredLength,
            command.encodePayload(value));
    }

    public static byte[] challenge(int address, boolean extendedLength) {
        // The two lengths here are the only payload sizes parseChallenge accepts for register
        // 0x1200.
        return readInfo(address, 0x1200, extendedLength ? 0x14 : 0x12);
    }

    public static byte[] authorizationCode(int address, String value) {
        // Function 0x23 write of a fixed 12-byte field; quickAuthorizationCode below uses the same
        // shape with 16 bytes at 0x182.
        return packet(address, 0x23, 0x176, 12, AntSetting.encodeByteList(value, 12));
    }

    public static byte[] quickAuthorizationCode(int address, String value) {
        return packet(address, 0x23, 0x182, 16, AntSetting.encodeByteList(value, 16));
    }

    public static byte[] writeSetting(AntSetting setting, String value) {
        return writeSetting(DEFAULT_ADDRESS, setting, value);
    }

    public static byte[] writeSetting(int address, AntSetting setting, String value) {
        byte[] payload = setting.encode(value);
        // The length byte is the real encoded size, so a payload over 255 bytes makes packet
        // throw.
        return packet(address, 0x22, setting.register, payload.length, payload);
    }

    public static byte[] mos(boolean charge, boolean discharge) {
        return mos(DEFAULT_ADDRESS, charge, discharge);
    }

    /**
     * Both enabled sends 0x06, charge only 0x04, discharge only 0x03, neither 0x01; the code goes
     * out as a control register with no payload.
     */
    public static byte[] mos(int address, boolean charge, boolean discharge) {
        final int code;
        if (charge && discharge) code = 0x06;
        else if (charge) code = 0x04;
        else if (discharge) code = 0x03;
        else code = 0x01;
        return control(address, code);
    }

    public static byte[] save() {
        return control(DEFAULT_ADDRESS, 0x07);
    }

    public static byte[] control(int address, int register) {
        // Function 0x51 carries its whole meaning in the register field, with length 0 and no
        // payload.
        return packet(address, 0x51, register, 0, new byte[0]);
    }

    public static byte[] authenticate(int address, int level, String password) {
        // The level is checked before encoding; a null password throws NullPointerException from
        // getBytes here, and multi-byte UTF-8 characters count several bytes toward the limit.
        if (level < 1 || level > 5) throw new IllegalArgumentException("Уровень доступа ANT: от 1 до 5");
        return authenticate(address, level, password.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] authenticate(int address, int level, byte[] passwordBytes) {
        // Indexed directly by level; index 0 is never used because level is limited to 1..5 below.
        int[] registers = {0x0000, 0x014A, 0x0152, 0x015A, 0x0162, 0x016A};
        if (level < 1 || level > 5) throw new IllegalArgumentException("Уровень доступа ANT: от 1 до 5");
        if (passwordBytes == null) throw new IllegalArgumentException("Пароль не задан");
        // Level 5 takes 12 bytes, others 8; copyOf pads with zeros, so "1234" at level 2 becomes
        // 31 32 33 34 00 00 00 00 written to 0x0152.
        int maxLength = level == 5 ? 12 : 8;
        if (passwordBytes.length > maxLength) {
            throw new IllegalArgumentException("Пароль длиннее " + maxLength + " байт");
        }
        return packet(address, 0x23, registers[level], maxLength,
            Arrays.copyOf(passwordBytes, maxLength));
    }

    public static byte[] response(int address, int function, int register, byte[] payload) {
        // Builds a reply with the same framing, the length byte taken from the payload size.
        return packet(address, function, register, payload.length, payload);
    }

    public static Challenge parseChallenge(Frame frame) {
        if (frame == null || frame.function != 0x14 || frame.register != 0x1200 || (
            frame.payload.length != 0x12 && frame.payload.length != 0x14)
        ) {
            throw new IllegalArgumentException("Неполный ответ ANT с кодом запроса");
        }
        byte[] payload = frame.payload;
        // Bytes 2..17 are the 16-byte identity; bytes 0..1 become randomBytes, and bytes from 0x12
        // on (none for an 18-byte payload, two for 20) become passwordTypeBytes. boardId and
        // uniqueCode get the same text, and source reads e.g. "14/1200/18" because the length is
        // printed in decimal.
        byte[] secret = Arrays.copyOfRange(payload, 0x02, 0x12);
        String board = identityText(secret);
        return new Challenge(payload, Arrays.copyOfRange(payload, 0, 2),
            Arrays.copyOfRange(payload, 0x12, payload.length),
            board, board, "14/1200/" + payload.length);
    }

    public static Challenge fallbackChallenge(Frame tail, Frame header) {
        // Both replies must come from the same address: a 12-byte reply at register 0x0000 and a
        // 16-byte reply at 0x028C.
        if (tail == null || header == null ||
            tail.address != header.address || tail.function != 0x14 || tail.register != 0x0000 ||
            tail.payload.length != 0x0C || header.function != 0x12 || header.register != 0x028C ||
            header.payload.length != 0x10) {
            throw new IllegalArgumentException("Неполные идентификаторы ANT для кода запроса");
        }
        // raw is 28 bytes, the tail reply at 0..11 and the header reply at 12..27; boardId is the
        // decimal rendering of the tail and uniqueCode the text of the header, with no random or
        // password-type bytes.
        byte[] payload = Arrays.copyOf(tail.payload, 0x1C);
        System.arraycopy(header.payload, 0, payload, 0x0C, 0x10);
        return new Challenge(payload, new byte[0], new byte[0],
            AntSetting.decimalBytes(tail.payload), identityText(header.payload),
            "14/0000/12 + 12/028c/16");
    }

    /**
     * Returns ASCII text only when every byte is printable (0x20..0x7E); one byte outside that
     * range switches the whole array to AntSetting's decimal rendering.
     */
    private static String identityText(byte[] data) {
        for (byte value : data) {
            int b = value & 0xFF;
            if (b < 0x20 || b > 0x7E) return AntSetting.decimalBytes(data);
        }
        return new String(data, StandardCharsets.US_ASCII);
    }

    private static byte[] packet(int address, int function, int register, int length, byte[] data) {
        // Each field must fit its wire width; data's length is not compared with length.
        if (address < 0 || address > 0xFF || function < 0 || function > 0xFF ||
            register < 0 || register > 0xFFFF || length < 0 || length > 0xFF) {
            throw new IllegalArgumentException("Поле пакета ANT вне диапазона");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        out.write(address);
        out.write(function);
        out.write(register & 0xFF);
        // The register goes out low byte first.
        out.write(register >>> 8);
        out.write(length);
        out.write(data, 0, data.length);
        byte[] bytes = out.toByteArray();
        // The CRC covers everything after the 0x7E start byte and is appended low byte first;
        // status(true) at 0xA1 gives 7E A1 01 00 00 F5, two CRC bytes, AA 55, which is the 10-byte
        // minimum Decoder waits for.
        int crc = crc16(bytes, 1, bytes.length - 1);
        out.write(crc & 0xFF);
        out.write(crc >>> 8);
        out.write(0xAA);
        out.write(0x55);
        return out.toByteArray();
    }

    /**
     * pending holds bytes not yet consumed between feed calls; invalidFrames counts dropped
     * packets and overflows and is not reset by clear.
     */
    public static final class Decoder {
        private byte[] pending = new byte[0];
        public int invalidFrames;

        public void clear() {
            pending = new byte[0];
        }

        public List<Frame> feed(byte[] newBytes) {
            // Null or empty input returns at once and leaves pending untouched.
            if (newBytes == null || newBytes.length == 0) return Collections.emptyList();
            // If the carried-over bytes plus this chunk exceed 8192, the old bytes are dropped and
            // counted as one invalid frame, but the new chunk is still parsed.
            if (pending.length + newBytes.length > 8192) {
                pending = new byte[0];
                invalidFrames++;
            }

            byte[] buffer = Arrays.copyOf(pending, pending.length + newBytes.length);
            System.arraycopy(newBytes, 0, buffer, pending.length, newBytes.length);
            List<Frame> frames = new ArrayList<>();
            int offset = 0;
            // Bytes before a 0x7E are skipped; fewer than 10 bytes from a start byte cannot hold a
            // frame, so parsing stops and they stay pending.
            while (offset < buffer.length) {
                if (u8(buffer, offset) != 0x7E) {
                    offset++;
                    continue;
                }
                if (buffer.length - offset < 10) break;

                // The address is read once per packet and given to every chained frame in it.
                int address = u8(buffer, offset + 1);
                int cursor = offset + 2;
                List<Frame> candidates = new ArrayList<>();
                boolean first = true;
                boolean complete = false;
                boolean completeButCorrupt = false;
                boolean needMoreData = false;

                // Each segment is function, register (two bytes), length, body and two CRC bytes,
                // which makes at least 6 bytes.
                while (cursor < buffer.length) {
                    if (buffer.length - cursor < 6) {
                        needMoreData = true;
                        break;
                    }
                    // cursor points at the function byte, so the length sits three bytes later.
                    int length = u8(buffer, cursor + 3);
                    int bodyStart = cursor + 4;
                    int bodyEnd = bodyStart + length;
                    // Besides body and CRC, two more bytes must be present to tell a tail from a
                    // following segment.
                    if (bodyEnd + 4 > buffer.length) {
                        needMoreData = true;
                        break;
                    }
                    // The first frame's CRC covers the address byte; chained frames start at their function byte.
                    int crcStart = first ? offset + 1 : cursor;
                    int crcLength = bodyEnd - crcStart;
                    if (crc16(buffer, crcStart, crcLength) != u16(buffer, bodyEnd)) {
                        completeButCorrupt = true;
                        break;
                    }
                    candidates.add(new Frame(address, u8(buffer, cursor), u16(buffer, cursor + 1),
                        Arrays.copyOfRange(buffer, bodyStart, bodyEnd)));
                    int end = bodyEnd + 2;
                    // A tail ends the packet, and cursor moves past it so the next packet is
                    // parsed from there.
                    if (u8(buffer, end) == 0xAA && u8(buffer, end + 1) == 0x55) {
                        cursor = end + 2;
                        complete = true;
                        break;
                    }
                    // Without a tail, another frame of the same packet follows directly.
                    if (u8(buffer, end) != 0x7E && end - offset <= 4096) {
                        first = false;
                        cursor = end;
                        continue;
                    }
                    completeButCorrupt = true;
                    break;
                }

                // Frames are published only when the packet reaches its tail; on corruption every
                // candidate is dropped, even ones with valid CRCs, and scanning resumes one byte
                // later.
                if (complete) {
                    frames.addAll(candidates);
                    offset = cursor;
                } else if (completeButCorrupt) {
                    invalidFrames++;
                    offset++;
                } else if (needMoreData) {
                    // An incomplete packet is abandoned only if a complete, CRC-valid single frame
                    // starts later in the buffer; otherwise the loop waits for more data.
                    int nextFrame = findCompleteFrame(buffer, offset + 1);
                    if (nextFrame >= 0) {
                        invalidFrames++;
                        offset = nextFrame;
                    } else break;
                } else break;
            }
            // Everything before offset is consumed; skipped noise is lost and an unfinished frame
            // is kept whole.
            pending = Arrays.copyOfRange(buffer, offset, buffer.length);
            return frames;
        }

        public List<Frame> accept(byte[] chunk) {
            return feed(chunk);
        }

        private static int findCompleteFrame(byte[] data, int from) {
            // Looks only for single-segment frames of total size 10 + length; with length 4 the
            // tail must sit at offset+12..13 and the CRC at offset+10..11, over the 9 bytes from
            // the address through the body.
            for (int offset = from; offset + 10 <= data.length; offset++) {
                if (u8(data, offset) != 0x7E) continue;
                int length = u8(data, offset + 5);
                int end = offset + 10 + length;
                if (end > data.length || u8(data, end - 2) != 0xAA || u8(data, end - 1) != 0x55) {
                    continue;
                }
                int crcStart = offset + 1;
                int crcLength = length + 5;
                int crcOffset = end - 4;
                if (crc16(data, crcStart, crcLength) == u16(data, crcOffset)) return offset;
            }
            return -1;
        }
    }

    public static AntTelemetry telemetry(Frame frame) {
        return telemetry(frame, true);
    }

    /**
     * Payload layout: byte 0 is the access level, bytes 2 and 3 count sensors and cells, and bytes
     * 4..11 and 12..19 are 64-bit flag masks. Cells start at 28, then the temperatures, then a
     * fixed 16-byte tail.
     */
    public static AntTelemetry telemetry(Frame frame, boolean avoidQuestionableFields) {
        // Only function 0x11 on register 0 is a status frame.
        if (frame.function != 0x11 || frame.register != 0) {
            throw new IllegalArgumentException("Это не пакет состояния ANT");
        }
        byte[] p = frame.payload;
        if (p.length < 28) throw new IllegalArgumentException("Неполный заголовок состояния ANT");

        int temperatureCount = u8(p, 2);
        int cellCount = u8(p, 3);
        int cellOffset = 24 + 4;
        // With 16 cells and 4 sensors, temperatures start at 60 and the tail at 68, so the payload
        // needs at least 84 bytes.
        int temperatureOffset = cellOffset + cellCount * 2;
        int tailOffset = temperatureOffset + temperatureCount * 2;
        int tailLength = 16;
        if (tailOffset + tailLength > p.length) {
            throw new IllegalArgumentException("Неполное состояние ANT: ячейки или температуры");
        }

        AntTelemetry data = new AntTelemetry();
        // The first status byte is the access level.
        data.accessLevel = u8(p, 0);
        data.cellsMv = new int[cellCount];
        // Only the low 13 bits are kept, so a cell reads at most 8191.
        for (int i = 0; i < cellCount; i++) data.cellsMv[i] = u16(p, cellOffset + i * 2) & 0x1FFF;

        // The last two entries come from the tail, after the counted sensors.
        data.temperatures = new Double[temperatureCount + 2];
        // Temperatures are signed 16-bit raw values with no scaling.
        for (int i = 0; i < temperatureCount; i++) data.temperatures[i] = (double) s16(p, temperatureOffset + i * 2);
        data.temperatures[temperatureCount] = (double) s16(p, tailOffset);
        data.temperatures[temperatureCount + 1] = (double) s16(p, tailOffset + 2);

        // Voltage is in hundredths, so 5280 reads as 52.80; current is in tenths and signed.
        data.voltage = u16(p, tailOffset + 4) / 100.0;
        data.rawCurrent = s16(p, tailOffset + 6) / 10.0;
        // The exposed current has the opposite sign of the raw register.
        data.current = data.rawCurrent != 0.0 ? -data.rawCurrent : 0.0;
        data.soc = u16(p, tailOffset + 8);
        data.rawDischargeState = u8(p, tailOffset + 12);
        data.rawChargeState = u8(p, tailOffset + 13);
        // Only the value 1 enables a MOS, so 0 and anything above 1 both read as disabled.
        data.dischargeEnabled = data.rawDischargeState == 1;
        data.chargeEnabled = data.rawChargeState == 1;
        // Only 1 counts as enabled; values above 1 are reported as warnings.
        if (data.rawChargeState > 1) {
            data.warnings.add("Состояние зарядного MOS: " + data.rawChargeState);
        }
        if (data.rawDischargeState > 1) {
            data.warnings.add("Состояние разрядного MOS: " + data.rawDischargeState);
        }

        data.protectionsKnown = true;
        // bit / 8 picks the byte and bit % 8 the bit, least significant first; bit 9 tests mask
        // 0x02 in byte 5 and adds PROTECTIONS[9].
        for (int bit = 0; bit < 64; bit++) {
            int mask = 1 << (bit % 8);
            if ((u8(p, 4 + bit / 8) & mask) != 0) data.protections.add(protection(bit));
            if ((u8(p, 12 + bit / 8) & mask) != 0) {
                // Bits up to 16 and a few selected ones are warnings; the rest are status flags.
                if (bit <= 16 || bit == 30 || bit == 31 || bit == 32 || bit == 33 || bit == 34
                    || bit == 43 || bit == 53) {
                    data.warnings.add(warning(bit));
                } else {
                    data.statuses.add(warning(bit));
                }
            }
        }

        // The two capacity fields exist only when the payload reaches 24 bytes past the tail; raw
        // values are divided by one million.
        if (tailOffset + 24 <= p.length) {
            data.nominalAh = u32(p, tailOffset + 16) / 1_000_000.0;
            data.remainingAh = u32(p, tailOffset + 20) / 1_000_000.0;
        }
        if (tailOffset + 40 <= p.length) {
            // Byte 15 of the tail chooses whether the balance register at tail+36 is read;
            // otherwise balanceBits keeps its default.
            int versionFlags = u8(p, tailOffset + 15);
            // For versions 1, 2 and 0x21 the balance register is skipped unless the check is disabled.
            if (!avoidQuestionableFields || (versionFlags != 1 && versionFlags != 2 && versionFlags != 0x21)) {
                data.balanceBits = u32(p, tailOffset + 36);
            }
        }
        return data;
    }

    private static String protection(int bit) {
        // Bits beyond the table are reported with their number so they are never silently dropped.
        return bit < PROTECTIONS.length ? PROTECTIONS[bit] : "Защита ANT " + bit;
    }

    private static String warning(int bit) {
        return bit < WARNINGS.length ? WARNINGS[bit] : "Статус ANT " + bit;
    }

    public static boolean successResult(int code) {
        // These six result codes count as success; any other code is a failure.
        return code == 0 || code == 6 || code == 7 || code == 10 || code == 11 || code == 16;
    }

    /**
     * Little-endian readers: u16 of 34 12 is 0x1234, s16 sign-extends so FF FF is -1, and u32
     * returns long so a set top bit stays positive.
     */
    static int u8(byte[] d, int i) { return d[i] & 0xFF; }
    static int u16(byte[] d, int i) { return u8(d, i) | (u8(d, i + 1) << 8); }
    static int s16(byte[] d, int i) { return (short) u16(d, i); }
    static long u32(byte[] d, int i) { return u16(d, i) | ((long) u16(d, i + 2) << 16); }
}
