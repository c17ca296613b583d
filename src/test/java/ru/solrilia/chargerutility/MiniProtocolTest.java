/*
 * Feeds one HWCAN reply into MiniProtocol and checks the parsed values, status text, telemetry and
 * settings display, then checks command and action encoding.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MiniProtocolTest {
    @Test public void repliesFillValuesInTheCatalogLayoutAndCommandsScaleBack() {
        MiniProtocol hwcan = new MiniProtocol();
        // Fields are separated by ';', ',' or spaces; the A value 53500 is stored as SV "53.5".
        hwcan.receive(ChargerModel.Kind.HWCAN, "A:53500; B:12000,BTNAME:HW-9 STATE:DONE MODULES:3 I:7.5".getBytes(StandardCharsets.UTF_8));
        assertEquals("53.5", hwcan.values.get("SV"));
        assertEquals("HW-9", hwcan.values.get("BTNAME"));
        assertEquals("Зарядка завершена", hwcan.status);
        assertEquals(3.0, Telemetry.metrics(ChargerModel.Kind.HWCAN).get(18).read(hwcan.telemetry()), 0);
        assertEquals(7.5, Telemetry.current(ChargerModel.Kind.HWCAN, hwcan.telemetry()), 0);
        byte[] settings = hwcan.settings(ChargerModel.Kind.HWCAN);
        assertEquals("53.5 В", UnifiedCatalog.key(ChargerModel.Kind.HWCAN, "SV").setting().display(settings));
        assertEquals("HW-9", UnifiedCatalog.key(ChargerModel.Kind.HWCAN, "BTNAME").setting().display(settings));
        // SA2 is absent from the reply, so its setting displays a dash.
        assertEquals("—", UnifiedCatalog.key(ChargerModel.Kind.HWCAN, "SA2").setting().display(settings));
        assertArrayEquals("setv:54250".getBytes(StandardCharsets.UTF_8),
                MiniProtocol.command(ChargerModel.Kind.HWCAN, UnifiedCatalog.key(ChargerModel.Kind.HWCAN, "SV"), "54,25").get(0));
        // The semicolon splits the input into two separate actions.
        assertEquals(2, MiniProtocol.action(ChargerModel.Kind.CAN_CONTROL, "F9C9FF;F9CA01").size());
    }
}
