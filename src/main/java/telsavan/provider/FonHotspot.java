/*
 * Hotspot provider reporting the network name "FON"; its constructor sets the inherited url field.
 */
package telsavan.provider;

public class FonHotspot extends HotspotProvider {

	private static String className = FonHotspot.class.getName();

	public FonHotspot() {
		super();
		url = "https://hotspot.neuf.fr/nb4_crypt.php";
	}

	@Override
	public String getNetworkName() {
		return "FON";
	}

}
