/*
 * Stand-in for the Bluetooth LE radio and the devices around the phone. Registered peripherals
 * (a JBD board, an ANT board, a charger) advertise in every scan the app starts and answer over
 * GATT through Robolectric's Bluetooth shadows: StubBle.Scanner, StubBle.Device and StubBle.Gatt
 * replace Robolectric's own shadows (see src/test/resources/robolectric.properties). GATT
 * callbacks come from one radio thread, as binder callbacks do on a phone; scan results come on
 * the main thread.
 */
package ru.solrilia.chargerutility.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StubBle {
    /** One device near the phone. */
    public interface Peripheral {
        String name();
        /** Service UUIDs put in the advertisement, may be empty. */
        List<UUID> advertised();
        /** A fresh GATT tree for one connection. */
        List<BluetoothGattService> services();
        /** The app wrote value to the characteristic; the device answers through link. */
        void onWrite(Link link, UUID characteristic, byte[] value);
    }

    /** The device's side of one connection. */
    public interface Link {
        /** Sends a notification of the characteristic to the app. */
        void notify(UUID characteristic, byte[] value);
    }

    private static final Map<String, Peripheral> PERIPHERALS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-radio");
        thread.setDaemon(true);
        return thread;
    });
    /** Time a link takes to come up, so that connectGatt has returned before the callback. */
    private static final long LINK_DELAY_MS = 40;

    private StubBle() {}

    public static void add(String address, Peripheral peripheral) { PERIPHERALS.put(address, peripheral); }

    public static void remove(String address) { PERIPHERALS.remove(address); }

    public static void reset() { PERIPHERALS.clear(); }

    /** A 16-bit Bluetooth SIG UUID such as "ff00". */
    public static UUID uuid16(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** A service with one characteristic per UUID, each writable and notifying with its CCC descriptor. */
    public static BluetoothGattService service(UUID service, UUID... characteristics) {
        BluetoothGattService result = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"),
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            result.addCharacteristic(characteristic);
        }
        return result;
    }

    static ScanResult advertisement(String address, Peripheral peripheral) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(2); bytes.write(0x01); bytes.write(0x06);
        byte[] name = peripheral.name().getBytes(StandardCharsets.UTF_8);
        bytes.write(name.length + 1); bytes.write(0x09); bytes.write(name, 0, name.length);
        for (UUID id : peripheral.advertised()) {
            int shortId = (int) (id.getMostSignificantBits() >>> 32) & 0xffff;
            bytes.write(3); bytes.write(0x03); bytes.write(shortId & 0xff); bytes.write(shortId >> 8);
        }
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(peripheral.name());
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), -55, System.nanoTime());
    }

    /** Reports every registered device to each scan the app starts. */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            Handler main = new Handler(Looper.getMainLooper());
            // Filters and settings are ignored here: every registered device is posted once per
            // scan. Android reports only advertisements that match the filters, and keeps
            // reporting them while the scan runs.
            for (Map.Entry<String, Peripheral> entry : PERIPHERALS.entrySet()) {
                ScanResult result = advertisement(entry.getKey(), entry.getValue());
                main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Connects to a registered device, or fails as an absent one does (status 133). */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
            Peripheral peripheral = PERIPHERALS.get(real.getAddress());
            Gatt shadow = Shadow.extract(gatt);
            shadow.peripheral = peripheral;
            // autoConnect is ignored, and an unknown address fails after 40 ms with status 133. On
            // Android an autoConnect request waits for the device instead of failing, and a direct
            // attempt fails only after a timeout of several seconds.
            RADIO.schedule(() -> {
                if (peripheral == null) {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadow.connected = true;
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            }, LINK_DELAY_MS, TimeUnit.MILLISECONDS);
            return gatt;
        }
    }

    /** The app's side of one GATT connection, served by the connected device. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt implements Link {
        @RealObject private BluetoothGatt real;
        volatile Peripheral peripheral;
        volatile boolean connected;
        private List<BluetoothGattService> services;

        private void radio(Runnable work) { RADIO.execute(work); }

        @Implementation
        @Override
        protected boolean discoverServices() {
            if (!connected) return false;
            if (services == null) {
                services = peripheral.services();
                for (BluetoothGattService service : services) addDiscoverableService(service);
            }
            radio(() -> super.discoverServices());
            return true;
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            if (!connected) return false;
            // Reports the requested MTU unchanged. Android reports the value negotiated with the
            // device, which can be smaller and is capped at 517.
            radio(() -> getGattCallback().onMtuChanged(real, mtu, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // Accepts any characteristic and ignores enable, and notify below delivers whether or
            // not notifications were enabled. On Android, onCharacteristicChanged arrives only for
            // characteristics registered here whose device was also told through the CCC
            // descriptor.
            return connected;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            return writeDescriptor(descriptor, descriptor.getValue()) == BluetoothGatt.GATT_SUCCESS;
        }

        @Implementation
        @Override
        protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            if (!connected) return BluetoothGatt.GATT_FAILURE;
            // The value is neither stored in the descriptor nor sent anywhere, and success is
            // reported for any descriptor.
            radio(() -> getGattCallback().onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS));
            return BluetoothGatt.GATT_SUCCESS;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return writeCharacteristic(characteristic, characteristic.getValue(), characteristic.getWriteType())
                    == BluetoothGatt.GATT_SUCCESS;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            if (!connected || value == null) return BluetoothGatt.GATT_FAILURE;
            byte[] copy = value.clone();
            // Another write is accepted while earlier ones are still queued. Android allows one
            // outstanding GATT operation and refuses the next until its callback has come.
            radio(() -> {
                getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
                if (connected) peripheral.onWrite(this, characteristic.getUuid(), copy);
            });
            return BluetoothGatt.GATT_SUCCESS;
        }

        @Implementation
        @Override
        protected void disconnect() {
            if (!connected) return;
            connected = false;
            radio(() -> getGattCallback().onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }

        @Implementation
        @Override
        protected void close() {
            connected = false;
            super.close();
        }

        @Override
        public void notify(UUID characteristic, byte[] value) {
            radio(() -> {
                if (!connected) return;
                for (BluetoothGattService service : services) {
                    BluetoothGattCharacteristic target = service.getCharacteristic(characteristic);
                    if (target == null) continue;
                    target.setValue(value);
                    getGattCallback().onCharacteristicChanged(real, target, value.clone());
                    return;
                }
            });
        }
    }
}
