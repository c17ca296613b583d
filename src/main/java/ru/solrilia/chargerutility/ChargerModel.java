/*
 * Describes the supported charger kinds and their editable parameters, and converts each parameter
 * between user text, raw bytes and display text. Kind lists the adapter or firmware kinds, each
 * with a lookup id, a title and a fixed set of integer slots. Setting describes one parameter by
 * command number, byte offset, wire type and display type. Reading goes from a byte array through
 * read and then display, and writing turns a user string into bytes through encode, both by way of
 * Protocol helpers. settings(kind) builds the parameter list for a kind, and setting, output and
 * statisticsCommand look up or build single entries from it.
 */
package ru.solrilia.chargerutility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

public final class ChargerModel {
    public enum Kind {
        /**
         * Each constant's trailing integers fill config through passwordWidth in constructor
         * order. All four CAN-based kinds set every slot to -1 and passwordWidth to 0. DJ and NIU
         * also put -1 in clear.
         */
        HW("hwcdq", "HWCDQ · HW · Huawei и совместимые", 5, 6, 4, 1, 2, 3, 0, 36, 40, 36),
        EVR("evrcdq", "HWCDQ · EVR · Infy", 7, 8, 6, 2, 4, 5, 1, 0, 9, 33),
        EV_QD("ev_qd", "HWCDQ · EV · зарядная станция", 8, 9, 7, 2, 4, 5, 1, 0, 30, 33),
        DJ("dj_chg", "HWCDQ · DJ · зарядное устройство", 8, 9, 7, 2, 4, 5, 1, 0, -1, 33),
        EV_TEST("ev_test", "HWCDQ · EV · тест напряжения", 8, 9, 7, 2, 4, 5, 1, 0, 10, 33),
        NIU("niu_bms", "HWCDQ · HV / RS485 / CAN · BMS Niu", 10, 11, 6, 2, 4, 5, 1, 0, -1, 33),
        HWCAN("hwcan", "HW CAN · Huawei / ZTE / YKR / ZH / CR / 9648G1", -1, -1, -1, -1, -1, -1, -1, -1, -1, 0),
        CAN_CONTROL("can_control", "CAN-Control 1.37 · силовые модули и EV", -1, -1, -1, -1, -1, -1, -1, -1, -1, 0),
        CAN_LEGACY("can_legacy", "CAN-Control · ранние прошивки (текстовый протокол)", -1, -1, -1, -1, -1, -1, -1, -1, -1, 0),
        BMS_RELAY("bms_relay", "HW CAN · ретранслятор BMS", -1, -1, -1, -1, -1, -1, -1, -1, -1, 0),
        BMS_DISPLAY("bms_display", "HW CAN · внешний дисплей BMS", -1, -1, -1, -1, -1, -1, -1, -1, -1, 0);

        /**
         * The id is the key from() compares against, ignoring case. The title is the text shown
         * for the kind.
         */
        public final String id;
        public final String title;
        public final int config;
        public final int values;
        public final int serial;
        public final int version;
        public final int auth;
        public final int password;
        public final int update;
        public final int restart;
        public final int clear;
        public final int passwordWidth;

        Kind(String id, String title, int config, int values, int serial,
             int version, int auth, int password, int update, int restart,
             int clear, int passwordWidth) {
            this.id = id;
            this.title = title;
            this.config = config;
            this.values = values;
            this.serial = serial;
            this.version = version;
            this.auth = auth;
            this.password = password;
            this.update = update;
            this.restart = restart;
            this.clear = clear;
            this.passwordWidth = passwordWidth;
        }

        /**
         * The search is linear over all constants. Any unmatched value falls back to HW, and so
         * does null, because equalsIgnoreCase(null) is false. For example, "EVRCDQ" yields EVR,
         * while "foo" yields HW.
         */
        public static Kind from(String value) {
            for (Kind kind : values()) if (kind.id.equalsIgnoreCase(value)) return kind;
            return HW;
        }

