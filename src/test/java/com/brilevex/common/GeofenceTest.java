package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class GeofenceTest {
	private static final String F = "\u0b06", R = "\u0a05";

	@Test
	public void recordsOfKnownTypeParsedOthersSkipped() {
		Set<Geofence> fences = Geofence.parseAll("B" + F + "49" + F + "2" + F + "48" + F + "3" + R
				+ "P" + F + "10" + F + "20" + F + "1000" + R
				+ "X" + F + "1" + F + "2" + F + "3" + F + "4" + R	// unknown type
				+ "B" + F + "49" + F + "2" + F + "48" + R			// too few fields
				+ "P" + F + "10" + F + "north" + F + "5" + R		// not a number
				+ "P" + F + "10" + F + "20" + F + R);				// empty radius
		assertEquals(2, fences.size());
		assertTrue(Geofence.parseAll(null).isEmpty());
		assertTrue(Geofence.parseAll("").isEmpty());
	}

	@Test
	public void boxInclusiveOnItsEdges() {
		Geofence box = Geofence.parseAll("B" + F + "49" + F + "2" + F + "48" + F + "3").iterator().next();
		assertTrue(box.isWithin(48.5, 2.5));
		assertTrue(box.isWithin(49.0, 2.0));
		assertTrue(box.isWithin(48.0, 3.0));
		assertFalse(box.isWithin(49.01, 2.5));
		assertFalse(box.isWithin(48.5, 3.01));
		assertFalse(box.isWithin(null, 2.5));
	}

	@Test
	public void pointRadiusInMetres() {
		// 0.01 degree of latitude is about 1111 m
		Geofence point = Geofence.parseAll("P" + F + "10" + F + "20" + F + "1200").iterator().next();
		assertTrue(point.isWithin(10.01, 20.0));
		assertFalse(point.isWithin(10.02, 20.0));
		assertFalse(point.isWithin(10.0, null));
	}
}
