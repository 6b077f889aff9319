/*
 * Snapshot of GPS satellite status shared by the manager and its fixes.
 */
package com.brilevex.pps;

import android.location.GpsStatus;

public class GpsState
{
	public GpsStatus gpsStatus;
	public long timestamp = 0;
	public boolean goodQuality = false ;
	public String satelliteInfo;
}
