/*
 * Decides, from broadcasts and location results, whether to launch a passive coverage scan or a
 * passive performance test. Power-connected, wake-alarm and GPS-enable broadcasts gather stop
 * reasons and then request a network fix. That fix comes back to this receiver carrying those
 * reasons. A network fix far enough from the stored last position leads to a GPS fix request, and
 * a GPS fix starts the scanner service. A desk dock starts a scan directly, while the static GPS
 * flag and the last-position preferences are shared across these steps and the receiver enables or
 * disables its own component from battery and auto-scan state.
 */
package com.brilevex.flattened;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.Geofence;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.ScanGate;
import com.brilevex.coverage.scan.ScanPreconditions;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.speed.PerformanceTestHelper;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.wakes.WakeManager;

import java.util.Locale;

import proguard.annotation.Keep;

import telsavan.battery.BatteryPolicy;
import telsavan.common.Joiner;
import telsavan.log.AppLogger;

/**
 * Receives power, dock, wake and GPS events as well as location poll results, and starts passive scans
 * and passive performance tests when the preconditions and the distance moved allow it.
 */
@Keep
public class ListenerForScans extends BroadcastReceiver
{
	/**
	 * Allows only one GPS fix poll at a time.
	 */
	private static boolean gpsPollInFlight = false;

