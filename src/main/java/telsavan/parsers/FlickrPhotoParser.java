/*
 * Turns a Flickr photo search JSON response into FlickrPhoto objects and stores them through
 * BackgroundDatabase, tied to the given Address. parse and parseResponse build a JSONObject,
 * parsePhotos walks the photos.photo array, and parsePhoto maps each entry, keeping only entries
 * that carry a url_l link. The source tag and the default coordinates are fixed per parser
 * instance, so each request constructs its own parser with its own values.
 */
package telsavan.parsers;

import android.location.Address;

import com.brilevex.common.BrilevexApplication;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsavan.cache.BackgroundDatabase;
import telsavan.images.ImageLoader;
import telsavan.model.FlickrPhoto;

public class FlickrPhotoParser implements ResponseParser {

	private ImageLoader imageLoader;

	private String source;

	private Address address;

	private BackgroundDatabase database;

	private BrilevexApplication application;

	private double defaultLatitude;

	private double defaultLongitude;

	private File backgroundDir;

	@Override
	public Serializable parse(String script) throws ParseException, JSONException {
		return parseResponse(script);
	}

	public FlickrPhotoParser(BrilevexApplication application, BackgroundDatabase database, Address address,
			String source, double defaultLatitude, double defaultLongitude) {

		this.imageLoader = new ImageLoader(application);
		this.source = source;
		this.address = address;
		this.database = database;
		this.application = application;
		this.defaultLatitude = defaultLatitude;
		this.defaultLongitude = defaultLongitude;
		// Creates the backgrounds folder under the app cache directory up front; mkdirs leaves an
		// existing folder as it is.
		this.backgroundDir = new File(application.getCacheDir(), "backgrounds");
		backgroundDir.mkdirs();
	}

	public ArrayList<FlickrPhoto> parseResponse(String script) throws JSONException {
		JSONObject jsonObject = new JSONObject(script);

		return parsePhotos(jsonObject);
	}

	/**
	 * Photos are written through database.savePhoto; the list returned is empty on both branches.
	 */
	protected ArrayList<FlickrPhoto> parsePhotos(JSONObject jsonObject) throws JSONException {

		ArrayList<FlickrPhoto> photos = null;
		String status = jsonObject.optString("stat");
		Set<String> foundOwners = new HashSet<String>();
		if ("ok".equals(status)) {
			JSONObject photosObject = jsonObject.optJSONObject("photos");
			JSONArray photoArray = photosObject.optJSONArray("photo");
			for (int i = 0; i < photoArray.length(); i++) {
				FlickrPhoto photo = parsePhoto(source, photoArray.getJSONObject(i));
				// HashSet.add returns false for an owner name already seen, so only the first
				// usable photo per owner is saved: owners A, B, A save the first A and B. Null
				// photos are skipped before the set is touched.
				if (photo != null && foundOwners.add(photo.getOwnerName())) {
					database.savePhoto(photo, address);
				}
			}
			photos = new ArrayList<FlickrPhoto>();
		} else {
			photos = new ArrayList<FlickrPhoto>();
		}
		return photos;
	}

	/**
	 * Returns null when url_l is missing or when mapping any field throws, and the caller then
	 * drops the entry.
	 */
	private FlickrPhoto parsePhoto(String source, JSONObject jsonObject) {
		FlickrPhoto photo = null;
		try {
			FlickrPhoto object = new FlickrPhoto();
			object.setId(jsonObject.optString("id"));
			object.setFarm(jsonObject.optString("farm"));
			// Flickr flags arrive as "0" or "1"; anything but "1", including a missing key read as
			// an empty string, maps to false.
			object.setFamily("1".equals(jsonObject.optString("isfamily")));
			object.setFriend("1".equals(jsonObject.optString("isfriend")));
			object.setPublic("1".equals(jsonObject.optString("ispublic")));
			object.setOwner(jsonObject.optString("owner"));
			object.setOwnerName(jsonObject.optString("ownername"));
			object.setSecret(jsonObject.optString("secret"));
			object.setServer(jsonObject.optString("server"));
			object.setTitle(jsonObject.optString("title"));
			// The null fallback tells a missing url_l apart from a present one, and only photos
			// that have it are kept.
			String directLink = jsonObject.optString("url_l", null);
			if (directLink != null) {
				object.setDirectLink(directLink.replace("\\/", "/"));
				String latitude = jsonObject.optString("latitude", null);
				if (latitude != null) {
					// A non-numeric latitude throws NumberFormatException, which is caught below,
					// and the whole photo is dropped.
					object.latitude = Double.parseDouble(latitude);
				} else {
					object.latitude = defaultLatitude;
				}
				String longitude = jsonObject.optString("longitude", null);
				if (longitude != null) {
					object.longitude = Double.parseDouble(longitude);
				} else {
					object.longitude = defaultLongitude;
				}
				object.source = source;
				photo = object;
			}
		} catch (Throwable error) {
		}
		return photo;
	}
}
