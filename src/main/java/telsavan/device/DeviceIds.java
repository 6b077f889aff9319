package telsavan.device;

import android.content.Context;
import android.location.Location;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.CommonCONST;
import com.brilevex.pps.PhilippeLocationManager;

/**
 * The phone's anonymous id, its last network location, and its location manager.
 */
public class DeviceIds {

	public static String getDeviceId(Context context) {
		return CommonCONST.getAnonymousPhoneId((BrilevexApplication) context.getApplicationContext());
	}

	public static Location getCoarseLocation(Context context) {
		return PhilippeLocationManager.getLastKnownNetworkLocation(context);
	}

	public static telsavan.location.DeviceIds getIds(Context context, boolean primary) {
		return telsavan.location.DeviceIds.getInstance(context, primary);
	}
}
