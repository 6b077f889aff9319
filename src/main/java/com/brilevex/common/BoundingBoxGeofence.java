package com.brilevex.common;

/**
 * An axis-aligned box given by its north-west and south-east corners.
 */
public class BoundingBoxGeofence extends Geofence {

	private Double latitudeNW, longitudeNW, latitudeSE, longitudeSE;

	public BoundingBoxGeofence(Double latitudeNW, Double longitudeNW,
			Double latitudeSE, Double longitudeSE) {
		super();
		this.latitudeNW = latitudeNW;
		this.longitudeNW = longitudeNW;
		this.latitudeSE = latitudeSE;
		this.longitudeSE = longitudeSE;
	}

	@Override
	public String toString() {
		return "BoundingBoxGeofence{" + "latitudeNW=" + latitudeNW
				+ ", longitudeNW=" + longitudeNW + ", latitudeSE=" + latitudeSE
				+ ", longitudeSE=" + longitudeSE + '}';
	}

	/**
	 * Inclusive on all four edges: latitude must lie between SE (low) and NW (high), longitude
	 * between NW (low) and SE (high). A null coordinate is never within.
	 */
	@Override
	public boolean isWithin(Double latitude, Double longitude) {
		return (latitude != null && longitude != null
				&& latitudeNW >= latitude && latitudeSE <= latitude
				&& longitudeNW <= longitude && longitudeSE >= longitude);
	}

	/**
	 * Returns null for null input, fewer than five fields, or any unparsable number. Field 0 is
	 * skipped; fields 1-4 are NW latitude, NW longitude, SE latitude, SE longitude.
	 */
	static Geofence parseOne(String fencePlacemark) {
		Geofence geofence = null;
		if (fencePlacemark != null) {
			String[] parts = {};
			try {
				parts = fencePlacemark.split("\u0b06", -1);
				if (parts.length >= 5) {

					geofence = new BoundingBoxGeofence(Double
							.valueOf(parts[1]), Double.valueOf(parts[2]),
							Double.valueOf(parts[3]), Double.valueOf(parts[4]));
				}
			} catch (Throwable e) {
				/* malformed entry, ignored */
			}
		}
		return geofence;
	}
}
