/*
 * Fetches photos for one Foursquare venue through the object returned by
 * viewerApplication.listenServiceState, overriding execute so that no parser is used. fetchPhotos
 * starts from an empty array and replaces it only when the call succeeds and returns a PhotoGroup.
 * A FoursquareApiException or a missing result therefore gives zero photos rather than null.
 */
package telsavan.tasks;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.Photo;
import fi.foyt.foursquare.api.entities.PhotoGroup;

import java.text.ParseException;

import org.json.JSONException;

public class FoursquarePhotosRequest extends ParsingRequest<Photo[]> {

	private ViewerApplication viewerApplication;

	private String venueId;

	@Override
	public Photo[] execute(BrilevexApplication application) throws ParseException, JSONException {
		return fetchPhotos(application);
	}

	public FoursquarePhotosRequest(ViewerApplication viewerApplication, String venueId) {
		this.viewerApplication = viewerApplication;
		this.venueId = venueId;
	}

	public Photo[] fetchPhotos(BrilevexApplication application) {
		Photo[] result = new Photo[0];
		Result<PhotoGroup> response = null;
		try {
			response = viewerApplication.listenServiceState().venuesPhotos(venueId, "", 3, 0);
		} catch (FoursquareApiException ignored) {
		}
		if (response != null) {
			PhotoGroup photoGroup = response.getResult();
			if (photoGroup != null) {
				result = photoGroup.getItems();
			}
		}
		return result;
	}
}
