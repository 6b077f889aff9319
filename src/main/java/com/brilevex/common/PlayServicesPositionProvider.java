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
public class PlayServicesPositionProvider implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, PositionProvider {

	private Context context;
	private LocationRequest locationRequest;
	public Location lastLocation = null;
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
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
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(102);
		locationRequest.setInterval(50000L);
		locationRequest.setFastestInterval(1000L);

		/* only build the API client when Play Services are available */
		if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			apiClient = null;
		} else {
			apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context).addApi(com.google.android.gms.location.LocationServices.API)
					.addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this).addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this).build();
			apiClient.connect();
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
				com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,this);
			} catch(IllegalStateException e) { }
			try {
				apiClient.disconnect();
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
		if (apiClient != null && apiClient.isConnected()) {
			enabled = true;
			try {
				lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
				// Updates are delivered on this thread's looper, which stop() quits.
				handlerThread = new HandlerThread(this + " thread");
				handlerThread.start();
				com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this,handlerThread.getLooper());
			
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
	public void onConnectionSuspended(int cause) {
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
