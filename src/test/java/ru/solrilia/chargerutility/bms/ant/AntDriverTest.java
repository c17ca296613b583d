package ru.solrilia.chargerutility.bms.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.JbdDriver;
import ru.solrilia.chargerutility.bms.android.JbdBleLink;
import ru.solrilia.chargerutility.stubs.StubAntBoard;
import ru.solrilia.chargerutility.stubs.StubBle;

@RunWith(RobolectricTestRunner.class)
public class AntDriverTest {
    private static final String ADDRESS = "C8:47:80:00:00:05";
    private JbdBleLink link;

    @Before public void radio() {
        StubBle.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After public void close() {
        if (link != null) link.disconnect();
        StubBle.reset();
    }

    private AntDriver connect(StubAntBoard board) throws InterruptedException {
        StubBle.add(ADDRESS, board);
        link = new JbdBleLink(RuntimeEnvironment.getApplication(), (text, ready) -> { }, BmsProfile.ANT);
        link.connect(ADDRESS);
        for (int i = 0; i < 200 && !link.ready(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(link.ready());
        return new AntDriver(link);
    }

    @Test public void currentBoardGivesTelemetryTakesSettingsCommandsAndRefusesBelowItsLevel() throws Exception {
        StubAntBoard board = new StubAntBoard(false);
        AntDriver ant = connect(board);
        assertEquals(52.86, ant.readStatus().voltage, 0.001);
        assertEquals(AntDriver.Generation.CURRENT, ant.generation());
        assertEquals("ant_bms", ant.state.protocol);
        assertEquals(4.2, ant.state.basic.current, 0.01);
        assertEquals(16, ant.readCells().count());
        assertEquals(1, (int) ant.accessLevel());

        AntSetting trip = AntCatalog.find("cellOvProtect");
        JbdDriver.WriteResult refused = ant.writeSetting(trip, "3.6");
        assertEquals(JbdDriver.Outcome.REJECTED, refused.outcome);
        assertTrue(refused.message, refused.message.contains("нужен уровень доступа 3, сейчас 1"));
        assertEquals(JbdDriver.Outcome.REJECTED, ant.login(3, "87654321").outcome);
        assertTrue(ant.login(3, "12345678").success());

        ant.readSettings();
        assertEquals("3,65", trip.format(ant.value(trip)));
        assertEquals(JbdDriver.Outcome.CONFIRMED, ant.writeSetting(trip, "3.6").outcome);
        assertEquals("3,6", board.get("cellOvProtect"));

        assertTrue(ant.command(AntCommandCatalog.find("close_auto_balance"), null).success());
        assertTrue(ant.command(AntCommandCatalog.find("clear_sys_log"), null).message.contains("нужен уровень доступа 9"));
        assertEquals(JbdDriver.Outcome.CONFIRMED, ant.setMos(false, null).outcome);
        assertFalse(board.chargeOn);
        ant.readCounters();
        assertEquals(12, (int) ant.counterStatus("packCycNum").value);
    }

    @Test public void legacyBoardAnswersItsPollAndSwitchesMos() throws Exception {
        StubAntBoard board = new StubAntBoard(true);
        AntDriver ant = connect(board);
        ant.timeoutMs = 400;
        assertEquals(52.9, ant.readStatus().voltage, 0.001);
        assertEquals(AntDriver.Generation.LEGACY, ant.generation());
        assertFalse(ant.supportsSettings());
        assertEquals(JbdDriver.Outcome.CONFIRMED, ant.setMos(null, false).outcome);
        assertFalse(board.dischargeOn);
    }

    @Test public void decoderDropsAFrameWithABrokenCrcAndKeepsTheNextOne() {
        byte[] bad = AntProtocol.response(0xA1, 0x32, 0x10, new byte[]{0});
        bad[6] = 5;
        byte[] good = AntProtocol.response(0xA1, 0x32, 0x10, new byte[]{0});
        byte[] both = java.util.Arrays.copyOf(bad, bad.length + good.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        AntProtocol.Decoder decoder = new AntProtocol.Decoder();
        List<AntProtocol.Frame> frames = decoder.feed(both);
        assertEquals(1, frames.size());
        assertEquals(0, frames.get(0).payload[0]);
        assertEquals(1, decoder.invalidFrames);
    }
}
