/*
 * Handles the broadcasts that drive background coverage scans: connectivity, boot, power, dock, a
 * self-scheduled wake alarm, GPS fix changes, and the location results returned by LocationPoller.
 * Scan triggers first request a network location through requestNetworkLocation, whose result
 * comes back to this receiver as a NETWORK_LOCATION broadcast. computeLocationSnapshot then
 * compares that location with the stored last location. A move beyond the threshold starts a GPS
 * poll whose GPS_LOCATION result starts the scanner; otherwise the scanner is asked to scan only
 * if moved enough. scheduleAlarm keeps the next NEWWAKE alarm, and its time in preferences, in
 * step with the wake period and the daily battery budget.
 */
package com.brilevex.coverage.scan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.ConfigurationDefaults;
import com.brilevex.common.GpsSession;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import telsavan.geo.GeoDistance;
import telsavan.logging.Logger;

/**
 * The protected create*Intent methods, onBeforeScan and getScanCommand are the points a subclass
 * can override to redirect services or change the scan command.
 */
public class ListenerForScans extends BroadcastReceiver {

	protected Intent createScannerIntent(Context context){
		return new Intent(context, ScannerService.class);
	}
	
	protected Intent createMessagingIntent(Context context){
		return new Intent(context, NetworkMessagingService.class);
	}
	
	/**
	 * Returning null makes scheduleAlarm fall back to a NEWWAKE broadcast aimed at
	 * ListenerForScans itself.
	 */
	protected Intent createOptionalIntent(Context context){
		return null;
	}
	
	/**
	 * Static, so it lasts only as long as the process. It is set when a GPS poll is requested and
	 * cleared when its GPS_LOCATION result arrives; GPS_FIX_CHANGE broadcasts are ignored
	 * meanwhile.
	 */
	private static boolean gpsScanPending = false;

