package com.brilevex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Follows the signal strength of the serving cell while the SDK runs, so scans can report it
 * when no cell list is available.
 */
final class CellDataCollector {

	private static Integer lastSignalDbm;

	private final Context context;
	private PhoneStateListener listener;

	CellDataCollector(Context context) {
		this.context = context;
	}

	static synchronized Integer getLastSignalDbm() {
		return lastSignalDbm;
	}

	private static synchronized void setLastSignalDbm(Integer dbm) {
		lastSignalDbm = dbm;
	}

	/**
	 * Listens while the SDK is enabled and not started elsewhere; stops otherwise.
	 */
	void configure(SdkConfig config, final boolean disabled) {
		new Handler(Looper.getMainLooper()).post(() -> {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return;
			}
			if (disabled) {
				if (listener != null) {
					tm.listen(listener, PhoneStateListener.LISTEN_NONE);
					listener = null;
				}
			} else if (listener == null) {
				listener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						// GSM ASU to dBm: -113 + 2 * asu; 99 means unknown.
						int asu = signalStrength.getGsmSignalStrength();
						setLastSignalDbm(asu == 99 ? null : -113 + 2 * asu);
					}
				};
				tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		});
	}
}
