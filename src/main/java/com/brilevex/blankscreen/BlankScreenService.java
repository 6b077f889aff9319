/*
 * Service that holds a partial CPU wake lock from onCreate to onDestroy and watches screen on and
 * off broadcasts. Intent actions switch tracking on and off. BlackScreenActivity's started and
 * stopped actions keep screenOn in step with whether that activity is showing. While tracking,
 * only screen-off events act: each one flips screenOn. If screenOn becomes false, an
 * "ACTION_FINISH" broadcast closes the activity. Otherwise the screen is woken and the activity
 * launched. Repeated screen-offs therefore alternate between showing and closing the black screen.
 */
package com.brilevex.blankscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.brilevex.coverage.BaseService;

public class BlankScreenService extends BaseService {

	private PowerManager.WakeLock wakeLock;
	private BroadcastReceiver screenReceiver;

	/**
	 * screenOn means the black activity is showing, not the display state.
	 */
	private boolean screenOn=false;
	private boolean tracking=false;

	@Override
	protected void handleServiceMessage(Intent intent, int startId) {
		if ("com.brilevex.BLANK_ACTIVITY_STOPPED".equals(intent.getAction())) {
			screenOn=false;
		} else if ("com.brilevex.BLANK_ACTIVITY_STARTED".equals(intent.getAction())) {
			screenOn=true;
		} else if ("com.brilevex.BLANK_START_TRACKING".equals(intent.getAction())) {
			tracking=true;
		} else if ("com.brilevex.BLANK_STOP_TRACKING".equals(intent.getAction())) {
			tracking=false;
			// Only the stop-tracking action calls stopIfIdle, passing this start id.
			stopIfIdle(startId);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , BlankScreenService.class.getSimpleName());
		// Held for the whole service life and released in onDestroy.
		wakeLock.acquire();
 		
		screenOn=false;
		tracking=false;

		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		screenReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (tracking) {
					String action=intent.getAction();
					if (action == null) return;
					// Trace: with screenOn false, SCREEN_OFF flips it to true and launches the
					// activity; with it true, the next SCREEN_OFF flips to false and sends the
					// finish. SCREEN_ON changes nothing either way.
					if (!(action.equals(Intent.ACTION_SCREEN_ON)&&screenOn)) {
						if (action.equals(Intent.ACTION_SCREEN_OFF)) {
							if (screenOn) {
								screenOn=false;
							} else {
								screenOn=true;
							}
							if (!screenOn) {
								Intent returnIntent=new Intent();
								returnIntent.setAction("ACTION_FINISH");
								sendBroadcast(returnIntent);
							} else {
								wakeScreen();

								Intent fordwardIntent=new Intent(BlankScreenService.this, BlackScreenActivity.class);
								// A service has no task of its own, so NEW_TASK is required;
								// CLEAR_TASK starts the activity in a fresh task.
								fordwardIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fordwardIntent);
							}
						}
					}
				}

			};
		};

		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void wakeScreen() {
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// a separate lock, so the partial wake lock held since onCreate stays referenced
        PowerManager.WakeLock screenLock = mgr.newWakeLock(
        		PowerManager.SCREEN_DIM_WAKE_LOCK |
        		PowerManager.ACQUIRE_CAUSES_WAKEUP , 
        		BlankScreenService.class.getSimpleName());
        // Acquiring with ACQUIRE_CAUSES_WAKEUP switches the screen on; the immediate release
        // leaves the display on without holding it.
        screenLock.acquire();
        screenLock.release();
	}

	@Override
	protected boolean isReady() {
		return false;
	}

}
