package telsavan.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.brilevex.ViewerApplication;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.Checkin;

import telsavan.request.CheckinRequest;

/**
 * Posts a check-in to Foursquare with the user's token and tells the listener how it went; a
 * check-in that was cancelled or not made is told as cancelled.
 */
public class CheckinTask extends AsyncTask<Void, Void, Checkin> {

	private final ViewerApplication app;
	private final CheckinListener listener;
	private final CheckinRequest request;

	public CheckinTask(Activity activity, CheckinListener listener, CheckinRequest request) {
		this.app = (ViewerApplication) activity.getApplication();
		this.listener = listener;
		this.request = request;
	}

	@Override
	protected void onPreExecute() {
		listener.onCheckinStarted();
	}

	@Override
	protected Checkin doInBackground(Void... params) {
		try {
			FoursquareApi api = app.listenServiceState();
			api.setoAuthToken(request.userToken);
			Result<Checkin> result = api.checkinsAdd(request.venueId, null, request.shout, request.getBroadcast(), null,
					null, null, null);
			return result.getResult();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Checkin checkin) {
		if (checkin == null) {
			listener.onCheckinCancelled();
		} else {
			listener.onCheckinSucceeded(checkin);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onCheckinCancelled();
	}

	public void cancel() {
		cancel(true);
	}
}
