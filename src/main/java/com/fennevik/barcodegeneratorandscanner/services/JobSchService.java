package com.fennevik.barcodegeneratorandscanner.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.Schedules;

public class JobSchService extends JobService {

    private String TAG = "JobSchService.java";

    // Called when the system has determined that you should start your job
    @Override
    public boolean onStartJob(JobParameters p) {
        // Each run schedules the next one, so the job keeps itself going.
        Log.e(TAG, "Reschedule job");
        Schedules.scheduleJob(getApplicationContext());
        // The work is done by now, so false tells the system the job has finished.
        return false;
    }

    // Called when the system has determined that you must stop your job even before you've had a chance to call jobFinished().
    @Override
    public boolean onStopJob(JobParameters p) {
        // return TRUE if you
        // want the job to be rescheduled.

        Events.itemUsage("Schedule job", "onStopJob", p.toString());
        return true;
    }
}
