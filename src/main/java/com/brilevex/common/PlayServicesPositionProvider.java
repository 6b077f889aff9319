package com.brilevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;

/**
 * Location source backed by a Play Services API client. Updates start only in onConnected, never
 * from the constructor.
 */
@SuppressLint("MissingPermission")
public class PlayServicesPositionProvider implements com.google.android.gms.common.api.c.b,
		com.google.android.gms.common.api.c.c_2, com.google.android.gms.location.h, PositionProvider {

	private Context context;
	private LocationRequest locationRequest;
	public Location lastLocation = null;
	private com.google.android.gms.common.api.c apiClient;
	private int updateCount = 0;
	private HandlerThread handlerThread;
	public boolean enabled = true;
	private long startTime;
	private boolean connecting = false;
	/**
	 * Create a new {@link PlayServicesPositionProvider}
	 */
	public PlayServicesPositionProvider(Context context) {
		this.context = context;
		locationRequest = LocationRequest.a();
		locationRequest.a(102);
		locationRequest.a(50000L);
		locationRequest.b(1000L);

		/* only build the API client when Play Services are available */
		if (com.google.android.gms.common.d.a(context) != ConnectionResult.SUCCESS) {
			apiClient = null;
		} else {
			apiClient = new com.google.android.gms.common.api.c.a(context).a(com.google.android.gms.location.j.a)
					.a((com.google.android.gms.common.api.c.b) this).a((com.google.android.gms.common.api.c.c_2) this).b();
			apiClient.c();
			// Stays true until onConnected or onConnectionFailed runs. stop() reads it to decide
			// whether to drop apiClient.
			connecting = true;
			// Same start/stop subtraction as the network provider, giving the active duration in
			// startTime.
			startTime -= System.currentTimeMillis();
		}
	}

	/**
	 * Reads the platform network provider, not Play Services. Null when the service is absent or
	 * the provider is disabled.
	 */
	static Location getLastKnownLocation(Context ctx) {
		LocationManager mgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return (mgr != null && mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ? mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
	}
	
	@Override
	public void stop() {
		if (apiClient != null) {
			// Each teardown step swallows IllegalStateException, so a client that never connected
			// still reaches the remaining steps.
			try {
				com.google.android.gms.location.j.b.a(apiClient,this);
			} catch(IllegalStateException e) { }
			try {
				apiClient.d();
			} catch(IllegalStateException e) { }
			if(!connecting) {
				apiClient = null; // we are not connecting so free memory
			}
			startTime += System.currentTimeMillis();
			try {
				// handlerThread exists only after onConnected. Otherwise the exception thrown here
				// is swallowed below.
				if(handlerThread.getLooper() != null) {
					handlerThread.getLooper().quit();
				}
			} catch (final Throwable t) {
			}
		}
		context = null;
	}

	@Keep
	@KeepName
	@Override
	public void onConnected(Bundle connectionHint) {
		// Cleared first, so a later stop() releases the client even if the setup below fails.
		connecting = false;
		if (apiClient != null && apiClient.e()) {
			enabled = true;
			try {
				lastLocation = com.google.android.gms.location.j.b.a(apiClient);
				// Updates are delivered on this thread's looper, which stop() quits.
				handlerThread = new HandlerThread(this + " thread");
				handlerThread.start();
				com.google.android.gms.location.j.b.a(apiClient, locationRequest, this,handlerThread.getLooper());
			
			} catch (final IllegalStateException e) { 
				// ignored
			}
		}
	}

	@Keep
	@KeepName
	public void onDisconnected() {
	}

	@Keep
	@KeepName
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// After a failure, enabled keeps its initial true and lastLocation stays null.
		connecting = false;
	}

	@Keep
	@KeepName
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		updateCount++;
	}
	@Override
	public void a(int cause) {
	}

	@Override
	public Location getLastLocation() {
		return lastLocation;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
