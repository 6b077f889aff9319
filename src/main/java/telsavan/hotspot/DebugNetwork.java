/*
 * Hotspot identity named "DEBUG"; this name drives equality, hashing and the preference key.
 */
package telsavan.hotspot;

public class DebugNetwork extends HotspotIdentity {

	@Override
	public String getNetworkName() {
		return "DEBUG";
	}

}
