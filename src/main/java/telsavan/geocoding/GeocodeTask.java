package telsavan.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

import telsavan.tasks.GeocodeRequest;

/**
 * Finds the address of a place in the background; the listener gets the first one, or null.
 */
public class GeocodeTask extends AsyncTask<Void, Void, Address> {

	/** Told on the main thread of the address found, null when there is none. */
	public interface Listener {
		void onAddressFound(Address address);
	}

	private final Context context;
	private final Listener listener;
	private final double latitude;
	private final double longitude;
	private final int maxResults;

	public GeocodeTask(Context context, Listener listener, double latitude, double longitude, int maxResults) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.latitude = latitude;
		this.longitude = longitude;
		this.maxResults = maxResults;
	}

	/** The city of the address: its locality, else its feature name; null when neither is known. */
	public static String getCityName(Address address) {
		return GeocodeRequest.pickLabel(address);
	}

	@Override
	protected Address doInBackground(Void... params) {
		try {
			List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, maxResults);
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Address address) {
		listener.onAddressFound(address);
	}
}
