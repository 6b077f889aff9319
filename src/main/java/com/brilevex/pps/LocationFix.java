/*
 * Holds one position sample with quality flags derived from it. The bad flag is set at
 * construction from speed, altitude and all-zero coordinates. The expiry time shortens as speed
 * grows, and a link to the shared GpsState supplies satellite checks. PhilippeLocationManager
 * builds fixes from accepted Location objects and hands them to observers. fromLocation and copy
 * go through the private constructor, which takes a given timestamp instead of the clock. When
 * comparable, two fixes are equal if they lie within a speed-dependent distance; addToIntent
 * writes a usable fix into an Intent as extras.
 */
package com.brilevex.pps;

import android.content.Intent;
import android.location.Location;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;

public class LocationFix
{
	/**
	 * The manager passes its own GpsState reference here, so satellite checks read its latest
	 * values.
	 */
	private GpsState gpsState;
	public long timestamp;// time of fix
	double altitude= 0;

	public double latitude=0;

	public double longitude=0;

	double accuracy=0;
	/**
	 * Defaults to true so the one-argument constructor yields an unusable placeholder.
	 */
	private boolean bad= true;
	
	/**
	 * -1 marks an unknown bearing or speed; computeExpiry treats speed -1 the same as 0.
	 */
	double bearing=-1;
	
	public double speed=-1;// m/s
	
	
	/**
	 * Stamps the fix with the current clock, not the Location's time. Marks it bad when speed
	 * exceeds 90 m/s, altitude exceeds 4000 m, or latitude, longitude and accuracy are all zero.
	 */
	public LocationFix(GpsState gpsState, double latitude, double longitude, double accuracy, double bearing, double speed, double altitude)
	{
		super();

		this.comparable = true ;
		this.gpsState  = gpsState ;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.bearing = bearing;
		this.speed = speed;
		this.timestamp = System.currentTimeMillis();
		// computeExpiry reads speed and timestamp, so it must run after both are assigned.
		computeExpiry();
		bad = (speed > 90 || altitude > 4000
				|| (latitude == 0 && longitude == 0 && accuracy == 0) );
	}

	/**
	 * Placeholder for "no position": bad, with zero coordinates and speed -1, so it expires 5
	 * seconds after creation.
	 */
	public LocationFix(boolean b) {
		this.bad = true ;
		this.timestamp = System.currentTimeMillis();
		computeExpiry();
	}

	/**
	 * @param forced
	 * @param latitude 
	 * @param longitude
	 * @param accuracy
	 * @param bearing
	 * @param speed
	 * @param timestamp
	 */
	private LocationFix(boolean forced, double latitude, double longitude, double accuracy, double bearing, double speed, long timestamp) {
		super();
		// Unlike the public constructor, only the forced flag and the speed limit decide badness;
		// altitude is not assigned or checked here.
		this.bad  = forced || (speed > 90) ; 
		this.timestamp = timestamp;
		this.latitude  = latitude;
		this.longitude = longitude;
		this.accuracy  = accuracy;
		this.bearing   = bearing;
		this.speed     = speed;
		
		computeExpiry();
	}

	public int getAltitude() {
		return (int) altitude;
	}

	public int getAccuracy() {
		return (int) accuracy;
	}

	public int getBearing() {
		return (int) bearing;
	}

	/**
	 * With onlyIfTrusted, only the bad flag counts. Otherwise the fix is also unusable unless the
	 * shared GpsState reports good satellites.
	 */
	public boolean isUnusable(boolean onlyIfTrusted) {
		return onlyIfTrusted ?
				bad
				:
					(bad 
							|| ( ! hasEnoughSatellites() )) ;
	}
	
	public boolean isUnusableNow() {
		return isUnusable(false) ;
	}
	
	/**
	 * Example: a status refreshed 2500 ms ago fails the default 2000 ms window, whatever
	 * goodQuality says.
	 */
	private boolean hasEnoughSatellites() {
		return  gpsState != null
				&& (System.currentTimeMillis() - gpsState.timestamp < PhilippeLocationManager.recentWindowMillis )
				&&  gpsState.goodQuality ;
	}

	public String getSatelliteInfo() {
		// Returns an empty string while no satellite status has been read.
		return gpsState == null || gpsState.gpsStatus == null ? "" : gpsState.satelliteInfo ;
	}

	private long expiresAt;
	
