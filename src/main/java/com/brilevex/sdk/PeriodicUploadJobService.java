/*
 * A job scheduler entry point that uploads through the SDK singleton. Success finishes the job
 * normally, while an error passes true to jobFinished so that the scheduler retries it.
 */
package com.brilevex.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

@TargetApi(21)
public class PeriodicUploadJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        io.reactivex.Completable.create(emitter -> BrilevexSDK.getInstance(getApplicationContext()).upload(emitter))
                .subscribe(() -> jobFinished(params, false), error -> jobFinished(params, true));
        // Are we running work on a different thread?
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
