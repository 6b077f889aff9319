/*
 * Configures a Flickr photos.search call around the default coordinates, within radius kilometres
 * and sorted by interestingness. It attaches a FlickrPhotoParser tagged "gp" that stores the
 * photos it finds.
 */
package telsavan.tasks;

import android.location.Address;

import com.brilevex.common.BrilevexApplication;

import java.util.ArrayList;

import telsavan.cache.BackgroundDatabase;
import telsavan.model.FlickrPhoto;
import telsavan.parsers.FlickrPhotoParser;

public class CellLookupRequest extends BaseHttpRequest<ArrayList<FlickrPhoto>> {

	public CellLookupRequest(BrilevexApplication application, BackgroundDatabase database, Address address,
			double defaultLatitude, double defaultLongitude, int radius) {
		super("https://api.flickr.com/services/rest/");

		params.put("method", "flickr.photos.search");
		params.put("api_key", application.getString(telsavan.res.R.string.v3_flickr_api_key));
		params.put("license", "1,2,4,5,7,8");
		params.put("privacy_filter", "1");
		params.put("safe_search", "1");
		params.put("content_type", "1");
		params.put("sort", "interestingness-desc");
		params.put("lat", String.valueOf(defaultLatitude));
		params.put("lon", String.valueOf(defaultLongitude));
		params.put("radius", String.valueOf(radius));
		params.put("radius_units", "km");
		// These extras supply the ownername, latitude, longitude and url_l fields that
		// FlickrPhotoParser reads; without url_l every photo would be dropped.
		params.put("extras", "owner_name,geo,url_l");
		// A single page of 20 caps each request at 20 photos before owners are deduplicated.
		params.put("per_page", "20");
		params.put("page", "1");
		params.put("format", "json");
		// Asks for plain JSON without a callback wrapper, so JSONObject can parse the body
		// directly.
		params.put("nojsoncallback", "1");

		parser = new FlickrPhotoParser(application, database, address, "gp", defaultLatitude, defaultLongitude);
	}
}
