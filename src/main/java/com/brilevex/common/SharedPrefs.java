package com.brilevex.common;

import android.content.SharedPreferences;

import com.brilevex.common.CommonCONST.AppEnvironment;

/**
 * The application preferences of an application with Google Analytics: the user's own settings
 * are also reported to its tracker.
 */
public class SharedPrefs extends PrefsWrapper {

	public SharedPrefs(SharedPreferences store, AppEnvironment environment, BrilevexApplicationWithGoogleAnalytics app) {
		super(store, environment, app);
	}
}
