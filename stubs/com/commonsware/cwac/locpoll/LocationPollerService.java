// Plain stand-in for com.commonsware.cwac.locpoll.LocationPollerService (CWAC LocPoll), written
// because that library is not served by any registry. It polls the requested LocationManager
// provider for one fix within the requested timeout, then broadcasts the request's EXTRA_INTENT
// with either EXTRA_LOCATION, or EXTRA_ERROR ("Timeout!" or provider disabled) and
// EXTRA_LASTKNOWN. The request's other extras are copied onto the result, since callers put
// values such as "WHY" on the request and read them back from the result. A partial wake lock is
// held while polls are pending. The service must be declared in the manifest.
package com.commonsware.cwac.locpoll;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class LocationPollerService extends Service {

	private static final String TAG = "LocationPollerService";
	private static final int DEFAULT_TIMEOUT_SECS = 120;
	private static PowerManager.WakeLock wakeLock;

	private HandlerThread thread;
	private Handler handler;
	private int pending;
	private int lastStartId;

	/**
	 * Takes the wake lock and starts the service with the request.
	 */
	public static void requestLocation(Context context, Intent request) {
		synchronized (LocationPollerService.class) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.setReferenceCounted(true);
			}
			wakeLock.acquire();
		}
		Intent service = new Intent(context, LocationPollerService.class);
		service.putExtras(request);
		if (context.startService(service) == null) {
			Log.w(TAG, "LocationPollerService is not declared; no poll");
			releaseWakeLock();
		}
	}

	private static void releaseWakeLock() {
		synchronized (LocationPollerService.class) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void onDestroy() {
		thread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		synchronized (this) {
			pending++;
			lastStartId = startId;
		}
		final Intent request = intent == null ? new Intent() : intent;
		handler.post(new Runnable() {
			@Override
			public void run() {
				poll(request);
			}
		});
		return START_NOT_STICKY;
	}

	private void poll(Intent request) {
		Intent result = request.getParcelableExtra(LocationPoller.EXTRA_INTENT);
		String provider = request.getStringExtra(LocationPoller.EXTRA_PROVIDER);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (result == null || provider == null || lm == null) {
			Log.w(TAG, "poll request without EXTRA_INTENT or EXTRA_PROVIDER");
			finish();
			return;
		}
		Poll poll = new Poll(request, result, provider, lm);
		boolean enabled;
		try {
			enabled = lm.isProviderEnabled(provider);
		} catch (RuntimeException e) {
			enabled = false;
		}
		if (!enabled) {
			result.putExtra(LocationPoller.EXTRA_ERROR_PROVIDER_DISABLED, true);
			poll.fail(LocationPoller.ERROR_PROVIDER_DISABLED);
			return;
		}
		try {
			lm.requestLocationUpdates(provider, 0L, 0f, poll, thread.getLooper());
		} catch (RuntimeException e) {
			// permission denied or unknown provider: reported as a timeout, at once
			Log.w(TAG, "cannot poll " + provider, e);
			poll.run();
			return;
		}
		int secs = request.getIntExtra(LocationPoller.EXTRA_TIMEOUT_SECS, DEFAULT_TIMEOUT_SECS);
		handler.postDelayed(poll, secs * 1000L);
	}

	/**
	 * One pending poll: the first fix or the timeout (run()) ends it.
	 */
	private class Poll implements LocationListener, Runnable {
		private final Intent request;
		private final Intent result;
		private final String provider;
		private final LocationManager lm;
		private boolean done;

		Poll(Intent request, Intent result, String provider, LocationManager lm) {
			this.request = request;
			this.result = result;
			this.provider = provider;
			this.lm = lm;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (!done) {
				handler.removeCallbacks(this);
				deliver(location);
			}
		}

		@Override
		public void run() {
			if (!done) {
				fail(LocationPoller.ERROR_TIMEOUT);
			}
		}

		void fail(String error) {
			Location lastKnown = null;
			try {
				lastKnown = lm.getLastKnownLocation(provider);
			} catch (RuntimeException e) {
				// no permission: no last known location
			}
			result.putExtra(LocationPoller.EXTRA_ERROR, error);
			result.putExtra(LocationPoller.EXTRA_LASTKNOWN, lastKnown);
			deliver(null);
		}

		private void deliver(Location location) {
			done = true;
			try {
				lm.removeUpdates(this);
				Bundle extras = request.getExtras();
				if (extras != null) {
					Bundle copy = new Bundle(extras);
					for (String key : extras.keySet()) {
						if (key.startsWith("com.commonsware.cwac.locpoll.") || result.hasExtra(key)) {
							copy.remove(key);
						}
					}
					result.putExtras(copy);
				}
				if (location != null) {
					result.putExtra(LocationPoller.EXTRA_LOCATION, location);
				}
				sendBroadcast(result);
			} catch (RuntimeException e) {
				Log.w(TAG, "cannot deliver poll result", e);
			} finally {
				finish();
			}
		}

		@Override
		public void onStatusChanged(String p, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String p) {
		}

		@Override
		public void onProviderDisabled(String p) {
		}
	}

	private void finish() {
		releaseWakeLock();
		synchronized (this) {
			if (--pending == 0) {
				stopSelf(lastStartId);
			}
		}
	}
}
