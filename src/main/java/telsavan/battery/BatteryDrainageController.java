package telsavan.battery;

import com.brilevex.common.BrilevexApplication;

/**
 * BatteryPolicy under the names the settings screen uses.
 */
public class BatteryDrainageController extends BatteryPolicy {

	public static void setMaxDrainage(BrilevexApplication app, int totalLimit) {
		setMaxBackgroundDrainage(app, totalLimit);
	}

	/**
	 * The combined drainage counted against the limit set here.
	 */
	public static long getDrainagePercent(BrilevexApplication app) {
		return getTotalDrainage(app);
	}
}