	/**
	 * Protected so a subclass can send the start and stop commands to another service; every scan
	 * start and stop in onReceive builds its intent here.
	 */
	protected Intent createServiceIntent(Context context)
	{
		return new Intent(context, ScannerService.class);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", intent == null ? null : intent.getAction());

		BrilevexApplication application = (BrilevexApplication) context.getApplicationContext();
		BatteryPolicy.refreshBatteryState(application);
		// The mark is read once per broadcast, after the battery state is refreshed; -1 stands for
		// unknown and makes handlePollFailure skip the battery delta.
		Integer batteryMark = BatteryPolicy.getBatteryMark(application, (Intent) null);
		if (batteryMark == null)
		{
			batteryMark = -1;
		}

		application.getFrom();
        Notification passiveScanNotification = application.getPassiveScanNotification();

        // The application is marked in use by this receiver for the whole handling and released in
        // the finally block, so every path, thrown errors included, reaches endUseInternal.
        application.beginUse(this);
		try
		{
			// Runs on every broadcast, so a change in auto-scan permission or battery blocking
			// switches this receiver's manifest component on or off before any scan decision.
			refreshComponentState(application);

			if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction()))
			{
				final CollectTrigger why = CollectTrigger.PLUGGEDIN;
				// Element 0 gates the scan path and element 1 the performance test path; both
				// travel inside the network poll request and return with its result.
				final STOP_REASON[] reasons = ListenerForScans.checkStopReasons(application, why, batteryMark);
				final STOP_REASON stopReasonA = reasons[0];
				final STOP_REASON stopReasonP = reasons[1];

				//poll the network location unless both scan kinds are blocked
				if (stopReasonA == null || stopReasonP == null)
				{
					// The poll is asynchronous: its result comes back to onReceive as
					// NETWORK_LOCATION, where the two stop reasons decide which checks still run.
					startNetworkPoll(application, why, batteryMark, stopReasonA, stopReasonP);
				}
				// Only a real blocking reason is reported as a skipped wake; BUG_UNSET,
				// ALREADY_RUNNING and DISABLED are left out of the report.
				if (stopReasonA != null && stopReasonA != STOP_REASON.BUG_UNSET && stopReasonA != STOP_REASON.ALREADY_RUNNING && stopReasonA != STOP_REASON.DISABLED)
				{
					ScannerService.reportWakeNonStarted(application, why, stopReasonA);
				}
			}
			else if ("android.intent.action.DOCK_EVENT".equals(intent.getAction()))
			{
				final int dockState = intent.getIntExtra("android.intent.extra.DOCK_STATE", -1);
				// 2 is the platform's desk dock state; any other value, including the -1 used when
				// the extra is missing, goes to the undock branch.
				if (dockState == 2)
				{
					// A scan already running is only logged with its start time, and no second
					// start is sent.
					if (application.isScanRunning())
					{
						AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", CollectTrigger.DOCKED + " Passive", application.startedAt);
					}
					else
					{
						// Active preconditions are checked before passive ones and the first
						// reason found is reported; unlike the wake path, no location poll or
						// distance check comes before a docked start.
						STOP_REASON stopReason = ScanPreconditions.activeScanPreconditionReason(application, CollectTrigger.DOCKED);
						if (stopReason != null)
						{
							ScannerService.reportWakeNonStarted(application, CollectTrigger.DOCKED, stopReason);
						}
						else
						{
							stopReason = ScanPreconditions.passiveScanPreconditionReason(application, CollectTrigger.DOCKED);
							if (stopReason != null)
							{
								ScannerService.reportWakeNonStarted(application, CollectTrigger.DOCKED, stopReason);
							}
							else
							{
								// The wt extra joins wall-clock milliseconds and nanoTime with a
								// hyphen; the passive scan notification goes along as s_s_n_i.
								context.startService(this.createServiceIntent(context).putExtra("why", CollectTrigger.DOCKED)
										.putExtra("wt", System.currentTimeMillis() + "-" + System.nanoTime())
										.putExtra("command", "CMD_START_SCAN")
										.putExtra("s_s_n_i", passiveScanNotification));
							}
						}
					}
				}
				else
				{
					//decided to start on DOCK and now leaving the dock->stop.
					if (application.isScanRunning() && application.getWhyStarted() == CollectTrigger.DOCKED)
					{
						// Only a scan whose recorded trigger is DOCKED is stopped, so a scan
						// started by a wake or GPS event keeps running when the device leaves the
						// dock.
						context.startService(this.createServiceIntent(context).putExtra("WHY_STOP", STOP_REASON.UNDOCKED).putExtra("command", "COMMAND_STOP"));
					}
				}
			}
			else if ("com.brilevex.coverage.alarm.NEWWAKE".equals(intent.getAction()))
			{
				// Same handling as the power-connected branch, with WAKE as the trigger.
				CollectTrigger why = CollectTrigger.WAKE;
				final STOP_REASON[] reasons = ListenerForScans.checkStopReasons(application, why, batteryMark);
				final STOP_REASON stopReasonA = reasons[0];
				final STOP_REASON stopReasonP = reasons[1];

				//poll the network location unless both scan kinds are blocked
				if (stopReasonA == null || stopReasonP == null)
				{
					startNetworkPoll(application, why, batteryMark, stopReasonA, stopReasonP);
				}
				if (stopReasonA != null && stopReasonA != STOP_REASON.BUG_UNSET && stopReasonA != STOP_REASON.ALREADY_RUNNING && stopReasonA != STOP_REASON.DISABLED)
				{
					ScannerService.reportWakeNonStarted(application, why, stopReasonA);
				}
			}
			else if ("android.location.GPS_FIX_CHANGE".equals(intent.getAction()))
			{
				// The flag is consulted only here; NETWORK_LOCATION results and onLocationEvent
				// request GPS polls without checking it. startGpsPoll sets it and a GPS_LOCATION
				// result clears it.
				if (!gpsPollInFlight)
				{
					//detect enable only:
					boolean enabled = intent.getBooleanExtra("enabled", true);
					// A missing enabled extra counts as enabled; a disable event starts nothing.
					if (enabled)
					{
						//one GPS poll at a time
						if (!gpsPollInFlight)
						{
							CollectTrigger why = CollectTrigger.GPS;
							final STOP_REASON[] reasons = ListenerForScans.checkStopReasons(application, why, batteryMark);
							final STOP_REASON stopReasonA = reasons[0];
							final STOP_REASON stopReasonP = reasons[1];

							//poll the network location unless both scan kinds are blocked
							if (stopReasonA == null || stopReasonP == null)
							{
								startNetworkPoll(application, why, batteryMark, stopReasonA, stopReasonP);
							}
							if (stopReasonA != null && stopReasonA != STOP_REASON.BUG_UNSET && stopReasonA != STOP_REASON.ALREADY_RUNNING && stopReasonA != STOP_REASON.DISABLED)
							{
								ScannerService.reportWakeNonStarted(application, why, stopReasonA);
							}
						}
					}
				}
			}
			else
			{
				// Location poll results carry the trigger under why; a broadcast without extras
				// throws here and is only logged by the catch block.
				Bundle extras = intent.getExtras();
				CollectTrigger why = (CollectTrigger) extras.get("why");

				if ("com.commonsware.cwac.locpoll.NETWORK_LOCATION".equals(intent.getAction()))
				{
					Location location = (Location) extras.get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");

					// Null means the scan path was not blocked when the network poll was
					// requested; a stored reason skips the whole scan branch without reporting it
					// again.
					STOP_REASON stopReason = (STOP_REASON) intent.getExtras().getSerializable("com.brilevex.LFS.STOP_REASON_FOR_SCANS");
					if (stopReason == null)
					{
						// Failures are checked in order: provider disabled, timeout, no location;
						// each reports its own stop reason and applies the battery delta.
						if (intent.getBooleanExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR_PROV_DISABLED", false))
						{
							ScannerService.reportWakeNonStarted(application, why, STOP_REASON.LOC_NETWORK_DISABLED);
							this.handlePollFailure(intent, application, batteryMark);
						}
						else if ("Timeout!".equals(extras.get("com.commonsware.cwac.locpoll.EXTRA_ERROR")))
						{
							ScannerService.reportWakeNonStarted(application, why, STOP_REASON.LOCATION_TIMEOUT_NETWORK);
							this.handlePollFailure(intent, application, batteryMark);

						}
						else if (location == null)
						{
							ScannerService.reportWakeNonStarted(application, why, STOP_REASON.CANT_LOC_NETWORK);
							this.handlePollFailure(intent, application, batteryMark);
						}
						else
						{
							// The move threshold comes from the min_move_2start preference,
							// falling back to the configured default.
							LocationCheck locState = checkScanMove(application, location, application.getSharedPrefs().getFloat("min_move_2start", application.getConfigurationDefaults().getMinMoveToStart()));
							if (locState.passed)
							{
								// Passes on the battery mark saved when the network poll was
								// requested, so the delta applied after the GPS result spans both
								// polls.
								startGpsPoll(context, locState, application, location, why, extras.getInt("oejz"));
							}
							else
							{
								ScannerService.reportWakeNonStarted(application, why, STOP_REASON.NOT_ENOUGH_MOVE);
								this.handlePollFailure(intent, application, batteryMark);
							}
						}
					}

					//now the performance test
					stopReason = (STOP_REASON) intent.getExtras().getSerializable("com.brilevex.LFS.STOP_REASON_FOR_PERFS");

					// The performance check runs whatever happened on the scan path, even after a
					// network failure; checkPerfMove fails on a null location with its own
					// message.
					if (stopReason == null)
					{
						LocationCheck audioLocationCheckState = checkPerfMove(application, location, application.getSharedPrefs().getFloat("perf_passive_min2start", application.getConfigurationDefaults().getPerfMinMoveToStart()));

						if (audioLocationCheckState.passed)
						{
							// A passive performance test starts directly, with no GPS poll in
							// between.
							PerformanceTestHelper.startScan(application, ScanMode.PASSIVE, why);
						}
					}
				}
				else if ("com.commonsware.cwac.locpoll.GPS_LOCATION".equals(intent.getAction()))
				{
					// Cleared before any check, so a failed or timed-out GPS poll still lets the
					// next GPS enable event request another.
					gpsPollInFlight = false;

					if (intent.getBooleanExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR_PROV_DISABLED", false))
					{
						ScannerService.reportWakeNonStarted(application, why, STOP_REASON.LOC_GPS_DISABLED);
						this.handlePollFailure(intent, application, batteryMark);
						// On each GPS failure the network position captured when the GPS poll was
						// requested becomes the last scan location, so the next distance check
						// measures from there.
						application.getSharedPrefs().edit().putString("fbwc_lastLocation", intent.getStringExtra("fbwc_lastLocation")).commit();
					}
					else if ("Timeout!".equals(extras.get("com.commonsware.cwac.locpoll.EXTRA_ERROR")))
					{
						ScannerService.reportWakeNonStarted(application, why, STOP_REASON.LOCATION_TIMEOUT_GPS);
						this.handlePollFailure(intent, application, batteryMark);
						application.getSharedPrefs().edit().putString("fbwc_lastLocation", intent.getStringExtra("fbwc_lastLocation")).commit();
					}
					else if ((Location) extras.get("com.commonsware.cwac.locpoll.EXTRA_LOCATION") == null)
					{
						ScannerService.reportWakeNonStarted(application, why, STOP_REASON.CANT_LOC_GPS);
						this.handlePollFailure(intent, application, batteryMark);
						application.getSharedPrefs().edit().putString("fbwc_lastLocation", intent.getStringExtra("fbwc_lastLocation")).commit();
					}
					else
					{
						// The GPS fix only has to exist; its position isn't compared with anything
						// before the scan service is told to start.
						context.startService(this.createServiceIntent(context).putExtra("why", why)
								.putExtra("wt", System.currentTimeMillis() + "-" + System.nanoTime())
								.putExtra("command", "CMD_START_SCAN")
								.putExtra("s_s_n_i", passiveScanNotification));

						// The battery delta since the network poll request is applied on success
						// too, as on each failure branch.
						this.handlePollFailure(intent, application, batteryMark);
					}
				}
				else
				{
					// Any other action is only logged.
					AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", intent.getAction());
				}
			}
		}
		catch (Throwable ex)
		{
			// errors are logged, the application is released below
			AppLogger.getInstance().writeThrowable(this, ex);
		}
		finally
		{
			try
			{
				// Every broadcast waits 250 ms on the receiving thread before the application is
				// released; an interrupt during the wait is ignored.
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
			}


			application.endUseInternal(this, true);
		}
	}


