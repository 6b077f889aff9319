/*
 * Enumerates the reasons a run can stop. Each reason carries a flag that says whether it counts as
 * a user stop.
 */
package com.brilevex.common;

import proguard.annotation.Keep;

@Keep
public enum STOP_REASON {
	/**
	 * APP_EXIT is declared first, so its ordinal is 0. Adding or reordering constants shifts the
	 * ordinals of those after it, which matters to any code that stores ordinal() rather than
	 * name().
	 */
	APP_EXIT(true), BUG_UNSET(false), AIRPLANE_MODE(false), ALREADY_RUNNING(false),
		DISABLED(false), SCANS_FORBIDDEN(false), NO_PROV(false), STOP_ALL(true), MANUAL(true), SO_WARN_MANUAL(false), 
		WHAT_IS_MANUAL(true), UNDOCKED(false), UNPLUGGED(false),
		SINGLE_CYCLE(false), NOTHING_TO_SCAN(false), NOTHING_TO_SCAN_WIFI_ONLY(false),
		TOO_MANY_PENDING_MESSAGES(false),
		
		BATT_TOO_LOW(false),NO_PASSIVE_SCANS(false),NO_PASSIVE_SCANS_TYPE(false),
		BATT_NOT_OK(false),MAX_BATT_DISCH(false),MAX_BATT_DISCH_COMBINED(false),
		MAX_PASSIVE_SCANS_PER_DAY(false), MAX_PASSIVE_PERFS_PER_DAY(false),
		MAX_PERCENT_WITH_SCREEN_OFF_PER_DAY(false),

		IGNORED_NETWORK(false), NOT_LONG_AGO_ENOUGH(false), SCAN_SERVICE_DESTROY(false),
		
		NO_MOVE(false), NO_MOVE_NAN(false), MOVE_CHECK_FAILED(false),
		
		CANT_LOC_GPS(false), LOCATION_TIMEOUT_NETWORK(false), 
			LOCATION_TIMEOUT_GPS(false), CANT_LOC_NETWORK(false), 
			LOC_NETWORK_DISABLED(false), LOC_GPS_DISABLED(false),
			
		NOT_ENOUGH_MOVE(false),
			
		MOVE_CHECK_BAD_LOCATION(false),
		
		CRASH(false),
		
		RESYNC(false),
		SCREEN_OFF_TOO_LONG(false),
		CALL_ACTIVE(false),
		
		OOB_KO_DEVICE_ID(false),
		OOB_KO_IMEI(false),
		OOB_KO_IMSI(false),
		OOB_KO_MSISDN(false),
		OOB_KO_CAMPAIGN_ID(false),
		OOB_KO_BATTERY_PLUGGED_STATE(false),
		OOB_KO_BRILEVEX_SDK_VERSION(false),
		OOB_KO_SCREEN_ONOFF(false),
		OOB_KO_DEVICE_MODEL(false),
		OOB_KO_WIFI_SSID(false),
		OOB_KO_WIFI_BSSID(false),
		// Cell Id related fields
		OOB_KO_DEVICE_TAC(false),
		OOB_KO_LAC(false),
		OOB_KO_CID(false),
		OOB_KO_LTE_CI(false),
		OOB_KO_LTE_PCI(false),
		OOB_KO_LTE_TAC(false),
		
		OOB_KO_MCCMNC(false),
		OOB_KO_ROAMING(false),
		OOB_KO_RADIO(false),
		OOB_KO_NETWORK_TYPE(false),
		OOB_KO_NETWORK_SUBTYPE(false),
		OOB_KO_LOCATION(false),
		OOB_MISSING_BUCKET_DURATION(false),
		OOB_EXCEPTION(false),
		OOB_NO_SCENARIO(false),
		OOB_CANNOT_PARSE_SCENARIO(false),
		OOB_KO_TIME(false),
		OOB_KO_TIME_TO_LIVE(false),
		OOB_KO_NO_TIME_TO_LIVE(false),
		OOB_KO_NETWORK_CONNECTION(false),
		OOB_KO_ORIGIN(false),
		OOB_KO_BASESTATION_ID(false),
		OOB_KO_NETWORK_ID(false),
		OOB_KO_SYSTEM_ID(false),
		REMEMBERED_BSSID(false),
		GEOFENCE(false); 
	
	/**
	 * True only for APP_EXIT, STOP_ALL, MANUAL and WHAT_IS_MANUAL. Every other constant is false,
	 * including SO_WARN_MANUAL despite its name.
	 */
	public boolean userStop;
	
	/**
	 * The flag is fixed once per constant when the enum is initialised; no constant passes
	 * anything else.
	 */
	STOP_REASON(boolean userStop) {
		this.userStop = userStop;
	}
}
