package telsavan.geo;

import android.location.Location;

/**
 * Distances between positions given in degrees.
 */
public class GeoDistance {

	/**
	 * Distance in metres along the WGS84 ellipsoid.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[0];
	}
}
