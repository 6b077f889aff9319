/*
 * Lets the user pick a check-in venue, either near the current location or by a text search near
 * it, and hands the choice to V3CheckinActivity. Loader id 0 runs the around-me search, and id 1
 * runs the text search, whose query travels under "query" in the args bundle. The background load
 * stores the venues in a field and returns an empty cursor on success or null on failure.
 * showResults then fills the adapter from that field or shows the error overlay. venues,
 * errorMessage and searchMode are written on the loader thread and read on the UI thread.
 */
package com.brilevex.ui.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.ui.V3CheckinActivity;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.KeyboardUtils;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import telsavan.adapters.CheckinListAdapter;
import telsavan.location.LocationFix;
import telsavan.location.LocationProvider;
import telsavan.providers.LocationProviderFactory;
import telsavan.resources.R;

public class V3CheckinSearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The loader's cursor is built with these columns but no rows, so only whether it is null
	 * matters.
	 */
	private static final String[] searchColumns = new String[] { BaseColumns._ID, "FOURSQUARE_ID", "NAME",
		"DISTANCE", "ADDRESS" };

	private CheckinListAdapter venueAdapter;
	private LocationProvider locationSource;
	private String lastQuery;
	private LocationFix lastLocation;
	private String errorMessage;
	private View contentView;
	private View errorOverlay;
	private TextView errorDescription;
	private Button refreshButton;
	private ListView venueList;
	private CompactVenue[] venues;
	private EditText searchText;
	private ImageView refreshLocationButton;
	private ImageView aroundButton;
	/**
	 * 0 after an around-me load, 1 after a text search, -1 once that load's page view is tracked.
	 */
	private int searchMode;
	private Loader<Cursor> loader;

	protected LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// onContentChanged makes a started loader reload; while stopped it only marks the
			// content as changed.
			if (loader != null)
				loader.onContentChanged();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
		showResults(loader, data);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		venueAdapter = new CheckinListAdapter(app, R.layout.v3_checkin_list_item, null, new String[] { "NAME",
			"ADDRESS" }, new int[] { android.R.id.text1, android.R.id.text2 });

		this.locationSource = LocationProviderFactory.create(app);
		locationSource.requestUpdates(locationListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		contentView = inflater.inflate(R.layout.v3_fragment_checkin, container, false);

		// A fix passed under "LOCATION" keeps onStartLoading from fetching one.
		this.lastLocation = getArguments() != null ? (LocationFix) getArguments().getParcelable("LOCATION") : null;
		setupList();
		findViews();
		// Listeners and typefaces use the views found just above, so this order must hold.
		setupListeners();
		applyTypefaces();

		// The content include is added below both the progress indicator and
		// the help overlay.
		rootView.addView(contentView, 0);
		
		// The help overlay on the other hand should be rendered on top of all
		// other views, so it should be added last.
		rootView.addView(helpOverlay);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reuses held venues only when the array is non-empty; null or empty starts a fresh
		// around-me search.
		if (venues != null && (venues == null || venues.length != 0)) {
			venueAdapter.setVenues(venues);
		} else {
			loadVenues();
		}
	}

	private void loadVenues() {
		// restartLoader drops any earlier loader 0; forceLoad is needed because onStartLoading
		// does not start a load itself.
		loader = getLoaderManager().restartLoader(0, null, this);
		loader.forceLoad();
	}

	@Override
	public void onPause() {
		if (locationSource != null) {
			// With locationSource null, onStartLoading fetches no fix, so later loads rely on
			// lastLocation.
			locationSource.stopUpdates();
			locationSource = null;
		}

		if (loader != null) {
			// Stopping and abandoning the loader keeps a search that finishes while paused from
			// reaching showResults.
			loader.stopLoading();
			loader.abandon();
		}
		
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		app.trackEventLegacy("venues", "list", "", 1);
		// A mode still set here comes from a load whose results arrived while the fragment was not
		// visible. For example, an off-screen around-me load leaves 0, which is reported now and
		// then reset.
		if (searchMode == 0)
			app.GA_trackPageView("/venues/aroundme");
		else if (searchMode == 1)
			app.GA_trackPageView("/venues/query");
		searchMode = -1;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private void setupList() {
		venueList = (ListView) contentView.findViewById(R.id.checkin_fragment_list);
		venueList.setAdapter(venueAdapter);
		venueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tracks the chosen venue's id, then passes the venue to the host, which must be a
				// V3CheckinActivity for the cast to succeed.
				app.trackEventLegacy("venues", "select", ((CompactVenue) venueAdapter.getItem(position)).getId(), 1);
				((V3CheckinActivity) getActivity()).returnVenue((CompactVenue) venueAdapter.getItem(position));
			}
		});
		venueList.requestFocus();

	}

	private void findViews() {
		errorOverlay = contentView.findViewById(R.id.checkin_fragment_error_overlay);
		errorDescription = (TextView) errorOverlay.findViewById(R.id.checkin_fragment_error_description);
		refreshButton = (Button) errorOverlay.findViewById(R.id.checkin_fragment_refresh_button);

		searchText = (EditText) contentView.findViewById(R.id.checkin_fragment_location_text);
		refreshLocationButton = (ImageView) contentView.findViewById(R.id.checkin_fragment_refresh_location_button);
		aroundButton = (ImageView) contentView.findViewById(R.id.checkin_fragment_around_button);
	}

	private void setupListeners() {
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the failed loader's id, set by showResults; before any failure it is
				// null and the button does nothing.
				if (refreshButton.getTag() != null) {
					switch ((Integer) refreshButton.getTag()) {
					case 0:
						loader = getLoaderManager().restartLoader(0, null, V3CheckinSearchFragment.this);
						loader.forceLoad();
						break;
					case 1:
						Bundle b = new Bundle();
						b.putString("query", lastQuery);
						loader = getLoaderManager().restartLoader(1, b, V3CheckinSearchFragment.this);
						loader.forceLoad();
						break;
					}
					errorOverlay.setVisibility(View.GONE);
					venueList.setVisibility(View.VISIBLE);

				}
			}

		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the Done action, IME_NULL, or an Enter key event.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					KeyboardUtils.hideKeyboard(v);

					// Empty text only shows a warning toast and starts no search.
					if (!"".equals(searchText.getText().toString())) {
						errorOverlay.setVisibility(View.GONE);
						venueList.setVisibility(View.VISIBLE);
						hideProgress(false);

						Bundle b = new Bundle();
						lastQuery = searchText.getText().toString();
						b.putString("query", lastQuery);
						
						// initLoader would keep an existing loader with its old query, so later
						// searches must restart loader 1 with the new bundle.
						loader = getLoaderManager().getLoader(1);

						if (loader == null) {
							loader = getLoaderManager().initLoader(1, b, V3CheckinSearchFragment.this);
						} else {
							loader = getLoaderManager().restartLoader(1, b, V3CheckinSearchFragment.this);
						}
						loader.forceLoad();
					} else {
						Toast.makeText(app, R.string.warning_empty_search, Toast.LENGTH_SHORT).show();
					}

				}
				// Returning false lets the editor's default handling run as well.
				return false;
			}
		});

		refreshLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.getText().clear();
				KeyboardUtils.showKeyboard(searchText);
				searchText.requestFocus();
			}
		});

		aroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadVenues();
				searchText.setText(loadString(R.string.v3_checkin_around_text));
			}
		});
	}

	private void applyTypefaces() {
		if (contentView != null) {
			TextView tv = (TextView) contentView.findViewById(R.id.checkin_fragment_error_title);
			tv.setTypeface(FontManager.fontSetBSecond);

			errorDescription.setTypeface(FontManager.fontSetBSecond);
			refreshButton.setTypeface(FontManager.fontSetBThird);

			searchText.setTypeface(FontManager.fontSetBSecond);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Shows the progress indicator with the searching text as each new loader is created,
		// before loading starts.
		showProgress(false);
		this.progressText.setText(R.string.checkin_searching);

		return new AsyncTaskLoader<Cursor>(getActivity()) {

			@Override
			public Cursor loadInBackground() {
				Cursor result = searchVenues();
				return result;
			}

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// Fetches a fix only while none is held and locationSource is still set; the
				// second argument is one minute before now.
				if (lastLocation == null && locationSource != null) {
					lastLocation = locationSource.fetchLocation(200, System.currentTimeMillis() - 60000, true);
				}
			}

			public Cursor searchVenues() {
				Cursor c = null;
				try {
					// Without an activity, or without a location, the cursor stays null and
					// showResults shows the error overlay.
					if (getActivity() != null) {
						if (id == 0) {
							searchMode = 0;
							if (lastLocation != null && lastLocation.location != null) {
								// ll is "latitude,longitude"; for example, 60.17 and 24.94 give
								// "60.17,24.94".
								c = queryVenues(String.format("%s,%s", lastLocation.location.getLatitude(),
									lastLocation.location.getLongitude()), null);
							}
						} else {
							searchMode = 1;
							String query = args.getString("query");
							if (query != null && lastLocation != null && lastLocation.location != null) {
								c = queryVenues(String.format("%s,%s", lastLocation.location.getLatitude(),
									lastLocation.location.getLongitude()), query);
							}
						}
					}
				} catch (FoursquareApiException e) {
					// The API message is kept for the error overlay, and the null cursor reports
					// the failure.
					errorMessage = e.getMessage();
				}
				return c;
			}

			private Cursor queryVenues(String ll, String query) throws FoursquareApiException {
				MatrixCursor result = new MatrixCursor(searchColumns);

				// Starting negative, ms becomes the elapsed time once the end time is added: start
				// 1000 and end 1250 leave 250.
				long ms = -System.currentTimeMillis();

				Result<VenuesSearchResult> res = app.listenServiceState().venuesSearch(ll, null, null, null, query,
					null, "checkin", null, null, null, null, null, null);

				ms = System.currentTimeMillis() + ms;
				app.GA_trackTiming("venues", "search", "", ms);

				// Code 500 gets the list-failed text; any other code, success included, formats
				// code, error type and detail, shown only if null is returned.
				if (res.getMeta().getCode() == 500) {
					errorMessage = loadString(R.string.checkin_get_list_failed);
				} else {
					errorMessage = loadFormattedString(R.string.checkin_generic_error, res.getMeta().getCode(), res
						.getMeta().getErrorType(), res.getMeta().getErrorDetail());
				}

				// A missing result or venue array returns null; otherwise the empty cursor is
				// returned and the venues field holds the data.
				if (res.getResult() != null) {
					CompactVenue[] venueArray = res.getResult().getVenues();
					if (venueArray != null) {
						venues = venueArray;
					} else {
						result = null;
					}
				} else {
					result = null;
				}

				return result;
			}
		};

	}

	public void showResults(Loader<Cursor> loader, Cursor cursor) {
		hideProgress(false);
		// The refresh button remembers which loader failed so it can rerun the same search.
		if (cursor == null) {
			refreshButton.setTag(loader.getId());
			errorOverlay.setVisibility(View.VISIBLE);
			venueList.setVisibility(View.GONE);
			errorDescription.setText(errorMessage);
		}

		if (venues != null) {
			venueAdapter.setVenues(venues);
		}

		if (isVisible()) {
			if (searchMode == 0)
				app.GA_trackPageView("/venues/aroundme");
			else if (searchMode == 1)
				app.GA_trackPageView("/venues/query");
			searchMode = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		venueAdapter.swapCursor(null);
	}

	@Override
	protected void setupHelp() {
	}

	/**
	 * Venues set before onResume are shown without a search, provided the array is non-empty.
	 */
	public void setVenues(CompactVenue[] venues) {
		this.venues = venues;
	}
}
