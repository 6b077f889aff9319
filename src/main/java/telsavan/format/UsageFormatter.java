package telsavan.format;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * Plain-text names of the Android state codes kept in the usage records, for the usage debug
 * screens. A code without a name is shown as its number.
 */
public class UsageFormatter {

	/**
	 * The bearer of a connected data link, e.g. "WIFI" or "MOBILE LTE"; "NONE" while the detailed
	 * state is not CONNECTED.
	 */
	public static String describeDataBearer(NetworkInfo.DetailedState detailedState, int networkType, int networkSubtype) {
		if (detailedState != NetworkInfo.DetailedState.CONNECTED)
			return "NONE";
		switch (networkType) {
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		case ConnectivityManager.TYPE_WIMAX:
			return "WIMAX";
		case ConnectivityManager.TYPE_MOBILE:
			return "MOBILE " + describeRadio(networkSubtype);
		default:
			return "TYPE " + networkType;
		}
	}

	/** The telephony state the usage records keep: a ServiceState.STATE_* code. */
	public static String describeCallState(int telephonyState) {
		switch (telephonyState) {
		case ServiceState.STATE_IN_SERVICE:
			return "IN_SERVICE";
		case ServiceState.STATE_OUT_OF_SERVICE:
			return "OUT_OF_SERVICE";
		case ServiceState.STATE_EMERGENCY_ONLY:
			return "EMERGENCY_ONLY";
		case ServiceState.STATE_POWER_OFF:
			return "POWER_OFF";
		default:
			return String.valueOf(telephonyState);
		}
	}

	/** A TelephonyManager.NETWORK_TYPE_* code. */
	public static String describeRadio(int radio) {
		switch (radio) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return "UNKNOWN";
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "IDEN";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "HSPAP";
		default:
			return String.valueOf(radio);
		}
	}

	/** A WifiManager.WIFI_STATE_* code. */
	public static String describeWifiState(int wifiState) {
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLING:
			return "DISABLING";
		case WifiManager.WIFI_STATE_DISABLED:
			return "DISABLED";
		case WifiManager.WIFI_STATE_ENABLING:
			return "ENABLING";
		case WifiManager.WIFI_STATE_ENABLED:
			return "ENABLED";
		case WifiManager.WIFI_STATE_UNKNOWN:
			return "UNKNOWN";
		default:
			return String.valueOf(wifiState);
		}
	}

	/** A TelephonyManager.SIM_STATE_* code. */
	public static String describeSimState(int simState) {
		switch (simState) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			return "UNKNOWN";
		case TelephonyManager.SIM_STATE_ABSENT:
			return "ABSENT";
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			return "PIN_REQUIRED";
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			return "PUK_REQUIRED";
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			return "NETWORK_LOCKED";
		case TelephonyManager.SIM_STATE_READY:
			return "READY";
		default:
			return String.valueOf(simState);
		}
	}

	/** A BatteryManager.BATTERY_STATUS_* code. */
	public static String describeBatteryStatus(int status) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			return "UNKNOWN";
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "CHARGING";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "DISCHARGING";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "NOT_CHARGING";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "FULL";
		default:
			return String.valueOf(status);
		}
	}

	/** A BatteryManager.BATTERY_PLUGGED_* code; 0 is on battery. */
	public static String describePlugType(int plugged) {
		switch (plugged) {
		case 0:
			return "UNPLUGGED";
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "AC";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "USB";
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			return "WIRELESS";
		default:
			return String.valueOf(plugged);
		}
	}

	/** The status, followed by the outlet while charging, e.g. "CHARGING (USB)". */
	public static String describeBattery(int status, int plugged) {
		String text = describeBatteryStatus(status);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING)
			text += " (" + describePlugType(plugged) + ")";
		return text;
	}
}
