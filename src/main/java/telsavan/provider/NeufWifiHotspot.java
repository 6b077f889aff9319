/*
 * Hotspot provider named "NEUFWIFI" whose constructor assigns the inherited url. Equality and the
 * stored identifier follow from that name.
 */
package telsavan.provider;

/**
 * Neuf Wifi
 */
public class NeufWifiHotspot extends HotspotProvider {
	
	private static String className = NeufWifiHotspot.class.getName();
	
	public NeufWifiHotspot() {
		super();
		url = "https://hotspot.neuf.fr/nb4_crypt.php";
	}
	
	@Override
	public String getNetworkName() {
		return "NEUFWIFI";
	}

}
