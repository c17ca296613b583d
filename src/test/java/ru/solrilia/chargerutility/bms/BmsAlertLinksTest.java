/*
 * Checks that BmsAlertLinks.resolve maps a profile, two flags and an alert label to a route. An
 * empty JBD label gives null. An ANT label with both flags set gives the ant.legacy.mos warning,
 * which does not open settings. An unmatched JBD label with the second flag set gives jbd.unknown.
 */
package ru.solrilia.chargerutility.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BmsAlertLinksTest {
    @Test public void unknownLegacyAndMosLabelsGetDiagnosticRoutes() {
        assertNull(BmsAlertLinks.resolve(BmsProfile.JBD, false, false, ""));
        BmsAlertLinks.Route legacy = BmsAlertLinks.resolve(BmsProfile.ANT, true, true, "Перенапряжение ячейки");
        assertEquals("ant.legacy.mos", legacy.id);
        assertEquals("warning", legacy.severity);
        assertFalse(legacy.navigatesToSettings());
        assertEquals("overview_mos", BmsAlertLinks.resolve(BmsProfile.ANT, false, false, "Состояние зарядного MOS: 3").target);
        assertEquals("jbd.unknown", BmsAlertLinks.resolve(BmsProfile.JBD, false, true, "нет такого").id);
    }
}
