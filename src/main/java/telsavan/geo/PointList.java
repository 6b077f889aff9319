/*
 * Holds an ordered, growable list of GeoPoint values, and getPoints hands back that live list
 * itself.
 */
package telsavan.geo;

import java.util.ArrayList;

public class PointList {
	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}
	
	public void addPoint(GeoPoint point){
		points.add(point);
	}
}
