// Plain stand-in for com.google.android.gms.analytics.Tracker (Play services Analytics), written
// because play-services-analytics is not served. Hits are dropped.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> params = new HashMap<String, String>();

	Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		params.put(key, value);
	}

	public String get(String key) {
		return params.get(key);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
	}
}
