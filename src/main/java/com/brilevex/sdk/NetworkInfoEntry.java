package com.brilevex.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * One network the device knows of, with the generation class of mobile ones.
 */
final class NetworkInfoEntry {

	final String networkClass;
	final String typeName;
	final String subTypeName;
	final String state;

	NetworkInfoEntry(NetworkInfo info) {
		this.typeName = info.getTypeName();
		this.subTypeName = info.getSubtypeName();
		this.state = String.valueOf(info.getState());
		Utils.NetworkType type = info.getType() == ConnectivityManager.TYPE_WIFI
				? Utils.NetworkType.WIFI : classOf(info.getSubtype());
		this.networkClass = type.name().replace("_", "");
	}

	/**
	 * The generation of a TelephonyManager network type.
	 */
	static Utils.NetworkType classOf(int networkType) {
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return Utils.NetworkType._2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return Utils.NetworkType._3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return Utils.NetworkType._4G;
			default:
				return Utils.NetworkType.OTHER;
		}
	}
}
