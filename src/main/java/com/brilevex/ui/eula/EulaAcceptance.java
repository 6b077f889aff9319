/*
 * Stores and reads license acceptance as a boolean in the app's shared preferences, under a key
 * that ends with the app's default count.
 */
package com.brilevex.ui.eula;

import android.content.SharedPreferences;

import com.brilevex.ViewerApplication;

public class EulaAcceptance {
	
	public static boolean isAccepted(ViewerApplication app){
		String prefName = buildPreferenceName(app.getDefaultCount());
		return app.getSharedPrefs().getBoolean(prefName, false);
	}
	
	public static void accept(ViewerApplication app){
		saveAcceptance(app.getSharedPrefs(), app.getDefaultCount());
	}

	/**
	 * With count 3 the key is "eula.accepted3", so a different count reads as not yet accepted.
	 */
	private static String buildPreferenceName(int count){
		return "eula.accepted"+count;
	}
	
	private static void saveAcceptance(SharedPreferences prefs, int count) {
		prefs.edit().putBoolean(buildPreferenceName(count), true).commit();
	}
}
