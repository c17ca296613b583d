/*
 * Holds one fixed, ordered table of BMS commands and turns a caller's command name into one entry
 * of that table. Each entry pairs a key with Russian display texts, a group string such as
 * bms_control or bms_read_only, a hex frame template, a value type, numeric fields and the kind of
 * read-back that follows the command. A lookup first passes the name through a fixed alias table
 * to get a catalog key. It then scans the table in order and returns the first entry with that
 * key. Both tables are built once during class initialization and never change afterwards, so
 * callers need no call order and no locking.
 */
package ru.solrilia.chargerutility.bms.ant;

import static ru.solrilia.chargerutility.bms.ant.AntCommand.PostRead.NONE;
import static ru.solrilia.chargerutility.bms.ant.AntCommand.PostRead.RAW_REPLY;
import static ru.solrilia.chargerutility.bms.ant.AntCommand.PostRead.SETTINGS;
import static ru.solrilia.chargerutility.bms.ant.AntCommand.PostRead.STATUS;

import java.util.List;
import java.util.Map;

/**
 * Callers never create this holder; they read ALL or call find. The entries keep these rules, and
 * a new entry should follow them. An entry uses RAW_REPLY exactly when its category is «Данные
 * BMS». A template may carry {n} for n argument bytes. In 0x51 and 0x70 templates the fourth byte
 * then equals n (51390004{4}, 70040001{1}), and it is 00 when there is no placeholder. The value
 * type fits n: uint8 for 1, uint16 for 2, uint32 or split for 4, char for 16. Only sysCodeKey2,
 * dtuId2 and dtuId3 pass true in the boolean before the read-back kind.
 */