	/**
	 * Each branch tests the action, checks its preference gates, starts a service or location
	 * poll, and returns. The outer finally always unregisters the component and may flush memory.
	 */
	@Override
	public void onReceive(Context context, Intent intent){
		BrilevexApplication app = null;
		try {
			// If the application context is not a BrilevexApplication, an instance of the
			// manifest's application class is built and attached to this context; any failure ends
			// the broadcast after logging.
			app = (BrilevexApplication) context.getApplicationContext();
		} catch (Throwable t) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		        String curClassName = pi.applicationInfo.className;
				app = (BrilevexApplication) getClass().getClassLoader().loadClass(curClassName).newInstance();
			} catch (PackageManager.NameNotFoundException e) {
				Logger.getInstance().logError(ListenerForScans.this, e);
				return;				
			} catch (InstantiationException e) {
				Logger.getInstance().logError(ListenerForScans.this, e);
				return;
			} catch (IllegalAccessException e) {
				Logger.getInstance().logError(ListenerForScans.this, e);
				return;
			} catch (ClassNotFoundException e) {
				Logger.getInstance().logError(ListenerForScans.this, e);
				return;
			} catch (RuntimeException e) {
				Logger.getInstance().logError(ListenerForScans.this, e);
				return;
			}
			app.attachContext(context);
		}
		app.ensureInitialized();
		// scheduledNormally becomes true once a branch has handed work to a service or poller;
		// while it stays false, the finally block may flush memory.
		boolean scheduledNormally = false;
		boolean forceMemFlush = false;
		Notification n = app.createScanNotification(context);
		ConfigurationDefaults defaults = app.getConfigurationDefaults();
		SharedPreferences preferences = app.getSharedPrefs();
		app.registerActiveComponent(this);
		try {
			// With all scans disallowed, forceMemFlush makes the finally block flush regardless of
			// the aggressive_mem_flush preference.
			if (!preferences.getBoolean("allow_scans", defaults.confKeyCollectAnyAllowed())) {
				forceMemFlush = true;
				return;
			}
			// A connectivity change only wakes the messaging service, and only when connectivity
			// exists and sending on wake is allowed.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				if (intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					return;
				}
				if (!preferences
						.getBoolean("allow_wake_for_send",
								defaults.confKeySendAttemptOnWakes())) {
					return;
				}
				try {
					context.startService(createMessagingIntent(context)
							.putExtra("&messageType=",
									-1));
				} finally {
					scheduledNormally = true;
				}
				return;
			}
			// On boot the alarm is forced, so any stored NEXT_ALARM_time is recalculated.
			// scheduledNormally stays false here, so a flush can still follow.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				scheduleAlarm(context, createOptionalIntent(context), true,
						defaults);
				return;
			}

			// Unplugging and undocking both stop the scanner, passing the stop reason under
			// WHY_STOP.
			if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
				context.startService(createScannerIntent(context)
						.putExtra("WHY_STOP", "UNPLUGGED")
						.putExtra("command", "COMMAND_STOP"));
				return;
			}
			if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
				if (preferences.getBoolean(
						"nms_haspendingdata", false)) {
					Logger logger = Logger.getInstance();
					logger.log(
							this,
							"Starting NetworkMessagingService because has pending data");
					// This builds the service intent directly, so an override of
					// createMessagingIntent does not apply to this branch.
					context.startService(new Intent(context,
							NetworkMessagingService.class)
							.putExtra(
									"&messageType=",
									-1));
				} else {
					Logger logger = Logger.getInstance();
					logger.log(this,
								"No pending data for network messaging, disregarding");
				}
				// Pending data is sent before these gates, so messaging runs even when automatic
				// scanning on power-up is disabled.
				if (!preferences.getBoolean("allow_auto_scan",
						defaults.confKeyCollectIntensivePassiveAllowed())) {
					return;
				}
				if (!preferences
						.getBoolean("allow_auto_scan_on_plugged_in",
								defaults.confKeyCollectIntensivePassiveAllowOnPowerConnected())) {
					return;
				}
				try {
					onBeforeScan(context);
					requestNetworkLocation(context,
							CollectTrigger.PLUGGEDIN);
				} finally {
					scheduledNormally = true;
				}
				return;
			}
			if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
				// A missing dock-state extra gives -1, which matches neither the car nor the
				// undocked branch, so the broadcast is ignored.
				int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
				if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
					if (!preferences.getBoolean("allow_auto_scan",
							defaults.confKeyCollectIntensivePassiveAllowed())) {
						return;
					}
					if (!preferences.getBoolean(
							"allow_auto_scan_on_car_dock",
							defaults.confKeyCollectIntensivePassiveAllowOnDocking())) {
						return;
					}
					try {
						onBeforeScan(context);
						requestNetworkLocation(context,
								CollectTrigger.DOCKED);
					} finally {
						scheduledNormally = true;
					}
				} else if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
					try {
						context.startService(createScannerIntent(context)
								.putExtra(
										"WHY_STOP",
										"UNDOCKED")
								.putExtra("command", "COMMAND_STOP"));
					} finally {
						scheduledNormally = true;
					}
				}
				return;
			}
			// The next wake alarm is scheduled before the gates on scanning, so the alarm chain
			// continues even if onBeforeScan or the location request throws.
			if ("com.brilevex.coverage.alarm.NEWWAKE".equals(intent.getAction())) {
				if (!preferences.getBoolean("allow_auto_scan",
						defaults.confKeyCollectIntensivePassiveAllowed())) {
					return;
				}
				if (!preferences.getBoolean(
						"allow_auto_scan_on_wake", defaults.confKeyCollectIntensivePassiveAllowOnWake())) {
					return;
				}

				scheduleAlarm(context, createOptionalIntent(context), true,
						defaults);

				try {
					onBeforeScan(context);
					requestNetworkLocation(context,
							CollectTrigger.WAKE);
				} finally {
					scheduledNormally = true;
				}
				return;
			}
			if ("com.commonsware.cwac.locpoll.NETWORK_LOCATION".equals(intent
					.getAction())) {
				// The location may be null. computeLocationSnapshot then returns a snapshot with
				// its fields left at their defaults.
				Location location = (Location) intent.getExtras().get(
						"com.commonsware.cwac.locpoll.EXTRA_LOCATION");
				LocationSnapshot locSnapshot = computeLocationSnapshot(context, location);
				try {
					if (locSnapshot.movedEnough) {
						// Moved far enough: ask for a GPS fix before scanning
						Intent scan2 = new Intent(context, getClass())
								.setAction("com.commonsware.cwac.locpoll.GPS_LOCATION");

						Intent poller = new Intent(context,
								LocationPoller.class);

						poller.putExtra(
								"com.commonsware.cwac.locpoll.EXTRA_INTENT",
								scan2);
						poller.putExtra(
								"com.commonsware.cwac.locpoll.EXTRA_PROVIDER",
								"gps");
						poller.putExtra(
								"com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS",
								30);
						// The WHY trigger read from this broadcast is forwarded into the GPS poll.
						poller.putExtra("WHY", (CollectTrigger)intent.getExtras().get("WHY"));

						LocationPollerService.requestLocation(context, poller);

						// If the GpsSession reports an active session, GpsHelper is activated
						// before the session is closed.
						GpsSession gpsSession = new GpsSession(context, null, false);
						if (gpsSession.isActive() != null && gpsSession.isActive()) {
							GpsHelper.activate(context);
						}
						gpsSession.close();
						gpsScanPending = true;

					} else {
						// Without enough movement, the scanner itself decides whether to scan,
						// using the same trigger and the notification from createScanNotification.
						context.startService(createScannerIntent(context)
								.putExtra("WHY", (CollectTrigger)intent.getExtras().get("WHY"))
								.putExtra("command",
										"COMMAND_START_SCAN_IF_MOVED_ENOUGH").putExtra("s_s_n_i", n));
					}
					return;
				} finally {
					scheduledNormally = true;
				}
			}
			
			// Only a delivered location starts the scan. A timeout or a null location leaves
			// scheduledNormally false, but in every case gpsScanPending is cleared.
			if ("com.commonsware.cwac.locpoll.GPS_LOCATION".equals(intent
					.getAction())) {

				if ("Timeout!".equals(intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_ERROR")) ) {
					scheduledNormally = false;
				}else if (((Location) intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION")) == null) {
					scheduledNormally = false;
				} else {
					scheduledNormally = false;
					try {
						// The wt extra joins wall-clock milliseconds and nanoTime into a string
						// that differs per request.
						Intent i = createScannerIntent(context)
						.putExtra("WHY", (CollectTrigger)intent.getExtras().get("WHY"))
									.putExtra("wt", (System.currentTimeMillis() + "-" +  System.nanoTime()))
									.putExtra("command",
												"CMD_START_SCAN").putExtra("s_s_n_i", n);
						context.startService(i);
					} finally {
						scheduledNormally = true;
					}
				}
				gpsScanPending = false;
				return;

			}

			if ("android.location.GPS_FIX_CHANGE".equals(intent
					.getAction())) {
				// While a GPS poll started by this receiver is pending, fix changes are skipped so
				// a second scan does not start alongside it.
				if (gpsScanPending) {
					return;
				}
				// A missing enabled extra counts as enabled.
				if (intent.getBooleanExtra(
						"enabled", true)) {
					if (gpsScanPending) {
						return;
					}
					if (!preferences.getBoolean("allow_auto_scan",
							defaults.confKeyCollectIntensivePassiveAllowed())) {
						return;
					}
					if (!preferences.getBoolean(
							"allow_auto_scan_on_gps_fix",
							defaults.confKeyCollectIntensivePassiveAllowOnGpsFix())) {
						return;
					}
					try {
						onBeforeScan(context);
						// A failure to start either scanner request is swallowed.
						// scheduledNormally is still set to true by the outer finally.
						try {
							context.startService(createScannerIntent(context)
									.putExtra("command", getScanCommand())
									.putExtra("WHY", CollectTrigger.GPS)
									.putExtra("s_s_n_i", n));
							// Second attempt, started a minute later by the scanner
							context.startService(createScannerIntent(context)
									.putExtra("command", getScanCommand())
									.putExtra("WHY", CollectTrigger.GPS_SECOND_TRY)
									.putExtra("s_s_n_i", n)
									.putExtra("START_DELAYED_MILLISECONDS", 60000));
						} catch (Throwable startFailure) {
						}
					} finally {
						scheduledNormally = true;
					}
				}
				return;
			}

			if ("com.brilevex.SCAN_STARTED".equals(intent.getAction())) {
				return;
			}
		} catch (Throwable t) {
			// Any failure inside a branch is logged with the action and does not propagate; the
			// finally block still runs.
			Logger.getInstance().log(this, "Error handling " + intent.getAction() + ": " + t);
		} finally {
			try {
				// The 250 ms pause runs before unregistering, on every path including early
				// returns.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
			app.unregisterActiveComponent(this, true);
			// Example: the GPS_LOCATION timeout path leaves scheduledNormally false, so memory is
			// flushed when aggressive_mem_flush (or its default) is true.
			if (scheduledNormally == false
					&& (forceMemFlush || preferences.getBoolean(
							"aggressive_mem_flush", defaults.confKeyAggressiveMemoryFlush()))) {
				app.flushMemory(context, this + "->" + intent.getAction(), true);
			}
		}
	}
	
	/**
	 * The poller is sent a NETWORK_LOCATION intent for this class, with a 10-second timeout and
	 * the trigger under WHY; onReceive handles the reply.
	 */
	private void requestNetworkLocation(Context context, CollectTrigger start_reason) {
		Intent scan1 = new Intent(context, getClass())
				.setAction("com.commonsware.cwac.locpoll.NETWORK_LOCATION");

		Intent poller = new Intent(context, LocationPoller.class);

		poller.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", scan1);
		poller.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", "network");
		poller.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", 10);
		poller.putExtra("WHY", start_reason);

		LocationPollerService.requestLocation(context, poller);
	}

	/**
	 * An empty hook run before each location request or GPS-triggered scan start.
	 */
	protected void onBeforeScan(Context context) {
	}
	
	protected String getScanCommand() {
		return "COMMAND_START_SCAN_IF_MOVED_ENOUGH";
	}

    /**
     * Daily discharge is stored per weekday key, since Date.getDay returns 0 to 6. Example: a
     * stored 40 with BATTERY_SCALE 200 gives 40 * 100 / 200 = 20, so the limit is exceeded when
     * max_drainage is 20 or less.
     */
    private static boolean exceedsDrainageLimit(Context context, ConfigurationDefaults defaults) {
    	int currentDay = new Date().getDay();
		long dayDrainage = getPreferences(context).getLong("PRECISE_BATTERY_DISCHARGE_" + currentDay, 0L);
		if (dayDrainage * 100 / getPreferences(context).getInt("BATTERY_SCALE", 100) >= getPreferences(context).getInt("max_drainage", defaults.confKeyCollectAllMaxBackgroundBatteryDrainage())) {
			return true;
		}
		return false;
    }

	/**
	 * Synchronized on the class so concurrent callers do not interleave their reads and writes of
	 * NEXT_ALARM_time.
	 */
	public static synchronized void scheduleAlarm(Context context, Intent intentToSchedule, boolean force, ConfigurationDefaults defaults) {
		if (intentToSchedule == null) {
			intentToSchedule = new Intent(context, ListenerForScans.class)
					.setAction("com.brilevex.coverage.alarm.NEWWAKE");
		}
		
		// A missing NEXT_ALARM_time reads as 0, which is always in the past, so an unforced call
		// schedules too.
		long nextTimeAsMilis = getPreferences(context).getLong("NEXT_ALARM_time", 0L);
		int scheduledAlarmPeriod = getPreferences(context).getInt("auto_scan_period", defaults.confKeyCollectAllWakePeriod());
		// Periods are in minutes, with a floor of 15; a stored 5 becomes 15.
		if (scheduledAlarmPeriod < 15) {
			scheduledAlarmPeriod = 15;
		}
		if (force || nextTimeAsMilis < System.currentTimeMillis()) {
			try {
				if (!getPreferences(context).getBoolean("allow_auto_scan", defaults.confKeyCollectIntensivePassiveAllowed())) {
					// -1 marks scheduling as disabled: the stored alarm time is removed, but an
					// alarm already set with AlarmManager is not cancelled here.
					scheduledAlarmPeriod = -1;
				}
				
				// Daily battery budget used up: push the next alarm towards the next day
				if (scheduledAlarmPeriod != -1 && exceedsDrainageLimit(context, defaults)) {
					// Example: at 18:00 the period becomes (24 - 18) * 70 = 420 minutes, which the
					// random factor spreads to 210 to 630 minutes.
					scheduledAlarmPeriod = (24 - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) * 70;
				}
				
				if (scheduledAlarmPeriod == -1){
					getPreferences(context).edit().remove("NEXT_ALARM_time").commit();
					return;
				}
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Request code 0 with the same intent yields the same PendingIntent, so
				// AlarmManager.set replaces the previous alarm rather than adding one.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentToSchedule, PendingIntent.FLAG_UPDATE_CURRENT);		
				Calendar cal = Calendar.getInstance();
				Random rand = new Random();
				// Random delay between 50% and 150% of the period (in minutes)
				cal.add(Calendar.SECOND, (int) (scheduledAlarmPeriod * 60 * (0.5 + rand.nextFloat())));
				// A time falling before 07:00 is moved to 07:00 on the same day, keeping its
				// minutes and seconds.
				if (cal.get(Calendar.HOUR_OF_DAY) < 7){
					cal.set(Calendar.HOUR_OF_DAY, 7);
				}
				if (cal.get(Calendar.HOUR_OF_DAY) > 25){
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 7);
				}
				// Any exception while scheduling is swallowed, leaving the stored NEXT_ALARM_time
				// as it was.
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
				SharedPreferences.Editor preferencesEditor = getPreferences(context).edit();
				preferencesEditor.putLong("NEXT_ALARM_time", cal.getTimeInMillis());
				preferencesEditor.commit();
			} catch (Throwable all) {
			}
		}
	}
	
	
	  /**
	   * Needs a non-null location to compute age, provider and distance. With no stored last
	   * location it reports movedEnough at once.
	   */
	  private LocationSnapshot computeLocationSnapshot(Context context, Location l) {
		SharedPreferences p = ((BrilevexApplication) context.getApplicationContext()).getSharedPrefs();
		 LocationSnapshot result = new LocationSnapshot();
		 if (l != null) {
		  result.ageSeconds = (System.currentTimeMillis() - l.getTime()) / 1000;
		  result.provider = l.getProvider();
		  String lastLocation = p.getString("fbwc_lastLocation", null);
		  if (lastLocation == null) {
		   result.movedEnough = true;
		   return result;
		  } else {
			  // A coordinate that fails to parse stays 0.0, and the distance is then measured from
			  // that value.
			  Double latitude=0.0, longitude=0.0;
			  try {
				  latitude = Double.valueOf(lastLocation.substring(0, lastLocation.indexOf(":")));
			  } catch (NumberFormatException noValidNumber) {
				
			}
			  try {
				  // The stored string is read as latitude:longitude with one trailing character;
				  // the longitude runs from after the first colon to before the last character.
				  longitude = Double.valueOf(lastLocation.substring(lastLocation.indexOf(":")+1, lastLocation.length()-1));
			} catch (NumberFormatException e) {
			}
		   result.distanceFromLast = GeoDistance.distance(l.getLatitude(), l.getLongitude(), latitude, longitude);
		   result.movedEnough = result.distanceFromLast > 500;
		  }
		 }
		 return result;
	 }
	  
	  /**
	   * Every call casts the application context, so this helper requires a BrilevexApplication.
	   */
	  private static SharedPreferences getPreferences(Context ctx){
			return ((BrilevexApplication) ctx.getApplicationContext()).getSharedPrefs();
		}

}
