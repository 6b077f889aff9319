package com.brilevex.common;

import java.io.Serializable;

import fi.foyt.foursquare.api.entities.CompactVenue;

/**
 * What the user tells about the two places of a finished map trip (step 1 and step 2): a venue or
 * a category for each (2 home, 4 work, 8 other, 0 none), and when the trip ended.
 */
public class MapTripState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The place being described, 1 or 2. */
	public int step = 1;

	public CompactVenue venue1;
	public CompactVenue venue2;
	public String venueId1;
	public String venueId2;
	public int category1;
	public int category2;

	/** The trip is over when the state is made. */
	public long endTime = System.currentTimeMillis();

	/** Sets the category of the current step's place. */
	public void setCategory(int category) {
		if (step == 1) {
			category1 = category;
		} else if (step == 2) {
			category2 = category;
		}
	}
}