public final class AntCommandCatalog {
    /**
     * Each entry is positional: key, Russian label, Russian category, description (empty when none
     * is given), group string, hex template, value type, a small int drawn from 0, 1, 2, 3, 5 and
     * 9, a ninth int, a code, a flag and the read-back kind. The ninth int always equals the
     * template's first byte plus 16: 0x51 gives 97, 0x70 gives 128 and 0x05 gives 21. The code
     * equals template bytes two and three read little-endian, so 0400100C gives 0x1000 and
     * 510B0000 gives 0x0B. Only logPage holds -1, because those bytes are its {2} placeholder.
     */
    public static final List<AntCommand> ALL = List.of(
        new AntCommand("dischargeMosForcedOff", "Выключить разряд", "Управление", "Отключает MOS разряда. Заряд не меняется.", "bms_control", "51010000", "char", 2, 97, 0x01, false, STATUS),
        new AntCommand("dischargeMosForcedOffKeep", "Удерживать разряд выключенным", "Управление", "Удерживает MOS разряда выключенным. Заряд не меняется.", "bms_control", "51020000", "char", 3, 97, 0x02, false, STATUS),
        new AntCommand("dischargeMosNotForcedOff", "Включить разряд", "Управление", "Включает MOS разряда. Заряд не меняется.", "bms_control", "51030000", "char", 2, 97, 0x03, false, STATUS),
        new AntCommand("chargeMosForcedOff", "Выключить заряд", "Управление", "Отключает MOS заряда. Разряд не меняется.", "bms_control", "51040000", "char", 2, 97, 0x04, false, STATUS),
        new AntCommand("chargeMosForcedOffKeep", "Удерживать заряд выключенным", "Управление", "Удерживает MOS заряда выключенным. Разряд не меняется.", "bms_control", "51050000", "char", 3, 97, 0x05, false, STATUS),
        new AntCommand("chargeMosNotForcedOff", "Включить заряд", "Управление", "Включает MOS заряда. Разряд не меняется.", "bms_control", "51060000", "char", 2, 97, 0x06, false, STATUS),
        new AntCommand("saveAppParamters", "Сохранить параметры BMS", "Управление", "", "bms_control", "51070000", "char", 3, 97, 0x07, false, SETTINGS),
        new AntCommand("currentReturnToZero", "Калибровать ноль тока", "Калибровка", "Устанавливает текущую точку измерения как ноль тока.", "bms_calibration_control", "51080000", "char", 3, 97, 0x08, false, STATUS),
        new AntCommand("resetBms", "Перезапустить BMS", "Сброс и перезапуск", "Перезапускает BMS. Bluetooth-соединение может прерваться.", "bms_reset_control", "51090000", "char", 3, 97, 0x09, false, NONE),
        new AntCommand("closedBms", "Выключить BMS", "Сброс и перезапуск", "Выключает BMS. Связь с устройством может прерваться.", "bms_reset_control", "510B0000", "char", 3, 97, 0x0B, false, NONE),
        new AntCommand("restoreFactorySettings", "Восстановить заводские настройки", "Сброс и перезапуск", "", "bms_reset_control", "510C0000", "char", 3, 97, 0x0C, false, SETTINGS),
        new AntCommand("enableAutoEqualization", "Включить автоматическую балансировку", "Управление", "Разрешает автоматическую балансировку ячеек.", "bms_control", "510D0000", "char", 1, 97, 0x0D, false, STATUS),
        new AntCommand("closeAutoEqualization", "Выключить автоматическую балансировку", "Управление", "Отключает автоматическую балансировку ячеек.", "bms_control", "510E0000", "char", 1, 97, 0x0E, false, STATUS),
        new AntCommand("clearSystemLog", "Очистить журнал BMS", "Сброс и перезапуск", "Удаляет записи из журнала BMS.", "bms_reset_control", "510F0000", "char", 9, 97, 0x0F, false, NONE),
        new AntCommand("initBle", "Инициализировать Bluetooth", "Сброс и перезапуск", "Инициализирует Bluetooth-модуль. Текущее соединение может прерваться.", "bms_reset_control", "51100000", "char", 5, 97, 0x10, false, NONE),
        new AntCommand("batteryDisable", "Отключить использование батареи", "Управление", "", "bms_control", "51110000", "char", 3, 97, 0x11, false, NONE),
        new AntCommand("batteryRecovery", "Разрешить использование батареи", "Управление", "", "bms_control", "51120000", "char", 3, 97, 0x12, false, NONE),
        new AntCommand("disableDischargeForNsecondsEnablingPosition", "Включить временный запрет разряда", "Управление", "", "bms_control", "51140000", "char", 3, 97, 0x14, false, NONE),
        new AntCommand("noDischargeEnergyLossPosition", "Снять временный запрет разряда", "Управление", "", "bms_control", "51150000", "char", 3, 97, 0x15, false, NONE),
        new AntCommand("disableChargeForNsecondsEnablingPosition", "Включить временный запрет заряда", "Управление", "", "bms_control", "51160000", "char", 3, 97, 0x16, false, NONE),
        new AntCommand("noChargeEnergyLossPosition", "Снять временный запрет заряда", "Управление", "", "bms_control", "51170000", "char", 3, 97, 0x17, false, NONE),
        new AntCommand("allowableDischargeForNsecondsEnablingPosition", "Включить временное разрешение разряда", "Управление", "", "bms_control", "51180000", "char", 3, 97, 0x18, false, NONE),
        new AntCommand("allowableDischargeEnergyLossPosition", "Снять временное разрешение разряда", "Управление", "", "bms_control", "51190000", "char", 3, 97, 0x19, false, NONE),
        new AntCommand("allowingChargingForNseconds", "Включить временное разрешение заряда", "Управление", "", "bms_control", "511A0000", "char", 3, 97, 0x1A, false, NONE),
        new AntCommand("allowableChargingLossPosition", "Снять временное разрешение заряда", "Управление", "", "bms_control", "511B0000", "char", 3, 97, 0x1B, false, NONE),
        new AntCommand("closeBluetoothPower", "Выключить питание Bluetooth", "Управление", "Выключает Bluetooth-модуль. Связь с приложением может прерваться.", "bms_control", "511C0000", "char", 9, 97, 0x1C, false, NONE),
        new AntCommand("openBluetoothPower", "Оставить питание Bluetooth включённым", "Управление", "", "bms_control", "511D0000", "char", 3, 97, 0x1D, false, NONE),
        new AntCommand("forcedOpeningOfBuzzer", "Включить зуммер принудительно", "Управление", "", "bms_control", "511E0000", "char", 3, 97, 0x1E, false, NONE),
        new AntCommand("noForcedOpeningOfBuzzer", "Снять принудительное включение зуммера", "Управление", "", "bms_control", "511F0000", "char", 3, 97, 0x1F, false, NONE),
        new AntCommand("resetTotalDischargeCapacity", "Сбросить накопленную ёмкость разряда", "Сброс и перезапуск", "", "bms_reset_control", "51200000", "char", 5, 97, 0x20, false, NONE),
        new AntCommand("resetTotalChargingCapactity", "Сбросить накопленную ёмкость заряда", "Сброс и перезапуск", "", "bms_reset_control", "51210000", "char", 5, 97, 0x21, false, NONE),
        new AntCommand("resetAccumulatedDischargeTime", "Сбросить накопленное время разряда", "Сброс и перезапуск", "", "bms_reset_control", "51220000", "char", 5, 97, 0x22, false, NONE),
        new AntCommand("resetAccumulatedChargeTime", "Сбросить накопленное время заряда", "Сброс и перезапуск", "", "bms_reset_control", "51230000", "char", 5, 97, 0x23, false, NONE),
        new AntCommand("resetRunningTime", "Сбросить время работы", "Сброс и перезапуск", "", "bms_reset_control", "51240000", "char", 9, 97, 0x24, false, NONE),
        new AntCommand("resetProtectionTimes", "Сбросить счётчики защит", "Сброс и перезапуск", "", "bms_reset_control", "51250000", "char", 5, 97, 0x25, false, NONE),
        new AntCommand("titaniumLithium", "Применить параметры литий-титаната", "Управление", "", "bms_control", "51260000", "char", 5, 97, 0x26, false, SETTINGS),
        new AntCommand("ternary", "Применить параметры трёхкомпонентного лития", "Управление", "", "bms_control", "51270000", "char", 5, 97, 0x27, false, SETTINGS),
        new AntCommand("ironLithium", "Применить параметры LiFePO₄", "Управление", "", "bms_control", "51280000", "char", 5, 97, 0x28, false, SETTINGS),
        new AntCommand("restoreFactory", "Восстановить параметры производителя", "Сброс и перезапуск", "", "bms_reset_control", "512A0000", "char", 9, 97, 0x2A, false, SETTINGS),
        new AntCommand("saveUserData", "Сохранить пользовательские данные", "Управление", "", "bms_control", "512C0000", "char", 9, 97, 0x2C, false, SETTINGS),
        new AntCommand("userParams", "Применить пользовательские параметры", "Управление", "", "bms_control", "512D0000", "char", 5, 97, 0x2D, false, SETTINGS),
        new AntCommand("debug1", "Отладочная команда 1", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "512E0000", "char", 9, 97, 0x2E, false, NONE),
        new AntCommand("debug2", "Отладочная команда 2", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "512F0000", "char", 9, 97, 0x2F, false, NONE),
        new AntCommand("debug3", "Отладочная команда 3", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51300000", "char", 9, 97, 0x30, false, NONE),
        new AntCommand("debugBluetoothMac", "Отладка Bluetooth MAC", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51310000", "char", 9, 97, 0x31, false, NONE),
        new AntCommand("debugElectricCurrent", "Калибровка тока 1/3", "Калибровка", "Заводская команда калибровки «ток 1/3». Условия её применения зависят от прошивки.", "bms_calibration_control", "51320000", "char", 9, 97, 0x32, false, STATUS),
        new AntCommand("debug4", "Изменить уникальный код", "Управление", "Новый уникальный код, до 16 байт UTF-8.", "bms_control", "51330010{16}", "char", 9, 97, 0x33, false, SETTINGS),
        new AntCommand("keepForcedCharging", "Удерживать заряд включённым", "Управление", "Удерживает MOS заряда включённым.", "bms_control", "51340000", "char", 5, 97, 0x34, false, STATUS),
        new AntCommand("sodiumElectricity", "Применить параметры натриевых ячеек", "Управление", "", "bms_control", "51350000", "char", 5, 97, 0x35, false, SETTINGS),
        new AntCommand("slaveInfo", "Прочитать сведения о модуле", "Данные BMS", "Номер модуля, к которому относится команда.", "bms_query_control", "51380002{2}", "uint16", 1, 97, 0x38, false, RAW_REPLY),
        new AntCommand("setSlaveAddr", "Изменить адрес модуля", "Управление", "Четыре байта команды адресации модуля в порядке, заданном его протоколом.", "bms_control", "51390004{4}", "split", 5, 97, 0x39, false, NONE),
        new AntCommand("findSlave", "Найти модуль", "Данные BMS", "Номер модуля, к которому относится команда.", "bms_query_control", "513A0002{2}", "uint16", 1, 97, 0x3A, false, RAW_REPLY),
        new AntCommand("customControl1", "Снять блокировку после короткого замыкания", "Управление", "", "bms_control", "51420000", "char", 5, 97, 0x42, false, STATUS),
        new AntCommand("customControl2", "Пользовательская команда 2", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51430000", "char", 5, 97, 0x43, false, NONE),
        new AntCommand("customControl3", "Пользовательская команда 3", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51440000", "char", 5, 97, 0x44, false, NONE),
        new AntCommand("customControl4", "Пользовательская команда 4", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51450000", "char", 5, 97, 0x45, false, NONE),
        new AntCommand("customControl5", "Пользовательская команда 5", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51460000", "char", 5, 97, 0x46, false, NONE),
        new AntCommand("customControl6", "Пользовательская команда 6", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51470000", "char", 5, 97, 0x47, false, NONE),
        new AntCommand("customControl7", "Пользовательская команда 7", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51480000", "char", 5, 97, 0x48, false, NONE),
        new AntCommand("customControl8", "Пользовательская команда 8", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51490000", "char", 5, 97, 0x49, false, NONE),
        new AntCommand("customControl9", "Пользовательская команда 9", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514A0000", "char", 5, 97, 0x4A, false, NONE),
        new AntCommand("customControl10", "Пользовательская команда 10", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514B0000", "char", 5, 97, 0x4B, false, NONE),
        new AntCommand("customControl11", "Пользовательская команда 11", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514C0000", "char", 5, 97, 0x4C, false, NONE),
        new AntCommand("customControl12", "Пользовательская команда 12", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514D0000", "char", 5, 97, 0x4D, false, NONE),
        new AntCommand("customControl13", "Пользовательская команда 13", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514E0000", "char", 5, 97, 0x4E, false, NONE),
        new AntCommand("customControl14", "Пользовательская команда 14", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "514F0000", "char", 5, 97, 0x4F, false, NONE),
        new AntCommand("customControl15", "Пользовательская команда 15", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51500000", "char", 5, 97, 0x50, false, NONE),
        new AntCommand("customControl16", "Пользовательская команда 16", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51510000", "char", 5, 97, 0x51, false, NONE),
        new AntCommand("intoTestModel", "Войти в тестовый режим", "Служебные команды", "Служебная команда производителя. Её действие зависит от прошивки; подтверждение приёма не подтверждает физический результат.", "bms_control_vendor_defined_effect", "51520000", "char", 5, 97, 0x52, false, NONE),
        new AntCommand("nsmtParams", "Применить параметры LMFP", "Управление", "", "bms_control", "51530000", "char", 5, 97, 0x53, false, SETTINGS),
        new AntCommand("forceStart", "Принудительный запуск", "Управление", "", "bms_control", "51540000", "char", 0, 97, 0x54, false, STATUS),
        new AntCommand("querylineResistance", "Прочитать сопротивления соединений", "Данные BMS", "", "bms_extension_query", "70010000", "char", 1, 128, 0x01, false, RAW_REPLY),
        new AntCommand("restartChipPower", "Перезапустить питание измерительного чипа", "Управление", "", "bms_extension_control", "70030000", "char", 1, 128, 0x03, false, NONE),
        new AntCommand("fixToCount", "Зафиксировать число ячеек", "Управление", "Фиксирует указанное число ячеек.", "bms_extension_control", "70040001{1}", "uint8", 1, 128, 0x04, false, SETTINGS),
        new AntCommand("cellSumVoltRpt", "Прочитать сумму напряжений ячеек", "Данные BMS", "", "bms_extension_query", "70060000", "char", 1, 128, 0x06, false, RAW_REPLY),
        new AntCommand("fixTime", "Калибровать часы", "Управление", "Время Unix: число секунд с 1 января 1970 года, UTC.", "bms_extension_control", "70070004{4}", "uint32", 1, 128, 0x07, false, NONE),
        new AntCommand("logPage", "Прочитать страницу журнала", "Данные BMS", "Номер страницы журнала BMS.", "bms_read_only", "03{2}00", "uint16", 0, 19, -1, false, RAW_REPLY),
        new AntCommand("dtuId", "Прочитать идентификатор чипа", "Данные BMS", "", "bms_read_only", "0400000C", "char", 0, 20, 0x0000, false, RAW_REPLY),
        new AntCommand("sysCodeKey2", "Прочитать системный ID 2", "Данные BMS", "", "bms_read_only", "0400100C", "char", 9, 20, 0x1000, true, RAW_REPLY),
        new AntCommand("dtuId2", "Прочитать код запроса", "Данные BMS", "Используется при получении кода авторизации.", "bms_read_only", "04001212", "char", 0, 20, 0x1200, true, RAW_REPLY),
        new AntCommand("dtuId3", "Прочитать расширенный код запроса", "Данные BMS", "Используется при получении кода авторизации.", "bms_read_only", "04001214", "char", 0, 20, 0x1200, true, RAW_REPLY),
        new AntCommand("cellOvProtectnum", "Счётчик перенапряжения ячеек", "Данные BMS", "", "bms_read_only", "05000002", "uint16", 0, 21, 0x00, false, RAW_REPLY),
        new AntCommand("packOvProtectnum", "Счётчик перенапряжения батареи", "Данные BMS", "", "bms_read_only", "05020002", "uint16", 0, 21, 0x02, false, RAW_REPLY),
        new AntCommand("cellUvProtectnum", "Счётчик просадок ячеек", "Данные BMS", "", "bms_read_only", "05040002", "uint16", 0, 21, 0x04, false, RAW_REPLY),
        new AntCommand("packUvProtectnum", "Счётчик просадок батареи", "Данные BMS", "", "bms_read_only", "05060002", "uint16", 0, 21, 0x06, false, RAW_REPLY),
        new AntCommand("cellVoltagetDifferenceProtecnum", "Счётчик разбаланса ячеек", "Данные BMS", "", "bms_read_only", "05080002", "uint16", 0, 21, 0x08, false, RAW_REPLY),
        new AntCommand("packChOtProtectnum", "Счётчик перегрева при заряде", "Данные BMS", "", "bms_read_only", "050A0002", "uint16", 0, 21, 0x0A, false, RAW_REPLY),
        new AntCommand("packDisOtRecovernum", "Счётчик перегрева при разряде", "Данные BMS", "", "bms_read_only", "050C0002", "uint16", 0, 21, 0x0C, false, RAW_REPLY),
        new AntCommand("packPowerOt_protectnum", "Счётчик перегрева MOS", "Данные BMS", "", "bms_read_only", "050E0002", "uint16", 0, 21, 0x0E, false, RAW_REPLY),
        new AntCommand("packChUtProtectnum", "Счётчик низкой температуры заряда", "Данные BMS", "", "bms_read_only", "05100002", "uint16", 0, 21, 0x10, false, RAW_REPLY),
        new AntCommand("packDisUtProtectnum", "Счётчик низкой температуры разряда", "Данные BMS", "", "bms_read_only", "05120002", "uint16", 0, 21, 0x12, false, RAW_REPLY),
        new AntCommand("chOcProtectnum", "Счётчик превышений тока заряда", "Данные BMS", "", "bms_read_only", "05140002", "uint16", 0, 21, 0x14, false, RAW_REPLY),
        new AntCommand("disOcProtectNum", "Счётчик превышений тока разряда", "Данные BMS", "", "bms_read_only", "05160002", "uint16", 0, 21, 0x16, false, RAW_REPLY),
        new AntCommand("shortCircuitProtectNum", "Счётчик коротких замыканий", "Данные BMS", "", "bms_read_only", "05180002", "uint16", 0, 21, 0x18, false, RAW_REPLY),
        new AntCommand("packChNum", "Счётчик зарядок", "Данные BMS", "", "bms_read_only", "051A0002", "uint16", 0, 21, 0x1A, false, RAW_REPLY),
        new AntCommand("packCycNum", "Счётчик циклов", "Данные BMS", "", "bms_read_only", "051C0002", "uint16", 0, 21, 0x1C, false, RAW_REPLY),
        new AntCommand("offMinvoltageNum", "Счётчик выключений по низкому напряжению", "Данные BMS", "", "bms_read_only", "051E0002", "uint16", 0, 21, 0x1E, false, RAW_REPLY),
        new AntCommand("currentErrorNum", "Счётчик ошибок тока", "Данные BMS", "", "bms_read_only", "05200002", "uint16", 0, 21, 0x20, false, RAW_REPLY),
        new AntCommand("manualResetNum", "Счётчик ручных перезапусков", "Данные BMS", "", "bms_read_only", "05220002", "uint16", 0, 21, 0x22, false, RAW_REPLY),
        new AntCommand("dogresetNum", "Счётчик перезапусков сторожевым таймером", "Данные BMS", "", "bms_read_only", "05240002", "uint16", 0, 21, 0x24, false, RAW_REPLY),
        new AntCommand("abnormalReset", "Счётчик аварийных перезапусков", "Данные BMS", "", "bms_read_only", "05260002", "uint16", 0, 21, 0x26, false, RAW_REPLY),
        new AntCommand("debugParamRead", "Прочитать отладочные параметры", "Данные BMS", "", "bms_read_only", "0D000046", "char", 1, 29, 0x00, false, RAW_REPLY),
        new AntCommand("bmsDetailDataRead", "Прочитать состояние BMS", "Данные BMS", "", "bms_read_only", "010000F5", "char", 1, 17, 0x00, false, RAW_REPLY)
    );

    /**
     * Maps alternative command names to catalog keys. Every value here is a key present in ALL,
     * and no alias equals a catalog key, so a real key passes through find unchanged. Matching is
     * exact and case-sensitive: «TurnOffCharging» resolves, but «turnoffcharging» does not.
     * Resolution is one step only, so if an alias pointed at another alias, that second alias
     * would not be followed. The two spellings ForceCharging and Forced_charging both lead to
     * keepForcedCharging. Map.ofEntries throws during class initialization if an alias name
     * repeats, and that would leave the whole class unusable, including ALL.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
        Map.entry("ForceCharging", "keepForcedCharging"),
        Map.entry("Forced_charging", "keepForcedCharging"),
        Map.entry("Sodium-ion", "sodiumElectricity"),
        Map.entry("TurnOffCharging", "chargeMosForcedOff"),
        Map.entry("TurnOffDischarge", "dischargeMosForcedOff"),
        Map.entry("TurnOnCharging", "chargeMosNotForcedOff"),
        Map.entry("TurnOnDischarge", "dischargeMosNotForcedOff"),
        Map.entry("bt_initialize", "initBle"),
        Map.entry("clear_acc_charge_time", "resetAccumulatedChargeTime"),
        Map.entry("clear_acc_charge_volume", "resetTotalChargingCapactity"),
        Map.entry("clear_acc_discharge_volume", "resetTotalDischargeCapacity"),
        Map.entry("clear_protect_time", "resetProtectionTimes"),
        Map.entry("clear_runtime", "resetRunningTime"),
        Map.entry("clear_sys_log", "clearSystemLog"),
        Map.entry("close_auto_balance", "closeAutoEqualization"),
        Map.entry("close_bms", "closedBms"),
        Map.entry("close_bt_power", "closeBluetoothPower"),
        Map.entry("current_reset", "currentReturnToZero"),
        Map.entry("force_close_beep", "noForcedOpeningOfBuzzer"),
        Map.entry("force_open_beep", "forcedOpeningOfBuzzer"),
        Map.entry("open_auto_balance", "enableAutoEqualization"),
        Map.entry("open_bt_power", "openBluetoothPower"),
        Map.entry("reset_bms", "resetBms"),
        Map.entry("reset_factory_settings", "restoreFactorySettings"),
        Map.entry("reset_origin_factory_settings", "restoreFactory"),
        Map.entry("save_application", "saveUserData"),
        Map.entry("save_to_user_params", "userParams"),
        Map.entry("saveparam", "saveAppParamters"),
        Map.entry("tai_li_params", "titaniumLithium"),
        Map.entry("tie_li_params", "ironLithium"),
        Map.entry("tri_element_params", "ternary")
    );

    /**
     * Private and empty, so the class stays a pure holder for its two constants and find. Nothing
     * can create an instance, and there is no per-instance state that could differ between
     * callers.
     */
    private AntCommandCatalog() {}

    /**
     * Resolves a name to its command or fails. The alias is translated first; then ALL is walked
     * from front to back and the first entry with an equal key wins. For example, «clear_sys_log»
     * becomes «clearSystemLog» and returns the entry with template 510F0000. «resetBms» is not an
     * alias, so it is looked up as given. Because list order decides the winner, a second entry
     * reusing an existing key could never be returned. Each call scans again from the start; no
     * result is cached.
     */
    public static AntCommand find(String commandName) {
        // getOrDefault returns the mapped key for a known alias and otherwise the name itself, so
        // catalog keys and unknown names both reach the scan unchanged. A wrong-case alias such as
        // «turnOffCharging» is not recognised here, finds no equal key in the scan, and makes the
        // call throw.
        String key = ALIASES.getOrDefault(commandName, commandName);
        // equals is called on each entry's key, with the resolved name as its argument.
        // orElseThrow turns an empty search into an IllegalArgumentException. Its message quotes
        // the name as the caller gave it, not the resolved alias target, so the original spelling
        // is what appears. On success the returned object is the same instance held in ALL, not a
        // copy, so every caller asking for the same key gets that one shared entry.
        return ALL.stream().filter(command -> command.key.equals(key)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Неизвестная команда ANT: " + commandName));
    }
}
