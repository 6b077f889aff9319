package com.brilevex.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import telsavan.log.AppLogger;

public class BrilevexBackupAgentHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
		super.onCreate();
		// Backs up the "sensorlyprefs" preferences under key "brilevexPrefs". Restores match data
		// by that key.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "sensorlyprefs");
		addHelper("brilevexPrefs", helper);
		new StringBuilder().append("../databases/").append("sensorlyprefs.db").toString();
		AppLogger.getInstance().write(this, "Created a BrilevexBackupAgent with helpers " + helper);
	}
}
