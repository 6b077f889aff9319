package com.brilevex.sdk;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * The server endpoints and switches a config answer names.
 */
final class ServerSettings extends PrefsStore {

	private String networkApiUrl;
	private String tileApiUrl;
	private String scanUploadUrl;
	private String reportUploadUrl;
	private String reportApiKey;
	private String uploadConfigId;
	private int dataVersion;
	private boolean fgServiceEnabled;

	ServerSettings(Context context) {
		super(context, Settings.PREFS_NAME);
		load();
	}

	@Override
	void load() {
		networkApiUrl = prefs.getString("networkApiUrl", "");
		tileApiUrl = prefs.getString("tileApiUrl", "");
		scanUploadUrl = prefs.getString("scanUploadUrl", "");
		reportUploadUrl = prefs.getString("reportUploadUrl", "");
		reportApiKey = prefs.getString("reportApiKey", "");
		uploadConfigId = prefs.getString("uploadConfigId", "");
		dataVersion = prefs.getInt("dataVersion", 0);
		fgServiceEnabled = prefs.getBoolean("fgServiceEnabled", false);
	}

	@Override
	void save() {
		prefs.edit()
				.putString("networkApiUrl", networkApiUrl)
				.putString("tileApiUrl", tileApiUrl)
				.putString("scanUploadUrl", scanUploadUrl)
				.putString("reportUploadUrl", reportUploadUrl)
				.putString("reportApiKey", reportApiKey)
				.putString("uploadConfigId", uploadConfigId)
				.putInt("dataVersion", dataVersion)
				.putBoolean("fgServiceEnabled", fgServiceEnabled)
				.apply();
	}

	void apply(JsonObject json) {
		networkApiUrl = Settings.string(json, "networkApiUrl", networkApiUrl);
		tileApiUrl = Settings.string(json, "tileApiUrl", tileApiUrl);
		scanUploadUrl = Settings.string(json, "scanUploadUrl", scanUploadUrl);
		reportUploadUrl = Settings.string(json, "reportUploadUrl", reportUploadUrl);
		reportApiKey = Settings.string(json, "reportApiKey", reportApiKey);
		uploadConfigId = Settings.string(json, "uploadConfigId", uploadConfigId);
		dataVersion = Settings.integer(json, "dataVersion", dataVersion);
		fgServiceEnabled = json.has("fgServiceEnabled") && !json.get("fgServiceEnabled").isJsonNull() ? json.get("fgServiceEnabled").getAsBoolean() : fgServiceEnabled;
	}

	String getNetworkApiUrl() {
		return networkApiUrl;
	}

	String getTileApiUrl() {
		return tileApiUrl;
	}

	String getScanUploadUrl() {
		return scanUploadUrl;
	}

	String getReportUploadUrl() {
		return reportUploadUrl;
	}

	String getReportApiKey() {
		return reportApiKey;
	}

	String getUploadConfigId() {
		return uploadConfigId;
	}

	int getDataVersion() {
		return dataVersion;
	}

	boolean isFgServiceEnabled() {
		return fgServiceEnabled;
	}
}
