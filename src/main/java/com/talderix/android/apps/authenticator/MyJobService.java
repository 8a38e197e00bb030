/*
 * Scheduled job whose start only logs a message and reports the work finished.
 */
package com.talderix.android.apps.authenticator;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        // False tells the dispatcher no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False asks that the stopped job not be retried.
        return false;
    }
}
