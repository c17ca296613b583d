/*
 * Stand-in for an ANT BMS board (battery protection board with its Bluetooth module). It speaks
 * either the current protocol (7E A1 ... AA 55, CRC-16/Modbus, reply function = request + 0x10) or
 * the older AA55 protocol (poll DB DB 00 00 00 00 -> one 140-byte frame; writes A5 A5 cmd hi lo
 * sum), chosen by the constructor, on service FFE0 / characteristic FFE1, and answers from its own
 * pack: cells, temperatures, current, MOS, the settings memory laid out as AntCatalog plans it,
 * the counters, the access level with its passwords and authorisation codes, and a log of the
 * commands and queries it took. An acknowledgement carries its result code in the first payload
 * byte: 0 done, 1 unknown, 2 access level too low, 3 wrong code; a refused read or query answers
 * with that one byte. The queries answer from the pack: the cell sum (0x70/06, 0.01 V), the sense
 * wires' resistances (0x70/01), the board as module 1, the only one (0x51/38 its cells, sensors,
 * voltage and SOC; 0x51/3A its number and cells), a log page (0x03, eight entries of function and
 * register) and the debug parameters (0x0D, the raw cell and sensor readings).
 */
package ru.solrilia.chargerutility.stubs;

import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.solrilia.chargerutility.bms.ant.AntCatalog;
import ru.solrilia.chargerutility.bms.ant.AntCommand;
import ru.solrilia.chargerutility.bms.ant.AntCommandCatalog;
import ru.solrilia.chargerutility.bms.ant.AntSetting;

public final class StubAntBoard implements StubBle.Peripheral {
    private static final UUID SERVICE = StubBle.uuid16("ffe0");
    private static final UUID CHANNEL = StubBle.uuid16("ffe1");

    private final boolean legacy;
    public final int[] cellsMv = {3301, 3305, 3298, 3310, 3302, 3307, 3299, 3304,
            3303, 3306, 3300, 3308, 3297, 3305, 3301, 3309};
    public final int[] temperatures = {25, 26, 24, 27};
    /** Resistance of each cell's sense wire, tenths of a milliohm. */
    public final int[] lineResistances = {12, 11, 13, 12, 11, 12, 14, 12, 11, 13, 12, 12, 11, 13, 12, 12};
    public volatile int mosTemperature = 31, balanceTemperature = 28;
    /** Amperes, positive while charging. */
    public volatile double current = 4.2;
    public volatile int soc = 76;
    public volatile double nominalAh = 100, remainingAh = 76;
    public volatile boolean chargeOn = true, dischargeOn = true;
    public volatile long protections, warnings, balancing;
    public volatile int accessLevel = 1;
    /** The settings memory, addressed by byte as AntCatalog lays it out. */
    private final byte[] memory = new byte[AntCatalog.END];
    private final int[] counters = new int[20];
    private final byte[] chipId = {0x41, 0x4E, 0x54, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
    public volatile String authorizationCode = "17.34.51.68.85.102.119.136.153.170.187.204";
    /** The 16-byte quick authorisation code, taken at 0x182 as the code above is at 0x176. */
    public volatile String quickAuthorizationCode = "1.2.3.4.5.6.7.8.9.10.11.12.13.14.15.16";

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Function and register of each command or query taken, the oldest first; its clear command empties it. */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Boolean legacyCharge, legacyDischarge;

    public StubAntBoard(boolean legacy) {
        this.legacy = legacy;
        set("packCellNumSet", "16");
        set("packPhysicsAhL", "100");
        set("cellOvProtect", "3.65");
        set("cellOvRecover", "3.4");
        set("cellUvProtect", "2.5");
        set("cellUvRecover", "2.8");
        set("chOcProtect", "100");
        set("disOcProtect", "150");
        set("packAllAhSetL", "1234");
        set("hardwareVersion", "16ZMUB");
        set("softwareVersion", "2.1.7");
        set("onlyCode", "ANT24A0000012345");
        for (int level = 1; level <= 4; level++) set("p" + level + "Password", "12345678");
        set("p5Password", "123456789012");
        counters[14] = 12;     // cycles (register 0x1C)
        counters[13] = 31;     // charges (register 0x1A)
        counters[0] = 2;       // cell over-voltage (register 0x00)
    }

    /** Puts a setting's value into the memory, as the board's own menu would. */
    private void set(String key, String value) {
        AntSetting setting = AntCatalog.find(key);
        byte[] bytes = setting.encode(value);
        synchronized (this) { System.arraycopy(bytes, 0, memory, setting.register, bytes.length); }
    }

    public synchronized String get(String key) {
        AntSetting setting = AntCatalog.find(key);
        return setting.format(Arrays.copyOfRange(memory, setting.register, setting.register + setting.length));
    }

    @Override public String name() { return legacy ? "ANT-BLE16ZMUB" : "ANT-BLE24AHUB"; }

    @Override public List<UUID> advertised() { return List.of(SERVICE); }

    @Override public List<BluetoothGattService> services() { return List.of(StubBle.service(SERVICE, CHANNEL)); }

    @Override public synchronized void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
        if (!CHANNEL.equals(characteristic)) return;
        if (legacy) {
            for (int i = 0; i + 6 <= value.length; i += 6) legacyWrite(link, Arrays.copyOfRange(value, i, i + 6));
            return;
        }
        pending.write(value, 0, value.length);
        byte[] buffer = pending.toByteArray();
        int offset = 0;
        while (buffer.length - offset >= 10) {
            if ((buffer[offset] & 0xFF) != 0x7E) { offset++; continue; }
            int function = buffer[offset + 2] & 0xFF, length = buffer[offset + 5] & 0xFF;
            boolean read = function == 0x01 || function == 0x02 || function == 0x03 || function == 0x04
                    || function == 0x05 || function == 0x0D;
            int data = read ? 0 : length, end = offset + 10 + data;
            if (end > buffer.length) break;
            int crc = (buffer[end - 4] & 0xFF) | (buffer[end - 3] & 0xFF) << 8;
            if (crc != crc16(buffer, offset + 1, 5 + data) || (buffer[end - 2] & 0xFF) != 0xAA
                    || (buffer[end - 1] & 0xFF) != 0x55) { offset++; continue; }
            int register = (buffer[offset + 3] & 0xFF) | (buffer[offset + 4] & 0xFF) << 8;
            request(link, buffer[offset + 1] & 0xFF, function, register, length,
                    Arrays.copyOfRange(buffer, offset + 6, offset + 6 + data));
            offset = end;
        }
        pending.reset();
        pending.write(buffer, offset, buffer.length - offset);
    }

