package com.brilevex.util;

import android.content.pm.PackageManager;

import com.brilevex.common.BrilevexApplication;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds the HTTP clients of the request tasks and the message sender: 30 s connect and read
 * timeouts, and with an application, a user agent naming the app and its version.
 */
public class HttpClientFactory {

	private static final int TIMEOUT_MS = 30000;

	private static HttpClientBuilder builder() {
		return HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
	}

	public static HttpClient create() {
		return builder().build();
	}

	public static HttpClient create(BrilevexApplication application) {
		String version = "";
		try {
			version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return builder().setUserAgent(application.getPackageName() + "/" + version).build();
	}
}
