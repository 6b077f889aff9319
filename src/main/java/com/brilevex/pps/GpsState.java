package com.brilevex.pps;

import android.location.GpsStatus;

/**
 * The latest satellite status, shared between the manager and the fixes it builds.
 */
public class GpsState
{
	public GpsStatus status;
	public long updateTime = 0;
	public boolean hasGoodSignal = false ;
	public String satelliteInfo;
}
