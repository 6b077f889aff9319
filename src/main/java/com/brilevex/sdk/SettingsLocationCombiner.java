package com.brilevex.sdk;

import android.location.Location;
import android.util.Pair;

/**
 * Pairs the configuration with the location a scan was given.
 */
final class SettingsLocationCombiner implements io.reactivex.functions.BiFunction<SdkConfig, Location, Pair> {

	static SettingsLocationCombiner create() {
		return new SettingsLocationCombiner();
	}

	@Override
	public Pair apply(SdkConfig config, Location location) throws Exception {
		return BrilevexSDK.combine(config, location);
	}
}
