/*
 * Hotspot identity whose name "FREEWIFI" keys its stored identifier and equality.
 */
package telsavan.freewifi;

import telsavan.hotspot.HotspotIdentity;

public class FreeWifiNetwork extends HotspotIdentity {

	@Override
	public String getNetworkName() {
		return "FREEWIFI";
	}

}
