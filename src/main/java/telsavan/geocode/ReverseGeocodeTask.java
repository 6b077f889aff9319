/*
 * Reverse-geocodes the first given Location on a background thread and stores the address,
 * location and time on the shared application object. When an address comes back, it may start a
 * Wi-Fi lookup and a cell lookup for that address, each sharing one BackgroundDatabase. The thread
 * then waits on a latch that each lookup's notifier, or a skipped branch, counts down. Only after
 * that wait is the database closed. The method always returns null, so callers read the outcome
 * from the application fields.
 */
package telsavan.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.brilevex.BaseAsyncTask;
import com.brilevex.ViewerApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import telsavan.cache.BackgroundDatabase;
import telsavan.task.RequestTask;
import telsavan.task.SuccessNotifier;
import telsavan.task.TaskRunner;
import telsavan.tasks.CellLookupRequest;
import telsavan.tasks.WifiLookupRequest;

public class ReverseGeocodeTask extends BaseAsyncTask {

	private ViewerApplication application;

	public ReverseGeocodeTask(ViewerApplication application) {
		this.application = application;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// Copies the untyped params into a Location[] so geocode can take varargs; any
		// non-Location element makes this copy throw ArrayStoreException.
		return this.geocode(java.util.Arrays.copyOf(params, params.length, Location[].class));
	}

	protected Address geocode(Location... params) {
		super.doInBackground(params);
		if (params != null && params.length > 0) {
			Geocoder geocoder = new Geocoder(application, Locale.getDefault());
			List<Address> addresses;
			try {
				// Asks for at most one result, and only params[0] is used; any further locations
				// are ignored.
				addresses = geocoder.getFromLocation(params[0].getLatitude(),
						params[0].getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					// These fields are written before the null check below, so a null first entry
					// still updates lastAddress and lastUpdateTime.
					application.lastLocation = params[0];
					application.lastAddress = address;
					application.lastUpdateTime = System.currentTimeMillis();
					if (address != null) {
						// Counted down once by each of the two lookups, whether run or skipped
						final CountDownLatch latch = new CountDownLatch(2);
						
						application.fallbackAddress = address;
						BackgroundDatabase bdb = new BackgroundDatabase(application);
						// The Wi-Fi lookup starts only when fewer than 3 "yw" photos are stored
						// for this address, and the cell lookup only when fewer than 10 "gp"
						// photos are; each else branch counts the latch down so the wait can still
						// end.
						if(bdb.countPhotos(address, "yw") < 3) 
							new TaskRunner().execute2(
									new RequestTask(application, new WifiLookupRequest(
											application, bdb, application.fallbackAddress, address.getLatitude(), address.getLongitude(), 10)) 
							, new SuccessNotifier() {
								@Override
								public void onComplete(Bundle result) {
									super.onComplete(result);
									latch.countDown();
								}
								@Override
								protected void notifyCallback() {
									super.notifyCallback();
									latch.countDown();
								}
							}); 
						else
							latch.countDown();
						if(bdb.countPhotos(address, "gp") < 10)
							new TaskRunner().execute2(
									new RequestTask(application, new CellLookupRequest(
											application, bdb, application.fallbackAddress, address.getLatitude(), address.getLongitude(), 2)) 
								, new SuccessNotifier() {
									@Override
									public void onComplete(Bundle result) {
										super.onComplete(result);
										latch.countDown();
									}
									@Override
									protected void notifyCallback() {
										super.notifyCallback();
										latch.countDown();
									}
								});
						else
							latch.countDown();
						
						// Blocks this background thread so that bdb stays open while both lookups
						// may still be using it.
						latch.await();
						
						bdb.close();
					}
				}
			} catch (IOException e) {

			} catch (Exception e) {
			}
		}

		// Every path, including geocoder failures swallowed above, ends here with null.
		return  null;
	}
}
