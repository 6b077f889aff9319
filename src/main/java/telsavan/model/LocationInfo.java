/*
 * A serializable holder for a region id, a country id and a country name, all set once by the
 * constructor and exposed through getters. address is never assigned here, so toString always
 * prints it as null.
 */
package telsavan.model;

import java.io.Serializable;

public class LocationInfo implements Serializable{
  
  private String nameCountry, address, idCountry, idRegion;
           
  /**
   * The argument order (region, country id, name) differs from the field declaration order, so
   * check the order at call sites.
   */
  public LocationInfo(String idRegion, String idCountry, String nameCountry) {
    this.nameCountry=nameCountry;
    this.idCountry=idCountry;
    this.idRegion=idRegion;
  }

  public String getNameCountry() {
    return nameCountry;
  }

  public String getIdCountry() {
    return idCountry;
  }

  public String getIdRegion() {
    return idRegion;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("V3LocationInfo [nameCountry=");
    builder.append(nameCountry);
    builder.append(", address=");
    builder.append(address);
    builder.append(", idCountry=");
    builder.append(idCountry);
    builder.append(", idRegion=");
    builder.append(idRegion);
    builder.append("]");
    return builder.toString();
  }
}
