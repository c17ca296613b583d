/*
 * Runs a 12-second low-latency BLE scan and turns the stream of results into a sorted device list
 * for a Listener. Scan callbacks post their work to a main-looper Handler, where found, pending
 * and status are updated and the listener is called. Each result replaces the entry for its
 * address. One 180 ms refresh is armed per burst, so the listener gets batched updates rather than
 * one per advertisement. start resets everything and arms the finish timer, stop cancels the
 * timers and the scan, and close also drops any queued posts.
 */
package ru.solrilia.chargerutility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solrilia.chargerutility.bms.android.JbdBleLink;

/** Debounced BLE discovery: scan results arrive as a stream, while the screen needs stable rows. */
public final class DeviceScanner {
    public interface Listener {
        void updated(List<DeviceDiscovery.Device> devices, boolean scanning, String status);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds one row per address, so repeat advertisements overwrite the older row with the latest
     * RSSI and data.
     */
    private final Map<String, DeviceDiscovery.Device> found = new LinkedHashMap<>();
    /**
     * Set only while a scan is running, and cleared by stop.
     */
    private BluetoothLeScanner scanner;
    private boolean scanning;
    /**
     * True while a refresh is queued, which keeps at most one refresh posted at a time.
     */
    private boolean pending;
    private String status = "";

    /**
     * Posted 12 seconds after a successful start, and cancelled by stop or a new start.
     */
    private final Runnable finish = () -> {
        stop();
        status = "Поиск завершён";
        emit();
    };
    private final Runnable refresh = () -> {
        pending = false;
        emit();
    };
    private final ScanCallback callback = new ScanCallback() {
        @SuppressWarnings("MissingPermission")
        @Override
        public void onScanFailed(int error) {
            // Runs on the main handler like every other state change, so the status and listener
            // call follow any updates already queued.
            main.post(() -> {
                stop();
                status = "Bluetooth сообщил об ошибке поиска (" + error + "). Повторите поиск.";
                emit();
            });
        }

        @SuppressWarnings("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name;
            // Reading the name can throw SecurityException when Bluetooth permission is missing.
            // The row can then still take a name from the advertising data, or else its address.
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
                name = "";
            }
            byte[] advertising = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
            discovered(device.getAddress(), name, result.getRssi(), advertising);
        }
    };

    public DeviceScanner(Context context, Listener listener) {
        // Keeps the application context, so a long-lived scanner does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    @SuppressWarnings("MissingPermission")
    public void start() {
        // Stopping first cancels any earlier timer or scan. Clearing found means every early
        // return below emits an empty list with its status and scanning false.
        stop();
        found.clear();
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            status = "Bluetooth недоступен";
            emit();
            return;
        }
        if (!adapter.isEnabled()) {
            status = "Включите Bluetooth для поиска";
            emit();
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                status = "Поиск пока недоступен. Повторите попытку.";
                emit();
                return;
            }
            scanning = true;
            status = "Ищем устройства рядом…";
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list reports every nearby device, and sorting happens in
            // DeviceDiscovery.
            scanner.startScan(null, settings, callback);
            main.postDelayed(finish, 12_000);
            emit();
        } catch (RuntimeException error) {
            scanning = false;
            status = "Не удалось начать поиск: " + BleClient.message(error);
            emit();
        }
    }

    @SuppressWarnings("MissingPermission")
    public void stop() {
        main.removeCallbacks(finish);
        main.removeCallbacks(refresh);
        pending = false;
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
            }
            JbdBleLink.noteScanStopped();
            scanner = null;
        }
        scanning = false;
    }

    public void close() {
        stop();
        // Also removes the posts queued by discovered and onScanFailed, so none of those will
        // reach the listener afterwards.
        main.removeCallbacksAndMessages(null);
    }

    public void discovered(String address, String advertised, int rssi, byte[] advertising) {
        main.post(() -> {
            // A category the user saved for this address is used when detection recognises nothing.
            String saved = context.getSharedPreferences("charger", Context.MODE_PRIVATE)
                    .getString("device.category." + address, "");
            DeviceDiscovery.Category category = saved.equals("bms") ? DeviceDiscovery.Category.BMS
                    : saved.equals("charger") ? DeviceDiscovery.Category.CHARGER : null;
            found.put(address, DeviceDiscovery.device(address, advertised, rssi, advertising, category));
            // The first result in a quiet period schedules a refresh 180 ms later, and results
            // during that window only update found.
            if (!pending) {
                pending = true;
                main.postDelayed(refresh, 180);
            }
        });
    }

    public List<DeviceDiscovery.Device> devices() {
        // Returns a fresh sorted copy, so listeners may keep or change it without touching the
        // scanner's map.
        List<DeviceDiscovery.Device> result = new ArrayList<>(found.values());
        result.sort(DeviceDiscovery.byName(DeviceDiscovery.Device::name, DeviceDiscovery.Device::address));
        return result;
    }

    private void emit() {
        listener.updated(devices(), scanning, status);
    }
}
