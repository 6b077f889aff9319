package com.brilevex.coverage.scan;

/**
 * A network fix compared with the last scanned location.
 */
public class LocationSnapshot {
    /** Age of the fix in seconds */
    public long ageSeconds;
    /** Distance in metres from the last scanned location */
    public double distanceFromLast;
    /** True when the fix is far enough from the last one to scan again */
    public boolean movedEnough;
    public String provider;
}