	/**
	 * if the stop reason arrays contains here no nulls, passive poll cant start
	 */
	private static STOP_REASON[] checkStopReasons(BrilevexApplication application, CollectTrigger why, int batteryMark)
	{
		STOP_REASON preconditionResult = STOP_REASON.BUG_UNSET;

		STOP_REASON stopReason = null;
		// The first slot holds the active-scan precondition reason or, when there is none, the
		// passive one; it is null only when both pass.
		STOP_REASON aPrecond = ScanPreconditions.activeScanPreconditionReason(application, why);
		//the active scan precondition result is used first, the passive one only if there is none
		if (aPrecond == null)
		{
			aPrecond = ScanPreconditions.passiveScanPreconditionReason(application, why);
			if (aPrecond != null)
			{
				stopReason = null;
			}
		}

		preconditionResult = STOP_REASON.BUG_UNSET;
		// The second slot comes from ScanGate, the active-scan reason if any, else the passive
		// one. Example: no precondition reason and a passive gate reason give [null, reason], so
		// the scan path proceeds and the performance test is skipped.
		STOP_REASON activeReason = ScanGate.activeScanStopReason(application, why);
		if (activeReason != null)
		{
			stopReason = activeReason;
		}
		else
		{
			STOP_REASON passiveReason = ScanGate.passiveScanStopReason(application, why);
			if (passiveReason != null)
			{
				stopReason = passiveReason;
			}
		}
		return new STOP_REASON[]{aPrecond, stopReason};

	}

