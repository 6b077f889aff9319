/*
 * Tracks whether the device screen is on, both from screen on and off broadcasts and by querying
 * the system directly. The constructor fetches the PowerManager and, when asked, registers a
 * receiver whose callbacks update a cached flag and off-time and then notify the listener;
 * stopListening unregisters it. Live queries go through queryScreenOn and queryScreenState, which
 * read the display state by reflection on newer platforms and fall back to
 * PowerManager.isScreenOn. isScreenOnNow and its aliases return the live answer, not the cached
 * flag.
 */
package com.brilevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import telsavan.log.AppLogger;

public class ScreenStateMonitor {
	
	private ScreenStateListener listener;
	
	private BroadcastReceiver screenReceiver;
	private Context context;
	private Boolean screenOn = null;
	private long screenOffSince;
	private PowerManager powerManager;
	private Method screenOnMethod;
	
	public ScreenStateMonitor(Context context, Boolean screenOn) {
		this(context, screenOn, true);
	}
	
	public void forceScreenOn() {
		// Changes only the cached flag; the live queries behind isScreenOnNow ignore it.
		this.screenOn = true;
	}
	
	public void setListener(ScreenStateListener listener) {
		this.listener = listener;
	}
	
	public ScreenStateMonitor(Context context, Boolean screenOn, boolean registerScreenOnOffIntent) {
		this.context = context;
		this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			try {
				// findMethod returns null rather than throwing when the method is absent; the
				// initial screenOn argument is kept only on platforms older than this check.
				screenOnMethod = findMethod(PowerManager.class, "isScreenOn");
			} catch (Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
		} else {
			this.screenOn = screenOn;
		}
		
		if(registerScreenOnOffIntent) {
			screenReceiver = new BroadcastReceiver() {
				public void onReceive (Context context, Intent intent) {
					onScreenIntent(intent);
				}
			};
			// Register for Intent broadcasts about the screen turning on / off
			IntentFilter screenIntentFilter = new IntentFilter();
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// The receiver stays registered until stopListening is called on this instance.
			context.registerReceiver(screenReceiver, screenIntentFilter);
		}
	}

	protected void onScreenIntent(Intent intent) {
		if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOn = true;
			screenOffSince = 0;
		} else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOn = false;
			screenOffSince = System.currentTimeMillis();
		}
		
		if(listener!=null) {
			// The listener gets the cached flag just updated; it may still be unset if setListener
			// has not been called yet, hence the null check.
			listener.onScreenChanged(screenOn);
		}
	}
	
	public static boolean isScreenOn(BrilevexApplication app) 
	{
		return queryScreenOn(app, (PowerManager) app.getSystemService(Context.POWER_SERVICE));
	}
	
	public static int getScreenState(BrilevexApplication app) 
	{
		return queryScreenState(app, (PowerManager) app.getSystemService(Context.POWER_SERVICE));
	}
	public boolean isScreenOnNow() {
		return queryScreenOn(context, powerManager);
	}
	private static Boolean queryScreenOn(Context context, PowerManager pm) 
	{
		Boolean isScreenOn;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
		{
			isScreenOn = Boolean.valueOf(pm.isScreenOn());
		} 
		else 
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display[] displays = new Display[] { wm.getDefaultDisplay() };
			
			// The array holds only the default display, so indexing with DEFAULT_DISPLAY, which is
			// 0, picks that one element.
			Display display = displays[Display.DEFAULT_DISPLAY];
			
			try 
			{
				final Method getStateMethod = Display.class.getMethod("getState");
				
				final Integer state = (Integer) getStateMethod.invoke(display);
				// A dozing display counts as on, and any other reported state, off included, gives
				// false.
				isScreenOn = 
					state==null ? 
						Boolean.valueOf(pm.isScreenOn()) // handle cases when state might not have been taken into account 
						: 	
						Boolean.valueOf(state == Display.STATE_ON || state == Display.STATE_DOZE);
			} 
			catch (Throwable t) 
			{
				// Failed to obtain state from Display.getState
				isScreenOn = Boolean.valueOf(pm.isScreenOn());
			}
		}
		
		return isScreenOn;
	}
	
	private static int queryScreenState(Context context, PowerManager pm) 
	{
		int screenState;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
		{
			screenState = pm.isScreenOn() ?
					Display.STATE_ON
					:
					Display.STATE_OFF
					;

		} 
		else 
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display[] displays = new Display[] { wm.getDefaultDisplay() };
			
			Display display = displays[Display.DEFAULT_DISPLAY];
			
			try 
			{
				final Method getStateMethod = Display.class.getMethod("getState");

				final Integer state = (Integer) getStateMethod.invoke(display);
				// Returns the raw Display state number, so callers may see doze or other states
				// besides on and off; older platforms give only STATE_ON or STATE_OFF.
				screenState = 
					state == null ? 
						pm.isScreenOn() ?
							Display.STATE_ON : 
							Display.STATE_OFF
						: state;
			} 
			catch (Throwable t) 
			{
				// Failed to obtain state from Display.getState
				screenState = pm.isScreenOn() ? 
						Display.STATE_ON :
						Display.STATE_OFF;
			}
		}

		return screenState;
	}
	public void stopListening() {
        if(null!=screenReceiver) {
			try {
				// Android throws when the receiver is not registered, for example on a second
				// call; the failure is logged and otherwise ignored.
				context.unregisterReceiver(screenReceiver);
			} catch(Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
		}
	}
	private Method findMethod(Class<?> clazz, String methodName) {	
		Method method = null;
		
		try {
			method = clazz.getMethod(methodName);
		} catch(java.lang.NoSuchMethodException nsme) {
			// do nothing : already initialized
		} catch(java.lang.NoSuchMethodError nsme2) {
			// do nothing: already initialized
		}
		
		return method;
	}
	public long getTimeSinceScreenOff() {
		// Returns -1 until a screen-off broadcast arrives, and again after a screen-on broadcast
		// resets it; for example, off at 1000 ms and now at 4000 ms gives 3000.
		return 0==screenOffSince ? -1 :
		System.currentTimeMillis() - screenOffSince ;
	}
	public void addScreenExtras(Intent intent) {
		// Both extras are text: screen is true or false, scs is the state number, and each is
		// queried live when this is called.
		intent.putExtra("screen", String.valueOf(isScreenOnNow()))
        .putExtra("scs", String.valueOf(queryScreenState(context,powerManager)));
	}

	public void addToIntent(Intent intent) {
		addScreenExtras(intent);
	}

	/**
	 * True while the screen is on.
	 */
	public static boolean currentState(BrilevexApplication app) {
		return isScreenOn(app);
	}

	/**
	 * The Display state number, as in the "scs" extra of addScreenExtras.
	 */
	public static int getScreenChangeState(BrilevexApplication app) {
		return getScreenState(app);
	}

	public boolean isActive() {
		return isScreenOnNow();
	}

	public Boolean isScheduled() {
		return isScreenOnNow();
	}

	public Boolean snapshot() {
		return isScreenOnNow();
	}

	public void stop() {
		stopListening();
	}
}
