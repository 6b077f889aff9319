package com.brilevex.sdk;

/**
 * One located sample of a map trip: where, on which kind of network, and how strong.
 */
public final class MapTripNode {

	private final double latitude;
	private final double longitude;
	private final String sampleType;
	private final Integer dbm;

	MapTripNode(double latitude, double longitude, String sampleType, Integer dbm) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.sampleType = sampleType;
		this.dbm = dbm;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * "WIFI", "4G", "3G", "2G" or "OTHER".
	 */
	public String getSampleType() {
		return sampleType;
	}

	public Integer getDbm() {
		return dbm;
	}
}
