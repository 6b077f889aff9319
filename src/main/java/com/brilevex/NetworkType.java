package com.brilevex;

import android.net.ConnectivityManager;

/**
 * Each network type maps to one transport; only WIFI uses the WIFI transport, including WIMAX
 * under MOBILE.
 */
public enum NetworkType {
	GSM(Transport.MOBILE),
	CDMA(Transport.MOBILE),
	WIFI(Transport.WIFI),
	WIMAX(Transport.MOBILE),
	LTE(Transport.MOBILE);

	public Transport transport;

	private NetworkType(Transport transport) {
		this.transport = transport;
	}

	/**
	 * Returns null for a null argument, for type 0 with subtype 0, and for any pair not listed.
	 * Example: (0, 9) falls in 8..10 and gives GSM; (0, -9) gives GSM through the negative list.
	 */
	public static NetworkType fromTypeCodes(Integer type, Integer subtype) {
		NetworkType networkType = null;
		if (type != null && subtype != null) {
			// Branches are tested in order, so a code in more than one list takes the first match.
			if (type==0 && subtype==0) {
				// no service TODO handle this case ?
				networkType = null; 
			} else if (type == ConnectivityManager.TYPE_WIFI && subtype == 0) {
				networkType = NetworkType.WIFI;
			} else if (type == ConnectivityManager.TYPE_WIMAX && subtype == 0) {
				networkType = NetworkType.WIMAX;
			} else if (type == 0 && subtype == 13) {
				networkType = NetworkType.LTE;
			} else if (type == 0 && (
					subtype == 1 ||  subtype == 2 ||  subtype == 3 ||
					subtype == 15 || subtype == 16 || subtype == 30 ||
					subtype >= 8 && subtype <= 10
					)) {
				networkType = NetworkType.GSM;
			} else if (type == 0 && (
					subtype == 7 ||  subtype == 4 ||  subtype == 5 ||
					subtype == 6 || subtype == 12 || subtype == 14
					)) {
				networkType = NetworkType.CDMA;
			// negative subtype codes are mapped to GSM and CDMA as well
			} else if (type == 0 && ( //TODO this is a horrible hack !!!
					subtype == -1 ||  subtype == -2 ||  subtype == -3 ||
					subtype == -15 || subtype == -16 || subtype == -30 ||
					subtype >= -10 && subtype <= -8
					)) {
				networkType = NetworkType.GSM;
			} else if (type == 0 && ( //TODO this is a horrible hack !!!
					subtype == -7 ||  subtype == -4 ||  subtype == -5 ||
					subtype == -6 || subtype == -12 || subtype == -2 || //kept -2 in the list here for some reason
					subtype == -14
					)) {
				networkType = NetworkType.CDMA;
			}

		}
		return networkType;
	}


}
