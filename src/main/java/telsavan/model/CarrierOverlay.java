/*
 * Groups Carrier entries under one carrier id and name, both taken from the carrier passed to the
 * constructor. addCarrier appends further carriers without checking that they match.
 * findByTechnology returns the first member with that technology, or null. compareOverlays sorts
 * groups by their highest member rank, highest first, then by name.
 */
package telsavan.model;

import java.util.ArrayList;

public class CarrierOverlay implements Comparable {

  private ArrayList<Carrier> overlays;

  private int carrierId = -1;

  private String carrierName;

  @Override
  public int compareTo(Object another) {
    return compareOverlays((CarrierOverlay) another);
  }

  public CarrierOverlay(Carrier carrier) {
    this.carrierId = carrier.carrierId;
    this.carrierName = carrier.label;
    addCarrier(carrier);
  }

  public void addCarrier(Carrier aCarrier) {
    if (overlays == null) {
      overlays = new ArrayList<Carrier>();
    }
    overlays.add(aCarrier);
  }

  public int getCarrierId() {
    return carrierId;
  }

  public String getCarrierName() {
    return carrierName;
  }

  /**
   * A null technology throws NullPointerException as soon as any member exists.
   */
  public Carrier findByTechnology(String technology) {
    if (overlays != null) {
      for (Carrier carrier : overlays) {
        if (technology.equals(carrier.technology)) {
          return carrier;
        }
      }
    }
    return null;
  }

  /**
   * Example: member ranks {2, 7} against {5} give 7 > 5, so -1 is returned and this group sorts
   * first. With equal maxima, a null name on either side makes the two groups compare equal.
   */
  public int compareOverlays(CarrierOverlay other) {
    int rankMax = Integer.MIN_VALUE;
    for (Carrier carrier : overlays) {
      rankMax = (carrier.rank > rankMax) ? carrier.rank : rankMax;
    }

    int rankMaxOther = Integer.MIN_VALUE;
    for (Carrier carrier : other.overlays) {
      rankMaxOther = (carrier.rank > rankMaxOther) ? carrier.rank : rankMaxOther;
    }

    if (rankMax == rankMaxOther)
      return (carrierName != null && other.carrierName != null) ? carrierName
          .compareTo(other.carrierName) : 0;
    else
      return (rankMax < rankMaxOther) ? 1 : -1;
  }

  @Override
  public String toString() {
    return "V3GroupOverlay [groupOverlay=" + overlays + ", carrierId=" + carrierId + ", carrierName="
        + carrierName + "]";
  }
}
