/*
 * Converts a geocoding JSON response into android Address objects. When the status is "OK",
 * parseResults passes up to maxResults entries of the results array to parseAddress. parseAddress
 * fills address lines from formatted_address, named fields from address_components by their types,
 * and coordinates from geometry.location. An entry that throws while being mapped yields null and
 * is left out, so the list can be shorter than maxResults; any other status gives an empty list.
 */
package telsavan.parsers;

import android.location.Address;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeParser implements ResponseParser {

	private int maxResults;

	@Override
	public Serializable parse(String script) throws ParseException, JSONException {
		return parseResponse(script);
	}

	public GeocodeParser(int maxResults) {
		this.maxResults = maxResults;
	}

	public ArrayList<Address> parseResponse(String script) throws JSONException {
		JSONObject jsonObject = new JSONObject(script);
		return parseResults(jsonObject);
	}

	protected ArrayList<Address> parseResults(JSONObject jsonObject) throws JSONException {
		ArrayList<Address> results = new ArrayList<Address>();
		String status = jsonObject.optString("status");
		if ("OK".equals(status)) {
			JSONArray resultsArray = jsonObject.optJSONArray("results");
			// Both bounds apply: with maxResults 2 and five results, only indices 0 and 1 are
			// read, and a null from either leaves fewer than two addresses.
			for (int i = 0; (i < resultsArray.length()) && (i < maxResults); i++) {
				Address address = parseAddress(resultsArray.getJSONObject(i));
				if (address != null) {
					results.add(address);
				}
			}
		} else if ("OVER_QUERY_LIMIT".equals(status)) {
		}
		return results;
	}

	private Address parseAddress(JSONObject jsonObject) {
		Address address = null;
		try {
			address = new Address(Locale.getDefault());
			String formattedAddress = jsonObject.optString("formatted_address");
			if (formattedAddress != null) {
				String[] addressLines = formattedAddress.split(",");
				for (int i = 0; i < addressLines.length; i++) {
					address.setAddressLine(i, addressLines[i].trim());
				}
			}
			JSONArray addressComponentsArray = jsonObject.optJSONArray("address_components");
			if (addressComponentsArray != null) {
				for (int i = 0; i < addressComponentsArray.length(); i++) {
					// Flags are reset for each component. One component may carry several types
					// and so fill several fields, and a later component overwrites a field already
					// set by an earlier one.
					boolean isCountry = false;
					boolean isZipCode = false;
					boolean isLocality = false;
					boolean isSubLocality = false;
					boolean isName = false;
					JSONArray typesArray = addressComponentsArray.optJSONObject(i).optJSONArray("types");
					if (typesArray != null) {
						for (int j = 0; j < typesArray.length(); j++) {
							isCountry = "country".equals(typesArray.optString(j)) ? true : isCountry;
							isZipCode = "postal_code".equals(typesArray.optString(j)) ? true : isZipCode;
							isLocality = "locality".equals(typesArray.optString(j)) ? true : isLocality;
							isLocality = "locality".equals(typesArray.optString(j)) ? true : isLocality;
							isSubLocality = "sublocality".equals(typesArray.optString(j)) ? true : isSubLocality;
							isName = "premise".equals(typesArray.optString(j))
									|| "natural_feature".equals(typesArray.optString(j))
									|| "airport".equals(typesArray.optString(j))
									|| "park".equals(typesArray.optString(j))
									|| "point_of_interest".equals(typesArray.optString(j)) ? true : isName;
						}
						// Country uses short_name for the code and long_name for the name; every
						// other field takes short_name.
						if (isCountry) {
							address.setCountryCode(addressComponentsArray.optJSONObject(i).optString("short_name"));
							address.setCountryName(addressComponentsArray.optJSONObject(i).optString("long_name"));
						}
						if (isZipCode) {
							address.setPostalCode(addressComponentsArray.optJSONObject(i).optString("short_name"));
						}
						if (isLocality) {
							address.setLocality(addressComponentsArray.optJSONObject(i).optString("short_name"));
						}
						if (isSubLocality) {
							address.setSubLocality(addressComponentsArray.optJSONObject(i).optString("short_name"));
						}
						if (isName) {
							address.setFeatureName(addressComponentsArray.optJSONObject(i).optString("short_name"));
						}
					}
				}
			}

			// Coordinates keep the Address defaults when geometry or location is absent.
			JSONObject geometryObject = jsonObject.optJSONObject("geometry");
			if (geometryObject != null) {
				JSONObject locationObject = geometryObject.optJSONObject("location");
				if (locationObject != null) {
					Double longitude = locationObject.optDouble("lng");
					Double latitude = locationObject.optDouble("lat");
					address.setLongitude((longitude == null) ? 0 : longitude.doubleValue());
					address.setLatitude((latitude == null) ? 0 : latitude.doubleValue());
				}
			}
		} catch (Throwable error) {
			// Any failure discards the partly filled address instead of returning it.
			address = null;
		}

		return address;
	}
}
