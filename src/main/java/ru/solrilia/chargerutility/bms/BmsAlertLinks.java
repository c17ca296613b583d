/*
 * Builds fixed catalogues that map each alert bit reported by a battery management board to a
 * Route. A Route says where the user is sent and which setting keys matter for that bit. There are
 * four tables, split by the ANT and JBD profiles and by protection versus warning. Four static
 * initializers run once, in textual order, when the class loads. Each fills a local ArrayList and
 * LinkedHashMap, then publishes them as unmodifiable views, so the public lists and private label
 * maps cannot change afterwards. resolve is the lookup entry: it picks a table from the profile,
 * legacy flag and tab, finds the route by its display label, and otherwise builds a fresh
 * diagnostic Route, so any non-empty label gets a non-null result.
 */
package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static tables of protection, warning and alarm routes for the ANT and JBD battery management
 * boards, each also indexed by its label.
 */
public final class BmsAlertLinks {

    /** How strongly one bit is tied to a configuration card. */
    public enum Relationship {
        /** The bit has its own configurable threshold. */
        EXACT_THRESHOLD,
        /** The bit is tied to a setting rather than to a threshold. */
        EXACT_SETTING,
        /** No threshold of its own; the related protection thresholds are shown. */
        RELATED_PROTECTION_ONLY,
        /** Related through a parameter card, but not a threshold of this bit. */
        RELATED_ONLY,
        /** Diagnostic / hardware status flag without a configurable threshold. */
        DIAGNOSTIC_ONLY
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Catalogue — ANT (regions PROTECTIONS, WARNINGS)
    // ═══════════════════════════════════════════════════════════════════════

    /** ANT protection routes, bits 0–48. */
    public static final List<Route> ANT_PROTECTIONS;
    /**
     * Keyed by the exact label text, so resolve finds a route only when the caller passes the same
     * string, case and punctuation included. Protection and warning maps are kept apart because
     * one label can name different bits in each: the low cell voltage text is protection bit 4
     * here and warning bit 2 in ANT_WARN_BY_LABEL.
     */
    private static final Map<String, Route> ANT_PROT_BY_LABEL;

    /** ANT warning routes. */
    public static final List<Route> ANT_WARNINGS;
    /**
     * Consulted by resolve only for BmsProfile.ANT with antLegacy false and warningTab true.
     */
    private static final Map<String, Route> ANT_WARN_BY_LABEL;

    // ═══════════════════════════════════════════════════════════════════════
    // Catalogue — JBD
    // ═══════════════════════════════════════════════════════════════════════

    /** JBD protection routes, indexed 0–14. */
    public static final List<Route> JBD_PROTECTIONS;
    /**
     * Used by resolve when warningTab is false for every profile other than BmsProfile.ANT, a null
     * profile included, because that branch has no profile test of its own.
     */
    private static final Map<String, Route> JBD_PROT_BY_LABEL;

    /** JBD alarm routes, indexed 0–11. */
    public static final List<Route> JBD_ALARMS;
    /**
     * Some labels occur in both JBD maps, such as the low cell voltage text (protection bit 1 and
     * alarm bit 1). For those labels warningTab alone decides which route, and so which
     * Relationship, the caller gets.
     */
    private static final Map<String, Route> JBD_ALARM_BY_LABEL;

