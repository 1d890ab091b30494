/*
 * Keeps one periodic job under JOB_ID in step with the widget settings: scheduleWidgetJob rebuilds
 * or cancels it, and each run refreshes widget data in the background until WidgetSyncer's
 * completion callback ends the job.
 */
package com.evdavan.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import unnamed.WidgetSyncer;

/** The periodic refresh of the data widgets, per the refresh and Wi-Fi settings. */
public final class WidgetJob extends JobService {
    public static final int JOB_ID = 7301;

    /** Every WidgetPrefs.getRefreshMinutes() minutes; 0 cancels the job. */
    public static void scheduleWidgetJob(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        int minutes = WidgetPrefs.getRefreshMinutes(context);
        if (minutes == 0) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // schedule replaces the job already under JOB_ID, so calling this again applies new
        // settings; 30 minutes gives 1,800,000 ms, computed in long.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, WidgetJob.class))
                .setPeriodic(minutes * 60_000L)
                .setRequiredNetworkType(WidgetPrefs.isWifiOnly(context)
                        ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        WidgetSyncer.refreshAsync(this, () -> jobFinished(params, false));
        // true keeps the job running after this returns, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule a run that was stopped early.
        return true;
    }
}
