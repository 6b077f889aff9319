/*
 * Builds a list of News items for a bounding box once a usable location is known. The constructor
 * derives location from the box's north-east corner. fetchNews polls that location every 100 ms,
 * then calls NewsFeed.buildSpeedNewsItems with 10, the radius and the box.
 */
package telsavan.tasks;

import com.google.android.gms.maps.model.LatLng;
import com.brilevex.common.BrilevexApplication;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

import telsavan.common.BoundingBox;
import telsavan.news.News;
import telsavan.news.NewsFeed;

public class CoverageParams extends ParsingRequest {

	private BrilevexApplication application;
	private LatLng location;
	private BoundingBox bounds;
	private float radius;

	@Override
	public Serializable execute(BrilevexApplication application) throws ParseException, JSONException {
		return fetchNews(application);
	}

	public CoverageParams(BrilevexApplication application, BoundingBox bounds, float radius) {
		this.application = application;
		this.location = new LatLng(bounds.latNorth, bounds.lonEast);
		this.bounds = bounds;
		this.radius = radius;
	}

	public ArrayList<News> fetchNews(BrilevexApplication application) throws ParseException {

		// wait until the location is usable (not NaN and not 0,0), at most maxTries times
		int maxTries = 100;
		int tries = 0;
		// tries is incremented on every check. A location usable on the first check leaves tries
		// at 1, while one that is never usable ends with tries at 101 after about ten seconds of
		// sleeping.
		while (tries++ < maxTries) {
			if (!Double.isNaN(location.latitude) && (location.latitude != 0 || location.longitude != 0)) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException error) {
				// Restores the interrupt flag and forces the empty-list path.
				Thread.currentThread().interrupt();
				tries = maxTries;
				break;
			}
		}
		ArrayList<News> news = null;
		if (tries < maxTries) {
			news = NewsFeed.buildSpeedNewsItems(this.application, 10, radius, bounds);
		} else {
			news = new ArrayList<News>();
		}
		return news;
	}
}
