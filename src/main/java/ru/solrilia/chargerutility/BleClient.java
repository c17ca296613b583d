/*
 * Connects to chargers and battery-management boards over Bluetooth Low Energy and exchanges data
 * with them. A scan reports nearby devices, and connect() first asks DeviceApproval for permission
 * before opening GATT. The GATT callbacks then negotiate MTU, discover services, choose a profile
 * and a read/write characteristic pair, and subscribe to notifications; only then is ready set.
 * Incoming bytes go to a custom Receiver, to the raw queue during firmware streaming, or through
 * the decoder into the replies queue, where request() waits for them. A generation counter, bumped
 * by every disconnect, makes stale callbacks, approvals and in-flight transfers stop when the
 * connection they started on is gone.
 */
package ru.solrilia.chargerutility;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.solrilia.chargerutility.export.DiagnosticJournal;
import ru.solrilia.chargerutility.network.DeviceApproval;
import ru.solrilia.chargerutility.network.DeviceApprovalPolicy;

/**
 * The class never checks Bluetooth runtime permissions itself, so the lint warning is suppressed
 * and callers must hold them before scanning or connecting.
 */
@SuppressLint("MissingPermission")
public final class BleClient implements DeviceLink {

    /**
     * UI callbacks; found, status, profile and most log calls are posted to the main looper.
     */
    public interface Listener {
        void found(BluetoothDevice device, int rssi, byte[] advertisement);

        void status(String text, boolean connected);

        void log(String text);
        /** Profile resolved from the GATT services. */
        default void profile(ChargerModel.Kind kind) {}
        /** Called when the charger is not authorized. */
        default void authorizationDenied(String message) {}
    }

    /**
     * When installed through protocol(), receives a copy of every notification and bypasses the
     * built-in frame decoder entirely.
     */
    public interface Receiver {
        void receive(byte[] data);
    }
    public interface Progress {
        void progress(int done, int total);
    }

    /**
     * Unit of work for execute(); it may throw, and the exception is reported through Listener.log
     * instead of being propagated.
     */
    public interface Job {
        void run() throws Exception;
    }

    /**
     * A single thread, so jobs submitted through execute() run one at a time in submission order
     * and never overlap a request or transfer.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Set to abort a running firmware transfer. */
    public volatile boolean cancelUpdate;
    /** When set, the discovered GATT services do not change the profile. */
    public volatile boolean manualProfile;

    private final Context context;
    private final Listener listener;
    /**
     * Used to deliver listener calls and GATT descriptor setup on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Protocol.Decoder decoder = new Protocol.Decoder();
    /**
     * Decoded frames waiting for request(); cleared before each request so an old reply cannot
     * satisfy a new one.
     */
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    /**
     * Unsigned bytes (0 to 255) collected while streaming, one entry per byte, read by update() as
     * block acknowledgements.
     */
    private final BlockingQueue<Integer> raw = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private BluetoothGattCharacteristic write;
    /**
     * Becomes true only after notifications are enabled, either because no 2902 descriptor exists
     * or its write succeeded.
     */
    private volatile boolean ready;
    private volatile boolean streaming;
    /**
     * Last failure text; request() treats a non-empty value as a reason to abort and reports it.
     */
    private volatile String error = "";
    private volatile Receiver receiver;
    /**
     * Incremented by disconnect(); operations capture it on entry and give up when it changes.
     */
    private volatile int generation;
    /**
     * Latch for the one GATT write currently in flight; onCharacteristicWrite or disconnect()
     * releases it.
     */
    private volatile CountDownLatch writeDone;
    private volatile int writeStatus;
    /**
     * ATT MTU; 23 is the Bluetooth default before negotiation, and it is reset to that on each new
     * connection.
     */
    private int mtu = 23;