    private void request(StubBle.Link link, int address, int function, int register, int length, byte[] data) {
        switch (function) {
            case 0x01:
                send(link, address, 0x11, 0, status());
                break;
            case 0x02: {
                if (register + length > memory.length) { send(link, address, 0x12, register, new byte[]{1}); break; }
                byte[] out = Arrays.copyOfRange(memory, register, register + length);
                // A password reads as zeros below its own level.
                for (int level = accessLevel + 1; level <= 5; level++) {
                    AntSetting password = AntCatalog.find("p" + level + "Password");
                    for (int i = password.register; i < password.register + password.length; i++)
                        if (i >= register && i < register + length) out[i - register] = 0;
                }
                send(link, address, 0x12, register, out);
                break;
            }
            case 0x22: {
                int required = -1;
                for (AntSetting setting : AntCatalog.ALL)
                    if (setting.register < register + data.length && register < setting.register + setting.length)
                        required = Math.max(required, setting.requiredLevel);
                int code = required < 0 || register + data.length > memory.length ? 1 : accessLevel < required ? 2 : 0;
                if (code == 0) System.arraycopy(data, 0, memory, register, data.length);
                send(link, address, 0x32, register, new byte[]{(byte) code});
                break;
            }
            case 0x23: {
                int code = 3;
                for (int level = 1; level <= 5; level++) {
                    AntSetting password = AntCatalog.find("p" + level + "Password");
                    if (password.register == register && Arrays.equals(data,
                            Arrays.copyOfRange(memory, register, register + password.length))) {
                        accessLevel = level;
                        code = 0;
                    }
                }
                if (register == 0x176 && Arrays.equals(data, codeBytes(authorizationCode))
                        || register == 0x182 && Arrays.equals(data, codeBytes(quickAuthorizationCode))) {
                    accessLevel = 9;
                    code = 0;
                }
                send(link, address, 0x33, register, new byte[]{(byte) code});
                break;
            }
            case 0x04:
                if (register == 0 && length == chipId.length) send(link, address, 0x14, 0, chipId);
                else if (register == 0x1200 && (length == 0x12 || length == 0x14)) {
                    byte[] out = new byte[length];
                    out[0] = (byte) (System.nanoTime() >>> 8);
                    out[1] = (byte) System.nanoTime();
                    System.arraycopy(memory, AntCatalog.UNIQUE_CODE, out, 2, 16);
                    send(link, address, 0x14, register, out);
                } else send(link, address, 0x14, register, new byte[]{1});
                break;
            case 0x05: {
                if (register + length > counters.length * 2) { send(link, address, 0x15, register, new byte[]{1}); break; }
                byte[] out = new byte[length];
                for (int i = 0; i < length; i++) out[i] = (byte) (counters[(register + i) / 2] >>> ((register + i) % 2 * 8));
                send(link, address, 0x15, register, out);
                break;
            }
            case 0x03: {
                int from = register * 16;
                send(link, address, 0x13, register, from >= log.size() ? new byte[]{1}
                        : Arrays.copyOfRange(log.toByteArray(), from, Math.min(log.size(), from + 16)));
                break;
            }
            case 0x0D: {
                byte[] out = new byte[length];
                for (int i = 0; i < cellsMv.length + temperatures.length && i * 2 + 1 < length; i++)
                    le(out, i * 2, i < cellsMv.length ? cellsMv[i] : temperatures[i - cellsMv.length], 2);
                send(link, address, 0x1D, register, out);
                break;
            }
            case 0x51:
            case 0x70:
                send(link, address, function + 0x10, register, answer(function, register, data));
                break;
            default:
                // Functions this board does not know get no answer.
        }
    }

