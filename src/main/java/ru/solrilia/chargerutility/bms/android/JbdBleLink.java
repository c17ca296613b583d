/*
 * Connects to a battery management system over Bluetooth LE and exposes it as a blocking byte
 * transport. connect asks DeviceApproval, waits for the BLE stack to settle and opens GATT, then
 * the callbacks request an MTU, discover services, pick a write/notify characteristic pair and
 * enable notifications before status reports ready. Reconnects, the 16-second watchdog and
 * listener updates run on the main looper, while write and read block their caller on latches and
 * on a queue fed by notifications. A generation counter bumped by disconnect makes every step
 * still scheduled for an older attempt return without effect.
 */
package ru.solrilia.chargerutility.bms.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.solrilia.chargerutility.Protocol;
import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.JbdProtocol;
import ru.solrilia.chargerutility.network.DeviceApproval;

/** JBD/ANT GATT transport with bounded, settled reconnects. */
public final class JbdBleLink implements BmsTransport {
    /**
     * Receives user-facing text and readiness; status() only ever calls it through the main
     * handler, so it always runs on the main thread.
     */
    public interface Listener { void status(String text, boolean ready); }

    /**
     * Descriptor written on the notify characteristic to turn notifications or indications on;
     * onDescriptorWrite matches this UUID to finish subscribing.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Quiet time required after a scan stop or GATT release; settleDelayMs subtracts the time
     * already elapsed from it.
     */
    private static final long GATT_SETTLE_MS = 380L;

    /** Upper bound on automatic reconnect attempts before the link is ready. */
    private static final int MAX_CONNECT_RETRIES = 3;
    /**
     * Static, so a release by any instance delays the next connect of every instance; 0 means
     * nothing has been released yet.
     */
    private static volatile long lastBleReleaseAtMs;
    private final Context context;
    private final Listener listener;
    private final BmsProfile profile;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Notification payloads in arrival order; an empty array is queued as a wake-up marker when
     * the link drops or is closed.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * Candidate write/notify pairs in discovery order; channelIndex selects the active one and
     * nextChannel advances it.
     */
    private final List<Channel> channels = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic write;
    private volatile UUID notifyId = JbdProtocol.NOTIFY;
    private volatile boolean ready;
    /**
     * Latch for the chunk currently in flight; the write callback or a disconnect counts it down,
     * and it is null when no write waits.
     */
    private volatile CountDownLatch writing;
    /**
     * Non-null only while nextChannel waits, which switches subscriptionDone from reporting status
     * to releasing this latch.
     */
    private volatile CountDownLatch subscribing;
    private volatile int writeStatus;
    private String address = "";
    /**
     * Keeps services() from starting a second discovery when both the MTU callback and the
     * 1.5-second fallback fire.
     */
    private boolean discovering;
    private int channelIndex;
    /**
     * Automatic reconnects made in the current attempt; connect, disconnect and a ready status
     * reset it.
     */
    private int connectRetries;

    /** Records the moment a BLE scan was stopped so the next connect can wait for the stack to settle. */
    public static void noteScanStopped() { lastBleReleaseAtMs = monotonicMs(); }
    /**
     * Based on nanoTime, so changes to the wall clock cannot stretch or skip the settle delay.
     */
    private static long monotonicMs() { return System.nanoTime() / 1_000_000L; }

    /** @return delay needed after a scan or GATT release before Android's BLE stack is safe to touch again. */
    public static long settleDelayMs(final long nowMs, final long lastReleaseAtMs) {
        // Nothing released yet, or a clock earlier than the release, means no wait. Released at
        // 1000 and now 1100 gives 380 − 100 = 280 ms; now 1500 gives max(0, −120) = 0.
        if (lastReleaseAtMs <= 0L || nowMs < lastReleaseAtMs) return 0L;
        return Math.max(0L, GATT_SETTLE_MS - (nowMs - lastReleaseAtMs));
    }

