package com.brilevex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A group of SDK settings kept in one shared preferences file: subclasses read their fields in
 * load() and write them back in save().
 */
abstract class PrefsStore {

	final transient SharedPreferences prefs;

	PrefsStore(Context context, String name) {
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	abstract void load();

	abstract void save();
}
