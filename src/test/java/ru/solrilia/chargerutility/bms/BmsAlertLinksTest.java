package ru.solrilia.chargerutility.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BmsAlertLinksTest {
    @Test public void alertLabelLeadsToItsSettingsCardPerBoardFamily() {
        BmsAlertLinks.Route ant = BmsAlertLinks.resolve(BmsProfile.ANT, false, false, "Перенапряжение ячейки");
        assertEquals("ant.protection.1", ant.id);
        assertEquals("cellOvProtect", ant.primaryKey);
        assertTrue(ant.navigatesToSettings());
        BmsAlertLinks.Route jbd = BmsAlertLinks.resolve(BmsProfile.JBD, false, false, "Перенапряжение ячейки");
        assertTrue(jbd.id.startsWith("jbd."));
        assertTrue(jbd.navigatesToSettings());
    }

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
