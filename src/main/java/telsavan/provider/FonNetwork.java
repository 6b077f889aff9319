/*
 * Hotspot identity named "FON", equal to any identity sharing that name, including FonHotspot.
 */
package telsavan.provider;

import telsavan.hotspot.HotspotIdentity;

public class FonNetwork extends HotspotIdentity {

	@Override
	public String getNetworkName() {
		return "FON";
	}
	
}
