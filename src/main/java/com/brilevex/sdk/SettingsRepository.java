package com.brilevex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the SDK configuration from the configured config URL, keeps the last answer, and hands
 * out snapshots of it. Without a config URL the kept (or default) settings are used.
 */
final class SettingsRepository {

	private static final long MAX_AGE_MS = 60 * 60 * 1000;

	private final Settings settings;
	private final ServerSettings serverSettings;
	private final UserPrefs userPrefs;
	private final boolean debuggable;
	private final String sessionId = UUID.randomUUID().toString();

	private SettingsRepository(Context context, boolean debuggable) {
		this.settings = new Settings(context);
		this.serverSettings = new ServerSettings(context);
		this.userPrefs = new UserPrefs(context, context.getPackageName() + ".brilevexUser", null);
		this.debuggable = debuggable;
		// The app's client key comes from its resources; the placeholder there keeps the SDK off
		// until the app enables it.
		if (userPrefs.getClientKey().isEmpty()) {
			userPrefs.setClientKey(context.getString(R.string.brilevex_client_key));
			userPrefs.save();
		}
	}

	static SettingsRepository create(Context context, boolean debuggable) {
		return new SettingsRepository(context, debuggable);
	}

	UserPrefs getUserPrefs() {
		return userPrefs;
	}

	Settings getSettings() {
		return settings;
	}

	/**
	 * A config id (the network tag) asks the server for that config. The server is asked when
	 * forced, when no config was retrieved yet, or when the kept one is older than an hour.
	 */
	io.reactivex.Single<SdkConfig> fetchConfig(final String networkTag, final boolean force) {
		return io.reactivex.Single.fromCallable(() -> {
			synchronized (SettingsRepository.this) {
				if (networkTag != null) {
					settings.setConfigId(networkTag);
				}
				boolean stale = System.currentTimeMillis() - settings.getLastFetched() > MAX_AGE_MS;
				if (!TextUtils.isEmpty(settings.getConfigUrl())
						&& (force || stale || !userPrefs.hasRetrievedInitialConfig())) {
					try {
						download();
					} catch (IOException | RuntimeException e) {
						// A config kept from before is good enough when the server can't be reached.
						if (!userPrefs.hasRetrievedInitialConfig()) {
							throw e;
						}
					}
				}
				return new SdkConfig(settings, serverSettings, userPrefs, sessionId);
			}
		});
	}

	private void download() throws IOException {
		HttpUrl.Builder url = HttpUrl.get(settings.getConfigUrl()).newBuilder()
				.addQueryParameter("clientKey", userPrefs.getClientKey())
				.addQueryParameter("deviceId", userPrefs.getUniqueDeviceId())
				.addQueryParameter("sdkVersion", BuildConfig.VERSION_NAME)
				.addQueryParameter("debug", String.valueOf(debuggable));
		if (!TextUtils.isEmpty(settings.getConfigId())) {
			url.addQueryParameter("configID", settings.getConfigId());
		}
		Request request = new Request.Builder().url(url.build()).build();
		try (Response response = HttpClientProvider.getInstance().getClient(false).newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Config request failed with status " + response.code());
			}
			JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
			settings.apply(json);
			serverSettings.apply(json);
			settings.save();
			serverSettings.save();
			userPrefs.setRetrievedInitialConfig();
			userPrefs.save();
		}
	}
}