    /**
     * Runs on the main looper, directly or posted; a generation mismatch means a disconnect or a
     * newer connect happened since it was scheduled.
     */
    private void openGatt(final int expectedGeneration) {
        if (expectedGeneration != generation) return;
        final BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status("Включите Bluetooth для подключения BMS", false);
            return;
        }
        try {
            discovering = false;
            ready = false;
            write = null;
            main.removeCallbacks(timeout);
            // Restarts the 16-second watchdog for this attempt; it fires only if the link has not
            // become ready by then.
            main.postDelayed(timeout, 16_000);
            // Direct connection (autoConnect false) over the LE transport; the result is stored
            // before callbacks can compare against it.
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) status("Не удалось открыть Bluetooth-соединение с BMS", false);
        } catch (RuntimeException exception) {
            status("Не удалось подключиться: " + exception.getMessage(), false);
        }
    }

    /**
     * Bumped only by disconnect; scheduled openGatt calls and approval callbacks compare a
     * captured copy against it.
     */
    private int generation;
    /**
     * Calls disconnect before status, because disconnect clears all pending main-looper messages
     * and would drop a status posted earlier.
     */
    private final Runnable timeout = () -> {
        if (!ready) {
            disconnect();
            status("BMS не ответила. Проверьте питание и повторите подключение.", false);
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(final BluetoothGatt connected, final int result, final int state) {
            // Callbacks from a GATT object already replaced or closed are ignored.
            if (connected != gatt) return;
            if (result == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                // If the MTU request cannot start, discovery begins at once; otherwise
                // onMtuChanged starts it, with a 1.5-second posted fallback in case that callback
                // never arrives.
                if (!connected.requestMtu(185)) services(connected);
                else main.postDelayed(() -> services(connected), 1_500);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED || result != BluetoothGatt.GATT_SUCCESS) {
                final boolean wasReady = ready;
                // Captured before anything else changes so the scheduled retry is dropped if
                // disconnect or connect runs in the meantime.
                final int releasedGeneration = generation;
                ready = false;
                discovering = false;
                write = null;
                gatt = null;
                // Only for result 133 is the device's cached service table refreshed before the
                // handle is closed.
                if (result == 133) refreshDeviceCache(connected);
                try { connected.disconnect(); } catch (final RuntimeException ignored) {}
                try { connected.close(); } catch (final RuntimeException ignored) {}
                // Marks the release so the next connectApproved waits out the settle delay.
                lastBleReleaseAtMs = monotonicMs();
                // The new state is passed as the DISCONNECTED constant, so here the decision rests
                // on readiness, the status code and the retry budget.
                if (shouldRetryConnect(wasReady, result, BluetoothProfile.STATE_DISCONNECTED, connectRetries)) {
                    final int attempt = ++connectRetries;
                    main.removeCallbacks(timeout);
                    main.postDelayed(timeout, 16_000);
                    status(attempt == 1 ? "Подключаем BMS…" : "Подключаем BMS… повтор " + attempt, false);
                    // Attempt 1 reopens after 450 ms, attempt 2 after 850 ms, attempt 3 after 1300
                    // ms; readers and writers stay blocked until the retries succeed or run out.
                    main.postDelayed(() -> openGatt(releasedGeneration), retryDelayMs(attempt));
                    return;
                }
                // Wakes a reader blocked in read, which then sees ready is false and throws; the
                // write latch is released for the same reason.
                received.offer(new byte[0]);
                final CountDownLatch activeWrite = writing;
                if (activeWrite != null) activeWrite.countDown();
                main.removeCallbacks(timeout);
                status("BMS отключена" + (result == BluetoothGatt.GATT_SUCCESS ? "" : " · Bluetooth " + result), false);
            }
        }
        // services() ignores a stale GATT object and a discovery already started by the fallback.
        @Override public void onMtuChanged(final BluetoothGatt mtuGatt, final int mtu, final int result) { services(mtuGatt); }
        @Override public void onServicesDiscovered(final BluetoothGatt discovered, final int result) {
            if (discovered != gatt) return;
            // A repeated discovery starts from an empty candidate list at the first index.
            channels.clear();
            channelIndex = 0;
            if (result == BluetoothGatt.GATT_SUCCESS) {
                if (profile == BmsProfile.JBD) {
                    final BluetoothGattService jbd = discovered.getService(JbdProtocol.SERVICE);
                    addChannel(jbd, JbdProtocol.WRITE, JbdProtocol.NOTIFY);
                    if (channels.isEmpty()) {
                        // Only when the named JBD service lacks usable characteristics are these
                        // pairs tried across every service, in this order, so a device can yield
                        // several candidates.
                        for (final int[] pair : new int[][]{{0xFF02, 0xFF01}, {0xFFE1, 0xFFE1}})
                            for (final BluetoothGattService service : discovered.getServices())
                                addChannel(service, uuid(pair[0]), uuid(pair[1]));
                    }
                } else {
                    // ANT candidates are collected in this order; the link starts on the first and
                    // nextChannel moves on through the rest.
                    for (final int[] pair : new int[][]{{0xFFE1, 0xFFE1}, {0xFFF3, 0xFFF4}, {0xFFF5, 0xFFF6}})
                        for (final BluetoothGattService service : discovered.getServices())
                            addChannel(service, uuid(pair[0]), uuid(pair[1]));
                }
            }
            // Without any candidate the link is closed first, then the profile-specific message is
            // posted so disconnect cannot clear it.
            if (channels.isEmpty()) {
                disconnect();
                status("Не найден Bluetooth-сервис " + profile.title + ". Проверьте выбранный тип BMS.", false);
            } else {
                subscribe(discovered);
            }
        }
        @Override public void onDescriptorWrite(final BluetoothGatt source, final BluetoothGattDescriptor descriptor, final int status) {
            // Only the descriptor of the currently selected notify characteristic completes a
            // subscription.
            if (source != gatt || !CCCD.equals(descriptor.getUuid()) || !notifyId.equals(descriptor.getCharacteristic().getUuid())) return;
            subscriptionDone(status == BluetoothGatt.GATT_SUCCESS);
        }
        @SuppressWarnings("deprecation") @Override public void onCharacteristicChanged(final BluetoothGatt source, final BluetoothGattCharacteristic changed) {
            // Below API 33 this overload delivers the payload; from 33 the value-carrying overload
            // below is used, so each level takes one path.
            if (Build.VERSION.SDK_INT < 33) accept(source, changed.getUuid(), changed.getValue());
        }
        @Override public void onCharacteristicChanged(final BluetoothGatt source, final BluetoothGattCharacteristic changed, final byte[] value) {
            accept(source, changed.getUuid(), value);
        }
        @Override public void onCharacteristicWrite(final BluetoothGatt source, final BluetoothGattCharacteristic changed, final int status) {
            if (source != gatt) return;
            writeStatus = status;
            final CountDownLatch active = writing;
            if (active != null) active.countDown();
        }
    };
    /**
     * Defaults to the JBD profile, which changes candidate selection and disables nextChannel.
     */
    public JbdBleLink(final Context context, final Listener listener) { this(context, listener, BmsProfile.JBD); }
    public JbdBleLink(final Context context, final Listener listener, final BmsProfile profile) {
        // The application context is kept, so the link holds no reference to the calling activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.profile = profile;
    }

    @Override public boolean ready() { return ready; }

    @SuppressWarnings("MissingPermission")
    public void connect(final String mac) {
        // Drops any current link and bumps the generation, so callbacks and delays from an earlier
        // attempt become stale.
        disconnect();
        connectRetries = 0;
        // From API 31 the connect permission is needed; without it the attempt stops before
        // approval is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            status("Для подключения разрешите Bluetooth на экране выбора устройств", false); return;
        }
        address = Protocol.address(mac);
        final int expected = generation;
        // The decision is dropped if disconnect or connect ran after it was requested, because the
        // generation captured here no longer matches.
        DeviceApproval.check(context, address, profile.id, decision -> {
            if (expected != generation) return;
            if (!decision.allowed()) status(decision.message(), false);
            else connectApproved(expected);
        });
    }

    private void connectApproved(final int expectedGeneration) {
        if (expectedGeneration != generation) return;
        // Waits only for the remainder of the settle time since the last scan stop or GATT
        // release.
        final long delay = settleDelayMs(monotonicMs(), lastBleReleaseAtMs);
        status("Подключаем BMS…", false);
        if (delay == 0) openGatt(expectedGeneration);
        else main.postDelayed(() -> openGatt(expectedGeneration), delay);
    }

    @Override 
    @SuppressWarnings("MissingPermission")
    public void disconnect() {
        // Invalidates every scheduled openGatt and pending approval callback of the previous
        // attempt.
        generation++;
        connectRetries = 0;
        // Removes the watchdog, pending retries, posted subscribe calls and any listener status
        // not yet delivered.
        main.removeCallbacksAndMessages(null);
        ready = false;
        write = null;
        final BluetoothGatt closing = gatt;
        gatt = null;
        discovering = false;
        received.clear();
        // The queue is emptied first so a blocked reader wakes on the marker instead of stale
        // data, then finds ready false.
        received.offer(new byte[0]);
        final CountDownLatch activeSubscription = subscribing;
        // Releasing both latches lets a waiting nextChannel or write return at once; each then
        // sees ready false and throws.
        if (activeSubscription != null) activeSubscription.countDown();
        final CountDownLatch activeWrite = writing;
        if (activeWrite != null) activeWrite.countDown();
        if (closing != null) {
            try { closing.disconnect(); closing.close(); } catch (final RuntimeException ignored) {}
            lastBleReleaseAtMs = monotonicMs();
        }
    }

    private void status(final String text, final boolean isReady) {
        // Every status call also sets readiness, so a failure message marks the link not ready.
        // Only a ready status cancels the watchdog and resets the retry budget, so the budget
        // counts every attempt until the link is ready, also those that connected and dropped.
        ready = isReady;
        if (isReady) { main.removeCallbacks(timeout); connectRetries = 0; }
        main.post(() -> listener.status(text, isReady));
    }

    @SuppressWarnings("MissingPermission")
    private void services(final BluetoothGatt connected) {
        // Stale handles and a discovery already in progress are ignored; the flag stays set until
        // a new openGatt or a drop clears it.
        if (connected != gatt || discovering) return;
        discovering = true;
        if (!connected.discoverServices()) {
            discovering = false;
            status("Не удалось прочитать сервисы BMS. Подключитесь ещё раз.", false);
        }
    }

    private static void refreshDeviceCache(final BluetoothGatt connected) {
        // Invokes a refresh method looked up by reflection; any failure, including its absence, is
        // ignored.
        try { BluetoothGatt.class.getMethod("refresh").invoke(connected); }
        catch (final Exception ignored) {}
    }

    private static UUID uuid(final int code) {
        // For example 0xFF02 gives 0000ff02-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    private void addChannel(final BluetoothGattService service, final UUID tx, final UUID rx) {
        if (service == null) return;
        final BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(tx);
        final BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(rx);
        if (writeCharacteristic == null || notifyCharacteristic == null) return;
        // A pair counts only if one side can be written, with or without response, and the other
        // can notify or indicate.
        if ((writeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) return;
        if ((notifyCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) return;
        channels.add(new Channel(writeCharacteristic, notifyCharacteristic));
    }

    private void subscribe(final BluetoothGatt connected) {
        if (connected != gatt) return;
        // Selecting the pair also sets notifyId, so accept and onDescriptorWrite follow the new
        // channel.
        final Channel channel = channels.get(channelIndex);
        write = channel.tx();
        notifyId = channel.rx().getUuid();
        // Drops payloads queued from the previous channel.
        received.clear();
        if (!connected.setCharacteristicNotification(channel.rx(), true)) {
            subscriptionDone(false);
            return;
        }
        final BluetoothGattDescriptor descriptor = channel.rx().getDescriptor(CCCD);
        // Without the descriptor, enabling notifications locally is treated as success.
        if (descriptor == null) {
            subscriptionDone(true);
            return;
        }
        // Notify is preferred when the characteristic supports both notify and indicate.
        final byte[] descriptorValue = (channel.rx().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        final boolean requested;
        // From API 33 the write returns a status code; earlier versions set the value on the
        // descriptor and return a boolean.
        if (Build.VERSION.SDK_INT >= 33) {
            requested = connected.writeDescriptor(descriptor, descriptorValue) == BluetoothGatt.GATT_SUCCESS;
        } else {
            descriptor.setValue(descriptorValue);
            requested = connected.writeDescriptor(descriptor);
        }
        if (!requested) subscriptionDone(false);
    }

    private void subscriptionDone(final boolean success) {
        // During nextChannel only readiness is set and the waiter released; on the first connect
        // success posts the ready status, which cancels the watchdog and resets retries.
        final CountDownLatch waiting = subscribing;
        if (waiting != null) {
            ready = success;
            waiting.countDown();
            return;
        }
        if (success) status("Bluetooth подключен · читаем BMS…", true);
        else { disconnect(); status("Не удалось включить ответы BMS. Повторите подключение.", false); }
    }

    /** Switches an ANT link to the next candidate channel; returns false when none is left. */
    public synchronized boolean nextChannel() throws IOException {
        // Must run off the main thread: subscribe is posted to the main looper, so waiting there
        // would block it until the 4-second timeout. Shares the monitor with write, so a switch
        // never interleaves with a chunked write.
        final BluetoothGatt connected = gatt;
        if (profile != BmsProfile.ANT || connected == null || channelIndex + 1 >= channels.size()) return false;
        final CountDownLatch waiting = new CountDownLatch(1);
        subscribing = waiting;
        // Clearing readiness first makes concurrent reads and writes fail until the new channel is
        // subscribed.
        ready = false;
        channelIndex++;
        main.post(() -> subscribe(connected));
        try {
            // A timeout, or a latch released by a failed subscription or a disconnect, both end in
            // IOException.
            if (!waiting.await(4_000, TimeUnit.MILLISECONDS) || !ready) throw new IOException("Нет ответа Bluetooth-канала ANT");
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Подключение BMS прервано", interrupted);
        } finally {
            // Cleared in every case so later subscription results go back to the status path.
            subscribing = null;
        }
        return true;
    }

    private void accept(final BluetoothGatt source, final UUID changed, final byte[] value) {
        // Payloads from a stale handle, from another characteristic or without a value are
        // dropped.
        if (source != gatt || !notifyId.equals(changed) || value == null) return;
        // A copy is queued so later reuse of the delivered array cannot change bytes waiting in
        // the queue.
        received.offer(value.clone());
    }

    @Override 
    public synchronized void write(final byte[] packet) throws IOException {
        // Snapshots taken once; each chunk compares the live handle with this one to detect a
        // reconnect or disconnect mid-packet.
        final BluetoothGatt connected = gatt;
        final BluetoothGattCharacteristic target = write;
        if (!ready || connected == null || target == null) throw new IOException("BMS не подключена");
        // Write-without-response is chosen whenever the characteristic allows it, even if it also
        // allows acknowledged writes.
        final boolean noResponse = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        final int type = noResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        try {
            // Packets go out in 20-byte chunks; 45 bytes become 0–19, 20–39 and 40–44, with a 12
            // ms pause after each chunk but the last.
            for (int offset = 0; offset < packet.length; offset += 20) {
                if (connected != gatt || !ready) throw new IOException("Соединение с BMS прервано");
                final byte[] chunk = Arrays.copyOfRange(packet, offset, Math.min(packet.length, offset + 20));
                final CountDownLatch waiting = new CountDownLatch(1);
                writing = waiting;
                // Preset to success so that a latch released without a write callback counts as
                // completed. The link check after the wait catches a dropped connection.
                writeStatus = BluetoothGatt.GATT_SUCCESS;
                final boolean started;
                if (Build.VERSION.SDK_INT >= 33) {
                    started = connected.writeCharacteristic(target, chunk, type) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    target.setWriteType(type);
                    target.setValue(chunk);
                    started = connected.writeCharacteristic(target);
                }
                if (!started) throw new IOException("Bluetooth не принял команду. Повторите операцию.");
                // Without response a missing callback after 300 ms still counts as sent;
                // acknowledged writes wait up to 4 seconds and fail on timeout.
                final boolean completed = waiting.await(noResponse ? 300 : 4_000, TimeUnit.MILLISECONDS);
                if (connected != gatt || !ready) throw new IOException("Соединение с BMS прервано");
                if (completed && writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new IOException("Ошибка передачи Bluetooth " + writeStatus);
                }
                if (!completed && !noResponse) throw new IOException("Bluetooth не подтвердил передачу команды");
                if (offset + 20 < packet.length) Thread.sleep(12);
            }
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Передача BMS прервана", interrupted);
        } finally { writing = null; }
    }

    /**
     * Returns null when the timeout expires or, for a timeout of zero or less, when the queue is
     * empty; callers must tell null apart from the empty marker.
     */
    @Override public byte[] read(final long timeoutMs) throws IOException, InterruptedException {
        if (!ready) throw new IOException("BMS не подключена");
        final byte[] value = timeoutMs <= 0 ? received.poll() : received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        // Catches a drop that happened while waiting, when the marker or a late payload was taken.
        if (!ready) throw new IOException("Соединение с BMS прервано");
        return value;
    }

    /**
     * One candidate pair: tx receives writes, rx delivers notifications or indications.
     */
    private record Channel(BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
    }

    /** Back-off before the given reconnect attempt. */
    public static long retryDelayMs(final int attempt) {
        // Attempt 1 or less gives 450 ms, attempt 2 gives 850 ms, and any later attempt gives 1300
        // ms.
        if (attempt <= 1) return 450L;
        if (attempt == 2) return 850L;
        return 1_300L;
    }

    public static boolean shouldRetryConnect(final boolean wasReady, final int status, final int newState, final int retriesAttempted) {
        // Only connections that never became ready are retried, at most three times, and only for
        // the four listed status codes; a drop after ready is reported instead.
        return !wasReady
                && newState == BluetoothProfile.STATE_DISCONNECTED
                && retriesAttempted < MAX_CONNECT_RETRIES
                && (status == 133 || status == 62 || status == 8 || status == 257);
    }
}
