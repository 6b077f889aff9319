package com.brilevex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import java.util.UUID;

/**
 * Turns a piece of work into a scan record: device, radio and network state, and the location
 * the scan was given.
 */
final class WorkType {

	/**
	 * Why a scan is made. The name is what scan records carry as their reason.
	 */
	enum ScanReason {
		APP_INITIATED(true), APP_INITIATED_NO_LOCATION(true), BACKGROUND_LOCATION(false),
		PERIODIC(false), RAN_CHANGE(false), MAP_TRIP(true), HANG_UP(false),
		DOWN_ACTIVE(true), DOWN_PASSIVE(false), UP_ACTIVE(true), UP_PASSIVE(false),
		PING_ACTIVE(true), PING_PASSIVE(false),
		BATTERY_LOW(false), BATTERY_OK(false), POWER_CONNECTED(false), POWER_DISCONNECTED(false);

		private final boolean userInitiated;

		ScanReason(boolean userInitiated) {
			this.userInitiated = userInitiated;
		}

		boolean isUserInitiated() {
			return userInitiated;
		}

		/**
		 * Scans made when a call has just ended, which may ask the user to rate the call.
		 */
		boolean isHangUp() {
			return this == HANG_UP;
		}
	}

	private final Context context;

	WorkType(Context context) {
		this.context = context;
	}

	io.reactivex.Single<ScanData> scan(final LocationWork work, final Location location, final Scanner scanner,
			final SdkConfig config) {
		return io.reactivex.Single.fromCallable(() -> {
			ScanData data = new ScanData();
			data.guid = UUID.randomUUID().toString();
			data.time = System.currentTimeMillis();
			data.reason = work.reason.name();
			data.sessionId = config.sessionId;
			data.configId = config.getSettings().getConfigId();

			ScanData.Device device = new ScanData.Device();
			device.brilevexDeviceId = config.getUserPrefs().getUniqueDeviceId();
			device.model = Build.MODEL;
			device.manufacturer = Build.MANUFACTURER;
			device.brand = Build.BRAND;
			device.androidVersion = Build.VERSION.RELEASE;
			device.sdkVersion = BuildConfig.VERSION_NAME;
			device.missingPhoneStatePermission = context.checkCallingOrSelfPermission(
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
			data.device = device;

			data.deviceInfo = scanner.collect();

			ScanData.LocationData locationData = new ScanData.LocationData();
			if (location != null && !DeviceStatusProvider.isEmpty(location)) {
				locationData.latitude = location.getLatitude();
				locationData.longitude = location.getLongitude();
				locationData.accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
			}
			data.location = locationData;

			data.batteryLevel = work.batteryLevel;
			data.lowBattery = work.lowBattery;
			data.performanceTest = work.performanceTestSummary;
			data.networkTypeUpdates = work.networkTypeUpdates;
			data.mapTripStatus = work.mapTripStatus;
			return data;
		});
	}
}
