/*
 * Stand-in for a BMS relay (HW CAN family, unified protocol): it takes text commands on ffe1
 * (service ffe0, which also holds ffe7, and both are advertised as ChargerDiscovery expects of a
 * relay) and answers from its own values with `CODE:value` tokens split by `;`. With withCan set it
 * also offers the fff0 service of a CAN-Control charger.
 */
package ru.solrilia.chargerutility.stubs;

import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StubBmsRelay implements StubBle.Peripheral {
    private static final UUID DATA = StubBle.uuid16("ffe1");
    public String target = "A4:C1:38:0B:55:21";
    public String state = "IDLE";
    public int rssi;
    public boolean withCan;
    /** Every command text the app wrote, in order. */
    public final List<String> commands = new ArrayList<>();

    @Override public String name() { return "BMS Relay 2"; }

    @Override public List<UUID> advertised() { return List.of(StubBle.uuid16("ffe0"), StubBle.uuid16("ffe7")); }

    @Override public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(StubBle.service(StubBle.uuid16("ffe0"), DATA, StubBle.uuid16("ffe7")));
        if (withCan) services.add(StubBle.service(StubBle.uuid16("fff0"), StubBle.uuid16("fff1"), StubBle.uuid16("fff2")));
        return services;
    }

    @Override public synchronized void onWrite(StubBle.Link link, UUID characteristic, byte[] value) {
        String command = new String(value, StandardCharsets.UTF_8);
        commands.add(command);
        String reply;
        if (command.equals("BMSSTAT?")) {
            reply = "TARGET:" + target + ";STATE:" + state + ";RSSI:" + rssi + ";VER:1.3;MODEL:RELAY-2";
        } else if (command.startsWith("G-")) {
            target = command.substring(2);
            reply = "TARGET:" + target;
        } else if (command.startsWith("BMSPWDSET:")) {
            reply = "OK";
        } else if (command.equals("BMSCAN:START")) {
            state = "SCANNING";
            reply = "STATE:" + state;
        } else if (command.equals("BMSCONN:START")) {
            state = "CONNECTED";
            rssi = -61;
            reply = "STATE:" + state + ";RSSI:" + rssi;
        } else if (command.equals("BMSCAN:STOP") || command.equals("BMSCONN:STOP") || command.equals("BMSREBOOT")) {
            state = "IDLE";
            rssi = 0;
            reply = "STATE:" + state;
        } else {
            reply = "ERR:" + command;
        }
        link.notify(DATA, reply.getBytes(StandardCharsets.UTF_8));
    }
}