	/**
	 * Lets a location update from elsewhere start the same checks with trigger EVENT; the two
	 * flags pick which paths may run. No network poll is made: the given location goes straight to
	 * the distance check, and the battery state isn't refreshed before the mark is read.
	 */
	public static void onLocationEvent(BrilevexApplication application, Location location, boolean launchLocationPolledPassiveScanWithActiveHints, boolean launchPeriodicAudioPerformanceScan)
	{
		Integer batteryMark = BatteryPolicy.getBatteryMark(application, (Intent) null);
		if (batteryMark == null)
		{
			batteryMark = -1;
		}

		CollectTrigger why = CollectTrigger.EVENT;
		final STOP_REASON[] reasons = ListenerForScans.checkStopReasons(application, why, batteryMark);
		final STOP_REASON stopReasonA = reasons[0];
		final STOP_REASON stopReasonP;
		if (launchLocationPolledPassiveScanWithActiveHints && stopReasonA == null)
		{
			//only if moved enough
			LocationCheck locState = ListenerForScans.checkScanMove(application, location, application.getSharedPrefs().getFloat("min_move_2start", application.getConfigurationDefaults().getMinMoveToStart()));
			if (locState.passed)
			{
				// The application serves as context, so the GPS result still comes to this
				// receiver; this call does not check the in-flight flag.
				startGpsPoll(application, locState, application, location, CollectTrigger.EVENT, batteryMark);
			}
		}
		stopReasonP = reasons[1];

		// Independent of the scan path above: only the flag and the second stop reason decide
		// whether the performance move check runs.
		if (launchPeriodicAudioPerformanceScan && stopReasonP == null)
		{
			LocationCheck audioLocationCheckState = checkPerfMove(application, location, application.getSharedPrefs().getFloat("perf_passive_min2start", application.getConfigurationDefaults().getPerfMinMoveToStart()));

			if (audioLocationCheckState.passed)
			{
				PerformanceTestHelper.startScan(application, ScanMode.PASSIVE, why);
			}
		}

	}

