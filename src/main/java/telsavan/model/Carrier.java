/*
 * A serializable record of one carrier network entry: its identity, rank, location, country,
 * network type and technology. compareCarriers, which compareTo delegates to, sorts by country
 * code ascending, then by rank descending, then by label. getLocalizedName maps technology or
 * network type to a string resource. getMapPath and getMapTitle build a map URL path and a title
 * from the same fields.
 */
package telsavan.model;

import android.content.Context;

import java.io.Serializable;

import telsavan.ar.Res.StringRes;
import telsavan.common.Cutoffs;
import telsavan.common.TestType;

public class Carrier implements Serializable, Comparable {

  @Override
  public int compareTo(Object another) {
    return compareCarriers((Carrier) another);
  }

  /**
   * Technology is checked before network type, so an "lteca" entry gets the LTE-CA label even when
   * its network type is "4G". Unmatched types return the raw networkType, which may be null.
   */
  public String getLocalizedName(Context ctx) {
    if ("hspap".equals(technology)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_3point75g);
    } else if ("lteca".equals(technology)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_lteca);
    } else if ("2G-3G".equals(networkType)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_3g);
    } else if ("4G".equals(networkType)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_4g);
    } else if ("WIMAX".equals(networkType)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_wimax);
    } else if ("WIFI".equals(networkType)) {
      return ctx.getString(StringRes.v3_slidemenu_list_item_carrier_wifi);
    }
    return networkType;
  }

  /**
   * Note the mapping: aNickName goes to key, white to coverage and aPriority to extra, and the
   * category string is parsed by Cutoffs.fromString.
   */
  public Carrier(String aNickName, String displayName, int rank,
      String networkType, String technology, TestType white, String aPriority,
      String countryCode, String label, int aCarrierId, double aLatitude,
      double aLongitude, String category) {
    this.rank = rank;
    this.label = label;
    this.carrierId = aCarrierId;
    this.latitude = aLatitude;
    this.longitude = aLongitude;
    this.countryCode = countryCode;
    this.key = aNickName;
    this.displayName = displayName;
    this.technology = technology;
    this.extra = aPriority;
    this.networkType = networkType;
    this.coverage = white;
    this.category = Cutoffs.fromString(category);
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", key, technology);
  }

  public int rank;
  public String label;

  public int carrierId;
  public double latitude, longitude;
  public String countryCode;

  public String key;
  public String displayName;
  public String technology;
  public TestType coverage;
  public String networkType;
  public Cutoffs category;

  /**
   * For the same country, ranks 5 and 3 give -1 for the rank-5 carrier, so it sorts first. Equal
   * ranks fall back to the label. A null countryCode or label throws NullPointerException.
   */
  public int compareCarriers(Carrier other) {
    return (!countryCode.equals(other.countryCode)) ? countryCode
        .compareTo(other.countryCode) : (rank < other.rank) ? 1
        : (rank > other.rank) ? -1 : label.compareTo(other.label);
  }

  private String extra;

  public static final Carrier UNKNOWN = new Carrier("-", "-", 0, "", "_",
      TestType.COVERAGE, "", "NULL_COUNTRY", "", 0, 0d, 0d, null);
  /**
   * These are not final, so DEFAULT_TYPE copies the value TYPE_2G has at class initialization and
   * does not follow later changes.
   */
  public static int TYPE_2G = 2, TYPE_3G = 3;
  public static int DEFAULT_TYPE = TYPE_2G;

  /**
   * For example, networkType "4G", country "FR", label "L" and key "k" give
   * /map/4G/FR/<segment>/L/k, where the segment comes from ApiRequest.countryPathSegment.
   */
  public String getMapPath() {
    return String.format("/map/%s/%s/%s/%s/%s", networkType, countryCode,
        ApiRequest.countryPathSegment(countryCode), label, key);
  }

  public String getMapTitle(Context ctx) {
    return ctx.getString(StringRes.v3_appindexing_map_title, label, networkType);
  }
}
