/*
 * Base activity that stores the ViewerApplication and the app's version name in onCreate. onStart
 * and onStop report this activity's visibility to the application, and start or stop HockeyApp
 * usage tracking only when a HockeyApp id is configured.
 */
package com.brilevex.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.ViewerApplication;

import net.hockeyapp.android.Tracking;

public class BaseSherlockFragmentActivity extends AppCompatActivity {
	public ViewerApplication app;
	protected  String versionName;

	@Override
	protected void onStart() {
		if (app.getHockeyAppId()!=null) {
			Tracking.startUsage(this);
		}
		try {
			super.onStart();
			app.uiIsRunning(this);
		} catch (IllegalStateException e) {
			// An IllegalStateException from starting or from uiIsRunning ends the whole process
			// instead of leaving a half-started screen.
			System.exit(1);
		}
	};

	@Override
	protected void onStop() {
		// The application is told first, before tracking stops and before the superclass stop.
		app.uiIsNoLongerRunning(this);
		if (app.getHockeyAppId()!=null) {
			Tracking.stopUsage(this);
		}
		super.onStop();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ViewerApplication) getApplication();
		// get application version
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version becomes a marker string holding the
            // exception message instead of null.
            versionName = "ERROR_GETTING_VERSION-" + e.getMessage();
        }
	}

}