	public static void refreshComponentState(BrilevexApplication application)
	{
		boolean autoScanAllowed = WakeManager.isAutoScanAllowed(application);
		boolean batteryBlocked = BatteryPolicy.isBatteryBlocked(application);
		// Enabled is wanted only when auto scan is allowed and the battery isn't blocking;
		// setComponentState runs only when this differs from what isComponentEnabled reports.
		boolean enable = autoScanAllowed && !batteryBlocked;
		if (isComponentEnabled(application) != enable)
		{
			setComponentState(application, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}
	}

	/**
	 * Tells whether this receiver component is enabled.
	 */
	public static boolean isComponentEnabled(Context ctx)
	{
		try
		{
			ComponentName component = new ComponentName(ctx.getApplicationContext(), ListenerForScans.class);
			PackageManager pm = ctx.getPackageManager();
			int newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			// Only an explicit ENABLED setting counts; the manifest default state reads as
			// disabled, so the first refresh that wants the component on writes ENABLED.
			if (pm.getComponentEnabledSetting(component) == newState)
				return true;
			else
				return false;
		}
		catch (IllegalArgumentException e)
		{
			// An unknown component reads as disabled.
			return false;
		}
		catch (Throwable e)
		{
			// Any other error reads as enabled.
			return true;
		}
	}

	/**
	 * Enables or disables this receiver component and reports a change of the stored state.
	 */
	private static void setComponentState(BrilevexApplication application, int newState)
	{
		ComponentName component = new ComponentName(application.getApplicationContext(), ListenerForScans.class);
		try
		{
			// DONT_KILL_APP keeps the app process alive while the setting changes; a failure is
			// swallowed and the report below still runs.
			application.getPackageManager().setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP);
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (Throwable e)
		{
		}

		//only an actual change of the stored state is reported
		if (BatteryPolicy.getStoredComponentState(application) != newState)
		{
			// The body is "1|ListenerForScans|" followed by 11 comma-joined values: the two scan
			// permissions as t or f, then the battery limits, drain figures and "brilevex.LPD",
			// which defaults to -1.
			String body = String.format(Locale.US, "1|%s|%s", ListenerForScans.class.getSimpleName(),
					Joiner.joinObjectsWith(",", new Object[]{application.getSharedPrefs().getBoolean("allow_scans", application.getConfigurationDefaults().confKeyCollectAnyAllowed()) ? "t" : "f",
							application.getSharedPrefs().getBoolean("allow_auto_scan", application.getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed()) ? "t" : "f",
							application.getSharedPrefs().getInt("min_battery_level_for_scan_new", application.getConfigurationDefaults().confKeyCollectAnyMinimumBatteryLevel()),
							application.getSharedPrefs().getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()),
							BatteryPolicy.getLastDrainCheck(application),
							application.getSharedPrefs().getInt("max_drainage_passive", application.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()),
							BatteryPolicy.getPassiveDrainWindow(application),
							BatteryPolicy.getDrainRate(application),
							application.getSharedPrefs().getInt("LOCAL.max_drainage_passive", application.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()),
							application.getSharedPrefs().getInt("LOCAL.max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()),
							application.getSharedPrefs().getLong("brilevex.LPD", -1l)}
					)
			);
			if (newState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
			{
				CheckinHelper.reportSubsysDisable(application, body);
			}
			else
			{
				CheckinHelper.reportSubsysEnable(application, body);
				//enabling resets the drain counters
				BatteryPolicy.resetDrainCounters(application);
			}
			// The stored state, not the PackageManager setting, decides whether a change is
			// reported, so a repeat call with the same state sends nothing.
			BatteryPolicy.storeComponentState(application, newState);
		}
	}

	/**
	 * Result of a move check: passed decides the start, distance and ageSeconds keep MAX_VALUE and
	 * -1 when nothing was measured, and message holds the provider or the reason for failing.
	 */
	private static class LocationCheck
	{
		String message = null;
		double distance = Double.MAX_VALUE;
		boolean passed = false;
		long ageSeconds = -1;
	}

	/**
	 * Requests one GPS fix whose result returns to this receiver as GPS_LOCATION with the trigger,
	 * the battery mark and the triggering location as "lat:lon", which becomes the last scan
	 * location if the GPS poll fails.
	 */
	private static void startGpsPoll(Context context, LocationCheck locState, BrilevexApplication application, Location location, CollectTrigger why, int batteryMark)
	{
		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", locState.distance, application.getSharedPrefs().getFloat("min_move_2start", application.getConfigurationDefaults().getMinMoveToStart()));
		Intent pendingResult = new Intent(context, ListenerForScans.class).setAction("com.commonsware.cwac.locpoll.GPS_LOCATION");
		pendingResult.putExtra("fbwc_lastLocation", location.getLatitude() + ":" + location.getLongitude());
		pendingResult.putExtra("why", why);
		pendingResult.putExtra("oejz", batteryMark);

		Intent in = new Intent(context, LocationPoller.class);

		in.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", pendingResult);
		in.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", "gps");

		// The timeout is read from ms_2_initial_gpsfix, default 60, and handed to the poller as
		// seconds.
		in.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", application.getSharedPrefs().getInt("ms_2_initial_gpsfix", 60));
		LocationPollerService.requestLocation(context, in);
		// Set only after the request; if requestLocation throws, the flag keeps its previous
		// value.
		gpsPollInFlight = true;
	}

	/**
	 * Runs after each finished poll chain, success or failure, and applies the battery change
	 * since the mark stored in the poll request.
	 */
	private void handlePollFailure(Intent intent, BrilevexApplication application, int currentBatteryPct)
	{
		int preBatteryPct = intent.getExtras().getInt("oejz", -1);
		// -1 on either side means unknown, so only a log entry is written.
		if (preBatteryPct == -1 || currentBatteryPct == -1)
		{
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", preBatteryPct, currentBatteryPct);
		}
		else
		{
			// Example: mark 80 at request and 77 now gives delta 3; a rise in charge gives a
			// negative delta.
			int delta = preBatteryPct - currentBatteryPct;
			BatteryPolicy.applyBatteryDelta(application, delta);
		}
	}

	/**
	 * Requests a network fix with a fixed 10-second timeout; the result intent targets
	 * this.getClass(), so a subclass receives its own results. Errors are logged and not rethrown,
	 * so the caller's stop reason report still runs.
	 */
	private void startNetworkPoll(final Context context, CollectTrigger why, int batteryMark, STOP_REASON stopReasonA, STOP_REASON stopReasonP)
	{
		try
		{
			onPollRequested(context);
			Intent pendingResult = new Intent(context, this.getClass()).setAction("com.commonsware.cwac.locpoll.NETWORK_LOCATION");
			// Null reasons are stored as well and read back as null, which means not blocked.
			pendingResult.putExtra("com.brilevex.LFS.STOP_REASON_FOR_SCANS", stopReasonA);
			pendingResult.putExtra("com.brilevex.LFS.STOP_REASON_FOR_PERFS", stopReasonP);
			pendingResult.putExtra("why", why);
			pendingResult.putExtra("oejz", batteryMark);

			Intent in = new Intent(context, LocationPoller.class);

			in.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", pendingResult);
			in.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", "network");

			in.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", 10);
			LocationPollerService.requestLocation(context, in);
		}
		catch (Throwable ex)
		{
			AppLogger.getInstance().writeThrowable(this, ex);
		}
	}

	/**
	 * Empty hook called before each network poll request; a subclass may override it.
	 */
	protected void onPollRequested(Context context)
	{

	}


	/**
	 * Same steps as checkScanMove, but with the performance geofence lists and the
	 * perf_lastLocation and perf_lastAcc preferences, so performance moves are tracked apart from
	 * scan moves.
	 */
	private static LocationCheck checkPerfMove(BrilevexApplication application, Location location, double perfMinMoveToStart)
	{
		LocationCheck returnValue = new LocationCheck();
		if (location == null)
		{
			returnValue.passed = false;
			returnValue.distance = Double.MAX_VALUE;
			returnValue.message = "No location provided";
		}
		else
		{
			boolean inwhite = false;
			// Every whitelist geofence is tested and containment in any one is enough; an empty
			// whitelist fails every location.
			for (Geofence geofence : application.getPerfWhitelist())
			{
				inwhite = geofence.isWithin(location.getLatitude(), location.getLongitude()) || inwhite;
			}

			if (inwhite)
			{
				// The first blacklist geofence that contains the point fails the check at once.
				for (Geofence geofence : application.getPerfBlacklist())
				{
					if (geofence.isWithin(location.getLatitude(), location.getLongitude()))
					{
						returnValue.passed = false;
						returnValue.distance = Double.MAX_VALUE;
						returnValue.message = "Blacklist geofence " + geofence;
						return returnValue;
					}
				}

				Double preLatitude = 0d;
				Double preLongitude = 0d;
				// A threshold of exactly 0 passes without reading or writing the stored position.
				if (perfMinMoveToStart == 0)
				{
					returnValue.passed = true;
					returnValue.ageSeconds = 0;
					returnValue.distance = 0;
					returnValue.message = "NO_DISTANCE_CUTOFF";
				}
				else
				{
					if (location != null)
					{
						returnValue.ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000;
						returnValue.message = location.getProvider();

						SharedPreferences sharedPrefs = application.getSharedPrefs();
						String lastLocation = sharedPrefs.getString("perf_lastLocation", null);
						float lastAcc = sharedPrefs.getFloat("perf_lastAcc", 100f);

						// The first position seen is stored and fails the check; this method never
						// overwrites a stored position afterwards.
						if (lastLocation == null)
						{//no previous location stored yet
							returnValue.passed = false;
							application.getSharedPrefs().edit()
									.putString("perf_lastLocation", location.getLatitude() + ":" + location.getLongitude())
									.putFloat("perf_lastAcc", location.getAccuracy())
									.commit();
						}
						else
						{
							try
							{
								// Parses "lat:lon"; a part that isn't a number stays 0.
								preLatitude = Double.valueOf(lastLocation.substring(0, lastLocation.indexOf(":")));
							}
							catch (NumberFormatException ex)
							{
							}
							try
							{
								preLongitude = Double.valueOf(lastLocation.substring(lastLocation.indexOf(":") + 1));
							}
							catch (NumberFormatException ex)
							{
							}

							returnValue.distance = PhilippeLocationManager.greatCircleDistance(location.getLatitude(), location.getLongitude(), preLatitude, preLongitude);
							float maxLatchAcc = Math.max(lastAcc, location.getAccuracy());
							// The move must exceed both the threshold and twice the larger
							// accuracy. Example: threshold 200, stored accuracy 30, new accuracy
							// 120 gives 240, so a move of 220 fails and 250 passes.
							returnValue.passed = returnValue.distance > perfMinMoveToStart && returnValue.distance > maxLatchAcc * 2;
							AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", preLatitude, preLongitude, lastAcc, location.getLatitude(), location.getLongitude(), location.getAccuracy(), returnValue.distance, returnValue.passed);
						}
					}
				}
			}
			else
			{
				returnValue.passed = false;
				returnValue.distance = Double.MAX_VALUE;
				returnValue.message = "Not in white list";
			}
		}
		return returnValue;

	}

	/**
	 * Decides whether a location is far enough from the stored last scan position: it must lie
	 * inside a whitelist geofence, outside every blacklist geofence, and beyond both the threshold
	 * and twice the larger of the two accuracies.
	 */
	private static LocationCheck checkScanMove(BrilevexApplication application, Location location, double minMoveToStart)
	{
		LocationCheck returnValue = new LocationCheck();
		if (location == null)
		{
			returnValue.passed = false;
			returnValue.distance = Double.MAX_VALUE;
			returnValue.message = "No location provided";
		}
		else
		{
			boolean inwhite = false;
			for (Geofence geofence : application.getAutoScanWhitelist())
			{
				inwhite = geofence.isWithin(location.getLatitude(), location.getLongitude()) || inwhite;
			}

			if (inwhite)
			{
				for (Geofence geofence : application.getAutoScanBlacklist())
				{
					if (geofence.isWithin(location.getLatitude(), location.getLongitude()))
					{
						returnValue.passed = false;
						returnValue.distance = Double.MAX_VALUE;
						returnValue.message = "Blacklist geofence " + geofence;
						return returnValue;
					}
				}

				Double preLatitude = 0d;
				Double preLongitude = 0d;
				if (minMoveToStart == 0)
				{
					returnValue.passed = true;
					returnValue.ageSeconds = 0;
					returnValue.distance = 0;
					returnValue.message = "NO_DISTANCE_CUTOFF";
				}
				else
				{
					if (location != null)
					{
						// The age is whole seconds since the fix time; it is kept in the result
						// but not used in the pass decision.
						returnValue.ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000;
						returnValue.message = location.getProvider();

						SharedPreferences sharedPrefs = application.getSharedPrefs();
						// fbwc_lastLocation is also rewritten by onReceive after a failed GPS
						// poll, which moves the reference point; fbwc_lastAcc is written only
						// together with the first position, so it defaults to 100.
						String lastLocation = sharedPrefs.getString("fbwc_lastLocation", null);
						float lastAcc = sharedPrefs.getFloat("fbwc_lastAcc", 100f);

						if (lastLocation == null)
						{//no previous location stored yet
							returnValue.passed = false;
							application.getSharedPrefs().edit()
									.putString("fbwc_lastLocation", location.getLatitude() + ":" + location.getLongitude())
									.putFloat("fbwc_lastAcc", location.getAccuracy())
									.commit();
						}
						else
						{
							try
							{
								preLatitude = Double.valueOf(lastLocation.substring(0, lastLocation.indexOf(":")));
							}
							catch (NumberFormatException ex)
							{
							}
							try
							{
								// Takes everything after the colon; an unparsable value leaves the
								// longitude at 0.
								preLongitude = Double.valueOf(lastLocation.substring(lastLocation.indexOf(":") + 1));
							}
							catch (NumberFormatException ex)
							{
							}

							returnValue.distance = PhilippeLocationManager.greatCircleDistance(location.getLatitude(), location.getLongitude(), preLatitude, preLongitude);
							float maxLatchAcc = Math.max(lastAcc, location.getAccuracy());
							// With the default stored accuracy of 100, the move must exceed 200 or
							// the threshold, whichever is larger, unless the new fix reports a
							// worse accuracy.
							returnValue.passed = returnValue.distance > minMoveToStart && returnValue.distance > maxLatchAcc * 2;
							AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", preLatitude, preLongitude, lastAcc, location.getLatitude(), location.getLongitude(), location.getAccuracy(), returnValue.distance, returnValue.passed);
						}
					}
				}
			}
			else
			{
				returnValue.passed = false;
				returnValue.distance = Double.MAX_VALUE;
				returnValue.message = "Not in white list";
			}
		}
		return returnValue;

	}


}
