/*
 * Holds one set of normalized ANT BMS readings in public mutable fields. A wrapper field left null
 * means the value is unknown. Lists and arrays start empty rather than null, so readers can
 * iterate over them without checking for null.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.util.ArrayList;
import java.util.List;

/** Нормализованные сведения ANT BMS. */
public final class AntTelemetry {
    public String device;
    public String serial;
    public String firmware;
    public Integer soc;
    public Double voltage;
    public Double current;
    public Double rawCurrent;
    public Double remainingAh;
    public Double nominalAh;
    public Integer cycles;
    public boolean protectionsKnown;
    public List<String> protections = new ArrayList<>();
    public List<String> warnings = new ArrayList<>();
    public List<String> statuses = new ArrayList<>();
    public Boolean chargeEnabled;
    public Boolean dischargeEnabled;
    public Integer rawChargeState;
    public Integer rawDischargeState;
    public int[] cellsMv = new int[0];
    public Double[] temperatures = new Double[0];
    public long balanceBits;
    /** Уровень доступа, если он известен. */
    public Integer accessLevel;
}
