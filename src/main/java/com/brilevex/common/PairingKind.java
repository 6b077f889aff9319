/*
 * Two pairing modes, each holding a web-service path and a short tag.
 */
package com.brilevex.common;

import proguard.annotation.Keep;

@Keep
public enum PairingKind {
	CAMPAIGN_FLEET("/brilevex_ws/pair", "campaign"), OUT_OF_BAND_PUSHES("/brilevex_ws/pair_oob", "oob");
	public String path;
	public String tag;
	
	PairingKind(String path, String tag) {
		this.path = path;
		this.tag = tag;
	}
}
