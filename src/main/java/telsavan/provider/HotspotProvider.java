/*
 * Abstract hotspot identity that adds a url, which stays null until a subclass constructor sets
 * it, plus default username and password fields.
 */
package telsavan.provider;

import telsavan.hotspot.HotspotIdentity;

public abstract class HotspotProvider extends HotspotIdentity {
	
	private static String className = HotspotProvider.class.getName();
	
	protected String url = null;
	
	protected String username = "username";
	protected String password = "password";
	
}
