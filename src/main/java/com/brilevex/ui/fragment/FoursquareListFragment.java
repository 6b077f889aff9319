package com.brilevex.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brilevex.viewer.R;

import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import telsavan.adapter.CheckinListAdapter;
import telsavan.location.SearchLocation;

/**
 * The venues around the trip's place ("VENUE"), to pick the one of step "STEP" of the map trip's
 * finish screen; a picked venue goes to that screen, which is shown again.
 */
public class FoursquareListFragment extends BaseFragment {

	private CheckinListAdapter adapter;
	CompactVenue[] venues;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		adapter = new CheckinListAdapter(getActivity(), R.layout.checkin_list_item, null, new String[] { "NAME", "ADDRESS" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(venues[position]);
			}
		});
		root.addView(list, 0);
		root.addView(helpOverlay);

		final SearchLocation place = (SearchLocation) getArguments().getSerializable("VENUE");
		if (place != null) {
			showProgress(false);
			progressText.setText(R.string.checkin_searching);
			new AsyncTask<Void, Void, CompactVenue[]>() {
				@Override
				protected CompactVenue[] doInBackground(Void... params) {
					try {
						Result<VenuesSearchResult> res = app.listenServiceState().venuesSearch(place.toLatLng(), null, null, null,
								null, null, "checkin", null, null, null, null, null, null);
						return res.getResult() == null ? null : res.getResult().getVenues();
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				protected void onPostExecute(CompactVenue[] found) {
					hideProgress(false);
					if (found != null) {
						venues = found;
						adapter.setVenues(found);
					}
				}
			}.execute();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		app.trackPageView("/maptrip/finish/venues/" + getArguments().getInt("STEP"));
	}

	/** Gives the venue to the finish screen and goes back to it. */
	final void pick(CompactVenue venue) {
		for (Fragment fragment : getFragmentManager().getFragments()) {
			if (fragment instanceof MapTrip2FinishFragment) {
				((MapTrip2FinishFragment) fragment).setSelectedVenue(venue);
			}
		}
		getFragmentManager().popBackStack();
	}
}
