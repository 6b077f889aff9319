package com.brilevex.coverage;

import telsavan.hotspot.DebugNetwork;
import telsavan.hotspot.HotspotIdentity;

/**
 * Environments with their own hotspot identity; the identity is one shared instance, so it can be
 * recognised by reference among the hotspot entries.
 */
public enum Environment2 {
	DEBUG(new DebugNetwork());

	private final HotspotIdentity hotspotIdentity;

	Environment2(HotspotIdentity hotspotIdentity) {
		this.hotspotIdentity = hotspotIdentity;
	}

	public HotspotIdentity getHotspotIdentity() {
		return hotspotIdentity;
	}
}
