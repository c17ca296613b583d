/*
 * Robolectric tests of ANT BMS support: two connect a stub board through the BMS screen and check
 * the driver the session picked, one feeds the frame decoder a corrupted frame followed by a valid
 * one, and one checks the CSV row of a state built without charge level or MOS data. Bluetooth is
 * made ready before each test and the session is ended after it, so no connection carries into the
 * next test.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solrilia.chargerutility.bms.JbdDriver;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.android.BmsSession;
import ru.solrilia.chargerutility.bms.ant.AntDriver;
import ru.solrilia.chargerutility.bms.ant.AntProtocol;
import ru.solrilia.chargerutility.stubs.StubAntBoard;
import ru.solrilia.chargerutility.stubs.StubBle;

@RunWith(RobolectricTestRunner.class)
public class AntBoardTest {
    private static final String ANT = "C8:47:80:00:00:05";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void radio() {
        Screen.bluetoothReady();
    }

    @After public void end() throws Exception {
        Screen.endSession();
    }

    /** Opens the BMS screen on the board and waits for its live voltage; returns the session's ANT driver. */
    private AntDriver connected(StubAntBoard board, String voltage) throws Exception {
        // The stub is registered under the address before the screen opens, so the screen's
        // connection attempt reaches this board.
        StubBle.add(ANT, board);
        Screen.openBms(ANT, board.name(), "ant_bms", voltage);
        // The driver is read from the session the screen opened, so the test sees what the app
        // itself negotiated with the board.
        return BmsSession.get(app).ant();
    }

    @Test public void currentBoardConnects() throws Exception {
        AntDriver ant = connected(new StubAntBoard(false), "52,86 В");
        assertEquals(AntDriver.Generation.CURRENT, ant.generation());
    }

    @Test public void legacyBoardAnswersItsPollAndSwitchesMos() throws Exception {
        StubAntBoard board = new StubAntBoard(true);
        AntDriver ant = connected(board, "52,90 В");
        assertEquals(AntDriver.Generation.LEGACY, ant.generation());
        assertFalse(ant.supportsSettings());
        // The command must come back confirmed, and the stub's discharge flag shows that it
        // actually reached the board.
        assertEquals(JbdDriver.Outcome.CONFIRMED, ant.setMos(null, false).outcome);
        assertFalse(board.dischargeOn);
    }

    @Test public void decoderDropsAFrameWithABrokenCrcAndKeepsTheNextOne() {
        byte[] bad = AntProtocol.response(0xA1, 0x32, 0x10, new byte[]{0});
        // Changing one byte of the first frame makes its checksum fail.
        bad[6] = 5;
        byte[] good = AntProtocol.response(0xA1, 0x32, 0x10, new byte[]{0});
        // Both frames go in a single feed call, so the decoder has to drop the bad frame and still
        // find the good one right behind it.
        byte[] both = Arrays.copyOf(bad, bad.length + good.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        AntProtocol.Decoder decoder = new AntProtocol.Decoder();
        List<AntProtocol.Frame> frames = decoder.feed(both);
        assertEquals(1, frames.size());
        assertEquals(0, frames.get(0).payload[0]);
        assertEquals(1, decoder.invalidFrames);
    }

    @Test public void anExternalStateLeavesAnUnknownChargeLevelAndMosStatesEmptyInItsCsvRow() {
        JbdState state = new JbdState();
        state.basic = JbdState.Basic.measurements(52.8, 1.0, null, null, null, null, 0, new Double[0],
                null, null, 0, List.of(), List.of(), true, "");
        // Time, voltage, current, power, SOC, capacity, MOS charge, MOS discharge, protections, balancing.
        String[] row = state.csvRow(0).split(";", -1);
        // Splitting with limit -1 keeps trailing empty fields, so every column index stays valid;
        // unknown values must appear as empty cells rather than zero or false.
        assertEquals("", row[4]);
        assertEquals("", row[6]);
        assertEquals("", row[7]);
    }
}
