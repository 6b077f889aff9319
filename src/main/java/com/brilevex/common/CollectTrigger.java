/*
 * Enumerates what started a data collection and, for each trigger, whether automatic scans and
 * performance tests may run. Each constant carries a label, a passive flag and two preference key
 * names, and overrides isScanAllowed and isPerfAllowed to read its matching switch from
 * ConfigurationDefaults. The three non-passive triggers have null keys and refuse both kinds of
 * work without consulting the defaults. The static helpers isPassive and describe accept a null
 * trigger, which isPassive treats as not passive and describe turns into null.
 */
package com.brilevex.common;

public enum CollectTrigger {
	/**
	 * The label need not match the constant name: BACKGROUND, MAP_AUTO_RESTART and GPS_SECOND_TRY
	 * carry MANUAL, MAP_2 and GPS_2, so valueOf on a label does not recover these constants.
	 */
	BACKGROUND("MANUAL", false, null, null) {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return false; }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return false; }
	},
	MAP("MAP", false, null, null) {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return false; }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return false; }
	},
	MAP_AUTO_RESTART("MAP_2", false, null, null) {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return false; }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return false; }
	},
	GPS("GPS", true, "allow_auto_scan_on_gps_fix", "allow_auto_perf_on_gps_fix") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnGpsFix(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnGpsFix(); }
	},
	/**
	 * Shares both preference keys and both checks with GPS, so the two constants always give the
	 * same answers.
	 */
	GPS_SECOND_TRY("GPS_2", true, "allow_auto_scan_on_gps_fix", "allow_auto_perf_on_gps_fix") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnGpsFix(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnGpsFix(); }
	},
	PLUGGEDIN("PLUGGEDIN", true, "allow_auto_scan_on_plugged_in", "allow_auto_perf_on_plugged_in") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnPowerConnected(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnPowerConnected(); }
	},
	/**
	 * The answers here come from isAllowedByDefault and isSecureUploadEnabled rather than from a
	 * per-trigger switch, as the other passive triggers use.
	 */
	EVENT("EVENT", true, "allow_auto_scan_on_tx_rep", "allow_auto_perf_on_tx_rep") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.isAllowedByDefault(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.isSecureUploadEnabled(); }
	},
	WAKE("WAKE", true, "allow_auto_scan_on_wake", "allow_auto_perf_on_wake") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnWake(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnWake(); }
	},
	DOCKED("DOCKED", true, "allow_auto_scan_on_car_dock", "allow_auto_perf_on_car_dock") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnDocking(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnDocking(); }
	},
	PUSH("PUSH", true, "allow_auto_scan_on_push", "allow_auto_perf_on_push") {
		public boolean isScanAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectIntensivePassiveAllowOnPush(); }
		public boolean isPerfAllowed(ConfigurationDefaults defaults) { return defaults.confKeyCollectPerformancePassiveAllowOnPush(); }
	}
	
	;
	
	public String label;
	private boolean passive;
	private String scanKey;
	private String perfKey;
	
	CollectTrigger(String label, boolean isPassive, String scanKey, String perfKey) {
		this.label = label;
		this.passive = isPassive;
		this.scanKey = scanKey;
		this.perfKey = perfKey;
	}
	
	/**
	 * Returns false for null, so callers need no null check before testing the flag.
	 */
	public static boolean isPassive(CollectTrigger trigger) {
		return trigger!=null && trigger.passive;
	}
	public static String describe(CollectTrigger trigger) {
		return trigger == null ? null : isPassive(trigger) ? "Passive" : "Active"; 
	}
	
	public abstract boolean isScanAllowed(ConfigurationDefaults defaults);
	public abstract boolean isPerfAllowed(ConfigurationDefaults defaults);

	/**
	 * True for six triggers: every passive one except DOCKED, which still has its own keys and
	 * checks.
	 */
	public boolean isAutoCapable() {
		return passive && this!=DOCKED;
	}

	public String getScanKey() {
		return scanKey;
	}
	public String getPerfKey() {
		return perfKey;
	}	
}
