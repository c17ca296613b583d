/*
 * Turns charger fault data into readable Russian fault names, one per line. The hw method maps a
 * 32-bit fault word onto the HW list by bit position. The can method picks an eight-bit-per-byte
 * name table by message id and reports the name for each set bit. Id 0x0e is decoded separately as
 * two-bit reason fields. Every table is static and read-only, so the two methods share no changing
 * state and can be called in any order.
 */
package ru.solrilia.chargerutility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Only holds static lookups; the private constructor below keeps it from being instantiated.
 */
public final class ChargerDiagnostics {
    /**
     * Row i names the bits of data byte i and column j names bit j (value 1 << j); an empty string
     * marks a bit with no name, and can skips it.
     */
    private static final String[][] BITS_1 = {
            {"Разряд Цепь","Аппаратный Адрес","Замыкание Блокировка","Реле Цепь","Разряд Цепь","Выход Реле","Нагрузка Колебания","Тестовый Режим"},
            {"Разъём Ошибка","Выход Режим","Выход Перенапр.","Конденсатор Напряжение","Связь Ошибка","Деление тока Отключено","Адрес Конфликт","Адрес Смена"},
            {"Деление тока Ошибка","КПД Оптимизация","Внутренняя Связь","Выход Замыкание","Режим Стаб.тока","Вход Нет питания","Шина Баланс","Шина Напряжение"},
            {"Запуск Поочерёдный","Вход Низк.напр.","Три фазы Баланс","Сеть Обрыв фазы","Деление тока Критично","ID Дубликат","Вход Перенапр.","PFC Ошибка"},
            {"Холод Защита","Модуль Выключен","Вентилятор Низк.обор.","Прочее Ошибка","Внутри Перегрев","Адрес Переназнач.","Режим Автоматич.","Связь Качество"},
            {"Перенапр. Блокировка","Перегрев Защита","Модуль Неисправен","Модуль Защита","Вентилятор Неисправен","Память Микросхема","Выход Сверхток","Выход Низк.напр."},
            {"","","","","","","",""}
    };
    /**
     * Used for message id 0x20; the bits that have no name are left as empty strings in the same
     * row-and-column layout.
     */
    private static final String[][] BITS_32 = {
            {"Вентилятор Ошибка","Перегрев Выключение","Вход Откл.перенапр.","Вход Откл.низк.напр.","Выход Откл.перенапр.","Выход Сверхток","Внутри Перегрев","Выход Предохран."},
            {"Деление тока Ошибка","","PFC Перенапр.","PFC Низк.напр.","EEP ROM","Внутренняя Связь","Первич.цепь Сверхток","PFC Сверхток"},
            {"Запуск Ошибка","Вход Предохран.","Вход Частота","Выход Низк.напр.","PFC Ошибка","Выход Перегрузка","",""},
            {"","Согласование Ошибка","Снаружи Перегрев","Запуск Резистор","BUS1 Низк.напр.","BUS2 Низк.напр.","BUS3 Низк.напр.","DUS4 Низк.напр."},
            {"BUS1 Перенапр.","BUS2 Перенапр.","BUS3 Перенапр.","BUS4 Перенапр.","BUS Баланс","Вход Перенапр.","Вход Низк.напр.","Вход Нет питания"},
            {"Выход Мощность","Режим Стаб.тока","Перегрев Мощность","Вход Мощность","","Модуль Сон","Модуль Выключен",""},
            {"Выход Перенапр.","Выход Низк.напр.","Выход Сверхток","Корпус Перегрев","Вход Переполюсовка","Разъём Перегрев","Вентилятор Низк.обор.","Запуск Не подключён"}
    };
    /**
     * Only the first four bytes carry names here; rows 4 to 6 are all empty, so set bits in those
     * bytes produce nothing.
     */
    private static final String[][] BITS_3 = {
            {"Модуль Выключен","Модуль Ошибка","Неизвестно 0A04","Неизвестно 0A08","Неизвестно 0A10","Неизвестно 0A20","Неизвестно 0A40","Неизвестно 0A80"},
            {"Неизвестно 0B01","Неизвестно 0B02","Неизвестно 0B04","Неизвестно 0B08","Неизвестно 0B10","Неизвестно 0B20","Неизвестно 0B40","Неизвестно 0B80"},
            {"Неизвестно 0C01","Неизвестно 0C02","Неизвестно 0C04","Неизвестно 0C08","Неизвестно 0C10","Неизвестно 0C20","Неизвестно 0C40","Неизвестно 0C80"},
            {"Неизвестно 0D01","Неизвестно 0D02","Неизвестно 0D04","Неизвестно 0D08","Вход Ошибка","Вентилятор Ошибка","Неизвестно 0D40","Неизвестно 0D80"},
            {"","","","","","","",""},
            {"","","","","","","",""},
            {"","","","","","","",""}
    };
    /**
     * Only bytes 0 and 1 carry names; the other five rows pad the table to seven bytes.
     */
    private static final String[][] BITS_2 = {
            {"Модуль Выключен","Модуль Неисправен","Режим Стаб.тока","Вентилятор Неисправен","Вход Перенапр.","Вход Низк.напр.","Выход Перенапр.","Выход Низк.напр."},
            {"Сверхток Защита","Перегрев Защита","Команда Выключение","","","","",""},
            {"","","","","","","",""},{"","","","","","","",""},{"","","","","","","",""},{"","","","","","","",""},{"","","","","","","",""}
    };
    /**
     * Used for message id 0x08; bytes 3 to 6 have no named bits.
     */
    private static final String[][] BITS_8 = {
            {"Выход Замыкание","","Внутренняя Связь","Вход Ошибка","Модуль Сон","Разряд Ошибка","",""},
            {"Модуль Выключен","Модуль Неисправен","Модуль Защита","Вентилятор Неисправен","Перегрев Сигнал","Выход Перенапр.","Плавн.пуск Включён","Связь Ошибка"},
            {"Режим Стаб.тока","ID Дубликат","Деление тока Ошибка","Три фазы Обрыв фазы","Три фазы Баланс","Вход Низк.напр.","Вход Перенапр.","PFC Выключен"},
            {"","","","","","","",""},
            {"","","","","","","",""},
            {"","","","","","","",""},
            {"","","","","","","",""}
    };
    /**
     * Entry i names bit i of the fault word given to hw, so the list must keep exactly 32 entries
     * in bit order.
     */
    private static final String[] HW = {
            "Выход: блокировка перенапряжения",
            "Отключение по температуре окружающей среды",
            "Отключение: неисправность модуля",
            "Отключение: защита модуля",
            "Неисправность вентилятора",
            "Ошибка EEPROM",
            "Выход: сверхток (резерв)",
            "Выход: низкое напряжение (резерв)",
            "Отключение при низкой температуре",
            "Модуль выключен",
            "Вентилятор: фиксированная скорость",
            "Загрязнение воздушного фильтра",
            "Внутренний перегрев",
            "Переназначение программного адреса",
            "Автоматическое переключение режима выхода",
            "Низкое качество связи CAN",
            "Последовательный запуск",
            "Защита от низкого входного напряжения",
            "Дисбаланс входных фаз",
            "Обрыв входной фазы",
            "Критичный дисбаланс токов модулей",
            "Отключение: совпадение адресов",
            "Защита от входного перенапряжения",
            "Ошибка PFC",
            "Неравномерное распределение тока",
            "Оптимизация КПД выключена (резерв)",
            "Ошибка внутренней связи",
            "Ограничение при коротком замыкании выхода",
            "Ограничение тока модуля",
            "Нет входного питания",
            "Дисбаланс шины PFC",
            "Перенапряжение / низкое напряжение шины PFC"
    };

