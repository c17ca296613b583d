/*
 * The one BMS connection of the process. It owns the Bluetooth link and the protocol driver, polls
 * the board while the link is up, integrates the session totals and keeps the samples the chart
 * draws. Screens read it and observe it; the foreground service keeps the process alive meanwhile.
 */
package ru.solrilia.chargerutility.bms.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solrilia.chargerutility.BleClient;
import ru.solrilia.chargerutility.bms.BmsDriver;
import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.JbdDriver;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.ant.AntDriver;
import ru.solrilia.chargerutility.export.DiagnosticJournal;

/** Process-wide BMS session: link, driver, poll loop, totals and chart samples. */
public final class BmsSession {
    /** Chart samples kept; older ones drop off the front. */
    private static final int MAX_SAMPLES = 600;
    private static BmsSession shared;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private final BmsTotals totals = new BmsTotals();
    /** {volts, amps, seconds since the first sample}; guarded by itself. */
    private final List<float[]> samples = new ArrayList<>();
    private volatile JbdBleLink link;
    private volatile BmsDriver driver;
    private volatile BmsProfile profile = BmsProfile.JBD;
    private volatile String address = "";
    private volatile String name = "";
    private volatile String status = "Нет подключения";
    private volatile boolean ready;
    private volatile int generation;
    private long firstSampleAt;

    public static synchronized BmsSession get(Context context) {
        if (shared == null) shared = new BmsSession(context.getApplicationContext());
        return shared;
    }

    private BmsSession(Context context) {
        this.context = context;
    }

    public boolean ready() { return ready; }
    public String address() { return address; }
    public String name() { return name; }
    public String status() { return status; }
    public BmsProfile profile() { return profile; }
    /** Null before the first connect. */
    public BmsDriver driver() { return driver; }
    /** The driver's parsed state, or null before the first connect. */
    public JbdState state() { BmsDriver current = driver; return current == null ? null : current.state(); }
    public BmsTotals totals() { return totals; }
    /** The ANT driver, null unless the session's profile is ANT. */
    public AntDriver ant() { BmsDriver current = driver; return current instanceof AntDriver ? (AntDriver) current : null; }

    public List<float[]> samples() {
        synchronized (samples) { return new ArrayList<>(samples); }
    }

    /** Time covered by samples(). */
    public long samplesSpanMs() {
        synchronized (samples) {
            return samples.size() < 2 ? 0 : (long) ((samples.get(samples.size() - 1)[2] - samples.get(0)[2]) * 1000);
        }
    }

    /** Calls observer on the main thread after every change, until closed. */
    public AutoCloseable observe(Runnable observer) {
        observers.add(observer);
        return () -> observers.remove(observer);
    }

    /** Drops any current link and connects to address with profile; a new session starts. */
    public void connect(String address, String name, BmsProfile profile) {
        disconnect();
        int expected = ++generation;
        this.address = address;
        this.name = name == null || name.isEmpty() ? address : name;
        this.profile = profile;
        totals.reset();
        synchronized (samples) { samples.clear(); }
        JbdBleLink created = new JbdBleLink(context, (text, isReady) -> linkStatus(expected, text, isReady), profile);
        link = created;
        driver = driver(profile, created);
        driver.setLogger(line -> DiagnosticJournal.get(context).append(line));
        created.connect(address);
    }

    /** Connects again to the last device. */
    public void reconnect() {
        if (!address.isEmpty()) connect(address, name, profile);
    }

    public void disconnect() {
        generation++;
        JbdBleLink current = link;
        boolean wasLinked = current != null;
        if (current != null) current.disconnect();
        link = null;
        ready = false;
        if (wasLinked) {
            BmsConnectionService.stop(context);
            status("BMS отключена");
        }
    }

    /**
     * The one place a driver is made for a profile. A JBD driver keeps the password used or set on
     * this phone in the preferences, per board address, and tries it before clearing the board's.
     */
    private BmsDriver driver(BmsProfile profile, JbdBleLink link) {
        if (profile == BmsProfile.ANT) return new AntDriver(link);
        JbdDriver jbd = new JbdDriver(link);
        SharedPreferences saved = context.getSharedPreferences("charger", Context.MODE_PRIVATE);
        String key = "bms.password." + address;
        jbd.passwords = new JbdDriver.Passwords() {
            @Override public String get() { return saved.getString(key, null); }
            @Override public void save(String password) { saved.edit().putString(key, password).apply(); }
        };
        return jbd;
    }

    private void linkStatus(int expected, String text, boolean isReady) {
        if (expected != generation) return;
        boolean was = ready;
        ready = isReady;
        if (isReady && !was) {
            context.getSharedPreferences("charger", Context.MODE_PRIVATE).edit()
                    .putString("bms.last_address", address)
                    .putString("bms.last_name", name)
                    .putString("bms.profile." + address, profile.id)
                    // The scan lists this address as a BMS from now on, even when its name says nothing.
                    .putString("device.category." + address, "bms")
                    .apply();
            BmsConnectionService.start(context);
            poll(expected);
        } else if (!isReady && was) {
            BmsConnectionService.stop(context);
        }
        status(text);
    }

    private void poll(int expected) {
        BmsDriver polled = driver;
        Thread thread = new Thread(() -> {
            try { polled.readDevice(); }
            catch (IOException ignored) {
                // The model name is optional; the readings below still go on.
            }
            while (expected == generation && ready) {
                try {
                    JbdState.Basic basic = polled.readStatus();
                    polled.readCells();
                    sample(basic);
                    changed(expected, "BMS подключена");
                } catch (IOException error) {
                    changed(expected, BleClient.message(error));
                }
                try { Thread.sleep(polled.pollIntervalMs()); }
                catch (InterruptedException stopped) { return; }
            }
        }, "bms-poll");
        thread.setDaemon(true);
        thread.start();
    }

    private void sample(JbdState.Basic basic) {
        if (basic.voltage == null || basic.current == null) return;
        long now = SystemClock.elapsedRealtime();
        totals.sample(System.currentTimeMillis(), now, basic.voltage, basic.current);
        synchronized (samples) {
            if (samples.isEmpty()) firstSampleAt = now;
            samples.add(new float[]{basic.voltage.floatValue(), basic.current.floatValue(), (now - firstSampleAt) / 1000f});
            if (samples.size() > MAX_SAMPLES) samples.remove(0);
        }
    }

    private void changed(int expected, String text) {
        main.post(() -> {
            if (expected == generation && ready) status(text);
        });
    }

    /** On the main thread: records the status and tells the observers. */
    private void status(String text) {
        if (!text.equals(status)) DiagnosticJournal.get(context).append("BMS · " + text);
        status = text;
        for (Runnable observer : observers) observer.run();
    }
}
