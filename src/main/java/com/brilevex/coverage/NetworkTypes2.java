package com.brilevex.coverage;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network type codes as NetworkType.fromTypeCodes reads them: the TelephonyManager network types,
 * with the later ones folded onto the family they extend.
 */
public class NetworkTypes2 {
	/** Code for TD-SCDMA, counted with the GSM family. */
	public static final int TD_SCDMA = 30;

	/**
	 * LTE_CA (19) gives LTE (13) and TD_SCDMA (17) gives 30; other codes pass unchanged.
	 */
	public static int normalize(int telephonyType) {
		switch (telephonyType) {
			case 17:
				return TD_SCDMA;
			case 19:
				return 13;
			default:
				return telephonyType;
		}
	}

	/**
	 * A null type gives -1.
	 */
	public static int toNetworkTypeCode(Integer telephonyType) {
		return telephonyType == null ? -1 : normalize(telephonyType);
	}

	/**
	 * The subtype code of a connection: the normalized network type on mobile, 0 on any other
	 * transport (wifi, wimax, ethernet).
	 */
	public static int getSubtypeCode(NetworkInfo info) {
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? normalize(info.getSubtype()) : 0;
	}
}
