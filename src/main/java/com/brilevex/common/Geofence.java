/*
 * Turns serialized text into a set of geofences that each test whether a coordinate lies inside.
 * parseAll splits the text on a separator character, and parseOne dispatches each piece by its
 * first character, dropping pieces that are empty, of unknown type or unparsable.
 */
package com.brilevex.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class Geofence {
	
	public static Set<Geofence> parseAll(String contents) {
		Set<Geofence> fences;
		// Null input returns an immutable empty set, so the result must not be modified.
		if(contents == null) return (fences=Collections.emptySet());
		fences = new HashSet<Geofence>();
		
		String[] fenceStrData = contents.split("\u0a05");
		for(String fenceText: fenceStrData) {
			Geofence fence = parseOne(fenceText);
			if(null != fence)
				fences.add(fence);
		}
		return fences;
	}
	private static final Geofence[] EMPTY_ARRAY = new Geofence[0];
	
	// the first character selects the fence type
	private static Geofence parseOne(String contents) {
		if(
				contents != null
				&& contents.length() >= 1
		) {
			Geofence fence = null;
			String type = contents.substring(0,1);
			if("B".equals(type)) {
				fence = BoundingBoxGeofence.parseOne(contents);
			} else if("P".equals(type)) {
				fence = PointRadiusGeofence.parseOne(contents);
			}
			
			return fence;
		} else {
			return null;
		}
	}

	public abstract boolean isWithin(Double latitude, Double longitude);
}
