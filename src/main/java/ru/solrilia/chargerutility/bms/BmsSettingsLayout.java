/*
 * Holds a fixed, read-only catalogue of how each settings key of a BMS profile is placed on
 * screen: which main card, secondary category or device tab it lands on, which control edits it,
 * and which linked group and role slot it fills. A static block fills insertion-ordered maps and
 * lists once at class load and publishes them only through unmodifiable wrappers. The lookup
 * methods pick the ANT tables when the profile is BmsProfile.ANT and the JBD tables otherwise,
 * then filter entries in insertion order. Cards, linked groups, role titles and categories are
 * shared by both profiles; entries and related links are per profile.
 */
package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns off an IDE spell-checking inspection, which would otherwise flag the many run-together
 * setting keys written as strings below. The class is final and has a private constructor, so it
 * serves only as a holder of static tables and static lookups.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class BmsSettingsLayout {
    /**
     * Sets how an entry is treated. Only EDITABLE entries pass isMain, isSecondary,
     * editableSettings and linkedRoles. EDITABLE_INFO entries come back from editableInfo and map
     * to "tab:device". counterSetting searches for READONLY_COUNTER. Any other value, OMITTED
     * included, gets a null canonicalTarget and is skipped by every filter here. The checks are
     * plain equality tests scattered across methods rather than a switch, so a new value has to be
     * checked against each of them by hand.
     */
    public enum Disposition {EDITABLE, EDITABLE_INFO,READONLY_COUNTER,READONLY_INFO,OMITTED}
    /**
     * One secondary category tile. SECONDARY_CATEGORIES holds the instances, and its list order is
     * the display order that activeSecondaryCategories keeps.
     */
    public static final class SecondaryCategory
    {
        /**
         * Must equal the section string of secondary-tier entries and the categoryId of a
         * RelatedLink. secondaryCategorySettings, activeSecondaryCategories and secondaryCategory
         * all compare these strings exactly, so a spelling difference on either side hides the
         * category without any error.
         */
        public final String id;
        /**
         * Group caption that several consecutive categories share. Entries carry their own copy of
         * this text in Entry.heading, and nothing here keeps the two copies in step.
         */
        public final String heading;
        /**
         * Category title. Secondary entries repeat it in their sectionTitle field, character for
         * character, including any invisible joiner characters.
         */
        public final String title;
        /**
         * Stores the three strings as given, with no null or duplicate-id checks.
         * secondaryCategory returns the first match, so a repeated id would hide the later
         * category from that lookup.
         */
        SecondaryCategory(String id,String heading,String title)
        {
            this.id = id;
            this.heading = heading;
            this.title = title;
        }
    }
    /**
     * Cross-reference from a main-card linked group to a secondary category of one profile, found
     * by relatedLink with the group id as map key. For ANT, "cellHigh" leads to category "level2"
     * with "cellOv2Protect" to highlight; for JBD, the same group leads to "hardware" and
     * "cell_ov2".
     */
    public static final class RelatedLink
    {
        /**
         * Must be a SECONDARY_CATEGORIES id for secondaryCategory to resolve it. Every link in the
         * two tables uses either "level2" or "hardware".
         */
        public final String categoryId;
        /**
         * Entry key inside the target category. In each link shown it is also the first element of
         * summaryKeys.
         */
        public final String highlightKey;
        public final String title;
        /**
         * Keys of the profile's entries that are summarised with the link. The tables build these
         * lists with List.of, which gives an immutable list and rejects null elements at
         * construction time.
         */
        public final List<String> summaryKeys;
        RelatedLink(String categoryId,String highlightKey,String title,List<String> summaryKeys)
        {
            this.categoryId = categoryId;
            this.highlightKey = highlightKey;
            this.title = title;
            this.summaryKeys = summaryKeys;
        }
    }
    /**
     * A set of entries that share one tile and are told apart by role, as collected by
     * linkedRoles. Entries point to a group through Entry.linked. For every group, its key in
     * LINKED_GROUPS equals its id.
     */
    public static final class LinkedGroup
    {
        /**
         * Same string as the LINKED_GROUPS key and as Entry.linked on the group's members.
         * linkedRoles matches on it with equals.
         */
        public final String id;
        /**
         * Key of the MAIN_CARDS card the group sits on, or null for groups whose entries live only
         * in secondary categories. Each null-card group also has an empty shortTitle.
         */
        public final String card;
        public final String title;
        /**
         * Shorter caption. It is empty for all eight groups with no card, and non-empty for all
         * eight main-card groups.
         */
        public final String shortTitle;
        /**
         * Tag strings stored as given. quantity takes "cell", "pack", "current", "temp", "diff",
         * "humidity" or "soc"; side takes "high", "low" or "window".
         */
        public final String quantity;
        public final String side;
        LinkedGroup(String id,String card,String title,String shortTitle,String quantity,String side)
        {
            this.id = id;
            this.card = card;
            this.title = title;
            this.shortTitle = shortTitle;
            this.quantity = quantity;
            this.side = side;
        }
    }
    /**
     * One ANT counter, made of a command key string, a display title and an integer register. The
     * instances live only in ANT_COUNTERS and are fully set up when the class loads.
     */
    public static final class CounterSpec
    {
        /**
         * Stored verbatim, including its mixed casing and underscores, so anything matched against
         * it must use the exact same spelling.
         */
        public final String commandKey;
        public final String title;
        /**
         * Across ANT_COUNTERS these are twenty distinct even numbers from 0 to 38. The list is not
         * sorted by them: it starts with 28 and 26, then 0.
         */
        public final int register;
        /**
         * Package-private constructor that stores its arguments without validation. A negative or
         * repeated register is accepted as is.
         */
        CounterSpec(String commandKey,String title,int register)
        {
            this.commandKey = commandKey;
            this.title = title;
            this.register = register;
        }
    }
    /**
     * Maps a card key to its title. The backing LinkedHashMap keeps insertion order, so iterating
     * it gives the card display order. The keys are exactly the section values used by main-tier
     * entries and the non-null LinkedGroup.card values.
     */
    public static final Map<String, String> MAIN_CARDS;
    /**
     * Sixteen groups keyed by id: eight on a main card and eight with a null card. linkedRoles
     * takes one of these ids and collects the entries whose linked field matches it.
     */
    public static final Map<String, LinkedGroup> LINKED_GROUPS;
    /**
     * Titles for plain role names. Temperature entries use dotted roles such as "hot.trip" or
     * "cold.warningRecovery", and the part after the dot is one of these keys. The dotted string
     * itself is not a key, so looking it up here directly returns null.
     */
    public static final Map<String, String> ROLE_TITLES;
    /**
     * Eighteen categories in display order. activeSecondaryCategories filters this list instead of
     * sorting entries, so moving an item here moves it on screen for every profile.
     */
    public static final List<SecondaryCategory> SECONDARY_CATEGORIES;
    /**
     * Keyed by LINKED_GROUPS id. Only "cellHigh", "cellLow" and "dischargeCurrent" have a link, so
     * relatedLink returns null for the other thirteen group ids.
     */
    public static final Map<String, RelatedLink> ANT_RELATED_LINKS;
    /**
     * JBD counterpart of ANT_RELATED_LINKS, with the same three group keys but pointing into the
     * "hardware" category.
     */
    public static final Map<String, RelatedLink> JBD_RELATED_LINKS;
    /**
     * Unmodifiable list of twenty CounterSpec items, kept apart from the Entry tables. The ANT
     * table's only READONLY_COUNTER entry, packAllAhSetL, is not among their command keys.
     */
    public static final List<CounterSpec> ANT_COUNTERS;
    /**
     * Maps setting key to Entry for the JBD profile. It is also returned for any profile other
     * than BmsProfile.ANT. Each map key equals the key field of its Entry.
     */
    private static final Map<String, Entry> JBD_ENTRIES;
    /**
     * Snapshot of the JBD_ENTRIES values in insertion order. Every filtering method walks this
     * list, so the order of the puts in the static block is the canonical order.
     */
    private static final List<Entry> JBD_ORDERED;
    /**
     * ANT counterpart of JBD_ENTRIES, with 219 entries: 164 editable, one counter, nine info and
     * forty-five omitted.
     */
    private static final Map<String, Entry> ANT_ENTRIES;
    private static final List<Entry> ANT_ORDERED;
    /**
     * Runs once when the class is initialised. It fills local collections and then publishes them
     * only through unmodifiable wrappers. The locals never escape, so callers cannot add or remove
     * entries, and Entry and the group types expose only final fields. Java allows the block to
     * use Entry even though Entry is declared further down the class.
     */
    static
    {
        Map<String, String> cards = new LinkedHashMap<>();
        cards.put("battery", "Батарея");
        cards.put("voltage", "Пределы напряжения");
        cards.put("current", "Ток");
        cards.put("temperature", "Температура");
        cards.put("balance", "Балансировка");
        // unmodifiableMap gives a read-only view over the local map. Since nothing else keeps a
        // reference to cards, the view never changes after this point. The same pattern repeats
        // for every table below.
        MAIN_CARDS = Collections.unmodifiableMap(cards);
        Map<String, LinkedGroup> groups = new LinkedHashMap<>();
        // The first eight groups are main-card groups, and each card value is a MAIN_CARDS key.
        // The voltage groups split into high and low sides for cell and pack.
        groups.put("cellHigh", new LinkedGroup("cellHigh", "voltage", "Ячейка · верхний предел", "Ячейка, верх", "cell", "high"));
        groups.put("cellLow", new LinkedGroup("cellLow", "voltage", "Ячейка · нижний предел", "Ячейка, низ", "cell", "low"));
        groups.put("packHigh", new LinkedGroup("packHigh", "voltage", "Батарея · верхний предел", "Батарея, верх", "pack", "high"));
        groups.put("packLow", new LinkedGroup("packLow", "voltage", "Батарея · нижний предел", "Батарея, низ", "pack", "low"));
        // Both current groups use side "high". Their shortTitle values distinguish charge from
        // discharge inside the shared current card.
        groups.put("chargeCurrent", new LinkedGroup("chargeCurrent", "current", "Ток заряда", "Заряд", "current", "high"));
        groups.put("dischargeCurrent", new LinkedGroup("dischargeCurrent", "current", "Ток разряда", "Разряд", "current", "high"));
        // The two temperature groups use side "window". Their entries hold both hot and cold
        // limits, which are told apart by role prefix.
        groups.put("chargeTemp", new LinkedGroup("chargeTemp", "temperature", "Температура при заряде", "Заряд", "temp", "window"));
        groups.put("dischargeTemp", new LinkedGroup("dischargeTemp", "temperature", "Температура при разряде", "Разряд", "temp", "window"));
        // Groups with a null card are referenced only by ANT secondary entries. Those entries
        // still show up in secondaryCategorySettings, and canonicalTarget sends them to "cat:"
        // plus their section rather than to a linked tile.
        groups.put("l2CellHigh", new LinkedGroup("l2CellHigh", null, "Ячейка, уровень 2 · верх", "", "cell", "high"));
        groups.put("l2CellLow", new LinkedGroup("l2CellLow", null, "Ячейка, уровень 2 · низ", "", "cell", "low"));
        groups.put("discharge2", new LinkedGroup("discharge2", null, "Разряд, уровень 2", "", "current", "high"));
        groups.put("shortCircuit", new LinkedGroup("shortCircuit", null, "Короткое замыкание", "", "current", "high"));
        groups.put("imbalance", new LinkedGroup("imbalance", null, "Разбаланс ячеек", "", "diff", "high"));
        groups.put("mosTemp", new LinkedGroup("mosTemp", null, "Перегрев MOS", "", "temp", "high"));
        groups.put("humidity", new LinkedGroup("humidity", null, "Влажность", "", "humidity", "high"));
        groups.put("socWarn", new LinkedGroup("socWarn", null, "Низкий заряд", "", "soc", "low"));
        LINKED_GROUPS = Collections.unmodifiableMap(groups);
        // Role keys in insertion order. linkedRoles orders its result by entry order, not by this
        // map. For ANT "chargeCurrent" the two orders happen to agree: setpoint, warning,
        // warningRecovery, trip, delay.
        Map<String, String> roles = new LinkedHashMap<>();
        roles.put("setpoint", "Уставка для зарядного устройства");
        roles.put("warning", "Предупреждение");
        roles.put("warningRecovery", "Снятие предупреждения");
        roles.put("trip", "Защита: порог отключения");
        roles.put("recovery", "Защита: возврат");
        roles.put("delay", "Задержка срабатывания");
        roles.put("retry", "Повторное включение через");
        ROLE_TITLES = Collections.unmodifiableMap(roles);
        // Categories with the same heading are added next to each other. level2 through
        // mosHumidity share the first heading, soc through sensors the second, chargeCtl through
        // vehicle the third, and functions through codes the fourth.
        List<SecondaryCategory> categories = new ArrayList<>();
        categories.add(new SecondaryCategory("level2", "Защита — дополнительно", "Второй уровень и короткое замыкание"));
        // The en dash between 2 and 3 is wrapped in word joiners (U+2060), so the range cannot be
        // split across lines. JBD hardware entries repeat this exact string as their sectionTitle,
        // while the JBD related-link title uses a bare en dash.
        categories.add(new SecondaryCategory("hardware", "Защита — дополнительно", "Аппаратная защита, уровни 2\u2060\u2013\u20603"));
        categories.add(new SecondaryCategory("imbalance", "Защита — дополнительно", "Разбаланс ячеек"));
        categories.add(new SecondaryCategory("mosHumidity", "Защита — дополнительно", "Перегрев MOS и влажность"));
        categories.add(new SecondaryCategory("soc", "Батарея и учёт", "Уровень заряда и остаток ёмкости"));
        categories.add(new SecondaryCategory("socTable", "Батарея и учёт", "Напряжение для уровней заряда"));
        categories.add(new SecondaryCategory("balanceExtra", "Батарея и учёт", "Балансировка — дополнительно"));
        categories.add(new SecondaryCategory("cellLinks", "Батарея и учёт", "Сопротивление соединений ячеек"));
        categories.add(new SecondaryCategory("sensors", "Батарея и учёт", "Датчики и перемычки"));
        categories.add(new SecondaryCategory("chargeCtl", "Управление зарядом и питанием", "Уставки заряда"));
        categories.add(new SecondaryCategory("precharge", "Управление зарядом и питанием", "Предзаряд и таймеры ключей"));
        categories.add(new SecondaryCategory("power", "Управление зарядом и питанием", "Ожидание и выключение"));
        categories.add(new SecondaryCategory("vehicle", "Управление зарядом и питанием", "Колесо и датчик скорости"));
        categories.add(new SecondaryCategory("functions", "Плата и интерфейсы", "Функции платы"));
        categories.add(new SecondaryCategory("comms", "Плата и интерфейсы", "Связь и протоколы"));
        categories.add(new SecondaryCategory("modules", "Плата и интерфейсы", "Ведомые модули"));
        categories.add(new SecondaryCategory("calibration", "Плата и интерфейсы", "Шунт и калибровка измерений"));
        categories.add(new SecondaryCategory("codes", "Плата и интерфейсы", "Пароли доступа BMS"));
        SECONDARY_CATEGORIES = Collections.unmodifiableList(categories);
        // ANT links lead from main groups to the "level2" category. Every highlight and summary
        // key is an ANT entry key in that category. For example, "dischargeCurrent" summarises
        // disOc2Protect together with shortCircuitCurrent.
        Map<String, RelatedLink> antLinks = new LinkedHashMap<>();
        antLinks.put("cellHigh", new RelatedLink("level2", "cellOv2Protect", "Защита уровня 2 · ячейка, верх", List.of("cellOv2Protect", "cellOv2Recover")));
        antLinks.put("cellLow", new RelatedLink("level2", "cellUv2Protect", "Защита уровня 2 · ячейка, низ", List.of("cellUv2Protect", "cellUv2Recover")));
        antLinks.put("dischargeCurrent", new RelatedLink("level2", "disOc2Protect", "Уровень 2 и короткое замыкание", List.of("disOc2Protect", "shortCircuitCurrent")));
        ANT_RELATED_LINKS = Collections.unmodifiableMap(antLinks);
        Map<String, RelatedLink> jbdLinks = new LinkedHashMap<>();
        // JBD links go to "hardware" because JBD has no "level2" entries. The voltage links pair a
        // threshold key with its delay key. The discharge link pairs ocd2 with sc.
        jbdLinks.put("cellHigh", new RelatedLink("hardware", "cell_ov2", "Аппаратная защита, уровень 2", List.of("cell_ov2", "cell_ov2_delay")));
        jbdLinks.put("cellLow", new RelatedLink("hardware", "cell_uv2", "Аппаратная защита, уровень 2", List.of("cell_uv2", "cell_uv2_delay")));
        jbdLinks.put("dischargeCurrent", new RelatedLink("hardware", "ocd2", "Аппаратная защита, уровни 2\u20133 (перегрузка и КЗ)", List.of("ocd2", "sc")));
        JBD_RELATED_LINKS = Collections.unmodifiableMap(jbdLinks);
        // List order is the counter display order and does not follow the register values. Nothing
        // cross-checks these command keys against the entry tables.
        List<CounterSpec> counters = new ArrayList<>();
        counters.add(new CounterSpec("packCycNum", "Циклы", 28));
        counters.add(new CounterSpec("packChNum", "Зарядки", 26));
        counters.add(new CounterSpec("cellOvProtectnum", "Перенапряжение ячеек", 0));
        counters.add(new CounterSpec("cellUvProtectnum", "Просадки ячеек", 4));
        counters.add(new CounterSpec("packOvProtectnum", "Перенапряжение батареи", 2));
        counters.add(new CounterSpec("packUvProtectnum", "Просадки батареи", 6));
        counters.add(new CounterSpec("cellVoltagetDifferenceProtecnum", "Разбаланс ячеек", 8));
        counters.add(new CounterSpec("chOcProtectnum", "Превышение тока заряда", 20));
        counters.add(new CounterSpec("disOcProtectNum", "Превышение тока разряда", 22));
        counters.add(new CounterSpec("shortCircuitProtectNum", "Короткие замыкания", 24));
        counters.add(new CounterSpec("packChOtProtectnum", "Перегрев при заряде", 10));
        counters.add(new CounterSpec("packDisOtRecovernum", "Перегрев при разряде", 12));
        counters.add(new CounterSpec("packPowerOt_protectnum", "Перегрев MOS", 14));
        counters.add(new CounterSpec("packChUtProtectnum", "Холод при заряде", 16));
        counters.add(new CounterSpec("packDisUtProtectnum", "Холод при разряде", 18));
        counters.add(new CounterSpec("offMinvoltageNum", "Откл. по мин. напряжению", 30));
        counters.add(new CounterSpec("currentErrorNum", "Ошибки датчика тока", 32));
        counters.add(new CounterSpec("manualResetNum", "Ручные перезапуски", 34));
        counters.add(new CounterSpec("dogresetNum", "Срабатывания watchdog", 36));
        counters.add(new CounterSpec("abnormalReset", "Аварийные перезапуски", 38));
        ANT_COUNTERS = Collections.unmodifiableList(counters);
        // Entry arguments, in order: key, disposition, order, tier, section, sectionTitle,
        // heading, linked, role, control, displayLabel, editorNote, canonicalKey. The map key must
        // repeat the entry key, because entry() looks up by map key while callers read e.key.
        // Putting an existing key again would replace its value but keep the position of the first
        // put.
        Map<String, Entry> jbd = new LinkedHashMap<>();
        // Main-tier entries use a MAIN_CARDS key as section and copy that card's title as
        // sectionTitle. These three have no linked group, so mainCardSettings(JBD, "battery")
        // returns cell_count, design_cap and cycle_cap.
        jbd.put("cell_count", new Entry("cell_count", Disposition.EDITABLE, 0, "main", "battery", "Батарея", "Основные", null, null, "stepper", null, null, null));
        jbd.put("design_cap", new Entry("design_cap", Disposition.EDITABLE, 1, "main", "battery", "Батарея", "Основные", null, null, "stepper", null, null, null));
        jbd.put("cycle_cap", new Entry("cycle_cap", Disposition.EDITABLE, 2, "main", "battery", "Батарея", "Основные", null, null, "stepper", null, null, null));
        // Entries with linked set are left out of mainCardSettings and appear only through
        // linkedRoles for their group. For example, linkedRoles(JBD, "cellHigh") maps trip,
        // recovery and delay to cell_ov, cell_ov_release and cell_ov_delay.
        jbd.put("cell_ov", new Entry("cell_ov", Disposition.EDITABLE, 3, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "trip", "stepper", null, null, null));
        jbd.put("cell_ov_release", new Entry("cell_ov_release", Disposition.EDITABLE, 4, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "recovery", "stepper", null, null, null));
        jbd.put("cell_ov_delay", new Entry("cell_ov_delay", Disposition.EDITABLE, 5, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "delay", "stepper", null, null, null));
        jbd.put("cell_uv", new Entry("cell_uv", Disposition.EDITABLE, 6, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "trip", "stepper", null, null, null));
        jbd.put("cell_uv_release", new Entry("cell_uv_release", Disposition.EDITABLE, 7, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "recovery", "stepper", null, null, null));
        jbd.put("cell_uv_delay", new Entry("cell_uv_delay", Disposition.EDITABLE, 8, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "delay", "stepper", null, null, null));
        // The pack groups follow the same trip, recovery, delay pattern as the cell groups. All
        // twelve JBD voltage entries are linked, so the voltage card has no single settings.
        jbd.put("pack_ov", new Entry("pack_ov", Disposition.EDITABLE, 9, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "trip", "stepper", null, null, null));
        jbd.put("pack_ov_release", new Entry("pack_ov_release", Disposition.EDITABLE, 10, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "recovery", "stepper", null, null, null));
        jbd.put("pack_ov_delay", new Entry("pack_ov_delay", Disposition.EDITABLE, 11, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "delay", "stepper", null, null, null));
        jbd.put("pack_uv", new Entry("pack_uv", Disposition.EDITABLE, 12, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "trip", "stepper", null, null, null));
        jbd.put("pack_uv_release", new Entry("pack_uv_release", Disposition.EDITABLE, 13, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "recovery", "stepper", null, null, null));
        jbd.put("pack_uv_delay", new Entry("pack_uv_delay", Disposition.EDITABLE, 14, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "delay", "stepper", null, null, null));
        jbd.put("chg_oc", new Entry("chg_oc", Disposition.EDITABLE, 15, "main", "current", "Ток", "Основные", "chargeCurrent", "trip", "stepper", null, null, null));
        jbd.put("chg_oc_delay", new Entry("chg_oc_delay", Disposition.EDITABLE, 16, "main", "current", "Ток", "Основные", "chargeCurrent", "delay", "stepper", null, null, null));
        // The current groups give the *_release keys the role "retry", while the voltage groups
        // above give *_release the role "recovery". The role, not the key name, decides which slot
        // an entry fills.
        jbd.put("chg_oc_release", new Entry("chg_oc_release", Disposition.EDITABLE, 17, "main", "current", "Ток", "Основные", "chargeCurrent", "retry", "stepper", null, null, null));
        jbd.put("dsg_oc", new Entry("dsg_oc", Disposition.EDITABLE, 18, "main", "current", "Ток", "Основные", "dischargeCurrent", "trip", "stepper", null, null, null));
        jbd.put("dsg_oc_delay", new Entry("dsg_oc_delay", Disposition.EDITABLE, 19, "main", "current", "Ток", "Основные", "dischargeCurrent", "delay", "stepper", null, null, null));
        jbd.put("dsg_oc_release", new Entry("dsg_oc_release", Disposition.EDITABLE, 20, "main", "current", "Ток", "Основные", "dischargeCurrent", "retry", "stepper", null, null, null));
        // Each temperature group holds two ranges, so its roles carry a "hot." or "cold." prefix.
        // Without the prefix, chg_ot and chg_ut would both be "trip", and linkedRoles would keep
        // only the later one.
        jbd.put("chg_ot", new Entry("chg_ot", Disposition.EDITABLE, 21, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.trip", "stepper", null, null, null));
        jbd.put("chg_ot_release", new Entry("chg_ot_release", Disposition.EDITABLE, 22, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.recovery", "stepper", null, null, null));
        jbd.put("chg_ot_delay", new Entry("chg_ot_delay", Disposition.EDITABLE, 23, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.delay", "stepper", null, null, null));
        jbd.put("chg_ut", new Entry("chg_ut", Disposition.EDITABLE, 24, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.trip", "stepper", null, null, null));
        jbd.put("chg_ut_release", new Entry("chg_ut_release", Disposition.EDITABLE, 25, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.recovery", "stepper", null, null, null));
        jbd.put("chg_ut_delay", new Entry("chg_ut_delay", Disposition.EDITABLE, 26, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.delay", "stepper", null, null, null));
        jbd.put("dsg_ot", new Entry("dsg_ot", Disposition.EDITABLE, 27, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.trip", "stepper", null, null, null));
        jbd.put("dsg_ot_release", new Entry("dsg_ot_release", Disposition.EDITABLE, 28, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.recovery", "stepper", null, null, null));
        jbd.put("dsg_ot_delay", new Entry("dsg_ot_delay", Disposition.EDITABLE, 29, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.delay", "stepper", null, null, null));
        jbd.put("dsg_ut", new Entry("dsg_ut", Disposition.EDITABLE, 30, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.trip", "stepper", null, null, null));
        jbd.put("dsg_ut_release", new Entry("dsg_ut_release", Disposition.EDITABLE, 31, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.recovery", "stepper", null, null, null));
        jbd.put("dsg_ut_delay", new Entry("dsg_ut_delay", Disposition.EDITABLE, 32, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.delay", "stepper", null, null, null));
        // These have no linked group, so mainCardSettings(JBD, "temperature") returns exactly ntc1
        // through ntc8, all using the "chip-toggle" control. The linked temperature limits appear
        // only through linkedRoles.
        jbd.put("ntc1", new Entry("ntc1", Disposition.EDITABLE, 33, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc2", new Entry("ntc2", Disposition.EDITABLE, 34, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc3", new Entry("ntc3", Disposition.EDITABLE, 35, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc4", new Entry("ntc4", Disposition.EDITABLE, 36, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc5", new Entry("ntc5", Disposition.EDITABLE, 37, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc6", new Entry("ntc6", Disposition.EDITABLE, 38, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc7", new Entry("ntc7", Disposition.EDITABLE, 39, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        jbd.put("ntc8", new Entry("ntc8", Disposition.EDITABLE, 40, "main", "temperature", "Температура", "Основные", null, null, "chip-toggle", null, null, null));
        // mainCardSettings(JBD, "balance") returns these four in this order: two switches, then
        // two sliders. No JBD balance entry belongs to a linked group.
        jbd.put("balance_enable", new Entry("balance_enable", Disposition.EDITABLE, 41, "main", "balance", "Балансировка", "Основные", null, null, "switch", null, null, null));
        jbd.put("balance_charge", new Entry("balance_charge", Disposition.EDITABLE, 42, "main", "balance", "Балансировка", "Основные", null, null, "switch", null, null, null));
        jbd.put("balance_start", new Entry("balance_start", Disposition.EDITABLE, 43, "main", "balance", "Балансировка", "Основные", null, null, "slider", null, null, null));
        jbd.put("balance_window", new Entry("balance_window", Disposition.EDITABLE, 44, "main", "balance", "Балансировка", "Основные", null, null, "slider", null, null, null));
        // Secondary-tier JBD entries have no linked group, so canonicalTarget gives "cat:hardware"
        // for all ten hardware entries. JBD_RELATED_LINKS points into this category using these
        // keys.
        jbd.put("cell_ov2", new Entry("cell_ov2", Disposition.EDITABLE, 45, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "numeric-sheet", null, null, null));
        jbd.put("cell_ov2_delay", new Entry("cell_ov2_delay", Disposition.EDITABLE, 46, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        jbd.put("cell_uv2", new Entry("cell_uv2", Disposition.EDITABLE, 47, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "numeric-sheet", null, null, null));
        jbd.put("cell_uv2_delay", new Entry("cell_uv2_delay", Disposition.EDITABLE, 48, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        jbd.put("ocd2", new Entry("ocd2", Disposition.EDITABLE, 49, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        jbd.put("ocd2_delay", new Entry("ocd2_delay", Disposition.EDITABLE, 50, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        jbd.put("sc", new Entry("sc", Disposition.EDITABLE, 51, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        jbd.put("sc_delay", new Entry("sc_delay", Disposition.EDITABLE, 52, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "choice-sheet", null, null, null));
        // sc_x2 is the only switch among the hardware entries. The others use numeric or choice
        // sheets.
        jbd.put("sc_x2", new Entry("sc_x2", Disposition.EDITABLE, 53, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "switch", null, null, null));
        jbd.put("sc_release", new Entry("sc_release", Disposition.EDITABLE, 54, "secondary", "hardware", "Аппаратная защита, уровни 2\u2060\u2013\u20603", "Защита — дополнительно", null, null, "numeric-sheet", null, null, null));
        // cap_full through self_discharge make up the JBD "socTable" category.
        // secondaryCategorySettings(JBD, "socTable") returns these thirteen entries in this order.
        jbd.put("cap_full", new Entry("cap_full", Disposition.EDITABLE, 55, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_100", new Entry("cap_100", Disposition.EDITABLE, 56, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_90", new Entry("cap_90", Disposition.EDITABLE, 57, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_80", new Entry("cap_80", Disposition.EDITABLE, 58, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_70", new Entry("cap_70", Disposition.EDITABLE, 59, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_60", new Entry("cap_60", Disposition.EDITABLE, 60, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_50", new Entry("cap_50", Disposition.EDITABLE, 61, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_40", new Entry("cap_40", Disposition.EDITABLE, 62, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_30", new Entry("cap_30", Disposition.EDITABLE, 63, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_20", new Entry("cap_20", Disposition.EDITABLE, 64, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_10", new Entry("cap_10", Disposition.EDITABLE, 65, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("cap_empty", new Entry("cap_empty", Disposition.EDITABLE, 66, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        jbd.put("self_discharge", new Entry("self_discharge", Disposition.EDITABLE, 67, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        // The thirteen entries from func_switch to gps_delay make up JBD "functions". It mixes
        // switches with numeric sheets for the timing and voltage values.
        jbd.put("func_switch", new Entry("func_switch", Disposition.EDITABLE, 68, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_load_detect", new Entry("func_load_detect", Disposition.EDITABLE, 69, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_led", new Entry("func_led", Disposition.EDITABLE, 70, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_led_soc", new Entry("func_led_soc", Disposition.EDITABLE, 71, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("led_time", new Entry("led_time", Disposition.EDITABLE, 72, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        jbd.put("switch_time", new Entry("switch_time", Disposition.EDITABLE, 73, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        jbd.put("func_buzzer", new Entry("func_buzzer", Disposition.EDITABLE, 74, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_rtc", new Entry("func_rtc", Disposition.EDITABLE, 75, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_handshake", new Entry("func_handshake", Disposition.EDITABLE, 76, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_start_battery", new Entry("func_start_battery", Disposition.EDITABLE, 77, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("func_gps", new Entry("func_gps", Disposition.EDITABLE, 78, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "switch", null, null, null));
        jbd.put("gps_voltage", new Entry("gps_voltage", Disposition.EDITABLE, 79, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        jbd.put("gps_delay", new Entry("gps_delay", Disposition.EDITABLE, 80, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        // Only two JBD entries fall in "calibration", which is still enough for
        // activeSecondaryCategories to list the category for JBD.
        jbd.put("shunt", new Entry("shunt", Disposition.EDITABLE, 81, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        jbd.put("func_capacity_unit", new Entry("func_capacity_unit", Disposition.EDITABLE, 82, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "switch", null, null, null));
        // Device-tier entries take order values from 1000 upward, after every editable entry.
        // cycle_count is the only READONLY_COUNTER in the JBD table, so counterSetting(JBD)
        // returns it. Its displayLabel supplies a title because it sits on no card or category
        // tile.
        jbd.put("cycle_count", new Entry("cycle_count", Disposition.READONLY_COUNTER, 1000, "device", "device_counters", "Счётчики", "Устройство", null, null, "readonly-card", "Циклы заряда-разряда", null, null));
        // EDITABLE_INFO entries get "tab:device" from canonicalTarget. The editorNote states
        // length and character limits for the user, but this class only stores that text and
        // checks no input against it.
        jbd.put("manufacturer", new Entry("manufacturer", Disposition.EDITABLE_INFO, 1001, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Производитель", "Только латиница, цифры и печатные знаки ASCII (до 31 символа).", null));
        jbd.put("model", new Entry("model", Disposition.EDITABLE_INFO, 1002, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Модель", "Только латиница, цифры и печатные знаки ASCII (до 31 символа).", null));
        jbd.put("barcode", new Entry("barcode", Disposition.EDITABLE_INFO, 1003, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Штрихкод", "Только латиница, цифры и печатные знаки ASCII (до 31 символа).", null));
        // production_date is the only entry in either table with the "date-sheet" control. Its
        // note lists the accepted input formats and year range.
        jbd.put("production_date", new Entry("production_date", Disposition.EDITABLE_INFO, 1004, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "date-sheet", "Дата производства", "Формат ДД.ММ.ГГГГ или ГГГГ-ММ-ДД (допустимый год: 2000\u20262127).", null));
        jbd.put("serial", new Entry("serial", Disposition.EDITABLE_INFO, 1005, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "numeric-sheet", "Серийный номер", null, null));
        // OMITTED entries use tier and section "omitted" and control "none", so every filter and
        // canonicalTarget skip them. canonicalKey names another key in the same table, here "sc"
        // and "ocd2".
        jbd.put("sc_raw", new Entry("sc_raw", Disposition.OMITTED, 1006, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "sc"));
        jbd.put("ocd2_raw", new Entry("ocd2_raw", Disposition.OMITTED, 1007, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "ocd2"));
        // func_fcc is omitted and has no canonicalKey, so nothing in the table refers it to
        // another entry.
        jbd.put("func_fcc", new Entry("func_fcc", Disposition.OMITTED, 1008, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        // The map is complete at this point. The wrap is only a view.
        JBD_ENTRIES = Collections.unmodifiableMap(jbd);
        // The copy of values() has to come after the last put. A later put would reach the map but
        // not this ordered list, which every filter walks.
        JBD_ORDERED = Collections.unmodifiableList(new ArrayList<>(jbd.values()));
        Map<String, Entry> ant = new LinkedHashMap<>();
        // The ANT table uses the same argument layout. mainCardSettings(ANT, "battery") returns
        // packCellNumSet, packPhysicsAhL and packCellType. The last of these is edited through a
        // choice sheet.
        ant.put("packCellNumSet", new Entry("packCellNumSet", Disposition.EDITABLE, 0, "main", "battery", "Батарея", "Основные", null, null, "stepper", null, null, null));
        ant.put("packPhysicsAhL", new Entry("packPhysicsAhL", Disposition.EDITABLE, 1, "main", "battery", "Батарея", "Основные", null, null, "stepper", null, null, null));
        ant.put("packCellType", new Entry("packCellType", Disposition.EDITABLE, 2, "main", "battery", "Батарея", "Основные", null, null, "choice-sheet", null, null, null));
        // ANT voltage groups add warning and warningRecovery roles before trip and recovery, and
        // they have no delay role. linkedRoles(ANT, "cellHigh") returns warning, warningRecovery,
        // trip and recovery, in that order.
        ant.put("cellOvWarning", new Entry("cellOvWarning", Disposition.EDITABLE, 3, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "warning", "stepper", null, null, null));
        ant.put("cellOvWarningRecover", new Entry("cellOvWarningRecover", Disposition.EDITABLE, 4, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "warningRecovery", "stepper", null, null, null));
        ant.put("cellOvProtect", new Entry("cellOvProtect", Disposition.EDITABLE, 5, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "trip", "stepper", null, null, null));
        ant.put("cellOvRecover", new Entry("cellOvRecover", Disposition.EDITABLE, 6, "main", "voltage", "Пределы напряжения", "Основные", "cellHigh", "recovery", "stepper", null, null, null));
        ant.put("cellUvWarning", new Entry("cellUvWarning", Disposition.EDITABLE, 7, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "warning", "stepper", null, null, null));
        ant.put("cellUvWarningRecover", new Entry("cellUvWarningRecover", Disposition.EDITABLE, 8, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "warningRecovery", "stepper", null, null, null));
        ant.put("cellUvProtect", new Entry("cellUvProtect", Disposition.EDITABLE, 9, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "trip", "stepper", null, null, null));
        ant.put("cellUvRecover", new Entry("cellUvRecover", Disposition.EDITABLE, 10, "main", "voltage", "Пределы напряжения", "Основные", "cellLow", "recovery", "stepper", null, null, null));
        ant.put("packOvWarning", new Entry("packOvWarning", Disposition.EDITABLE, 11, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "warning", "stepper", null, null, null));
        ant.put("packOvWarningRecover", new Entry("packOvWarningRecover", Disposition.EDITABLE, 12, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "warningRecovery", "stepper", null, null, null));
        ant.put("packOvProtect", new Entry("packOvProtect", Disposition.EDITABLE, 13, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "trip", "stepper", null, null, null));
        ant.put("packOvRecover", new Entry("packOvRecover", Disposition.EDITABLE, 14, "main", "voltage", "Пределы напряжения", "Основные", "packHigh", "recovery", "stepper", null, null, null));
        ant.put("packUvWarning", new Entry("packUvWarning", Disposition.EDITABLE, 15, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "warning", "stepper", null, null, null));
        ant.put("packUvWarningRecover", new Entry("packUvWarningRecover", Disposition.EDITABLE, 16, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "warningRecovery", "stepper", null, null, null));
        ant.put("packUvProtect", new Entry("packUvProtect", Disposition.EDITABLE, 17, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "trip", "stepper", null, null, null));
        ant.put("packUvRecover", new Entry("packUvRecover", Disposition.EDITABLE, 18, "main", "voltage", "Пределы напряжения", "Основные", "packLow", "recovery", "stepper", null, null, null));
        // setpoint appears only here, so among both tables only the ANT chargeCurrent group has a
        // setpoint slot. ANT current groups have no retry role.
        ant.put("packChMaxcurrent", new Entry("packChMaxcurrent", Disposition.EDITABLE, 19, "main", "current", "Ток", "Основные", "chargeCurrent", "setpoint", "stepper", null, null, null));
        ant.put("chOcWarning", new Entry("chOcWarning", Disposition.EDITABLE, 20, "main", "current", "Ток", "Основные", "chargeCurrent", "warning", "stepper", null, null, null));
        ant.put("chOcWarningRecover", new Entry("chOcWarningRecover", Disposition.EDITABLE, 21, "main", "current", "Ток", "Основные", "chargeCurrent", "warningRecovery", "stepper", null, null, null));
        ant.put("chOcProtect", new Entry("chOcProtect", Disposition.EDITABLE, 22, "main", "current", "Ток", "Основные", "chargeCurrent", "trip", "stepper", null, null, null));
        ant.put("chOcProtectDelay", new Entry("chOcProtectDelay", Disposition.EDITABLE, 23, "main", "current", "Ток", "Основные", "chargeCurrent", "delay", "stepper", null, null, null));
        // The ANT discharge group has warning, warningRecovery, trip and delay, with no setpoint
        // and no recovery slot.
        ant.put("disOcWarning", new Entry("disOcWarning", Disposition.EDITABLE, 24, "main", "current", "Ток", "Основные", "dischargeCurrent", "warning", "stepper", null, null, null));
        ant.put("disOcWarningRecover", new Entry("disOcWarningRecover", Disposition.EDITABLE, 25, "main", "current", "Ток", "Основные", "dischargeCurrent", "warningRecovery", "stepper", null, null, null));
        ant.put("disOcProtect", new Entry("disOcProtect", Disposition.EDITABLE, 26, "main", "current", "Ток", "Основные", "dischargeCurrent", "trip", "stepper", null, null, null));
        ant.put("disOcProtectDelay", new Entry("disOcProtectDelay", Disposition.EDITABLE, 27, "main", "current", "Ток", "Основные", "dischargeCurrent", "delay", "stepper", null, null, null));
        // Each ANT temperature group takes eight entries: warning, warningRecovery, trip and
        // recovery, once with the "hot." prefix and once with "cold.". All ANT temperature entries
        // are linked, so mainCardSettings(ANT, "temperature") is empty.
        ant.put("packChOtWarning", new Entry("packChOtWarning", Disposition.EDITABLE, 28, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.warning", "stepper", null, null, null));
        ant.put("packChOtWarningRecover", new Entry("packChOtWarningRecover", Disposition.EDITABLE, 29, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.warningRecovery", "stepper", null, null, null));
        ant.put("packChOtProtect", new Entry("packChOtProtect", Disposition.EDITABLE, 30, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.trip", "stepper", null, null, null));
        ant.put("packChOtRecover", new Entry("packChOtRecover", Disposition.EDITABLE, 31, "main", "temperature", "Температура", "Основные", "chargeTemp", "hot.recovery", "stepper", null, null, null));
        ant.put("packChUtWarning", new Entry("packChUtWarning", Disposition.EDITABLE, 32, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.warning", "stepper", null, null, null));
        ant.put("packChUtWarningRecover", new Entry("packChUtWarningRecover", Disposition.EDITABLE, 33, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.warningRecovery", "stepper", null, null, null));
        ant.put("packChUtProtect", new Entry("packChUtProtect", Disposition.EDITABLE, 34, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.trip", "stepper", null, null, null));
        ant.put("packChUtRecover", new Entry("packChUtRecover", Disposition.EDITABLE, 35, "main", "temperature", "Температура", "Основные", "chargeTemp", "cold.recovery", "stepper", null, null, null));
        ant.put("packDisOtWarning", new Entry("packDisOtWarning", Disposition.EDITABLE, 36, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.warning", "stepper", null, null, null));
        ant.put("packDisOtWarningRecover", new Entry("packDisOtWarningRecover", Disposition.EDITABLE, 37, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.warningRecovery", "stepper", null, null, null));
        ant.put("packDisOtProtect", new Entry("packDisOtProtect", Disposition.EDITABLE, 38, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.trip", "stepper", null, null, null));
        ant.put("packDisOtRecover", new Entry("packDisOtRecover", Disposition.EDITABLE, 39, "main", "temperature", "Температура", "Основные", "dischargeTemp", "hot.recovery", "stepper", null, null, null));
        ant.put("packDisUtWarning", new Entry("packDisUtWarning", Disposition.EDITABLE, 40, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.warning", "stepper", null, null, null));
        ant.put("packDisUtWarningRecover", new Entry("packDisUtWarningRecover", Disposition.EDITABLE, 41, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.warningRecovery", "stepper", null, null, null));
        ant.put("packDisUtProtect", new Entry("packDisUtProtect", Disposition.EDITABLE, 42, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.trip", "stepper", null, null, null));
        ant.put("packDisUtRecover", new Entry("packDisUtRecover", Disposition.EDITABLE, 43, "main", "temperature", "Температура", "Основные", "dischargeTemp", "cold.recovery", "stepper", null, null, null));
        // The three ANT balance entries are all sliders with no group, so mainCardSettings(ANT,
        // "balance") returns them in this order.
        ant.put("balanceStartVoltage", new Entry("balanceStartVoltage", Disposition.EDITABLE, 44, "main", "balance", "Балансировка", "Основные", null, null, "slider", null, null, null));
        ant.put("balanceDifference", new Entry("balanceDifference", Disposition.EDITABLE, 45, "main", "balance", "Балансировка", "Основные", null, null, "slider", null, null, null));
        ant.put("balanceOffDifference", new Entry("balanceOffDifference", Disposition.EDITABLE, 46, "main", "balance", "Балансировка", "Основные", null, null, "slider", null, null, null));
        // These entries sit in the secondary tier but name a null-card linked group.
        // canonicalTarget ignores linked outside the main tier and returns "cat:level2".
        // linkedRoles(ANT, "l2CellHigh") still returns trip and recovery for them, because it
        // filters only on disposition and linked.
        ant.put("cellOv2Protect", new Entry("cellOv2Protect", Disposition.EDITABLE, 47, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "l2CellHigh", "trip", "numeric-sheet", null, null, null));
        ant.put("cellOv2Recover", new Entry("cellOv2Recover", Disposition.EDITABLE, 48, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "l2CellHigh", "recovery", "numeric-sheet", null, null, null));
        ant.put("cellUv2Protect", new Entry("cellUv2Protect", Disposition.EDITABLE, 49, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "l2CellLow", "trip", "numeric-sheet", null, null, null));
        ant.put("cellUv2Recover", new Entry("cellUv2Recover", Disposition.EDITABLE, 50, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "l2CellLow", "recovery", "numeric-sheet", null, null, null));
        ant.put("disOc2Protect", new Entry("disOc2Protect", Disposition.EDITABLE, 51, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "discharge2", "trip", "numeric-sheet", null, null, null));
        ant.put("disOc2ProtectDelay", new Entry("disOc2ProtectDelay", Disposition.EDITABLE, 52, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "discharge2", "delay", "numeric-sheet", null, null, null));
        // secondaryCategorySettings(ANT, "level2") returns the eight entries from cellOv2Protect
        // to shortCircuitDelay. They cover four groups that all share this one category.
        ant.put("shortCircuitCurrent", new Entry("shortCircuitCurrent", Disposition.EDITABLE, 53, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "shortCircuit", "trip", "numeric-sheet", null, null, null));
        ant.put("shortCircuitDelay", new Entry("shortCircuitDelay", Disposition.EDITABLE, 54, "secondary", "level2", "Второй уровень и короткое замыкание", "Защита — дополнительно", "shortCircuit", "delay", "numeric-sheet", null, null, null));
        // The imbalance group fills all four warning and protection slots inside the "imbalance"
        // category, which has the same id as the group.
        ant.put("cellVoltagetDifferenceWarning", new Entry("cellVoltagetDifferenceWarning", Disposition.EDITABLE, 55, "secondary", "imbalance", "Разбаланс ячеек", "Защита — дополнительно", "imbalance", "warning", "numeric-sheet", null, null, null));
        ant.put("cellVoltagetDifferenceWarningRecover", new Entry("cellVoltagetDifferenceWarningRecover", Disposition.EDITABLE, 56, "secondary", "imbalance", "Разбаланс ячеек", "Защита — дополнительно", "imbalance", "warningRecovery", "numeric-sheet", null, null, null));
        ant.put("cellVoltagetDifferenceProtec", new Entry("cellVoltagetDifferenceProtec", Disposition.EDITABLE, 57, "secondary", "imbalance", "Разбаланс ячеек", "Защита — дополнительно", "imbalance", "trip", "numeric-sheet", null, null, null));
        ant.put("cellVoltagetDifferenceRecover", new Entry("cellVoltagetDifferenceRecover", Disposition.EDITABLE, 58, "secondary", "imbalance", "Разбаланс ячеек", "Защита — дополнительно", "imbalance", "recovery", "numeric-sheet", null, null, null));
        ant.put("mosUtWarning", new Entry("mosUtWarning", Disposition.EDITABLE, 59, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "mosTemp", "warning", "numeric-sheet", null, null, null));
        ant.put("mosUtWarningRecover", new Entry("mosUtWarningRecover", Disposition.EDITABLE, 60, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "mosTemp", "warningRecovery", "numeric-sheet", null, null, null));
        ant.put("packPowerOtProtect", new Entry("packPowerOtProtect", Disposition.EDITABLE, 61, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "mosTemp", "trip", "numeric-sheet", null, null, null));
        ant.put("packPowerOtRecover", new Entry("packPowerOtRecover", Disposition.EDITABLE, 62, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "mosTemp", "recovery", "numeric-sheet", null, null, null));
        // bl7 and bl8 fill the humidity group's warning and warningRecovery roles inside the
        // mosHumidity category, alongside the mosTemp entries above.
        ant.put("bl7", new Entry("bl7", Disposition.EDITABLE, 63, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "humidity", "warning", "numeric-sheet", null, null, null));
        ant.put("bl8", new Entry("bl8", Disposition.EDITABLE, 64, "secondary", "mosHumidity", "Перегрев MOS и влажность", "Защита — дополнительно", "humidity", "warningRecovery", "numeric-sheet", null, null, null));
        // Both SOC entries carry the role "warning" in group socWarn. linkedRoles puts by role, so
        // for ANT "socWarn" it returns a single key, "warning", mapped to packSoc2Warning, at the
        // position of the first put. secondaryCategorySettings still lists both entries.
        ant.put("packSoc1Warning", new Entry("packSoc1Warning", Disposition.EDITABLE, 65, "secondary", "soc", "Уровень заряда и остаток ёмкости", "Батарея и учёт", "socWarn", "warning", "numeric-sheet", null, null, null));
        ant.put("packSoc2Warning", new Entry("packSoc2Warning", Disposition.EDITABLE, 66, "secondary", "soc", "Уровень заряда и остаток ёмкости", "Батарея и учёт", "socWarn", "warning", "numeric-sheet", null, null, null));
        ant.put("packRemainAhSetL", new Entry("packRemainAhSetL", Disposition.EDITABLE, 67, "secondary", "soc", "Уровень заряда и остаток ёмкости", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab100", new Entry("vSocTab100", Disposition.EDITABLE, 68, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab90", new Entry("vSocTab90", Disposition.EDITABLE, 69, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab80", new Entry("vSocTab80", Disposition.EDITABLE, 70, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab70", new Entry("vSocTab70", Disposition.EDITABLE, 71, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab60", new Entry("vSocTab60", Disposition.EDITABLE, 72, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab50", new Entry("vSocTab50", Disposition.EDITABLE, 73, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab40", new Entry("vSocTab40", Disposition.EDITABLE, 74, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab30", new Entry("vSocTab30", Disposition.EDITABLE, 75, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab20", new Entry("vSocTab20", Disposition.EDITABLE, 76, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab10", new Entry("vSocTab10", Disposition.EDITABLE, 77, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("vSocTab0", new Entry("vSocTab0", Disposition.EDITABLE, 78, "secondary", "socTable", "Напряжение для уровней заряда", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        // These three sliders make up "balanceExtra". The main balance card holds only the three
        // unlinked sliders above.
        ant.put("balanceHigVoltage", new Entry("balanceHigVoltage", Disposition.EDITABLE, 79, "secondary", "balanceExtra", "Балансировка — дополнительно", "Батарея и учёт", null, null, "slider", null, null, null));
        ant.put("balanceCurrent", new Entry("balanceCurrent", Disposition.EDITABLE, 80, "secondary", "balanceExtra", "Балансировка — дополнительно", "Батарея и учёт", null, null, "slider", null, null, null));
        ant.put("balanceChCurrent", new Entry("balanceChCurrent", Disposition.EDITABLE, 81, "secondary", "balanceExtra", "Балансировка — дополнительно", "Батарея и учёт", null, null, "slider", null, null, null));
        // Thirty-two link-resistance entries, R01 through R32, with consecutive order values 82 to
        // 113. The numbers are zero-padded, so sorting the keys as strings gives the same order as
        // insertion.
        ant.put("cellConnectR01", new Entry("cellConnectR01", Disposition.EDITABLE, 82, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR02", new Entry("cellConnectR02", Disposition.EDITABLE, 83, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR03", new Entry("cellConnectR03", Disposition.EDITABLE, 84, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR04", new Entry("cellConnectR04", Disposition.EDITABLE, 85, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR05", new Entry("cellConnectR05", Disposition.EDITABLE, 86, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR06", new Entry("cellConnectR06", Disposition.EDITABLE, 87, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR07", new Entry("cellConnectR07", Disposition.EDITABLE, 88, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR08", new Entry("cellConnectR08", Disposition.EDITABLE, 89, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR09", new Entry("cellConnectR09", Disposition.EDITABLE, 90, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR10", new Entry("cellConnectR10", Disposition.EDITABLE, 91, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR11", new Entry("cellConnectR11", Disposition.EDITABLE, 92, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR12", new Entry("cellConnectR12", Disposition.EDITABLE, 93, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR13", new Entry("cellConnectR13", Disposition.EDITABLE, 94, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR14", new Entry("cellConnectR14", Disposition.EDITABLE, 95, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR15", new Entry("cellConnectR15", Disposition.EDITABLE, 96, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR16", new Entry("cellConnectR16", Disposition.EDITABLE, 97, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR17", new Entry("cellConnectR17", Disposition.EDITABLE, 98, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR18", new Entry("cellConnectR18", Disposition.EDITABLE, 99, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR19", new Entry("cellConnectR19", Disposition.EDITABLE, 100, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR20", new Entry("cellConnectR20", Disposition.EDITABLE, 101, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR21", new Entry("cellConnectR21", Disposition.EDITABLE, 102, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR22", new Entry("cellConnectR22", Disposition.EDITABLE, 103, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR23", new Entry("cellConnectR23", Disposition.EDITABLE, 104, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR24", new Entry("cellConnectR24", Disposition.EDITABLE, 105, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR25", new Entry("cellConnectR25", Disposition.EDITABLE, 106, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR26", new Entry("cellConnectR26", Disposition.EDITABLE, 107, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR27", new Entry("cellConnectR27", Disposition.EDITABLE, 108, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR28", new Entry("cellConnectR28", Disposition.EDITABLE, 109, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR29", new Entry("cellConnectR29", Disposition.EDITABLE, 110, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR30", new Entry("cellConnectR30", Disposition.EDITABLE, 111, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR31", new Entry("cellConnectR31", Disposition.EDITABLE, 112, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("cellConnectR32", new Entry("cellConnectR32", Disposition.EDITABLE, 113, "secondary", "cellLinks", "Сопротивление соединений ячеек", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        // "sensors" mixes a numeric sheet with two "flags-sheet" entries. That control is also
        // used by sysFunCon1 and sysFunCon2.
        ant.put("temperatureShield", new Entry("temperatureShield", Disposition.EDITABLE, 114, "secondary", "sensors", "Датчики и перемычки", "Батарея и учёт", null, null, "numeric-sheet", null, null, null));
        ant.put("jumperConL", new Entry("jumperConL", Disposition.EDITABLE, 115, "secondary", "sensors", "Датчики и перемычки", "Батарея и учёт", null, null, "flags-sheet", null, null, null));
        ant.put("jumperConH", new Entry("jumperConH", Disposition.EDITABLE, 116, "secondary", "sensors", "Датчики и перемычки", "Батарея и учёт", null, null, "flags-sheet", null, null, null));
        ant.put("chargeLimitCurrentMax", new Entry("chargeLimitCurrentMax", Disposition.EDITABLE, 117, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("chargeLimitCurrentTimeMax", new Entry("chargeLimitCurrentTimeMax", Disposition.EDITABLE, 118, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("stopChargeSocMax", new Entry("stopChargeSocMax", Disposition.EDITABLE, 119, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("forceChargeSocMax", new Entry("forceChargeSocMax", Disposition.EDITABLE, 120, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("forceChargeTimeMax", new Entry("forceChargeTimeMax", Disposition.EDITABLE, 121, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("socKeepMax", new Entry("socKeepMax", Disposition.EDITABLE, 122, "secondary", "chargeCtl", "Уставки заряда", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        // preChargeMode is the only choice sheet in "precharge". The rest of the category are
        // numeric values.
        ant.put("preChargeMode", new Entry("preChargeMode", Disposition.EDITABLE, 123, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "choice-sheet", null, null, null));
        ant.put("prechargeCurrent", new Entry("prechargeCurrent", Disposition.EDITABLE, 124, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("prohibitedChTime", new Entry("prohibitedChTime", Disposition.EDITABLE, 125, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("prohibitedDisTime", new Entry("prohibitedDisTime", Disposition.EDITABLE, 126, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("allowChTime", new Entry("allowChTime", Disposition.EDITABLE, 127, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("allowDisTime", new Entry("allowDisTime", Disposition.EDITABLE, 128, "secondary", "precharge", "Предзаряд и таймеры ключей", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("autoStandTime", new Entry("autoStandTime", Disposition.EDITABLE, 129, "secondary", "power", "Ожидание и выключение", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("standCurrent", new Entry("standCurrent", Disposition.EDITABLE, 130, "secondary", "power", "Ожидание и выключение", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("packOffVoltage", new Entry("packOffVoltage", Disposition.EDITABLE, 131, "secondary", "power", "Ожидание и выключение", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("autoOffTime", new Entry("autoOffTime", Disposition.EDITABLE, 132, "secondary", "power", "Ожидание и выключение", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("tireLong", new Entry("tireLong", Disposition.EDITABLE, 133, "secondary", "vehicle", "Колесо и датчик скорости", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        ant.put("tirePulse", new Entry("tirePulse", Disposition.EDITABLE, 134, "secondary", "vehicle", "Колесо и датчик скорости", "Управление зарядом и питанием", null, null, "numeric-sheet", null, null, null));
        // The two "functions" entries on the ANT side are flag sheets. JBD instead lists each
        // function as its own switch in the same category id.
        ant.put("sysFunCon1", new Entry("sysFunCon1", Disposition.EDITABLE, 135, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "flags-sheet", null, null, null));
        ant.put("sysFunCon2", new Entry("sysFunCon2", Disposition.EDITABLE, 136, "secondary", "functions", "Функции платы", "Плата и интерфейсы", null, null, "flags-sheet", null, null, null));
        // bluetoothName is the only "text-sheet" among the ANT editable entries. The other text
        // sheets are device-tier info entries.
        ant.put("bluetoothName", new Entry("bluetoothName", Disposition.EDITABLE, 137, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "text-sheet", null, null, null));
        ant.put("bluetoothAddSet", new Entry("bluetoothAddSet", Disposition.EDITABLE, 138, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("carProtocolConf", new Entry("carProtocolConf", Disposition.EDITABLE, 139, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "choice-sheet", null, null, null));
        ant.put("inverterProtocolConf", new Entry("inverterProtocolConf", Disposition.EDITABLE, 140, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "choice-sheet", null, null, null));
        // modbusAddress is the key that displayUnit always shows without a unit.
        ant.put("modbusAddress", new Entry("modbusAddress", Disposition.EDITABLE, 141, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("canBaud", new Entry("canBaud", Disposition.EDITABLE, 142, "secondary", "comms", "Связь и протоколы", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("setSlaveCount", new Entry("setSlaveCount", Disposition.EDITABLE, 143, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("setStartVolDiff", new Entry("setStartVolDiff", Disposition.EDITABLE, 144, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("setStopVolDiff", new Entry("setStopVolDiff", Disposition.EDITABLE, 145, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        // setSlave1 through setSlave8 are the only entries that use the "slave-mask-sheet"
        // control.
        ant.put("setSlave1", new Entry("setSlave1", Disposition.EDITABLE, 146, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave2", new Entry("setSlave2", Disposition.EDITABLE, 147, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave3", new Entry("setSlave3", Disposition.EDITABLE, 148, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave4", new Entry("setSlave4", Disposition.EDITABLE, 149, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave5", new Entry("setSlave5", Disposition.EDITABLE, 150, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave6", new Entry("setSlave6", Disposition.EDITABLE, 151, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave7", new Entry("setSlave7", Disposition.EDITABLE, 152, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        ant.put("setSlave8", new Entry("setSlave8", Disposition.EDITABLE, 153, "secondary", "modules", "Ведомые модули", "Плата и интерфейсы", null, null, "slave-mask-sheet", null, null, null));
        // ANT "calibration" has five entries. Several of them are named by canonicalKey on omitted
        // entries further down.
        ant.put("currentRange", new Entry("currentRange", Disposition.EDITABLE, 154, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("uvResCompensator", new Entry("uvResCompensator", Disposition.EDITABLE, 155, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("systemRef", new Entry("systemRef", Disposition.EDITABLE, 156, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("bl16", new Entry("bl16", Disposition.EDITABLE, 157, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        ant.put("packVoltageParameter", new Entry("packVoltageParameter", Disposition.EDITABLE, 158, "secondary", "calibration", "Шунт и калибровка измерений", "Плата и интерфейсы", null, null, "numeric-sheet", null, null, null));
        // The five password entries use "masked-text-sheet", the only place that control appears.
        // They are ordinary EDITABLE secondary entries, so editableSettings returns them with the
        // rest.
        ant.put("p1Password", new Entry("p1Password", Disposition.EDITABLE, 159, "secondary", "codes", "Пароли доступа BMS", "Плата и интерфейсы", null, null, "masked-text-sheet", null, null, null));
        ant.put("p2Password", new Entry("p2Password", Disposition.EDITABLE, 160, "secondary", "codes", "Пароли доступа BMS", "Плата и интерфейсы", null, null, "masked-text-sheet", null, null, null));
        ant.put("p3Password", new Entry("p3Password", Disposition.EDITABLE, 161, "secondary", "codes", "Пароли доступа BMS", "Плата и интерфейсы", null, null, "masked-text-sheet", null, null, null));
        ant.put("p4Password", new Entry("p4Password", Disposition.EDITABLE, 162, "secondary", "codes", "Пароли доступа BMS", "Плата и интерфейсы", null, null, "masked-text-sheet", null, null, null));
        ant.put("p5Password", new Entry("p5Password", Disposition.EDITABLE, 163, "secondary", "codes", "Пароли доступа BMS", "Плата и интерфейсы", null, null, "masked-text-sheet", null, null, null));
        // packAllAhSetL is the only READONLY_COUNTER in the ANT table, so counterSetting(ANT)
        // returns it.
        ant.put("packAllAhSetL", new Entry("packAllAhSetL", Disposition.READONLY_COUNTER, 1000, "device", "device_counters", "Счётчики", "Устройство", null, null, "readonly-card", "Накопленная ёмкость разряда", null, null));
        ant.put("packId", new Entry("packId", Disposition.EDITABLE_INFO, 1001, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Идентификатор батареи", null, null));
        ant.put("onlyCode", new Entry("onlyCode", Disposition.EDITABLE_INFO, 1002, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Уникальный код", null, null));
        // The notes on the three version entries say a write changes only a text label of up to 16
        // UTF-8 bytes. As with the other notes, nothing here enforces that limit.
        ant.put("hardwareVersion", new Entry("hardwareVersion", Disposition.EDITABLE_INFO, 1003, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Версия оборудования", "Меняет только текстовую метку в памяти BMS — аппаратная конфигурация платы не меняется. До 16 байт UTF-8.", null));
        ant.put("softwareVersion", new Entry("softwareVersion", Disposition.EDITABLE_INFO, 1004, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Версия прошивки", "Меняет только текстовую метку в памяти BMS — обновление прошивки не выполняется. До 16 байт UTF-8.", null));
        ant.put("bootVersion", new Entry("bootVersion", Disposition.EDITABLE_INFO, 1005, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Версия загрузчика", "Меняет только текстовую метку в памяти BMS — сама прошивка загрузчика не устанавливается. До 16 байт UTF-8.", null));
        ant.put("productionTime", new Entry("productionTime", Disposition.EDITABLE_INFO, 1006, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Дата производства", null, null));
        ant.put("sellTime", new Entry("sellTime", Disposition.EDITABLE_INFO, 1007, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "text-sheet", "Дата продажи", null, null));
        // packCellNum is a separate key from the main-card packCellNumSet entry, and its note says
        // so to the user.
        ant.put("packCellNum", new Entry("packCellNum", Disposition.EDITABLE_INFO, 1008, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "numeric-sheet", "Заводское число ячеек", "Независимый заводской параметр платы; его запись не меняет активное «Число ячеек» в основных настройках.", null));
        ant.put("packTempNum", new Entry("packTempNum", Disposition.EDITABLE_INFO, 1009, "device", "device_info", "Сведения о BMS", "Устройство", null, null, "numeric-sheet", "Датчиков температуры", null, null));
        // Forty-five OMITTED ANT entries follow. The first nine name another entry through
        // canonicalKey, for example systemSlaveNum names setSlaveCount and systemVoltOffset names
        // bl16.
        ant.put("systemSlaveNum", new Entry("systemSlaveNum", Disposition.OMITTED, 1010, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "setSlaveCount"));
        ant.put("systemBasicRef", new Entry("systemBasicRef", Disposition.OMITTED, 1011, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "systemRef"));
        ant.put("packVoltageBasicParameter", new Entry("packVoltageBasicParameter", Disposition.OMITTED, 1012, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "packVoltageParameter"));
        ant.put("currentBasicRange", new Entry("currentBasicRange", Disposition.OMITTED, 1013, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "currentRange"));
        ant.put("shortCircuitBasicCurrent", new Entry("shortCircuitBasicCurrent", Disposition.OMITTED, 1014, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "shortCircuitCurrent"));
        ant.put("shortCircuitBasicDelay", new Entry("shortCircuitBasicDelay", Disposition.OMITTED, 1015, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "shortCircuitDelay"));
        ant.put("systemVoltOffset", new Entry("systemVoltOffset", Disposition.OMITTED, 1016, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "bl16"));
        ant.put("authHardwareVersion", new Entry("authHardwareVersion", Disposition.OMITTED, 1017, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "hardwareVersion"));
        ant.put("authSoftVersion", new Entry("authSoftVersion", Disposition.OMITTED, 1018, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, "softwareVersion"));
        // From here to the end of the table, the omitted entries have a null canonicalKey.
        ant.put("allTimerMsInit", new Entry("allTimerMsInit", Disposition.OMITTED, 1019, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("socAdjustingMode", new Entry("socAdjustingMode", Disposition.OMITTED, 1020, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("debugModel", new Entry("debugModel", Disposition.OMITTED, 1021, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("currentMess", new Entry("currentMess", Disposition.OMITTED, 1022, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("sysCheckCode", new Entry("sysCheckCode", Disposition.OMITTED, 1023, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("sysUserCode", new Entry("sysUserCode", Disposition.OMITTED, 1024, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("sysCodeKey", new Entry("sysCodeKey", Disposition.OMITTED, 1025, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("usart1Baud", new Entry("usart1Baud", Disposition.OMITTED, 1026, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("usart2Baud", new Entry("usart2Baud", Disposition.OMITTED, 1027, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("usart3Baud", new Entry("usart3Baud", Disposition.OMITTED, 1028, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("usart4Baud", new Entry("usart4Baud", Disposition.OMITTED, 1029, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("dtuUsart", new Entry("dtuUsart", Disposition.OMITTED, 1030, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("screenUsart", new Entry("screenUsart", Disposition.OMITTED, 1031, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("antcomAddress", new Entry("antcomAddress", Disposition.OMITTED, 1032, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition1", new Entry("addition1", Disposition.OMITTED, 1033, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition2", new Entry("addition2", Disposition.OMITTED, 1034, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition3", new Entry("addition3", Disposition.OMITTED, 1035, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition4", new Entry("addition4", Disposition.OMITTED, 1036, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition5", new Entry("addition5", Disposition.OMITTED, 1037, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("addition6", new Entry("addition6", Disposition.OMITTED, 1038, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom01", new Entry("custom01", Disposition.OMITTED, 1039, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom02", new Entry("custom02", Disposition.OMITTED, 1040, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom03", new Entry("custom03", Disposition.OMITTED, 1041, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom04", new Entry("custom04", Disposition.OMITTED, 1042, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom05", new Entry("custom05", Disposition.OMITTED, 1043, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom06", new Entry("custom06", Disposition.OMITTED, 1044, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom07", new Entry("custom07", Disposition.OMITTED, 1045, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom08", new Entry("custom08", Disposition.OMITTED, 1046, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom09", new Entry("custom09", Disposition.OMITTED, 1047, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom10", new Entry("custom10", Disposition.OMITTED, 1048, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom11", new Entry("custom11", Disposition.OMITTED, 1049, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom12", new Entry("custom12", Disposition.OMITTED, 1050, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom13", new Entry("custom13", Disposition.OMITTED, 1051, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom14", new Entry("custom14", Disposition.OMITTED, 1052, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom15", new Entry("custom15", Disposition.OMITTED, 1053, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        ant.put("custom16", new Entry("custom16", Disposition.OMITTED, 1054, "omitted", "omitted", "Скрыто", "Скрыто", null, null, "none", null, null, null));
        // Same pattern as the JBD table: wrap the finished map, then snapshot its values.
        ANT_ENTRIES = Collections.unmodifiableMap(ant);
        // This is the final assignment in the block. Every static table is set before any static
        // method can run.
        ANT_ORDERED = Collections.unmodifiableList(new ArrayList<>(ant.values()));
    }

    /** Metadata for one setting action. */
    public static final class Entry {
        /**
         * Setting key. It equals the map key it is stored under and is the value entry() looks up.
         */
        public final String key;
        public final Disposition disposition;
        /**
         * Rises along insertion order in each table: from 0 for editable entries and from 1000 for
         * device and omitted ones. ordered() and every filter here go by list position, so
         * changing this number alone does not move an entry.
         */
        public final int order;
        /** Placement tier, e.g. "main" or "secondary". */
        public final String tier;
        /**
         * For the main tier, a MAIN_CARDS key. For the secondary tier, a SECONDARY_CATEGORIES id.
         * Otherwise "device_counters", "device_info" or "omitted". The filters compare it with
         * equals.
         */
        public final String section;
        /**
         * A text copy of the card or category title. It must be changed together with MAIN_CARDS
         * or SECONDARY_CATEGORIES to stay identical.
         */
        public final String sectionTitle;
        /**
         * Copy of the category heading for secondary entries. Main entries share one heading
         * string, and device and omitted entries use their own.
         */
        public final String heading;
        /** Linked-group id that gives this action its role slot, or null. */
        public final String linked;
        /** Role slot inside a linked group, or null. */
        public final String role;
        /**
         * Editor kind string, such as "stepper", "slider", "switch", "numeric-sheet",
         * "choice-sheet" or "text-sheet". Omitted entries use "none". This class stores it but
         * does not interpret it.
         */
        public final String control;
        /**
         * Set only for device-tier entries, which have no card, category or role to title them. It
         * is null for every editable and omitted entry.
         */
        public final String displayLabel;
        /**
         * Optional help text. It is null unless the entry carries a stated limit or caveat.
         */
        public final String editorNote;
        /**
         * Only OMITTED entries set it. When set, it names another key in the same table.
         */
        public final String canonicalKey;

        /**
         * Package-private constructor with no argument checks, so any argument may be null.
         * isMain, isSecondary and canonicalTarget still avoid a NullPointerException on a null
         * tier, because they call equals on the literal.
         */
        Entry(String key, Disposition disposition, int order, String tier, String section,
                String sectionTitle, String heading, String linked, String role,
                String control, String displayLabel, String editorNote, String canonicalKey) {
            this.key = key;
            this.disposition = disposition;
            this.order = order;
            this.tier = tier;
            this.section = section;
            this.sectionTitle = sectionTitle;
            this.heading = heading;
            this.linked = linked;
            this.role = role;
            this.control = control;
            this.displayLabel = displayLabel;
            this.editorNote = editorNote;
            this.canonicalKey = canonicalKey;
        }

        /**
         * Requires both EDITABLE and tier "main". Device and omitted entries fail the disposition
         * test first.
         */
        public boolean isMain() {
            return disposition == Disposition.EDITABLE && "main".equals(tier);
        }

        /**
         * Same test for the secondary tier. An entry is never both main and secondary, because
         * tier holds a single string.
         */
        public boolean isSecondary() {
            return disposition == Disposition.EDITABLE && "secondary".equals(tier);
        }

        /**
         * Identifier of the canonical tile that carries this command, or null when
         * the entry is not editable.
         */
        public String canonicalTarget() {
            // This check comes before the EDITABLE test, so info entries, which that test would
            // send to null, are routed to the device tab. For example, JBD manufacturer gives
            // "tab:device".
            if (disposition == Disposition.EDITABLE_INFO) {
                return "tab:device";
            }
            // READONLY_COUNTER, READONLY_INFO and OMITTED entries end here with null. For example,
            // cycle_count and sc_raw both give null.
            if (disposition != Disposition.EDITABLE) {
                return null;
            }
            // Main-tier entries go to their linked tile when they have a group, and to the shared
            // "main" target otherwise. For example, JBD cell_ov gives "linked:cellHigh" and
            // cell_count gives "main". The section is not part of "main", so all unlinked main
            // entries share that one target.
            if ("main".equals(tier)) {
                return linked != null ? "linked:" + linked : "main";
            }
            // Any other tier, including a null one, falls through to the category form. ANT
            // cellOv2Protect gives "cat:level2" even though it has a linked group. A null section
            // would produce "cat:null".
            return "cat:" + section;
        }

    }

    /**
     * Private, so no instances exist and everything is reached statically.
     */
    private BmsSettingsLayout() {
    }

    /** Layout entries of the profile, keyed by setting key. */
    public static Map<String, Entry> entries(BmsProfile profile) {
        // Any profile that is not the same object as BmsProfile.ANT selects the JBD table, and
        // that includes null.
        return profile == BmsProfile.ANT ? ANT_ENTRIES : JBD_ENTRIES;
    }

    /** Every layout entry in canonical card order. */
    public static List<Entry> ordered(BmsProfile profile) {
        // Returns the shared unmodifiable snapshot, not a copy, so a caller that needs to change
        // the list must copy it first. Profile selection works as in entries().
        return profile == BmsProfile.ANT ? ANT_ORDERED : JBD_ORDERED;
    }

    public static Entry entry(BmsProfile profile, String key) {
        // Returns null for an unknown key, for a key that exists only in the other profile's
        // table, and for a null key.
        return entries(profile).get(key);
    }

    /** All editable entries, in canonical order. */
    public static List<Entry> editableSettings(BmsProfile profile) {
        // Builds a new mutable list on each call, so callers can change it without touching the
        // table. It returns 83 entries for JBD and 164 for ANT, with passwords and calibration
        // entries included.
        List<Entry> result = new ArrayList<>();
        for (Entry e : ordered(profile)) {
            if (e.disposition == Disposition.EDITABLE) {
                result.add(e);
            }
        }
        return result;
    }

    /** Entries with the EDITABLE_INFO disposition, in canonical order. */
    public static List<Entry> editableInfo(BmsProfile profile) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : ordered(profile)) {
            // Returns five entries for JBD (manufacturer through serial) and nine for ANT (packId
            // through packTempNum), each time in a new list.
            if (e.disposition == Disposition.EDITABLE_INFO) {
                result.add(e);
            }
        }
        return result;
    }

    /** The first read-only counter entry, or null. */
    public static Entry counterSetting(BmsProfile profile) {
        // Returns on the first match in canonical order. Each table has exactly one counter entry,
        // so this gives cycle_count for JBD and packAllAhSetL for ANT.
        for (Entry e : ordered(profile)) {
            if (e.disposition == Disposition.READONLY_COUNTER) {
                return e;
            }
        }
        return null;
    }

    /**
     * Main-card single settings for one section, in canonical order, excluding
     * actions that belong to a linked group.
     */
    public static List<Entry> mainCardSettings(BmsProfile profile, String mainSection) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : ordered(profile)) {
            // isMain already checks the disposition and the tier. mainSection.equals throws on a
            // null mainSection. mainCardSettings(JBD, "voltage") is empty because all twelve JBD
            // voltage entries are linked, and an unknown section also gives an empty list.
            if (e.isMain() && mainSection.equals(e.section) && e.linked == null) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Role-mapped actions of one linked group in canonical order, keyed by role.
     */
    public static Map<String, Entry> linkedRoles(BmsProfile profile, String linkedKey) {
        Map<String, Entry> result = new LinkedHashMap<>();
        for (Entry e : ordered(profile)) {
            // Results are keyed by role, so the map holds at most one entry per role. A later
            // entry with the same role replaces the value, while the key stays where it was first
            // inserted. Tier is not checked, so secondary members count too. Entries with a null
            // role are skipped. For example, linkedRoles(JBD, "chargeCurrent") gives trip to
            // chg_oc, delay to chg_oc_delay and retry to chg_oc_release.
            if (e.disposition == Disposition.EDITABLE && linkedKey.equals(e.linked) && e.role != null) {
                result.put(e.role, e);
            }
        }
        return result;
    }

    /**
     * Secondary actions of one category, in canonical order.
     */
    public static List<Entry> secondaryCategorySettings(BmsProfile profile, String category) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : ordered(profile)) {
            // Returns both linked and unlinked secondary entries. For example,
            // secondaryCategorySettings(ANT, "level2") gives eight entries, while the same id for
            // JBD gives an empty list. A null category throws when equals is called on it.
            if (e.isSecondary() && category.equals(e.section)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Secondary categories that have at least one entry in the profile, in
     * canonical order.
     */
    public static List<SecondaryCategory> activeSecondaryCategories(BmsProfile profile) {
        // The HashSet only answers membership. The order of the result comes from
        // SECONDARY_CATEGORIES in the second loop, not from entry order.
        Set<String> active = new HashSet<>();
        for (Entry e : ordered(profile)) {
            if (e.isSecondary()) {
                active.add(e.section);
            }
        }
        List<SecondaryCategory> result = new ArrayList<>();
        // For JBD the active set is hardware, socTable, functions and calibration, so four of the
        // eighteen categories come back. For ANT every category except "hardware" is active, which
        // gives seventeen. A section id that is not in SECONDARY_CATEGORIES is dropped without
        // notice.
        for (SecondaryCategory category : SECONDARY_CATEGORIES) {
            if (active.contains(category.id)) {
                result.add(category);
            }
        }
        return result;
    }

    /** Category with the given id, or null. */
    public static SecondaryCategory secondaryCategory(String id) {
        // Linear search over eighteen items. equals is called on the stored id, so a null argument
        // returns null rather than throwing.
        for (SecondaryCategory category : SECONDARY_CATEGORIES) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Related link of the profile for a LINKED_GROUPS id, or null.
     */
    public static RelatedLink relatedLink(BmsProfile profile, String groupId) {
        // Keys are LINKED_GROUPS ids. Only cellHigh, cellLow and dischargeCurrent have a link in
        // either profile, so relatedLink(JBD, "chargeCurrent") returns null. The profile is
        // selected as in entries().
        return (profile == BmsProfile.ANT ? ANT_RELATED_LINKS : JBD_RELATED_LINKS).get(groupId);
    }

    /** Modbus address is shown bare; every other quantity keeps its unit label. */
    public static String displayUnit(String key, String unit) {
        // Only the exact key "modbusAddress" is special-cased. For any other key, a null unit
        // becomes an empty string and a non-null unit is returned unchanged. For example,
        // displayUnit("canBaud", null) gives "".
        if ("modbusAddress".equals(key)) {
            return "";
        }
        return unit == null ? "" : unit;
    }
}
