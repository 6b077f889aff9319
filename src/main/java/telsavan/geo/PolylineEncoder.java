/*
 * Turns a PointList into polyline text. Each coordinate is scaled to an integer and coded as the
 * difference from the previous kept point, then written as printable 5-bit chunks. encode is the
 * public entry point: it walks the list with a stride and runs each kept point through
 * toScaledInt, encodeSigned and encodeChunks.
 */
package telsavan.geo;

import java.util.ArrayList;
import java.util.HashMap;

public class PolylineEncoder {
	/**
	 * Floors rather than truncates, so negatives round away from zero: 38.5 gives 3850000, and
	 * -0.000001 gives -1, not 0.
	 */
	private static int toScaledInt(double value) {
		return (int) Math.floor(value * 1E5);
	}

	/**
	 * Moves the sign into the lowest bit so small magnitudes of either sign stay short: 1 becomes
	 * 2, and -1 becomes -2 and then ~(-2) = 1.
	 */
	private static String encodeSigned(int number) {
		boolean neg = number < 0;
		number = number << 1;
		if (neg) {
			// bitwise toggle!
			number = ~number;
		}
		return encodeChunks(number);
	}

	/**
	 * Emits 5-bit groups, low bits first, adding 63 to each; every group except the last has 0x20
	 * set to mark that more follow, e.g. 1 becomes the single char 64.
	 */
	private static String encodeChunks(int number) {
		StringBuffer buffer = new StringBuffer();
		while (number >= 0x20) {
			buffer.append((char) ((0x20 | (number & 0x1f)) + 63));
			number >>= 5;
		}
		buffer.append((char) (number + 63));
		return buffer.toString();
	}
	
	/**
	 * 
	 * @param list
	 * @param zoomLevel
	 * @param step use 1 for all points, 2 to halve the number of points... 
	 * @return HashMap with values in "encodedPoints" and "encodedLevels"
	 */
	public static HashMap encode(PointList list, int zoomLevel, int step) {
		HashMap result = new HashMap();
		final StringBuffer encodedPoints = new StringBuffer();
		final StringBuffer levels = new StringBuffer();
		int plat = 0, plng = 0; // previous lat and lng

		int count = 0;
		final ArrayList<GeoPoint> points = list.getPoints();
		final int size = points.size();
		// The first kept point is coded against 0,0, and later ones against the previous kept
		// point, not the previous list entry, so the deltas span skipped points.
		for (int i = 0; i < size; i+=step) {
			final GeoPoint point = points.get(i);
			int lat = toScaledInt(point.getLatitude());
			int lng = toScaledInt(point.getLongitude());
			encodedPoints.append(encodeSigned(lat - plat)).append(encodeSigned(lng - plng));
			
			// Every point gets the same level, which is the zoomLevel argument coded as chunks.
			levels.append(encodeChunks(zoomLevel));
			plat = lat;
			plng = lng;

			count++;

		}

		result.put("encodedPoints", encodedPoints.toString());
		result.put("encodedLevels", levels.toString());
		return result;
	}
}
