package com.brilevex.common;

import com.brilevex.NetworkType;

/**
 * Small helpers of the older screens.
 */
public class AppUtils {

	/** The zoom of a map shown for the first time. */
	public static final int DEFAULT_ZOOM = 12;

	/** The name of a network type as users read it, or null for none. */
	public static String displayName(NetworkType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case GSM:
			return "GSM";
		case CDMA:
			return "CDMA";
		case WIFI:
			return "WiFi";
		case WIMAX:
			return "WiMAX";
		default:
			return "LTE";
		}
	}
}
