/*
 * Contract for environment trackers. start and stop take the invoking object. addToIntent copies
 * current readings into an intent, and the activity methods report recognition results where
 * supported.
 */
package com.brilevex.coverage.scan;

import android.content.Intent;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepName;

@Keep
@KeepName
@KeepClassMembers
@KeepClassMemberNames
public interface IEnvironmentTracker {
    public Long getLastActivityTS();

    public boolean providesActivityRecognition();

    public void start(Object invoker);

    public void stop(Object invoker);

    public String getLastActivityRecognizedString();

    public void addToIntent(Intent intent);

}
