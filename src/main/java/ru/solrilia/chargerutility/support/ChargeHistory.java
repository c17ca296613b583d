/*
 * Turns a stream of telemetry samples into charge sessions and reports each stage through the
 * Events callback. A session opens with a random UUID on the first charging sample, and each later
 * sample adds to the current and power totals over monotonic time. Peaks and averages are updated
 * the same way, and a charge_sample summary goes out at most once per 5 s of wall time. The
 * session closes through finish when output drops to zero or after two idle samples. All
 * accumulator fields are shared session state, reset on start, and an empty session string means
 * none is open.
 */
package ru.solrilia.chargerutility.support;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds charge sessions from telemetry samples and reports them as start, sample,
 * gap and end events.  Device internal counters are reported under their own names.
 */
public final class ChargeHistory {
    /**
     * Receives the event type, the session id and a mutable map payload that is built fresh for
     * each call.
     */
    public interface Events { void emit(String type, String sessionId, Map<String,Object> data); }
    /**
     * lastAt and started hold wall-clock ms, lastMono holds monotonic ms for interval lengths, and
     * covered sums only the intervals that were actually added to the totals.
     */
    private final Events events; private String session=""; private long lastAt,started,lastMono,covered,lastPublished; private double ah,wh,peakW,peakV,peakA,sumV,sumA,lastA,lastW,firstDeviceAh,lastDeviceAh,firstDeviceWh,lastDeviceWh; private int samples,idle,voltageSamples,currentSamples;
    public ChargeHistory(Events events){this.events=events;}
    public String session(){return session;} public boolean active(){return !session.isEmpty();}
    /**
     * at is wall-clock ms used in reports, while mono is the monotonic ms that is used to measure
     * dt.
     */
    public void sample(long at,long mono,double v,double a,double w,double output,double deviceAh,double deviceWh){
        // A sample counts as charging only when output is non-zero and current above 0.05 and
        // power above 0.5 are both finite.
        boolean charging=output!=0.0&&Double.isFinite(a)&&a>.05&&Double.isFinite(w)&&w>.5;
        // A non-charging sample with no open session is dropped, so idle readings never create a
        // session.
        if(!active()&&!charging)return;
        // Every accumulator is reset so nothing carries over from the last session; lastMono=mono
        // makes the first dt zero, so the opening sample adds no energy and only seeds lastA,
        // lastW and the device counter baselines.
        if(!active()){session=UUID.randomUUID().toString(); lastAt=at; started=at; lastMono=mono; covered=0; sumV=sumA=peakW=peakV=peakA=0; ah=wh=0; idle=0; samples=voltageSamples=currentSamples=0; lastPublished=0; lastA=a;lastW=w; firstDeviceAh=lastDeviceAh=deviceAh; firstDeviceWh=lastDeviceWh=deviceWh; events.emit("charge_start",session,new LinkedHashMap<>(Map.of("startedAtMs",at)));}
        long dt=mono-lastMono;
        // A gap over 15 s is reported and excluded, so observedMs can fall below elapsedMs;
        // otherwise the trapezoid rule applies with negatives clamped to 0, e.g. lastA=2, a=4,
        // dt=1800 gives ah += 0.5*6*1800/3600000 = 0.0015 Ah, and dt<=0 adds nothing.
        if(dt>15_000) events.emit("telemetry_gap",session,new LinkedHashMap<>(Map.of("fromMs",lastAt,"toMs",at,"gapMs",dt)));
        else if(dt>0 && Double.isFinite(a)&&Double.isFinite(w)&&Double.isFinite(lastA)&&Double.isFinite(lastW)){ah += .5*(Math.max(0,lastA)+Math.max(0,a))*dt/3_600_000.0; wh += .5*(Math.max(0,lastW)+Math.max(0,w))*dt/3_600_000.0; covered += dt;}
        // Non-finite readings are kept out of peaks and averages, but samples counts every call; a
        // NaN stored in lastA or lastW makes the next interval skip the totals.
        if(Double.isFinite(v)){peakV=Math.max(peakV,v); sumV+=v; voltageSamples++;} if(Double.isFinite(a)){peakA=Math.max(peakA,a); sumA+=a; currentSamples++;} if(Double.isFinite(w))peakW=Math.max(peakW,w); samples++; if(Double.isFinite(deviceAh))lastDeviceAh=deviceAh; if(Double.isFinite(deviceWh))lastDeviceWh=deviceWh; lastAt=at; lastMono=mono; lastA=a;lastW=w;
        // lastPublished starts at 0, so the first sample of a session publishes whenever at is at
        // least 5000; the payload adds the current v, a and w only if finite.
        if(at-lastPublished>=5_000){Map<String,Object> m=summary(); put(m,"voltage",v); put(m,"current",a); put(m,"power",w); events.emit("charge_sample",session,m); lastPublished=at;}
        // An output of exactly 0 ends the session at once as output_off. Otherwise two consecutive
        // non-charging samples end it.
        idle=charging?0:idle+1; if(output==0.0||idle>=2)finish(output==0.0 ? "output_off" : "charging_stopped");
    }
    /**
     * Averages divide by finite readings only and give 0.0 when there were none, and peaks start
     * at 0 so negative readings never show; a device counter delta is included only when its
     * baseline is finite and the counter has not gone down.
     */
    public Map<String,Object> summary(){Map<String,Object> m=new LinkedHashMap<>(); m.put("startedAtMs",started); m.put("lastSampleAtMs",lastAt); m.put("elapsedMs",Math.max(0,lastAt-started)); m.put("observedMs",covered); m.put("observedAh",ah); m.put("observedWh",wh); m.put("peakCurrent",peakA); m.put("peakVoltage",peakV); m.put("peakPower",peakW); m.put("averageVoltage",voltageSamples>0?sumV/voltageSamples:0.0); m.put("averageCurrent",currentSamples>0?sumA/currentSamples:0.0); m.put("samples",samples); if(Double.isFinite(firstDeviceAh)&&lastDeviceAh>=firstDeviceAh)m.put("deviceCounterAh",lastDeviceAh-firstDeviceAh); if(Double.isFinite(firstDeviceWh)&&lastDeviceWh>=firstDeviceWh)m.put("deviceCounterWh",lastDeviceWh-firstDeviceWh); return m;}
    /**
     * No-op without a session; clearing session after the charge_end emit lets the next charging
     * sample open a fresh one.
     */
    public void finish(String reason){if(!active())return; Map<String,Object>m=summary(); m.put("reason",reason); events.emit("charge_end",session,m); session="";}
    /**
     * Non-finite values are left out of the map rather than stored as NaN or Infinity.
     */
    private static void put(Map<String,Object>m,String k,double v){if(Double.isFinite(v))m.put(k,v);}
}