    private ChargerDiagnostics() {}

    /**
     * Reads bits 0 to 31 only, so any higher bits are ignored; bit 18 is always skipped even when
     * set. Example: faults = 0x5 sets bits 0 and 2, giving HW[0] and HW[2] on two lines. With no
     * bits set it returns an empty string.
     */
    public static String hw(long faults) {
        List<String> r = new ArrayList<>();
        // 1L keeps the shift in long arithmetic, so bit 31 is tested correctly rather than through
        // a sign-extended int mask.
        for (int i = 0; i < 32; i++) if (i != 18 && (faults & (1L << i)) != 0) r.add(HW[i]);
        return String.join("\n", r);
    }

    /**
     * Ids without a table and other than 0x0e return an empty string; when a table is chosen, a
     * null d throws NullPointerException at d.length.
     */
    public static String can(int id, byte[] d) {
        List<String> out = new ArrayList<>();
        // 0x0e is deliberately absent here, so bits stays null for it and only the block below
        // runs.
        String[][] bits = switch (id) { case 0x01 -> BITS_1; case 0x02 -> BITS_2; case 0x03 -> BITS_3; case 0x08 -> BITS_8; case 0x20 -> BITS_32; default -> null; };
        if (bits != null) {
            // Bounding by both lengths stops a short payload from overrunning and ignores bytes
            // past the table's seven rows. Example: id 0x02 with d = {0x09} sets bits 0 and 3,
            // giving "Модуль Выключен" and "Вентилятор Неисправен".
            for (int i = 0; i < Math.min(d.length, bits.length); i++)
                for (int j = 0; j < 8; j++) if ((d[i] & (1 << j)) != 0 && !bits[i][j].isEmpty()) out.add(bits[i][j]);
        }
        // Byte i holds up to four two-bit fields, and field j is set when (d[i] >> 2j) & 3 is
        // nonzero; fields beyond s[i].length are ignored. Example: d[0] = 0x0C has field 0 = 0 and
        // field 1 = 3, giving "Остановка вручную".
        if (id == 0x0e) {
            String[][] s = {
                    {"Штатная остановка","Остановка вручную","Аварийная остановка","Остановка автомобилем"},
                    {"Температура станции","Ошибка штекера","Внутренний перегрев","Ошибка зарядки"},
                    {"Аварийный останов станции","Прочая ошибка","Ошибка самотестирования","Ошибка предзаряда"},
                    {"Ошибка тока","Ошибка напряжения","Ошибка параметров"}, {"Тайм-аут BRM"},
                    {"Тайм-аут BCP","Тайм-аут BRO"}, {"Тайм-аут BCS","Тайм-аут BCL","Тайм-аут BST"},
                    {"Тайм-аут BSD","Тайм-аут BSM","Прочий тайм-аут"}
            };
            // Two bits per reason; the first four bytes report only their first set reason
            for (int i = 0; i < Math.min(d.length, 8); i++) for (int j = 0; j < s[i].length; j++) if (((d[i] >> (j*2)) & 3) != 0) { out.add(s[i][j]); if (i < 4) break; }
        }
        // The LinkedHashSet drops repeated names while keeping the order of first appearance; an
        // empty list joins to an empty string.
        return String.join("\n", new LinkedHashSet<>(out));
    }
}
