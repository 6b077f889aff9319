package com.brilevex.sdk;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * The SDK settings the config server hands out, kept with the address they come from. They share
 * the remote preferences file with ServerSettings (the crash handler reads "configID" there).
 */
final class Settings extends PrefsStore {

	static final String PREFS_NAME = "com.brilevex.sdk.brilevexRemote";

	private String configUrl;
	private String configId;
	private String errorUploadUrl;
	private int scanIntervalMinutes;
	private int uploadIntervalMinutes;
	private int performanceTestIntervalMinutes;
	private long dataLimitBytes;
	private int downloadSizeMb;
	private int uploadSizeMb;
	private String testOrder;
	private String downloadUrl;
	private String uploadUrl;
	private String pingHost;
	private int pingCount;
	private int testMaxTimeMs;
	private int mapTripIntervalSeconds;
	private long lastFetched;

	Settings(Context context) {
		super(context, PREFS_NAME);
		load();
	}

	@Override
	void load() {
		configUrl = prefs.getString("configUrl", "");
		configId = prefs.getString("configID", "");
		errorUploadUrl = prefs.getString("errorUploadUrl", "");
		scanIntervalMinutes = prefs.getInt("scanIntervalMinutes", 60);
		uploadIntervalMinutes = prefs.getInt("uploadIntervalMinutes", 360);
		performanceTestIntervalMinutes = prefs.getInt("performanceTestIntervalMinutes", 0);
		dataLimitBytes = prefs.getLong("dataLimitBytes", 20L << 20);
		downloadSizeMb = prefs.getInt("downloadSizeMb", 10);
		uploadSizeMb = prefs.getInt("uploadSizeMb", 5);
		testOrder = prefs.getString("testOrder", "P,D,U");
		downloadUrl = prefs.getString("downloadUrl", "");
		uploadUrl = prefs.getString("uploadUrl", "");
		pingHost = prefs.getString("pingHost", "");
		pingCount = prefs.getInt("pingCount", 10);
		testMaxTimeMs = prefs.getInt("testMaxTimeMs", 15000);
		mapTripIntervalSeconds = prefs.getInt("mapTripIntervalSeconds", 5);
		lastFetched = prefs.getLong("lastFetched", 0);
	}

	@Override
	void save() {
		prefs.edit()
				.putString("configUrl", configUrl)
				.putString("configID", configId)
				.putString("errorUploadUrl", errorUploadUrl)
				.putInt("scanIntervalMinutes", scanIntervalMinutes)
				.putInt("uploadIntervalMinutes", uploadIntervalMinutes)
				.putInt("performanceTestIntervalMinutes", performanceTestIntervalMinutes)
				.putLong("dataLimitBytes", dataLimitBytes)
				.putInt("downloadSizeMb", downloadSizeMb)
				.putInt("uploadSizeMb", uploadSizeMb)
				.putString("testOrder", testOrder)
				.putString("downloadUrl", downloadUrl)
				.putString("uploadUrl", uploadUrl)
				.putString("pingHost", pingHost)
				.putInt("pingCount", pingCount)
				.putInt("testMaxTimeMs", testMaxTimeMs)
				.putInt("mapTripIntervalSeconds", mapTripIntervalSeconds)
				.putLong("lastFetched", lastFetched)
				.apply();
	}

	/**
	 * Takes the values present in a config answer; absent ones keep their current value.
	 */
	void apply(JsonObject json) {
		configId = string(json, "configID", configId);
		errorUploadUrl = string(json, "errorUploadUrl", errorUploadUrl);
		scanIntervalMinutes = integer(json, "scanIntervalMinutes", scanIntervalMinutes);
		uploadIntervalMinutes = integer(json, "uploadIntervalMinutes", uploadIntervalMinutes);
		performanceTestIntervalMinutes = integer(json, "performanceTestIntervalMinutes", performanceTestIntervalMinutes);
		dataLimitBytes = json.has("dataLimitBytes") && !json.get("dataLimitBytes").isJsonNull() ? json.get("dataLimitBytes").getAsLong() : dataLimitBytes;
		downloadSizeMb = integer(json, "downloadSizeMb", downloadSizeMb);
		uploadSizeMb = integer(json, "uploadSizeMb", uploadSizeMb);
		testOrder = string(json, "testOrder", testOrder);
		downloadUrl = string(json, "downloadUrl", downloadUrl);
		uploadUrl = string(json, "uploadUrl", uploadUrl);
		pingHost = string(json, "pingHost", pingHost);
		pingCount = integer(json, "pingCount", pingCount);
		testMaxTimeMs = integer(json, "testMaxTimeMs", testMaxTimeMs);
		mapTripIntervalSeconds = integer(json, "mapTripIntervalSeconds", mapTripIntervalSeconds);
		lastFetched = System.currentTimeMillis();
	}

	static String string(JsonObject json, String key, String current) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : current;
	}

	static int integer(JsonObject json, String key, int current) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : current;
	}

	String getConfigUrl() {
		return configUrl;
	}

	void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}

	String getConfigId() {
		return configId;
	}

	void setConfigId(String configId) {
		this.configId = configId;
	}

	long getLastFetched() {
		return lastFetched;
	}

	int getScanIntervalMinutes() {
		return scanIntervalMinutes;
	}

	int getUploadIntervalMinutes() {
		return uploadIntervalMinutes;
	}

	int getPerformanceTestIntervalMinutes() {
		return performanceTestIntervalMinutes;
	}

	long getDataLimitBytes() {
		return dataLimitBytes;
	}

	int getDownloadSizeMb() {
		return downloadSizeMb;
	}

	int getUploadSizeMb() {
		return uploadSizeMb;
	}

	String getTestOrder() {
		return testOrder;
	}

	String getDownloadUrl() {
		return downloadUrl;
	}

	String getUploadUrl() {
		return uploadUrl;
	}

	String getPingHost() {
		return pingHost;
	}

	int getPingCount() {
		return pingCount;
	}

	int getTestMaxTimeMs() {
		return testMaxTimeMs;
	}

	int getMapTripIntervalSeconds() {
		return mapTripIntervalSeconds;
	}
}
