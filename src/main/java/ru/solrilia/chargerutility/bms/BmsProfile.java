package ru.solrilia.chargerutility.bms;

import java.util.Locale;

/** Протокол BMS. */
public enum BmsProfile {
    JBD("jbd_bms", "JBD / Xiaoxiang"),
    ANT("ant_bms", "ANT / JNFN");

    public final String id;
    public final String title;

    BmsProfile(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static BmsProfile fromId(String id) {
        // Any id other than ANT's, including null or an unknown id, falls back to JBD.
        return ANT.id.equals(id) ? ANT : JBD;
    }

    /** Сопоставление по имени BLE-устройства; null, если имя не узнано. */
    public static BmsProfile named(String name) {
        // A null name becomes empty, matches no rule below and yields null.
        String source = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        // ANT or JNFN must stand alone or be followed by a separator, BMS, BLE or a digit, so
        // "ANTHEM" is not ANT. ANT is tested first, so a name matching both brands is ANT.
        if (source.matches("^(ANT|JNFN)([-_@~ :].*|BMS.*|BLE.*|[0-9].*)?$")
                || source.startsWith("蚂蚁")) {
            return ANT;
        }
        /* Имена JBD: бренд в начале или внутри имени либо модельная сборка SPxxS/DPxxS. */
        if (source.startsWith("JBD")
                || source.startsWith("XIAOXIANG")
                || source.contains("OVERKILL")
                || source.contains("JIABAIDA")
                || source.matches("^(SP|DP)[0-9]{2}S.*")) {
            return JBD;
        }
        return null;
    }
}
