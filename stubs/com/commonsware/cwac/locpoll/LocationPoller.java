// Plain stand-in for com.commonsware.cwac.locpoll.LocationPoller (CWAC LocPoll), written because
// that library is not served by any registry. It holds the extra names and hands a broadcast
// request on to LocationPollerService.
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationPoller extends BroadcastReceiver {

	/** Intent to broadcast with the result (the receiver named in the request). */
	public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
	/** LocationManager provider to poll. */
	public static final String EXTRA_PROVIDER = "com.commonsware.cwac.locpoll.EXTRA_PROVIDER";
	/** Seconds to wait for a fix. */
	public static final String EXTRA_TIMEOUT_SECS = "com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS";
	/** The fix, in the result. */
	public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";
	/** The provider's last known location, in a result without a fix. */
	public static final String EXTRA_LASTKNOWN = "com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
	/** Error text, in a result without a fix. */
	public static final String EXTRA_ERROR = "com.commonsware.cwac.locpoll.EXTRA_ERROR";
	/** True in the result when the provider is disabled. */
	public static final String EXTRA_ERROR_PROVIDER_DISABLED = "com.commonsware.cwac.locpoll.EXTRA_ERROR_PROV_DISABLED";

	public static final String ERROR_TIMEOUT = "Timeout!";
	public static final String ERROR_PROVIDER_DISABLED = "Location provider disabled!";

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationPollerService.requestLocation(context, intent);
	}
}