    static {
        // Routes are added in bit order with no gaps, so in this table the list index equals the
        // bit: ANT_PROTECTIONS.get(13) is the route whose bit is 13.
        List<Route> p = new ArrayList<>();
        // LinkedHashMap keeps insertion order when iterated. A second put with the same label
        // would silently replace the earlier route in the map while the list kept both, so labels
        // must stay unique within one table.
        Map<String, Route> byLabel = new LinkedHashMap<>();
        // #0
        Route cellType = new Route("ant.protection.0", "AntProtocol.PROTECTIONS", 0, "protection", "Не выбран тип ячеек",
            "main", "Выбрать тип ячеек", Relationship.EXACT_SETTING, null, null, "packCellType", null, null, null,
            Collections.emptyList(),
            "Выбор типа ячеек записывает только код химии и не переписывает пороги напряжений или таблицу заряда.");
        // Bit 0 is an EXACT_SETTING route, so only primaryKey (packCellType) is filled. Polarity,
        // liveMetric and the recovery, delay and retry keys stay null, and relatedKeys is the
        // empty list.
        p.add(cellType); byLabel.put("Не выбран тип ячеек", cellType);
        // #1
        Route cellHigh = new Route("ant.protection.1", "AntProtocol.PROTECTIONS", 1, "protection", "Перенапряжение ячейки",
            "linked:cellHigh", "Пороги защиты", Relationship.EXACT_THRESHOLD, "high", "cellMax", "cellOvProtect", "cellOvRecover",
            null, null, List.of("cellOv2Protect", "cellOvWarning"), null);
        // For threshold routes primaryKey is the trip key and recoveryKey the return key.
        // relatedKeys lists neighbouring settings for the same quantity: here the level-2 trip and
        // the warning level.
        p.add(cellHigh); byLabel.put("Перенапряжение ячейки", cellHigh);
        // #2
        Route cellHigh2 = new Route("ant.protection.2", "AntProtocol.PROTECTIONS", 2, "protection", "Перенапряжение ячейки, уровень 2",
            "cat:level2", "Защита уровня 2", Relationship.EXACT_THRESHOLD, "high", "cellMax", "cellOv2Protect", "cellOv2Recover",
            null, null, List.of("cellOvProtect"), null);
        // The level-2 route targets the cat:level2 card rather than the linked card used by level
        // 1. It lists the level-1 key as related, and bit 1 lists this one in turn, so each can
        // show the other.
        p.add(cellHigh2); byLabel.put("Перенапряжение ячейки, уровень 2", cellHigh2);
        // #3
        Route packHigh = new Route("ant.protection.3", "AntProtocol.PROTECTIONS", 3, "protection", "Перенапряжение батареи",
            "linked:packHigh", "Пороги защиты", Relationship.EXACT_THRESHOLD, "high", "pack", "packOvProtect", "packOvRecover",
            null, null, List.of("packOvWarning"), null);
        // The pack-level route reads the pack metric instead of a per-cell one, and its only
        // related key is the pack warning level.
        p.add(packHigh); byLabel.put("Перенапряжение батареи", packHigh);
        // #4
        Route cellLow = new Route("ant.protection.4", "AntProtocol.PROTECTIONS", 4, "protection", "Низкое напряжение ячейки",
            "linked:cellLow", "Пороги защиты", Relationship.EXACT_THRESHOLD, "low", "cellMin", "cellUvProtect", "cellUvRecover",
            null, null, List.of("cellUv2Protect", "cellUvWarning"), null);
        // Mirrors bit 1 for the low side: polarity becomes "low", liveMetric becomes cellMin and
        // the keys switch from the Ov names to the Uv names.
        p.add(cellLow); byLabel.put("Низкое напряжение ячейки", cellLow);
        // #5
        Route cellLow2 = new Route("ant.protection.5", "AntProtocol.PROTECTIONS", 5, "protection", "Низкое напряжение ячейки, уровень 2",
            "cat:level2", "Защита уровня 2", Relationship.EXACT_THRESHOLD, "low", "cellMin", "cellUv2Protect", "cellUv2Recover",
            null, null, List.of("cellUvProtect"), null);
        // Level-2 undervoltage shares the cat:level2 target and action label with bit 2, so both
        // level-2 voltage routes open the same card.
        p.add(cellLow2); byLabel.put("Низкое напряжение ячейки, уровень 2", cellLow2);
        // #6
        Route packLow = new Route("ant.protection.6", "AntProtocol.PROTECTIONS", 6, "protection", "Низкое напряжение батареи",
            "linked:packLow", "Пороги защиты", Relationship.EXACT_THRESHOLD, "low", "pack", "packUvProtect", "packUvRecover",
            null, null, List.of("packUvWarning"), null);
        // Keeps the same pattern as bit 3 with low polarity, and uses the pack undervoltage
        // warning as its only related key.
        p.add(packLow); byLabel.put("Низкое напряжение батареи", packLow);
        // #7
        Route cellImb = new Route("ant.protection.7", "AntProtocol.PROTECTIONS", 7, "protection", "Большая разница ячеек",
            "cat:imbalance", "Пороги разбаланса", Relationship.EXACT_THRESHOLD, "delta", "cellDelta", "cellVoltagetDifferenceProtec",
            "cellVoltagetDifferenceRecover", null, null, List.of("cellVoltagetDifferenceWarning"), null);
        // Imbalance uses polarity "delta" with the cellDelta metric. The primary key spelling
        // recurs unchanged as a related key of warning bit 4, so the two entries must stay spelled
        // alike.
        p.add(cellImb); byLabel.put("Большая разница ячеек", cellImb);
        // #8
        Route chgTempHigh = new Route("ant.protection.8", "AntProtocol.PROTECTIONS", 8, "protection", "Перегрев при заряде",
            "linked:chargeTemp", "Пороги температуры заряда",
            Relationship.EXACT_THRESHOLD, "charge_high", "tempMax", "packChOtProtect", "packChOtRecover", null, null,
            List.of("packChOtWarning"), null);
        // Temperature routes carry their own polarity strings (charge_high, discharge_high and the
        // matching _low pair). That lets one tempMax or tempMin metric serve both the charge and
        // the discharge bits.
        p.add(chgTempHigh); byLabel.put("Перегрев при заряде", chgTempHigh);
        // #9
        Route dchTempHigh = new Route("ant.protection.9", "AntProtocol.PROTECTIONS", 9, "protection", "Перегрев при разряде",
            "linked:dischargeTemp", "Пороги температуры разряда",
            Relationship.EXACT_THRESHOLD, "discharge_high", "tempMax", "packDisOtProtect", "packDisOtRecover", null, null,
            List.of("packDisOtWarning"), null);
        // Shares tempMax with bit 8 but targets linked:dischargeTemp. The two bits differ only in
        // polarity, keys and target.
        p.add(dchTempHigh); byLabel.put("Перегрев при разряде", dchTempHigh);
        // #10
        Route mosTemp = new Route("ant.protection.10", "AntProtocol.PROTECTIONS", 10, "protection", "Перегрев MOS",
            "cat:mosHumidity", "Пороги температуры MOS",
            Relationship.EXACT_THRESHOLD, "high", "mosTemp", "packPowerOtProtect", "packPowerOtRecover", null, null,
            List.of("mosUtWarning"), null);
        // Bit 10 lists the MOS warning key mosUtWarning as related, and warning bit 9 lists
        // packPowerOtProtect back, which ties the two entries together.
        p.add(mosTemp); byLabel.put("Перегрев MOS", mosTemp);
        // #11
        Route chgTempLow = new Route("ant.protection.11", "AntProtocol.PROTECTIONS", 11, "protection", "Низкая температура заряда",
            "linked:chargeTemp", "Пороги температуры заряда",
            Relationship.EXACT_THRESHOLD, "charge_low", "tempMin", "packChUtProtect", "packChUtRecover", null, null,
            List.of("packChUtWarning"), null);
        // Cold-charge uses charge_low with tempMin and the same linked:chargeTemp target as bit 8,
        // so both charge temperature limits lead to one card.
        p.add(chgTempLow); byLabel.put("Низкая температура заряда", chgTempLow);
        // #12
        Route dchTempLow = new Route("ant.protection.12", "AntProtocol.PROTECTIONS", 12, "protection", "Низкая температура разряда",
            "linked:dischargeTemp", "Пороги температуры разряда",
            Relationship.EXACT_THRESHOLD, "discharge_low", "tempMin", "packDisUtProtect", "packDisUtRecover", null, null,
            List.of("packDisUtWarning"), null);
        // Cold-discharge mirrors bit 11 on the discharge side, with linked:dischargeTemp and
        // discharge_low.
        p.add(dchTempLow); byLabel.put("Низкая температура разряда", dchTempLow);
        // #13
        Route chgCurOver = new Route("ant.protection.13", "AntProtocol.PROTECTIONS", 13, "protection", "Превышен ток заряда",
            "linked:chargeCurrent", "Порог тока заряда", Relationship.EXACT_THRESHOLD, "charge_high", "chargeCurrent",
            "chOcProtect", null, "chOcProtectDelay", null, List.of("chOcWarning", "packChMaxcurrent"),
            "После отключения зарядного ключа текущий ток равен 0 А и не показывает пик в момент срабатывания.");
        // Current trips have no return threshold, so recoveryKey is null and the hold time goes
        // into delayKey, the thirteenth constructor argument. relatedKeys also names the charge
        // current ceiling next to the warning key.
        p.add(chgCurOver); byLabel.put("Превышен ток заряда", chgCurOver);
        // #14
        Route dchCurOver = new Route("ant.protection.14", "AntProtocol.PROTECTIONS", 14, "protection", "Превышен ток разряда",
            "linked:dischargeCurrent", "Порог тока разряда", Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent",
            "disOcProtect", null, "disOcProtectDelay", null, List.of("disOc2Protect", "disOcWarning"),
            "После отключения разрядного ключа текущий ток равен 0 А и не показывает пик в момент срабатывания.");
        // Same layout as bit 13 for discharge; the level-2 discharge trip is listed as related.
        p.add(dchCurOver); byLabel.put("Превышен ток разряда", dchCurOver);
        // #15
        Route dchCurOver2 = new Route("ant.protection.15", "AntProtocol.PROTECTIONS", 15, "protection", "Превышен ток разряда, уровень 2",
            "cat:level2", "Защита уровня 2", Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent",
            "disOc2Protect", null, "disOc2ProtectDelay", null, List.of("disOcProtect"),
            "Второй уровень защиты по току разряда. Текущий ток после отключения не отражает пик нагрузки.");
        // The second discharge current level has its own delay key and points back to the level-1
        // key, just as bit 14 points to this one.
        p.add(dchCurOver2); byLabel.put("Превышен ток разряда, уровень 2", dchCurOver2);
        // #16
        Route shortCircuit = new Route("ant.protection.16", "AntProtocol.PROTECTIONS", 16, "protection", "Короткое замыкание",
            "cat:level2", "Защита от КЗ", Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent",
            "shortCircuitCurrent", null, "shortCircuitDelay", null, Collections.emptyList(),
            "Перед снятием блокировки проверьте цепь нагрузки на короткое замыкание. Текущий ток после отключения не показывает импульсный пик.");
        // Short circuit reuses the cat:level2 target but has its own action label. Its trip
        // current and delay are its only keys, and it has no related keys.
        p.add(shortCircuit); byLabel.put("Короткое замыкание", shortCircuit);
        // #17
        Route noDchDgNo1 = new Route("ant.protection.17", "AntProtocol.PROTECTIONS", 17, "protection", "Разряд отключен, вход 1",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bits 17 to 24 are eight DIAGNOSTIC_ONLY routes with every key and liveMetric null. They
        // share one note text and differ only in id, bit and label.
        p.add(noDchDgNo1); byLabel.put("Разряд отключен, вход 1", noDchDgNo1);
        // #18
        Route noDchDgNo2 = new Route("ant.protection.18", "AntProtocol.PROTECTIONS", 18, "protection", "Разряд отключен, вход 2",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        p.add(noDchDgNo2); byLabel.put("Разряд отключен, вход 2", noDchDgNo2);
        // #19
        Route noDchDgNo3 = new Route("ant.protection.19", "AntProtocol.PROTECTIONS", 19, "protection", "Разряд отключен, вход 3",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Third discharge input flag, built the same way as bits 17 and 18.
        p.add(noDchDgNo3); byLabel.put("Разряд отключен, вход 3", noDchDgNo3);
        // #20
        Route noDchDgNo4 = new Route("ant.protection.20", "AntProtocol.PROTECTIONS", 20, "protection", "Разряд отключен, вход 4",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // The last discharge input flag; bits 21 to 24 repeat the pattern for charge.
        p.add(noDchDgNo4); byLabel.put("Разряд отключен, вход 4", noDchDgNo4);
        // #21
        Route noChgDgNo1 = new Route("ant.protection.21", "AntProtocol.PROTECTIONS", 21, "protection", "Заряд отключен, вход 1",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Charge input flags reuse the diagnostic target, so navigatesToSettings returns false for
        // each of them.
        p.add(noChgDgNo1); byLabel.put("Заряд отключен, вход 1", noChgDgNo1);
        // #22
        Route noChgDgNo2 = new Route("ant.protection.22", "AntProtocol.PROTECTIONS", 22, "protection", "Заряд отключен, вход 2",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        p.add(noChgDgNo2); byLabel.put("Заряд отключен, вход 2", noChgDgNo2);
        // #23
        Route noChgDgNo3 = new Route("ant.protection.23", "AntProtocol.PROTECTIONS", 23, "protection", "Заряд отключен, вход 3",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        p.add(noChgDgNo3); byLabel.put("Заряд отключен, вход 3", noChgDgNo3);
        // #24
        Route noChgDgNo4 = new Route("ant.protection.24", "AntProtocol.PROTECTIONS", 24, "protection", "Заряд отключен, вход 4",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 24 ends the block of input flags with identical notes.
        p.add(noChgDgNo4); byLabel.put("Заряд отключен, вход 4", noChgDgNo4);
        // #25
        Route balancerDg = new Route("ant.protection.25", "AntProtocol.PROTECTIONS", 25, "protection", "Обрыв балансировочного провода",
            "diagnostic", "Диагностика неисправности",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Обрыв или плохой контакт балансировочного шлейфа. Проверьте разъём и напряжения на вкладке «Ячейки»; настраиваемого порога у этой ошибки нет.");
        // Still DIAGNOSTIC_ONLY with no keys; only the note differs from the input flags, pointing
        // the user at cell readings instead of thresholds.
        p.add(balancerDg); byLabel.put("Обрыв балансировочного провода", balancerDg);
        // #26
        Route samplingDg = new Route("ant.protection.26", "AntProtocol.PROTECTIONS", 26, "protection", "Ошибка измерения тока",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратная ошибка тракта измерения тока. Проверьте нулевой ток и калибровку на вкладке «Устройство»; отдельного порога отключения нет.");
        // Current measurement fault: a diagnostic route with its own note and no threshold key.
        p.add(samplingDg); byLabel.put("Ошибка измерения тока", samplingDg);
        // #27
        Route dchMosErr = new Route("ant.protection.27", "AntProtocol.PROTECTIONS", 27, "protection", "Ошибка разрядного MOS",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Неисправность силового ключа разряда (ток сохраняется при закрытом ключе или обнаружен пробой). Не изменяйте пороги — требуется проверка силовой части платы.");
        // Power switch faults at bits 27 and 28 are DIAGNOSTIC_ONLY with null keys, so no settings
        // card is offered for them.
        p.add(dchMosErr); byLabel.put("Ошибка разрядного MOS", dchMosErr);
        // #28
        Route chgMosErr = new Route("ant.protection.28", "AntProtocol.PROTECTIONS", 28, "protection", "Ошибка зарядного MOS",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Неисправность силового ключа заряда (ток сохраняется при закрытом ключе или обнаружен пробой). Не изменяйте пороги — требуется проверка силовой части платы.");
        // Charge-side twin of bit 27, with the same empty key set.
        p.add(chgMosErr); byLabel.put("Ошибка зарядного MOS", chgMosErr);
        // #29
        Route inCommErr = new Route("ant.protection.29", "AntProtocol.PROTECTIONS", 29, "protection", "Ошибка внутренней связи",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Ошибка внутренней шины BMS. Попробуйте переподключиться и проверить питание измерительного чипа на вкладке «Устройство».");
        // Internal bus fault is also key-less; its note is the only guidance a consumer can show.
        p.add(inCommErr); byLabel.put("Ошибка внутренней связи", inCommErr);
        // #30
        Route preChargeErr = new Route("ant.protection.30", "AntProtocol.PROTECTIONS", 30, "protection", "Ошибка предзаряда",
            "cat:precharge", "Параметры предзаряда",
            Relationship.RELATED_ONLY, null, null, "preChargeMode", null, null, null, List.of("prechargeCurrent"),
            "Предзаряд не завершился вовремя. Возможна слишком большая ёмкость входных конденсаторов инвертора, нагрузка при пуске или короткое замыкание; простое изменение параметра не устраняет замыкание.");
        // RELATED_ONLY with no polarity or live metric: primaryKey names the precharge mode
        // setting, not a threshold of this bit, and prechargeCurrent is related.
        // navigatesToSettings is still true because the target starts with cat:.
        p.add(preChargeErr); byLabel.put("Ошибка предзаряда", preChargeErr);
        // #31
        Route balancerInitErr = new Route("ant.protection.31", "AntProtocol.PROTECTIONS", 31, "protection", "Инициализация BMS",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 31 returns to the shared diagnostic note used by the input flags.
        p.add(balancerInitErr); byLabel.put("Инициализация BMS", balancerInitErr);
        // #32
        Route selfTest1 = new Route("ant.protection.32", "AntProtocol.PROTECTIONS", 32, "protection", "Самопроверка 1",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Self-test bits 32, 33 and 37 share that diagnostic note too.
        p.add(selfTest1); byLabel.put("Самопроверка 1", selfTest1);
        // #33
        Route selfTest2 = new Route("ant.protection.33", "AntProtocol.PROTECTIONS", 33, "protection", "Самопроверка 2",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        p.add(selfTest2); byLabel.put("Самопроверка 2", selfTest2);
        // #34
        Route confToChgErr = new Route("ant.protection.34", "AntProtocol.PROTECTIONS", 34, "protection", "Контроль связи с зарядником",
            "cat:functions", "Функции связи с ЗУ", Relationship.RELATED_ONLY, null, null,
            "sysFunCon1", null, null, null, Collections.emptyList(),
            "Сработал контроль связи с зарядным устройством. Проверьте кабель CAN/RS485 или биты связи в «Системные функции 1».");
        // Bits 34 and 36 both put sysFunCon1 in primaryKey under cat:functions but carry different
        // action labels, so one settings key is reachable from two alert bits.
        p.add(confToChgErr); byLabel.put("Контроль связи с зарядником", confToChgErr);
        // #35
        Route gpsErr = new Route("ant.protection.35", "AntProtocol.PROTECTIONS", 35, "protection", "Нет GPS",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // The bit 35 status flag is diagnostic only, with the shared note.
        p.add(gpsErr); byLabel.put("Нет GPS", gpsErr);
        // #36
        Route lightningErr = new Route("ant.protection.36", "AntProtocol.PROTECTIONS", 36, "protection", "Защита от искры",
            "cat:functions", "Функции платы", Relationship.RELATED_ONLY, null, null,
            "sysFunCon1", null, null, null, Collections.emptyList(),
            "Сработала защита от искры при подключении нагрузки. Связанный бит находится в «Системные функции 1».");
        // Second route to sysFunCon1; like bit 34 it has no polarity, metric or related keys.
        p.add(lightningErr); byLabel.put("Защита от искры", lightningErr);
        // #37
        Route selfTest3 = new Route("ant.protection.37", "AntProtocol.PROTECTIONS", 37, "protection", "Самопроверка 3",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        p.add(selfTest3); byLabel.put("Самопроверка 3", selfTest3);
        // #38
        Route needUpdate = new Route("ant.protection.38", "AntProtocol.PROTECTIONS", 38, "protection", "Требуется обновление прошивки",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 38 is a diagnostic flag with the shared note; no key is attached.
        p.add(needUpdate); byLabel.put("Требуется обновление прошивки", needUpdate);
        // #39
        Route chgRelayOff = new Route("ant.protection.39", "AntProtocol.PROTECTIONS", 39, "protection", "Реле предзаряда выключено",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 39 uses the shared diagnostic note again.
        p.add(chgRelayOff); byLabel.put("Реле предзаряда выключено", chgRelayOff);
        // #40
        Route alwaysOnRelay = new Route("ant.protection.40", "AntProtocol.PROTECTIONS", 40, "protection", "Залипание реле",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Обнаружено залипание силового реле/контактора. Требуется физическая проверка контактора перед подачей нагрузки.");
        // The stuck relay at bit 40 gets its own note but still no keys.
        p.add(alwaysOnRelay); byLabel.put("Залипание реле", alwaysOnRelay);
        // #41
        Route dchFuseErr = new Route("ant.protection.41", "AntProtocol.PROTECTIONS", 41, "protection", "Предохранитель разряда",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Сработал силовой предохранитель цепи разряда. Требуется проверка цепи и замена предохранителя.");
        // Fuse faults at bits 41 and 42 are diagnostic routes whose notes differ only in charge
        // versus discharge.
        p.add(dchFuseErr); byLabel.put("Предохранитель разряда", dchFuseErr);
        // #42
        Route chgFuseErr = new Route("ant.protection.42", "AntProtocol.PROTECTIONS", 42, "protection", "Предохранитель заряда",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Сработал силовой предохранитель цепи заряда. Требуется проверка цепи и замена предохранителя.");
        // Charge fuse counterpart of bit 41.
        p.add(chgFuseErr); byLabel.put("Предохранитель заряда", chgFuseErr);
        // #43
        Route noSlaveErr = new Route("ant.protection.43", "AntProtocol.PROTECTIONS", 43, "protection", "Нет связи с модулем",
            "cat:modules", "Ведомые модули", Relationship.RELATED_ONLY, null, null,
            "setSlaveCount", null, null, null, Collections.emptyList(),
            "Потеряна связь с ведомым модулем. Проверьте шлейф связи и число настроенных модулей.");
        // RELATED_ONLY route whose primaryKey is the configured module count, a setting rather
        // than a threshold, under cat:modules.
        p.add(noSlaveErr); byLabel.put("Нет связи с модулем", noSlaveErr);
        // #44
        Route lifeCycleErr = new Route("ant.protection.44", "AntProtocol.PROTECTIONS", 44, "protection", "Истек срок работы",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 44 is diagnostic with the shared note.
        p.add(lifeCycleErr); byLabel.put("Истек срок работы", lifeCycleErr);
        // #45
        Route dchMosSampErr = new Route("ant.protection.45", "AntProtocol.PROTECTIONS", 45, "protection", "Ошибка MOS предразряда",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Неисправность ключа предразряда. Требуется проверка цепи предзаряда на плате.");
        // Bits 45 and 46 each carry a specific note and no keys.
        p.add(dchMosSampErr); byLabel.put("Ошибка MOS предразряда", dchMosSampErr);
        // #46
        Route chgMosSampErr = new Route("ant.protection.46", "AntProtocol.PROTECTIONS", 46, "protection", "Ошибка MOS предзаряда",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Неисправность ключа предзаряда. Требуется проверка резистора и ключа предзаряда.");
        // Charge-side twin of bit 45.
        p.add(chgMosSampErr); byLabel.put("Ошибка MOS предзаряда", chgMosSampErr);
        // #47
        Route loadErr = new Route("ant.protection.47", "AntProtocol.PROTECTIONS", 47, "protection", "Блокировка нагрузки",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 47 uses the shared diagnostic note.
        p.add(loadErr); byLabel.put("Блокировка нагрузки", loadErr);
        // #48
        Route chargerErr = new Route("ant.protection.48", "AntProtocol.PROTECTIONS", 48, "protection", "Режим приемника",
            "diagnostic", "Диагностика неисправности", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Аппаратный или внешний статус платы ANT без настраиваемого порога в каталоге регистров. Сброс или подмена порогов не выполняется; проверьте внешние цепи и диагностику на вкладке «Устройство».");
        // Bit 48 closes the table: the list now holds 49 routes whose index equals their bit.
        p.add(chargerErr); byLabel.put("Режим приемника", chargerErr);
        // The local list goes out of scope when the block ends, so nothing can still change the
        // backing list. add or set on ANT_PROTECTIONS throws UnsupportedOperationException.
        ANT_PROTECTIONS = Collections.unmodifiableList(p);
        // get on an unknown label returns null, which resolve turns into a fallback route instead
        // of passing null on.
        ANT_PROT_BY_LABEL = Collections.unmodifiableMap(byLabel);
    }

    static {
        // Runs after the protection block and uses fresh locals, so the two ANT tables share no
        // collections.
        List<Route> w = new ArrayList<>();
        // Labels here may repeat labels of the protection map, because the two maps are separate.
        Map<String, Route> byLabel = new LinkedHashMap<>();
        // #0
        Route cellHighWarn = new Route("ant.warning.0", "AntProtocol.WARNINGS", 0, "warning", "Высокое напряжение ячейки",
            "linked:cellHigh", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "high", "cellMax", "cellOvWarning",
            "cellOvWarningRecover", null, null, List.of("cellOvProtect"),
            "Это предупреждение без отключения ключей: оно срабатывает по порогу предупреждения, а не по порогу аварийной защиты.");
        // Warning routes carry severity "warning" and name the warning key as primaryKey, with the
        // matching protection key as related: the reverse of the protection table.
        w.add(cellHighWarn); byLabel.put("Высокое напряжение ячейки", cellHighWarn);
        // #1
        Route packHighWarn = new Route("ant.warning.1", "AntProtocol.WARNINGS", 1, "warning", "Высокое напряжение батареи",
            "linked:packHigh", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "high", "pack", "packOvWarning",
            "packOvWarningRecover", null, null, List.of("packOvProtect"), null);
        // Pack high warning: the same pattern with the packOv keys.
        w.add(packHighWarn); byLabel.put("Высокое напряжение батареи", packHighWarn);
        // #2
        Route cellLowWarn = new Route("ant.warning.2", "AntProtocol.WARNINGS", 2, "warning", "Низкое напряжение ячейки",
            "linked:cellLow", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "low", "cellMin", "cellUvWarning",
            "cellUvWarningRecover", null, null, List.of("cellUvProtect"), null);
        // Reuses the low cell voltage label of protection bit 4. resolve returns this route only
        // when warningTab is true.
        w.add(cellLowWarn); byLabel.put("Низкое напряжение ячейки", cellLowWarn);
        // #3
        Route packLowWarn = new Route("ant.warning.3", "AntProtocol.WARNINGS", 3, "warning", "Низкое напряжение батареи",
            "linked:packLow", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "low", "pack", "packUvWarning",
            "packUvWarningRecover", null, null, List.of("packUvProtect"), null);
        // Pack low warning, paired with packUvProtect as its related key.
        w.add(packLowWarn); byLabel.put("Низкое напряжение батареи", packLowWarn);
        // #4
        Route cellImbWarn = new Route("ant.warning.4", "AntProtocol.WARNINGS", 4, "warning", "Разница напряжений ячеек",
            "cat:imbalance", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "delta", "cellDelta", "cellVoltagetDifferenceWarning",
            "cellVoltagetDifferenceWarningRecover", null, null, List.of("cellVoltagetDifferenceProtec"), null);
        // Imbalance warning; its related key keeps the protection key's spelling exactly.
        w.add(cellImbWarn); byLabel.put("Разница напряжений ячеек", cellImbWarn);
        // #5
        Route chgTempHighWarn = new Route("ant.warning.5", "AntProtocol.WARNINGS", 5, "warning", "Высокая температура заряда",
            "linked:chargeTemp", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "charge_high", "tempMax", "packChOtWarning",
            "packChOtWarningRecover", null, null, List.of("packChOtProtect"), null);
        // Temperature warnings from bit 5 to bit 8 share targets with protections 8, 9, 11 and 12,
        // so both tabs lead to the same cards.
        w.add(chgTempHighWarn); byLabel.put("Высокая температура заряда", chgTempHighWarn);
        // #6
        Route dchTempHighWarn = new Route("ant.warning.6", "AntProtocol.WARNINGS", 6, "warning", "Высокая температура разряда",
            "linked:dischargeTemp", "Порог предупреждения",
            Relationship.EXACT_THRESHOLD, "discharge_high", "tempMax", "packDisOtWarning", "packDisOtWarningRecover", null, null,
            List.of("packDisOtProtect"), null);
        w.add(dchTempHighWarn); byLabel.put("Высокая температура разряда", dchTempHighWarn);
        // #7
        Route chgTempLowWarn = new Route("ant.warning.7", "AntProtocol.WARNINGS", 7, "warning", "Низкая температура заряда",
            "linked:chargeTemp", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "charge_low", "tempMin", "packChUtWarning",
            "packChUtWarningRecover", null, null, List.of("packChUtProtect"), null);
        w.add(chgTempLowWarn); byLabel.put("Низкая температура заряда", chgTempLowWarn);
        // #8
        Route dchTempLowWarn = new Route("ant.warning.8", "AntProtocol.WARNINGS", 8, "warning", "Низкая температура разряда",
            "linked:dischargeTemp", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "discharge_low", "tempMin", "packDisUtWarning",
            "packDisUtWarningRecover", null, null, List.of("packDisUtProtect"), null);
        // The last temperature warning, cold discharge, pairs with packDisUtProtect.
        w.add(dchTempLowWarn); byLabel.put("Низкая температура разряда", dchTempLowWarn);
        // #9
        Route mosWarn = new Route("ant.warning.9", "AntProtocol.WARNINGS", 9, "warning", "Высокая температура MOS",
            "cat:mosHumidity", "Порог предупреждения",
            Relationship.EXACT_THRESHOLD, "high", "mosTemp", "mosUtWarning", "mosUtWarningRecover", null, null,
            List.of("packPowerOtProtect"), null);
        // MOS temperature warning, linked back to protection bit 10 through packPowerOtProtect.
        w.add(mosWarn); byLabel.put("Высокая температура MOS", mosWarn);
        // #10
        Route chgCurrentWarn = new Route("ant.warning.10", "AntProtocol.WARNINGS", 10, "warning", "Высокий ток заряда",
            "linked:chargeCurrent", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "charge_high", "chargeCurrent",
            "chOcWarning", "chOcWarningRecover", null, null, List.of("chOcProtect", "packChMaxcurrent"), null);
        // Charge current warning has a recovery key, unlike protection bit 13. Its related keys
        // repeat the trip key and the current ceiling.
        w.add(chgCurrentWarn); byLabel.put("Высокий ток заряда", chgCurrentWarn);
        // #11
        Route dchCurrentWarn = new Route("ant.warning.11", "AntProtocol.WARNINGS", 11, "warning", "Высокий ток разряда",
            "linked:dischargeCurrent", "Порог предупреждения",
            Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent", "disOcWarning", "disOcWarningRecover", null, null,
                List.of("disOcProtect"), null);
        // Discharge current warning, related to the level-1 discharge trip only.
        w.add(dchCurrentWarn); byLabel.put("Высокий ток разряда", dchCurrentWarn);
        // #12
        Route low1Warn = new Route("ant.warning.12", "AntProtocol.WARNINGS", 12, "warning", "Низкий заряд, уровень 1",
            "cat:soc", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "low", "soc", "packSoc1Warning", null, null, null,
            List.of("packSoc2Warning"), null);
        // State-of-charge levels 1 and 2 have no recovery key and list each other as related.
        w.add(low1Warn); byLabel.put("Низкий заряд, уровень 1", low1Warn);
        // #13
        Route low2Warn = new Route("ant.warning.13", "AntProtocol.WARNINGS", 13, "warning", "Низкий заряд, уровень 2",
            "cat:soc", "Порог предупреждения", Relationship.EXACT_THRESHOLD, "low", "soc", "packSoc2Warning", null, null, null,
            List.of("packSoc1Warning"), null);
        // Level 2 mirrors level 1 under the same cat:soc target.
        w.add(low2Warn); byLabel.put("Низкий заряд, уровень 2", low2Warn);
        // #14
        Route cellResDetectErr = new Route("ant.warning.14", "AntProtocol.WARNINGS", 14, "warning", "Ошибка проверки напряжения ячеек",
            "diagnostic", "Диагностика ячеек", Relationship.DIAGNOSTIC_ONLY, null, "cellMax", null, null, null, null, Collections.emptyList(),
            "Ошибка самопроверки измерения напряжений ячеек. Отдельного порога предупреждения нет — проверьте вкладку «Ячейки» и шлейф.");
        // Bits 14 and 15 are diagnostic yet set liveMetric (cellMax, pack) with every key null, so
        // a reading can be shown without any threshold.
        w.add(cellResDetectErr); byLabel.put("Ошибка проверки напряжения ячеек", cellResDetectErr);
        // #15
        Route batVolDetectErr = new Route("ant.warning.15", "AntProtocol.WARNINGS", 15, "warning", "Ошибка проверки напряжения батареи",
            "diagnostic", "Диагностика напряжения", Relationship.DIAGNOSTIC_ONLY, null, "pack", null, null, null, null, Collections.emptyList(),
            "Расхождение проверки общего напряжения батареи. Отдельного порога предупреждения нет — проверьте измерения и раздел калибровки.");
        // Pack voltage check fault: a live metric with no keys, like bit 14.
        w.add(batVolDetectErr); byLabel.put("Ошибка проверки напряжения батареи", batVolDetectErr);
        // #16
        Route preChargeErr = new Route("ant.warning.16", "AntProtocol.WARNINGS", 16, "warning", "Ошибка предзаряда",
            "cat:precharge", "Параметры предзаряда", Relationship.RELATED_ONLY, null, null,
            "preChargeMode", null, null, null, List.of("prechargeCurrent"),
            "Предупреждение цепи предзаряда. Проверьте нагрузку/инвертор и связанные параметры предзаряда.");
        // Reuses the label of protection bit 30 with the same RELATED_ONLY keys but its own note.
        // Which of the two routes is returned depends only on warningTab.
        w.add(preChargeErr); byLabel.put("Ошибка предзаряда", preChargeErr);
        // #30
        Route moduleLosserWarn = new Route("ant.warning.30", "AntProtocol.WARNINGS", 30, "warning", "Перегрев балансировки",
            "diagnostic", "Подробнее", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Перегрев резисторов или катушек балансировки на плате. Настраиваемого температурного порога балансировки в каталоге ANT нет.");
        // Bits jump from 16 to 30 here, so from this entry on the list index no longer equals the
        // bit: ANT_WARNINGS.get(17) yields bit 30. Use Route.bit, not the list position.
        w.add(moduleLosserWarn); byLabel.put("Перегрев балансировки", moduleLosserWarn);
        // #31
        Route appWarnSummary = new Route("ant.warning.31", "AntProtocol.WARNINGS", 31, "warning", "Защита по напряжению",
            "diagnostic", "Сводный флаг", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Сводный флаг «Защита по напряжению» дублирует конкретную причину из списка защит выше и не имеет собственного регистра.");
        // Bits 31 and 32 are summary flags with the action label "Сводный флаг" and no keys.
        w.add(appWarnSummary); byLabel.put("Защита по напряжению", appWarnSummary);
        // #32
        Route appWarnSummary2 = new Route("ant.warning.32", "AntProtocol.WARNINGS", 32, "warning", "Защита по температуре",
            "diagnostic", "Сводный флаг", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Сводный флаг «Защита по температуре» дублирует конкретную причину из списка защит выше и не имеет собственного регистра.");
        w.add(appWarnSummary2); byLabel.put("Защита по температуре", appWarnSummary2);
        // #33
        Route bmsStateWarn = new Route("ant.warning.33", "AntProtocol.WARNINGS", 33, "warning", "Системная ошибка",
            "diagnostic", "Диагностика BMS", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Общий флаг системной ошибки BMS без отдельного настраиваемого порога. Проверьте счётчики и журнал на вкладке «Устройство».");
        // System error flag, diagnostic only.
        w.add(bmsStateWarn); byLabel.put("Системная ошибка", bmsStateWarn);
        // #34
        Route bmsStateWarn2 = new Route("ant.warning.34", "AntProtocol.WARNINGS", 34, "warning", "Статус ANT 34", "diagnostic", "Статус BMS",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Служебный флаг статуса ANT без отдельного настраиваемого порога в каталоге регистров.");
        // Status bits 34, 43 and 53 use generic labels that contain their bit numbers, and the
        // caller must pass exactly that text for resolve to find them.
        w.add(bmsStateWarn2); byLabel.put("Статус ANT 34", bmsStateWarn2);
        // #43
        Route afterSale = new Route("ant.warning.43", "AntProtocol.WARNINGS", 43, "warning", "Статус ANT 43", "diagnostic", "Статус BMS",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Служебный флаг статуса ANT без отдельного настраиваемого порога в каталоге регистров.");
        // Bit 43 follows the same generic status pattern as bit 34.
        w.add(afterSale); byLabel.put("Статус ANT 43", afterSale);
        // #53
        Route advice23 = new Route("ant.warning.53", "AntProtocol.WARNINGS", 53, "warning", "Статус ANT 53", "diagnostic", "Статус BMS",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Служебный флаг статуса ANT без отдельного настраиваемого порога в каталоге регистров.");
        // The warning table ends with 24 routes at indices 0 to 23, covering bits 0 to 16, 30 to
        // 34, 43 and 53.
        w.add(advice23); byLabel.put("Статус ANT 53", advice23);
        // Unmodifiable view over a local list, published the same way as the protection table.
        ANT_WARNINGS = Collections.unmodifiableList(w);
        // The warning label map is fixed from this point; resolve only reads it.
        ANT_WARN_BY_LABEL = Collections.unmodifiableMap(byLabel);
    }

    static {
        // The JBD protection table runs third and again has indices equal to bits, here 0 to 14.
        List<Route> p = new ArrayList<>();
        // A fresh map, so JBD labels never collide with ANT labels.
        Map<String, Route> byLabel = new LinkedHashMap<>();
        // JBD keys use snake_case names, and each threshold route in this table sets a delay key
        // as well as trip and release keys.
        Route cellOv = new Route("jbd.protection.0", "JbdState.PROTECTIONS", 0, "protection", "Перенапряжение ячейки",
            "linked:cellHigh", "Пороги защиты", Relationship.EXACT_THRESHOLD, "high", "cellMax", "cell_ov", "cell_ov_release",
            "cell_ov_delay", null, List.of("cell_ov2"), null);
        // cell_ov2 is listed as related; it has no route of its own in this table.
        p.add(cellOv); byLabel.put("Перенапряжение ячейки", cellOv);
        Route cellUv = new Route("jbd.protection.1", "JbdState.PROTECTIONS", 1, "protection", "Низкое напряжение ячейки",
            "linked:cellLow", "Пороги защиты", Relationship.EXACT_THRESHOLD, "low", "cellMin", "cell_uv", "cell_uv_release",
            "cell_uv_delay", null, List.of("cell_uv2"), null);
        p.add(cellUv); byLabel.put("Низкое напряжение ячейки", cellUv);
        // The pack limits at bits 2 and 3 have empty related lists.
        Route packOv = new Route("jbd.protection.2", "JbdState.PROTECTIONS", 2, "protection", "Перенапряжение батареи",
            "linked:packHigh", "Пороги защиты", Relationship.EXACT_THRESHOLD, "high", "pack", "pack_ov", "pack_ov_release",
            "pack_ov_delay", null, Collections.emptyList(), null);
        p.add(packOv); byLabel.put("Перенапряжение батареи", packOv);
        // Pack undervoltage mirrors bit 2 with the low polarity.
        Route packUv = new Route("jbd.protection.3", "JbdState.PROTECTIONS", 3, "protection", "Низкое напряжение батареи",
            "linked:packLow", "Пороги защиты", Relationship.EXACT_THRESHOLD, "low", "pack", "pack_uv", "pack_uv_release",
            "pack_uv_delay", null, Collections.emptyList(), null);
        p.add(packUv); byLabel.put("Низкое напряжение батареи", packUv);
        // Temperature routes follow the ANT target and polarity pattern, with the JBD key names
        // and a delay key.
        Route chgOtProt = new Route("jbd.protection.4", "JbdState.PROTECTIONS", 4, "protection", "Перегрев при заряде",
            "linked:chargeTemp", "Пороги температуры заряда",
            Relationship.EXACT_THRESHOLD, "charge_high", "tempMax", "chg_ot", "chg_ot_release", "chg_ot_delay",
            null, Collections.emptyList(), null);
        p.add(chgOtProt); byLabel.put("Перегрев при заряде", chgOtProt);
        // relatedKeys here are the sensor keys ntc1 to ntc4, not thresholds, listed next to the
        // cold-charge limit.
        Route chgUtProt = new Route("jbd.protection.5", "JbdState.PROTECTIONS", 5, "protection", "Низкая температура заряда",
            "linked:chargeTemp",
            "Пороги температуры заряда", Relationship.EXACT_THRESHOLD, "charge_low", "tempMin",
            "chg_ut", "chg_ut_release", "chg_ut_delay", null,
            List.of("ntc1", "ntc2", "ntc3", "ntc4"),
            "Если один из датчиков показывает −30 °C, возможен обрыв или отключённый вход NTC — проверьте включённые датчики 1–8 ниже.");
        p.add(chgUtProt); byLabel.put("Низкая температура заряда", chgUtProt);
        // Discharge overheat: the same layout with the dsg_ot keys.
        Route dsgOtProt = new Route("jbd.protection.6", "JbdState.PROTECTIONS", 6, "protection", "Перегрев при разряде",
            "linked:dischargeTemp",
            "Пороги температуры разряда", Relationship.EXACT_THRESHOLD, "discharge_high", "tempMax",
            "dsg_ot", "dsg_ot_release", "dsg_ot_delay", null, Collections.emptyList(), null);
        p.add(dsgOtProt); byLabel.put("Перегрев при разряде", dsgOtProt);
        // Cold discharge keeps the layout of bit 6 with the low polarity.
        Route dsgUtProt = new Route("jbd.protection.7", "JbdState.PROTECTIONS", 7, "protection", "Низкая температура разряда",
            "linked:dischargeTemp", "Пороги температуры разряда",
            Relationship.EXACT_THRESHOLD, "discharge_low", "tempMin",
            "dsg_ut", "dsg_ut_release", "dsg_ut_delay", null, Collections.emptyList(), null);
        p.add(dsgUtProt); byLabel.put("Низкая температура разряда", dsgUtProt);
        // For current trips the _release key goes into the retryKey slot, the fourteenth argument,
        // and recoveryKey stays null. As the note states, the value is a wait in seconds, not a
        // current level, so it must not be treated as a return threshold.
        Route chgOcProt = new Route("jbd.protection.8", "JbdState.PROTECTIONS", 8, "protection", "Перегрузка по току заряда",
            "linked:chargeCurrent", "Порог тока заряда",
            Relationship.EXACT_THRESHOLD, "charge_high", "chargeCurrent",
            "chg_oc", null, "chg_oc_delay", "chg_oc_release", Collections.emptyList(),
            "Параметр «Повторное включение» у JBD задаёт время ожидания в секундах, а не порог тока. После отключения текущий ток равен 0 А.");
        p.add(chgOcProt); byLabel.put("Перегрузка по току заряда", chgOcProt);
        // Same layout for discharge; the second stage key and its delay are listed as related.
        Route dsgOcProt = new Route("jbd.protection.9", "JbdState.PROTECTIONS", 9, "protection", "Перегрузка по току разряда",
            "linked:dischargeCurrent", "Порог тока разряда",
            Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent",
            "dsg_oc", null, "dsg_oc_delay", "dsg_oc_release", List.of("ocd2", "ocd2_delay"),
            "Параметр «Повторное включение» задаёт паузу в секундах до следующей попытки. Текущий ток после отключения не показывает пик нагрузки.");
        p.add(dsgOcProt); byLabel.put("Перегрузка по току разряда", dsgOcProt);
        // Short circuit targets cat:hardware and keeps the retry layout of the current trips. Its
        // related keys are sc_x2 and shunt.
        Route scOcProt = new Route("jbd.protection.10", "JbdState.PROTECTIONS", 10, "protection", "Короткое замыкание",
            "cat:hardware", "Аппаратная защита от КЗ",
            Relationship.EXACT_THRESHOLD, "discharge_high", "dischargeCurrent",
            "sc", null, "sc_delay", "sc_release",
            List.of("sc_x2", "shunt"),
            "Порог КЗ задаётся ступенями напряжения на шунте микросхемы TI BQ769x0 (пересчёт в амперы зависит от шунта и RSNS; для не-TI микросхем таблица кодов не опубликована). Текущий ток не отражает импульсный пик КЗ; проверьте цепь нагрузки.");
        p.add(scOcProt); byLabel.put("Короткое замыкание", scOcProt);
        // The AFE fault is DIAGNOSTIC_ONLY with a note and no keys.
        Route afeFaultProt = new Route("jbd.protection.11", "JbdState.PROTECTIONS", 11, "protection", "Ошибка микросхемы измерения (AFE)",
            "diagnostic", "Диагностика AFE",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Ошибка связи или измерения микросхемы защиты (AFE). Настраиваемого порога нет; проверьте напряжения ячеек и счётчики срабатываний на вкладке «Устройство».");
        p.add(afeFaultProt); byLabel.put("Ошибка микросхемы измерения (AFE)", afeFaultProt);
        // The target overview_mos is not main and has no linked: or cat: prefix, so
        // navigatesToSettings returns false even though the route has its own action label.
        Route noDsgLockProt = new Route("jbd.protection.12", "JbdState.PROTECTIONS", 12, "protection", "MOS заблокированы программно",
            "overview_mos", "Переключатели MOS",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Ключи заряда или разряда выключены программно, а не порогом защиты. Управление находится прямо на экране «Обзор» в строках «Заряд» и «Разряд».");
        p.add(noDsgLockProt); byLabel.put("MOS заблокированы программно", noDsgLockProt);
        // The switch breakdown bits 13 and 14 are diagnostic routes with no keys.
        Route chgFetErrProt = new Route("jbd.protection.13", "JbdState.PROTECTIONS", 13, "protection", "Пробой MOS заряда",
            "diagnostic", "Аппаратная неисправность",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Пробой силового ключа заряда: плата фиксирует ток или открытое состояние при выключенном управлении. Программной настройкой не устраняется — требуется проверка MOSFET.");
        p.add(chgFetErrProt); byLabel.put("Пробой MOS заряда", chgFetErrProt);
        // Discharge counterpart of bit 13.
        Route dsgFetErrProt = new Route("jbd.protection.14", "JbdState.PROTECTIONS", 14, "protection", "Пробой MOS разряда",
            "diagnostic", "Аппаратная неисправность",
            Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null, Collections.emptyList(),
            "Пробой силового ключа разряда: плата фиксирует ток или открытое состояние при выключенном управлении. Программной настройкой не устраняется — требуется проверка MOSFET.");
        p.add(dsgFetErrProt); byLabel.put("Пробой MOS разряда", dsgFetErrProt);
        // The JBD protection list has 15 routes, index equal to bit.
        JBD_PROTECTIONS = Collections.unmodifiableList(p);
        // The JBD protection label map is published last in this block.
        JBD_PROT_BY_LABEL = Collections.unmodifiableMap(byLabel);
    }

    static {
        // The alarm table is the last block to run, with indices 0 to 11 equal to bits.
        List<Route> a = new ArrayList<>();
        // A fresh map for alarm labels.
        Map<String, Route> byLabel = new LinkedHashMap<>();
        // Alarms reuse the protection key sets as RELATED_PROTECTION_ONLY: cell_ov here is the
        // trip threshold of protection bit 0, shown because no warning threshold exists. The id
        // says alarm while severity is "warning".
        Route cellOvWarn = new Route("jbd.alarm.0", "JbdState.ALARMS", 0, "warning", "Высокое напряжение ячейки",
            "linked:cellHigh", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "high", "cellMax", "cell_ov", "cell_ov_release", "cell_ov_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — ниже показаны связанные пороги аварийного отключения заряда.");
        a.add(cellOvWarn); byLabel.put("Высокое напряжение ячейки", cellOvWarn);
        // Same as alarm 0 on the low side; its label equals protection bit 1, so the tab picks
        // between the two.
        Route cellUvWarn = new Route("jbd.alarm.1", "JbdState.ALARMS", 1, "warning", "Низкое напряжение ячейки",
            "linked:cellLow", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "low", "cellMin", "cell_uv", "cell_uv_release", "cell_uv_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — ниже показаны связанные пороги аварийного отключения разряда.");
        a.add(cellUvWarn); byLabel.put("Низкое напряжение ячейки", cellUvWarn);
        // Pack alarms repeat the pack protection keys, including their delay keys.
        Route packOvWarn = new Route("jbd.alarm.2", "JbdState.ALARMS", 2, "warning", "Высокое напряжение батареи",
            "linked:packHigh", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "high", "pack", "pack_ov", "pack_ov_release", "pack_ov_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — ниже показаны связанные пороги защиты батареи.");
        a.add(packOvWarn); byLabel.put("Высокое напряжение батареи", packOvWarn);
        Route packUvWarn = new Route("jbd.alarm.3", "JbdState.ALARMS", 3, "warning", "Низкое напряжение батареи",
            "linked:packLow", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "low", "pack", "pack_uv", "pack_uv_release", "pack_uv_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — ниже показаны связанные пороги защиты батареи.");
        a.add(packUvWarn); byLabel.put("Низкое напряжение батареи", packUvWarn);
        // Temperature alarms carry the same keys and polarity as protections 4 to 7.
        Route chgOtWarn = new Route("jbd.alarm.4", "JbdState.ALARMS", 4, "warning", "Высокая температура заряда",
            "linked:chargeTemp", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "charge_high", "tempMax", "chg_ot", "chg_ot_release", "chg_ot_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — показаны пороги отключения по перегреву заряда.");
        a.add(chgOtWarn); byLabel.put("Высокая температура заряда", chgOtWarn);
        Route chgUtWarn = new Route("jbd.alarm.5", "JbdState.ALARMS", 5, "warning", "Низкая температура заряда",
            "linked:chargeTemp", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "charge_low", "tempMin", "chg_ut", "chg_ut_release", "chg_ut_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — показаны пороги отключения по холоду при заряде.");
        a.add(chgUtWarn); byLabel.put("Низкая температура заряда", chgUtWarn);
        Route dsgOtWarn = new Route("jbd.alarm.6", "JbdState.ALARMS", 6, "warning", "Высокая температура разряда",
            "linked:dischargeTemp", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "discharge_high", "tempMax", "dsg_ot", "dsg_ot_release", "dsg_ot_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — показаны пороги отключения по перегреву разряда.");
        a.add(dsgOtWarn); byLabel.put("Высокая температура разряда", dsgOtWarn);
        Route dsgUtWarn = new Route("jbd.alarm.7", "JbdState.ALARMS", 7, "warning", "Низкая температура разряда",
            "linked:dischargeTemp", "Связанные пороги защиты",
            Relationship.RELATED_PROTECTION_ONLY, "discharge_low", "tempMin", "dsg_ut", "dsg_ut_release", "dsg_ut_delay",
            null, Collections.emptyList(),
            "В каталоге JBD нет отдельного настраиваемого порога предупреждения — показаны пороги отключения по холоду при разряде.");
        a.add(dsgUtWarn); byLabel.put("Низкая температура разряда", dsgUtWarn);
        // The current alarms repeat the protection layout, with the _release key in the retryKey
        // slot and recoveryKey null.
        Route chgOcWarn = new Route("jbd.alarm.8", "JbdState.ALARMS", 8, "warning", "Большой ток заряда",
            "linked:chargeCurrent", "Связанный порог защиты",
            Relationship.RELATED_PROTECTION_ONLY, "charge_high", "chargeCurrent", "chg_oc", null, "chg_oc_delay", "chg_oc_release",
            Collections.emptyList(),
            "В каталоге JBD нет отдельного порога предупреждения по току — показан порог аварийного отключения заряда.");
        a.add(chgOcWarn); byLabel.put("Большой ток заряда", chgOcWarn);
        // The discharge current alarm mirrors alarm 8.
        Route dsgOcWarn = new Route("jbd.alarm.9", "JbdState.ALARMS", 9, "warning", "Большой ток разряда",
            "linked:dischargeCurrent", "Связанный порог защиты",
            Relationship.RELATED_PROTECTION_ONLY, "discharge_high", "dischargeCurrent", "dsg_oc", null, "dsg_oc_delay", "dsg_oc_release",
            Collections.emptyList(),
            "В каталоге JBD нет отдельного порога предупреждения по току — показан порог аварийного отключения разряда.");
        a.add(dsgOcWarn); byLabel.put("Большой ток разряда", dsgOcWarn);
        // RELATED_ONLY with target main: balance_window is a balancing setting, listed because no
        // imbalance trip exists. polarity delta and cellDelta stay set for the live reading.
        Route capDiff = new Route("jbd.alarm.10", "JbdState.ALARMS", 10, "warning", "Большой разброс ячеек",
            "main", "Окно балансировки",
            Relationship.RELATED_ONLY, "delta", "cellDelta", "balance_window", null, null, null,
            List.of("balance_start", "balance_enable"),
            "У JBD нет порога отключения по разбалансу ячеек в каталоге настроек; «Разброс для балансировки» управляет только выравниванием.");
        a.add(capDiff); byLabel.put("Большой разброс ячеек", capDiff);
        // The low capacity alarm points to design_cap with target main and lists the cycle and
        // self-discharge keys as related.
        Route lowCapWarn = new Route("jbd.alarm.11", "JbdState.ALARMS", 11, "warning", "Низкая ёмкость",
            "main", "Параметры ёмкости",
            Relationship.RELATED_ONLY, "low", "soc", "design_cap", null, null, null,
            List.of("cycle_cap", "self_discharge"),
            "Порог тревоги по низкому остатку ёмкости не вынесен в стандартные параметры BMS; показана номинальная ёмкость батареи.");
        a.add(lowCapWarn); byLabel.put("Низкая ёмкость", lowCapWarn);
        // The alarm list has 12 routes.
        JBD_ALARMS = Collections.unmodifiableList(a);
        // This is the last of the four tables to be filled.
        JBD_ALARM_BY_LABEL = Collections.unmodifiableMap(byLabel);
    }

    /**
     * Holder with public final fields. The constructor is package-private, so routes come from
     * these tables, resolve and code in the same package. There is no equals override, so routes
     * compare by identity, and each fallback from resolve is a new object on every call.
     */
    public static final class Route {
        /**
         * In every shown route severity is "protection" or "warning", and id combines a table
         * prefix with the bit, for example ant.protection.13. label is the key of the label maps,
         * and target is the code read by navigatesToSettings.
         */
        public final String id, table, actionLabel, target, severity, label;
        /**
         * Bit position within its table; -1 for every route resolve builds outside the catalogue.
         */
        public final int bit;
        /**
         * Set to a constant in every shown construction, so it is never null here.
         */
        public final Relationship relationship;
        /**
         * Any of these may be null. Threshold routes set polarity, liveMetric and primaryKey;
         * diagnostic routes usually leave all of them null. diagnosticNote is null only for some
         * plain threshold routes.
         */
        public final String polarity, liveMetric, primaryKey, recoveryKey, delayKey, retryKey, diagnosticNote;
        /**
         * Never null in the shown code: each call passes List.of or Collections.emptyList, both
         * immutable. The constructor stores that reference without copying.
         */
        public final List<String> relatedKeys;

        /**
         * Positional parameters in an order that differs from the field declarations: bit is
         * third, severity comes before label and target before actionLabel. Most are Strings, so a
         * swapped argument compiles silently; check every call against this signature.
         */
        Route(String id, String table, int bit, String severity, String label, String target,
              String actionLabel, Relationship relationship, String polarity, String liveMetric,
              String primaryKey, String recoveryKey, String delayKey, String retryKey,
              List<String> relatedKeys, String diagnosticNote) {
            // No validation: nulls and empty strings are stored exactly as passed.
            this.id = id;
            this.table = table;
            this.bit = bit;
            this.severity = severity;
            this.label = label;
            this.target = target;
            this.actionLabel = actionLabel;
            this.relationship = relationship;
            this.polarity = polarity;
            this.liveMetric = liveMetric;
            this.primaryKey = primaryKey;
            this.recoveryKey = recoveryKey;
            this.delayKey = delayKey;
            this.retryKey = retryKey;
            this.relatedKeys = relatedKeys;
            this.diagnosticNote = diagnosticNote;
        }

        /**
         * True only for target "main" or a target starting with "linked:" or "cat:". For example,
         * linked:cellHigh gives true, while diagnostic, overview_mos and null give false. The null
         * test comes first so target.equals cannot throw.
         */
        public boolean navigatesToSettings() {
            return target != null && (target.equals("main") || target.startsWith("linked:") || target.startsWith("cat:"));
        }
    }

    /**
     * Private constructor: the class only holds static tables and resolve, and is never
     * instantiated.
     */
    private BmsAlertLinks() {}

    /**
     * Returns null only for a null or empty label; any other call yields a Route, either a shared
     * catalogue instance or a new fallback. warningTab selects the warning or alarm map over the
     * protection map, and antLegacy matters only for BmsProfile.ANT.
     */
    public static Route resolve(BmsProfile profile, boolean antLegacy, boolean warningTab, String label) {
        // Checked first so the map lookups below never see null. A label of only spaces is not
        // empty and falls through to the fallbacks.
        if (label == null || label.isEmpty()) return null;
        // Must come before the catalogue lookup. Otherwise a legacy label that matched a catalogue
        // label would get threshold keys that, per the note, the legacy protocol cannot read or
        // write.
        if (profile == BmsProfile.ANT && antLegacy) {
            // Built fresh on each call with the caller's label, bit -1 and no keys. Severity
            // follows warningTab and the target is diagnostic.
            return new Route("ant.legacy.mos", "AntLegacyProtocol", -1, warningTab ? "warning" : "protection", label,
                    "diagnostic", "Подробнее", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                    Collections.emptyList(), "Старый протокол ANT AA55 передаёт причину состояния ключа, но чтение и запись порогов не поддерживаются.");
        }
        // Enum constants are singletons, so == is an exact test. Any other value, null included,
        // skips straight to the JBD lookup.
        if (profile == BmsProfile.ANT) {
            // Exact-label lookup in the map chosen by warningTab. For example, the low cell
            // voltage text returns protection bit 4 when warningTab is false and warning bit 2
            // when it is true.
            Route route = (warningTab ? ANT_WARN_BY_LABEL : ANT_PROT_BY_LABEL).get(label);
            if (route != null) return route;
            // Tested only after the catalogue misses, so catalogue labels win. Any label starting
            // with either prefix qualifies, whatever text follows the colon.
            if (label.startsWith("Состояние зарядного MOS:") || label.startsWith("Состояние разрядного MOS:")) {
                // Severity is "warning" here even when warningTab is false. The target
                // overview_mos makes navigatesToSettings return false.
                return new Route("ant.mos.state", "AntProtocol.MOS", -1, "warning", label, "overview_mos",
                        "Ключи MOS", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                        Collections.emptyList(), "Плата сообщила код состояния силового ключа MOS. Проверьте активные защиты выше и переключатели «Заряд» / «Разряд» на экране «Обзор».");
            }
            // Last ANT fallback: any other label becomes a DIAGNOSTIC_ONLY route with bit -1 and
            // target diagnostic, built anew per call.
            return new Route("ant.unknown", "AntProtocol", -1, warningTab ? "warning" : "protection", label,
                    "diagnostic", "Диагностика", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                    Collections.emptyList(), "Аппаратный флаг BMS без отдельного настраиваемого порога в каталоге.");
        }
        // Reached for every profile other than BmsProfile.ANT, so the JBD maps also serve a null
        // or any other profile value.
        Route jbd = (warningTab ? JBD_ALARM_BY_LABEL : JBD_PROT_BY_LABEL).get(label);
        if (jbd != null) return jbd;
        // Mirrors the ANT fallback with its own id and table text, so callers can tell which
        // branch produced it.
        return new Route("jbd.unknown", "JbdState", -1, warningTab ? "warning" : "protection", label,
                "diagnostic", "Диагностика", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                Collections.emptyList(), "Аппаратный флаг BMS без отдельного настраиваемого порога в каталоге.");
    }
}
