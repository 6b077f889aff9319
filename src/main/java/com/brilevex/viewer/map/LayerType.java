package com.brilevex.viewer.map;

/**
 * The kinds of map layer the tile API serves; the name is the one used in layer data and links.
 */
public enum LayerType {
	COVERAGE("coverage"), DOWNLOAD("download"), UPLOAD("upload");

	private final String name;

	LayerType(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public static LayerType fromName(String name) {
		for (LayerType type : values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
