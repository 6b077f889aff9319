/*
 * A generic holder for one named map region: a bounding box, a list of entries, a label, a
 * timestamp, a size and a level. encodePolyline turns the box into an encoded four-corner path
 * using PolylineEncoder.
 */
package telsavan.model;

import java.util.List;
import java.util.Map;

import telsavan.geo.GeoPoint;
import telsavan.geo.PointList;
import telsavan.geo.PolylineEncoder;

public class MapArea<T> {

  /** Bounding box of this area. */
  public double left, top, right, bottom;
  public String name;
  /** List of entries. */
  public List<T> entries;
  public String label;
  public long timestamp;
  public int size;
  public int level;

  /**
   * Creates a new map area.
   */
  public MapArea(String name, List<T> entries, String labelName, long timestamp,
      int size, double left, double top, double right, double bottom,
      int regionLevel) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.name = name;
    this.entries = entries;
    this.label = labelName;
    this.timestamp = timestamp;
    this.size = size;
    this.level = regionLevel;
  }
  

  /**
   * The corners go in the order north-west, north-east, south-east and south-west, with left or
   * right as the first GeoPoint argument and top or bottom as the second. The path is not closed
   * back to its first point. Only the "encodedPoints" entry of the encoder's result map is
   * returned.
   */
  public String encodePolyline() {
    // encode the bounding box corners as a polyline
    GeoPoint northWest = new GeoPoint(left, top);
    GeoPoint northEast = new GeoPoint(right, top);
    GeoPoint southEast = new GeoPoint(right, bottom);
    GeoPoint southWest = new GeoPoint(left, bottom);
    
    PointList list = new PointList();
    list.addPoint(northWest);
    list.addPoint(northEast);
    list.addPoint(southEast);
    list.addPoint(southWest);
    
    Map<?, ?> encodeMap = PolylineEncoder.encode(list, 5, 1);
    return (String)encodeMap.get("encodedPoints");
  }

  @Override
  public String toString() {
    return null;
  }

}
