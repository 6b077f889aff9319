package telsavan.hotspot;

import android.content.Context;

public abstract class HotspotIdentity {

	/**
	 * Drives equality, hashing and the stored identifier key, so each class must return a constant
	 * value.
	 */
	public abstract String getNetworkName();
	
	/**
	 * @return the hotspot identifier stored in the preferences for this network, or null if none is stored.
	 */
	public String loadIdentifier(Context context) {
		return context.getSharedPreferences("freeboxwifi", Context.MODE_PRIVATE).getString("identifianthotspot_" + getNetworkName(), null);
	}
	
	@Override
	public boolean equals(Object o) {
		return o == null ? false : getNetworkName().equals(((HotspotIdentity)o).getNetworkName());
	}
	
	@Override
	public int hashCode() {
		return this.getNetworkName().hashCode();
	}
	
}
