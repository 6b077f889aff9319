package com.brilevex.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs map trips: while a trip is on, a map-trip scan is made at the configured interval and
 * each result becomes a node of the trip status. A foreground service with the app's
 * notification keeps the trip going.
 */
final class MapTripManager {

	enum TripType {
		MANUAL
	}

	private final Context context;
	private final DeviceStatusProvider deviceStatusProvider;
	private final SettingsRepository settingsRepository;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BrilevexSDK.BrilevexMapTripListener listener;
	private MapTripStatus status;
	private boolean inProgress;
	private TripType tripType;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (inProgress) {
				try {
					BrilevexSDK.getInstance(context).scanWithReason(WorkType.ScanReason.MAP_TRIP, null);
				} catch (com.brilevex.sdk.exceptions.BrilevexException e) {
					notifyError(e);
				}
				handler.postDelayed(this, settingsRepository.getSettings().getMapTripIntervalSeconds() * 1000L);
			}
		}
	};

	MapTripManager(Context context, DeviceStatusProvider deviceStatusProvider, SettingsRepository settingsRepository) {
		this.context = context;
		this.deviceStatusProvider = deviceStatusProvider;
		this.settingsRepository = settingsRepository;
	}

	synchronized void setListener(BrilevexSDK.BrilevexMapTripListener listener) {
		this.listener = listener;
	}

	synchronized void removeListener() {
		this.listener = null;
	}

	/**
	 * The icon, title and screen are those of the trip notification.
	 */
	synchronized void start(String name, Integer icon, String title, String notifyClassname, TripType tripType) {
		if (inProgress) {
			return;
		}
		this.tripType = tripType;
		this.status = new MapTripStatus(name, Build.MODEL, System.currentTimeMillis());
		this.inProgress = true;
		BaseBrilevexService.start(context, MapTripService.class, notifyClassname, name, title, icon);
		if (listener != null) {
			listener.onMapTripStart();
		}
		handler.post(tick);
	}

	/**
	 * With clean, the finished trip is not kept.
	 */
	synchronized void stop(boolean clean) {
		if (!inProgress) {
			return;
		}
		inProgress = false;
		handler.removeCallbacks(tick);
		BaseBrilevexService.stop(context, MapTripService.class);
		status.finish();
		if (listener != null) {
			listener.onMapTripComplete(status);
		}
		if (clean) {
			status = null;
		}
	}

	synchronized void onScanResult(ScanData scan) {
		if (!inProgress || status == null) {
			return;
		}
		status.addSample(scan);
		if (listener != null) {
			listener.onMapTripStatus(status);
		}
	}

	private synchronized void notifyError(Throwable error) {
		if (listener != null) {
			listener.onMapTripError(error);
		}
	}

	synchronized void clear() {
		if (!inProgress) {
			status = null;
		}
	}

	synchronized MapTripStatus getStatus() {
		return status;
	}

	synchronized boolean isInProgress() {
		return inProgress;
	}
}
