package telsavan.geo;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class PolylineEncoderTest {

	private static PointList points(double... latLng) {
		PointList list = new PointList();
		for (int i = 0; i < latLng.length; i += 2) {
			list.addPoint(new GeoPoint(latLng[i], latLng[i + 1]));
		}
		return list;
	}

	@Test
	public void encodesDeltasFromThePreviousPoint() {
		Map<?, ?> r = PolylineEncoder.encode(points(38.5, -120.25, 40.75, -120.25), 3, 1);
		// 3850000 -> "_p~iF", -12025000 -> "ni}|U", then +225000 -> "omvL" and 0 -> "?".
		assertEquals("_p~iFni}|UomvL?", r.get("encodedPoints"));
		assertEquals("BB", r.get("encodedLevels"));
	}

	@Test
	public void stepSkipsPointsAndNegativesFloor() {
		Map<?, ?> r = PolylineEncoder.encode(points(0, -0.000001, 5, 5, 0, 0.00001), 0, 2);
		// Points 0 and 2: (0, -1) then (0, +2) after flooring.
		assertEquals("?@?C", r.get("encodedPoints"));
		assertEquals("??", r.get("encodedLevels"));
	}
}
