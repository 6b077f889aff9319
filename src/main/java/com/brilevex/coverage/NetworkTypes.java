package com.brilevex.coverage;

import com.brilevex.NetworkType;

/**
 * Names of the radio technologies behind the network type codes of NetworkTypes2.
 */
public class NetworkTypes {
	public static NetworkType fromTelephony(int telephonyType) {
		return NetworkType.fromTypeCodes(0, NetworkTypes2.normalize(telephonyType));
	}

	/**
	 * @return the technology name of a code, null when it is unknown
	 */
	public static String label(int code) {
		switch (code) {
			case 1: return "GPRS";
			case 2: return "EDGE";
			case 3: return "UMTS";
			case 4: return "CDMA";
			case 5: return "EVDO rev. 0";
			case 6: return "EVDO rev. A";
			case 7: return "1xRTT";
			case 8: return "HSDPA";
			case 9: return "HSUPA";
			case 10: return "HSPA";
			case 11: return "iDEN";
			case 12: return "EVDO rev. B";
			case 13: return "LTE";
			case 14: return "eHRPD";
			case 15: return "HSPA+";
			case 16: return "GSM";
			case 18: return "IWLAN";
			case 20: return "NR";
			case NetworkTypes2.TD_SCDMA: return "TD-SCDMA";
			default: return null;
		}
	}

	/**
	 * The radio name of a TelephonyManager network type, "unknown" when there is none.
	 */
	public static String toRadioName(int telephonyType) {
		String label = label(NetworkTypes2.normalize(telephonyType));
		return label == null ? "unknown" : label;
	}
}