    /** A query's answer from the pack, else the one-byte result of the command. */
    private byte[] answer(int function, int register, byte[] data) {
        int code = command(function, register);
        byte[] out = {(byte) code};
        if (code != 0) return out;
        switch (function << 8 | register) {
            case 0x7006:
                out = new byte[2];
                le(out, 0, Math.round(packVoltage() * 100), 2);
                break;
            case 0x7001:
                out = new byte[lineResistances.length * 2];
                for (int i = 0; i < lineResistances.length; i++) le(out, i * 2, lineResistances[i], 2);
                break;
            case 0x5138:
            case 0x513A:
                // The board stands alone: it is module 1 and knows no other.
                if ((data[0] & 0xFF | (data[1] & 0xFF) << 8) != 1) return new byte[]{1};
                if (register == 0x3A) return new byte[]{1, 0, (byte) cellsMv.length};
                out = new byte[]{(byte) cellsMv.length, (byte) temperatures.length, 0, 0, (byte) soc};
                le(out, 2, Math.round(packVoltage() * 100), 2);
                break;
            default: // A command: its result.
        }
        return out;
    }

    private int command(int function, int register) {
        AntCommand known = null;
        for (AntCommand command : AntCommandCatalog.ALL)
            if (command.function == function && command.register == register) known = command;
        if (known == null) return 1;
        if (accessLevel < known.requiredLevel) return 2;
        if (function == 0x51) {
            switch (register) {
                case 0x01: case 0x02: dischargeOn = false; break;
                case 0x03: dischargeOn = true; break;
                case 0x04: case 0x05: chargeOn = false; break;
                case 0x06: case 0x34: chargeOn = true; break;
                case 0x0F: log.reset(); break;
                default: // Saved, reset and the rest: acknowledged.
            }
        }
        log.write(function);
        log.write(register);
        return 0;
    }

    private byte[] status() {
        int cells = cellsMv.length, sensors = temperatures.length;
        int tail = 28 + cells * 2 + sensors * 2;
        byte[] p = new byte[tail + 40];
        p[0] = (byte) accessLevel;
        p[2] = (byte) sensors;
        p[3] = (byte) cells;
        for (int i = 0; i < 8; i++) {
            p[4 + i] = (byte) (protections >>> (8 * i));
            p[12 + i] = (byte) (warnings >>> (8 * i));
        }
        for (int i = 0; i < cells; i++) le(p, 28 + i * 2, cellsMv[i], 2);
        for (int i = 0; i < sensors; i++) le(p, 28 + cells * 2 + i * 2, temperatures[i], 2);
        le(p, tail, mosTemperature, 2);
        le(p, tail + 2, balanceTemperature, 2);
        le(p, tail + 4, Math.round(packVoltage() * 100), 2);
        le(p, tail + 6, Math.round(-current * 10), 2);
        le(p, tail + 8, soc, 2);
        p[tail + 12] = (byte) (dischargeOn ? 1 : 0);
        p[tail + 13] = (byte) (chargeOn ? 1 : 0);
        p[tail + 15] = 3;
        le(p, tail + 16, Math.round(nominalAh * 1_000_000), 4);
        le(p, tail + 20, Math.round(remainingAh * 1_000_000), 4);
        le(p, tail + 36, balancing, 4);
        return p;
    }

