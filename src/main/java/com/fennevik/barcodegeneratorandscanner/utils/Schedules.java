/*
 * Schedules the background job run by JobSchService and reports the attempt to Firebase Analytics.
 * The job waits at least 15 seconds, must run within 2 minutes, and needs some network connection.
 * A Bundle holding the country, SDK level, app version code and outcome is logged as the
 * "scheduleJob" event.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.fennevik.barcodegeneratorandscanner.BuildConfig;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.services.JobSchService;

public class Schedules {
    private static String TAG = "Schedules.java";



    public static void scheduleJob(Context context)
    {
        ComponentName serviceName = new ComponentName(context,
                JobSchService.class);

        Bundle params = new Bundle();
        params.putString("COUNTRY", Others.getUserCountry(App.getInstance()));
        params.putInt("SDK", Build.VERSION.SDK_INT);
        params.putInt("VersionCode", BuildConfig.VERSION_CODE);

        // Job ID 0 is fixed, so each call replaces any pending job with that ID instead of
        // queueing another.
        JobInfo.Builder builder = new JobInfo.Builder(
                0,serviceName);
                // 15000 ms is the 15 s minimum delay, and 120000 ms is the 2 min deadline after
                // which the job runs even if the network constraint is not met.
                builder.setMinimumLatency(15000);
                builder.setOverrideDeadline(120000);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            params.putBoolean("schedule", true);
            jobScheduler.schedule(builder.build());
        }else
        {
            // When no JobScheduler is available, the device name is added to the bundle and a
            // usage event is sent so the failure can be traced.
            params.putString("DEVICE", Others.getDevice());
            params.putBoolean("schedule", false);
            Events.itemUsage("scheduleJob","Status","jobScheduler not set set");
        }
        App.getInstance().getmFirebaseAnalytics().logEvent("scheduleJob", params);
    }
}
