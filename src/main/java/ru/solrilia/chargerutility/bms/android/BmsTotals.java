/*
 * Accumulates charge and discharge amp-hours and watt-hours for a session from successive voltage
 * and current samples. Each pair of consecutive samples contributes a trapezoid, split by sign so
 * that an interval crossing zero credits each side only its own part. Interval lengths come from
 * the monotonic clock, while wall-clock times are kept only for reported timestamps. All methods
 * are synchronized, so sampling and reading the summary may happen on different threads.
 */
package ru.solrilia.chargerutility.bms.android;

import java.util.LinkedHashMap;
import java.util.Map;

/** Integrates BMS current/power samples into local charge and energy totals. */
public final class BmsTotals {
  /**
   * Intervals longer than this are skipped, not integrated.
   */
  private static final long MAX_GAP = 15_000L;

  private long start;
  private long lastAt;
  private long lastMono;
  private long observed;
  private double chargeAh;
  private double dischargeAh;
  private double chargeWh;
  private double dischargeWh;
  private double previousCurrent;
  private double previousPower;
  private double peakChargePower;
  private double peakDischargePower;

  public synchronized void reset() {
    start = lastAt = lastMono = observed = 0L;
    chargeAh = dischargeAh = chargeWh = dischargeWh = 0d;
    peakChargePower = peakDischargePower = 0d;
    previousCurrent = previousPower = 0d;
  }

  public synchronized boolean hasSamples() {
    return start > 0L;
  }

  /** Returns the ignored sample gap in milliseconds when it exceeds the limit, or zero otherwise. */
  public synchronized long sample(long nowMs, long monotonicMs, double voltage, double current) {
    if (!Double.isFinite(voltage) || !Double.isFinite(current)) return 0L;
    double power = voltage * current;
    // The first sample yields zero; a monotonic value that goes backwards gives a negative dt,
    // which the check below also skips.
    long dt = lastAt == 0L ? 0L : monotonicMs - lastMono;
    if (start == 0L) start = nowMs;
    if (dt > 0L && dt <= MAX_GAP) {
      // For example, 2 A then 4 A over 1800 ms adds (2+4)/2 × 1800 / 3,600,000 = 0.0015 Ah.
      // Negated values feed the discharge totals.
      chargeAh += positiveIntegral(previousCurrent, current) * dt / 3_600_000d;
      dischargeAh += positiveIntegral(-previousCurrent, -current) * dt / 3_600_000d;
      chargeWh += positiveIntegral(previousPower, power) * dt / 3_600_000d;
      dischargeWh += positiveIntegral(-previousPower, -power) * dt / 3_600_000d;
      observed += dt;
    }
    // The baseline advances even after a skipped gap, so integration resumes from this sample.
    lastAt = nowMs;
    lastMono = monotonicMs;
    previousCurrent = current;
    previousPower = power;
    peakChargePower = Math.max(peakChargePower, power);
    peakDischargePower = Math.max(peakDischargePower, -power);
    return dt > MAX_GAP ? dt : 0L;
  }

  public synchronized Map<String, Object> summary() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("startedAtMs", start);
    out.put("lastSampleAtMs", lastAt);
    // Unlike observedMs, this wall-clock span includes skipped gaps.
    out.put("elapsedMs", Math.max(0L, lastAt - start));
    out.put("observedMs", observed);
    out.put("chargeAh", chargeAh);
    out.put("dischargeAh", dischargeAh);
    out.put("chargeWh", chargeWh);
    out.put("dischargeWh", dischargeWh);
    out.put("peakChargePower", peakChargePower);
    out.put("peakDischargePower", peakDischargePower);
    return out;
  }

  /** Trapezoidal integral restricted to one sign, with zero crossing inserted when needed. */
  private static double positiveIntegral(double a, double b) {
    if (a >= 0d && b >= 0d) return (a + b) * 0.5d;
    if (a <= 0d && b <= 0d) return 0d;
    // For example, a=3 and b=−1 cross zero three quarters of the way along, giving 9/(2·4) =
    // 1.125.
    return a > 0d
        ? a * a / (2d * (a - b))
        : b * b / (2d * (b - a));
  }
}
