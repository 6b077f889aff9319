package com.brilevex.ui.fragment;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.brilevex.pps.PhilippeLocationManager;

import java.util.ArrayList;

import telsavan.task.RequestTask;
import telsavan.task.SuccessNotifier;
import telsavan.task.TaskRunner;
import telsavan.tasks.GeocodeRequest;
import telsavan.tasks.LocationSearchListener;

/**
 * Address search of the compare screens: looks up an address, or the place around the last known
 * location, and tells the listener how it goes. One search runs at a time.
 */
public class AddressSearchController {

	private final BaseFragment fragment;
	private final LocationSearchListener listener;
	private final TaskRunner runner = new TaskRunner();

	/** The search under way, null before the first one. */
	Search searchController;

	public AddressSearchController(BaseFragment fragment, LocationSearchListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	/** Looks up the typed address. */
	public void search(String address) {
		start(new GeocodeRequest(fragment.app, address, 20));
	}

	/** Looks up the place at the last known location; fails when there is none. */
	public void searchAround() {
		Location location = PhilippeLocationManager.getLastKnownLocation(fragment.getActivity());
		if (location == null) {
			listener.onSearchFailed(null);
		} else {
			start(new GeocodeRequest(fragment.app, location.getLatitude(), location.getLongitude(), 20));
		}
	}

	/** Stops the search under way, if any, from reaching the listener. */
	public void cancel() {
		if (searchController != null) {
			searchController.cancel();
		}
	}

	private void start(GeocodeRequest request) {
		cancel();
		searchController = new Search();
		listener.onSearchStarted();
		runner.execute2(new RequestTask(fragment.app, request), searchController);
	}

	/** One search: its result goes to the listener unless it was cancelled. */
	class Search extends SuccessNotifier {

		private boolean cancelled;

		void cancel() {
			cancelled = true;
		}

		/** A result (code 0): the addresses found. */
		@Override
		public void finish(Bundle result) {
			super.finish(result);
			if (!cancelled) {
				@SuppressWarnings("unchecked")
				ArrayList<Address> addresses = (ArrayList<Address>) result.getSerializable("RESULT");
				listener.onAddressesFound(addresses == null ? new ArrayList<Address>() : addresses);
			}
		}

		/** Any other code: the search failed. */
		@Override
		public void onComplete(Bundle result) {
			super.onComplete(result);
			if (!cancelled) {
				listener.onSearchFailed(null);
			}
		}
	}
}
