/*
 * Stand-in for a charger adapter of the binary frame protocol (`[len][cmd][payload][sum]`), here
 * a NIU BMS adapter: it answers its config, telemetry, serial and version reads, setting writes,
 * password login and change, restart and the firmware transfer (1024-byte blocks with CRC32, one
 * raw acknowledgement byte each) from its own bytes. GATT service ffe0: ffe1 notifies, ffe2 takes
 * writes. Advertises as "NIU_BMS-…".
 */
package ru.solrilia.chargerutility.stubs;

import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

public final class StubCharger implements StubBle.Peripheral {
    private static final UUID NOTIFY = StubBle.uuid16("ffe1");
    private final String name;
    /** Config block: BMS mode @0, cells @3, start and full cell volts @4/@8, SOC @12, name @46, BMS MAC @69, capacity @75. */
    public final byte[] config = new byte[80];
    /** Telemetry: volts @0, amps @4, SOC @8, BMS link @9, temperature @10, max/min cell @11/@15. */
    private final ByteBuffer telemetry = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
    private final String serial = "NIU2305-0042";
    private final String version = "1.07";
    public String passwordHash = md5("0000");
    /** Every command number the app sent, in order. */
    public final List<Integer> commands = new ArrayList<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** While set, firmware blocks are not acknowledged until release(). */
    public volatile boolean holdBlocks;
    public volatile int restarts;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int firmwareLeft;
    private StubBle.Link held;

    public StubCharger(String name) {
        this.name = name;
        ByteBuffer bytes = ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN);
        config[0] = 2;
        config[3] = 16;
        bytes.putFloat(4, 3.0f).putFloat(8, 4.15f).putFloat(75, 40f);
        config[12] = 80;
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(label, 0, config, 46, Math.min(22, label.length));
        System.arraycopy(new byte[]{(byte) 0xA4, (byte) 0xC1, 0x38, 0x11, 0x22, 0x33}, 0, config, 69, 6);
        telemetry.putFloat(0, 58.2f).putFloat(4, 7.5f).put(8, (byte) 64).put(9, (byte) 1).put(10, (byte) 27)
                .putFloat(11, 3.66f).putFloat(15, 3.61f);
    }

    @Override public String name() { return name; }

    @Override public List<UUID> advertised() { return List.of(StubBle.uuid16("ffe0")); }

    @Override public List<BluetoothGattService> services() {
        return List.of(StubBle.service(StubBle.uuid16("ffe0"), NOTIFY, StubBle.uuid16("ffe2")));
    }

    @Override public synchronized void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
        pending.writeBytes(value);
        byte[] data = pending.toByteArray();
        // A whole valid frame at a block boundary means the app gave up the transfer.
        if (firmwareLeft > 0 && data.length == value.length && isFrame(data)) firmwareLeft = 0;
        if (firmwareLeft > 0) {
            int block = Math.min(1024, firmwareLeft);
            if (data.length < block + 4) return;
            pending.reset();
            CRC32 crc = new CRC32();
            crc.update(data, 0, block);
            boolean good = ByteBuffer.wrap(data, block, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == (int) crc.getValue();
            if (good) {
                firmware.write(data, 0, block);
                firmwareLeft -= block;
            }
            byte[] ack = {(byte) (good ? 0 : 1)};
            if (holdBlocks) held = link;
            else link.notify(NOTIFY, ack);
            return;
        }
        int length = data[0] & 0xff;
        if (data.length < length + 1) return;
        pending.reset();
        int command = data[1] & 0xff;
        byte[] payload = Arrays.copyOfRange(data, 2, length);
        commands.add(command);
        link.notify(NOTIFY, frame(command, answer(command, payload)));
    }

    /** Acknowledges the block held back while holdBlocks was set. */
    public synchronized void release() {
        holdBlocks = false;
        if (held != null) held.notify(NOTIFY, new byte[]{0});
        held = null;
    }

    private byte[] answer(int command, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case 10: return config.clone();
            case 11: return telemetry.array().clone();
            case 6: return text(serial);
            case 2: return text(version);
            case 4: return ok(field(payload, 0).equals(passwordHash));
            case 5: {
                if (!field(payload, 0).equals(passwordHash)) return ok(false);
                passwordHash = field(payload, payload.length / 2);
                return ok(true);
            }
            case 1: firmwareLeft = in.getInt(0); firmware.reset(); return ok(firmwareLeft > 0);
            case 0: restarts++; return ok(true);
            case 12: case 15: config[command == 12 ? 0 : 3] = (byte) in.getInt(0); return ok(true);
            case 18: config[12] = (byte) in.getInt(0); return ok(true);
            case 16: case 17: case 22:
                ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN)
                        .putFloat(command == 16 ? 4 : command == 17 ? 8 : 75, in.getFloat(0));
                return ok(true);
            case 20: System.arraycopy(payload, 0, config, 69, 6); return ok(true);
            case 9: {
                Arrays.fill(config, 46, 69, (byte) 0);
                System.arraycopy(payload, 0, config, 46, Math.min(22, payload.length));
                return ok(true);
            }
            default: return ok(false);
        }
    }

    private static boolean isFrame(byte[] data) {
        int length = data[0] & 0xff;
        if (length < 2 || data.length != length + 1) return false;
        int sum = 0;
        for (int i = 1; i < length; i++) sum += data[i] & 0xff;
        return (byte) sum == data[length];
    }

    private static byte[] ok(boolean accepted) { return new byte[]{(byte) (accepted ? 1 : 0)}; }

    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    private static String field(byte[] payload, int offset) {
        int end = offset;
        while (end < payload.length && payload[end] != 0) end++;
        return new String(payload, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] out = new byte[payload.length + 3];
        out[0] = (byte) (payload.length + 2);
        out[1] = (byte) command;
        System.arraycopy(payload, 0, out, 2, payload.length);
        int sum = command;
        for (byte b : payload) sum += b & 0xff;
        out[out.length - 1] = (byte) sum;
        return out;
    }

    public static String md5(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
