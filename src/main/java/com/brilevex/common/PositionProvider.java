package com.brilevex.common;

import android.location.Location;

/**
 * Common contract for the network and Play Services sources chosen by LocationHelper.create.
 */
public interface PositionProvider  {
	
	public void stop();

	public Location getLastLocation();

	public boolean isEnabled();

	public default Location getLocation() {
		return getLastLocation();
	}

	public default Location current() {
		return getLastLocation();
	}
}
