/*
 * The settings map of an ANT board: one AntSetting for each ANT row of BmsSettingsLayout, read
 * with function 0x02 and written with 0x22 (AntProtocol). Registers are byte addresses, as the
 * password registers of AntProtocol show (0x014A, 0x0152, ... eight bytes apart).
 *
 * The plan. AntProtocol fixes only a few registers; they are kept:
 *   0x014A..0x0175  passwords 1..5 (8 bytes each, the fifth 12), AntProtocol.authenticate;
 *   0x0176..0x0191  authorisation code (12 bytes) and quick authorisation code (16 bytes), written
 *                   with 0x23 only, not settings;
 *   0x028C..0x029B  the unique code (16 bytes), read by AntProtocol.fallbackChallenge.
 * Every other row takes the next free bytes from 0x0000 in the layout's order, skipping the ranges
 * above: numbers are 2 bytes little-endian (temperatures and offsets signed), capacities 4 bytes in
 * millionths of an ampere-hour (the unit of the status frame), flag words 2 bytes, module masks 4
 * bytes, texts 16 bytes of zero-padded UTF-8. Any byte range of the plan can be read in one request
 * of up to 255 bytes. Access levels: reading needs level 1 (a password, the level of its number);
 * writing needs 3, calibration and device information 5, the unique code and hidden rows 9.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solrilia.chargerutility.bms.BmsProfile;
import ru.solrilia.chargerutility.bms.BmsSettingsLayout;

/** Настройки ANT BMS по ключам раскладки {@link BmsSettingsLayout}. */
public final class AntCatalog {
    public static final int PASSWORDS = 0x014A;
    public static final int UNIQUE_CODE = 0x028C;
    private static final int[][] FIXED = {{PASSWORDS, 0x0192}, {UNIQUE_CODE, UNIQUE_CODE + 16}};

    /** In register order. */
    public static final List<AntSetting> ALL;
    /** One past the last byte of the plan. */
    public static final int END;
    private static final Map<String, AntSetting> BY_KEY = new LinkedHashMap<>();

    private enum Kind { U16, S16, AH, TEXT, FLAGS, MASK, ENUM }

    private static final class Spec {
        final String title, unit; final Kind kind; final int scale; final Map<Long, String> options;
        Spec(String title, Kind kind, String unit, int scale, Map<Long, String> options) {
            this.title = title; this.kind = kind; this.unit = unit; this.scale = scale; this.options = options;
        }
    }

    private static final Map<String, Spec> SPECS = new HashMap<>();

