/*
 * Lets the user pick a venue for a checkin from a list loaded through a LoaderManager. On start a
 * location updater begins feeding SearchLocationListener and loader 0 loads venues without
 * arguments; a typed search goes through AddressSearchController, and the first address found is
 * passed in a Bundle to loader 1. Load or search failures show an error overlay whose refresh
 * button is tagged with the loader id, or with 2 after a failed search. The list is filled from
 * the venues array rather than the cursor, and row images pause while the list is flung.
 */
package com.brilevex.ui.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Address;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.ui.view.AsyncImageView;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

import telsavan.adapter.CheckinListAdapter;
import telsavan.location.LocationUpdater;
import telsavan.location.SearchLocation;
import telsavan.search.FoursquareSearchFactory;
import telsavan.tasks.LocationSearchListener;

/**
 * Implements the checkin search location dialog.
 */
public class CheckinSearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnScrollListener, LocationSearchListener {

	/** Cursor columns. */
	final static String[] columns = {"_id", "FOURSQUARE_ID", "NAME", "DISTANCE", "ADDRESS"};

	/** Fragment view. */
	private ListView listView;

	/** Fragment content view. */
	private View contentView;

	/** User search. */
	EditText searchText;
	/** Search button. */
	Button okButton;

	/** Error overlay. */
	View errorOverlay;
	/** Error message. */
	String errorMessage;
	/** Error overlay text view. */
	private TextView errorDescriptionView;
	/** Refresh button for error overlay. */
	Button refreshButton;

	/** List adapter. */
	CheckinListAdapter listAdapter;
	/** Venue loader. */
	Loader<Cursor> venueLoader;
	/** Loaded venues. */
	CompactVenue[] venues;

	/** Venue search util class. */
	AddressSearchController searchController;

	/** Search bar fragment title. */
	private TextView titleView;

	/** Location updater. */
	LocationUpdater locationUpdater;
	/**
	 * Bundle argument value to display title and comment at top of the search
	 * dialog.
	 */
	private boolean showTitle;
	/** Input location to search in the coverage. */
	SearchLocation searchLocation;

	/**
	 * Set only by the one-argument constructor; a fragment recreated by the framework through the
	 * no-argument constructor gets false.
	 */
	boolean autoSearch = false;

	/** Selected Address. */
	Address selectedAddress;

	/** Location change listener. */
	protected LocationListener locationListener = new SearchLocationListener(this);

	/***************************************************/
	/*****************		INIT	*******************/
	/***************************************************/

	/**
	 * Instantiates a new checkin fragment.
	 */
	public CheckinSearchFragment() {

	}

	/**
	 * Instantiates a new checkin fragment.
	 */
	@SuppressLint("ValidFragment")
	public CheckinSearchFragment(boolean autoSearch) {
		this.autoSearch = autoSearch;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.searchController = new AddressSearchController(this, this);
		// The adapter starts with no cursor; the NAME and ADDRESS columns bind to the two text
		// views of each row.
		this.listAdapter = new CheckinListAdapter(this.getActivity(), R.layout.checkin_list_item, null, new String[]{"NAME", "ADDRESS"},
				new int[]{android.R.id.text1, android.R.id.text2});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		this.contentView = inflater.inflate(R.layout.fragment_checkin_search, container, false);

		if (this.getArguments() != null) {
			// SHOW_TITLE defaults to false, both here and when there are no arguments.
			this.showTitle = this.getArguments().getBoolean("SHOW_TITLE", false);
			this.searchLocation = (SearchLocation) this.getArguments().getParcelable("LOCATION");
		} else {
			this.showTitle = false;
			this.searchLocation = null;
		}

		// Both branches hide the two search sections; only the masthead's visibility depends on
		// SHOW_TITLE.
		if (this.showTitle == false) {
			// Hides title and comment
			this.contentView.findViewById(R.id.checkin_masthead).setVisibility(View.GONE);
			this.contentView.findViewById(R.id.checkin_search_section).setVisibility(View.GONE);
			this.contentView.findViewById(R.id.checkin_search_section2).setVisibility(View.GONE);
		} else {
			// Hide search bar controls
			this.contentView.findViewById(R.id.checkin_search_section).setVisibility(View.GONE);
			this.contentView.findViewById(R.id.checkin_search_section2).setVisibility(View.GONE);
		}

		this.titleView = (TextView) this.contentView.findViewById(R.id.checkin_title);
		CharSequence html = this.getString(R.string.checkin_title_label);
		// The title resource is parsed as HTML so its markup is rendered as styling rather than
		// shown as text.
		this.titleView.setText(Html.fromHtml(html.toString()));

		this.errorOverlay = this.contentView.findViewById(R.id.checkin_error_overlay);
		this.errorDescriptionView = (TextView) this.errorOverlay.findViewById(R.id.checkin_error_description);

		this.refreshButton = (Button) this.errorOverlay.findViewById(R.id.checkin_refresh_button);
		this.refreshButton.setOnClickListener(new RefreshClickListener(this));

		this.listView = (ListView) this.contentView.findViewById(android.R.id.list);
		this.listView.setAdapter(this.listAdapter);
		this.listView.setOnItemClickListener(new VenueItemClickListener(this));
		this.listView.setOnScrollListener(this);
		this.listView.requestFocus();

		this.searchText = (EditText) this.contentView.findViewById(R.id.checkin_search_text);
		this.searchText.setOnEditorActionListener(new SearchEditorActionListener(this));

		this.okButton = (Button) this.contentView.findViewById(R.id.checkin_ok_button);
		this.okButton.setOnClickListener(new OkClickListener(this));

		this.applyTitleTypeface();

		root.addView(this.contentView, 0);
		// Brings the progress overlay back in front of the content just inserted at index 0.
		progressContainer.bringToFront();

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new updater is created on every start and released in onStop, so location updates run
		// only between those two calls.
		this.locationUpdater = FoursquareSearchFactory.create(this.app);
		this.locationUpdater.start(this.locationListener);

		// initLoader reuses loader 0 if it already exists, so forceLoad is needed to search again
		// on each start.
		this.venueLoader = this.getLoaderManager().initLoader(0, null, this);
		this.venueLoader.forceLoad();
	}

