/*
 * Stand-in for a JBD (Xiaoxiang / Overkill) smart BMS board with its Bluetooth module: it
 * advertises as "JBD-SP04S034" with service FF00, takes requests on FF02 and answers on FF01 in
 * 20-byte notifications, as the module does. Requests are DD A5|5A reg len data crcH crcL 77,
 * replies DD reg status len data crcH crcL 77 (the CRC is 0x10000 minus the byte sum from the
 * third byte to the end of the data). Every answer comes from the board's own state below: basic
 * information (0x03) and cell voltages (0x04) from the live fields, other readable registers
 * (0x05 name, ...) from the register map. A register the board does not know answers 0x80.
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

public class StubJbdBoard implements StubBle.Peripheral {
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
    /** Packed production date: day | month << 5 | (year - 2000) << 9. */
    public volatile int productionDate = 15 | 6 << 5 | 22 << 9;
    public volatile int version = 0x23;
    /** Plain readable registers, raw payloads; 0x03 and 0x04 come from the fields above. */
    public final Map<Integer, byte[]> registers = Collections.synchronizedMap(new TreeMap<>());

    private final String name;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    public StubJbdBoard() { this("JBD-SP04S034", "SP04S034-L4S-100A"); }

    public StubJbdBoard(String name, String model) {
        this.name = name;
        registers.put(0x05, text(model));
    }

    @Override public String name() { return name; }
    @Override public List<UUID> advertised() { return List.of(SERVICE); }
    @Override public List<BluetoothGattService> services() { return List.of(StubBle.service(SERVICE, NOTIFY, WRITE)); }

    @Override public synchronized void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) return;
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
        if (code == 0xA5) {
            byte[] answer = read(register);
            send(link, register, answer == null ? UNKNOWN : OK, answer == null ? new byte[0] : answer);
        } else if (code == 0x5A) {
            send(link, register, write(register, data), new byte[0]);
        }
    }

    /** The payload of a read, or null for a register the board does not have. */
    protected byte[] read(int register) {
        if (register == 0x03) return basic();
        if (register == 0x04) return cells();
        return registers.get(register);
    }

    /** The status of a write; this board takes none yet. */
    protected int write(int register, byte[] data) {
        return UNKNOWN;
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
