// Stand-in for two outside web services the app asks over HTTPS: Google's geocoding
// (https://maps.googleapis.com/maps/api/geocode/json, forward "address" and reverse "latlng", read by
// telsavan.parsers.GeocodeParser) and Foursquare's venue search (https://api.foursquare.com/v2/venues/search,
// read by the served fi.foyt FoursquareApi). ApiServer serves them on its HTTPS port for the places
// added with ApiServer.addPlace; every answer is computed from those places.
//
// The two host names resolve to 127.0.0.1 through stubs/stubs/server/hosts; the HTTPS port (443) uses
// the key in outside.p12 beside this file, a self-signed certificate for both names (and the sync host), which the test
// JVMs trust (javax.net.ssl.trustStore in surefire's argLine; password "stand-in").
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class Places {

	/** One place: a name, an address ("street, city, country"), a category and a point. */
	static class Place {
		final String name, address, category;
		final double lat, lng;

		Place(String name, String address, String category, double lat, double lng) {
			this.name = name;
			this.address = address;
			this.category = category;
			this.lat = lat;
			this.lng = lng;
		}

		/** Distance in metres (equirectangular, enough at city scale). */
		double metres(double lat2, double lng2) {
			double x = Math.toRadians(lng2 - lng) * Math.cos(Math.toRadians((lat + lat2) / 2)), y = Math.toRadians(lat2 - lat);
			return Math.sqrt(x * x + y * y) * 6371000;
		}
	}

	final List<Place> places = new CopyOnWriteArrayList<Place>();

	/** The places nearest the point "lat,lng" first, those whose name or address contains the text only (null: all). */
	private List<Place> near(String ll, String text) {
		String[] p = ll.split(",");
		double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
		List<Place> found = matching(text);
		found.sort(Comparator.comparingDouble(place -> place.metres(lat, lng)));
		return found;
	}

	private List<Place> matching(String text) {
		List<Place> found = new ArrayList<Place>();
		String t = text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
		for (Place place : places)
			if (place.name.toLowerCase(Locale.ROOT).contains(t) || place.address.toLowerCase(Locale.ROOT).contains(t))
				found.add(place);
		return found;
	}

	/** The geocoding answer: "address" finds the places containing the text, "latlng" all places, the nearest first. */
	String geocode(Map<String, String> q) {
		List<Place> found = q.get("latlng") != null ? near(q.get("latlng"), null) : matching(q.get("address"));
		JsonArray results = new JsonArray();
		for (Place place : found) {
			JsonObject r = new JsonObject();
			r.addProperty("formatted_address", place.address);
			String[] parts = place.address.split(",");
			JsonArray components = new JsonArray();
			component(components, place.name, "point_of_interest");
			if (parts.length > 1)
				component(components, parts[parts.length - 2].trim(), "locality");
			component(components, parts[parts.length - 1].trim(), "country");
			r.add("address_components", components);
			JsonObject location = new JsonObject();
			location.addProperty("lat", place.lat);
			location.addProperty("lng", place.lng);
			JsonObject geometry = new JsonObject();
			geometry.add("location", location);
			r.add("geometry", geometry);
			results.add(r);
		}
		JsonObject o = new JsonObject();
		o.add("results", results);
		o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		return o.toString();
	}

	private static void component(JsonArray components, String name, String type) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", name);
		c.addProperty("short_name", name);
		JsonArray types = new JsonArray();
		types.add(type);
		c.add("types", types);
		components.add(c);
	}

	/**
	 * The venue search answer: the places nearest "ll" whose name or address contains "query", at most
	 * "limit"; wrapped in the "callback" function when one is asked for (JSONP, as fi.foyt asks).
	 */
	String venues(Map<String, String> q) {
		JsonObject response = new JsonObject(), o = new JsonObject(), meta = new JsonObject();
		JsonArray venues = new JsonArray();
		String[] p = q.get("ll") == null ? null : q.get("ll").split(",");
		int limit = q.get("limit") == null ? 30 : Integer.parseInt(q.get("limit"));
		for (Place place : p == null ? new ArrayList<Place>() : near(q.get("ll"), q.get("query"))) {
			if (venues.size() >= limit)
				break;
			JsonObject v = new JsonObject(), location = new JsonObject(), category = new JsonObject();
			v.addProperty("id", Integer.toHexString(place.name.hashCode()));
			v.addProperty("name", place.name);
			location.addProperty("address", place.address);
			location.addProperty("lat", place.lat);
			location.addProperty("lng", place.lng);
			location.addProperty("distance", (int) place.metres(Double.parseDouble(p[0]), Double.parseDouble(p[1])));
			v.add("location", location);
			category.addProperty("id", Integer.toHexString(place.category.hashCode()));
			category.addProperty("name", place.category);
			category.addProperty("primary", true);
			category.addProperty("icon", "https://api.foursquare.com/img/categories/" + place.category.toLowerCase(Locale.ROOT).replaceAll("\\W", "_") + ".png");
			JsonArray categories = new JsonArray();
			categories.add(category);
			v.add("categories", categories);
			venues.add(v);
		}
		meta.addProperty("code", p == null ? 400 : 200);
		response.add("venues", venues);
		o.add("meta", meta);
		o.add("response", response);
		return q.get("callback") == null ? o.toString() : q.get("callback") + "(" + o + ");";
	}
}