    private double packVoltage() {
        long sum = 0;
        for (int mv : cellsMv) sum += mv;
        return sum / 1000.0;
    }

    private void send(StubBle.Link link, int address, int function, int register, byte[] payload) {
        byte[] frame = new byte[payload.length + 10];
        frame[0] = 0x7E;
        frame[1] = (byte) address;
        frame[2] = (byte) function;
        frame[3] = (byte) register;
        frame[4] = (byte) (register >>> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int crc = crc16(frame, 1, payload.length + 5);
        frame[payload.length + 6] = (byte) crc;
        frame[payload.length + 7] = (byte) (crc >>> 8);
        frame[payload.length + 8] = (byte) 0xAA;
        frame[payload.length + 9] = 0x55;
        notifyChunks(link, frame);
    }

    /** Notifications of 20 bytes, as the board's Bluetooth module sends them. */
    private static void notifyChunks(StubBle.Link link, byte[] frame) {
        for (int offset = 0; offset < frame.length; offset += 20)
            link.notify(CHANNEL, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 20)));
    }

    private void legacyWrite(StubBle.Link link, byte[] w) {
        int first = w[0] & 0xFF, second = w[1] & 0xFF;
        if (first == 0xDB && second == 0xDB) {
            notifyChunks(link, legacyFrame());
            return;
        }
        int command = w[2] & 0xFF, hi = w[3] & 0xFF, lo = w[4] & 0xFF;
        if (first != 0xA5 || second != 0xA5 || (w[5] & 0xFF) != ((command + hi + lo) & 0xFF)) return;
        if (command == 0xFA) legacyCharge = lo == 1;
        else if (command == 0xF9) legacyDischarge = lo == 1;
        else if (command == 0xFF) {
            if (legacyCharge != null) chargeOn = legacyCharge;
            if (legacyDischarge != null) dischargeOn = legacyDischarge;
            legacyCharge = null;
            legacyDischarge = null;
        }
    }

    private byte[] legacyFrame() {
        byte[] f = new byte[140];
        f[0] = (byte) 0xAA; f[1] = 0x55; f[2] = (byte) 0xAA; f[3] = (byte) 0xFF;
        be(f, 4, Math.round(packVoltage() * 10), 2);
        for (int i = 0; i < cellsMv.length; i++) be(f, 6 + i * 2, cellsMv[i], 2);
        be(f, 70, Math.round(-current * 10), 4);
        f[74] = (byte) soc;
        be(f, 75, Math.round(nominalAh * 1_000_000), 4);
        be(f, 79, Math.round(remainingAh * 1_000_000), 4);
        be(f, 91, mosTemperature, 2);
        be(f, 93, balanceTemperature, 2);
        for (int i = 0; i < 4 && i < temperatures.length; i++) be(f, 95 + i * 2, temperatures[i], 2);
        f[103] = (byte) (chargeOn ? 1 : 0);
        f[104] = (byte) (dischargeOn ? 1 : 0);
        f[123] = (byte) cellsMv.length;
        int sum = 0;
        for (int i = 4; i < 138; i++) sum += f[i] & 0xFF;
        be(f, 138, sum, 2);
        return f;
    }

    private static byte[] codeBytes(String dotted) {
        String[] parts = dotted.split("\\.");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i]);
        return out;
    }

    private static void le(byte[] b, int at, long value, int width) {
        for (int i = 0; i < width; i++) b[at + i] = (byte) (value >>> (8 * i));
    }

    private static void be(byte[] b, int at, long value, int width) {
        for (int i = 0; i < width; i++) b[at + i] = (byte) (value >>> (8 * (width - 1 - i)));
    }

    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
