/*
 * Runs GPS location updates for a set of LocationObserver objects and turns platform callbacks
 * into fixes, errors and status. The first addListener starts updates on a dedicated looper
 * thread, and removing the last listener stops them. Location and provider callbacks record the
 * latest acceptable Location and a status message, then call dispatchFix. dispatchFix reports one
 * error per outage, clears it on recovery, and sends each accepted position as a new LocationFix.
 * A separate GPS status listener refreshes the shared GpsState that those fixes consult for
 * satellite quality. getInstance keeps one primary and one secondary instance.
 */
package com.brilevex.pps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.brilevex.common.BrilevexApplication;
import telsavan.log.AppLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import proguard.annotation.Keep;

@SuppressLint("MissingPermission")
@Keep
public class PhilippeLocationManager
{
	/**
	 * LocationFix uses this both as the expiry scale (validitySeconds*1000/speed milliseconds) and
	 * as the equality distance in metres.
	 */
	public static int validitySeconds = 20;

	/**
	 * Copy-on-write, so iterating during dispatch tolerates listeners being added or removed from
	 * other threads.
	 */
	private Set<LocationObserver> listeners;

	/**
	 * Latest accepted Location; null means no usable position, which dispatchFix reports as an
	 * error.
	 */
	private Location lastLocation;
	
	private LocationFix lastFix;
	/** true while location updates are requested */
	private boolean running = false;
	
	private boolean externallyActive = false ;
	
	private Context context;
	private LocationListener locationListener;

	private LocationManager locationManager ;
	private String provider ;
	/**
	 * Keeps lastLocation while the provider is not available, so it can be restored when the
	 * provider becomes available again.
	 */
	private Location previousLocation;
	private static PhilippeLocationManager primaryInstance;
	private static PhilippeLocationManager secondaryInstance;
	private GpsStatus.Listener gpsStatusListener;
	private GpsState gpsState = new GpsState() ;
	/**
	 * Satellite status older than this many milliseconds no longer counts as good quality.
	 */
	static  long recentWindowMillis = 2000 ;
	private int discardedFixes;
	private String statusDetail;

	public PhilippeLocationManager(Context context, boolean primary) {
		listeners = new CopyOnWriteArraySet<LocationObserver>() ;		

		this.context = context ;
		locationManager = (LocationManager) context.
				getSystemService(Context.LOCATION_SERVICE);
	}

	public GpsState getGpsState() {
		return gpsState ;
	}


	public LocationFix getLastFix() {
		return lastFix;
	}

	public boolean isActive() {
		return
				running
				||
				externallyActive
				;
	}

	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

	/**
	 * Ensures onError fires once per outage; a dispatched fix resets it and sends onErrorCleared.
	 */
	private boolean errorReported = false;
	private HandlerThread looperThread;
	private long sessionStartMillis;
	private String statusMessage;

	public void addListener(LocationObserver l, final BrilevexApplication application)
	{
		// A null listener is ignored; adding to an active manager only registers the listener,
		// without restarting.
		if (l != null) {
			 listeners.add(l);
			if ( ! isActive()  ) {
				startSafely(application);
			}
		}
	}

	public void removeListener(LocationObserver l)
	{
		listeners.remove(l) ;

		// Updates stop only once the last observer is gone.
		if (listeners.isEmpty()) {
			stopIfUnused();
		}
	}

	private void stopIfUnused() {
			stopUpdates();
	}