        /**
         * HW is the fallback whenever the adapter name and scan record are not recognized.
         */
        public static Kind detect(String adapterName, byte[] scan) {
            Kind recognized = ChargerDiscovery.recognize(adapterName, scan);
            return recognized == null ? HW : recognized;
        }
    }

    public enum Type { FLOAT, INT, SWITCH, CHOICE, TEXT, MAC, ACTION }

    /**
     * A Setting ties a command number to a position inside a byte array read from the device. The
     * position is given by offset, plus length for text values. Type decides both how a user
     * string is encoded and how the stored bytes are rendered.
     */
    public static final class Setting {
        public final int command;
        public final String title;
        public final String unit;
        public final String help;
        public final Type type;
        public final int offset;
        /**
         * Length is consulted only for TEXT reads. For the other types, the byte count comes from
         * the wire type or, for MAC, is fixed at six.
         */
        public final String wire;
        public final int length;
        public final String group;
        public final String[] choices;
        /**
         * Unlike the other fields, this one is mutable and starts at 0. display subtracts it from
         * the raw number before indexing choices, so with choiceOffset 1 a raw "3" shows
         * choices[2].
         */
        public int choiceOffset;

        Setting(int command, String title, String unit, String help, Type type,
                int offset, String wire, int length, String group, String... choices) {
            this.command = command;
            this.title = title;
            this.unit = unit;
            this.help = help;
            this.type = type;
            this.offset = offset;
            this.wire = wire;
            this.length = length;
            this.group = group;
            this.choices = choices;
        }

        /**
         * The result is the payload bytes for this setting's command, built by the Protocol helper
         * that matches the type.
         */
        public byte[] encode(String value) {
            switch (type) {
                case TEXT:
                    return Protocol.text(value);
                case MAC:
                    return Protocol.mac(value);
                case FLOAT: {
                    // A comma is accepted as the decimal separator, so "53,5" parses as 53.5.
                    // Non-numeric input throws NumberFormatException from parseDouble.
                    double parsed = Double.parseDouble(value.replace(',', '.'));
                    // parseDouble accepts "NaN" and "Infinity", so those are rejected here instead
                    // of being encoded.
                    if (!Double.isFinite(parsed)) {
                        throw new IllegalArgumentException("Введите число");
                    }
                    return Protocol.floating(parsed);
                }
                default:
                    // INT, SWITCH, CHOICE and ACTION all take this path. Only a plain whole number
                    // is accepted, so "1.5" or "1,5" throws NumberFormatException.
                    return Protocol.integer(Long.parseLong(value));
            }
        }

        /**
         * An empty string means no value. display relies on that to show a dash.
         */
        public String read(byte[] data) {
            // A negative offset marks a setting with no place in the data block, such as the
            // adapter-application entry or the output switch. Those always read as empty.
            if (data == null || offset < 0 || offset >= data.length) return "";
            if (type == Type.TEXT) return Protocol.string(data, offset, length);
            if (type == Type.MAC) {
                // All six bytes must fit inside the array. An offset within the last five bytes
                // therefore yields empty rather than throwing.
                if (offset + 6 > data.length) return "";
                StringJoiner joiner = new StringJoiner(":");
                for (int index = 0; index < 6; index++) {
                    // The mask turns the signed byte into 0 to 255 before formatting, so 0xAB
                    // prints as "AB" instead of a negative number.
                    joiner.add(String.format(Locale.ROOT, "%02X", data[offset + index] & 0xFF));
                }
                return joiner.toString();
            }
            // Numeric types are decoded according to the wire string, such as Float32 or Uint16. A
            // non-finite result is reported as empty rather than formatted.
            double value = Protocol.value(data, offset, wire);
            return Double.isFinite(value) ? format(value) : "";
        }

