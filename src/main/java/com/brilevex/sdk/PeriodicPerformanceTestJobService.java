/*
 * A job scheduler entry point that runs one performance scenario through the SDK singleton and
 * finishes the job without requesting a retry, whether the scenario completes or fails.
 */
package com.brilevex.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

@TargetApi(21)
public class PeriodicPerformanceTestJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        io.reactivex.Completable.create(emitter -> BrilevexSDK.getInstance(getApplicationContext()).createScenario(true).start(emitter))
                .subscribe(() -> jobFinished(params, false), error -> jobFinished(params, false));
        // Are we running work on a different thread?
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks for no retry when the system stops the job early.
        return false;
    }
}
