/*
 * On each onStart, the activity takes a wake lock and shows dialog 0 when no location timestamp
 * exists yet or the last one is under 20 seconds old. If onStart follows an earlier onStop, it
 * also restarts a handler loop that checks the screen every 5 seconds. Every acquire is paired
 * with beginUse and every release with endUse on the application. onStop ends the loop, stops
 * screen monitoring and drops the lock. The dialog's OK button only closes the activity, while its
 * cancel button stops the scan first.
 */
package com.brilevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;

import com.brilevex.common.STOP_REASON;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.coverage.scan.BrilevexScanHelper;
import com.brilevex.ui.OkCancelDialog;

import telsavan.res.R;

/**
 * Shows the screen-off warning dialog and keeps the screen awake while it is displayed.
 */
public class ScreenOffWarningActivity extends Activity {

	private ViewerApplication viewerApplication;

	private ScreenStateMonitor screenWatcher;

	private boolean wasStopped = false;

	private PowerManager.WakeLock wakeLock;

	/**
	 * A message that arrives after onStop set wasStopped does nothing and is not re-posted, which
	 * ends the loop.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long howOld = System.currentTimeMillis() - viewerApplication.lastLocationTs;

			if (!wasStopped) {
				// If the screen went off, a fresh lock is taken. Its ACQUIRE_CAUSES_WAKEUP flag
				// turns the screen back on when it is acquired.
				if (screenWatcher.isScreenOnNow() == false) {
					releaseWakeLock();
					acquireWakeLock();
				}
				handler.sendEmptyMessageDelayed(0, 5000);
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewerApplication = (ViewerApplication) getApplication();

		setContentView(R.layout.activity_empty);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A repeat launch of the running activity re-takes the lock, which wakes the screen again.
		releaseWakeLock();
		acquireWakeLock();
	}

	protected void dismiss() {
		finish();
	}

	protected void stopScanAndFinish() {
		BrilevexScanHelper.stopScanWithReason(this, true, STOP_REASON.SO_WARN_MANUAL);
		finish();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int pId) {
		Dialog dialog;
		switch (pId) {
		// Both buttons store warn_if_screen_off as false when "never show again" is checked. Any
		// other dialog id gets an empty AlertDialog.
		case 0:
			final OkCancelDialog okCancelDialog = new OkCancelDialog(this, true, true);
			dialog = okCancelDialog;
			okCancelDialog.setCancelText(getString(R.string.brilevex_screenoff_warning_no));
			okCancelDialog.setTitleRes(R.string.brilevex_screenoff_warning_title);
			okCancelDialog.setContentRes(R.string.brilevex_screenoff_warning_message);
			okCancelDialog.setOkListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// check if the Status should be remembered
					if (okCancelDialog.isNeverShowAgainChecked()) {
						viewerApplication.getSharedPrefs().edit()
						.putBoolean("warn_if_screen_off", false)
						.commit();
					}
					dismiss();
				}
			});
			okCancelDialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// check if the Status should be remembered
					if (okCancelDialog.isNeverShowAgainChecked()) {
						viewerApplication.getSharedPrefs().edit()
						.putBoolean("warn_if_screen_off", false)
						.commit();
					}
					stopScanAndFinish();

				}
			});

			break;
		default:
			dialog = (new AlertDialog.Builder(this)).create();
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		// wasStopped is set first so that a message already queued in the handler stops the loop.
		wasStopped = true;
		screenWatcher.stopListening();
		releaseWakeLock();
		super.onStop();
	}

	/**
	 * Releases the wake lock if held.
	 */
	private void releaseWakeLock() {
		// Nulling the field turns a second call into a no-op, so endUse runs once for each
		// beginUse.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			viewerApplication.endUse(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		viewerApplication.addEventFlag(18L);

		// acquire the wake lock
		releaseWakeLock();
		acquireWakeLock();

		screenWatcher = new ScreenStateMonitor(this, null, true);

		// With no timestamp, the timestamp is set to now and the dialog is shown. Otherwise the
		// dialog appears only if the last location is under 20 * 1000 ms old: 12 s ago shows it,
		// 25 s ago does not.
		if (viewerApplication.lastLocationTs == 0) {
			viewerApplication.lastLocationTs = System.currentTimeMillis();
			showDialog(0);
		} else if (System.currentTimeMillis() - viewerApplication.lastLocationTs < 20 * 1000) {
			showDialog(0);
		}
		// resume the periodic screen check after a previous stop
		if (wasStopped)
		{
			handler.sendEmptyMessage(0);
		}
		wasStopped = false;
	}

	/**
	 * Acquires a screen wake lock that also turns the screen on.
	 */
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		if (pm != null) {
			wakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.SCREEN_DIM_WAKE_LOCK, getClass()
					.getName());
			if (wakeLock != null) {
				// Because the lock is not reference counted, a single release frees it however
				// often acquire was called.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
				viewerApplication.beginUse(this);
			}
		}

	}

}
