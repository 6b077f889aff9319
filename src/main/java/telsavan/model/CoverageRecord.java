package telsavan.model;

import android.net.NetworkInfo.DetailedState;

import com.brilevex.usage.UsageEvent;

/**
 * One stored network state: the span from start to end and the state values read at its start.
 * A value is null when its bit is not set in mask. transition holds the event bits that ended the
 * previous state.
 */
public class CoverageRecord {

	public long transition;
	public long mask;
	public int localDay;
	public long start;
	public long end;
	public UsageEvent eventStart;
	public UsageEvent eventEnd;
	public DetailedState detailedState;
	public Boolean poweredOff;
	public Integer airplaneMode;
	public Integer radio;
	public Integer networkType;
	public Integer networkSubtype;
	public String ssid;
	public String bssid;
	public String simMccmnc;
	public String mccmnc;
	public String operatorName;
	public Boolean screenOn;
	public Boolean inCall;
	public Boolean isRoaming;
	public Integer simState;
	public Integer wifiState;
	public Integer wifiApState;
	public Boolean gpsEnabled;
	public Integer telephonyState;
	public Integer batteryStatus;
	public Integer batteryPlugged;

	public CoverageRecord(long transition, long mask, int localDay, long start, long end,
			UsageEvent eventStart, UsageEvent eventEnd, DetailedState detailedState,
			Boolean poweredOff, Integer airplaneMode, Integer radio, Integer networkType,
			Integer networkSubtype, String ssid, String bssid, String simMccmnc, String mccmnc,
			String operatorName, Boolean screenOn, Boolean inCall, Boolean isRoaming,
			Integer simState, Integer wifiState, Integer wifiApState, Boolean gpsEnabled,
			Integer telephonyState, Integer batteryStatus, Integer batteryPlugged) {
		this.transition = transition;
		this.mask = mask;
		this.localDay = localDay;
		this.start = start;
		this.end = end;
		this.eventStart = eventStart;
		this.eventEnd = eventEnd;
		this.detailedState = detailedState;
		this.poweredOff = poweredOff;
		this.airplaneMode = airplaneMode;
		this.radio = radio;
		this.networkType = networkType;
		this.networkSubtype = networkSubtype;
		this.ssid = ssid;
		this.bssid = bssid;
		this.simMccmnc = simMccmnc;
		this.mccmnc = mccmnc;
		this.operatorName = operatorName;
		this.screenOn = screenOn;
		this.inCall = inCall;
		this.isRoaming = isRoaming;
		this.simState = simState;
		this.wifiState = wifiState;
		this.wifiApState = wifiApState;
		this.gpsEnabled = gpsEnabled;
		this.telephonyState = telephonyState;
		this.batteryStatus = batteryStatus;
		this.batteryPlugged = batteryPlugged;
	}
}
