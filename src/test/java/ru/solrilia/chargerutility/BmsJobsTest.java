/*
 * Each test opens the BMS screen on the JBD board, then ends that session and repeats the job on
 * the ANT board, checking both the text shown and the state left in the board. The helpers tap by
 * visible text or by view tag and idle the main looper. They wait for text with shows, which
 * reports the whole root text on failure. The settings tests read JBD EEPROM words back through
 * word. The last test builds a ThresholdSliderView and a ThresholdLadderView on a bare activity to
 * check touch, accessibility steps and layout height.
 */
package ru.solrilia.chargerutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solrilia.chargerutility.Screen.answer;
import static ru.solrilia.chargerutility.Screen.choose;
import static ru.solrilia.chargerutility.Screen.texts;
import static ru.solrilia.chargerutility.Screen.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.solrilia.chargerutility.stubs.StubAntBoard;
import ru.solrilia.chargerutility.stubs.StubBle;
import ru.solrilia.chargerutility.stubs.StubJbdBoard;
import ru.solrilia.chargerutility.ui.GlassUi;
import ru.solrilia.chargerutility.ui.ThresholdLadderView;
import ru.solrilia.chargerutility.ui.ThresholdSliderView;

/** Jobs B5 to B11 of the BMS screen, driven as a user drives them, against the JBD and ANT stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BmsJobsTest {
    private static final String JBD = "A4:C1:38:5E:11:01";
    private static final String ANT = "C8:47:80:00:00:05";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubJbdBoard jbd = new StubJbdBoard();
    private final StubAntBoard ant = new StubAntBoard(false);
    /**
     * Screen of the board opened last; each open replaces it.
     */
    private BmsActivity screen;

    @Before public void nearby() {
        Screen.bluetoothReady();
        StubBle.add(JBD, jbd);
        StubBle.add(ANT, ant);
    }

    @After public void end() throws Exception {
        // A dialog left open by a failing step is dismissed before the session ends.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        Screen.endSession();
    }

    /** Opens the BMS screen on a board, as a home row does, and waits for its first readings. */
    private void open(String address, String profile) throws Exception {
        // Every board here opens under the name "BMS"; only the address and profile differ.
        screen = Screen.openBms(address, "BMS", profile);
    }

    private void tap(String text) {
        Screen.tap(Screen.root(screen), text);
    }

    private void tapTag(String tag) {
        // Clicks the tagged view and idles the main looper, so work posted by the click has run
        // before the next check.
        screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shows(String... values) throws InterruptedException {
        for (String value : values) {
            try {
                // Values are awaited in turn. A timeout in waitFor is an AssertionError, which is
                // rethrown with the full root text so the failure shows what was on screen.
                waitFor(() -> texts(screen).contains(value));
            } catch (AssertionError missing) {
                throw new AssertionError(value + " not in:\n" + texts(Screen.root(screen)));
            }
        }
    }

    @Test public void b5MosSwitchesOfJbdAndAnt() throws Exception {
        open(JBD, "jbd_bms");
        // Each tap toggles the charge MOS; the screen reports the state the board confirmed, and
        // the board field is checked as well.
        tap("Ключ заряда");
        shows("Подтверждено: заряд выключен, разряд включён");
        assertFalse(jbd.chargeMos);
        tap("Ключ заряда");
        shows("Подтверждено: заряд включён, разряд включён");
        assertTrue(jbd.chargeMos);

        Screen.endSession();
        // Before each switch to ANT in this class, the ANT board is registered again after
        // endSession.
        StubBle.add(ANT, ant);
        // The board's access level is raised to 2 before the discharge switch is tapped.
        ant.accessLevel = 2;
        open(ANT, "ant_bms");
        tap("Ключ разряда");
        shows("Подтверждено: заряд включён, разряд выключен");
        assertFalse(ant.dischargeOn);
    }

    @Test public void b6EachProtectionLeadsToItsCardMosRowsOrNote() throws Exception {
        open(JBD, "jbd_bms");
        // Sets bits 0, 11 and 12 (1 + 2048 + 4096 = 6145); each must appear as a protection row, a
        // threshold reference or a MOS note.
        jbd.protectionBits = 1 | 1 << 11 | 1 << 12;
        shows("Перенапряжение ячейки", "Защита · Пороги защиты · Максимум ячейки: 3,321 В", "MOS заблокированы программно");
        // This row opens a dialog, which is dismissed before the next tap.
        tap("Ошибка микросхемы измерения (AFE)");
        assertTrue(texts(Screen.root(screen)).contains("AFE"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // The MOS row leads to the note tagged bms_mos_note, whose text starts with the same
        // title.
        tap("MOS заблокированы программно");
        assertTrue(((android.widget.TextView) screen.getWindow().getDecorView().findViewWithTag("bms_mos_note"))
                .getText().toString().startsWith("MOS заблокированы программно: "));
        // A protection tied to a threshold first reads the settings, then opens the matching
        // voltage card.
        tap("Перенапряжение ячейки");
        // The settings are read, then the voltage card is open on its cell group.
        shows("Ячейка · верхний предел", "Перенапряжение ячейки\n3,650 В");

        Screen.endSession();
        StubBle.add(ANT, ant);
        // Bit 4 of the ANT protections; its row opens the lower cell limit card.
        ant.protections = 1 << 4;
        open(ANT, "ant_bms");
        tap("Низкое напряжение ячейки");
        shows("Ячейка · нижний предел", "Низкое напряжение ячейки: отключение\n2,5 В");
    }

    @Test public void b7SettingsAreEditedValidatedWrittenAndReadBack() throws Exception {
        open(JBD, "jbd_bms");
        tap("Настройки");
        shows("Настройки прочитаны", "Пределы напряжения");
        tap("Пределы напряжения");
        shows("Перенапряжение ячейки\n3,650 В");
        // One step up from 3,650 V gives 3,66 V, which is kept as an unwritten edit, so the
        // pending count is 1.
        tapTag("bms_step_up_cell_ov");
        shows("3,66 В · не записано", "Не записано: 1");
        tapTag("bms_setting_cell_ov_release");
        // 70 V lies outside what the register can hold, so the screen refuses the edit and shows
        // the register's range.
        answer(AlertDialog.BUTTON_POSITIVE, "70");
        shows("Возврат после перенапряжения: Возврат после перенапряжения: регистр вмещает 0,000…65,535 В");
        tapTag("bms_setting_cell_ov_release");
        // A release of 3,7 V is above the 3,66 V cutoff; it is accepted but flagged with a
        // hysteresis warning.
        answer(AlertDialog.BUTTON_POSITIVE, "3,7");
        shows("Ячейка · верхний предел: Порог возврата защиты выше порога отключения — проверьте гистерезис перед записью.");
        tapTag("bms_setting_cell_ov_release");
        // A dot decimal is accepted too; 3,5 V lies below the cutoff, so the warning goes away.
        answer(AlertDialog.BUTTON_POSITIVE, "3.5");
        assertFalse(texts(screen).contains("гистерезис"));
        tap("Балансировка");
        View slider = screen.getWindow().getDecorView().findViewWithTag("bms_slider_balance_start");
        // An accessibility scroll moves the slider one step, to 3,41 V.
        slider.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        shows("3,41 В · не записано");
        tap("Дополнительные");
        tapTag("bms_category_socTable");
        // The SOC table category shows a curve view.
        assertNotNull(screen.getWindow().getDecorView().findViewWithTag("bms_soc_curve"));
        tapTag("bms_category_hardware");
        tap("Уровень 2: задержка перенапряжения");
        choose("2 с");
        tapTag("bms_category_functions");
        tap("Зуммер");
        // Five edits are pending: overvoltage, its release, balance start, the level-2 delay and
        // the buzzer.
        shows("Не записано: 5");
        tap("Записать в BMS");
        shows("Перенапряжение ячейки: Записано: 3,660 В", "Возврат после перенапряжения: Записано: 3,500 В",
                "Уровень 2: задержка перенапряжения: Записано: 2 с", "Зуммер: Записано: Включено");
        // Read back from the board's EEPROM: 3660, 3500 and 3410 match the written 3,660, 3,500
        // and 3,410 V, and bits 12–13 of register 0x39 hold 1 for the chosen delay.
        assertEquals(3660, word(0x24));
        assertEquals(3500, word(0x25));
        assertEquals(3410, word(0x2A));
        assertEquals(1, word(0x39) >> 12 & 3);
        assertEquals(0x0414, word(0x2D));
        // After a full write, no edit is left pending.
        assertFalse(texts(screen).contains("Не записано"));

        // ANT: the board refuses a write below its access level; the edit stays.
        Screen.endSession();
        StubBle.add(ANT, ant);
        open(ANT, "ant_bms");
        tap("Настройки");
        shows("Пределы напряжения");
        tap("Пределы напряжения");
        // One step up the ANT overvoltage cutoff from its read value of 3,65 V.
        tapTag("bms_step_up_cellOvProtect");
        shows("3,66 В · не записано");
        tap("Записать в BMS");
        // At access level 1 the board refuses with code 2; the edit stays pending and the board
        // still holds 3,65.
        shows("Перенапряжение ячейки: отключение: BMS отклонила запись (код 2) · нужен уровень доступа 3, сейчас 1", "Не записано: 1");
        assertEquals("3,65", ant.get("cellOvProtect"));
    }

    private int word(int register) {
        // Each entry is two bytes, high byte first: {0x0E, 0x4C} gives 14 × 256 + 76 = 3660.
        // Masking with 0xFF keeps a negative byte from sign-extending into the high bits.
        byte[] raw = jbd.eeprom.get(register);
        return (raw[0] & 0xFF) << 8 | raw[1] & 0xFF;
    }

    @Test public void b8DeviceTabShowsInformationAndCounterPlaques() throws Exception {
        open(JBD, "jbd_bms");
        tap("Устройство");
        shows("Модель\nSP04S034-L4S-100A", "Серийный номер\n1234", "Штрихкод · только чтение\nSP04S034-2206-0001",
                "Всего срабатываний защит\n3", "Перезапуски системы\n3");
        tap("Дата производства");
        // The date is typed as day.month.year; until it is written, the screen shows it in ISO
        // form next to the date the board holds.
        answer(AlertDialog.BUTTON_POSITIVE, "01.02.2023");
        shows("Дата производства\n2023-02-01\nНе записано · в BMS: 15.06.2022");
        tap("Записать в BMS");
        shows("Дата производства\n01.02.2023");
        // The board stores the date packed as day | month << 5 | (year − 2000) << 9, so 01.02.2023
        // gives 1 + 64 + 11776 = 11841.
        assertEquals(1 | 2 << 5 | 23 << 9, jbd.productionDate);

        Screen.endSession();
        StubBle.add(ANT, ant);
        open(ANT, "ant_bms");
        tap("Устройство");
        shows("Версия прошивки\n2.1.7", "Уникальный код · только чтение\nANT24A0000012345", "Циклы\n12",
                "Перенапряжение ячеек\n2", "Накопленная ёмкость разряда · только чтение\n1234 А·ч");
    }

    @Test public void b9JbdCommandsCalibrationsCapacityBalanceTestAndAntCommandsAndAccess() throws Exception {
        open(JBD, "jbd_bms");
        tap("Устройство");
        shows("Всего срабатываний защит\n3");
        // Clearing the protection history and then refreshing the counters takes the total from 3
        // to 0.
        tap("Очистить историю защит");
        shows("Очистить историю защит: Команда принята BMS");
        tap("Обновить счётчики");
        shows("Всего срабатываний защит\n0");
        tap("Остаток ёмкости");
        // After each calibration the screen reads back what the board shows; a 5 A discharge entry
        // is shown, and stored by the board, as −5 A.
        answer(AlertDialog.BUTTON_POSITIVE, "50");
        shows("Остаток ёмкости: BMS показывает 50,00 А·ч");
        tap("Ток разряда");
        answer(AlertDialog.BUTTON_POSITIVE, "5");
        shows("Ток разряда: BMS показывает -5,00 А");
        assertEquals(-5.0, jbd.currentA, 0.001);
        tap("Тест балансировки");
        // Of four cells the odd ones are 1 and 3, so bits 0 and 2 are set: 0b0101.
        choose("Нечётные ячейки");
        shows("Тест запущен");
        assertEquals(0b0101, jbd.balanceBits);
        tap("Остановить тест");
        shows("Тест балансировки: Тест остановлен");
        // Stopping the test also leaves the board out of factory mode.
        assertFalse(jbd.factory);

        Screen.endSession();
        StubBle.add(ANT, ant);
        open(ANT, "ant_bms");
        tap("Устройство");
        shows("Уровень доступа\n1");
        // The status read is tapped only once the info reading has finished.
        waitFor(() -> !texts(screen).contains("Чтение сведений о BMS…"));
        tap("Прочитать состояние BMS");
        // The status as the board sent it: access level 1, then 4 sensors and 16 cells.
        shows("Прочитать состояние BMS: Ответ BMS: 1.0.4.16.");
        // Logs in at level 3 with a password; the request code then shows the board's unique code.
        tap("Войти с паролем");
        choose("Уровень 3");
        answer(AlertDialog.BUTTON_POSITIVE, "12345678");
        shows("Уровень доступа 3: Открыт уровень доступа 3");
        tap("Код запроса");
        shows("ANT24A0000012345");
        tap("Ввести код авторизации");
        answer(AlertDialog.BUTTON_POSITIVE, ant.authorizationCode);
        shows("Код авторизации: Открыт уровень доступа 9");
        // The level is dropped back to 1 so the quick code has to open level 9 on its own.
        ant.accessLevel = 1;
        tap("Ввести быстрый код авторизации");
        answer(AlertDialog.BUTTON_POSITIVE, ant.quickAuthorizationCode);
        shows("Код авторизации: Открыт уровень доступа 9");
        tap("Очистить журнал BMS");
        // Clearing the log asks for confirmation first.
        answer(AlertDialog.BUTTON_POSITIVE);
        shows("Очистить журнал BMS: Команда принята BMS");
    }

    @Test public void b10JbdPasswordsAndBluetoothName() throws Exception {
        open(JBD, "jbd_bms");
        tap("Устройство");
        shows("Всего срабатываний защит\n3");
        // From here the board checks passwords, and it refuses a wrong one with its error code.
        jbd.password = "123456";
        tap("Ввести пароль BMS");
        answer(AlertDialog.BUTTON_POSITIVE, "111111");
        shows("Пароль BMS: Неверный пароль BMS (0x83)");
        tap("Ввести пароль BMS");
        answer(AlertDialog.BUTTON_POSITIVE, "123456");
        shows("Пароль BMS: Пароль принят");
        tap("Сменить пароль");
        // Changing the password takes the old one and then the new one.
        answer(AlertDialog.BUTTON_POSITIVE, "123456", "654321");
        shows("Пароль BMS: Новый пароль принят BMS");
        assertEquals("654321", jbd.password);
        // The password set here opens factory mode for two settings writes; the board keeps it.
        tap("Настройки");
        tap("Пределы напряжения");
        // Two writes in a row, each one step up from the previous value: 3,660, then 3,670.
        for (String written : new String[]{"3,660", "3,670"}) {
            tapTag("bms_step_up_cell_ov");
            tap("Записать в BMS");
            shows("Перенапряжение ячейки: Записано: " + written + " В");
        }
        assertEquals("654321", jbd.password);
        tap("Устройство");
        tap("Сбросить пароль");
        answer(AlertDialog.BUTTON_POSITIVE);
        shows("Пароль BMS: Пароль BMS сброшен");
        // The reset clears the board's password to null.
        assertEquals(null, jbd.password);
        tap("Имя Bluetooth");
        // The board takes the new Bluetooth name, and its name() returns it.
        answer(AlertDialog.BUTTON_POSITIVE, "JBD-GARAGE");
        shows("Модуль принял имя «JBD-GARAGE»");
        assertEquals("JBD-GARAGE", jbd.name());
    }

    @Test public void b11FigExportAndImportWithItsConsentsRefusingAnotherFile() throws Exception {
        open(JBD, "jbd_bms");
        tap("Устройство");
        shows("Всего срабатываний защит\n3");
        File fig = new File(app.getCacheDir(), "board.fig");
        // The exported file must start with the FileCode line and carry the overvoltage value in
        // fixed-width columns.
        pick("Сохранить в файл", fig);
        shows("Файл .fig сохранён");
        String text = Files.readString(fig.toPath());
        assertTrue(text, text.startsWith("FileCode                 3838\n") && text.contains("CellOverVoltage          3650\n"));

        File other = new File(app.getCacheDir(), "notes.txt");
        Files.writeString(other.toPath(), "CellOverVoltage 3000\n");
        // A file without the FileCode line is refused before anything is written.
        pick("Загрузить из файла", other);
        shows("Это не файл настроек JBD: нет строки FileCode 3838");

        // The edited file changes one setting and one identification field.
        Files.writeString(fig.toPath(), text.replace("CellOverVoltage          3650", "CellOverVoltage          3600")
                .replace("SerialNumber             1234", "SerialNumber             999"));
        pick("Загрузить из файла", fig);
        assertTrue(texts(Screen.root(screen)).contains("Идентификация батареи"));
        // Both dialogs are declined, first the battery identification and then the unconfirmed
        // addresses, so only the setting is written and the identification fields are reported as
        // skipped.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts(Screen.root(screen)).contains("Неподтверждённые адреса"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        shows("CellOverVoltage: Записано: 3600", "пропущено: ManufactureDate, SerialNumber, CycleCount");
        assertEquals(3600, word(0x24));
        // The serial number word at 0x16 stays 1234 although the file said 999.
        assertEquals(1234, word(0x16));
    }

    private void pick(String action, File file) {
        tap(action);
        // The tap started an activity for a result; the test answers it with the file's Uri and
        // RESULT_OK, then idles so the screen handles the result.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void b7SliderReachesAPartialLastStepAndAnnouncesItsStepsAndTheLadderTakesTheCurvesHeight() {
        // A bare activity hosts the two views, so their layout is checked outside the BMS screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        host.setContentView(page);
        List<String> chosen = new ArrayList<>();
        ThresholdSliderView slider = new ThresholdSliderView(host);
        slider.configure("Порог", 0, 10, 3, 0, "В", 0xFF74EFC8, chosen::add);
        slider.bindState(3.0, null, null, false);
        page.addView(slider, new LinearLayout.LayoutParams(400, -2));
        ThresholdLadderView ladder = new ThresholdLadderView(host, false);
        ladder.bind(List.of(), 5.0, "");
        page.addView(ladder, new LinearLayout.LayoutParams(400, -2));
        // 100 ms of idling lets both views lay out at 400 px wide before the touches and the
        // height check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 10 lies a third of a step past 9: a tap at the track's end still takes it.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.getWidth(), 10, 0));
        }
        assertEquals("10", chosen.get(chosen.size() - 1));
        // One backward step from 10 lands on 7, and the content description announces the value
        // with its label and unit.
        slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        assertEquals("Порог: 7 В", slider.getContentDescription().toString());
        // Once given SOC points, the ladder takes the curve's height of 102 dp.
        ladder.setSocPoints(new float[]{0, 3000, 100, 3400});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GlassUi.dp(host, 102), ladder.getHeight());
    }
}
