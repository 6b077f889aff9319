/*
 * Tracks battery state and background energy use, and decides whether passive scanning and event
 * collection must pause. Live battery figures come from the sticky ACTION_BATTERY_CHANGED
 * broadcast, read fresh on each call. Usage counters, drainage limits, quiet-period end times and
 * sync timestamps are kept in the application's shared preferences; the only in-memory state is
 * the cached charging flag and the scale-saved flag. The counting methods (energy, events, wake
 * weights, precise discharge) feed the drainage formulas. isPassiveQuiet and isEventsQuiet compare
 * those formulas against limits that updateDrainageLimits splits from the combined budget, and
 * when a quiet window starts they set a wake-up alarm that broadcasts its end to Listener6.
 */
package telsavan.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.DayTimeRange;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.flattened.Listener6;
import telsavan.log.AppLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class BatteryPolicy{

	/**
	 * Returned by getLastSyncStatus and getL3SyncStatus when no status has been stored, so callers
	 * can tell "never set" apart from a stored response code.
	 */
	private static int	DEFAULT_SYNC_STATUS	= -12345;

	/**
	 * Guards cachedCharging. The Boolean has three states: true for charging or full, false for
	 * not charging, and null for unknown or no broadcast.
	 */
	private static Object		lock		= new Object();
	private static Boolean		cachedCharging = null;
	
	private static void setCachedCharging(Boolean b){
		synchronized (lock) {
			cachedCharging = b;
		}
	}
	private static Boolean getCachedCharging(){
		synchronized (lock) {
			return cachedCharging;
		}
	}
	
	/**
	 * Refreshes the cached charging state from the current sticky broadcast and then returns the
	 * cache, so an unknown state reads as false.
	 */
	public static boolean isCharging(Context context)
	{
		int status;
		Context appContext = context.getApplicationContext();

		// Read the sticky battery broadcast.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing; the call only returns the last sticky battery intent,
		// or null if none has been sent.
		Intent batteryStatus = appContext.registerReceiver(null, ifilter);
		if (batteryStatus == null)
		{
			// no battery information available: state unknown
			setCachedCharging(null);
		}
		else
		{
			status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A missing status extra gives -1, which falls to the default branch and counts as not
			// charging rather than unknown.
			switch (status)
			{
				case BatteryManager.BATTERY_STATUS_CHARGING:
				// A full battery still counts as charging, because the device has to be on power
				// to report full.
				case BatteryManager.BATTERY_STATUS_FULL:
					// we are charging
					setCachedCharging(true);					
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					// state unknown
					setCachedCharging(null);					
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				default:
					setCachedCharging(false);					
					break;
			}
		}

		// The value is read back through the lock rather than kept in a local, so the result is
		// whatever the cache holds at this point.
		Boolean b = getCachedCharging();
		return (b!=null && b);
	}
	
	/**
	 * Returns false when no level can be read. Example: level 14 with a stored minimum of 15 gives
	 * true, and level 15 gives false.
	 */
	public static boolean isBatteryLow(BrilevexApplication app)
	{
		Integer level = getBatteryLevel(app, null);
		if (level!=null)
		{
			int minimumLevel = app.getSharedPrefs().getInt("min_battery_level_for_scan_new", 
					app.getConfigurationDefaults().confKeyCollectAnyMinimumBatteryLevel());
			if (level.intValue()<minimumLevel)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by the battery getters below. It returns null when the platform has no sticky battery
	 * broadcast yet.
	 */
	private static Intent getBatteryIntent(BrilevexApplication app){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Context appContext = app.getApplicationContext();
		return appContext.registerReceiver(null, ifilter);
	}

	/**
	 * Adds three terms: energy counter / msch, (events on battery - energy additions on battery) /
	 * mewc, and background event weight / mw. Example: ECrt 250000 with msch 100000 gives 2; NEv
	 * 2500 and NEWc 500 with mewc 1000 give 2; weight 30 with mw 15 gives 2; the result is 6.
	 */
	public static int getEventDrainage(BrilevexApplication app)
	{
		long msch = app.getSharedPrefs().getLong("num_ms_4batt", 100000L);
		int mewc = app.getSharedPrefs().getInt("num_events_wo_checkint_4batt", 1000);
		float mw = app.getSharedPrefs().getFloat("num_wakes_4batt", 15.0f);
		// This reads the same per-addition counter that addEnergy increments while on battery.
		int startNumberObao = app.getSharedPrefs().getInt("brilevex.NEWc", 0);
		int startNumberEv = app.getSharedPrefs().getInt("brilevex.NEv", 0);

		// Integer division truncates here, so an energy counter below msch adds nothing.
		int extraDrainageMSCheckIn = (int)(getEnergyCounter(app)/msch);
		// Each term is truncated separately. If NEWc exceeds NEv, the middle term is negative and
		// lowers the total.
		int extraDrainageCutCheckIn = extraDrainageMSCheckIn+(int)(((startNumberEv-startNumberObao)/mewc));
		// The int sum is added to the float weight term, and the fraction is dropped only after
		// that addition.
		int result = (int)(extraDrainageCutCheckIn+getBackgroundEventWeight(app)/mw);

		long lastResetTS = app.getSharedPrefs().getLong("brilevex.BDLR", 0);
		
		return result;
		
	}
	
	/**
	 * Splits by plug state. While plugged in, the count and energy go to the _wc keys, which no
	 * drainage formula here reads; only battery-side additions raise getEventDrainage.
	 */
	public static void addEnergy(BrilevexApplication app, long e)
	{
		boolean isCharging = isPlugged(app);
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try{
			if (isCharging){
				int currentcounter = app.getSharedPrefs().getInt("brilevex.NEWc_wc", 0);
				currentcounter++;
				edit.putInt("brilevex.NEWc_wc", currentcounter);
				long current = app.getSharedPrefs().getLong("brilevex.ECrt_wc", 0);
				current = current+e;
				edit.putLong("brilevex.ECrt_wc", current);
			}
			else{			
				int currentcounter = app.getSharedPrefs().getInt("brilevex.NEWc", 0);
				currentcounter++;
				edit.putInt("brilevex.NEWc", currentcounter);
				long current = app.getSharedPrefs().getLong("brilevex.ECrt", 0);
				current = current+e;
				edit.putLong("brilevex.ECrt", current);
			}
		} catch (Exception ee)
		{
			// ignore
		} finally {
			// Commit runs in finally, so any puts staged before an exception are still written.
			edit.commit();
		}	
	}
	
	
	/**
	 * Each recorder splits one wake between the passive and event accounts; every split adds up to
	 * 1.0.
	 */
	public static void recordMixedWakeup(BrilevexApplication app){
		addWakeWeights(app, 0.5f,0.5f);
	}
	public static void recordPassiveWakeup(BrilevexApplication app){
		addWakeWeights(app, 1.0f,0.0f);
	}
	public static void recordEventWakeup(BrilevexApplication app){
		addWakeWeights(app, 0.0f,1.0f);
	}
	
	/**
	 * Counts only wakes taken with the screen off and on battery. Other wakes leave both weights
	 * unchanged.
	 */
	private static void addWakeWeights(BrilevexApplication app, float pWeight, float eWeight){
		boolean isScreenOn = ScreenStateMonitor.isScreenOn(app);
		boolean wasCharging = isPlugged(app);
		if (!isScreenOn && !wasCharging){
			SharedPreferences.Editor edit = app.getSharedPrefs().edit();
			float lastEventWeight = app.getSharedPrefs().getFloat("brilevex.NWFE_bu", 0);
			edit.putFloat("brilevex.NWFE_bu", lastEventWeight+eWeight);
			float lastPassiveWeight = app.getSharedPrefs().getFloat("brilevex.NWFP_bu", 0);
			edit.putFloat("brilevex.NWFP_bu", lastPassiveWeight+pWeight);
			edit.commit();
		}
	}	
	
	public static float getBackgroundPassiveWeight(BrilevexApplication app)
	{
		return app.getSharedPrefs().getFloat("brilevex.NWFP_bu", 0.f);
	}
	

	/**
	 * Passive weight divided by mw, plus the running precise-discharge total, truncated to long.
	 * Example: weight 45 with mw 15 gives 3; with a precise total of 4 the result is 7.
	 */
	public static long getPassiveDrainage(BrilevexApplication app)
	{
		float mw = app.getSharedPrefs().getFloat("num_wakes_4batt", 15.0f);
		// The stored long is read into a float so it can be added to the weight term in one
		// expression.
		float preciseReading = app.getSharedPrefs().getLong("PRECISE_BATTERY_DISCHARGE_", 0);

		long extraDrainageCutCheckIn = (long)(getBackgroundPassiveWeight(app)/mw+preciseReading);
		long result = extraDrainageCutCheckIn;
		long lastResetTS = app.getSharedPrefs().getLong("brilevex.BDLR", 0);
		return result;
	}

	/**
	 * Reaching the limit counts as exceeded (>=). The limit comes from the
	 * LOCAL.max_drainage_combined key, falling back to the configured default.
	 */
	public static boolean isCombinedDrainageExceeded(BrilevexApplication app){
		return getEventDrainage(app)+getPassiveDrainage(app)>=app.getSharedPrefs().getInt("LOCAL.max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage());
	}
	
	public static boolean isEventDrainageExceeded(BrilevexApplication app){
		// Compares only the event formula, against the LOCAL.max_drainage_events key or its
		// configured default.
		return getEventDrainage(app)>=app.getSharedPrefs().getInt("LOCAL.max_drainage_events", app.getConfigurationDefaults().confKeyCollectEventsMaxBatteryDrainage());
	}
	
	public static boolean isPassiveDrainageExceeded(BrilevexApplication app){
		// Compares only the passive formula, against the LOCAL.max_drainage_passive key or its
		// configured default.
		return getPassiveDrainage(app)>=app.getSharedPrefs().getInt("LOCAL.max_drainage_passive", app.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage());
	}
	
	/**
	 * The int event term is widened and added to the long passive term.
	 */
	public static long getTotalDrainage(BrilevexApplication app){
		return getEventDrainage(app)+getPassiveDrainage(app);
	}

	
	
	
	/**
	 * Battery-side energy total built by addEnergy and cleared by resetDrainageCounters.
	 */
	public static long getEnergyCounter(BrilevexApplication app)
	{
		return app.getSharedPrefs().getLong("brilevex.ECrt", 0);
	}
	
	/**
	 * Number of addEnergy calls made while on battery.
	 */
	public static int getEventsWithoutCheckInCount(BrilevexApplication app)
	{
		return app.getSharedPrefs().getInt("brilevex.NEWc", 0);
	}

	/**
	 * Number of recordEvent calls made while on battery.
	 */
	public static int getEventCount(BrilevexApplication app)
	{
		return app.getSharedPrefs().getInt("brilevex.NEv", 0);
	}
	
	public static float getBackgroundEventWeight(BrilevexApplication app)
	{
		return app.getSharedPrefs().getFloat("brilevex.NWFE_bu", 0.f);
	}
	
	/**
	 * Cross-checks the computed percentage against the sysfs charge counter. It keeps basedOnValue
	 * when the file is missing, cannot be read, or differs by more than 10. Example: based on 50,
	 * a reading of 57 returns 57 and a reading of 65 returns 50.
	 */
	private static Integer readBatteryCharge(int basedOnValue)
	{
		FileReader fr = null;
		BufferedReader br = null;
		int result = basedOnValue; // return original value if we don't manage to read one from sys/class		
		try {
			fr = new FileReader("/sys/class/power_supply/battery/charge_counter");
			br = new BufferedReader(fr);
			String in = br.readLine();
			int valueReadFromCounter = Integer.valueOf(in);			

			// The accepted band is inclusive: with basedOnValue 50, readings from 40 to 60 pass.
			if (valueReadFromCounter>basedOnValue+10 || valueReadFromCounter < basedOnValue-10){
				// reading differs by more than 10 from the computed level: keep our own number.
				return result;
			}
			
			// A reading up to 10 above a level of 100 can reach 110, so it is clamped into 0..100.
			if (valueReadFromCounter > 100)
			{
				valueReadFromCounter = 100;
			}
			if (valueReadFromCounter < 0)
			{
				valueReadFromCounter = 0;
			}
			result = valueReadFromCounter;
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			//ignore
		} finally {
			// Both readers are closed independently, and errors while closing are swallowed so
			// they cannot replace the result.
			if (fr!=null)
			{
				try {		
					fr.close();
				} catch (Throwable ee)
				{
					// ignore
				}
			}
			if (br!=null)
			{
				try {		
					br.close();
				} catch (Throwable ee)
				{
					// ignore
				}
			}
		}
		return result;
		
	}
	
	
	
	
	/**
	 * Returns null when there is no broadcast. A missing EXTRA_PRESENT is treated as present.
	 */
	public static Boolean isBatteryPresent(BrilevexApplication app)
	{
		Intent batteryStatus = getBatteryIntent(app);
		if (batteryStatus==null)
		{
			return null;
		} else {
			return batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		}
	}
	
	/**
	 * Returns the platform health code, or -1 when the extra is missing, or null when there is no
	 * broadcast.
	 */
	public static Integer getBatteryHealth(BrilevexApplication app)
	{
		Intent batteryStatus = getBatteryIntent(app);
		if (batteryStatus==null)
		{
			return null;
		} else {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			return level;
		}
	}

	/**
	 * EXTRA_PLUGGED is 0 on battery, -1 here when missing, and null with no broadcast. Any other
	 * value (AC, USB, wireless) counts as plugged, even when isCharging reports not charging.
	 */
	public static boolean isPlugged(BrilevexApplication app){
		Integer v = getPluggedState(app);
		return v!=null && v!= -1 && v!= 0;
	}
	
	public static Integer getPluggedState(BrilevexApplication app){
		Intent batteryStatus = getBatteryIntent(app);
		if (batteryStatus==null)
		{
			return null;
		} else {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			return level;
		}		
	}
	
	public static Integer getBatteryStatus(BrilevexApplication app)
	{
		Intent batteryStatus = getBatteryIntent(app);
		if (batteryStatus==null)
		{
			return null;
		} else {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			return level;
		}
	}
	
	/**
	 * Accepts a caller's intent so a battery intent already in hand need not be fetched again. The
	 * level is 100*level/scale, truncated; example: level 150 with scale 200 gives 75.
	 */
	public static Integer getBatteryLevel(BrilevexApplication app, Intent batteryIntent)
	{
		if (batteryIntent==null)
		{
			batteryIntent = getBatteryIntent(app);
		}
		if (batteryIntent==null)
		{
			return null;
		} else {
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			
			// A missing level or a zero or missing scale returns null, which also keeps the
			// division below from using zero.
			if (level<0 || scale<=0)
			{
				return null;
			}

			// A non-100 scale is stored only on the first such reading in this process; the static
			// flag skips the write after that.
			if (scale!=100 && !scaleSaved)
			{
				scaleSaved = true;
				SharedPreferences.Editor edit = app.getSharedPrefs().edit();
				edit.putInt("BATTERY_SCALE", scale);			
				edit.commit();
				
			}
			
			// The float product keeps precision before truncation; with scale 100 the level passes
			// through unchanged.
			Integer result = (int)((100.f*level)/scale);

			// read from system file on motorolas
			if (Build.MANUFACTURER!=null && Build.MANUFACTURER.toLowerCase().equals("motorola"))
			{
				// On devices reporting this manufacturer, the sysfs counter may replace the
				// computed level, within readBatteryCharge's ±10 band.
				result = readBatteryCharge(result);
			}
			return result;
		}
	}

	
	/**
	 * Synchronized on the class, so this read-add-write does not interleave with
	 * recordBatteryDelta or resetDrainageCounters. Negative readings are dropped.
	 */
	public static synchronized void addPreciseDischarge(BrilevexApplication app, int reading)
	{
		if (reading<0)
		{
			return; // assume nothing happened
		} else {			
			long current = app.getSharedPrefs().getLong("PRECISE_BATTERY_DISCHARGE_", 0);
			SharedPreferences.Editor edit = app.getSharedPrefs().edit();
			edit.putLong("PRECISE_BATTERY_DISCHARGE_", reading+current);
			edit.commit();
			
			// Logs the new running total under the given tag.
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", current+reading);
		}
	}
	

	
	// resets all drainage counters and records the reset time.
	public static synchronized void resetDrainageCounters(BrilevexApplication app){
		// The keys are removed rather than zeroed, so every getter falls back to its default of 0.
		// The per-weekday PRECISE_BATTERY_DISCHARGE_<day> keys are not among those removed.
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();

		edit.remove("PRECISE_BATTERY_DISCHARGE_");
		edit.remove("brilevex.NEv");
		edit.remove("brilevex.NEv_wc");
		edit.remove("brilevex.NEWc");
		edit.remove("brilevex.NEWc_wc");
		edit.remove("brilevex.ECrt");
		edit.remove("brilevex.ECrt_wc");
		edit.remove("brilevex.NWFE_bu");
		edit.remove("brilevex.NWFP_bu");
		
		// Marks the start of the new sample, which getLastDrainCheck, getPassiveSampleTime and
		// getDrainRate measure from.
		edit.putLong("brilevex.BDLR", System.currentTimeMillis());
		edit.commit();
	}
	
	
	/**
	 * Moves the seven per-weekday counts from keys without a flag to the "true" form that
	 * getPerfCount reads. The old keys are removed, so a repeated call finds none and stores 0
	 * under each new key.
	 */
	public static void migratePerfCounters(BrilevexApplication app)
	{
		
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try {
			for (int i=0;i<7;i++)
			{
				int lookupValue = app.getSharedPrefs().getInt("NUMBER_OF_PERFS"+String.valueOf(i), 0);
				edit.putInt("NUMBER_OF_PERFS"+"true"+String.valueOf(i), lookupValue);
				edit.remove("NUMBER_OF_PERFS"+String.valueOf(i));
			}
		} catch (Exception ee)
		{
			// ignore
		} finally {
			edit.commit();
		}	
		
	}
	
	/**
	 * Keeps only today's counter for the given flag. Date.getDay gives 0 for Sunday through 6 for
	 * Saturday. Example: on Wednesday (3), keys 0–2 and 4–6 are removed and key 3 is incremented,
	 * so the count restarts when the weekday changes.
	 */
	public static void incrementPerfCount(BrilevexApplication app, boolean pImperfect)
	{
		
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try {
			int day = (new Date()).getDay();
			for (int i=0;i<7;i++)
			{
				if (i!=day)
				{
					edit.remove("NUMBER_OF_PERFS"+String.valueOf(pImperfect)+String.valueOf(i));
				} else {		
					int lookupValue = app.getSharedPrefs().getInt("NUMBER_OF_PERFS"+String.valueOf(pImperfect)+String.valueOf(i), 0);
					edit.putInt("NUMBER_OF_PERFS"+String.valueOf(pImperfect)+String.valueOf(i), lookupValue+1);
				}
			}
		} catch (Exception ee)
		{
			// ignore
		} finally {
			edit.commit();
		}	
		
	}



	/**
	 * Same rolling one-day scheme as incrementPerfCount, for the NUMBER_OF_SCANS keys.
	 */
	public static void incrementScanCount(BrilevexApplication app)
	{
		
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try {
			int day = (new Date()).getDay();
			for (int i=0;i<7;i++)
			{
				if (i!=day)
				{
					edit.remove("NUMBER_OF_SCANS"+String.valueOf(i));				
				} else {
					int lookupValue = app.getSharedPrefs().getInt("NUMBER_OF_SCANS"+String.valueOf(i), 0);
					edit.putInt("NUMBER_OF_SCANS"+String.valueOf(i), lookupValue+1);
				}
			}
		} catch (Exception ee)
		{
			// ignore
		} finally {
			edit.commit();
		}	
		
	}

	
	/**
	 * While plugged in, the event goes to NEv_wc; only the battery-side NEv feeds
	 * getEventDrainage.
	 */
	public static void recordEvent(BrilevexApplication app)
	{
		boolean isCharging = isPlugged(app);

		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try{
			if (isCharging){
				int currentcounter = app.getSharedPrefs().getInt("brilevex.NEv_wc", 0);
				currentcounter++;
				edit.putInt("brilevex.NEv_wc", currentcounter);
			}
			else{			
				int currentcounter = app.getSharedPrefs().getInt("brilevex.NEv", 0);
				currentcounter++;
				edit.putInt("brilevex.NEv", currentcounter);
			}
		} catch (Exception ee)
		{
			// ignore
		} finally {
			edit.commit();
		}	
	}






	/**
	 * Reads the key for today's weekday. After the day changes, this returns 0 until the first
	 * increment of the new day.
	 */
	public static int getScanCountToday(BrilevexApplication app)
	{
		int day = (new Date()).getDay();
		return app.getSharedPrefs().getInt("NUMBER_OF_SCANS"+String.valueOf(day), 0);
	}




	/**
	 * Reads the NUM_WAKES key for today's weekday, with 0 when absent.
	 */
	public static int getWakesToday(BrilevexApplication app)
	{
		int day = (new Date()).getDay();	
		return app.getSharedPrefs().getInt("NUM_WAKES"+String.valueOf(day), 0);
	}
	/**
	 * null sums both kinds of run, true counts only imperfect runs, and false counts only perfect
	 * runs.
	 */
	public static int getPerfCount(BrilevexApplication app, Boolean pImperfect)
	{
		int day = (new Date()).getDay();
		
		int result = 0;
		if (pImperfect==null || pImperfect.booleanValue()==true)
		{
			result += app.getSharedPrefs().getInt("NUMBER_OF_PERFS"+"true"+String.valueOf(day), 0);
		}
		if (pImperfect==null || pImperfect.booleanValue()==false)
		{
			result += app.getSharedPrefs().getInt("NUMBER_OF_PERFS"+"false"+String.valueOf(day), 0);
		}		
		return result;		
	}
	/**
	 * Share of today's runs that were perfect. Example: 3 perfect out of 4 gives 75. With no runs,
	 * 0.0/0 is NaN and the int cast turns it into 0.
	 */
	public static int getPerfPercent(BrilevexApplication app)
	{
		return (int)(100.0*getPerfCount(app, false)/getPerfCount(app, null));		
	}
	


	/**
	 * Whether the current day and time falls into one of the configured daytime ranges.
	 * Returns true when no ranges are configured.
	 */
	public static boolean isInDaytimeRange(BrilevexApplication app){
		// Only a null collection means "always in range"; a non-null empty collection falls
		// through the loop and returns false.
		Collection<DayTimeRange> dtrs = app.getDaytimeRanges();
		if (dtrs!=null)
		{
			Calendar cal = Calendar.getInstance();
			// Calendar numbers Sunday as 1 through Saturday as 7. This maps Sunday to 0, matching
			// Date.getDay; Monday (2) becomes 1.
			int day = (cal.get(Calendar.DAY_OF_WEEK)-1+7)%7;
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			for (DayTimeRange dtr :dtrs){
				if (dtr.matches(day, hour, minute)){
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns true while passive scanning has to stay quiet.
	 */
	
	public static boolean isPassiveQuiet(BrilevexApplication app)
	{
		// Checks run in a fixed order: daytime range, then drainage and low battery, then starting
		// a new quiet window, then an existing window, and otherwise clearing the window.
		boolean result = false;
		// Re-splits the combined limit before any drainage check, so the per-kind limits follow
		// the current settings.
		updateDrainageLimits(app, app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
		boolean fullQRequired = app.getSharedPrefs().getBoolean("passive_quiet_r", app.getConfigurationDefaults().confKeyPassiveQuietRequired());
		boolean pQueued = app.getSharedPrefs().getBoolean("brilevex.DPQP", false);
		long startTS = app.getSharedPrefs().getLong("brilevex.BPQTS", 0);		 
		// Outside the daytime ranges it stays quiet without touching the pending flag or the
		// window.
		if (!BatteryPolicy.isInDaytimeRange(app)){
			return true;
		} 
		else if (BatteryPolicy.isCombinedDrainageExceeded(app) ||
					BatteryPolicy.isPassiveDrainageExceeded(app) ||
					BatteryPolicy.isBatteryLow(app)){
			// Flags a pending quiet period, so that once drainage and battery recover, a full
			// quiet window can start.
			app.getSharedPrefs().edit().putBoolean("brilevex.DPQP", true).commit();
			return true;
		}		
		else if (fullQRequired && pQueued && startTS<System.currentTimeMillis())
		{
			SharedPreferences.Editor e = app.getSharedPrefs().edit();
			e.remove("brilevex.DPQP");
			// A last full sync of 0 is the epoch date, which is never today, so the else branch
			// computes a time long past and no window starts.
			Date dateLastFullSync = new Date(BatteryPolicy.getLastFullSync(app));
			Date today = new Date(); 
			long newStartTS = System.currentTimeMillis();			
			if (today.getYear()==dateLastFullSync.getYear() &&
				today.getMonth()==dateLastFullSync.getMonth() &&
				today.getDate()==dateLastFullSync.getDate())
			{
				// If the last full sync was today, the window ends the configured number of hours
				// from now. Example: 6 hours gives now + 21600000 ms.
				newStartTS = newStartTS + app.getSharedPrefs().getInt("passive_quiet_h",app.getConfigurationDefaults().confKeyPassiveQuietHours())*60*60*1000;
			}
			else {
				// Otherwise the end is one day after the last full sync plus the quiet hours. If
				// that time has already passed, no window starts.
				newStartTS = BatteryPolicy.getLastFullSync(app) + 86400000 + app.getSharedPrefs().getInt("passive_quiet_h", app.getConfigurationDefaults().confKeyPassiveQuietHours())*60*60*1000;							
			}
			// Only a future end starts a window and sets the alarm. In both cases the commit below
			// still removes the pending flag.
			if (newStartTS > System.currentTimeMillis())
			{
				result = true;
				e.putLong("brilevex.BPQTS", newStartTS);
				BatteryPolicy.schedulePassiveQuietEnd(app, newStartTS);
			} 
			e.commit();
		}
		else if (startTS>=System.currentTimeMillis()){
			result = true;
		}
		else 
		{
			// Reached when the window is over or none was set; removing the key returns startTS to
			// 0 on the next call.
			SharedPreferences.Editor e = app.getSharedPrefs().edit();
			e.remove("brilevex.BPQTS");
			e.commit();
		}
		return result;
	}


	/**
	 * Mirrors isPassiveQuiet for event collection, with three differences: a low battery wins even
	 * while charging; charging otherwise ends the check as not quiet; and there is no
	 * daytime-range check. The window is based on the last L3 sync time.
	 */
	public static boolean isEventsQuiet(BrilevexApplication app)
	{
		boolean result = false;
		updateDrainageLimits(app, app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
		boolean quiet_r = app.getSharedPrefs().getBoolean("events_quiet_r", app.getConfigurationDefaults().confKeyEventsQuietRequired());
		boolean quiet_queue = app.getSharedPrefs().getBoolean("brilevex.DEQP", false);
		boolean isCharging = BatteryPolicy.isCharging(app);
		long current_qts = app.getSharedPrefs().getLong("brilevex.BEQTS", 0);		 

		
		// A low battery is checked before charging, so it forces quiet even while plugged in.
		if (BatteryPolicy.isBatteryLow(app))
		{
			app.getSharedPrefs().edit().putBoolean("brilevex.DEQP", true).commit();
			result = true;
		}
		else if (isCharging){
			// do nothing
			result = false;
		}
		else if (BatteryPolicy.isCombinedDrainageExceeded(app) ||
					BatteryPolicy.isEventDrainageExceeded(app)){
			// Flags a pending event quiet period for the window logic below.
			app.getSharedPrefs().edit().putBoolean("brilevex.DEQP", true).commit();
			result = true;
		}		
		else if (quiet_r && quiet_queue && current_qts<System.currentTimeMillis())
		{
			SharedPreferences.Editor e = app.getSharedPrefs().edit();
			e.remove("brilevex.DEQP");
			// As with passive quiet, a last L3 sync of 0 never matches today, so the computed end
			// lies in the past.
			Date dateLastEventSync = new Date(BatteryPolicy.getLastL3Sync(app));
			Date today = new Date(); 
			long newStartTS = System.currentTimeMillis();			
			if (today.getYear()==dateLastEventSync.getYear() &&
				today.getMonth()==dateLastEventSync.getMonth() &&
				today.getDate()==dateLastEventSync.getDate())
			{
				newStartTS = newStartTS + app.getSharedPrefs().getInt("events_quiet_h",app.getConfigurationDefaults().confKeyEventsQuietHours())*60*60*1000;
			}
			else {
				newStartTS = BatteryPolicy.getLastL3Sync(app) + 86400000 + app.getSharedPrefs().getInt("events_quiet_h", app.getConfigurationDefaults().confKeyEventsQuietHours())*60*60*1000;							
			}
			if (newStartTS>System.currentTimeMillis())
			{
				result = true;
				e.putLong("brilevex.BEQTS", newStartTS);
				BatteryPolicy.scheduleEventsQuietEnd(app, newStartTS);
			}
			e.commit();
		}
		else if (current_qts<System.currentTimeMillis()){
			SharedPreferences.Editor e = app.getSharedPrefs().edit();
			e.remove("brilevex.BEQTS");
			e.commit();
		}
		else
		{
			// The stored window end is still in the future.
			result = true;
		}
		return result;
	}

	/**
	 * Process-lifetime flag for getBatteryLevel. It resets when the process restarts, so the scale
	 * is written again at most once per process.
	 */
	private static boolean scaleSaved = false;
	
	
	/**
	 * Adds today's weekday discharge count, narrowed from long to int, to the running
	 * precise-discharge total through addPreciseDischarge.
	 */
	public static void applyPreciseDischarge(BrilevexApplication app)
	{
		int day = (new Date()).getDay();
		long stored = app.getSharedPrefs().getLong("PRECISE_BATTERY_DISCHARGE_"+String.valueOf(day), 0);
		int passiveDrainage = (int)stored;
		BatteryPolicy.addPreciseDischarge(app, passiveDrainage);		
	}
	
	/**
	 * FLAG_UPDATE_CURRENT with a fixed request code and action gives the same PendingIntent each
	 * time, so a new call replaces the earlier alarm instead of adding one. RTC_WAKEUP uses
	 * wall-clock time and wakes the device.
	 */
	public static void scheduleEventsQuietEnd(BrilevexApplication app, long pTS)
	{
		Intent intent = new Intent(app, Listener6.class).setAction(
				"com.brilevex.ACTION_END_EVENTS_QUIET_PERIOD");
		AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 220576,intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, pTS, pendingIntent);
	}

	/**
	 * Uses its own request code and action, so passive and event end alarms never replace each
	 * other.
	 */
	public static void schedulePassiveQuietEnd(BrilevexApplication app, long pTS)
	{
		Intent intent = new Intent(app, Listener6.class).setAction(
				"com.brilevex.ACTION_END_PASSIVE_QUIET_PERIOD");
		AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 220376,intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, pTS, pendingIntent);
	}

	/**
	 * Splits the combined limit: passive = total / (ratio + 1) when event collection is allowed,
	 * otherwise the whole total; passive is 0 if passive scanning is not allowed; events get the
	 * rest. Example: total 10 with ratio 1.5 gives passive 4 and events 6.
	 */
	public static void updateDrainageLimits(BrilevexApplication app, int totalLimit){
		float edratio = app.getSharedPrefs().getFloat("drainage_events_to_passive_ratio", app.getConfigurationDefaults().confKeyDrainageEventsToPassiveRatio());
		
		int max_drainage_passive = (int)(totalLimit/((CommonCONST.isEventCollectionAllowed(app)?edratio:0)+1f));
		if (!CommonCONST.isPassiveOrAutoScanAllowed(app)){
			max_drainage_passive = 0;
		}
		int max_drainage_events = totalLimit-max_drainage_passive;
		
		int edmax = app.getSharedPrefs().getInt("drainage_events_maxvalue", app.getConfigurationDefaults().confKeyDrainageEventsMaxValue()); 
				
		// Events are capped at edmax, and the surplus goes back to passive. Example: edmax 5 turns
		// the 4/6 split into 5/5.
		if (max_drainage_events>edmax)
		{
			max_drainage_events = edmax;
			max_drainage_passive = totalLimit - max_drainage_events;
		}
		
		// Any split that would exceed the total leaves the stored limits unchanged.
		if (max_drainage_events>totalLimit){
			return;
		}
		if (max_drainage_passive>totalLimit){
			return;
		}
		if (max_drainage_passive + max_drainage_events > totalLimit){
			return;
		}
		
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		// Only limits that differ from their stored or default values are staged; the commit runs
		// either way.
		if (app.getSharedPrefs().getInt("max_drainage_events", app.getConfigurationDefaults().confKeyCollectEventsMaxBatteryDrainage()) != (int)max_drainage_events)
		{
			edit.putInt("max_drainage_events", (int)max_drainage_events);
		}
		if (app.getSharedPrefs().getInt("max_drainage_passive", app.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage())!= (int)max_drainage_passive)
		{
			edit.putInt("max_drainage_passive", (int)max_drainage_passive);
		}
		if (app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()) != (int)totalLimit)
		{
			edit.putInt("max_drainage_combined", (int)totalLimit);
		}
		edit.commit();
	}

	/**
	 * Wall-clock time of the last full sync, which isPassiveQuiet uses to place its quiet window.
	 */
	public static void recordLastFullSync(BrilevexApplication app)
	{
		app.getSharedPrefs().edit().putLong("brilevex.LFS.le2", System.currentTimeMillis()).commit();				
	}
	
	public static long getLastFullSync(BrilevexApplication app){
		return app.getSharedPrefs().getLong("brilevex.LFS.le2", 0);
	}
	
	/**
	 * Stores the response code; getLastSyncStatus returns DEFAULT_SYNC_STATUS until this is first
	 * called.
	 */
	public static void setLastSyncStatus(BrilevexApplication app, int pResponseCode){
		app.getSharedPrefs().edit().putInt("brilevex.LFS.lks2", pResponseCode).commit();		
	}
	public static int getLastSyncStatus(BrilevexApplication app){
		return app.getSharedPrefs().getInt("brilevex.LFS.lks2", DEFAULT_SYNC_STATUS);		
	}

	/**
	 * Wall-clock time of the last L3 sync, which isEventsQuiet uses to place its quiet window.
	 */
	public static void recordLastL3Sync(BrilevexApplication app)
	{
		app.getSharedPrefs().edit().putLong("brilevex.L3.le2", System.currentTimeMillis()).commit();				
	}
	
	public static long getLastL3Sync(BrilevexApplication app){
		return app.getSharedPrefs().getLong("brilevex.L3.le2", 0);
	}
	
	public static void setL3SyncStatus(BrilevexApplication app, int pResponseCode){
		app.getSharedPrefs().edit().putInt("brilevex.L3.lks2", pResponseCode).commit();		
	}
	public static int getL3SyncStatus(BrilevexApplication app){
		return app.getSharedPrefs().getInt("brilevex.L3.lks2", DEFAULT_SYNC_STATUS);		
	}

	// Names the callers use for the figures and steps above.

	public static boolean isBatteryTooLow(BrilevexApplication app){
		return isBatteryLow(app);
	}

	public static Integer readBatteryLevel(BrilevexApplication app, Intent batteryIntent){
		return getBatteryLevel(app, batteryIntent);
	}

	public static Integer getBatteryMark(BrilevexApplication app, Intent batteryIntent){
		return getBatteryLevel(app, batteryIntent);
	}

	public static Integer getBatteryStatusSummary(BrilevexApplication app){
		return getBatteryStatus(app);
	}

	public static Integer getBatteryStatusDetail(BrilevexApplication app){
		return getBatteryHealth(app);
	}

	public static long getCombinedDrainage(BrilevexApplication app){
		return getTotalDrainage(app);
	}

	public static long getCombinedDischargeDetail(BrilevexApplication app){
		return getTotalDrainage(app);
	}

	public static long getPassiveDischargeDetail(BrilevexApplication app){
		return getPassiveDrainage(app);
	}

	public static long getPassiveDrainWindow(BrilevexApplication app){
		return getPassiveDrainage(app);
	}

	public static boolean isCombinedDischargeExceeded(BrilevexApplication app){
		return isCombinedDrainageExceeded(app);
	}

	public static boolean isPassiveDischargeExceeded(BrilevexApplication app){
		return isPassiveDrainageExceeded(app);
	}

	public static int getPassivePerfsToday(BrilevexApplication app, Boolean pImperfect){
		return getPerfCount(app, pImperfect);
	}

	public static int getDailyWakeCount(BrilevexApplication app){
		return getWakesToday(app);
	}

	/**
	 * Counts a passive performance run; a run made with the screen on is counted as imperfect.
	 */
	public static void apply(BrilevexApplication app, boolean screenOn){
		// Passes the screen state straight through as the imperfect flag, so a screen-on run lands
		// in the "true" counters.
		incrementPerfCount(app, screenOn);
	}

	public static void applyMaxDrainage(BrilevexApplication app, int totalLimit){
		updateDrainageLimits(app, totalLimit);
	}

	public static void setMaxBackgroundDrainage(BrilevexApplication app, int totalLimit){
		updateDrainageLimits(app, totalLimit);
	}

	/**
	 * A check-in is charged to the energy counter with its whole duration in ms.
	 */
	public static void accountForCheckin(BrilevexApplication app, long elapsed){
		addEnergy(app, elapsed);
	}

	public static void applyBatteryDelta(BrilevexApplication app, int delta){
		addPreciseDischarge(app, delta);
	}

	/**
	 * Adds a discharge seen during a passive session to today's count, in percent. A negative
	 * delta (charging) is ignored.
	 */
	public static synchronized void recordBatteryDelta(BrilevexApplication app, int delta){
		// Negative deltas return before any key is read or written.
		if (delta<0)
		{
			return;
		}
		// Keyed by weekday 0–6 from Date.getDay; applyPreciseDischarge later adds this day's count
		// to the running total.
		String key = "PRECISE_BATTERY_DISCHARGE_"+String.valueOf((new Date()).getDay());
		app.getSharedPrefs().edit().putLong(key, app.getSharedPrefs().getLong(key, 0)+delta).commit();
	}

	public static long getBatteryDrainToday(BrilevexApplication app){
		return app.getSharedPrefs().getLong("PRECISE_BATTERY_DISCHARGE_"+String.valueOf((new Date()).getDay()), 0);
	}

	public static int getScreenOffDrainPercent(BrilevexApplication app){
		// Narrows today's long count to int.
		return (int)getBatteryDrainToday(app);
	}

	public static void clearDischargeCounters(BrilevexApplication app){
		resetDrainageCounters(app);
	}

	public static void resetDrainCounters(BrilevexApplication app){
		resetDrainageCounters(app);
	}

	public static void resetDrainageBaseline(BrilevexApplication app){
		resetDrainageCounters(app);
	}

	/**
	 * Time of the last counter reset, when the current drain sample started.
	 */
	public static long getLastDrainCheck(BrilevexApplication app){
		return app.getSharedPrefs().getLong("brilevex.BDLR", 0);
	}

	/**
	 * Length in ms of the current drain sample.
	 */
	public static long getPassiveSampleTime(BrilevexApplication app){
		// With no reset recorded, BDLR is 0, so the sample spans from the epoch to now.
		return System.currentTimeMillis()-getLastDrainCheck(app);
	}

	/**
	 * Combined drainage per hour of the current sample; 0 while the sample is empty.
	 */
	public static long getDrainRate(BrilevexApplication app){
		long sample = getPassiveSampleTime(app);
		// Multiplying before dividing keeps precision. Example: a total of 6 over a 2-hour sample
		// (7200000 ms) gives 6 * 3600000 / 7200000 = 3 per hour.
		return sample<=0 ? 0 : getTotalDrainage(app)*3600000L/sample;
	}

	/**
	 * Passive collection is blocked, restricted or disabled while it has to stay quiet.
	 */
	public static boolean isBatteryBlocked(BrilevexApplication app){
		return isPassiveQuiet(app);
	}

	public static boolean isRestricted(BrilevexApplication app){
		return isPassiveQuiet(app);
	}

	public static boolean isEnabled(BrilevexApplication app){
		return !isPassiveQuiet(app);
	}

	/**
	 * The wake limit applies on battery only; it is reached with the combined drainage.
	 */
	public static boolean isLimitEnabled(BrilevexApplication app){
		// Limits apply only when not charging; an unknown charging state counts as not charging,
		// so the limit stays on.
		return !isCharging(app);
	}

	public static boolean isLimitReached(BrilevexApplication app){
		return isCombinedDrainageExceeded(app);
	}

	/**
	 * While charging, wakes use the shorter high period.
	 */
	public static boolean useHighWakePeriod(BrilevexApplication app){
		return isCharging(app);
	}

	/**
	 * Updates the cached charging state and splits the combined limit anew.
	 */
	public static void refreshBatteryState(BrilevexApplication app){
		// Called only to refresh the cached charging state; the returned value is discarded.
		isCharging(app);
		updateDrainageLimits(app, app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
	}

	public static void refresh(BrilevexApplication app){
		refreshBatteryState(app);
	}

	/**
	 * Removes the stored drainage limits, so the configuration defaults apply again.
	 */
	public static void resetDrainageSettings(BrilevexApplication app){
		// Once these keys are removed, every getInt above falls back to the configuration default.
		app.getSharedPrefs().edit().remove("max_drainage_combined").remove("max_drainage_events").remove("max_drainage_passive").commit();
	}

	/**
	 * Clears the limit settings first, then the counters; each step commits on its own.
	 */
	public static void resetPolicy(BrilevexApplication app){
		resetDrainageSettings(app);
		resetDrainageCounters(app);
	}

	public static int getStoredComponentState(BrilevexApplication app){
		// -1 when no state has been stored.
		return app.getSharedPrefs().getInt("brilevex.LFSCS", -1);
	}

	public static void storeComponentState(BrilevexApplication app, int state){
		app.getSharedPrefs().edit().putInt("brilevex.LFSCS", state).commit();
	}

	public static long getFirstCheckTimestamp(BrilevexApplication app){
		return app.getSharedPrefs().getLong("brilevex.FCTS", 0);
	}

	/**
	 * Overwrites any earlier value with the current time on each call.
	 */
	public static void initFirstCheckTimestamp(BrilevexApplication app){
		app.getSharedPrefs().edit().putLong("brilevex.FCTS", System.currentTimeMillis()).commit();
	}

	public static long getSecondCheckTimestamp(BrilevexApplication app){
		return app.getSharedPrefs().getLong("brilevex.SCTS", 0);
	}

	/**
	 * Overwrites any earlier value with the current time on each call.
	 */
	public static void initSecondCheckTimestamp(BrilevexApplication app){
		app.getSharedPrefs().edit().putLong("brilevex.SCTS", System.currentTimeMillis()).commit();
	}

	public static void schedulePassiveQuietPeriodEnd(BrilevexApplication app, long pTS){
		schedulePassiveQuietEnd(app, pTS);
	}

	public static void scheduleEventsQuietPeriodEnd(BrilevexApplication app, long pTS){
		scheduleEventsQuietEnd(app, pTS);
	}

}
