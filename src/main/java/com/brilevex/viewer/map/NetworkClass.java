package com.brilevex.viewer.map;

/**
 * Network classes of the map layers. The code is the upper-case form used in links (several
 * classes joined by commas), the name the lower-case form used in layer data.
 */
public enum NetworkClass {
	WIFI("WIFI"), GSM("2G"), UMTS("3G"), LTE("LTE"), NR("5G"), GSM_UMTS("2G,3G"), UMTS_LTE("3G,LTE");

	private final String code;

	NetworkClass(String code) {
		this.code = code;
	}

	public final String getName() {
		return code.toLowerCase();
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static NetworkClass fromCode(String code) {
		for (NetworkClass networkClass : values()) {
			if (networkClass.code.equals(code)) {
				return networkClass;
			}
		}
		return null;
	}

	public static NetworkClass fromName(String name) {
		return name == null ? null : fromCode(name.toUpperCase());
	}

	public final boolean isMixed() {
		return code.indexOf(',') >= 0;
	}

	public final boolean isWifi() {
		return this == WIFI;
	}

	public final boolean is3G() {
		return this == UMTS || this == GSM_UMTS;
	}

	public final boolean is4G() {
		return this == LTE || this == UMTS_LTE || this == NR;
	}

	/**
	 * The newest cellular classes, preferred when picking a layer.
	 */
	public final boolean isPrimary() {
		return is4G();
	}

	public final boolean isIndexed() {
		return is3G();
	}

	public final boolean isSecondary() {
		return this == GSM;
	}
}
