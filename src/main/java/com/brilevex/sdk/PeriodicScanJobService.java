/*
 * A job scheduler entry point that runs a scan tagged with the PERIODIC reason through the SDK
 * singleton, then finishes the job without a retry on both success and error.
 */
package com.brilevex.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

@TargetApi(21)
public class PeriodicScanJobService extends JobService {
    /**
     * Called everytime this job runs
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        io.reactivex.Completable.create(emitter -> BrilevexSDK.getInstance(context).scanWithReason(WorkType.ScanReason.PERIODIC, emitter))
                .subscribe(() -> jobFinished(params, false), error -> jobFinished(params, false));

        // Are we running work on a different thread?
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false requests no reschedule if the system stops the job early.
        return false;
    }
}
