/*
 * Builds, for each device kind, a fixed catalog of editable parameters and a list of one-shot
 * actions. All five entry helpers funnel into add, which wraps each entry in a
 * ChargerModel.Setting. That setting's numeric command and offset come from the entry's position
 * in the list, so insertion order defines its identity. parameters builds a kind's list on first
 * request and caches it as an unmodifiable list; find, key and settings all read through it, so
 * any of them can trigger the build. present relabels a CAN_CONTROL setting for the connected
 * device's firmware version and model by returning a copy. actions is rebuilt on every call and is
 * never cached.
 */
package ru.solrilia.chargerutility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class UnifiedCatalog {
    /**
     * Cache of built parameter lists, one per kind. It is written only inside the synchronized
     * parameters method, and every read in this class also goes through that method, because an
     * EnumMap gives no thread safety of its own.
     */
    private static final Map<ChargerModel.Kind, List<Parameter>> CATALOG =
            new EnumMap<>(ChargerModel.Kind.class);

    /**
     * True for exactly HWCAN, CAN_CONTROL, CAN_LEGACY, BMS_RELAY and BMS_DISPLAY. These are the
     * same kinds for which parameters builds a non-empty list.
     */
    public static boolean supported(ChargerModel.Kind kind) {
        return kind == ChargerModel.Kind.HWCAN || kind == ChargerModel.Kind.CAN_CONTROL
                || kind == ChargerModel.Kind.CAN_LEGACY || kind == ChargerModel.Kind.BMS_RELAY
                || kind == ChargerModel.Kind.BMS_DISPLAY;
    }

    /**
     * Written as an exclusion list, so any kind not named here counts as a charger, including
     * kinds later added to the enum. BMS_RELAY and BMS_DISPLAY have catalogs here yet still return
     * false.
     */
    public static boolean charger(ChargerModel.Kind kind) {
        return kind != ChargerModel.Kind.NIU && kind != ChargerModel.Kind.DJ
                && kind != ChargerModel.Kind.EV_TEST && kind != ChargerModel.Kind.BMS_RELAY
                && kind != ChargerModel.Kind.BMS_DISPLAY;
    }

    /**
     * Each entry gets command number 1000 plus its index and an offset of 64 times its index, with
     * wire "Float32", length 63 and the same fixed help text. For example, the third entry added
     * to a list (size 2) gets command 1002 and offset 128. Both values depend on the list size at
     * call time, so inserting or reordering calls in parameters renumbers every later entry, and
     * find matches on that number.
     */
    private static void add(List<Parameter> out, String key, String title, String unit, String group,
            String cmd, double scale, int bytes, String reply, ChargerModel.Type type, String... choices) {
        ChargerModel.Setting s = new ChargerModel.Setting(1000 + out.size(), title, unit,
                "Параметр сохраняется в устройстве. Текущее значение показывается после чтения ответа.",
                type, 64 * out.size(), "Float32", 63, group, choices);
        // The Parameter holds the very Setting object built above, so a later change to it, such
        // as the one choiceOffset makes, is visible through the catalog entry.
        out.add(new Parameter(s, key, cmd, scale, bytes, reply));
    }

    private static void number(List<Parameter> o, String key, String title, String unit, String group,
            String cmd, double scale, int bytes, String reply) {
        // Only numeric entries get a caller-chosen unit; scale and byte count are passed through
        // unchanged.
        add(o, key, title, unit, group, cmd, scale, bytes, reply, ChargerModel.Type.FLOAT);
    }

    private static void toggle(List<Parameter> o, String key, String title, String group,
            String cmd, String reply) {
        // Switch entries have no unit and fix both scale and byte count at 1.
        add(o, key, title, "", group, cmd, 1d, 1, reply, ChargerModel.Type.SWITCH);
    }

    private static void choice(List<Parameter> o, String key, String title, String group,
            String cmd, String reply, String... choices) {
        // Uses the same fixed scale and byte count as toggle. Each option's index is its position
        // in the varargs list, so reordering options changes what each index means.
        add(o, key, title, "", group, cmd, 1d, 1, reply, ChargerModel.Type.CHOICE, choices);
    }

    private static void choiceOffset(List<Parameter> o, String key, String title, String group,
            String cmd, int offset, String reply, String... choices) {
        choice(o, key, title, group, cmd, reply, choices);
        // Relies on choice having just appended exactly one entry, so the last element is the one
        // to patch. The offset is set after construction because add has no parameter for it; the
        // values used here are 1 for several CAN_CONTROL choices and -1 for CAN_LEGACY's NTC.
        o.get(o.size() - 1).setting.choiceOffset = offset;
    }

    private static void text(List<Parameter> o, String key, String title, String group,
            String cmd, String reply) {
        // Text entries use a byte count of 0 and scale 1; the CAN_LEGACY numeric entries also pass
        // 0 bytes.
        add(o, key, title, "", group, cmd, 1d, 0, reply, ChargerModel.Type.TEXT);
    }

    /**
     * Synchronized so that two callers cannot build the same kind twice or write the EnumMap at
     * the same time. The first call for a kind builds the list, and later calls return the cached
     * one. A kind matching no branch falls through every block and caches an empty list. Entries
     * are created in source order, which fixes each one's command number for the life of the
     * process.
     */
    public static synchronized List<Parameter> parameters(ChargerModel.Kind kind) {
        // On a cache hit, every caller receives the same list instance.
        if (CATALOG.containsKey(kind)) return CATALOG.get(kind);
        List<Parameter> o = new ArrayList<>();
        // HWCAN commands are text tokens, each paired with a reply tag. Voltages and currents
        // mostly use scale 1000 and calibration factors 10000.
        if (kind == ChargerModel.Kind.HWCAN) {
            number(o, "SV", "Напряжение зарядки", "В", "Зарядка", "setv", 1000, 3, "A");
            number(o, "SA", "Ток зарядки", "А", "Зарядка", "seta", 1000, 3, "B");
            number(o, "POWER", "Ограничение мощности", "Вт", "Зарядка", "SRZDGL", 1000, 4, "M");
            number(o, "SYSPOWER", "Мощность одного модуля", "Вт", "Пределы устройства", "SysPower", 10, 2, "110");
            choice(o, "PLMODE", "Источник ограничения мощности", "Зарядка", "PLMODE", "133", "Выходная мощность", "Входная мощность");
            toggle(o, "S2", "Вторая ступень зарядки", "Зарядка", "FD_SW_2", "105");
            number(o, "SV2", "Напряжение второй ступени", "В", "Зарядка", "SV2", 1000, 3, "101");
            number(o, "SA2", "Ток второй ступени", "А", "Зарядка", "SC2", 1000, 3, "102");
            toggle(o, "S3", "Третья ступень зарядки", "Зарядка", "FD_SW_3", "106");
            number(o, "SV3", "Напряжение третьей ступени", "В", "Зарядка", "SV3", 1000, 3, "103");
            number(o, "SA3", "Ток третьей ступени", "А", "Зарядка", "SC3", 1000, 3, "104");
            toggle(o, "RQ", "Плавный старт", "Зарядка", "RQ", "114");
            number(o, "RQSTEP", "Шаг плавного старта", "А", "Зарядка", "RQSTEP", 1000, 2, "RQSTEP");
            toggle(o, "AUTOSW", "Автозавершение зарядки", "Зарядка", "AUTOSW", "115");
            number(o, "MINV", "Минимальное напряжение", "В", "Пределы устройства", "L_OUT_V", 1000, 3, "112");
            number(o, "MAXV", "Максимальное напряжение", "В", "Пределы устройства", "H_OUT_V", 1000, 3, "113");
            number(o, "MAXA", "Максимальный ток одного модуля", "А", "Пределы устройства", "setMaxCurrent", 1000, 3, "L");
            number(o, "MAXT", "Температура отсечки", "°C", "Вентилятор и температура", "setMaxTemp", 10, 2, "109");
            number(o, "FSTART", "Ускорение вентилятора", "°C", "Вентилятор и температура", "setFanStart", 10, 2, "K");
            number(o, "FMAXT", "Полная скорость вентилятора", "°C", "Вентилятор и температура", "setFanMax", 10, 2, "Y");
            choice(o, "FANDIR", "Направление управления вентилятором", "Вентилятор и температура",
                    "FANDIR", "FANDIR", "Прямое", "Обратное");
            number(o, "FANMIN", "Минимальная скорость вентилятора", "PWM", "Вентилятор и температура", "FANMIN", 1, 1, "125");
            number(o, "FANMAX", "Максимальная скорость вентилятора", "PWM", "Вентилятор и температура", "FANMAX", 1, 1, "127");
            toggle(o, "FANPWR", "Выключать вентилятор вместе с выходом", "Вентилятор и температура", "FANPWR", "126");
            number(o, "VCAL", "Обратная связь напряжения", "коэф.", "Калибровка", "calibrateV", 10000, 4, "D");
            number(o, "ACAL", "Обратная связь тока", "коэф.", "Калибровка", "OUTAXZ", 10000, 4, "E");
            number(o, "VSETCAL", "Калибровка заданного напряжения", "коэф.", "Калибровка", "SetVXZ", 10000, 4, "F");
            number(o, "ASETCAL", "Калибровка заданного тока", "коэф.", "Калибровка", "SETAXZ", 10000, 4, "G");
            number(o, "INCAL", "Калибровка входного напряжения", "коэф.", "Калибровка", "IN_VXZ", 10000, 4, "116");
            // TCAL is the only HWCAN entry with an empty reply tag.
            number(o, "TCAL", "Фактическая температура выхода", "°C", "Калибровка", "setOutTempActual", 10, 2, "");
            toggle(o, "AUTOACAL", "Автоматическая калибровка тока", "Калибровка", "OUTA_AUTOXZ", "117");
            number(o, "FILTER", "Фильтр малого тока", "А", "Калибровка", "MIN_CUR_FILTER", 1000, 3, "124");
            toggle(o, "TOUCH", "Сенсорное управление", "Экран и управление", "TOUCH", "TOUCH");
            number(o, "BRIGHT", "Яркость экрана", "%", "Экран и управление", "LD", 1, 1, "107");
            choice(o, "ROT", "Ориентация экрана", "Экран и управление", "ROT", "128", "0°", "90°", "180°", "270°");
            number(o, "SCR", "Высота экрана", "пикс.", "Экран и управление", "SCR", 1, 2, "129");
            toggle(o, "LOCK", "Блокировка экрана", "Экран и управление", "locked", "111");
            choice(o, "LANG", "Язык дисплея зарядника", "Экран и управление", "LANG", "LANG", "Китайский", "Английский");
            choice(o, "PROT", "Тип силового модуля", "Устройство и связь", "PROT", "PT", "Huawei HW", "ZTE ZT", "YKR", "ZH", "CR", "9648G1");
            text(o, "BTNAME", "Имя Bluetooth", "Устройство и связь", "BTNAME", "BTNAME");
            text(o, "UI_PASSWORD", "Пароль экрана зарядника", "Устройство и связь", "ui_PASSWORD", "C");
            number(o, "SYS_PASSWORD", "Системный пароль зарядника", "", "Устройство и связь", "SYS_PASSWORD", 1, 4, "123");
        } else if (kind == ChargerModel.Kind.BMS_RELAY) {
            // Both relay entries are text: the address entry replies under TARGET, while the
            // password entry has an empty reply tag.
            text(o, "TARGET", "Bluetooth-адрес BMS", "Устройство и связь", "G-", "TARGET");
            text(o, "BMSPWD", "Пароль ретранслятора BMS", "Устройство и связь", "BMSPWDSET:", "");
        } else if (kind == ChargerModel.Kind.BMS_DISPLAY) {
            // The only BMS_DISPLAY entry; its four options give choice indexes 0 to 3.
            choice(o, "DISPLAY_PROTOCOL", "Протокол дисплея BMS", "Экран и управление", "@DISPLAY",
                    "DISPLAY_PROTOCOL", "JK BMS", "ANT · новый BLE", "ANT · старый BLE", "JBD");
        } else if (kind == ChargerModel.Kind.CAN_CONTROL) {
            // Every CAN_CONTROL entry has an empty reply tag. Commands are either short tokens
            // such as @V or A9, or four hexadecimal digits. Measured values mostly use scale 100
            // with 4 bytes, and calibration factors up to OD use 10000.
            number(o, "SV", "Напряжение зарядки", "В", "Зарядка", "@V", 100, 4, "");
            number(o, "SA", "Ток зарядки", "А", "Зарядка", "@A", 100, 4, "");
            number(o, "UMW", "Ограничение мощности", "Вт", "Зарядка", "F84D", 100, 4, "");
            number(o, "DELAY", "Задержка запуска", "мин", "Зарядка", "A9", 1, 2, "");
            number(o, "UHQ", "Плавный старт", "с", "Зарядка", "F961", 1, 1, "");
            number(o, "YCV", "Напряжение предзаряда", "В", "Зарядка", "F8F6", 100, 4, "");
            number(o, "YCA", "Ток предзаряда", "А", "Зарядка", "F8F5", 100, 4, "");
            number(o, "SV2", "Напряжение второй ступени", "В", "Зарядка", "F858", 100, 4, "");
            number(o, "SA2", "Ток второй ступени", "А", "Зарядка", "F857", 100, 4, "");
            number(o, "S2V", "Максимальное напряжение второй ступени", "В", "Зарядка", "F8FD", 100, 4, "");
            toggle(o, "CKA2", "Плавное снижение тока второй ступени", "Зарядка", "F972", "");
            number(o, "USD", "Задержка завершения зарядки", "мин", "Зарядка", "F859", 100, 4, "");
            number(o, "SDU", "Ток завершения", "А", "Зарядка", "F8F0", 100, 4, "");
            toggle(o, "UIW", "Ограничение по входной мощности", "Зарядка", "F9E1", "");
            number(o, "SMW", "Максимальная мощность", "Вт", "Пределы устройства", "F84E", 100, 4, "");
            number(o, "LSV", "Минимальное напряжение", "В", "Пределы устройства", "F876", 100, 4, "");
            number(o, "HSV", "Максимальное напряжение", "В", "Пределы устройства", "F877", 100, 4, "");
            number(o, "LSA", "Минимальный ток", "А", "Пределы устройства", "F878", 100, 4, "");
            number(o, "HSA", "Максимальный ток", "А", "Пределы устройства", "F879", 100, 4, "");
            toggle(o, "UCF", "Использовать заданное напряжение станции", "Пределы устройства", "F9CF", "");
            number(o, "UMT", "Начало ограничения температуры", "°C", "Вентилятор и температура", "F84A", 100, 4, "");
            number(o, "OMT", "Температура снятия ограничения / шаг тока", "", "Вентилятор и температура", "F84B", 100, 4, "");
            number(o, "IST", "Температура отключения входа", "°C", "Вентилятор и температура", "F811", 100, 4, "");
            number(o, "TMW", "Лимит мощности / минимальный ток", "", "Вентилятор и температура", "F84C", 100, 4, "");
            number(o, "OST", "Температура отключения выхода", "°C", "Вентилятор и температура", "F8F7", 100, 4, "");
            choice(o, "NTC", "Датчик выходной температуры", "Вентилятор и температура", "F962", "", "Блок питания", "Плата управления");
            toggle(o, "UFN", "Обратная полярность ШИМ вентилятора", "Вентилятор и температура", "F9E2", "");
            number(o, "UFS", "Прирост ШИМ по температуре", "PWM/°C", "Вентилятор и температура", "F963", 1, 1, "");
            number(o, "AFS", "Прирост ШИМ по току", "PWM/А", "Вентилятор и температура", "F964", 10, 1, "");
            number(o, "LFS", "Минимальная скорость вентилятора", "PWM", "Вентилятор и температура", "F965", 1, 1, "");
            number(o, "MFS", "Максимальная скорость вентилятора", "PWM", "Вентилятор и температура", "F9C5", 1, 1, "");
            number(o, "OVT", "Калибровка показаний напряжения", "коэф.", "Калибровка", "FB47", 10000, 4, "");
            number(o, "OVD", "Калибровка заданного напряжения", "коэф.", "Калибровка", "FB46", 10000, 4, "");
            number(o, "OAT", "Калибровка показаний тока", "коэф.", "Калибровка", "FB45", 10000, 4, "");
            number(o, "OAD", "Калибровка заданного тока", "коэф.", "Калибровка", "FB44", 10000, 4, "");
            number(o, "O2T", "Калибровка показаний второго канала", "коэф.", "Калибровка", "FBF2", 10000, 4, "");
            number(o, "O2D", "Калибровка задания второго канала", "коэф.", "Калибровка", "FBF1", 10000, 4, "");
            number(o, "IVD", "Калибровка входного напряжения", "коэф.", "Калибровка", "F8FB", 100, 4, "");
            number(o, "IAD", "Калибровка входного тока", "коэф.", "Калибровка", "F8FC", 100, 4, "");
            number(o, "OVS", "Сглаживание скачков напряжения", "В", "Калибровка", "F8F3", 100, 4, "");
            number(o, "OAS", "Сглаживание скачков тока", "А", "Калибровка", "F8F4", 100, 4, "");
            number(o, "CLV", "Порог нулевого тока", "А", "Калибровка", "F848", 100, 4, "");
            number(o, "LEDK0", "Яркость при выключенном выходе", "0–255", "Экран и управление", "F968", 1, 1, "");
            number(o, "LEDK1", "Яркость при включённом выходе", "0–255", "Экран и управление", "F969", 1, 1, "");
            number(o, "LEDK2", "Яркость затемнённого экрана", "0–255", "Экран и управление", "F96A", 1, 1, "");
            number(o, "SLEEP", "Время до затемнения", "с", "Экран и управление", "F96D", 1, 1, "");
            number(o, "WTI", "Время стартового изображения", "с", "Экран и управление", "F96B", 1, 1, "");
            toggle(o, "ETI", "Показывать стартовый экран зарядника", "Экран и управление", "F96C", "");
            toggle(o, "GIF", "Анимация зарядки", "Экран и управление", "F96F", "");
            choice(o, "LANG", "Язык дисплея зарядника", "Экран и управление", "F970", "", "Китайский", "Английский");
            choice(o, "ROT", "Ориентация экрана", "Экран и управление", "F96E", "", "0°", "90°", "180°", "270°");
            choice(o, "UI", "Вид экрана зарядника", "Экран и управление", "F9C8", "", "Вид 1", "Вид 2", "Вид 3");
            toggle(o, "KON", "Кнопки и энкодер", "Экран и управление", "F967", "");
            toggle(o, "KRC", "Обратное направление энкодера", "Экран и управление", "F966", "");
            toggle(o, "KEYMODE", "Удерживать + и − для включения выхода", "Экран и управление", "F9E8", "");
            // KEYTYPE, SCREEN and UEB are the CAN_CONTROL choices given an offset of 1; the other
            // choices here leave it untouched.
            choiceOffset(o, "KEYTYPE", "Режим сенсора", "Экран и управление", "F9EA", 1, "", "Защита от помех", "Высокая чувствительность");
            number(o, "LKS", "Время блокировки сенсора", "с", "Экран и управление", "F9C7", 1, 1, "");
            text(o, "LKV", "Пароль экрана зарядника", "Экран и управление", "FAD1", "");
            text(o, "WELCOME", "Приветствие на экране", "Экран и управление", "FAD2", "");
            toggle(o, "UEG", "Изображение при запуске", "Экран и управление", "F9C0", "");
            choiceOffset(o, "SCREEN", "Процент заряда по напряжению", "Экран и управление", "F9E9", 1, "", "Выключено", "Включено");
            text(o, "SSID", "Имя Bluetooth", "Устройство и связь", "FA73", "");
            text(o, "UPWD", "Пароль Bluetooth", "Устройство и связь", "FA74", "");
            text(o, "GPWD", "Системный пароль зарядника", "Устройство и связь", "FA75", "");
            text(o, "WID", "Сеть Wi-Fi для обновления", "Устройство и связь", "AB00", "");
            text(o, "WPD", "Пароль Wi-Fi", "Устройство и связь", "AB01", "");
            text(o, "VIN", "VIN автомобиля", "Устройство и связь", "FAD3", "");
            number(o, "MMV", "Максимальное напряжение станции", "В", "Дополнительные параметры", "F8FA", 100, 4, "");
            number(o, "MMA", "Максимальный ток станции", "А", "Дополнительные параметры", "F8F9", 100, 4, "");
            number(o, "RDY", "Диапазон напряжения готовности", "В", "Дополнительные параметры", "F9CD", 1, 1, "");
            number(o, "IVH", "Предел входного напряжения", "В", "Дополнительные параметры", "F8FF", 100, 4, "");
            number(o, "HHA", "Предел входного тока", "А", "Дополнительные параметры", "F8FE", 100, 4, "");
            number(o, "MDT", "Лимит тока повышения напряжения", "А", "Дополнительные параметры", "F810", 100, 4, "");
            toggle(o, "MUE", "Тихий режим", "Дополнительные параметры", "F9E3", "");
            number(o, "MUA", "Максимальный ток тихого режима", "А", "Дополнительные параметры", "F9E6", 1, 1, "");
            number(o, "MUF", "Максимальная скорость тихого режима", "PWM", "Дополнительные параметры", "F9E4", 1, 1, "");
            toggle(o, "UME", "Разрешить настройку вентилятора с дисплея", "Дополнительные параметры", "F9E5", "");
            toggle(o, "SGV", "Фиксированное повышение до 251,5 В", "Дополнительные параметры", "F9E7", "");
            choiceOffset(o, "UEB", "Выбор изображения с дисплея", "Экран и управление", "F9EB", 1, "", "Разрешён", "Запрещён");
        } else if (kind == ChargerModel.Kind.CAN_LEGACY) {
            // Every CAN_LEGACY numeric entry uses scale 1 and byte count 0 and carries its own
            // reply tag, usually equal to its key. Commands are either @ tokens or prefixes ending
            // in = or a comma.
            number(o, "SV", "Напряжение зарядки", "В", "Зарядка", "@V", 1, 0, "USV");
            number(o, "SA", "Ток зарядки", "А", "Зарядка", "@A", 1, 0, "USA");
            number(o, "UMW", "Ограничение мощности", "Вт", "Зарядка", "SetUMW=", 1, 0, "UMW");
            number(o, "DELAY", "Задержка запуска", "мин", "Зарядка", "SetYS=", 1, 0, "YS");
            number(o, "HQ", "Плавный старт", "с", "Зарядка", "SetHQ=", 1, 0, "HQ");
            number(o, "SV2", "Напряжение второй ступени", "В", "Зарядка", "@SV2", 1, 0, "SV2");
            number(o, "SA2", "Ток второй ступени", "А", "Зарядка", "@SA2", 1, 0, "SA2");
            number(o, "USD", "Задержка завершения зарядки", "мин", "Зарядка", "SetUSD=", 1, 0, "SD");
            number(o, "SMW", "Максимальная мощность", "Вт", "Пределы устройства", "SetSMW=", 1, 0, "SMW");
            number(o, "UFS", "Скорость вентилятора", "", "Дополнительные параметры", "SetCFG=UFS,", 1, 0, "UFS");
            number(o, "AFS", "Коэффициент вентилятора", "", "Дополнительные параметры", "SetCFG=AFS,", 1, 0, "AFS");
            number(o, "LFS", "Минимальная скорость вентилятора", "%", "Дополнительные параметры", "SetCFG=LFS,", 1, 0, "LFS");
            number(o, "UMT", "Начало ограничения температуры", "°C", "Дополнительные параметры", "SetCFG=UMT,", 1, 0, "UMT");
            number(o, "OMT", "Температура отсечки", "°C", "Дополнительные параметры", "SetCFG=OMT,", 1, 0, "OMT");
            number(o, "TMW", "Мощность при перегреве", "Вт", "Дополнительные параметры", "SetCFG=TMW,", 1, 0, "TMW");
            number(o, "OAF", "Поправка тока", "", "Дополнительные параметры", "SetCFG=OAF,", 1, 0, "OAF");
            number(o, "OVF", "Поправка напряжения", "", "Дополнительные параметры", "SetCFG=OVF,", 1, 0, "OVF");
            number(o, "OVT", "Калибровка напряжения", "коэф.", "Дополнительные параметры", "SetCFG=OVT,", 1, 0, "OVT");
            number(o, "OVD", "Калибровка заданного напряжения", "коэф.", "Дополнительные параметры", "SetCFG=OVD,", 1, 0, "OVD");
            number(o, "OAT", "Калибровка тока", "коэф.", "Дополнительные параметры", "SetCFG=OAT,", 1, 0, "OAT");
            number(o, "OAD", "Калибровка заданного тока", "коэф.", "Дополнительные параметры", "SetCFG=OAD,", 1, 0, "OAD");
            number(o, "LSA", "Минимальный ток", "А", "Дополнительные параметры", "SetCFG=LSA,", 1, 0, "LSA");
            number(o, "HSA", "Максимальный ток", "А", "Дополнительные параметры", "SetCFG=HSA,", 1, 0, "HSA");
            number(o, "LEDK0", "Яркость при выключенном выходе", "", "Дополнительные параметры", "SetCFG=LEDK0,", 1, 0, "LEDK0");
            number(o, "LEDK1", "Яркость ожидания", "", "Дополнительные параметры", "SetCFG=LEDK1,", 1, 0, "LEDK1");
            number(o, "LEDK2", "Яркость завершения", "", "Дополнительные параметры", "SetCFG=LEDK2,", 1, 0, "LEDK2");
            number(o, "Sleep", "Время затемнения", "с", "Дополнительные параметры", "SetCFG=Sleep,", 1, 0, "Sleep");
            number(o, "WTi", "Время стартового изображения", "с", "Дополнительные параметры", "SetCFG=WTi,", 1, 0, "WTi");
            number(o, "DDT", "Ориентация экрана", "", "Дополнительные параметры", "SetCFG=DDT,", 1, 0, "DDT");
            // Builds five switches from key/title pairs instead of five separate calls; each reply
            // tag is the key itself.
            for (String[] p : new String[][]{{"KEY", "Кнопки"}, {"KRC", "Обратный энкодер"},
                    {"WTs", "Стартовый экран зарядника"}, {"GIF", "Анимация зарядки"},
                    {"EN", "Английский язык дисплея"}}) {
                // The ternary binds more loosely than +, so the concatenation applies only to the
                // else branch. KEY alone becomes SetKEY=, while WTs, for example, becomes
                // SetCFG=WTs,.
                toggle(o, p[0], p[1], "Экран и управление", p[0].equals("KEY") ? "SetKEY=" : "SetCFG=" + p[0] + ",", p[0]);
            }
            text(o, "SSID", "Имя Bluetooth", "Устройство и связь", "SetCFG=SSID,", "SSID");
            text(o, "UPWD", "Пароль Bluetooth", "Устройство и связь", "SetCFG=UPWD,", "UPWD");
            text(o, "GPWD", "Системный пароль зарядника", "Устройство и связь", "SetGPWD=", "");
        }
        // These blocks run after the main branch, so KT1 and SGK are appended after UEB and get
        // the two highest command numbers in the CAN_CONTROL list.
        if (kind == ChargerModel.Kind.CAN_CONTROL) {
            toggle(o, "KT1", "Контактор станции", "Дополнительные параметры", "A4", "");
            toggle(o, "SGK", "Включение второй ступени станции", "Дополнительные параметры", "@SGK", "");
        }
        if (kind == ChargerModel.Kind.CAN_LEGACY) {
            // Appended after GPWD, and with offset -1 and three options beginning with an
            // automatic one. This differs from the CAN_CONTROL NTC entry, which has two options
            // and no offset.
            choiceOffset(o, "NTC", "Датчик выходной температуры", "Вентилятор и температура",
                    "SetCFG=NTC,", -1, "NTC", "Авто", "Блок питания", "Плата управления");
            number(o, "LSV", "Минимальное напряжение", "В", "Пределы устройства", "@LSV", 1, 0, "LSV");
            number(o, "HSV", "Максимальное напряжение", "В", "Пределы устройства", "@HSV", 1, 0, "HSV");
            number(o, "L2V", "Минимальное напряжение второго канала", "В", "Пределы устройства", "@L2V", 1, 0, "L2V");
            number(o, "H2V", "Максимальное напряжение второго канала", "В", "Пределы устройства", "@H2V", 1, 0, "H2V");
        }
        // Wrapping the list prevents callers from adding or removing entries, but the Setting
        // objects inside are still the shared, mutable instances.
        CATALOG.put(kind, Collections.unmodifiableList(o));
        // Reading back through the map means this first caller gets the same instance that later
        // cache hits return.
        return CATALOG.get(kind);
    }

    /**
     * Only CAN_CONTROL settings are adapted. For any other kind, or for a command number missing
     * from the CAN_CONTROL catalog, the argument is returned unchanged. A null chip leaves the
     * version at 0 and skips the EV relabelling.
     */
    public static ChargerModel.Setting present(ChargerModel.Kind kind, ChargerModel.Setting setting, MiniProtocol chip) {
        if (kind != ChargerModel.Kind.CAN_CONTROL) return setting;
        Parameter parameter = find(kind, setting.command);
        if (parameter == null) return setting;
        String title = setting.title;
        String unit = setting.unit;
        String help = setting.help;
        // An unknown or unparsable firmware version is treated as 0.
        double version;
        if (chip != null) {
            try {
                // Double.parseDouble throws on a null string as well as on malformed text, so a
                // missing version also ends up as 0.
                version = Double.parseDouble(chip.version);
            } catch (Exception e) {
                version = 0d;
            }
        } else {
            version = 0d;
        }
        // At version 0 the catalog title is kept and the unit is cleared. Otherwise 5.46 splits
        // the meaning: version "5.47" parses to 5.47 and gives unit А, while "5.40" gives °C. The
        // help text is replaced even when the version is unknown.
        if (parameter.key.equals("OMT")) {
            title = version == 0d ? setting.title : version >= 5.46 ? "Шаг изменения тока" : "Температура снятия ограничения";
            unit = version == 0d ? "" : version >= 5.46 ? "А" : "°C";
            help = "В прошивках до 5.46 — температура снятия ограничения; с 5.46 — шаг изменения тока. Версия определяется после подключения.";
        }
        // Same three-way split as OMT: catalog title with no unit at version 0, minimum current in
        // А from 5.46 on, and overheat power in Вт below it.
        if (parameter.key.equals("TMW")) {
            title = version == 0d ? setting.title : version >= 5.46 ? "Минимальный ток при ограничении температуры" : "Мощность при перегреве";
            unit = version == 0d ? "" : version >= 5.46 ? "А" : "Вт";
            help = "В прошивках до 5.46 — мощность при перегреве; с 5.46 — минимальный ток.";
        }
        // For models whose name starts with EV only titles change; the units and help set by the
        // version checks above are kept.
        if (chip != null && chip.model.startsWith("EV")) {
            if (parameter.key.equals("UHQ")) {
                title = "Отсчёт до отключения при перегреве";
            }
            if (parameter.key.equals("OVT")) {
                title = "Калибровка повышенного напряжения";
            }
            if (parameter.key.equals("OVD")) {
                title = "Калибровка базового напряжения";
            }
        }
        // A new Setting is built instead of editing the argument, so a setting taken from the
        // cached catalog stays unchanged for other callers. choiceOffset is copied separately
        // because the constructor does not take it.
        ChargerModel.Setting out = new ChargerModel.Setting(setting.command, title, unit, help,
                setting.type, setting.offset, setting.wire, setting.length, setting.group, setting.choices);
        out.choiceOffset = setting.choiceOffset;
        return out;
    }

    /**
     * Linear scan on the command number assigned in add. It builds the kind's catalog if needed
     * and returns the first match, or null if none matches.
     */
    public static Parameter find(ChargerModel.Kind kind, int command) {
        for (Parameter parameter : parameters(kind)) if (parameter.setting.command == command) return parameter;
        return null;
    }

    /**
     * Linear scan comparing keys exactly, case included. Returns the first matching entry, or null
     * if none matches.
     */
    public static Parameter key(ChargerModel.Kind kind, String key) {
        for (Parameter parameter : parameters(kind)) if (parameter.key.equals(key)) return parameter;
        return null;
    }

    /**
     * Returns a fresh mutable list on each call, but its elements are the same Setting objects
     * held in the cache, so changing one affects every later lookup.
     */
    public static List<ChargerModel.Setting> settings(ChargerModel.Kind kind) {
        List<ChargerModel.Setting> out = new ArrayList<>();
        for (Parameter parameter : parameters(kind)) out.add(parameter.setting);
        return out;
    }

    /**
     * Not cached: a new list is built on every call, and a kind without a branch gets an empty
     * list. Only reset and restore actions carry a warning as help; the rest have empty help.
     */
    public static List<Action> actions(ChargerModel.Kind kind) {
        List<Action> out = new ArrayList<>();
        if (kind == ChargerModel.Kind.HWCAN) {
            out.add(new Action("Начать калибровку напряжения", "Калибровка", "CV", ""));
            out.add(new Action("Завершить калибровку напряжения", "Калибровка", "NO_CV", ""));
            out.add(new Action("Очистить изображение и приветствие", "Экран", "CLRIMG", ""));
            out.add(new Action("Сбросить настройки зарядника", "Устройство", "NewOn", "Настройки устройства будут сброшены."));
        }
        if (kind == ChargerModel.Kind.CAN_CONTROL) {
            out.add(new Action("Перезапустить зарядник", "Устройство", "F001", ""));
            out.add(new Action("Обнулить статистику", "Устройство", "AA01", ""));
            out.add(new Action("Заводской сброс", "Устройство", "F60100", "Настройки устройства будут сброшены."));
            out.add(new Action("Восстановить конфигурацию", "Устройство", "F60001", "Устройство будет перезапущено."));
            out.add(new Action("Очистить журнал ошибок", "Диагностика", "F40001", ""));
            out.add(new Action("Прочитать журнал ошибок", "Диагностика", "F401", ""));
            // One action can carry several codes joined by semicolons. The enable and disable
            // actions differ only in the first code.
            out.add(new Action("Включить журнал CAN", "Диагностика", "F9C9FF;F9CA01;F9CB01;F9CC01", ""));
            out.add(new Action("Выключить журнал CAN", "Диагностика", "F9C900;F9CA01;F9CB01;F9CC01", ""));
            out.add(new Action("Калибровка напряжения: подготовка", "Калибровка", "C1", ""));
            out.add(new Action("Калибровка второго канала: подготовка", "Калибровка", "C2", ""));
            out.add(new Action("Калибровка тока: подготовка", "Калибровка", "C0", ""));
            // Produces commands AC00 through AC03, one per mode.
            for (int i = 0; i < 4; i++) {
                out.add(new Action("Диагностика станции · режим " + i, "Диагностика", "AC0" + i, ""));
            }
            // The loop bound of 6 matches the six display names. Commands start at CD02, so name i
            // maps to CD0 followed by i + 2; for example, i = 5 gives CD07.
            for (int i = 0; i < 6; i++) {
                String[] screens = {"ST7789 1.54", "JD9853 1.83 (14P)", "JD9853 1.83 (18P)",
                        "ST7789 1.69 (18P)", "ST7789 1.83 (14P)", "ST7789 1.83 (18P)"};
                out.add(new Action("Драйвер дисплея: " + screens[i], "Экран", "CD0" + (i + 2), ""));
            }
            // Differs from the enable action above only in its last code.
            out.add(new Action("Журнал CAN: расширенный режим", "Диагностика", "F9C9FF;F9CA01;F9CB01;F9CC00", ""));
        }
        // Three of the legacy actions prepare calibration, one per channel; only the reset carries
        // help text.
        if (kind == ChargerModel.Kind.CAN_LEGACY) {
            out.add(new Action("Сбросить настройки зарядника", "Устройство", "Reset",
                    "Настройки будут сброшены, устройство перезапустится."));
            out.add(new Action("Подготовка калибровки напряжения", "Калибровка", "ResetOVD", ""));
            out.add(new Action("Подготовка калибровки второго канала", "Калибровка", "ResetO2D", ""));
            out.add(new Action("Подготовка калибровки тока", "Калибровка", "ResetOAD", ""));
        }
        // Relay actions are plain text commands whose names group them into scan, connect, status
        // and reboot.
        if (kind == ChargerModel.Kind.BMS_RELAY) {
            out.add(new Action("Найти BMS через ретранслятор", "BMS", "BMSCAN:START", ""));
            out.add(new Action("Остановить поиск BMS", "BMS", "BMSCAN:STOP", ""));
            out.add(new Action("Подключить выбранную BMS", "BMS", "BMSCONN:START", ""));
            out.add(new Action("Отключить BMS", "BMS", "BMSCONN:STOP", ""));
            out.add(new Action("Прочитать состояние BMS", "BMS", "BMSSTAT?", ""));
            out.add(new Action("Перезапустить ретранслятор", "BMS", "BMSREBOOT", ""));
        }
        return out;
    }

    /**
     * Ties a Setting to its catalog key, the device command text, scale, byte count and reply tag,
     * exactly as passed to add.
     */
    public record Parameter(ChargerModel.Setting setting, String key, String command, double scale,
            int bytes, String reply) {}
    /**
     * A one-shot command: its title, group, raw command text and optional help text.
     */
    public record Action(String title, String group, String command, String help) {}
}
