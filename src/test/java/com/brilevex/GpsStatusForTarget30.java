package com.brilevex;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadow: Robolectric refuses GpsStatus above API 30; the platform serves it to a target-30 app
 * from the GNSS status, which a test feeds with simulateGnssStatus.
 */
@Implements(LocationManager.class)
public class GpsStatusForTarget30 extends ShadowLocationManager {
	private GnssStatus last = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				last = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		});
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, last), ClassParameter.from(int.class, 0));
	}
}
