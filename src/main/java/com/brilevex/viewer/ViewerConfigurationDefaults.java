/*
 * Replaces the base defaults with fixed values for this build: flags for when intensive and
 * passive collection may run, battery-level and drainage thresholds, send rules and the wake
 * period. WakeManager reads these only as fallbacks when the matching shared preference has never
 * been written, so a stored user or server value always wins. Because confKeyCollectAnyAllowed is
 * false, a fresh install with no "allow_scans" preference makes WakeManager treat collection as
 * disabled and decline to schedule wakes.
 */
package com.brilevex.viewer;

import com.brilevex.common.ConfigurationDefaults;
import com.brilevex.common.BrilevexApplication;

public class ViewerConfigurationDefaults extends ConfigurationDefaults {
	public ViewerConfigurationDefaults(BrilevexApplication brilevexApplication) {
		super(brilevexApplication);
	}

	@Override
	public boolean confKeyAggressiveMemoryFlush() {
		return true;
	}

	@Override
	public boolean confKeyCollectIntensivePassiveAllowOnWake() {
		// Fallback for "allow_auto_scan_on_wake", the third of the three gates in
		// WakeManager.isScanAllowedOnWake.
		return true;
	}

	@Override
	public boolean confKeyCollectIntensivePassiveAllowOnGpsFix() {
		return true;
	}

	@Override
	public boolean confKeyCollectIntensivePassiveAllowOnDocking() {
		return true;
	}

	@Override
	public boolean confKeyCollectIntensivePassiveAllowOnPowerConnected() {
		return true;
	}

	@Override
	public boolean confKeySendAttemptOnWakes() {
		return true;
	}

	@Override
	public int confKeyCollectAnyMinimumBatteryLevel() {
		return 20;
	}

	@Override
	public boolean confKeyCollectIntensiveAllowTurnOnWifi() {
		return false;
	}

	@Override
	public boolean confKeyCollectIntensivePassiveAllowed() {
		// Fallback for "allow_auto_scan"; while it is false, isScanAllowedOnWake fails at its
		// second gate unless that preference is stored as true.
		return false;
	}

	@Override
	public boolean confKeyCollectAnyAllowed() {
		// Fallback for "allow_scans", the first gate in every WakeManager permission check, so
		// while it is false no wake is scheduled until that preference is set to true.
		return false;
	}

	@Override
	public int confKeyCollectAllMaxBackgroundBatteryDrainage() {
		return 15;
	}

	@Override
	public int confKeyCollectEventsMaxBatteryDrainage() {
		return 10;
	}

	@Override
	public int confKeyCollectPassiveMaxBatteryDrainage() {
		return 5;
	}

	@Override
	public boolean confKeySendFordbiddenOnBattery() {
		return false;
	}

	@Override
	public boolean confKeySendAllowOnlyOnWifi() {
		return false;
	}

	@Override
	public int confKeyCollectAllWakePeriod() {
		// Read in minutes by WakeManager: 15 becomes 900 seconds between wakes, and
		// shouldDelayWake halves it to 7, giving a daily cap of 1440 / 7 = 205 wakes.
		return 15;
	}

	@Override
	public boolean confKeyPerformanceSynchronizeDevices() {
		return false;
	}

	@Override
	public boolean confKeyCollectIntensiveAllowCollectMobile() {
		return true;
	}

	@Override
	public boolean confKeyCollectIntensiveAllowCollectWifi() {
		return true;
	}

	@Override
	public boolean confKeyOptionEnabled() {
		return true;
	}

	@Override
	public boolean confKeyAppInfosAllowed() {
		return false;
	}

	@Override
	public boolean confKeySettingEnabled() {
		return true;
	}

	@Override
	public boolean isEnabledFor(BrilevexApplication application) {
		// Returns true for any application; the argument is not consulted.
		return true;
	}

	@Override
	public boolean confKeyFlagEnabled() {
		return true;
	}

}
