package com.brilevex.util;

import android.content.pm.PackageManager;

import com.brilevex.common.BrilevexApplication;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the HTTP clients of the request tasks and the message sender: 30 s connect and read
 * timeouts, and with an application, a user agent naming the app and its version.
 */
public class HttpClientFactory {

	private static final int TIMEOUT_MS = 30000;

	private static HttpParams params() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		return params;
	}

	public static HttpClient create() {
		return client(params());
	}

	/**
	 * HTTPS goes through the platform's SSLSocketFactory, registered in the Scheme form it implements
	 * (the legacy SocketFactory one).
	 */
	private static HttpClient client(HttpParams params) {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new SingleClientConnManager(params, schemes), params);
	}

	public static HttpClient create(BrilevexApplication application) {
		String version = "";
		try {
			version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		HttpParams params = params();
		HttpProtocolParams.setUserAgent(params, application.getPackageName() + "/" + version);
		return client(params);
	}
}
