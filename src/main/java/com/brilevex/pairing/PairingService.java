package com.brilevex.pairing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.PairingKind;
import com.brilevex.coverage.messaging.PortalMessagingService;

import java.net.HttpURLConnection;
import java.net.URL;

import telsavan.log.AppLogger;

/**
 * Pairs the device with the portal ("p_url") so that the portal can push to it: one request per
 * PairingKind, carrying the GCM registration id. The portal confirms a pairing with a push, which
 * lands in markPaired. A kind is paired while "p_pair_" + its tag is set (default:
 * confKeyPortalShouldPairPrefix) and the user allows portal pairing.
 */
public class PairingService extends IntentService {

	public PairingService() {
		super("PairingService");
	}

	public static boolean hasGcmRegistrationId(BrilevexApplication app) {
		return !"".equals(GCMRegistrar.getRegistrationId(app));
	}

	public static boolean isPaired(BrilevexApplication app, PairingKind kind) {
		return app.getSharedPrefs().getBoolean("p_paired_" + kind.tag, false);
	}

	public static void markPaired(BrilevexApplication app, PairingKind kind) {
		app.getSharedPrefs().edit().putBoolean("p_paired_" + kind.tag, true).commit();
	}

	/**
	 * Registers with GCM first when the device has no registration id; the pairing then follows
	 * the registration (GCMIntentService.onRegistered).
	 */
	public static void setupInBackgroundAll(BrilevexApplication app) {
		if (!app.isPortalPairingAllowed()) {
			return;
		}
		if (hasGcmRegistrationId(app)) {
			setupInBackgroundAfterGcmSetup(app);
		} else if (app.getSenderIds() != null) {
			GCMRegistrar.register(app, app.getSenderIds());
		}
	}

	public static void setupInBackgroundAfterGcmSetup(BrilevexApplication app) {
		if (app.isPortalPairingAllowed()) {
			app.startService(new Intent(app, PairingService.class));
		}
	}

	/**
	 * Tells the portal that the GCM registration failed.
	 */
	public static void sendGcmRegistrationError(Context context, String errorId) {
		BrilevexApplication app = (BrilevexApplication) context.getApplicationContext();
		Uri.Builder request = pairingRequest(app, PairingKind.CAMPAIGN_FLEET);
		if (request != null) {
			PortalMessagingService.send(context, request.appendQueryParameter("error", errorId).build().toString());
		}
	}

	static boolean shouldPair(BrilevexApplication app, PairingKind kind) {
		return app.getSharedPrefs().getBoolean("p_pair_" + kind.tag,
				app.getConfigurationDefaults().confKeyPortalShouldPairPrefix(kind.tag));
	}

	/**
	 * @return null when no portal is known
	 */
	private static Uri.Builder pairingRequest(BrilevexApplication app, PairingKind kind) {
		String portalUrl = app.getPortalUrl();
		if (portalUrl == null) {
			return null;
		}
		return Uri.parse(portalUrl + kind.path).buildUpon()
				.appendQueryParameter("id", "and-" + CommonCONST.getAnonymousPhoneId(app))
				.appendQueryParameter("from", app.getFrom());
	}

	/**
	 * Sends the pairing request of one kind and waits for the answer.
	 *
	 * @return true when the portal accepted the request
	 */
	static boolean pair(BrilevexApplication app, PairingKind kind) {
		Uri.Builder request = pairingRequest(app, kind);
		if (request == null || !hasGcmRegistrationId(app)) {
			return false;
		}
		request.appendQueryParameter("reg", GCMRegistrar.getRegistrationId(app));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.build().toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(PairingService.class, t);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BrilevexApplication app = (BrilevexApplication) getApplication();
		app.beginUse(this);
		try {
			for (PairingKind kind : PairingKind.values()) {
				if (shouldPair(app, kind) && !isPaired(app, kind)) {
					pair(app, kind);
				}
			}
		} finally {
			app.endUse(this);
		}
	}
}
