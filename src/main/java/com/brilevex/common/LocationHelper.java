package com.brilevex.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public class LocationHelper {

	/**
	 * Check whether Google Play Services are available on the device.
	 */
	private static boolean isPlayServicesAvailable(Context ctx) {
		boolean available = false;

		try {
			// Any result other than SUCCESS counts as unavailable.
			if (ConnectionResult.SUCCESS == com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)) {
				available = true;
			}
		} catch (IllegalStateException ilse) {
			Log.e("SSDK","You forgot to add the Google Play Services version to your manifest. Killing app so you notice this",ilse);
			// Ends the process instead of falling back, so a missing manifest entry cannot go
			// unnoticed.
			Process.killProcess(Process.myPid());
		}

		return available;
	}

	/**
	 * Uses the Play Services provider only when it is available and "coarse_pos_impl" is
	 * "playservices" (the default). Otherwise uses the network provider.
	 */
	public static PositionProvider create(BrilevexApplication app) {
		String implCfg = app.getSharedPrefs().getString(
				"coarse_pos_impl", "playservices");
		return isPlayServicesAvailable(app) && "playservices".equals(implCfg)
							? new PlayServicesPositionProvider(app)
							: new NetworkPositionProvider(app);
	}
	
	/**
	 * Returns the last known network {@link Location} from the Android
	 * location API.
	 */
	public static Location getLastLocation(final Context ctx) {
		return isPlayServicesAvailable(ctx) ? PlayServicesPositionProvider.getLastKnownLocation(ctx)
											: NetworkPositionProvider.getLastKnownLocation(ctx);
	}

	/**
	 * Attach data from the supplied {@link Location} into the extras bundle on
	 * the intent.
	 */
	public static void putLocationExtras(Location loc, Intent intent) {
		// All four extras are stored as strings. A null location leaves the intent unchanged.
		if (loc != null) {
			intent.putExtra("c_time",String.valueOf(loc.getTime())).putExtra("c_longitude",String.valueOf(loc.getLongitude()))
			.putExtra("c_latitude",String.valueOf(loc.getLatitude())).putExtra("c_accuracy",String.valueOf(loc.getAccuracy()));
		}
	}

}
