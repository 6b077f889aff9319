/*
 * Screen for comparing coverage around a place: the user picks a location by typing, from the
 * device's position, or from a recent cached address, and three tabbed coverage lists reload for
 * it. Location polling answers through a broadcast receiver, which starts a reverse geocode, while
 * typed text starts a forward geocode; both run through one SearchTaskHolder, and the results feed
 * the autocomplete dropdown. showResults either opens the dropdown for typed searches or applies
 * the first address and reloads every tab. The map button reads the current tab's encoded polyline
 * and loads a static map image into an overlay. The instance is retained, so its views and task
 * holder outlive configuration changes.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;
import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.StaticMapUrl;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.KeyboardUtils;
import com.brilevex.util.ui.UiUtils;

import java.util.ArrayList;

import telsavan.adapters.PlaceSearchAdapter;
import telsavan.adapters.TabPagerAdapter;
import telsavan.imagecallbacks.ImageLoadListener;
import telsavan.imagecallbacks.ImageRequest;
import telsavan.tasks.GeocodeRequest;
import telsavan.resources.R;
import telsavan.task.RequestTask;
import telsavan.task.SuccessNotifier;
import telsavan.task.TaskRunner;

public class V3CompareFragment extends V3BaseSherlockFragment {

	private View rootView;

	private AutoCompleteTextView locationText;
	private ImageButton refreshLocationButton;
	private Button mapButton;
	private ImageButton aroundButton;
	private TabHost tabHost;
	public ViewPager pager;
	private RelativeLayout mapOverlay;
	private ImageView staticMap;
	private TextView closeButton;
	private View errorOverlay;
	private TextView errorDescription;
	private Button errorRefreshButton;
	private ViewerApplication app;
	private View progressView;

	private PlaceSearchAdapter adapter;

	/**
	 * Runs the geocode requests and owns the result list that backs the autocomplete adapter;
	 * created once in onCreate and reused for the life of the retained instance.
	 */
	private SearchTaskHolder searchTask;
	/**
	 * True while a typed search is pending: searches then skip the spinner, and showResults opens
	 * the dropdown instead of auto-selecting, then resets the flag.
	 */
	private boolean searchFromInput;

	/**
	 * Pixel size of the static map, computed once when the view is first built; if either is zero,
	 * showMap shows an empty overlay and loads nothing.
	 */
	private int mapWidth;
	private int mapHeight;
	private telsavan.imageloading.ImageLoader mapLoader;

	public TabPagerAdapter tabHelper;
	
	public static int coverageSplitPosition = 0;
	/**
	 * Set only when the map button actually opens the overlay; closeMap hides it only while this
	 * is true.
	 */
	public boolean mapOpened = false;
	

	private Address selectedAddress;

	public static V3CompareFragment newInstance(Bundle args) {
		V3CompareFragment f = new V3CompareFragment();

		// With null args the fragment keeps no arguments bundle.
		if (args != null) {
			f.setArguments(args);
		}

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchTask = new SearchTaskHolder();
		// Keeping the instance across configuration changes is what lets onCreateView reuse
		// rootView and the running searchTask instead of rebuilding them.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView != null) {
			// A view can have only one parent, so the retained rootView is detached from the old
			// container before it is returned for reuse.
			if (rootView.getParent() != null) {
				final ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
			return rootView;
		}

		rootView = inflater.inflate(R.layout.v3_fragment_compare, container,
				false);

		locationText = (AutoCompleteTextView) rootView.findViewById(R.id.compare_location_text);
		refreshLocationButton = (ImageButton) rootView.findViewById(R.id.compare_refresh_location_button);
		mapButton = (Button) rootView.findViewById(R.id.compare_map_button);
		aroundButton = (ImageButton) rootView.findViewById(R.id.compare_fragment_around_button);
		mapOverlay =(RelativeLayout) rootView.findViewById(R.id.compare_map_overlay);
		staticMap = (ImageView) mapOverlay.findViewById(R.id.compare_static_map);
		closeButton = (TextView) mapOverlay.findViewById(R.id.close_button);

		// Must run while attached, since it reads the display through getActivity().
		computeMapSize();

		errorOverlay = rootView.findViewById(R.id.compare_error_overlay);
		errorDescription = (TextView)errorOverlay.findViewById(R.id.compare_error_description);
		errorRefreshButton = (Button) errorOverlay.findViewById(R.id.compare_error_refresh_button);
		progressView = rootView.findViewById(R.id.compare_progress_view);

		// The listeners read tabHost only when they fire, so wiring them before setupTabs assigns
		// it is fine.
		setupListeners();

		applyTypefaces();

		setupTabs();
		
		// Every fresh view starts a location lookup; a cached address under five minutes old is
		// reused instead of polling.
		requestLocation(false);
		
		((V3HomeActivity)getActivity()).onFragmentSelected(this, R.id.v3_leftmenu_id_compare);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		tabHost.requestFocus();
		app.addEventFlag(11L);
	}

	@Override
	public void onStart() {
		super.onStart();
		app.addEventFlag(11L);
		// Hidden on each start so an error from an earlier session is not left on screen.
		this.errorOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		// Runs before super so the spinner is cleared on the retained rootView, which onCreateView
		// hands back unchanged next time.
		searchTask.cancelAll();
		hideProgress();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		searchTask.cancelAll();
		super.onDestroy();
	}

	private void setupListeners()
	{	
		locationText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter items are Address objects; picking one replaces the field text and
				// reloads all tabs for it.
				Address address = (Address) parent.getItemAtPosition(position);
				showAddress(address);
				refreshCoverageTabs();
			}
		});
		
		locationText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Accepts the Done action, IME_NULL (a hardware Enter), or any event whose key
				// code is Enter.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || 
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{	
					// An empty field only shows a toast; no search starts.
					if(locationText.getText().toString().compareTo("") != 0)
					{
						KeyboardUtils.hideKeyboard(v);
						// Set before searching so no spinner is shown and the results open as a
						// dropdown rather than being applied automatically.
						searchFromInput = true;
						searchByText(locationText.getText().toString());
						tabHost.requestFocus();
					}
					else
					{
						Toast.makeText(getActivity(), R.string.warning_empty_search, Toast.LENGTH_SHORT).show();								
					}
					
				}
				// Returning false lets the text view's default handling of the action continue.
				return false;
			}
		});
		
		refreshLocationButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// Clears the field and opens the keyboard for typing; this button does not query
				// the device location.
				locationText.getText().clear();
				KeyboardUtils.showKeyboard(locationText);
				locationText.requestFocus();
			}
		});
		
		errorRefreshButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Forced, so the cached address is bypassed and a new location poll starts.
				requestLocation(true);	
				errorOverlay.setVisibility(View.GONE);
			}
		});

		mapButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Uses the coverage fragment of the selected tab; if it has no encoded polyline
				// yet, the click does nothing.
				V3CoverageSplitFragment currentFragment = (V3CoverageSplitFragment) getCoverageFragment(tabHost.getCurrentTab());
				String encoded = currentFragment.getNextUrl();

				if (!TextUtils.isEmpty(encoded)) {
					showMap(encoded);
					mapOpened = true;
					app.GA_trackPageView("/compare/results/coveragesplits/"
							+ V3CompareFragment.coverageSplitPosition + "/view_area");
				}								
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				closeMap();
			}
		});

		aroundButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Not forced, so a recent cached address may be reused instead of polling.
				requestLocation(false);
			}
		});

	}
	
	public void closeMap() 
	{
		// Does nothing if the overlay was not opened through the map button.
		if(mapOpened)
		{
			hideMap();
			mapOpened = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Same application object the base class stores in viewerApp during super.onAttach.
		app = (ViewerApplication) activity.getApplication();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Requests
	/////////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each poll result arrives here on the main thread as a broadcast with the action set
			// in requestLocation.
			handleLocationResult(intent);
		}
	};

	/**
	 * With forceLocation false and app.lastAddress set, it reuses that address if
	 * app.lastUpdateTime is recent; otherwise it registers the receiver and asks the location
	 * poller for a network fix.
	 */
	private void requestLocation(boolean forceLocation) {

		// reuse the cached address while it is less than five minutes old
		if (!forceLocation
				&& System.currentTimeMillis() - app.lastUpdateTime < 300000L
				&& app.lastAddress != null) {
			// A one-element list, so showResults applies this address directly unless a typed
			// search is pending.
			ArrayList<Address> cachedLocation = new ArrayList<Address>();
			cachedLocation.add(app.lastAddress);
			showResults(cachedLocation);
		} else {
			// request location
			IntentFilter i = new IntentFilter();
			i.addAction("com.brilevex.compare.LOCATION_POLLER_NETWORK_ACTION");
			// Registered on the application context before the poll starts so the answer cannot
			// arrive unheard; handleLocationResult unregisters it.
			app.registerReceiver(locationReceiver, i);

			Intent toBroadcast = new Intent(
					"com.brilevex.compare.LOCATION_POLLER_NETWORK_ACTION");
			Intent pollIntent = new Intent(app, LocationPoller.class);
			// component of Intent to receive the result
			pollIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", toBroadcast);
			// where is the result coming from
			pollIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER",
					LocationManager.NETWORK_PROVIDER);
			// timeout secs
			pollIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", 5);
			// The poller tries the network provider for up to 5 seconds, then broadcasts
			// toBroadcast with either a location or an error extra.
			LocationPollerService.requestLocation(app, pollIntent);
		}
	}

	private void handleLocationResult(Intent i) {
		// Each requestLocation registers once, so the first result unregisters at once; a second
		// unregister would throw IllegalArgumentException.
		app.unregisterReceiver(locationReceiver);
		// On timeout it falls back to the application's last known location; if there is none, it
		// shows the error overlay.
		if ("Timeout!".equals(i.getExtras().get(
				"com.commonsware.cwac.locpoll.EXTRA_ERROR"))) {
			if (app.currentLocation != null) {
				// Longitude goes in as x and latitude as y; searchByLocation swaps them back for
				// the geocoder.
				searchByLocation(app.currentLocation.getLongitude(),
						app.currentLocation.getLatitude());
			} else {
				showError(getAppString(R.string.v3_compare_no_location));
			}
		} else {
			Location l = (Location) i.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
			// If there is no timeout and no location extra, nothing further happens and the
			// spinner state is left as it was.
			if (l != null) {
				searchByLocation(l.getLongitude(), l.getLatitude());
			}
		}
	}



	/////////////////////////////////////////////////////////////////////////////
	// Map management
	/////////////////////////////////////////////////////////////////////////////

	private void computeMapSize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		float density = getActivity().getResources().getDisplayMetrics().density;
		// Subtracts a 15 dp margin on each side, rounded: at density 2.0 that is 15*2*2 + 0.5 =
		// 60.5, so 60 px, and a 720 px wide display gives mapWidth 660.
		mapWidth = display.getWidth() - (int) (15 * 2 * density + 0.5f);
		mapHeight = display.getHeight() - (int) (15 * 2 * density + 0.5f);
	}

	public void showMap(String encoded) {
		// The image loader is created lazily on the first map request and then kept.
		if (mapLoader == null) {
			telsavan.loadersettings.LoaderSettings.setEnabled(true);
			mapLoader = new telsavan.imageloading.ImageLoader(getActivity());
			telsavan.loadersettings.LoaderSettings.setEnabled(true);
		}
		mapOverlay.setVisibility(View.VISIBLE);
		// Clears any earlier map so a stale image is not shown while the new one loads.
		staticMap.setImageDrawable(null);

		if (mapWidth != 0 && mapHeight != 0 && encoded != null) {
			float density = app.getResources().getDisplayMetrics().density;
			// Picks the map image scale: a density of 1.5 gives 1, and a density of 3.0 gives 2.
			float scale = density < 2 ? 1 : 2;
			String staticCoverageMapUrl = StaticMapUrl.buildStaticMapUrl(
					mapWidth, mapHeight, (int) scale,
					StaticMapUrl.MapType.roadmap, "0x0000AA33", "0xFFFFFF00",
					encoded);
			((telsavan.imageloading.ImageLoader) mapLoader
					.target(staticMap)).loadImage(
					staticCoverageMapUrl, true, false,
					mapWidth, 0, new ImageLoadListener() {
						@Override
						public void onImageLoaded(String url, ImageView view,
								Bitmap loadedImage,
								ImageRequest imageRequest) {
							super.onImageLoaded(url, view, loadedImage,
									imageRequest);
							// Any HTTP status other than 200 shows a toast with the server's
							// status message; the overlay stays open.
							if (imageRequest.getStatusCode() != 200) {
								UiUtils.showSmallToast(getActivity(),
										app.getString(R.string.v3_compare_map_error_title),
										app.getString(R.string.v3_compare_map_error_message,
												imageRequest.getStatusMessage()),
										false, true);
							}

						}
					});
		}
	}

	public void hideMap() {
		mapOverlay.setVisibility(View.GONE);
	}

	/////////////////////////////////////////////////////////////////////////////
	// UI related
	/////////////////////////////////////////////////////////////////////////////

	private void applyTypefaces() {
		if (rootView != null) {
			locationText.setTypeface(FontManager.fontSetBSecond);
			mapButton.setTypeface(FontManager.fontSetBSecond);
		}
	}

	public void showAddress(Address a) {
		app.setAddress(a);
		selectedAddress = a;
		String text = "";
		// Joins all address lines with ", ": the lines "1 Main St" and "Springfield" become "1
		// Main St, Springfield"; a max index of -1 leaves the text empty.
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			text = text + a.getAddressLine(i);
			if (i != a.getMaxAddressLineIndex())
				text = text + ", ";
		}
		locationText.setText(text);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Tab management
	/////////////////////////////////////////////////////////////////////////////

	public void setupTabs() {
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setup(); // required

		pager = (ViewPager) rootView.findViewById(R.id.compare_pager);
		pager.setOffscreenPageLimit(3); // we have three pages, so we keep them all in memory
		// Created before addTab runs, because each addTab call registers its page through
		// tabHelper.
		tabHelper = new CompareTabChangeListener(this, tabHost, pager);

		// The position goes into each page's "extra_tab" argument, which V3CoverageSplitFragment
		// reads as its tabIndex.
		addTab("tab_2g3g", R.string.v3_slidemenu_list_item_carrier_3g, 0);
		addTab("tab_4g", R.string.v3_slidemenu_list_item_carrier_4g, 1);
		addTab("tab_wifi", R.string.v3_slidemenu_list_item_carrier_wifi, 2);


	}

	private void addTab(String tag, int text, int position) {
		View tabIndicator;

		if ("tab_2g3g".equals(tag)) {
			// The 2g3g tab uses its own layout with two labels, so the text argument is not used
			// for it.
			tabIndicator = LayoutInflater.from(getActivity()).inflate(
					R.layout.v3_tab_indicator_2g3g,
					(ViewGroup) rootView.findViewById(android.R.id.tabs),
					false);
			TextView tv = (TextView) tabIndicator.findViewById(R.id.network_tab_text_2g);
			tv.setTypeface(FontManager.fontSetBSecond);
			tv = (TextView) tabIndicator.findViewById(R.id.network_tab_text_3g);
			tv.setTypeface(FontManager.fontSetBSecond);
		}
		else {
			tabIndicator = LayoutInflater.from(getActivity()).inflate(
					R.layout.v3_tab_indicator,
					(ViewGroup) rootView.findViewById(android.R.id.tabs),
					false);

			TextView tv = (TextView) tabIndicator.findViewById(R.id.network_tab_text);
			tv.setText(text);
			tv.setTypeface(FontManager.fontSetBSecond);
			
			if ("tab_4g".equals(tag)) {
				// Only the 4g tab gets a different background.
				tabIndicator.findViewById(R.id.network_tab_layout).setBackgroundResource(R.drawable.v3_compare_4g_tab_bg);
			}
		}

		// The same tag identifies both the indicator view and the tab spec.
		tabIndicator.setTag(tag);

		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setIndicator(tabIndicator);
		Bundle b2 = new Bundle();
		b2.putInt("extra_tab", position);
		tabHelper.addTab(spec, V3CoverageSplitFragment.class, b2);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Progress management
	/////////////////////////////////////////////////////////////////////////////

	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Search management
	/////////////////////////////////////////////////////////////////////////////

	private void searchByText(String place) {
		// The spinner is shown only for automatic searches; typed searches rely on the dropdown
		// instead.
		if (!searchFromInput)
			showProgress();
		searchTask.execute2(new RequestTask(app, new GeocodeRequest(
				app, place, 20)),
				new SearchResultCallback(), new Object[0]);
	}

	private void searchByLocation(Double x, Double y) {
		if (!searchFromInput)
			showProgress();

		// y carries the latitude and x the longitude, so the request receives latitude first.
		searchTask.execute2(new RequestTask(app, new GeocodeRequest(
				app, y.doubleValue(), x.doubleValue(), 20)),
				new SearchResultCallback(), new Object[0]);
	}

	private void showResults(ArrayList<Address> places) {
		// The same list object is refilled in place, and a new adapter is built over it for every
		// result set.
		searchTask.results.clear();
		searchTask.results.addAll(places);
		adapter = new PlaceSearchAdapter(getActivity(), searchTask.results);
		locationText.setAdapter(adapter);
		// set dropdown height based on content size
		int itemHeight = app.getResources().getDimensionPixelSize(
				R.dimen.v3_search_place_item_height);
		// Max five results shown at a time
		int dropDownHeight = itemHeight
				* (searchTask.results.size() > 5 ? 5 : searchTask.results.size());
		
		// Up to five rows set the height: with itemHeight 48 and 8 results it is 5*48 = 240 plus
		// padding; with 0 results it stays 0 and no padding is added.
		dropDownHeight = searchTask.results.size() > 0 ?
					dropDownHeight + app.getResources().getDimensionPixelSize(R.dimen.v3_search_place_item_padding) : 
						dropDownHeight;
		
		locationText.setDropDownHeight(dropDownHeight);

		if (searchFromInput) {
			locationText.showDropDown();
			searchFromInput = false;
		} else {
			// Needs at least one place; the search callback passes only non-empty lists, and the
			// cache path passes one address.
			showAddress(adapter.getItem(0));
			refreshCoverageTabs();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Error management
	/////////////////////////////////////////////////////////////////////////////

	private void showError(String message) {
		errorOverlay.setVisibility(View.VISIBLE);
		// A null message keeps whatever description the overlay last showed.
		if (message != null) {
			errorDescription.setText(message);
		}
		hideProgress();
	}

	private void refreshCoverageTabs() {
		// Refresh coverage v3 fragments
		for (int i=0; i < tabHelper.getCount(); i++) {
			V3CoverageSplitFragment f = getCoverageFragment(i);
			// Pages not yet added to an activity are skipped.
			if (f != null && f.isAdded()) {
				f.reload();
			}
		}
	}

	private V3CoverageSplitFragment getCoverageFragment(int position) {
		return (V3CoverageSplitFragment) tabHelper.getItem(position);
	}

	/**
	 * Callback for the location search results
	 */
	private class SearchResultCallback extends SuccessNotifier {

		@Override
		public void finish(Bundle res) {
			super.finish(res);
			hideProgress();
			@SuppressWarnings("unchecked")
			ArrayList<Address> address = (ArrayList<Address>) res
			.getSerializable("RESULT");
			// A null result shows the warning only while attached; an empty list uses the
			// application context instead.
			if (address != null) {
				if (!address.isEmpty()) {
					showResults(address);
				} else {
					Toast.makeText(app, R.string.warning_no_results, Toast.LENGTH_SHORT)
					.show();
				}
			} else if (getActivity() != null){
				Toast.makeText(getActivity(), R.string.warning_no_results,
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onComplete(Bundle res) {
			super.onComplete(res);
			// Here the error overlay opens with its previous description, and progress is hidden.
			showError(null);
		}

	}
	


	/**
	 * Runs the search tasks and holds their results
	 */
	public class SearchTaskHolder extends TaskRunner {
		/**
		 * Shared with the adapter built in showResults, so clearing or refilling it changes what
		 * the dropdown lists.
		 */
		public ArrayList<Address> results = new ArrayList<Address>();
	}

	public class CompareTabChangeListener extends TabPagerAdapter {

		public CompareTabChangeListener(Fragment fragment, TabHost tabHost, ViewPager pager) {
			super(fragment, tabHost, pager);
		}

		@Override
		public void onTabChanged(String tabId) {
			// Keeps the pager on the same page as the selected tab and records a page view for
			// that position.
			int position = tabHost.getCurrentTab();
			viewPager.setCurrentItem(position);
			app.GA_trackPageView("/compare/results/coveragesplits/" + position);
		}

	}
}