    private static void u(String key, String title, String unit, int scale) { SPECS.put(key, new Spec(title, Kind.U16, unit, scale, Map.of())); }
    private static void s(String key, String title, String unit) { SPECS.put(key, new Spec(title, Kind.S16, unit, 1, Map.of())); }
    private static void spec(String key, String title, Kind kind) { SPECS.put(key, new Spec(title, kind, kind == Kind.AH ? "А·ч" : "", 1, Map.of())); }
    private static void choice(String key, String title, String... names) {
        Map<Long, String> options = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) options.put((long) i, names[i]);
        SPECS.put(key, new Spec(title, Kind.ENUM, "", 1, options));
    }

    static {
        u("packCellNumSet", "Число ячеек", "", 1);
        spec("packPhysicsAhL", "Номинальная ёмкость", Kind.AH);
        choice("packCellType", "Тип ячеек", "LiFePO₄", "Тройной литий (NMC)", "Литий-титанат (LTO)", "Натрий-ионные", "LMFP");
        String[][] voltages = {{"cellOv", "Перенапряжение ячейки"}, {"cellUv", "Низкое напряжение ячейки"},
                {"packOv", "Перенапряжение батареи"}, {"packUv", "Низкое напряжение батареи"}};
        for (String[] v : voltages) {
            boolean cell = v[0].startsWith("cell");
            u(v[0] + "Warning", v[1] + ": предупреждение", "В", cell ? 1000 : 10);
            u(v[0] + "WarningRecover", v[1] + ": снятие предупреждения", "В", cell ? 1000 : 10);
            u(v[0] + "Protect", v[1] + ": отключение", "В", cell ? 1000 : 10);
            u(v[0] + "Recover", v[1] + ": возврат", "В", cell ? 1000 : 10);
        }
        u("packChMaxcurrent", "Рабочий ток заряда", "А", 1);
        for (String[] c : new String[][]{{"chOc", "Ток заряда"}, {"disOc", "Ток разряда"}}) {
            u(c[0] + "Warning", c[1] + ": предупреждение", "А", 1);
            u(c[0] + "WarningRecover", c[1] + ": снятие предупреждения", "А", 1);
            u(c[0] + "Protect", c[1] + ": отключение", "А", 1);
            u(c[0] + "ProtectDelay", c[1] + ": задержка отключения", "с", 1);
        }
        for (String[] t : new String[][]{{"packChOt", "Перегрев при заряде"}, {"packChUt", "Холод при заряде"},
                {"packDisOt", "Перегрев при разряде"}, {"packDisUt", "Холод при разряде"}}) {
            s(t[0] + "Warning", t[1] + ": предупреждение", "°C");
            s(t[0] + "WarningRecover", t[1] + ": снятие предупреждения", "°C");
            s(t[0] + "Protect", t[1] + ": отключение", "°C");
            s(t[0] + "Recover", t[1] + ": возврат", "°C");
        }
        u("balanceStartVoltage", "Напряжение начала балансировки", "В", 1000);
        u("balanceDifference", "Разница для включения балансировки", "В", 1000);
        u("balanceOffDifference", "Разница для остановки балансировки", "В", 1000);
        u("cellOv2Protect", "Перенапряжение ячейки, уровень 2: отключение", "В", 1000);
        u("cellOv2Recover", "Перенапряжение ячейки, уровень 2: возврат", "В", 1000);
        u("cellUv2Protect", "Низкое напряжение ячейки, уровень 2: отключение", "В", 1000);
        u("cellUv2Recover", "Низкое напряжение ячейки, уровень 2: возврат", "В", 1000);
        u("disOc2Protect", "Ток разряда, уровень 2: отключение", "А", 1);
        u("disOc2ProtectDelay", "Ток разряда, уровень 2: задержка", "мс", 1);
        u("shortCircuitCurrent", "Ток короткого замыкания", "А", 1);
        u("shortCircuitDelay", "Задержка защиты от короткого замыкания", "мкс", 1);
        u("cellVoltagetDifferenceWarning", "Разбаланс ячеек: предупреждение", "В", 1000);
        u("cellVoltagetDifferenceWarningRecover", "Разбаланс ячеек: снятие предупреждения", "В", 1000);
        u("cellVoltagetDifferenceProtec", "Разбаланс ячеек: отключение", "В", 1000);
        u("cellVoltagetDifferenceRecover", "Разбаланс ячеек: возврат", "В", 1000);
        s("mosUtWarning", "Перегрев MOS: предупреждение", "°C");
        s("mosUtWarningRecover", "Перегрев MOS: снятие предупреждения", "°C");
        s("packPowerOtProtect", "Перегрев MOS: отключение", "°C");
        s("packPowerOtRecover", "Перегрев MOS: возврат", "°C");
        u("bl7", "Влажность: предупреждение", "%", 1);
        u("bl8", "Влажность: снятие предупреждения", "%", 1);
        u("packSoc1Warning", "Низкий заряд, уровень 1", "%", 1);
        u("packSoc2Warning", "Низкий заряд, уровень 2", "%", 1);
        spec("packRemainAhSetL", "Остаток ёмкости", Kind.AH);
        for (int soc = 100; soc >= 0; soc -= 10)
            u("vSocTab" + soc, "Напряжение ячейки при " + soc + " %", "В", 1000);
        u("balanceHigVoltage", "Верхний предел балансировки", "В", 1000);
        u("balanceCurrent", "Ток балансировки", "А", 1);
        u("balanceChCurrent", "Ток заряда для балансировки", "А", 1);
        for (int i = 1; i <= 32; i++)
            u(String.format("cellConnectR%02d", i), "Сопротивление соединения " + i, "мОм", 100);
        u("temperatureShield", "Отключённые датчики температуры (маска)", "", 1);
        spec("jumperConL", "Перемычки 1–16", Kind.FLAGS);
        spec("jumperConH", "Перемычки 17–32", Kind.FLAGS);
        u("chargeLimitCurrentMax", "Ограничение тока заряда", "А", 1);
        u("chargeLimitCurrentTimeMax", "Время ограничения тока заряда", "мин", 1);
        u("stopChargeSocMax", "Остановка заряда при SOC", "%", 1);
        u("forceChargeSocMax", "Принудительный заряд до SOC", "%", 1);
        u("forceChargeTimeMax", "Время принудительного заряда", "мин", 1);
        u("socKeepMax", "Поддерживаемый SOC", "%", 1);
        choice("preChargeMode", "Режим предзаряда", "Выключен", "По времени", "По напряжению");
        u("prechargeCurrent", "Ток предзаряда", "А", 1);
        u("prohibitedChTime", "Временный запрет заряда", "с", 1);
        u("prohibitedDisTime", "Временный запрет разряда", "с", 1);
        u("allowChTime", "Временное разрешение заряда", "с", 1);
        u("allowDisTime", "Временное разрешение разряда", "с", 1);
        u("autoStandTime", "Переход в ожидание через", "мин", 1);
        u("standCurrent", "Ток ожидания", "мА", 1);
        u("packOffVoltage", "Напряжение выключения", "В", 10);
        u("autoOffTime", "Выключение через", "мин", 1);
        u("tireLong", "Длина окружности колеса", "мм", 1);
        u("tirePulse", "Импульсов на оборот", "", 1);
        spec("sysFunCon1", "Функции платы 1–16", Kind.FLAGS);
        spec("sysFunCon2", "Функции платы 17–32", Kind.FLAGS);
        spec("bluetoothName", "Имя Bluetooth", Kind.TEXT);
        u("bluetoothAddSet", "Адрес Bluetooth-модуля", "", 1);
        choice("carProtocolConf", "Протокол транспортного средства", "Нет", "Протокол 1", "Протокол 2", "Протокол 3", "Протокол 4");
        choice("inverterProtocolConf", "Протокол инвертора", "Нет", "Протокол 1", "Протокол 2", "Протокол 3", "Протокол 4");
        u("modbusAddress", "Адрес Modbus", "", 1);
        u("canBaud", "Скорость CAN", "кбит/с", 1);
        u("setSlaveCount", "Число ведомых модулей", "", 1);
        u("setStartVolDiff", "Разница для включения выравнивания модулей", "В", 1000);
        u("setStopVolDiff", "Разница для остановки выравнивания модулей", "В", 1000);
        for (int i = 1; i <= 8; i++) spec("setSlave" + i, "Модули группы " + i, Kind.MASK);
        u("currentRange", "Диапазон шунта", "А", 1);
        u("uvResCompensator", "Компенсация сопротивления проводов", "мОм", 1);
        u("systemRef", "Опорное напряжение", "мВ", 1);
        s("bl16", "Поправка напряжения", "мВ");
        u("packVoltageParameter", "Коэффициент напряжения батареи", "", 1000);
        for (int i = 1; i <= 5; i++) spec("p" + i + "Password", "Пароль уровня " + i, Kind.TEXT);
        spec("packAllAhSetL", "Накопленная ёмкость разряда", Kind.AH);
        spec("packId", "Идентификатор батареи", Kind.TEXT);
        spec("onlyCode", "Уникальный код", Kind.TEXT);
        spec("hardwareVersion", "Версия оборудования", Kind.TEXT);
        spec("softwareVersion", "Версия прошивки", Kind.TEXT);
        spec("bootVersion", "Версия загрузчика", Kind.TEXT);
        spec("productionTime", "Дата производства", Kind.TEXT);
        spec("sellTime", "Дата продажи", Kind.TEXT);
        u("packCellNum", "Заводское число ячеек", "", 1);
        u("packTempNum", "Датчиков температуры", "", 1);
        // Hidden rows: plain words, signed where they are offsets.
        s("systemVoltOffset", "Смещение напряжения", "мВ");

        List<AntSetting> all = new ArrayList<>();
        int cursor = 0, end = 0;
        for (BmsSettingsLayout.Entry entry : BmsSettingsLayout.ordered(BmsProfile.ANT)) {
            Spec spec = SPECS.getOrDefault(entry.key, new Spec("Служебный параметр " + entry.key, Kind.U16, "", 1, Map.of()));
            AntSetting.Editor editor = editor(entry.control);
            int credential = entry.key.matches("p[1-5]Password") ? entry.key.charAt(1) - '0' : 0;
            int length = credential == 5 ? 12 : credential > 0 ? 8
                    : spec.kind == Kind.TEXT ? 16 : spec.kind == Kind.AH || spec.kind == Kind.MASK ? 4 : 2;
            int register;
            if (credential > 0) register = PASSWORDS + (credential - 1) * 8;
            else if ("onlyCode".equals(entry.key)) register = UNIQUE_CODE;
            else {
                for (int[] fixed : FIXED)
                    if (cursor < fixed[1] && cursor + length > fixed[0]) cursor = fixed[1];
                register = cursor;
                cursor += length;
            }
            AntSetting.WireType wire = spec.kind == Kind.TEXT ? AntSetting.WireType.UTF8
                    : spec.kind == Kind.S16 ? AntSetting.WireType.INT16
                    : length == 4 ? AntSetting.WireType.UINT32 : AntSetting.WireType.UINT16;
            Map<Integer, String> bits = new LinkedHashMap<>();
            if (spec.kind == Kind.FLAGS || spec.kind == Kind.MASK) {
                String name = spec.kind == Kind.MASK ? "Модуль " : entry.key.startsWith("jumper") ? "Перемычка " : "Функция ";
                int first = entry.key.endsWith("H") || entry.key.endsWith("2") ? 17 : 1;
                for (int bit = 0; bit < (spec.kind == Kind.MASK ? 28 : 16); bit++)
                    bits.put(bit, name + (spec.kind == Kind.MASK ? bit + 1 : first + bit));
            }
            int required = credential > 0 ? credential
                    : "omitted".equals(entry.section) || "onlyCode".equals(entry.key) ? 9
                    : "calibration".equals(entry.section) || "device_info".equals(entry.section) ? 5 : 3;
            AntSetting setting = new AntSetting(entry.key, spec.title, entry.sectionTitle, register, length,
                    wire, BigDecimal.valueOf(spec.kind == Kind.AH ? 1_000_000 : spec.scale), spec.unit,
                    credential > 0 ? credential : 1, required, editor, credential > 0, credential,
                    "bluetoothName".equals(entry.key), entry.key, 0, entry.editorNote == null ? "" : entry.editorNote,
                    spec.options, bits);
            all.add(setting);
            BY_KEY.put(entry.key, setting);
            end = Math.max(end, register + length);
        }
        all.sort((a, b) -> Integer.compare(a.register, b.register));
        ALL = Collections.unmodifiableList(all);
        END = end;
    }

    private AntCatalog() {}

    /** Null for a key that is not an ANT row of the layout. */
    public static AntSetting find(String key) {
        return key == null ? null : BY_KEY.get(key);
    }

    private static AntSetting.Editor editor(String control) {
        switch (control) {
            case "flags-sheet": return AntSetting.Editor.FLAGS;
            case "slave-mask-sheet": return AntSetting.Editor.SLAVE_MASK;
            case "masked-text-sheet": case "text-sheet": return AntSetting.Editor.TEXT;
            case "choice-sheet": return AntSetting.Editor.ENUM;
            default: return AntSetting.Editor.NUMBER;
        }
    }
}
