/*
 * Runs an address search screen with a text field, an OK button and a list of matches, and reports
 * results back through the search listener callbacks it implements. onCreate builds the controller
 * and an adapter over the shared results list, onCreateView wires the views to listener objects
 * that each receive this fragment, and the callbacks then update that list, open the map or show a
 * message. A query passed to the one-argument constructor is put into the text field when the view
 * is built, and onResume then clicks the OK button once for it.
 */
package com.brilevex.ui.fragment;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.ui.ExploreMapActivity;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapter.AddressAdapter;
import telsavan.tasks.LocationSearchListener;

public class SearchFragment extends BaseFragment implements LocationSearchListener {

	
	// ----------------------------------------------------------------------
	//
	// Fields
	//
	// ----------------------------------------------------------------------

	/**
	 * Implements presentation logic
	 */
	AddressSearchController presenter;

	/**
	 * Shared with the adapter, which is built over this same list, so results are changed in place
	 * and announced with notifyDataSetChanged; assigning a new list here would leave the adapter
	 * showing the old one.
	 */
	List results;

	private AddressAdapter adapter;

	Button searchOkButton;

	EditText locationText;
	
	private ListView	addressList;

	/**
	 * Set only by the one-argument constructor, and read by both onCreateView and onResume.
	 */
	private String		initialQuery;
	// ----------------------------------------------------------------------
	//
	// Constructors
	//
	// ----------------------------------------------------------------------

	public SearchFragment() {
	}
	
	public SearchFragment(String query) {
	    this.initialQuery = query;
	}
	
	// ----------------------------------------------------------------------
	//
	// Life cycle
	//
	// ----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, ahead of onCreateView and onResume, so the listeners and the
		// automatic click always find a controller.
		presenter = new AddressSearchController(this, this);
		results = new ArrayList();
		// The adapter gets the application context rather than the activity.
		adapter = new AddressAdapter(getActivity().getApplicationContext(), results);
	}

	@Override
	public void onResume() {
		super.onResume();
		app.trackPageView("/search");
		
		// onResume runs after onCreateView, so the button exists here. The query is cleared after
		// the first search, so later resumes do not search again.
		if (this.initialQuery != null) {
		    searchOkButton.performClick();
		    this.initialQuery = null;
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the original fragment view
		FrameLayout result = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with attachToRoot false because it is added to the base frame by hand further
		// down.
		View fragmentView = inflater.inflate(R.layout.fragment_explore_search, container, false);
		
		// Find fragment's views
		final View addressListLayout = fragmentView.findViewById(R.id.explore_address_list);
		addressList = (ListView) addressListLayout.findViewById(android.R.id.list);
		addressList.setAdapter(adapter);
		addressList.setOnItemClickListener(new AddressItemClickListener(this));
		locationText = (EditText) fragmentView.findViewById(R.id.compare_location_text);
		locationText.setOnEditorActionListener(new LocationEditorActionListener(this));
		// The text is filled here so it is already in the field when onResume clicks the OK
		// button.
		if(this.initialQuery != null) {
		    locationText.setText(this.initialQuery);
		}
		searchOkButton = (Button) fragmentView.findViewById(R.id.search_ok_button);
		searchOkButton.setOnClickListener(new SearchOkClickListener(this));

		((TextView) fragmentView.findViewById(R.id.explore_address_label)).setTypeface(Fonts.button);
		((TextView) fragmentView.findViewById(R.id.explore_you_mean_label)).setTypeface(Fonts.button);

		result.setBackgroundColor(loadColor(R.color.background_grey));

		// Add views hierarchy to the root view
		result.addView(fragmentView);
		// Added after the fragment content, so in the FrameLayout the help overlay draws above it.
		result.addView(helpOverlay);
		
		return result;
	}

	// ----------------------------------------------------------------------
	//
	// Other methods
	//
	// ----------------------------------------------------------------------

	@Override
	public void onSearchStarted() {
		showProgress(false);
		progressText.setText(R.string.search_searching);
	}

	@Override
	public void onAddressesFound(List addressList) {
		// With more than one match the user picks from the list. With exactly one match the map
		// opens directly. With none, the earlier rows are cleared.
		if (addressList.size() > 1) {
			// With three matches, for example, the old rows are dropped and all three are shown.
			results.clear();
			results.addAll(addressList);
			adapter.notifyDataSetChanged();
		} else if (addressList.size() > 0){
			// In this branch the list keeps whatever rows it already had.
			openLocation((Address) addressList.get(0));
		} else {
			results.clear();
			adapter.notifyDataSetChanged();
		}
		// Reached on every branch, so progress is hidden whatever the match count.
		hideProgress(true);
	}
	
	@Override
	public void onSearchFailed(String message) {
		hideProgress(true);
		// A detached fragment has no activity to show the toast in, and a null message is skipped.
		if (getActivity() != null && message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	final void cancelSearch() {
		// The controller's search reference can be null, so cancel is only called when it is set.
		if (presenter.searchController != null) {
			presenter.searchController.cancel();
		}
	}

	/**
	 * Does nothing when the fragment has no activity.
	 */
	void openLocation(Address address) {
		if (getActivity() != null)
		{
			// Open explore map activity
			ExploreMapActivity.setSearchAddress(address);
			// The address goes to the map activity in two ways: through its static setter and as
			// the "location" extra of the intent.
			Intent intent = new Intent(getActivity(), ExploreMapActivity.class);
			intent.putExtra("location", address);
			getActivity().startActivity(intent);
		}
	}
	
	
	// ----------------------------------------------------------------------
	//
	// Help
	//
	// ----------------------------------------------------------------------
	@Override
	protected void setupHelp()
	{
		showHelpHint(addressList, getActivity().getString(R.string.search_help_result_list), 7, 2, R.drawable.help_arrow_to_bottomright_rounded);
		showHelpHint(locationText, getActivity().getString(R.string.search_help_searchtext), 0, 2, R.drawable.help_arrow_to_bottomright_rounded);
	}

}
