package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BmsSettingsLayout {

    public static final List<SecondaryCategory> SECONDARY_CATEGORIES;
    public static final Map<String, RelatedLink> ANT_RELATED_LINKS;
    public static final Map<String, RelatedLink> JBD_RELATED_LINKS;
    private static final Map<String, Entry> JBD_ENTRIES;
    private static final List<Entry> JBD_ORDERED;
    private static final Map<String, Entry> ANT_ENTRIES;
    private static final List<Entry> ANT_ORDERED;

    /** Placement of a setting in the layout. */
    public enum Disposition {
        EDITABLE,
        EDITABLE_INFO,
        READONLY_COUNTER,
        READONLY_INFO,
        OMITTED
    }

    public static final class CounterSpec {
        public final String commandKey;
        public final String title;
        public final int register;

        CounterSpec(String commandKey, String title, int register) {
            this.commandKey = commandKey;
            this.title = title;
            this.register = register;
        }
    }

    public static final class LinkedGroup {
        public final String id;
        public final String card;
        public final String title;
        public final String shortTitle;
        public final String quantity;
        public final String side;

        LinkedGroup(String id, String card, String title, String shortTitle, String quantity, String side) {
            this.id = id;
            this.card = card;
            this.title = title;
            this.shortTitle = shortTitle;
            this.quantity = quantity;
            this.side = side;
        }
    }

    /** Metadata for one setting action. */
    public static final class Entry {
        public final String key;
        public final Disposition disposition;
        public final int order;
        /** Placement tier, e.g. "main" or "secondary". */
        public final String tier;
        public final String section;
        public final String sectionTitle;
        public final String heading;
        /** Linked-group id that gives this action its role slot, or null. */
        public final String linked;
        /** Role slot inside a linked group, or null. */
        public final String role;
        public final String control;
        public final String displayLabel;
        public final String editorNote;
        public final String canonicalKey;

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
         * Only EDITABLE counts, so an EDITABLE_INFO entry with tier "main" is not a main entry; a
         * null tier is simply false.
         */
        public boolean isMain() {
            return disposition == Disposition.EDITABLE && "main".equals(tier);
        }

        public boolean isSecondary() {
            return disposition == Disposition.EDITABLE && "secondary".equals(tier);
        }

        /**
         * Identifier of the canonical tile that carries this command, or null when
         * the entry is not editable.
         */
        public String canonicalTarget() {
            // EDITABLE_INFO is checked before the editable test because it still has a tile (the
            // device tab), while every other non-EDITABLE disposition gets null.
            if (disposition == Disposition.EDITABLE_INFO) {
                return "tab:device";
            }
            if (disposition != Disposition.EDITABLE) {
                return null;
            }
            // Only the exact tier "main" goes here; for example, linked "cells" gives
            // "linked:cells" and no link gives "main".
            if ("main".equals(tier)) {
                return linked != null ? "linked:" + linked : "main";
            }
            // Any other tier, including null, falls through to a category target, so an editable
            // entry with section "temp" gives "cat:temp".
            return "cat:" + section;
        }

    }


    /** A secondary settings category. */
    public static final class SecondaryCategory {
        public final String id;
        public final String heading;
        public final String title;

        SecondaryCategory(String id, String heading, String title) {
            this.id = id;
            this.heading = heading;
            this.title = title;
        }
    }

    /**
     * Link from a diagram marker to the category card that configures it.
     */
    public static final class RelatedLink {
        public final String categoryId;
        public final String highlightKey;
        public final String title;
        public final List<String> summaryKeys;

        RelatedLink(String categoryId, String highlightKey, String title,
                List<String> summaryKeys) {
            this.categoryId = categoryId;
            this.highlightKey = highlightKey;
            this.title = title;
            this.summaryKeys = summaryKeys;
        }
    }

    /**
     * The class only holds static tables and lookups, so it is never instantiated.
     */
    private BmsSettingsLayout() {
    }

    /** Layout entries of the profile, keyed by setting key. */
    public static Map<String, Entry> entries(BmsProfile profile) {
        // Any profile other than ANT, null included, gets the JBD table; the same rule applies in
        // ordered and relatedLink.
        return profile == BmsProfile.ANT ? ANT_ENTRIES : JBD_ENTRIES;
    }

    /** Every layout entry in canonical card order. */
    public static List<Entry> ordered(BmsProfile profile) {
        return profile == BmsProfile.ANT ? ANT_ORDERED : JBD_ORDERED;
    }

    public static Entry entry(BmsProfile profile, String key) {
        return entries(profile).get(key);
    }

    /** All editable entries, in canonical order. */
    public static List<Entry> editableSettings(BmsProfile profile) {
        // A new list is built on each call, so callers may change it without touching the shared
        // tables.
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
            if (e.disposition == Disposition.EDITABLE_INFO) {
                result.add(e);
            }
        }
        return result;
    }

    /** The first read-only counter entry, or null. */
    public static Entry counterSetting(BmsProfile profile) {
        // Only the first counter in canonical order is returned; later counter entries are never
        // reached.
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
            // mainSection must not be null. Entries in a linked group are left out here because
            // linkedRoles returns them instead.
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
        // Insertion order keeps roles in canonical order. If two entries share a role, the later
        // one replaces the value but keeps the first one's position.
        Map<String, Entry> result = new LinkedHashMap<>();
        for (Entry e : ordered(profile)) {
            // linkedKey must not be null, since equals is called on it; entries with a null role
            // are skipped rather than keyed under null.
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
            // category must not be null, since equals is called on it.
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
        // A set is enough here because the result's order comes from SECONDARY_CATEGORIES, not
        // from entry order.
        Set<String> active = new HashSet<>();
        for (Entry e : ordered(profile)) {
            if (e.isSecondary()) {
                active.add(e.section);
            }
        }
        List<SecondaryCategory> result = new ArrayList<>();
        // A section that no SecondaryCategory declares is dropped even if it has secondary
        // entries.
        for (SecondaryCategory category : SECONDARY_CATEGORIES) {
            if (active.contains(category.id)) {
                result.add(category);
            }
        }
        return result;
    }

    /** Category with the given id, or null. */
    public static SecondaryCategory secondaryCategory(String id) {
        // A null id matches nothing and yields null.
        for (SecondaryCategory category : SECONDARY_CATEGORIES) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Related link of the profile for a diagram marker's key, or null.
     */
    public static RelatedLink relatedLink(BmsProfile profile, String highlightKey) {
        return (profile == BmsProfile.ANT ? ANT_RELATED_LINKS : JBD_RELATED_LINKS).get(highlightKey);
    }

    /** Modbus address is shown bare; every other quantity keeps its unit label. */
    public static String displayUnit(String key, String unit) {
        // The unit argument is ignored for this key, even when it is non-null.
        if ("modbusAddress".equals(key)) {
            return "";
        }
        // A null unit becomes "" so callers can append the result without a null check.
        return unit == null ? "" : unit;
    }

}
