/*
 * Sets up Google geocoding requests, either from address text or in reverse from a latitude and
 * longitude pair. Each request is parsed by a GeocodeParser capped at maxResults, and pickLabel
 * picks a short display name from a resulting Address.
 */
package telsavan.tasks;

import android.content.Context;
import android.location.Address;

import com.brilevex.common.BrilevexApplication;

import java.util.ArrayList;
import java.util.Locale;

import telsavan.parsers.GeocodeParser;

public class GeocodeRequest extends BaseHttpRequest<ArrayList<Address>> {

	public GeocodeRequest(BrilevexApplication application, String address, int maxResults) {
		super("https://maps.googleapis.com/maps/api/geocode/json");

		params.put("address", address);
		String key = getApiKey(application);
		if (key != null) {
			params.put("key", key);
		}
		// Locale.toString gives forms such as "en_US" for the language parameter.
		params.put("language", Locale.getDefault().toString());

		parser = new GeocodeParser(maxResults);
	}

	public GeocodeRequest(BrilevexApplication application, double latitude, double longitude, int maxResults) {
		super("https://maps.googleapis.com/maps/api/geocode/json");

		// Joins the coordinates as "lat,lng": 48.85 and 2.35 give "48.85,2.35".
		params.put("latlng", new StringBuilder(String.valueOf(latitude)).append(",").append(String.valueOf(longitude))
				.toString());
		String key = getApiKey(application);
		if (key != null) {
			params.put("key", key);
		}
		params.put("language", Locale.getDefault().toString());

		parser = new GeocodeParser(maxResults);
	}

	private String getApiKey(Context context) {
		return null;
	}

	/**
	 * Prefers the locality and falls back to the feature name. Returns null for a null address or
	 * when both are null.
	 */
	public static String pickLabel(Address address) {
		String label = null;
		if (address != null) {
			if (address.getLocality() != null) {
				label = address.getLocality();
			} else if (address.getFeatureName() != null) {
				label = address.getFeatureName();
			}
		}
		return label;
	}
}
