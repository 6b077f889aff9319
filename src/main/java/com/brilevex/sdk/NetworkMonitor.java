package com.brilevex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the radio access network; a change of network generation asks for a scan that
 * records the change.
 */
final class NetworkMonitor {

	interface Listener {
		void onNetworkTypesChanged(List<NetworkTypeUpdate> networkTypeUpdates);
	}

	static final class NetworkTypeUpdate {
		@SerializedName("from")
		final String from;
		@SerializedName("to")
		final String to;
		@SerializedName("time")
		final long time;

		NetworkTypeUpdate(String from, String to, long time) {
			this.from = from;
			this.to = to;
			this.time = time;
		}
	}

	private final Context context;
	private final Listener listener;
	private final List<NetworkTypeUpdate> pendingUpdates = new ArrayList<>();
	private String lastType;
	private BroadcastReceiver receiver;

	NetworkMonitor(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	void configure(SdkConfig config, boolean disabled) {
		synchronized (this) {
			if (disabled && receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			} else if (!disabled && receiver == null) {
				lastType = currentType();
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						check();
					}
				};
				context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}

	/**
	 * An alarm also looks for a change that no broadcast reported.
	 */
	void onAlarm(io.reactivex.Single<SdkConfig> config, long time, Intent intentData) {
		config.subscribe(c -> check(), error -> check());
	}

	private void check() {
		List<NetworkTypeUpdate> updates = null;
		synchronized (this) {
			String type = currentType();
			if (!type.equals(lastType)) {
				pendingUpdates.add(new NetworkTypeUpdate(lastType, type, System.currentTimeMillis()));
				lastType = type;
				updates = new ArrayList<>(pendingUpdates);
				pendingUpdates.clear();
			}
		}
		if (updates != null) {
			listener.onNetworkTypesChanged(updates);
		}
	}

	private String currentType() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
		if (active == null || !active.isConnected()) {
			return "NONE";
		}
		if (active.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		return NetworkInfoEntry.classOf(active.getSubtype()).name().replace("_", "");
	}
}
