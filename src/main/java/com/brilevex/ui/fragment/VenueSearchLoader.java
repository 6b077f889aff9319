package com.brilevex.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.brilevex.viewer.R;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import telsavan.location.SearchLocation;
import telsavan.search.SearchDefaults;

/**
 * Venue search of the check-in screen. Loader 0 searches around the given place, else around the
 * current one; loader 1 around the "address" argument. The venues go to the fragment; the cursor
 * is null when the search failed or had no place, and the fragment then shows its error message.
 */
public class VenueSearchLoader extends AsyncTaskLoader<Cursor> {

	private final CheckinSearchFragment fragment;
	private final int id;
	private final Bundle args;

	public VenueSearchLoader(CheckinSearchFragment fragment, Context context, int id, Bundle args) {
		super(context);
		this.fragment = fragment;
		this.id = id;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		String ll = null;
		if (id == 1) {
			Address address = args == null ? null : (Address) args.getParcelable("address");
			if (address != null) {
				ll = address.getLatitude() + "," + address.getLongitude();
			}
		} else {
			SearchLocation place = fragment.searchLocation;
			if (place == null && fragment.locationUpdater != null) {
				place = fragment.locationUpdater.search(SearchDefaults.defaultRadius,
						System.currentTimeMillis() - SearchDefaults.searchStartTime, true);
			}
			if (place != null) {
				ll = place.toLatLng();
			}
		}
		if (ll == null) {
			fragment.errorMessage = getContext().getString(R.string.checkin_get_list_failed);
			return null;
		}
		try {
			Result<VenuesSearchResult> res = fragment.app.listenServiceState().venuesSearch(ll, null, null, null, null,
					null, "checkin", null, null, null, null, null, null);
			if (res.getMeta().getCode() == 500) {
				fragment.errorMessage = getContext().getString(R.string.checkin_get_list_failed);
			} else {
				fragment.errorMessage = getContext().getString(R.string.checkin_generic_error, res.getMeta().getCode(),
						res.getMeta().getErrorType(), res.getMeta().getErrorDetail());
			}
			CompactVenue[] venues = res.getResult() == null ? null : res.getResult().getVenues();
			if (venues == null) {
				return null;
			}
			fragment.venues = venues;
			return new MatrixCursor(CheckinSearchFragment.columns);
		} catch (FoursquareApiException e) {
			fragment.errorMessage = getContext().getString(R.string.checkin_get_list_failed);
			return null;
		}
	}
}
