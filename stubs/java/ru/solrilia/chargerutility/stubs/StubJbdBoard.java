/*
 * Stand-in for a JBD (Xiaoxiang / Overkill) smart BMS board with its Bluetooth module: it
 * advertises as "JBD-SP04S034" with service FF00, takes requests on FF02 and answers on FF01 in
 * 20-byte notifications, as the module does. Requests are DD A5|5A reg len data crcH crcL 77,
 * replies DD reg status len data crcH crcL 77 (the CRC is 0x10000 minus the byte sum from the
 * third byte to the end of the data). Every answer comes from the board's own state below: basic
 * information (0x03) and cell voltages (0x04) from the live fields, other readable registers
 * (0x05 name, ...) from the register map, protection counts (0xAA) from errorCounts. Factory
 * mode (0x00 `56 78`, left by 0x01) opens the settings memory (0x10-0x47, 0xA0-0xA2, in eeprom),
 * the calibrations (0xAD-0xAF current, 0xB0+ cells, 0xD0+ sensors), the remaining capacity (0xE0)
 * and the balance test (0xE2); outside it they answer 0x81. The MOS lock (0xE1) and the control
 * commands (0x0A) work at any time. A set password (0x06 use, 0x07 change, 0x09 clear with
 * "J1B2D4") keeps factory mode shut until it is given. The Bluetooth module takes its rename
 * packet FF AA 07 len name sum and answers FF AA 07 00 07. A register the board does not know
 * answers 0x80.
 */
package ru.solrilia.chargerutility.stubs;

