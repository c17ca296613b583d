package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solrilia.chargerutility.Screen.tap;
import static ru.solrilia.chargerutility.Screen.texts;
import static ru.solrilia.chargerutility.Screen.waitFor;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solrilia.chargerutility.bms.android.BmsConnectionService;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubJbdBoard;

@RunWith(RobolectricTestRunner.class)
public class BmsActivityTest {
    private static final String JBD = "A4:C1:38:5E:11:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubJbdBoard board = new StubJbdBoard();

    @Before public void nearby() {
        Screen.bluetoothReady();
        StubBle.add(JBD, board);
    }

    @After public void end() throws Exception {
        Screen.endSession();
    }

    /** Opens the screen from a home row and waits for the first readings. */
    private BmsActivity connected() throws Exception {
        return Screen.openBms(JBD, "JBD-SP04S034", "jbd_bms");
    }

    @Test public void connectsJbdAndTheNotificationReopensTheScreen() throws Exception {
        connected();
        assertEquals(JBD, app.getSharedPreferences("charger", Context.MODE_PRIVATE).getString("bms.last_address", ""));
        assertEquals("jbd_bms", app.getSharedPreferences("charger", Context.MODE_PRIVATE).getString("bms.profile." + JBD, ""));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BmsConnectionService.class.getName(), started.getComponent().getClassName());
        BmsConnectionService service = Robolectric.buildService(BmsConnectionService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        BmsActivity again = Robolectric.buildActivity(BmsActivity.class, reopen).setup().get();
        assertTrue(texts(again).contains("JBD-SP04S034\n"));
        assertTrue(texts(again).contains("BMS подключена"));
    }

    @Test public void overviewShowsTheBoardsValuesChartAndTotals() throws Exception {
        BmsActivity screen = connected();
        String shown = texts(screen);
        for (String value : new String[]{"13,24 В", "-4,20 А", "-55,6 Вт", "76,40 из 100,00 А·ч", "24,5 °C", "26,1 °C"}) {
            assertTrue(value + " in\n" + shown, shown.contains(value));
        }
        assertFalse(shown.contains("Выключен"));
        board.chargeMos = false;
        board.currentA = 10;
        waitFor(() -> texts(screen).contains("Выключен") && texts(screen).contains("10,00 А"));
        // The session chart shows the samples; the discharge before the change was integrated.
        assertEquals(View.VISIBLE, screen.getWindow().getDecorView().findViewWithTag("bms_chart").getVisibility());
        JSONObject report = screen.bugReportDetails();
        assertTrue(report.getJSONObject("totals").getDouble("dischargeAh") > 0);
        assertTrue(report.getJSONObject("totals").getDouble("chargeAh") > 0);
        assertTrue(report.getJSONObject("bmsConnection").getBoolean("connected"));
    }

    @Test public void cellsTabShowsVoltagesSpreadAndBalancing() throws Exception {
        BmsActivity screen = connected();
        tap(screen, "Ячейки");
        String shown = texts(screen);
        for (String value : new String[]{"Ячейки · 4", "3,298 В · №4", "3,321 В · №3", "23 мВ", "Ячейка 3\n3,321 В · баланс",
                "Ячейка 1\n3,312 В\n"}) {
            assertTrue(value + " in\n" + shown, shown.contains(value));
        }
        assertTrue(shown.contains("Балансировка\n№3"));
        board.balanceBits = 0;
        waitFor(() -> texts(screen).contains("Балансировка\nне идёт"));
    }

    @Test public void disconnectsAndReconnects() throws Exception {
        BmsActivity screen = connected();
        shadowOf(app).clearStartedServices();
        tap(screen, "Отключить");
        assertTrue(texts(screen).contains("BMS отключена"));
        assertEquals(BmsConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        board.soc = 40;
        tap(screen, "Подключиться снова");
        waitFor(() -> texts(screen).contains("BMS подключена") && texts(screen).contains("40 %"));
        assertTrue(texts(screen).contains("Отключить"));
    }
}