	@Override
	public void onStop() {
		// Stopping and resetting marks the loader as reset, which makes onLoadFinished discard any
		// result that arrives afterwards.
		this.locationUpdater.stop();
		this.locationUpdater = null;

		this.venueLoader.stopLoading();
		this.venueLoader.reset();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.trackPageView("/checkin/venues");
		// The keyboard is kept hidden when the screen appears, leaving the list in view.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		this.searchController.cancel();
		super.onDestroyView();
	}

	/**
	 * Applies the regular typeface to the title.
	 */
	private void applyTitleTypeface() {
		if (this.contentView != null) {
			this.titleView.setTypeface(Fonts.regular);
		}
	}

	/***************************************************/
	/******************		LOAD	*******************/
	/***************************************************/

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The overlay is shown while any loader, initial or address-based, is created;
		// onLoadFinished hides it.
		this.showProgress(false);
		this.progressText.setText(R.string.checkin_searching);
		return new VenueSearchLoader(this, this.getActivity(), id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results from a loader that was reset in onStop or abandoned are dropped, leaving the UI
		// untouched.
		if (loader.isReset() || loader.isAbandoned()) {
			return;
		}

		this.hideProgress(true);

		// A null cursor signals a failed load: the refresh button is tagged with this loader's id
		// and errorMessage is shown.
		if (data == null) {
			this.refreshButton.setTag(loader.getId());
			this.errorOverlay.setVisibility(View.VISIBLE);
			this.errorDescriptionView.setText(this.errorMessage);
		}

		// The list is filled from the venues array, not from the cursor, and it is left as it was
		// when venues is null.
		if (this.venues != null) {
			this.listAdapter.setVenues(this.venues);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.listAdapter.swapCursor(null);
	}

	/***************************************************/
	/******************		SEARCH	*******************/
	/***************************************************/

	@Override
	public void onSearchStarted() {
		this.showProgress(true);
		this.progressText.setText(R.string.checkin_searching);
		this.app.trackEvent("venues", "search", "", 0);
	}

	@Override
	public void onAddressesFound(List addresses) {
		this.hideProgress(false);
		Bundle bundle = new Bundle();
		// With no results the toast is shown, but loader 1 still runs with an empty Bundle.
		if (!addresses.isEmpty()) {
			this.selectedAddress = (Address) addresses.get(0);
			bundle.putParcelable("address", this.selectedAddress);
		} else {
			Toast.makeText(this.getActivity(), R.string.warning_no_results, Toast.LENGTH_SHORT).show();
		}

		// Loader 1 is created on the first address search and restarted on later ones so it
		// receives the new Bundle; initLoader alone would keep the old arguments.
		this.venueLoader = this.getLoaderManager().getLoader(1);

		if (this.venueLoader == null) {
			this.venueLoader = this.getLoaderManager().initLoader(1, bundle, this);
		} else {
			this.venueLoader = this.getLoaderManager().restartLoader(1, bundle, this);
		}

		this.venueLoader.forceLoad();
	}

	@Override
	public void onSearchFailed(String message) {
		// Tag 2 marks a failed address search, distinct from the loader ids 0 and 1 stored on load
		// failures.
		this.refreshButton.setTag(2);
		this.errorOverlay.setVisibility(View.VISIBLE);
		// A null message keeps whatever description the overlay last showed.
		if (message != null) {
			this.errorDescriptionView.setText(message);
		}
		this.hideProgress(false);
	}

	/***************************************************/
	/***************		EVENTS		*******************/
	/***************************************************/

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Images pause only while the list is flung and resume when it is idle or scrolled by
		// touch.
		this.setImagesPaused(this.listView, scrollState == OnScrollListener.SCROLL_STATE_FLING);
	}

	private void setImagesPaused(ViewGroup vg, boolean paused) {
		AsyncImageView image;
		View v;
		// Only the rows currently attached to the list are visited.
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			v = vg.getChildAt(i);
			// Rows without an image view are skipped.
			image = (AsyncImageView) v.findViewById(R.id.checkin_list_item_image);
			if (image != null) {
				image.setPaused(paused);
			}
		}
	}

	/******************************************************/
	/*******************		HELP		*****************/
	/******************************************************/

	@Override
	protected void setupHelp() {
		this.showHelpHint(this.listView, this.getActivity().getString(R.string.checkin_help_search), 7, 2,
				R.drawable.help_arrow_to_bottomright_rounded);
	}
}