import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class StubJbdBoard implements StubBle.Peripheral {
    public static final UUID SERVICE = StubBle.uuid16("ff00");
    public static final UUID NOTIFY = StubBle.uuid16("ff01");
    public static final UUID WRITE = StubBle.uuid16("ff02");
    static final int OK = 0x00, UNKNOWN = 0x80;

    // Live measurements; the pack voltage is the sum of the cells.
    public volatile int[] cellsMv = {3312, 3305, 3321, 3298};
    public volatile double currentA = -4.2;
    public volatile double remainingAh = 76.4;
    public volatile double nominalAh = 100;
    public volatile int soc = 76;
    public volatile int cycles = 12;
    public volatile double[] temperaturesC = {24.5, 26.1};
    public volatile boolean chargeMos = true;
    public volatile boolean dischargeMos = true;
    /** Bit i set: cell i+1 is being balanced. */
    public volatile long balanceBits = 1L << 2;
    public volatile int protectionBits;
    /** The alarm word of 0x03, bit i as JbdState.ALARMS[i]; none by default. */
    public volatile int alarmBits;
    /** Packed production date: day | month << 5 | (year - 2000) << 9. */
    public volatile int productionDate = 15 | 6 << 5 | 22 << 9;
    public volatile int version = 0x23;
    /** Plain readable registers, raw payloads; 0x03 and 0x04 come from the fields above. */
    public final Map<Integer, byte[]> registers = Collections.synchronizedMap(new TreeMap<>());
    /** The settings memory behind factory mode, raw payloads; 0x15 and 0x17 are the fields above. */
    public final Map<Integer, byte[]> eeprom = Collections.synchronizedMap(new TreeMap<>());
    /** Protection counts as 0xAA gives them, in JbdState.ERROR_COUNTS order. */
    public final int[] errorCounts = {0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 3};
    /** Six characters; null: no password. */
    public volatile String password;
    public volatile boolean factory;

    private volatile String name;
    private boolean passwordGiven;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    public StubJbdBoard() {
        name = "JBD-SP04S034";
        String model = "SP04S034-L4S-100A";
        registers.put(0x05, text(model));
        // A 4S LiFePO4 pack of 100 A·h: capacities, cell and pack limits, currents, temperatures
        // (tenths of a kelvin), balance, shunt, functions, sensors, cell count, timers, SOC table,
        // hardware levels and delays.
        int[][] words = {{0x10, 10000}, {0x11, 8000}, {0x12, 3550}, {0x13, 2800}, {0x14, 20}, {0x16, 1234},
                {0x18, 3281}, {0x19, 3231}, {0x1A, 2731}, {0x1B, 2781}, {0x1C, 3381}, {0x1D, 3281}, {0x1E, 2531}, {0x1F, 2631},
                {0x20, 1460}, {0x21, 1380}, {0x22, 1000}, {0x23, 1160}, {0x24, 3650}, {0x25, 3400}, {0x26, 2500}, {0x27, 2900},
                {0x28, 10000}, {0x29, -15000 & 0xFFFF}, {0x2A, 3400}, {0x2B, 30}, {0x2C, 10}, {0x2D, 0x0014}, {0x2E, 0x0003},
                {0x2F, 4}, {0x30, 10}, {0x31, 10}, {0x32, 3350}, {0x33, 3300}, {0x34, 3270}, {0x35, 3220}, {0x36, 3800},
                {0x37, 2300}, {0x38, 0x0314}, {0x39, 0x0005}, {0x3A, 0x0202}, {0x3B, 0x0202}, {0x3C, 0x0202}, {0x3D, 0x0202},
                {0x3E, 0x0220}, {0x3F, 0x0220}, {0x42, 3380}, {0x43, 3320}, {0x44, 3290}, {0x45, 3250}, {0x46, 3150}, {0x47, 3450}};
        for (int[] word : words) eeprom.put(word[0], new byte[]{(byte) (word[1] >> 8), (byte) word[1]});
        eeprom.put(0xA0, text("JBD"));
        eeprom.put(0xA1, text(model));
        eeprom.put(0xA2, text("SP04S034-2206-0001"));
    }

    @Override public String name() { return name; }
    @Override public List<UUID> advertised() { return List.of(SERVICE); }
    @Override public List<BluetoothGattService> services() { return List.of(StubBle.service(SERVICE, NOTIFY, WRITE)); }

    @Override public synchronized void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) return;
        if (value.length >= 5 && (value[0] & 0xff) == 0xFF && (value[1] & 0xff) == 0xAA && value[2] == 0x07) {
            rename(link, value);
            return;
        }
        request.write(value, 0, value.length);
        byte[] pending = request.toByteArray();
        // Bytes before a start byte are line noise; a frame is complete once its length byte says so.
        int start = 0;
        while (start < pending.length && (pending[start] & 0xff) != 0xDD) start++;
        if (pending.length - start < 4) { keep(pending, start); return; }
        int length = pending[start + 3] & 0xff;
        int end = start + 7 + length;
        if (pending.length < end) { keep(pending, start); return; }
        keep(pending, end);
        byte[] frame = Arrays.copyOfRange(pending, start, end);
        int code = frame[1] & 0xff, register = frame[2] & 0xff;
        byte[] data = Arrays.copyOfRange(frame, 4, 4 + length);
        if ((frame[end - start - 1] & 0xff) != 0x77 || crc(frame, 2, 4 + length) != u16(frame, 4 + length)) {
            send(link, register, 0x82, new byte[0]);
            return;
        }
        if (code == 0xA5 && settings(register) && !factory) {
            send(link, register, 0x81, new byte[0]);
        } else if (code == 0xA5) {
            byte[] answer = read(register);
            send(link, register, answer == null ? UNKNOWN : OK, answer == null ? new byte[0] : answer);
        } else if (code == 0x5A) {
            send(link, register, write(register, data), new byte[0]);
        }
    }

    /** The payload of a read, or null for a register the board does not have. */
    private byte[] read(int register) {
        if (register == 0x03) return basic();
        if (register == 0x04) return cells();
        if (register == 0x15) return new byte[]{(byte) (productionDate >> 8), (byte) productionDate};
        if (register == 0x17) return new byte[]{(byte) (cycles >> 8), (byte) cycles};
        if (register == 0xAA) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int count : errorCounts) word(out, count);
            return out.toByteArray();
        }
        if (settings(register)) return eeprom.get(register);
        return registers.get(register);
    }

    /** The settings memory, open only in factory mode. */
    private static boolean settings(int register) {
        return register >= 0x10 && register <= 0x47 || register >= 0xA0 && register <= 0xA2;
    }

    /** The status of a write. */
    private int write(int register, byte[] data) {
        int value = data.length >= 2 ? u16(data, 0) : -1;
        switch (register) {
            case 0x00:
                if (value != 0x5678 || password != null && !passwordGiven) return 0x81;
                factory = true;
                return OK;
            case 0x01:
                factory = false;
                passwordGiven = false;
                return OK;
            case 0x06:
                if (password != null && !password.equals(typed(data, 1))) return 0x83;
                passwordGiven = true;
                return OK;
            case 0x07:
                if (data.length < 13 || password != null && !password.equals(typed(data, 1))) return 0x83;
                password = typed(data, 7);
                return OK;
            case 0x09:
                if (!"J1B2D4".equals(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII))) return 0x83;
                password = null;
                return OK;
            case 0xE1: {
                // A set bit locks: bit 0 charge, bit 1 discharge; any lock shows protection bit 12.
                int lock = data[1] & 3;
                chargeMos = (lock & 1) == 0;
                dischargeMos = (lock & 2) == 0;
                protectionBits = lock != 0 ? protectionBits | 0x1000 : protectionBits & ~0x1000;
                return OK;
            }
            case 0x0A:
                if ((value & 0xFF) != 0 || value >> 8 < 1 || value >> 8 > 0x0C || value >> 8 == 9 || value >> 8 == 0x0A) return UNKNOWN;
                if (value == 0x0200) Arrays.fill(errorCounts, 0);
                if (value == 0x0400) protectionBits &= 0x1000;
                return OK;
            default:
        }
        if (!factory) return 0x81;
        if (register == 0x15) productionDate = value;
        else if (register == 0x17) cycles = value;
        else if (register >= 0xA0 && register <= 0xA2) eeprom.put(register, data.clone());
        else if (eeprom.containsKey(register)) eeprom.put(register, data.clone());
        else if (register == 0xE0) remainingAh = value / 100.0;
        else if (register == 0xAD) currentA = 0;
        else if (register == 0xAE) currentA = value / 100.0;
        else if (register == 0xAF) currentA = -value / 100.0;
        else if (register >= 0xB0 && register < 0xB0 + cellsMv.length) {
            int[] cells = cellsMv.clone();
            cells[register - 0xB0] = value;
            cellsMv = cells;
        } else if (register >= 0xD0 && register < 0xD0 + temperaturesC.length) {
            double[] sensors = temperaturesC.clone();
            sensors[register - 0xD0] = (value - 2731) / 10.0;
            temperaturesC = sensors;
        } else if (register == 0xE2 && value >= 1 && value <= 3) {
            // Odd cells, even cells, or all balance switches closed.
            long odd = 0, even = 0;
            for (int cell = 0; cell < cellsMv.length; cell++) {
                if (cell % 2 == 0) odd |= 1L << cell;
                else even |= 1L << cell;
            }
            balanceBits = value == 1 ? odd : value == 2 ? even : 0;
        } else return UNKNOWN;
        return OK;
    }

    /** A password as the module sends it: digits as 0-9, other characters as ASCII codes. */
    private static String typed(byte[] data, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + 6 && i < data.length; i++) out.append((char) (data[i] < 10 ? '0' + data[i] : data[i]));
        return out.toString();
    }

    private void rename(StubBle.Link link, byte[] packet) {
        int length = packet[3] & 0xff;
        if (packet.length != 5 + length) return;
        int sum = 0;
        for (int i = 2; i < packet.length - 1; i++) sum += packet[i] & 0xff;
        if ((sum & 0xff) != (packet[packet.length - 1] & 0xff)) return;
        name = new String(packet, 4, length, StandardCharsets.US_ASCII);
        link.notify(NOTIFY, new byte[]{(byte) 0xFF, (byte) 0xAA, 0x07, 0x00, 0x07});
    }

    private byte[] basic() {
        int[] cells = cellsMv;
        double[] temperatures = temperaturesC;
        int millivolts = 0;
        for (int cell : cells) millivolts += cell;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        word(out, Math.round(millivolts / 10f));
        word(out, (int) Math.round(currentA * 100));
        word(out, (int) Math.round(remainingAh * 100));
        word(out, (int) Math.round(nominalAh * 100));
        word(out, cycles);
        word(out, productionDate);
        word(out, (int) balanceBits);
        word(out, (int) (balanceBits >>> 16));
        word(out, protectionBits);
        out.write(version);
        out.write(soc);
        out.write((chargeMos ? 1 : 0) | (dischargeMos ? 2 : 0));
        out.write(cells.length);
        out.write(temperatures.length);
        // Tenths of a kelvin.
        for (double celsius : temperatures) word(out, (int) Math.round(celsius * 10 + 2731));
        // No humidity sensor, then the alarm word.
        out.write(0);
        word(out, alarmBits);
        return out.toByteArray();
    }

    private byte[] cells() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int cell : cellsMv) word(out, cell);
        return out.toByteArray();
    }

    private void send(StubBle.Link link, int register, int status, byte[] data) {
        byte[] reply = new byte[7 + data.length];
        reply[0] = (byte) 0xDD;
        reply[1] = (byte) register;
        reply[2] = (byte) status;
        reply[3] = (byte) data.length;
        System.arraycopy(data, 0, reply, 4, data.length);
        int crc = crc(reply, 2, 4 + data.length);
        reply[4 + data.length] = (byte) (crc >> 8);
        reply[5 + data.length] = (byte) crc;
        reply[6 + data.length] = 0x77;
        for (int offset = 0; offset < reply.length; offset += 20) {
            link.notify(NOTIFY, Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 20)));
        }
    }

    private void keep(byte[] pending, int from) {
        request.reset();
        request.write(pending, from, pending.length - from);
    }

    static byte[] text(String value) {
        byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[ascii.length + 1];
        out[0] = (byte) ascii.length;
        System.arraycopy(ascii, 0, out, 1, ascii.length);
        return out;
    }

    private static void word(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
    }

    private static int crc(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += bytes[i] & 0xff;
        return (0x10000 - sum) & 0xffff;
    }
}