	private void stopUpdates()
	{
		if (gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		
		if (locationListener != null) {
			AppLogger.getInstance().write(this, "removeUpdates from " + this
					+ " for " + locationListener );
			if (looperThread != null) {
				if (null != looperThread.getLooper()) {
					Looper l = looperThread.getLooper();
					if (null != l) {l.quit();}
					looperThread = null ;
				}
			}
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
		
		// Clearing lastLocation makes any later dispatch report no position.
		lastLocation = null;
		statusMessage = "STOPPED";

		// accumulatedMillis holds the negated start time, so adding the current time yields the
		// session length. Started at 1000 and stopped at 61000, it gives 60000.
		if (running) {
			accumulatedMillis += System.currentTimeMillis();
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", accumulatedMillis);
		}
		running = false;
	}

	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
	}
	
	/**
	 * Does nothing when already running. Requests GPS fixes at most once per second with no
	 * distance threshold, delivering callbacks on a new HandlerThread's looper. When GPS is off,
	 * observers get onGpsDisabled and the manager stops instead.
	 */
	private void startUpdates(final BrilevexApplication application) {
		if (!running) {
			
			lastLocation = null;
			discardedFixes = 0 ;
			this.statusMessage = "GPS DISABLED";
			Criteria fineCriteria = new Criteria();
			fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			fineCriteria.setAltitudeRequired(false);
			fineCriteria.setBearingRequired(false);
			fineCriteria.setCostAllowed(true);
			String bestProvider = LocationManager.GPS_PROVIDER;
			this.provider = bestProvider ; 
			if (bestProvider == null || !isGpsEnabled() ) {
				for (LocationObserver l: listeners) {
					l.onGpsDisabled() ;
				}
				stopUpdates() ;
			}
			else {
			this.locationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					// The first fix after a reset has no reference and gets diff 1, so it is
					// always considered. A later fix not newer than the stored one is dropped
					// without dispatch.
					long diff = 1 ;
					if (lastLocation != null) {
						diff = location.getTime() - lastLocation.getTime() ;
					}
					if (diff <= 0) return ;

					// fixes less accurate than this are rejected
					float requiredLocationPrecision = 50 ;
					// A fix worse than 50 metres clears the stored location, so dispatchFix
					// reports the accuracy message as an error. testCount becomes -1 here and 1
					// for a good fix.
					if (location.getAccuracy() > requiredLocationPrecision) {
						lastLocation = null ;//reset
						statusMessage = "GPS BAD ACCURACY " + location.getAccuracy() + " VS " + requiredLocationPrecision;
						if ( application != null ) application.testCount = -1 ;
					}
					else {
						lastLocation = location;// last good fix used by dispatcher
						statusMessage = null;
						if ( application != null )	application.testCount = 1 ;
					}

					dispatchFix();
				}

				@Override
				public void onProviderDisabled(String provider) {
					lastLocation = null;
					statusMessage = "GPS DISABLED";
					if ( application != null )	application.testCount = -1 ;
					dispatchFix();
				}

				@Override
				public void onProviderEnabled(String provider) {
					if ( application != null )	application.testCount = 0 ;
					lastLocation = null;
					statusMessage = "GPS HAS NO POSITION YET";
					dispatchFix();
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// Leaving AVAILABLE stashes the current location and reports no position.
					// Returning to AVAILABLE restores it, so the restored position is dispatched
					// as a fresh fix.
					if (status != LocationProvider.AVAILABLE) {
						if (lastLocation != null) previousLocation = lastLocation;
						lastLocation = null;
						if ( application != null )	application.testCount = -1 ;
					}
					if (status == LocationProvider.AVAILABLE) {
						if (previousLocation != null) lastLocation = previousLocation;
						previousLocation = null;
						if ( application != null )	application.testCount = 0 ;
					}
					dispatchFix();
				}
	
			};
			
			gpsStatusListener = new GpsStatus.Listener() {
				
				@Override
				public void onGpsStatusChanged(int event) {
					// Passing the existing object lets getGpsStatus refill it, so one GpsStatus
					// instance is reused across events.
					gpsState.gpsStatus = locationManager.getGpsStatus(gpsState.gpsStatus) ;// refresh
					// Set before hasStrongSatellites, which only counts satellites when timestamp
					// falls inside recentWindowMillis.
					gpsState.timestamp = System.currentTimeMillis();
					gpsState.goodQuality = hasStrongSatellites() ;
					gpsState.satelliteInfo = describeSatellites();
				}

				// "|snr;prn;azimuth;elevation" for each satellite
				private String describeSatellites() {
					
					StringBuilder sb = new StringBuilder() ;
					for (GpsSatellite s: gpsState.gpsStatus.getSatellites()) {
						sb.append("|");
						sb.append(s.getSnr());
						sb.append(";");
						sb.append(s.getPrn());
						sb.append(";");
						sb.append(s.getAzimuth());
						sb.append(";");
						sb.append(s.getElevation());
					}
					return sb.toString() ;
				}

				// at least two satellites with an SNR above 20 in a recent status
				private boolean hasStrongSatellites() {
					int count = 0;
					int strong = 0 ;
					if ( System.currentTimeMillis() - gpsState.timestamp < recentWindowMillis ) {
						for (GpsSatellite s: gpsState.gpsStatus.getSatellites()) {
							count += 1 ;
							if ( s.getSnr() > 20 ) {
								strong += 1 ;
							}
						}
					}
					return strong >= 2 ;
				}
			};
	
			
			// getLooper on a started HandlerThread waits until its looper exists, so the check
			// below normally passes.
			looperThread = new HandlerThread("PhilippeLocationManagerLooperThread");
			looperThread.start();
					
			statusMessage = "GPS HAS NO POSITION YET";
			if ( application != null )	application.testCount = 0 ;
			
			if (locationListener != null && looperThread.getLooper() != null) {
				AppLogger.getInstance().write(this, "requestLocationUpdates from " + this
						+ " for " + locationListener + " on locationManager=" + locationManager );
				locationManager.addGpsStatusListener(gpsStatusListener);
				locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener, looperThread.getLooper());
				
				// The start time is stored negated; stopUpdates adds the stop time to get the
				// elapsed duration.
				accumulatedMillis = - System.currentTimeMillis() ; // to compute cumulated time
				
				running = true ;
				sessionStartMillis = System.currentTimeMillis() ;

				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
			}
			}
		}
	}

	/**
	 * Milliseconds since the last start while active, or -1 otherwise.
	 */
	public long getRunningMillis() {
		return isActive() ? (System.currentTimeMillis() - sessionStartMillis) : - 1 ;
	}

	private long accumulatedMillis ;
	
	// startUpdates may throw runtime exceptions, so trap them explicitly
	private void startSafely(BrilevexApplication application) {
		try {
			startUpdates(application);
		}
		catch (NullPointerException e) {
			String message = "ERROR_IN_START : " + e.getMessage() ;
			verifyListeners(listeners) ;
			for (LocationObserver l: listeners) {
				l.onError(message);
			}
			errorReported = true;
		}
		catch (IllegalArgumentException e) {
			String message = "ERROR_IN_START : " + e.getMessage() ;
			verifyListeners(listeners) ;
			for (LocationObserver l: listeners) {
				l.onError(message);
			}
			errorReported = true;
		}
	}

	/**
	 * Synchronized so concurrent callers share one instance per role. The primary instance is
	 * always created first, and each instance keeps the Context passed when it was created.
	 */
	public static  synchronized PhilippeLocationManager getInstance(Context applicationContext, boolean primary) {
		if (null == primaryInstance) {primaryInstance = new PhilippeLocationManager(applicationContext, true) ;}
		if (primary) return primaryInstance ;
		else {
			if (null == secondaryInstance) {secondaryInstance = new PhilippeLocationManager(applicationContext, false) ;}
			return secondaryInstance ;
		}
	}


	/**
	 * Called from the listener callbacks on the looper thread. With no stored location, it ensures
	 * lastFix holds at least a bad placeholder and sends one onError joining statusMessage and
	 * statusDetail with "/". With a location, it first clears any reported error, then sends a new
	 * fix to every observer before storing it as lastFix.
	 */
	private void dispatchFix() {
		Location location = lastLocation ;
		if ( location == null ) {
			if ( null == lastFix) {
				lastFix = new LocationFix(true) ;
			}
			String errorMessage = new StringBuilder(statusMessage == null ? "" : statusMessage).append("/").append(statusDetail).toString() ;
			if ( ! errorReported ) {
				verifyListeners(listeners) ;
				for (LocationObserver l: listeners) {
					l.onError(errorMessage) ;
				}
				errorReported = true;
			}
		}
		else if (discardedFixes > -1) {
			if ( errorReported) {
				verifyListeners(listeners) ;
				for (LocationObserver l: listeners) {
					l.onErrorCleared() ;
				}
				errorReported = false;
			}
			if ( location != null ) {
				// The fix gets the current time, not the Location's time, and -1 for a missing
				// bearing or speed. When speed is absent, its expiry therefore follows the
				// 5-second rule.
				LocationFix locationFix = new LocationFix(gpsState, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.hasBearing() ? location.getBearing() : -1, location.hasSpeed()    ? location.getSpeed() : -1, location.getAltitude());
				verifyListeners(listeners) ;
				for (LocationObserver x: listeners) {
					x.onFix(locationFix);
				}
				lastFix = locationFix;
			}
		}
		else {
			AppLogger.getInstance().write(this, "now discarded first location") ;
			discardedFixes += 1 ;
		}
	}

	private void verifyListeners(Set<LocationObserver> listeners2) {
		if (listeners2.isEmpty()) {
		}
	}

	/**
	 * 
	 * @param theta1
	 * @param phi1
	 * @param theta2
	 * @param phi2
	 * @return distance in meters along great circle between theta1,phi1 and theta2,phi2
	 */
	public static double greatCircleDistance(double theta1, double phi1, double theta2, double phi2) {
		// Arguments are degrees, latitude first as LocationFix.equals passes them; dividing by
		// about 57.2958 converts them to radians.
		theta1 /= 57.29582977294922 ;
		phi1   /= 57.29582977294922 ;
		theta2 /= 57.29582977294922 ;
		phi2   /= 57.29582977294922 ;
		// Uses the spherical law of cosines on a 6366 km sphere. Clamping the cosine at 1 keeps
		// acos from returning NaN when rounding pushes it just above 1 for identical points.
		// Points one degree of latitude apart come out about 6366000 × 0.01745 ≈ 111,100 m apart.
		double d = Math.acos(Math.min(1.0,
				Math.sin(theta1) * Math.sin(theta2)
				+ (Math.sin(phi1) * Math.cos(theta1) * Math.cos(theta2) * Math.sin(phi2)
				+ Math.cos(theta1) * Math.cos(phi1) * Math.cos(theta2) * Math.cos(phi2)))) * (1000 * 6366) ;// radius of the earth
		return d ;
	}




	@Keep
	public static Location getLastKnownLocation(Context context) {
		// Picks the newest last-known position across all providers by getTime. A runtime failure,
		// such as a missing permission, ends the search and returns whatever was found so far,
		// possibly null.
		Location location = null;
		try {
			LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = l.getAllProviders();
			if (null != providers) {
				for (String p : providers) {
					Location location2 = l.getLastKnownLocation(p);
					if (location2 != null) {
						if (null == location || location2.getTime() > location.getTime()) {
							location = location2;
						}
					}
				}
			}
		}
		catch (RuntimeException e) {
		}
		return location ;
	}

	@Keep
	// see manifest android.permission.ACCESS_FINE_LOCATION
	public static Location getLastKnownGpsLocation(Context context) {
		LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Returns null when the GPS provider has no last known position.
		return l.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	@Keep
	public static Location getLastKnownNetworkLocation(Context context) {
		LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// see manifest android.permission.ACCESS_COARSE_LOCATION
		Location location;
		// -1 is PackageManager.PERMISSION_DENIED, so without coarse location permission the result
		// is null and the provider is never queried.
		if (-1 == context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")) {
			location = null ;
		}
		else {
			location = l.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

}
