package com.brilevex.coverage.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Keeps the latest activity-recognition result in public fields for others to read. Intents
 * without a result are ignored, and any exception is swallowed, leaving the previous values in
 * place.
 */
public class EnvironmentTrackerActivityBroadcastReceiver extends BroadcastReceiver
{
    public List<DetectedActivity> activities;
    public DetectedActivity mostProbableActivity;
    public String activitySummary;
    public long timestamp;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if (ActivityRecognitionResult.hasResult(intent)) {
                final ActivityRecognitionResult activityRecognitionResult = ActivityRecognitionResult.extractResult(intent);
                final StringBuilder sb = new StringBuilder();
                this.mostProbableActivity = activityRecognitionResult.getMostProbableActivity();
                for (final DetectedActivity detectedActivity : this.activities = activityRecognitionResult.getProbableActivities()) {
                    // Each probable activity adds two numbers and a trailing '|', e.g. "1,2|3,4|".
                    sb.append(String.format("%d,%d|", detectedActivity.getType(), detectedActivity.getConfidence()));
                }
                this.activitySummary = sb.toString();
                this.timestamp = activityRecognitionResult.getTime();
            }
        }
        catch (Throwable t) {}
    }
}
