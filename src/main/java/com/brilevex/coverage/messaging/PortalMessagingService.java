package com.brilevex.coverage.messaging;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.brilevex.common.BrilevexApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import telsavan.log.AppLogger;

/**
 * Sends requests to the portal. Each request is a full URL; it is kept in a queue until the portal
 * answers it with HTTP 200, so requests made offline go out later. Commands ("c" extra): 1 queues
 * the "url" extra, 2 sends what is queued, 3 (portal push) sends at once, 4 (portal push) drops
 * every queued request.
 */
public class PortalMessagingService extends IntentService {

	private static final String QUEUE = "portal_messages";

	public PortalMessagingService() {
		super("PortalMessagingService");
	}

	/**
	 * Queues a portal request and tries to send it.
	 */
	public static void send(Context context, String url) {
		context.startService(new Intent(context, PortalMessagingService.class).putExtra("c", 1).putExtra("url", url));
	}

	/**
	 * @param asap send even while a test holds the network lock
	 */
	public static void attemptSend(BrilevexApplication app, boolean asap) {
		app.startService(new Intent(app, PortalMessagingService.class).putExtra("c", 2).putExtra("asap", asap));
	}

	/**
	 * Retries the queue every hour; now also tries at once.
	 */
	public static void schedule(BrilevexApplication app, boolean now) {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(app, 0,
				new Intent(app, PortalMessagingService.class).putExtra("c", 2), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, pendingIntent);
		if (now) {
			attemptSend(app, true);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		SharedPreferences queue = getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
		switch (intent.getIntExtra("c", 2)) {
			case 1:
				queue.edit().putString(String.valueOf(System.nanoTime()), intent.getStringExtra("url")).commit();
				sendPending(queue, false);
				break;
			case 2:
				sendPending(queue, intent.getBooleanExtra("asap", false));
				break;
			case 3:
				sendPending(queue, true);
				break;
			case 4:
				queue.edit().clear().commit();
				break;
		}
	}

	/**
	 * Sends the queued requests oldest first, and stops at the first one that fails.
	 */
	private void sendPending(SharedPreferences queue, boolean asap) {
		BrilevexApplication app = (BrilevexApplication) getApplication();
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected() || (!asap && !app.isLockAvailable("Portal messaging"))) {
			return;
		}
		TreeMap<String, Object> pending = new TreeMap<String, Object>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
			}
		});
		pending.putAll(queue.getAll());
		app.beginUse(this);
		try {
			for (Map.Entry<String, ?> message : pending.entrySet()) {
				if (!sendRequest(app, String.valueOf(message.getValue()))) {
					break;
				}
				queue.edit().remove(message.getKey()).commit();
			}
		} finally {
			app.endUse(this);
		}
	}

	/**
	 * A portal URL set in the preferences ("p_url") takes the place of the scheme and host of the
	 * request.
	 */
	private boolean sendRequest(BrilevexApplication app, String url) {
		Uri request = Uri.parse(url);
		String portalUrl = app.getPortalUrl();
		if (portalUrl != null) {
			Uri portal = Uri.parse(portalUrl);
			request = request.buildUpon().scheme(portal.getScheme()).encodedAuthority(portal.getEncodedAuthority()).build();
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