    public BleClient(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Clears pending decoded data so frames from the previous profile do not leak into the new
     * one; passing a null receiver restores decoder-based handling.
     */
    public void protocol(ChargerModel.Kind kind, Receiver receiver) {
        this.kind = kind;
        this.receiver = receiver;
        decoder.clear();
        replies.clear();
    }

    @Override
    public int packetSize() {
        // ATT payload is MTU minus the 3-byte header: 23 gives 20, 247 gives 244, and the floor
        // keeps it at least 20.
        return Math.max(20, mtu - 3);
    }

    public BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        // Returns null when the device has no Bluetooth service, which scan() and connect() report
        // as missing Bluetooth.
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public boolean ready() {
        return ready;
    }

    private void state(String text, boolean connected) {
        // ready follows the connected flag of every status change, so any non-connected status
        // also blocks request() and send().
        ready = connected;
        DiagnosticJournal.get(context).append("BLE · " + text);
        main.post(() -> listener.status(text, connected));
    }

    public void execute(Job job) {
        // Exceptions are caught inside the task so one failing job does not end the worker or skip
        // later jobs.
        worker.execute(() -> {
            try {
                job.run();
            } catch (Exception error) {
                main.post(() -> listener.log(message(error)));
            }
        });
    }

    public static String message(Throwable error) {
        // Falls back to the class name when there is no message, so a bare NullPointerException is
        // logged as "NullPointerException".
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    public void scan() {
        // Stopping first guarantees at most one scan callback registration and resets the pending
        // timeout.
        stopScan();
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            state("На этом устройстве нет Bluetooth", false);
            return;
        }
        if (!adapter.isEnabled()) {
            listener.log("Включите Bluetooth");
            return;
        }

        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.log("Поиск Bluetooth сейчас недоступен. Включите Bluetooth и повторите.");
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A null filter list reports every advertising device; the low-latency mode trades battery
        // for faster results.
        scanner.startScan(null, settings, scanCallback);
        // The scan stops automatically after 12 seconds unless stopScan() or another scan()
        // cancels the timer first.
        main.postDelayed(scanTimeout, 12_000);
    }

    public void stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception ignored) {
                // Bluetooth can become unavailable while a scan is unwinding.
            }
            scanner = null;
        }
    }

    public void connect(String deviceAddress) {
        stopScan();
        // disconnect() bumps generation, so the value captured just below belongs to this connect
        // call only.
        disconnect();
        address = Protocol.address(deviceAddress);
        error = "";
        int requestGeneration = generation;
        state(DeviceApprovalPolicy.isBms(kind.id)
                ? "Подключаем BMS…"
                : "Проверяем разрешение Sampleware…", false);
        // The decision callback may arrive after another connect or disconnect; the generation
        // check drops such stale answers.
        DeviceApproval.check(context, address, kind.id, decision -> {
            if (requestGeneration != generation) return;
            if (!decision.allowed()) {
                error = decision.message();
                state(error, false);
                listener.log(error);
                // Only this specific denial text is escalated to authorizationDenied; other
                // refusals are just shown and logged.
                if (error.startsWith("Зарядное устройство не авторизовано.")) {
                    listener.authorizationDenied(error);
                }
                return;
            }
            try {
                BluetoothAdapter adapter = adapter();
                if (adapter == null) throw new IllegalStateException("Bluetooth недоступен");
                BluetoothDevice remote = adapter.getRemoteDevice(address);
                name = remote.getName() == null ? address : remote.getName();
                // Reset so the next connection can start service discovery once more.
                discoveryStarted = false;
                state("Подключение к " + name
                                + (decision.offline() ? " · сохранённое разрешение" : "") + "…",
                        false);
                // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE
                // instead of classic Bluetooth for dual-mode devices.
                gatt = remote.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            } catch (RuntimeException failure) {
                error = message(failure);
                state(error, false);
                listener.log(error);
            }
        });
    }

    public void disconnect() {
        // Invalidates captured generations, making waiting requests, sends and pending approval
        // callbacks abort.
        generation++;
        ready = false;
        streaming = false;
        write = null;
        error = "Соединение закрыто";
        replies.clear();
        raw.clear();
        decoder.clear();
        // gatt is cleared before closing so callbacks arriving for the old object fail their
        // identity check.
        BluetoothGatt closing = gatt;
        gatt = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
        CountDownLatch waiting = writeDone;
        if (waiting != null) {
            // Wakes a send() blocked on a write acknowledgement; writeStatus is still -1 there, so
            // send() fails immediately instead of waiting three seconds.
            waiting.countDown();
        }
    }

    private final Runnable scanTimeout = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Devices without a parsed scan record are reported with an empty array rather than
            // null.
            byte[] advertisement = record == null ? new byte[0] : record.getBytes();
            main.post(() -> listener.found(
                    result.getDevice(), result.getRssi(), advertisement));
        }

        @Override
        public void onScanFailed(int failureCode) {
            main.post(() -> listener.log("Не удалось начать поиск Bluetooth: " + failureCode));
        }
    };

    private final class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt closing, int status, int newState) {
            // Callbacks from a GATT object other than the current one belong to a closed
            // connection and are ignored; the same check opens every callback below.
            if (closing != gatt) return;
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mtu = 23;
                error = "";
                state("Чтение Bluetooth-сервисов…", false);
                // A larger MTU is requested for kinds UnifiedCatalog supports; discovery starts
                // when onMtuChanged arrives.
                boolean requested = closing.requestMtu(
                        UnifiedCatalog.supported(kind) ? 512 : 247);
                // If the MTU request cannot be queued, discovery starts immediately with the
                // default MTU of 23.
                if (!requested) {
                    discover(closing);
                }
                // Start service discovery even if onMtuChanged never arrives.
                main.postDelayed(() -> discover(closing), 1_800);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                error = "Соединение потеряно";
                state(status == BluetoothGatt.GATT_SUCCESS
                        ? "Отключено" : "Соединение прервано (" + status + ")", false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt closing, int negotiatedMtu, int status) {
            if (closing != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = negotiatedMtu;
            }
            // Discovery proceeds even when negotiation failed; mtu then keeps 23 and packets stay
            // 20 bytes.
            discover(closing);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt closing, int status) {
            if (closing != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                state("Ошибка чтения сервисов: " + status, false);
                return;
            }
            // Profile guessing: an fff0 service means CAN_CONTROL unless CAN_LEGACY was already
            // chosen; an ffe0 service with ffe1 but no ffe2 means HWCAN, except for the two BMS
            // kinds.
            if (!manualProfile) {
                ChargerModel.Kind detected = kind;
                if (closing.getService(uuid("fff0")) != null) {
                    if (kind == ChargerModel.Kind.CAN_LEGACY) {
                        detected = kind;
                    } else {
                        detected = ChargerModel.Kind.CAN_CONTROL;
                    }
                } else {
                    BluetoothGattService service = closing.getService(uuid("ffe0"));
                    if (service != null && service.getCharacteristic(uuid("ffe1")) != null
                            && service.getCharacteristic(uuid("ffe2")) == null
                            && kind != ChargerModel.Kind.BMS_RELAY
                            && kind != ChargerModel.Kind.BMS_DISPLAY) {
                        detected = ChargerModel.Kind.HWCAN;
                    }
                }
                if (detected != kind) {
                    kind = detected;
                    ChargerModel.Kind resolved = detected;
                    // The listener is told only if this connection is still current when the post
                    // runs.
                    main.post(() -> {
                        if (closing == gatt) listener.profile(resolved);
                    });
                }
            }
            String[][] services;
            // Each triple lists service, notifying characteristic and writing characteristic; when
            // several are given, the first complete one is used.
            if (kind == ChargerModel.Kind.CAN_CONTROL || kind == ChargerModel.Kind.CAN_LEGACY) {
                services = new String[][]{{"fff0", "fff1", "fff2"}};
            } else if (kind == ChargerModel.Kind.HWCAN
                    || kind == ChargerModel.Kind.BMS_RELAY
                    || kind == ChargerModel.Kind.BMS_DISPLAY) {
                // These profiles read and write through the same characteristic.
                services = new String[][]{{"ffe0", "ffe1", "ffe1"}};
            } else {
                // For other kinds, service ffe1 with ffe2/ffe3 is preferred, then service ffe0
                // with ffe1/ffe2.
                services = new String[][]{{"ffe1", "ffe2", "ffe3"}, {"ffe0", "ffe1", "ffe2"}};
            }
            BluetoothGattCharacteristic readCharacteristic = null;
            for (String[] candidate : services) {
                BluetoothGattService service = closing.getService(uuid(candidate[0]));
                if (service != null && service.getCharacteristic(uuid(candidate[1])) != null
                        && service.getCharacteristic(uuid(candidate[2])) != null) {
                    readCharacteristic = service.getCharacteristic(uuid(candidate[1]));
                    write = service.getCharacteristic(uuid(candidate[2]));
                    break;
                }
            }
            if (readCharacteristic == null) {
                // Fall back to the first notifying and the first writable characteristic.
                for (BluetoothGattService service : closing.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Only the first match of each capability is kept, in service and
                        // characteristic order; a characteristic may serve as both.
                        if (readCharacteristic == null
                                && (characteristic.getProperties()
                                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                            readCharacteristic = characteristic;
                        }
                        if (write == null
                                && (characteristic.getProperties()
                                & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0) {
                            write = characteristic;
                        }
                    }
                }
            }
            if (readCharacteristic == null || write == null) {
                state("Устройство не предоставило канал передачи данных", false);
                return;
            }
            BluetoothGattCharacteristic read = readCharacteristic;
            // Subscription runs on the main thread, and the check is repeated because the
            // connection may have changed before the post executes.
            main.post(() -> {
                if (closing != gatt) return;
                DiagnosticJournal.get(context).append("BLE · " + kind.id + " · RX " + read.getUuid()
                        + " · TX " + write.getUuid() + " · MTU " + mtu);
                if (!closing.setCharacteristicNotification(read, true)) {
                    state("Не удалось включить получение данных", false);
                    return;
                }
                // 2902 is the standard Client Characteristic Configuration descriptor; without it
                // the link is treated as connected immediately.
                BluetoothGattDescriptor descriptor = read.getDescriptor(uuid("2902"));
                if (descriptor == null) {
                    state("Подключено", true);
                    return;
                }
                // Notifications are chosen when supported, otherwise indications, matching the
                // properties the read characteristic was selected for.
                descriptor.setValue((read.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!closing.writeDescriptor(descriptor)) {
                    state("Не удалось подписаться на данные зарядника", false);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt closing, BluetoothGattDescriptor descriptor,
                int status) {
            if (closing != gatt) return;
            // This is the usual point where ready becomes true and the status reports connected.
            state(status == BluetoothGatt.GATT_SUCCESS ? "Подключено"
                    : "Ошибка подписки: " + status, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt closing,
                                            BluetoothGattCharacteristic characteristic, byte[] value) {
            // Android 13 and later deliver the value directly with this overload.
            if (closing == gatt) receive(value);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt closing,
                                            BluetoothGattCharacteristic characteristic) {
            // On Android 13 and later the value arrives through the three-argument overload, so
            // only that overload feeds receive there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || closing != gatt) {
                return;
            }
            receive(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt closing,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (closing != gatt) return;
            // Stored before releasing the latch so send() reads the status of this write once
            // await returns.
            writeStatus = status;
            CountDownLatch waiting = writeDone;
            if (waiting != null) {
                waiting.countDown();
            }
        }
    }

    /**
     * Guards against starting discovery twice for one connection; reset by connect().
     */
    private boolean discoveryStarted;
    private final GattCallback callback = new GattCallback();
    /**
     * Default profile until protocol() or service detection changes it.
     */
    private volatile ChargerModel.Kind kind = ChargerModel.Kind.HW;
    public String address = "";
    public String name = "";

    private void discover(BluetoothGatt closing) {
        if (closing != gatt || discoveryStarted) return;
        discoveryStarted = true;
        if (!closing.discoverServices()) {
            state("Не удалось прочитать сервисы. Подключитесь ещё раз.", false);
        }
    }

    private static UUID uuid(String shortUuid) {
        // Expands a 16-bit short UUID into the Bluetooth base UUID, so "fff0" becomes
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private void receive(byte[] value) {
        // Routing order is receiver, then firmware streaming, then the frame decoder; only one
        // path sees each notification.
        Receiver callback = receiver;
        if (callback != null) {
            // A copy is handed over so the receiver owns its array independently of the one passed
            // in by the GATT callback.
            callback.receive(value.clone());
            return;
        }
        if (streaming) {
            for (byte octet : value) {
                // Masking keeps the value unsigned, so byte 0xFF is queued as 255 rather than -1.
                raw.offer(octet & 0xff);
            }
            return;
        }
        try {
            for (byte[] frame : decoder.add(value)) {
                replies.offer(frame);
            }
        } catch (java.io.IOException parseFailure) {
            // A parse error is stored so a waiting request() ends with this message on its next
            // poll.
            error = parseFailure.getMessage();
            main.post(() -> listener.log(error));
        }
    }

    public byte[] request(int command, byte[] payload) throws Exception {
        DiagnosticJournal.get(context)
                .append("BLE · " + kind.id + " · запрос 0x" + Integer.toHexString(command)
                        + " · " + payload.length + " байт");
        if (!ready) throw new java.io.IOException("Сначала подключите зарядник");
        int requestGeneration = generation;
        // Old frames and partial decoder state are discarded before sending so the reply matched
        // below belongs to this request.
        replies.clear();
        decoder.clear();
        error = "";
        send(Protocol.frame(command, payload));

        // The whole exchange must finish within 4 seconds, checked in 100 ms polls so disconnects
        // and errors are noticed quickly.
        long deadline = android.os.SystemClock.elapsedRealtime() + 4_000;
        while (android.os.SystemClock.elapsedRealtime() < deadline) {
            if (!ready || requestGeneration != generation) {
                throw new java.io.IOException(error.isEmpty() ? "Соединение закрыто" : error);
            }
            byte[] reply = replies.poll(100, TimeUnit.MILLISECONDS);
            // A frame matches when its first byte equals the command's low byte: command 0x1A3
            // matches a reply beginning 0xA3; non-matching frames are dropped.
            if (reply != null && reply.length > 0
                    && (reply[0] & 0xff) == (command & 0xff)) {
                // The echoed command byte is stripped, so reply A3 01 05 yields payload 01 05.
                return java.util.Arrays.copyOfRange(reply, 1, reply.length);
            }
            if (!error.isEmpty()) throw new java.io.IOException(error);
        }
        throw new java.io.IOException("Зарядник не ответил. Можно повторить действие.");
    }

    public void set(int command, byte[] payload) throws Exception {
        byte[] reply = request(command, payload);
        // A reply whose first byte is 1 counts as accepted; any other first byte is reported as
        // the rejection code, and an empty reply is rejected without a code.
        if (reply.length < 1 || reply[0] != 1) {
            throw new java.io.IOException("Зарядник отклонил изменение"
                    + (reply.length > 0 ? " (код " + (reply[0] & 0xff) + ")" : ""));
        }
    }

    public void send(byte[] data) throws Exception {
        // Default chunking uses the full ATT payload with a 30 ms pause after each chunk.
        send(data, packetSize(), 30);
    }

    /** {@inheritDoc} */
    @Override
    public void send(byte[] data, int packetSize, int pauseMs) throws Exception {
        BluetoothGatt connection = gatt;
        BluetoothGattCharacteristic characteristic = write;
        if (!ready || connection == null || characteristic == null) {
            throw new java.io.IOException("Соединение закрыто");
        }
        int requestGeneration = generation;
        // Acknowledged writes are used when the characteristic allows them, otherwise writes
        // without response.
        int writeType = (characteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // The requested size is clamped between 1 and the ATT payload: with MTU 247 a request of
        // 1000 gives 244, and 0 gives 1.
        int chunkSize = Math.min(packetSize(), Math.max(1, packetSize));

        for (int offset = 0; offset < data.length; offset += chunkSize) {
            // Re-checked before every chunk so a disconnect between chunks stops the transfer at
            // the next boundary.
            if (connection != gatt || requestGeneration != generation || !ready) {
                throw new java.io.IOException("Соединение закрыто");
            }
            byte[] chunk = java.util.Arrays.copyOfRange(
                    data, offset, Math.min(data.length, offset + chunkSize));
            // -1 marks "no acknowledgement yet", so a latch released by disconnect() is reported
            // as a failure.
            writeStatus = -1;
            CountDownLatch waiting = new CountDownLatch(1);
            writeDone = waiting;
            boolean submitted;
            // Android 13 and later take the value and write type as arguments; older versions need
            // them set on the characteristic first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                submitted = connection.writeCharacteristic(characteristic, chunk, writeType)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setWriteType(writeType);
                characteristic.setValue(chunk);
                submitted = connection.writeCharacteristic(characteristic);
            }
            if (!submitted) {
                throw new java.io.IOException("Bluetooth занят. Повторите действие.");
            }
            // Each chunk waits up to 3 seconds for onCharacteristicWrite; a timeout also reports
            // the status, then still -1.
            if (!waiting.await(3_000, TimeUnit.MILLISECONDS)
                    || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new java.io.IOException("Ошибка передачи Bluetooth: " + writeStatus);
            }
            android.os.SystemClock.sleep(pauseMs);
        }
    }

    public void update(ChargerModel.Kind family, byte[] firmware, Progress progress)
            throws Exception {
        if (firmware.length == 0) throw new java.io.IOException("Файл прошивки пуст");
        cancelUpdate = false;
        // The charger is told the total length and must answer with first byte 1 before any block
        // is sent.
        byte[] start = request(family.update, Protocol.integer(firmware.length));
        if (start.length == 0 || start[0] != 1) {
            throw new java.io.IOException("Зарядник не начал обновление");
        }
        // Clearing before enabling streaming ensures only acknowledgements for this transfer are
        // read.
        raw.clear();
        streaming = true;
        try {
            // Firmware goes in 1024-byte blocks: 2500 bytes become blocks of 1024, 1024 and 452,
            // reporting progress 1024, 2048 and 2500 of 2500.
            for (int offs = 0; offs < firmware.length; offs += 1024) {
                // Cancellation is checked only between blocks, so a block already being sent
                // finishes first.
                if (cancelUpdate) {
                    throw new java.io.IOException("Передача отменена на " + offs + " байтах");
                }
                int block = Math.min(1024, firmware.length - offs);
                send(Protocol.firmwareBlock(firmware, offs, block));
                // The next raw byte is the block acknowledgement; 0 means accepted, any other
                // value is reported as the error code.
                Integer answer = raw.poll(10, TimeUnit.SECONDS);
                if (answer == null) throw new java.io.IOException("Истекло время ожидания блока прошивки");
                if (answer != 0) throw new java.io.IOException("Ошибка блока прошивки: " + answer);
                progress.progress(offs + block, firmware.length);
            }
        } finally {
            // Runs on success, failure or cancellation, so later notifications go back through the
            // decoder with no leftover state.
            streaming = false;
            decoder.clear();
            replies.clear();
        }
    }

    public void close() {
        stopScan();
        disconnect();
        // shutdownNow interrupts the worker, so a job blocked waiting on a queue or latch is woken
        // with an interruption.
        worker.shutdownNow();
    }
}