        /**
         * This turns the raw text from read into something readable. Empty becomes a dash,
         * switches become on or off words, choices become their label, and other values get a
         * space and the unit if one is set.
         */
        public String display(byte[] data) {
            String raw = read(data);
            if (raw.isEmpty()) return "—";
            // Only an exact "0" counts as off. Any other value, such as "1" or "255", shows as on.
            if (type == Type.SWITCH) return raw.equals("0") ? "Выключено" : "Включено";
            if (type == Type.CHOICE) {
                try {
                    // read formats whole numbers without decimals, so parseInt normally succeeds.
                    // A fractional value such as "1.5" throws, is caught, and is shown raw.
                    int index = Integer.parseInt(raw) - choiceOffset;
                    if (index >= 0 && index < choices.length) return choices[index];
                } catch (Exception ignored) {
                    // A non-numeric value is shown as read.
                }
                // This covers both an index outside choices and a value that failed to parse.
                return raw;
            }
            return raw + (unit.isEmpty() ? "" : " " + unit);
        }
    }

    /**
     * The helpers below fix the wire type for each display type. FLOAT uses Float32, and SWITCH
     * and CHOICE use Uint8. They all pass length 23, which only TEXT reads actually use.
     */
    private static Setting floatSetting(int command, String title, String unit,
                                        int offset, String group, String help) {
        return new Setting(command, title, unit, help, Type.FLOAT, offset,
                "Float32", 23, group);
    }

    /**
     * Unlike the other helpers, intSetting takes its wire type from the caller. Uint8, Uint16 and
     * Int8 are used below.
     */
    private static Setting intSetting(int command, String title, String unit,
                                      int offset, String wire, String group,
                                      String help) {
        return new Setting(command, title, unit, help, Type.INT, offset, wire,
                23, group);
    }

    private static Setting switchSetting(int command, String title, int offset,
                                         String group, String help) {
        return new Setting(command, title, "", help, Type.SWITCH, offset,
                "Uint8", 23, group);
    }

    private static Setting choice(int command, String title, int offset,
                                  String group, String help, String... choices) {
        return new Setting(command, title, "", help, Type.CHOICE, offset,
                "Uint8", 23, group, choices);
    }

