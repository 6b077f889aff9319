package com.brilevex.common;

import android.content.Intent;

/**
 * Numbers the requests a service sends to itself: each registered intent gets the next number
 * under "st_rI" plus a tag, counted across restarts in the shared preferences.
 */
public class IntentRegistry {

	private static IntentRegistry instance;

	public static synchronized IntentRegistry getInstance() {
		if (instance == null) {
			instance = new IntentRegistry();
		}
		return instance;
	}

	public synchronized long register(BrilevexApplication app, Intent intent, String tag) {
		String key = "st_rI" + tag;
		long id = app.getSharedPrefs().getLong(key, 0L) + 1;
		app.getSharedPrefs().edit().putLong(key, id).apply();
		intent.putExtra(key, id);
		return id;
	}
}
