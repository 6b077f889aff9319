/*
 * Supplies the inherited application class with this build's fixed identifiers, an analytics id
 * chosen from the version string, a default count and a configuration-defaults object that is
 * built once on first use. It also hooks the Facebook SDK's app-event logging onto the inherited
 * onStart and onStop callbacks.
 */
package com.brilevex.viewer;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.brilevex.ViewerApplication;
import com.brilevex.common.ConfigurationDefaults;

public class PublicApplication extends ViewerApplication {
	/**
	 * Volatile so that a thread skipping the lock in getConfigurationDefaults sees a fully
	 * constructed object, not a partly written reference.
	 */
	private volatile ConfigurationDefaults configurationDefaults;

	@Override
	public String getCustomTag() {
		return "APP_ID_PLACEHOLDER";
	}

	@Override
	public String getFrom() {
		return "SViewer";
	}

	@Override
	public String getKey() {
		return "SECRET_KEY_PLACEHOLDER";
	}

	@Override
	public String getGoogleAnalyticsId() {
		// String.matches must match the whole string, so this branch is taken only when the
		// inherited version value ends in "ga".
		if (version.matches(".*ga")) {
			return "UA-XXXXXXXX-6";
		}
		else {
			return "UA-XXXXXXXX-5";
		}
	}

	@Override
	public int getDefaultCount() {
		return 12;
	}

	@Override
	public ConfigurationDefaults getConfigurationDefaults() {
		// Double-checked locking: the unlocked test keeps later calls cheap, and the second test
		// under the lock stops two racing first callers from each building an instance.
		if (configurationDefaults == null) {
			synchronized (this) {
				if (configurationDefaults == null) {
					configurationDefaults = new ViewerConfigurationDefaults(this);
				}
			}
		}
		return configurationDefaults;
	}

	@Override
	protected void onStop() {
		AppEventsLogger.deactivateApp(this);
		super.onStop();
	}

	@Override
	protected void onStart(Activity activity) {
		// The SDK is initialised before activateApp because the logger depends on it; the
		// superclass runs first.
		super.onStart(activity);
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
	}
}
