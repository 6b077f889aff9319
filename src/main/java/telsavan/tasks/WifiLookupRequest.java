/*
 * Configures a Flickr photos.search call by text built from the address's locality and country
 * name, limited to one group and sorted by relevance. It attaches a FlickrPhotoParser tagged "yw",
 * and the default coordinates only fill in photos that lack geo data.
 */
package telsavan.tasks;

import android.location.Address;

import com.brilevex.common.BrilevexApplication;

import java.util.ArrayList;

import telsavan.cache.BackgroundDatabase;
import telsavan.model.FlickrPhoto;
import telsavan.parsers.FlickrPhotoParser;

public class WifiLookupRequest extends BaseHttpRequest<ArrayList<FlickrPhoto>> {

	public WifiLookupRequest(BrilevexApplication application, BackgroundDatabase database, Address address,
			double defaultLatitude, double defaultLongitude, int radius) {
		super("https://api.flickr.com/services/rest/");

		params.put("method", "flickr.photos.search");
		params.put("api_key", application.getString(telsavan.res.R.string.v3_flickr_api_key));
		params.put("license", "1,2,4,5,7,8");
		params.put("privacy_filter", "1");
		params.put("safe_search", "1");
		params.put("content_type", "1");
		params.put("sort", "relevance");
		// A missing locality or country name is left out of the search text.
		params.put("text", ((address.getLocality() != null ? address.getLocality() + " " : "") + (address.getCountryName() != null ? address.getCountryName() : "")).trim());
		params.put("group_id", "1463451@N25");
		params.put("extras", "owner_name,geo,url_l");
		params.put("per_page", "20");
		params.put("page", "1");
		params.put("format", "json");
		params.put("nojsoncallback", "1");

		parser = new FlickrPhotoParser(application, database, address, "yw", defaultLatitude, defaultLongitude);
	}
}