	/**
	 * Faster movement gives a shorter life. At 10 m/s with validitySeconds 20, the fix expires
	 * 20*1000/10 = 2000 ms after its timestamp. Unknown (-1) or zero speed gives a fixed 5000 ms.
	 */
	private void computeExpiry() {
		double currentSpeed = this.speed ;
		
		if ( currentSpeed == -1 ) {
			expiresAt = this.timestamp + (long) (5 * 1000) ;// expires in 5 seconds
		}
		else if ( currentSpeed == 0 ) {
			expiresAt = this.timestamp + (long) (5 * 1000) ;// expires in 5 seconds
		}
		else {
			expiresAt = this.timestamp + (long) (PhilippeLocationManager.validitySeconds * 1000 / currentSpeed) ;
		}
		
		if ( expiresAt  < 1 ) expiresAt = 1 ;
	}
	
	public LocationFix copy() {
		// Passing the current bad flag as forced keeps it, and reusing timestamp reproduces the
		// same expiry.
		LocationFix c = new LocationFix(this.bad, latitude, longitude, accuracy, bearing, speed, timestamp);
		c.altitude = altitude;
		c.gpsState = gpsState;
		c.comparable = comparable;
		return c;
	}
	
	private boolean comparable ;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	@Override
	public boolean equals(Object object) {
		boolean b ;
		// Non-comparable fixes fall back to identity equality.
		if ( !comparable ) {
			b = super.equals(object) ;
		}
		else {
			if (object != null) {
				boolean speedGiven ;
				LocationFix f = (LocationFix) object;
				// If either fix reports positive speed, positions count as equal within
				// validitySeconds metres (20 by default). Otherwise the limit is twice that, 40
				// metres.
				speedGiven = this.speed > 0 || f.speed > 0 ;
				
				double distance = PhilippeLocationManager.greatCircleDistance(latitude, longitude, f.latitude, f.longitude);
				b = 
						(speedGiven && ( distance < PhilippeLocationManager.validitySeconds))
						||
						( (( ! speedGiven && ( distance < PhilippeLocationManager.validitySeconds * 2 ) )) )
						;
			}
			else {
				b = false ;
			}
		}
		return b ;
	}
	
	@Override
	public String toString()
	{
		return "Snooping in, heh ?";
	}

	/**
	 * A null Location gives a bad placeholder. Otherwise the Location's own time becomes the
	 * timestamp, so age and expiry count from the measurement. A Location without speed reports 0,
	 * which gives the 5-second expiry.
	 */
	public static LocationFix fromLocation(Location location) {
		if (null == location) {
			return new LocationFix(true) ;
		}
		else {
			LocationFix f = new LocationFix(false, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getBearing(), location.getSpeed(), location.getTime());
			f.altitude = location.getAltitude();
			return f;
		}
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - expiresAt > 0 ;
	}

	public void setComparable(boolean b) {
		this.comparable = b ;
	}
	
	public long getAgeMillis()
	{
		return System.currentTimeMillis() - timestamp ;
	}

	public boolean isPositionBad() {
		return bad;
	}

	public boolean isBad() {
		return isPositionBad();
	}

	public boolean isTooOld() {
		return isExpired();
	}

	public void sendGpsReport(BrilevexApplication application, Intent intent) {
		addToIntent(application, intent);
	}

	public void addToIntent(BrilevexApplication application, Intent intent) {
		// Only fixes that are not bad and not all-zero are written; otherwise the intent is left
		// untouched.
		if ( ! bad ) {
			if (latitude != 0 || longitude != 0 || accuracy != 0) {
				// Any failure ends the writing silently, keeping whatever extras were already
				// added.
				try {
					NetworkMessagingService.putOptionalExtra(application, intent, "age", getAgeMillis());
					NetworkMessagingService.putOptionalExtra(application, intent, "altitude", getAltitude());
					NetworkMessagingService.putOptionalExtra(application, intent, "bearing", getBearing());
					NetworkMessagingService.putOptionalExtra(application, intent, "speed", speed);
					NetworkMessagingService.putOptionalExtra(application, intent, "sats", getSatelliteInfo());
					intent
					.putExtra("g_time", "" + timestamp)
					.putExtra("longitude", "" + longitude)
					.putExtra("latitude", "" + latitude)
					.putExtra("accuracy", "" + getAccuracy()) ;
				}
				catch (Throwable e) {
				}
			}
		}
	}

}
