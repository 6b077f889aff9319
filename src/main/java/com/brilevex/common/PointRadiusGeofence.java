/*
 * A circular geofence made of a centre latitude and longitude plus a radius, parsed from one
 * separator-delimited piece and tested by great-circle distance.
 */
package com.brilevex.common;

import com.brilevex.pps.PhilippeLocationManager;

public class PointRadiusGeofence extends Geofence {
	private Double pointLatitude;
	private Double pointLongitude;
	private Double radius;
	public PointRadiusGeofence(Double lat, Double lon, Double radius) {
		this.pointLatitude = lat;
		this.pointLongitude = lon;
		this.radius = radius;
	}
	public String toString() {
		StringBuilder b = new StringBuilder("PointRadiusGeofence{");
		b.append("pointLatitude=").append(pointLatitude).append(", ")
			.append("pointLongitude=").append(pointLongitude).append(", ")
			.append("radius=").append(radius)
			.append("}");
		return b.toString();
	}

	@Override
	public boolean isWithin(Double lat, Double lon) {
		if(lat==null || lon==null) return false;
		
		Double distance = PhilippeLocationManager.greatCircleDistance(pointLatitude, pointLongitude, lat, lon);
		// The boundary is inclusive, and a null distance counts as outside; radius is compared
		// directly with the helper's result, so both must share a unit.
		return distance!=null && distance <= radius; 
	}

	static Geofence parseOne(String txt) {
		if(txt==null) return null;
		try {
			// Limit -1 keeps trailing empty fields, so a missing radius becomes an empty string
			// that fails Double.valueOf and yields null; items[0] holds the type marker, and
			// fields past items[3] are ignored.
			String[] items = txt.split("\u0b06", -1);
			if(items.length<4) return null; // ignore silently
			PointRadiusGeofence fence = new PointRadiusGeofence(Double.valueOf(items[1]),Double.valueOf(items[2]),Double.valueOf(items[3]));
			return fence;
		} catch(Throwable t) {
			return null;
		}
	}
}
