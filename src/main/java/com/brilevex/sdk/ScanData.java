package com.brilevex.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One scan record as it is stored and uploaded.
 */
final class ScanData {

	@SerializedName("scanGuid")
	String guid;
	@SerializedName("scanTime")
	long time;
	@SerializedName("scanReason")
	String reason;
	@SerializedName("sessionId")
	String sessionId;
	@SerializedName("configId")
	String configId;
	@SerializedName("phoneState")
	Device device;
	@SerializedName("deviceInfo")
	DeviceInfo deviceInfo;
	@SerializedName("location")
	LocationData location;
	@SerializedName("batteryLevel")
	Integer batteryLevel;
	@SerializedName("lowBattery")
	boolean lowBattery;
	@SerializedName("performanceTest")
	PerformanceTestSummary performanceTest;
	@SerializedName("networkTypeUpdates")
	List<NetworkMonitor.NetworkTypeUpdate> networkTypeUpdates;
	transient MapTripStatus mapTripStatus;

	static final class Device {
		@SerializedName("deviceId")
		String brilevexDeviceId;
		String model;
		String manufacturer;
		String brand;
		String androidVersion;
		String sdkVersion;
		boolean missingPhoneStatePermission;
	}

	static final class DeviceInfo {
		boolean airplaneMode;
		CellInfo cellInfo;
		List<NetworkInfoEntry> networks;
		List<WifiNetwork> wifiNetworks;

		CellInfo getCellInfo() {
			return cellInfo;
		}
	}

	static final class LocationData {
		Float accuracy;
		Double latitude;
		Double longitude;
	}
}
