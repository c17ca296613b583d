package ru.solrilia.chargerutility.bms;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps a BMS alert label to the route that describes it, with the Route value type
 * and the Relationship enum.
 */
public final class BmsAlertLinks {

    public enum Relationship {
        EXACT_THRESHOLD,
        EXACT_SETTING,
        RELATED_PROTECTION_ONLY,
        RELATED_ONLY,
        DIAGNOSTIC_ONLY
    }

    public static final class Route {
        public final String id, table, actionLabel, target, severity, label;
        public final int bit;
        public final Relationship relationship;
        public final String polarity, liveMetric, primaryKey, recoveryKey, delayKey, retryKey, diagnosticNote;
        public final List<String> relatedKeys;

        Route(String id, String table, int bit, String severity, String label, String target,
              String actionLabel, Relationship relationship, String polarity, String liveMetric,
              String primaryKey, String recoveryKey, String delayKey, String retryKey,
              List<String> relatedKeys, String diagnosticNote) {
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
         * Only "main" and the "linked:" or "cat:" prefixes lead to a settings screen.
         * "diagnostic", "overview_mos" and a null target return false.
         */
        public boolean navigatesToSettings() {
            return target != null && (target.equals("main") || target.startsWith("linked:") || target.startsWith("cat:"));
        }
    }

    private static final Map<String, Route> ANT_PROT_BY_LABEL;
    private static final Map<String, Route> ANT_WARN_BY_LABEL;
    private static final Map<String, Route> JBD_PROT_BY_LABEL;
    private static final Map<String, Route> JBD_ALARM_BY_LABEL;

    private BmsAlertLinks() {}

    public static Route resolve(BmsProfile profile, boolean antLegacy, boolean warningTab, String label) {
        // Null or empty labels are the only case that returns null; every other label resolves to
        // some route.
        if (label == null || label.isEmpty()) return null;
        // Legacy ANT must be checked before the plain ANT branch, since both match ANT. Every
        // label here gets a new diagnostic route without a table lookup. Only the severity follows
        // the tab.
        if (profile == BmsProfile.ANT && antLegacy) {
            return new Route("ant.legacy.mos", "AntLegacyProtocol", -1, warningTab ? "warning" : "protection", label,
                    "diagnostic", "Подробнее", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                    Collections.emptyList(), "Старый протокол ANT AA55 передаёт причину состояния ключа, но чтение и запись порогов не поддерживаются.");
        }
        if (profile == BmsProfile.ANT) {
            Route route = (warningTab ? ANT_WARN_BY_LABEL : ANT_PROT_BY_LABEL).get(label);
            if (route != null) return route;
            // MOS state labels are matched by prefix, so any text after the colon still lands
            // here. Severity is always "warning", whichever tab is shown.
            if (label.startsWith("Состояние зарядного MOS:") || label.startsWith("Состояние разрядного MOS:")) {
                return new Route("ant.mos.state", "AntProtocol.MOS", -1, "warning", label, "overview_mos",
                        "Ключи MOS", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                        Collections.emptyList(), "Плата сообщила код состояния силового ключа MOS. Проверьте активные защиты выше и переключатели «Заряд» / «Разряд» на экране «Обзор».");
            }
            // Unmatched ANT labels fall back to a diagnostic route with bit -1 and no setting
            // keys.
            return new Route("ant.unknown", "AntProtocol", -1, warningTab ? "warning" : "protection", label,
                    "diagnostic", "Диагностика", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                    Collections.emptyList(), "Аппаратный флаг BMS без отдельного настраиваемого порога в каталоге.");
        }
        // Any profile other than ANT, null included, is looked up in the JBD tables.
        Route jbd = (warningTab ? JBD_ALARM_BY_LABEL : JBD_PROT_BY_LABEL).get(label);
        if (jbd != null) return jbd;
        return new Route("jbd.unknown", "JbdState", -1, warningTab ? "warning" : "protection", label,
                "diagnostic", "Диагностика", Relationship.DIAGNOSTIC_ONLY, null, null, null, null, null, null,
                Collections.emptyList(), "Аппаратный флаг BMS без отдельного настраиваемого порога в каталоге.");
    }

}
