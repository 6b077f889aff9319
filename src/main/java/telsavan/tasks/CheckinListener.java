package telsavan.tasks;

import fi.foyt.foursquare.api.entities.Checkin;

/**
 * Told how a check-in runs: started, done (with the check-in made), or cancelled.
 */
public interface CheckinListener {

	void onCheckinStarted();

	void onCheckinSucceeded(Checkin checkin);

	void onCheckinCancelled();
}
