/*
 * A ScanResult2 that also stores an extra timeStamp, which getWifiState returns; toString always
 * returns a fixed string.
 */
package com.brilevex.speed.scan;

import android.location.Location;

import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.pps.LocationFix;

class TimedSnapshot extends ScanResult2 {
private long timeStamp;
public TimedSnapshot(Boolean b,LocationFix f,Location loc,long eTime,long timeStamp, NetworkSnapshot snapshot, int i) {
	super(b,f,loc,eTime,snapshot,i);
	this.timeStamp=timeStamp;
}
@Override
public String toString() {
	return "Snooping in, heh ?";
}
public long getWifiState() {
	return timeStamp;
}



}
