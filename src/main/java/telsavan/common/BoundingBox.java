/*
 * Holds the four edges of a latitude/longitude rectangle as immutable doubles, with a text form
 * for logging and a check that no edge is NaN.
 */
package telsavan.common;

import java.io.Serializable;

public class BoundingBox implements Serializable {
	
	public final double latNorth;
	public final double latSouth;
	public final double lonWest;
	public final double lonEast;

    /**
     * Arguments come in the order north, east, south, west, which differs from the field order.
     * HeatmapManager.toBoundingBox passes them this way.
     */
    public BoundingBox(double latNorth, double lonEast, double latSouth, double lonWest) {
		this.latNorth = latNorth;
		this.latSouth = latSouth;
		this.lonWest = lonWest;
		this.lonEast = lonEast;
	}

    @Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("BoundingBox [mLatNorth=")
				.append(this.latNorth).append(", mLatSouth=")
				.append(this.latSouth).append(", mLonEast=")
				.append(this.lonEast).append(", mLonWest=").append(this.lonWest)
				.append("]");
		return sb.toString();
	}

	public boolean isValid() {
		return !Double.isNaN(latNorth) && !Double.isNaN(latSouth) && !Double.isNaN(lonEast) && !Double.isNaN(lonWest);
	}
}
