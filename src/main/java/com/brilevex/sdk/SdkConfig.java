package com.brilevex.sdk;

/**
 * One snapshot of the SDK configuration: the fetched settings, the server endpoints, the user's
 * preferences and the session the snapshot belongs to.
 */
final class SdkConfig {

	private final Settings settings;
	private final ServerSettings serverSettings;
	private final transient UserPrefs userPrefs;
	final String sessionId;

	SdkConfig(Settings settings, ServerSettings serverSettings, UserPrefs userPrefs, String sessionId) {
		this.settings = settings;
		this.serverSettings = serverSettings;
		this.userPrefs = userPrefs;
		this.sessionId = sessionId;
	}

	Settings getSettings() {
		return settings;
	}

	ServerSettings getServerSettings() {
		return serverSettings;
	}

	UserPrefs getUserPrefs() {
		return userPrefs;
	}
}