    /**
     * If UnifiedCatalog claims the kind, its list is returned unchanged. Otherwise a new list is
     * built on every call, in the order the entries are added. A kind with no branch of its own,
     * such as DJ or EV_TEST, gets only the Bluetooth-name entry.
     */
    public static List<Setting> settings(Kind kind) {
        if (UnifiedCatalog.supported(kind)) return UnifiedCatalog.settings(kind);
        List<Setting> settings = new ArrayList<>();
        if (kind == Kind.HW) {
            // Float32 values occupy four bytes, so the offsets step by four where floats sit next
            // to each other. Charge voltage is at 0 and current at 4, while a Uint8 switch takes a
            // single byte, as at 41 just before the float at 42.
            settings.add(floatSetting(7, "Напряжение зарядки", "В", 0, "Зарядка",
                    "Текущее заданное выходное напряжение."));
            settings.add(floatSetting(8, "Ток зарядки", "А", 4, "Зарядка",
                    "Текущий заданный выходной ток."));
            settings.add(switchSetting(20, "Автозавершение зарядки", 41, "Зарядка",
                    "Отключает выход, если ток ниже порога завершения в течение 5 минут."));
            settings.add(floatSetting(21, "Ток завершения", "А", 42, "Зарядка",
                    "Порог автозавершения. Условие должно выполняться 5 минут."));
            settings.add(switchSetting(32, "Двухступенчатая зарядка", 75, "Зарядка",
                    "При достижении напряжения второй ступени зарядник меняет ток."));
            settings.add(floatSetting(33, "Напряжение второй ступени", "В", 76,
                    "Зарядка",
                    "Положительное число — абсолютное напряжение. Отрицательное — разница с заданным напряжением: −1 при 53 В означает переход на 52 В."));
            settings.add(floatSetting(34, "Ток второй ступени", "А / %", 80,
                    "Зарядка",
                    "Положительное число — ток в амперах. Отрицательное — уменьшение в процентах: −50 при 50 А означает 25 А."));
            settings.add(intSetting(39, "Ограничение мощности", "Вт", 87,
                    "Uint16", "Зарядка",
                    "Ограничивает выходную мощность; она также зависит от заданных напряжения и тока."));
            settings.add(intSetting(38, "Плавный старт", "", 86, "Uint8", "Зарядка",
                    "0 — выключен, 255 — самый медленный рост тока."));
            settings.add(switchSetting(11, "Выход при включении питания", 16,
                    "Автономная работа", "Состояние выхода после подачи питания."));
            settings.add(floatSetting(9, "Автономное напряжение", "В", 8,
                    "Автономная работа", "Напряжение при автономной работе (мигает жёлтый индикатор)."));
            settings.add(floatSetting(10, "Автономный ток", "А", 12,
                    "Автономная работа", "Ток при автономной работе."));
            settings.add(switchSetting(35, "Кнопки и энкодер", 84,
                    "Автономная работа", "Разрешает управление с панели зарядника."));
            settings.add(choice(37, "Тип управления", 85,
                    "Автономная работа", "Направление кнопок или энкодера.",
                    "Энкодер: прямо", "Энкодер: обратно", "Отключено",
                    "Кнопки: прямо", "Кнопки: обратно"));
            settings.add(floatSetting(17, "Максимальное напряжение", "В", 33,
                    "Пределы устройства", "Сохранённый предел напряжения устройства."));
            settings.add(floatSetting(18, "Максимальный ток одного модуля", "А", 37,
                    "Пределы устройства", "Для нескольких модулей общий ток увеличивается с их количеством."));
            settings.add(intSetting(41, "Максимальная мощность", "Вт", 89,
                    "Uint16", "Пределы устройства", "0 — без ограничения мощности."));
            settings.add(intSetting(23, "Начало снижения тока", "°C", 47,
                    "Uint8", "Пределы устройства",
                    "При этой температуре начинается уменьшение тока."));
            settings.add(intSetting(26, "Температура отсечки", "°C", 49,
                    "Uint8", "Пределы устройства",
                    "При этой температуре ток уменьшается почти до нуля."));
            settings.add(intSetting(27, "Ускорение вентилятора", "°C", 50,
                    "Uint8", "Пределы устройства",
                    "Температура начала ускорения вентилятора."));
            settings.add(intSetting(28, "Полная скорость вентилятора", "°C", 51,
                    "Uint8", "Пределы устройства",
                    "Температура максимальной скорости вентилятора."));
            settings.add(floatSetting(13, "Калибровка напряжения", "", 17,
                    "Калибровка", "Коэффициент после замены измерительного резистора. Можно вычислить по измерению мультиметром."));
            settings.add(floatSetting(14, "Калибровка обратной связи напряжения", "", 21,
                    "Калибровка", "Коэффициент напряжения, показываемого приложением."));
            settings.add(floatSetting(15, "Калибровка тока", "", 25, "Калибровка",
                    "Обычно равна 1."));
            settings.add(floatSetting(16, "Калибровка обратной связи тока", "", 29,
                    "Калибровка", "Коэффициент показываемого тока."));
            settings.add(choice(25, "Ориентация экрана", 48, "Экран и управление",
                    "После изменения можно перезапустить зарядник.",
                    "Прямая", "Обратная", "Экран выключен"));
            settings.add(choice(43, "Тип силового модуля", 99, "Устройство",
                    "Тип подключённого модуля. После изменения нужен перезапуск.",
                    "Huawei R48", "Infy", "ZTE R4875F1", "AMS-48XXXX"));
            settings.add(choice(46, "Дополнительный интерфейс", 100, "Устройство",
                    "После изменения нужен перезапуск.",
                    "Нет", "RS485 · DJ", "CAN · AE8"));
            settings.add(choice(47, "Распределение тока между модулями", 101,
                    "Зарядка", "Метод распределения общего тока.",
                    "Умное управление", "Равномерно"));
            settings.add(choice(48, "Тип дисплея", 102, "Экран и управление",
                    "После изменения нужен перезапуск.",
                    "1,69″ сенсорный", "4,3″ сенсорный 1", "4,3″ сенсорный 2",
                    "2,4″ сенсорный"));
            settings.add(switchSetting(22, "Заводская блокировка параметров", 46,
                    "Пределы устройства",
                    "Штатная функция зарядника: для разблокировки может потребоваться вскрытие и замыкание сервисных контактов."));
            // This TEXT entry reads eight bytes from offset 91. The Bluetooth name that follows
            // reads 23 bytes from offset 52.
            settings.add(new Setting(42, "Язык экрана зарядника", "",
                    "Прошивка зарядника поддерживает английский и китайский. Интерфейс приложения полностью русский.",
                    Type.TEXT, 91, "String", 8, "Экран и управление"));
            settings.add(new Setting(30, "Имя Bluetooth", "", "Имя, передаваемое зарядником при поиске.",
                    Type.TEXT, 52, "String", 23, "Устройство"));
        } else if (kind == Kind.EVR) {
            settings.add(floatSetting(10, "Напряжение зарядки", "В", 0, "Зарядка", "Заданное напряжение."));
            settings.add(floatSetting(11, "Ток зарядки", "А", 4, "Зарядка", "Заданный ток."));
            settings.add(switchSetting(22, "Автозавершение зарядки", 37, "Зарядка",
                    "Ток ниже порога в течение 5 минут отключает выход."));
            settings.add(floatSetting(23, "Ток завершения", "А", 38, "Зарядка",
                    "Порог автоматического завершения."));
            settings.add(switchSetting(29, "Двухступенчатая зарядка", 67, "Зарядка",
                    "Переключение тока по напряжению."));
            settings.add(floatSetting(30, "Напряжение второй ступени", "В", 68,
                    "Зарядка", "Отрицательное значение задаёт разницу с основным напряжением."));
            settings.add(floatSetting(31, "Ток второй ступени", "А / %", 72,
                    "Зарядка", "Отрицательное значение уменьшает ток на указанный процент."));
            settings.add(intSetting(35, "Ограничение мощности", "Вт", 79,
                    "Uint16", "Зарядка", "Предел выходной мощности."));
            settings.add(intSetting(34, "Плавный старт", "", 78, "Uint8", "Зарядка",
                    "0 — выключен, 255 — самый медленный."));
            settings.add(switchSetting(12, "Выход при включении питания", 8,
                    "Автономная работа", "Состояние после подачи питания."));
            settings.add(switchSetting(32, "Кнопки и энкодер", 76,
                    "Автономная работа", "Управление с панели."));
            settings.add(choice(33, "Тип управления", 77, "Автономная работа",
                    "Направление энкодера или отключение.",
                    "Энкодер: прямо", "Энкодер: обратно", "Отключено"));
            settings.add(floatSetting(18, "Минимальное напряжение", "В", 25,
                    "Пределы устройства", "Нижний предел напряжения устройства."));
            settings.add(floatSetting(19, "Максимальное напряжение", "В", 29,
                    "Пределы устройства", "Верхний предел."));
            settings.add(floatSetting(20, "Максимальный ток", "А", 33,
                    "Пределы устройства", "Верхний предел тока."));
            settings.add(floatSetting(14, "Калибровка напряжения", "", 9,
                    "Калибровка", "Коэффициент напряжения."));
            settings.add(floatSetting(15, "Калибровка обратной связи напряжения", "", 13,
                    "Калибровка", "Коэффициент показываемого напряжения."));
            settings.add(floatSetting(16, "Калибровка тока", "", 17, "Калибровка", "Коэффициент тока."));
            settings.add(floatSetting(17, "Калибровка обратной связи тока", "", 21,
                    "Калибровка", "Коэффициент показываемого тока."));
            settings.add(choice(26, "Ориентация экрана", 43, "Экран и управление",
                    "Ориентация или выключение.",
                    "Прямая", "Обратная", "Экран выключен"));
            settings.add(switchSetting(24, "Заводская блокировка параметров", 42, "Пределы устройства", "Штатная блокировка зарядника; разблокировка может потребовать сервисных контактов."));
            settings.add(new Setting(27, "Имя Bluetooth", "", "Имя устройства при поиске.",
                    Type.TEXT, 44, "String", 23, "Устройство"));
        } else if (kind == Kind.EV_QD) {
            settings.add(floatSetting(10, "Напряжение зарядки", "В", 0, "Зарядка",
                    "Заданное напряжение."));
            settings.add(floatSetting(11, "Ток зарядки", "А", 4, "Зарядка",
                    "Заданный ток."));
            settings.add(switchSetting(17, "Автозавершение зарядки", 20, "Зарядка",
                    "Ток ниже порога 5 минут отключает зарядку."));
            settings.add(floatSetting(18, "Ток завершения", "А", 21, "Зарядка",
                    "Порог завершения."));
            settings.add(switchSetting(19, "Выход при включении питания", 25,
                    "Автономная работа", "Состояние после подачи питания."));
            settings.add(floatSetting(14, "Максимальное напряжение", "В", 8,
                    "Пределы устройства", "Предел устройства."));
            settings.add(floatSetting(15, "Максимальный ток", "А", 12,
                    "Пределы устройства", "Предел тока."));
            settings.add(floatSetting(16, "Максимальное напряжение протокола", "В", 16,
                    "Пределы устройства", "Предел, используемый при согласовании с зарядной станцией."));
            settings.add(choice(20, "Питание катушки контактора", 26, "Зарядка",
                    "Режим 12 В использует ШИМ-выход: подключать только катушку контактора.",
                    "Прямой выход", "Понижение до 12 В"));
            settings.add(floatSetting(21, "Сообщаемое напряжение", "В", 27, "Зарядка",
                    "Напряжение, сообщаемое зарядной станции."));
            settings.add(choice(27, "Выбор сообщаемого напряжения", 58, "Зарядка",
                    "Выбор диапазона для зарядной станции.",
                    "Задано вручную", "Автоматически"));
            settings.add(intSetting(31, "Время до полного SOC", "мин", 77,
                    "Uint16", "Зарядка", "0 — стандартное поведение устройства."));
            settings.add(new Setting(29, "VIN", "", "Идентификатор автомобиля.",
                    Type.TEXT, 59, "String", 23, "Устройство"));
            settings.add(switchSetting(26, "Экран", 57, "Экран и управление",
                    "Включает дисплей."));
            settings.add(choice(25, "Ориентация экрана", 56,
                    "Экран и управление", "Направление отображения.",
                    "Экран выключен", "Прямая", "Обратная"));
            settings.add(choice(35, "Дополнительный интерфейс", 79, "Устройство",
                    "После изменения нужен перезапуск.",
                    "Нет", "I2C · OLED 12864"));
            settings.add(switchSetting(23, "Bluetooth", 55, "Устройство",
                    "После выключения зарядник перестанет находиться в поиске."));
            settings.add(switchSetting(22, "Заводская блокировка параметров", 54, "Пределы устройства", "Штатная блокировка параметров зарядника."));
            settings.add(new Setting(6, "Имя Bluetooth", "", "Имя устройства.", Type.TEXT, 31,
                    "String", 23, "Устройство"));
        } else if (kind == Kind.NIU) {
            // NIU entries describe the battery and BMS side, not charging output, although they
            // use the same Setting shape.
            settings.add(choice(12, "Режим BMS", 0, "Зарядка", "Источник состояния батареи.",
                    "Отключён", "По напряжению", "BMS"));
            settings.add(intSetting(15, "Количество последовательных ячеек", "S", 3,
                    "Uint8", "Зарядка", "Количество ячеек батареи."));
            settings.add(floatSetting(16, "Начальное напряжение ячейки", "В", 4,
                    "Зарядка", "Напряжение для начала шкалы SOC."));
            settings.add(floatSetting(17, "Напряжение полной ячейки", "В", 8,
                    "Зарядка", "Напряжение 100% SOC."));
            // Int8 is signed. A stored byte above 127 therefore decodes as a negative number, if
            // Protocol follows the usual meaning of that wire name.
            settings.add(intSetting(18, "Заданный SOC", "%", 12, "Int8",
                    "Зарядка", "Виртуальный процент заряда."));
            settings.add(floatSetting(22, "Ёмкость батареи", "А·ч", 75,
                    "Зарядка", "Для расчёта запаса хода в режиме оценки по напряжению."));
            // The display type is MAC, so read formats six bytes itself and the wire string is
            // never consulted. encode goes through Protocol.mac.
            settings.add(new Setting(20, "Bluetooth-адрес BMS", "", "Адрес BMS для привязки. Измените стандартный адрес BMS, если рядом есть одинаковые модули.",
                    Type.MAC, 69, "Uint8List", 23, "Устройство"));
            settings.add(new Setting(9, "Имя Bluetooth", "", "Имя адаптера.", Type.TEXT, 46,
                    "String", 23, "Устройство"));
            // Offset -1 means this entry never has a readable value and always displays as a dash.
            // It can still be encoded and sent by command 8.
            settings.add(new Setting(8, "Приложение адаптера", "", "Штатные значения: niu_bms или dj_chg. DJ в оригинале помечен как разрабатываемый.",
                    Type.TEXT, -1, "String", 23, "Устройство"));
        } else {
            // The only difference between DJ and the other fallback kinds is where the name
            // starts: offset 1 for DJ, 0 otherwise.
            settings.add(new Setting(6, "Имя Bluetooth", "", "Имя устройства.", Type.TEXT,
                    kind == Kind.DJ ? 1 : 0, "String", 23, "Устройство"));
        }
        return settings;
    }

