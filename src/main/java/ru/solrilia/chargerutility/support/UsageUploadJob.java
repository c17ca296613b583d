/*
 * Runs usage uploads as one persisted JobScheduler job under a fixed id, started once any network
 * is available. schedule and onStartJob do nothing while recording is disabled; onStartJob hands
 * the work to the recorder's flush and ends the job from its callback.
 */
package ru.solrilia.chargerutility.support;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/** Upload work scheduled by the OS when a network is available. */
public final class UsageUploadJob extends JobService {
    private static final int ID = 43_030;

    public static void schedule(Context context) {
        if (!UsageRecorder.enabled(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left alone, so repeated calls do not restart its 15 s delay.
        if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
        try {
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UsageUploadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).setMinimumLatency(15_000).setOverrideDeadline(60_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException e) {
            Log.w("ChargerSupport", "Android postponed scheduling; queued history remains on disk", e);
        }
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(ID);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        if (!UsageRecorder.enabled(this)) return false;
        UsageRecorder recorder = UsageRecorder.get(this);
        // Returning true keeps the job open until the callback runs; it asks for a retry with
        // backoff while the recorder still reports pending events.
        recorder.flush(() -> jobFinished(parameters, recorder.pending() > 0));
        return true;
    }

    /**
     * Asks the system to reschedule a stopped job only while recording is enabled.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return UsageRecorder.enabled(this); }
}
