package com.brilevex.sdk;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared HTTP client for the SDK, with a slower variant for uploads.
 */
final class HttpClientProvider {

	private static HttpClientProvider instance;

	private final OkHttpClient client;
	private final OkHttpClient uploadClient;

	private HttpClientProvider() {
		client = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
		uploadClient = client.newBuilder()
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
	}

	static synchronized HttpClientProvider getInstance() {
		if (instance == null) {
			instance = new HttpClientProvider();
		}
		return instance;
	}

	OkHttpClient getClient(boolean forUpload) {
		return forUpload ? uploadClient : client;
	}
}