    /**
     * A new switch Setting is built on each call and never added to the settings list, so
     * setting(kind, command) does not find it. Its offset is -1, so read on it is always empty.
     */
    public static Setting output(Kind kind) {
        final int command;
        // Kinds handled by UnifiedCatalog all get command 9999. Otherwise EVR uses 13 and every
        // other kind uses 12.
        if (UnifiedCatalog.supported(kind)) command = 9999;
        else command = kind == Kind.HW ? 12 : kind == Kind.EVR ? 13 : 12;
        return new Setting(command, kind == Kind.EV_QD ? "Контактор" : "Выход зарядника", "", "Включение и выключение выхода.",
                Type.SWITCH, -1, "Uint8", 23, "Зарядка");
    }

    /**
     * There are only three per-kind statistics command numbers. Any other kind gets -1, the same
     * value Kind uses for its absent slots.
     */
    public static int statisticsCommand(Kind kind) {
        if (kind == Kind.HW) return 19;
        if (kind == Kind.EVR) return 21;
        if (kind == Kind.EV_QD) return 34;
        return -1;
    }

    /**
     * Locale.ROOT keeps the dot as the decimal separator whatever the device locale. This matches
     * the dot that encode expects after replacing commas.
     */
    public static String format(double value) {
        if (!Double.isFinite(value)) return "—";
        // Whole values print without decimals, so 53.0 becomes "53". This is the form display's
        // parseInt relies on.
        if (value == Math.rint(value)) return String.format(Locale.ROOT, "%.0f", value);
        // The value is rounded to three decimals, then trailing zeros and a bare dot are removed.
        // For example, 53.25 becomes "53.250" and then "53.25", and 1.9996 rounds to "2.000" and
        // ends as "2".
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * This searches the list built by settings(kind) and returns the first entry with that
     * command. It returns null when none matches, for example for the output switch's command.
     * Each call rebuilds the list, so the Setting returned is not the same object from one call to
     * the next.
     */
    public static Setting setting(Kind kind, int command) {
        for (Setting setting : settings(kind)) if (setting.command == command) return setting;
        return null;
    }
}
