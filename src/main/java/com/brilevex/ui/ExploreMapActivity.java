/*
 * Shows a carrier coverage map with a heatmap overlay, a my-location overlay, a slide-out tabbed
 * panel and a share flow. The selected carrier location comes from the CarrierLocationStore opened
 * in onCreate and closed in onDestroy. An incoming intent can change that selection through its
 * last path segment, and onStart pushes the selection into the heatmap and legend through
 * updateCarrierInfo. Zoom and satellite mode persist in app preferences, and center and zoom also
 * survive recreation through the instance state bundle. Sharing reverse-geocodes the map center,
 * then builds a send intent and a snapshot for a background task. Click and check handlers are
 * separate classes built with this activity.
 */
package com.brilevex.ui;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.brilevex.common.AppUtils;
import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;
import com.brilevex.heatmap.FixedMyLocationOverlay;
import com.brilevex.heatmap.HeatmapOverlay;
import com.brilevex.util.ui.Fonts;
import com.brilevex.util.ui.ProgressContainerHelper;
import com.brilevex.util.ui.SlidingMenu;
import com.brilevex.util.ui.SnapshotHelper;
import com.brilevex.util.ui.Toaster;
import com.brilevex.viewer.R;
import telsavan.tracking.AnalyticsTracker;
import telsavan.geocoding.GeocodeTask;
import telsavan.carrier.CarrierLocation;
import telsavan.carrier.CarrierLocationStore;

public class ExploreMapActivity extends MapActivity {

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState; the two
	 * coordinates are stored in degrees, not microdegrees.
	 */
	private static final String KEY_LATITUDE = "local_latitude";

	private static final String KEY_LONGITUDE = "local_longitude";

	private static final String KEY_ZOOM = "local_zoom";

	/**
	 * Message code that onStart posts to the handler one second after start.
	 */
	protected static final int HANDLER_CHECK_DATA = 0;

	CarrierLocation carrierInfo;

	protected BrilevexApplicationWithGoogleAnalytics app;

	/**
	 * Cleared in onStart and set in onStop, so code running from the handler can tell whether the
	 * activity is still visible.
	 */
	protected boolean stopped;
	private TextView points2gText;
	private TextView points4gText;
	private TextView pointsWifiText;

	ImageButton listButton;

	private View overlayLayout;

	private ImageView overlayInfoImage;

	private TextView overlayInfoText;

	TabHost overlayTabs;

	private RadioGroup overlayRadioGroup;

	CheckBox overlaySwitch;

	CheckBox legendSwitch;

	/**
	 * True while the tab panel is pushed off screen by toggleOverlay; the back key restores it
	 * before doing anything else.
	 */
	boolean overlayHidden = false;

	private Animation slideInAnimation;

	Animation slideOutAnimation;

	/**
	 * Static, so it is shared by every instance of this activity and is reassigned on each
	 * onCreate.
	 */
	static MapView mapView;

	private CarrierLocationStore dataManager;
	private HeatmapOverlay heatmapOverlay;

	FixedMyLocationOverlay myLocationOverlay;

	/**
	 * Set when a saved or intent-chosen position should win over centering on the first location
	 * fix.
	 */
	boolean hasInitialPosition = false;
	private View.OnClickListener myLocationClickListener = new MyLocationClickListener(this);

	View.OnClickListener listClickListener = new ListClickListener(this);
	final AnalyticsTracker actionBar = AnalyticsTracker.create(this);
	/**
	 * Static pending search target: set from the launching intent or setSearchAddress, consumed
	 * and cleared by updateCarrierInfo.
	 */
	private static Address searchAddress;
	protected ImageButton searchButton;
	protected ImageButton infoButton;
	protected View.OnClickListener searchClickListener = new SearchClickListener(this);
	protected View.OnClickListener shareClickListener = new ShareClickListener(this);
	private SlidingMenu slidingMenu;
	SnapshotHelper snapshotHelper;
	private TextView progressText;
	private TextView progressSlowText;
	View progressContainer;
	View pointsBox;
	private ProgressContainerHelper progressHelper;

	/**
	 * Messages are dispatched to a HandlerCallback that holds this activity, on the thread that
	 * created the activity.
	 */
	final Handler handler = new Handler(new HandlerCallback(this));

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only present if onSaveInstanceState ran before, so a bundle saved by the framework alone
		// is skipped.
		if (savedInstanceState.containsKey(KEY_LATITUDE)) {
			hasInitialPosition = true;
			final MapController c = mapView.getController();
			c.setZoom(savedInstanceState.getInt(KEY_ZOOM));
			// GeoPoint takes integer microdegrees: a saved latitude of 48.8566 becomes 48856600.0,
			// and intValue gives 48856600.
			Double lat = savedInstanceState.getDouble(KEY_LATITUDE) * 1E6;
			Double lng = savedInstanceState.getDouble(KEY_LONGITUDE) * 1E6;
			final GeoPoint p = new GeoPoint(lat.intValue(), lng.intValue());
			// Any failure while animating is swallowed, so the restored zoom still applies even if
			// centering fails.
			try {
				c.animateTo(p);
			}
			catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ZOOM, mapView.getZoomLevel());
		// The center is read from the projection of the view's midpoint, see getCenterLatitude.
		outState.putDouble(KEY_LATITUDE, getCenterLatitude());
		outState.putDouble(KEY_LONGITUDE, getCenterLongitude());
	}

	@Override
	protected void onDestroy() {
		// Each of these two releases has its own catch, so a failure in the overlay does not keep
		// the store from being closed, and neither blocks super.onDestroy.
		try {
			heatmapOverlay.destroy();
		}
		catch (Throwable t) {
		}
		try {
			dataManager.close();
		}
		catch (Throwable t) {
		}
		snapshotHelper.release();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be BrilevexApplicationWithGoogleAnalytics;
		// the app is told about this activity before any view is built.
		app = (BrilevexApplicationWithGoogleAnalytics) getApplication();
		app.registerActivity(this);
		dataManager = new CarrierLocationStore(this);// Don't forget to close this

		setContentView(R.layout.activity_explore_map);

		pointsBox = (View) findViewById(R.id.explore_map_points_box);

		points2gText = (TextView) findViewById(R.id.explore_map_2g_pts);
		points4gText = (TextView) findViewById(R.id.explore_map_4g_pts);
		pointsWifiText = (TextView) findViewById(R.id.explore_map_wifi_pts);

		// May be null when the intent has no "location" extra; a non-null value is animated to
		// later in updateCarrierInfo.
		searchAddress = getIntent().getParcelableExtra("location");

		actionBar.setTitle(getString(R.string.explore_title), 0);
		actionBar.init();

		Fonts.init(getApplicationContext());
		Fonts.setTypeface(this, R.id.actionbar_compat_text, Fonts.actionBar);

		mapView = (MapView) findViewById(R.id.carrier_map);
		mapView.setBuiltInZoomControls(true);

		// Restores the zoom that onStop saved, falling back to AppUtils.DEFAULT_ZOOM on first run.
		mapView.getController().setZoom(app.getPreferences().getInt("MAP_LAST_ZOOM", AppUtils.DEFAULT_ZOOM));

		// The my-location button goes into the zoom controls' own container, so it sits beside
		// them as a 45dp square anchored bottom-right with 3dp margins.
		ViewGroup mapZoomLayout = (ViewGroup) mapView.getZoomButtonsController().getContainer();

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Toaster.dpToPx(this, 45),
				Toaster.dpToPx(this, 45), Gravity.BOTTOM | Gravity.RIGHT);
		layoutParams.setMargins(0, 0, Toaster.dpToPx(this, 3), Toaster.dpToPx(this, 3));

		ImageButton myLocationButton = new ImageButton(this);
		myLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_center));
		myLocationButton.setOnClickListener(myLocationClickListener);
		mapZoomLayout.addView(myLocationButton, layoutParams);

		// The overlay is created with whatever location the store holds now; handleIntentData and
		// updateCarrierInfo may replace it later.
		CarrierLocation lastLocation = this.dataManager.getSelected();

		heatmapOverlay = new HeatmapOverlay(null, app, new HeatmapListener(this),
				lastLocation, this, mapView, app.getFrom());
		heatmapOverlay.setVisible(true);

		mapView.setSatellite(false);
		// The heatmap is added before setupMyLocation adds its overlay, so the location marker is
		// drawn after it, on top.
		mapView.getOverlays().add(heatmapOverlay);

		setupMyLocation();

		// With no search target and no initial position, the map centers itself once, when the
		// first location fix arrives.
		if (searchAddress == null && !hasInitialPosition) {
			// Only center on the first fix when neither a search address nor an initial position is set
			myLocationOverlay.runOnFirstFix(new FirstFixListener(this));
		}
		myLocationOverlay.enableMyLocation();

		listButton = (ImageButton) actionBar.addActionItem(R.drawable.actionbar_list_button,
				R.string.app_name, null, false);
		listButton.setOnClickListener(listClickListener);
		listButton.setBackgroundResource(R.drawable.actionbar_compat_button_selectable);

		this.slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_right_in);
		this.slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_right_out);

		// handleIntentData must come after the store and heatmap overlay exist, because it selects
		// and reloads through both.
		setupOverlay();
		handleIntentData();

		snapshotHelper = new SnapshotHelper(this);
		// The progress view is inflated without a parent and appended to the content container, so
		// it layers over the map.
		progressContainer = getLayoutInflater().inflate(R.layout.progress_container, null);
		progressText = (TextView) progressContainer.findViewById(R.id.progress_indicator_text);
		progressText.setTypeface(Fonts.regular);
		progressText.setText(R.string.explore_map_share_getting_location);

		progressSlowText = (TextView) progressContainer.findViewById(R.id.progress_indicator_dataslow_text);
		progressHelper = new ProgressContainerHelper(progressSlowText);

		((ViewGroup) findViewById(R.id.explore_map_content_container)).addView(progressContainer);

	}

	/**
	 * Reads a carrier location key from the intent URI's last path segment and an optional search
	 * term from its fragment. Example: a fragment "s=Paris" splits into ["s", "Paris"], and
	 * "Paris" is passed to ExploreActivity as "s_contents" with "search" set to true.
	 */
	private void handleIntentData() {
		// Cleared first, so only a country change made by this intent leaves it set.
		hasInitialPosition = false;
		if (this.getIntent() != null && this.getIntent().getData() != null
				&& this.getIntent().getData().getPath() != null) {
			String countryInfo = this.getIntent().getData().getLastPathSegment();
			CarrierLocation country = dataManager.find(countryInfo);
			// Unknown keys and the NONE marker leave the current selection untouched.
			if (country != null && country != CarrierLocation.NONE) {
				CarrierLocation previousCountry = dataManager.getSelected();
				dataManager.setSelected(country, app);
				heatmapOverlay.setCarrier(country, false);
				// Only a change of country code triggers a full reload; switching carriers within
				// one country only updates the overlay's carrier.
				if (!previousCountry.countryCode.equals(country.countryCode)) {
					heatmapOverlay.reload();
					hasInitialPosition = true;
				}
			}
			String fragment = this.getIntent().getData().getFragment();
			if (fragment != null) {
				String[] split = fragment.split("=");
				// A fragment without "=" splits into one element and is ignored; with several "=",
				// only the text between the first two is used.
				if (split != null && split.length > 1) {
					String search = split[1];
					if (search != null) {
						startActivity(new Intent(this, ExploreActivity.class).putExtra("search",
								true).putExtra("s_contents", search));
					}
				}
			}

		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		actionBar.onPostCreate(savedInstanceState);
		// The action bar view is only available after actionBar.onPostCreate, so the buttons are
		// looked up here rather than in onCreate; if it is absent, searchButton stays null.
		if (actionBar.getActionBarView() != null) {
			ImageButton infoButton = (ImageButton) actionBar.getActionBarView().findViewById(R.id.menu_info);
			if (infoButton != null) {
				infoButton.setVisibility(View.GONE);
			}
			searchButton = (ImageButton) actionBar.getActionBarView().findViewById(R.id.menu_search);
			searchButton.setBackgroundResource(R.drawable.actionbar_compat_button_selectable);
			searchButton.setOnClickListener(searchClickListener);
			ImageButton shareButton = (ImageButton) actionBar.addActionItem(android.R.drawable.ic_menu_share,
					R.string.activity_home_bottom_text, shareClickListener, true);
			shareButton.setBackgroundResource(R.drawable.actionbar_compat_button);
		}
	}

	/**
	 * Builds the slide-out panel: three icon tabs plus a zero-size "hidden" tab that is selected
	 * at start, so no panel content shows until a tab button is clicked. It also wires the
	 * satellite radio group, the heatmap switch and the forecast-on-tap switch.
	 */
	private void setupOverlay() {
		overlayLayout = (View) this.findViewById(R.id.map_overlay_layout);
		overlayInfoImage = (ImageView) overlayLayout.findViewById(R.id.overlay_info_image);
		overlayInfoText = (TextView) overlayLayout.findViewById(R.id.overlay_info_text);

		overlayTabs = (TabHost) this.findViewById(R.id.overlay_tabhost);
		overlayTabs.setup();
		overlayTabs.getTabWidget().setOrientation(LinearLayout.VERTICAL);

		this.addOverlayTab("info", R.drawable.overlay_info_button, R.id.map_overlay_tab_info);
		this.addOverlayTab("map", R.drawable.overlay_map_button, R.id.map_overlay_tab_map);
		this.addOverlayTab("coverage", R.drawable.overlay_coverage_button,
				R.id.map_overlay_tab_coverage);

		overlayRadioGroup = (RadioGroup) this.findViewById(R.id.map_overlay_radiogroup);
		overlayRadioGroup.setOnCheckedChangeListener(new RadioCheckListener(this));

		overlaySwitch = (CheckBox) this.findViewById(R.id.map_overlay_switcher);
		// The heatmap switch starts checked to match the overlay made visible in onCreate.
		overlaySwitch.setChecked(true);
		overlaySwitch.setOnCheckedChangeListener(new SwitchCheckListener(this));
		View overlaySwitcherBox = overlayTabs.findViewById(R.id.map_overlay_switcher_box);
		overlaySwitcherBox.setClickable(true);
		overlaySwitcherBox.setOnClickListener(new SwitchBoxClickListener(this));

		legendSwitch = (CheckBox) this.findViewById(R.id.map_legend_switcher);
		// Starts from the stored preference, or the configuration default when none has been
		// saved; setForecastOnTap writes it back.
		legendSwitch.setChecked(app.getPreferences().getBoolean("show_forecast_on_tap",
				app.getConfigurationDefaults().isForecastOnTapDefault()));
		legendSwitch.setOnCheckedChangeListener(new LegendCheckListener(this));
		View legendSwitcherBox = overlayTabs.findViewById(R.id.map_legend_switcher_box);
		legendSwitcherBox.setClickable(true);
		legendSwitcherBox.setOnClickListener(new LegendBoxClickListener(this));

		// Makes the tab content area clickable and gives it its own click handler.
		findViewById(android.R.id.tabcontent).setClickable(true);
		findViewById(android.R.id.tabcontent).setOnClickListener(new TabContentClickListener(this));
		FrameLayout hiddenTabIndicator = new FrameLayout(this);
		hiddenTabIndicator.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		overlayTabs.addTab(overlayTabs.newTabSpec("hidden").setIndicator(hiddenTabIndicator).setContent(
				R.id.map_overlay_tab_hidden));
		overlayTabs.setCurrentTabByTag("hidden");

		((TextView) overlayTabs.findViewById(R.id.map_overlay_info_label)).setTypeface(Fonts.regular);
		((TextView) overlayTabs.findViewById(R.id.map_overlay_coverage_title)).setTypeface(Fonts.heading);
		((TextView) overlayTabs.findViewById(R.id.map_overlay_switcher_on_label))
				.setTypeface(Fonts.regular);
		((TextView) overlayTabs.findViewById(R.id.map_overlay_switcher_off_label))
				.setTypeface(Fonts.regular);
		((TextView) overlayTabs.findViewById(R.id.map_overlay_legend_title)).setTypeface(Fonts.heading);
		((TextView) overlayTabs.findViewById(R.id.map_legend_switcher_on_label))
				.setTypeface(Fonts.regular);
		((TextView) overlayTabs.findViewById(R.id.map_legend_switcher_off_label))
				.setTypeface(Fonts.regular);
		overlayInfoText.setTypeface(Fonts.regular);

	}

	protected void setForecastOnTap(boolean forecastOnTap) {
		// commit writes the preference synchronously before returning.
		app.getPreferences().edit().putBoolean("show_forecast_on_tap", forecastOnTap).commit();
	}

	protected void setHeatmapVisible(boolean visible) {
		heatmapOverlay.setVisible(visible);
		// Invalidating forces the map to redraw, so the change shows at once.
		mapView.invalidate();
	}

	/**
	 * Each tab indicator is a frame holding a button that carries the tab name as its tag, with a
	 * per-tab click handler.
	 */
	private void addOverlayTab(String name, int backgroundId, int contentId) {

		float scale = getResources().getDisplayMetrics().density;

		FrameLayout frame = new FrameLayout(this);
		LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (name != "info") {
			// 6dp gap above each tab button except "info": at density 1.5, 6 * 1.5 - 0.5 = 8.5,
			// truncated to 8 px.
			paramsLinear.topMargin = (int) ((6 * scale) - 0.5f);
		}
		frame.setLayoutParams(paramsLinear);

		Button image = new Button(this);
		image.setBackgroundResource(backgroundId);
		FrameLayout.LayoutParams paramsBtn = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(paramsBtn);
		image.setTag(name);
		image.setOnClickListener(new TabClickListener(this, name));
		frame.addView(image);

		overlayTabs.addTab(overlayTabs.newTabSpec(name).setIndicator(frame).setContent(contentId));

	}

	/**
	 * Clears any selected highlight left on the list and search buttons after returning to this
	 * screen.
	 */
	public void resetButtonStates() {
		if (listButton.isSelected()) {
			listButton.setSelected(false);
		}
		if (searchButton.isSelected()) {
			searchButton.setSelected(false);
		}
	}

	public void openExplore() {
		startActivity(new Intent(this, ExploreActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetButtonStates();

		/* get a refresh for this activity */
		boolean changedCountry = getIntent().getBooleanExtra("changed_country", false);
		if (changedCountry) {
			heatmapOverlay.reload();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so handleIntentData, and onResume's check, read the new one
		// rather than the launching intent.
		setIntent(intent);
		handleIntentData();
		updateCarrierInfo();
	}

	@Override
	public void onStart() {
		super.onStart();
		app.activityStarted(this);
		listButton.setSelected(false);
		if (searchButton != null) {
			searchButton.setSelected(false);
		}
		myLocationOverlay.enableMyLocation();
		// Must run before the page view below, because it sets carrierInfo, whose id forms the
		// tracked path.
		updateCarrierInfo();
		app.trackPageView("/explore/map/" + carrierInfo.id);
		stopped = false;
		// Queues the data check one second after start, then runs the callback once right away.
		handler.sendEmptyMessageDelayed(HANDLER_CHECK_DATA, 1000);
		handler.handleMessage(null);
		snapshotHelper.prepare();
		showShareHint();
	}

	@Override
	public void onStop() {
		stopped = true;
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}

		if (mapView != null) {
			// Saved here so the next onCreate opens at the same zoom level.
			app.getPreferences().edit().putInt("MAP_LAST_ZOOM", mapView.getZoomLevel()).commit();
		}
		myLocationOverlay.disableMyLocation();
		app.activityStopped((Object) this);
		actionBar.onStop();
		super.onStop();
	}

	/**
	 * A null address is ignored, so it never cancels a search target that is already pending.
	 */
	public static void setSearchAddress(Address address) {
		if (address != null) {
			ExploreMapActivity.searchAddress = address;
		}
	}

	/**
	 * Loads the selected carrier location and applies it: the satellite setting, the heatmap
	 * carrier, the action bar subtitle, any pending search target, and the legend for its type.
	 * With no selection it opens the list and finishes.
	 */
	private void updateCarrierInfo() {
		updateSatelliteMode(true);

		this.carrierInfo = dataManager.getSelected();
		if (this.carrierInfo == CarrierLocation.NONE) {
			// No country selected => Go to the list
			listButton.performClick();
			finish();
		} else {
			heatmapOverlay.setCarrier(carrierInfo, false);
			if (carrierInfo != CarrierLocation.NONE) {
				actionBar.setSubtitle(this.carrierInfo.name);
			}

			if (searchAddress != null) {
				// Degrees are scaled to microdegrees, e.g. 51.5 becomes 51500000, and the address
				// is cleared so it is only used once.
				mapView.getController().animateTo(
						new GeoPoint((int) (searchAddress.getLatitude() * 1E6), (int) (searchAddress
								.getLongitude() * 1E6)));
				searchAddress = null;
			}
		}
		// Chooses the legend by type: "gsm" and "cdma" share one image, "wifi" and "lte" each have
		// their own, "wimax" shows text, and any other type shows the unknown-legend text.
		if ("gsm".equals(carrierInfo.type) || "cdma".equals(carrierInfo.type)) {
			overlayInfoImage.setVisibility(View.VISIBLE);
			overlayInfoText.setVisibility(View.GONE);
			overlayInfoImage.setImageResource(R.drawable.overlay_info_2g3g);
		} else if ("wifi".equals(carrierInfo.type)) {
			overlayInfoImage.setVisibility(View.VISIBLE);
			overlayInfoText.setVisibility(View.GONE);
			overlayInfoImage.setImageResource(R.drawable.overlay_info_wifi);
		} else if ("lte".equals(carrierInfo.type)) {
			overlayInfoImage.setVisibility(View.VISIBLE);
			overlayInfoText.setVisibility(View.GONE);
			overlayInfoImage.setImageResource(R.drawable.overlay_info_4g);
		} else if ("wimax".equals(carrierInfo.type)) {
			overlayInfoImage.setVisibility(View.GONE);
			overlayInfoText.setVisibility(View.VISIBLE);
			overlayInfoText.setText(R.string.exploremap_legend_wimax);
		} else { // Unknown
			overlayInfoImage.setVisibility(View.GONE);
			overlayInfoText.setVisibility(View.VISIBLE);
			overlayInfoText.setText(R.string.exploremap_legend_unknown);
			overlayInfoImage.setImageResource(0);
		}

		mapView.invalidate();
	}

	/**
	 * Counts starts in a preference unless the user chose never to see the hint again, and shows
	 * the share hint dialog when the count is a multiple of 3, so on the 3rd, 6th and 9th start
	 * and so on.
	 */
	private void showShareHint() {
		boolean neverShowAganShareHint = app.getPreferences().getBoolean(
				"exploremap_NEVER_SHOW_AGAIN_SHARE_HINT", false);

		if (!neverShowAganShareHint) {
			int hintCount = app.getPreferences().getInt("exploremap_HINT_COUNT", 0) + 1;
			app.getPreferences().edit().putInt("exploremap_HINT_COUNT", hintCount).commit();
			if ((hintCount % 3) == 0) {
				final OkCancelDialog shareHintDialog = new OkCancelDialog(this, true, false);
				shareHintDialog.setTitleRes(R.string.explore_map_share_hint_title);
				shareHintDialog.setContentRes(R.string.explore_map_share_hint_text);
				shareHintDialog.setOkListener(new ShareHintPositiveListener(this, shareHintDialog));
				shareHintDialog.setCancelListener(new ShareHintNegativeListener(this, shareHintDialog));
				shareHintDialog.show();

				app.trackPageView("/explore/map/share_hint/display");
			}
		}
	}

	/**
	 * Applies the stored satellite preference to the map; setRadio also moves the radio group to
	 * match, radio 2 for satellite and radio 1 otherwise.
	 */
	private void updateSatelliteMode(boolean setRadio) {
		boolean satelliteOn = app.getPreferences().getBoolean("MAP_LAST_SATELLITES", false);
		if (setRadio) {
			if (satelliteOn) {
				overlayRadioGroup.check(R.id.map_overlay_radio_2);
			} else {
				overlayRadioGroup.check(R.id.map_overlay_radio_1);
			}
		}
		mapView.setSatellite(satelliteOn);
		mapView.invalidate();
	}

	/**
	 * Creates and adds the my-location overlay once; on later calls it only turns location updates
	 * back on.
	 */
	private void setupMyLocation() {
		if (myLocationOverlay == null) {
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView,
					R.drawable.arrow_grey, R.drawable.arrow_grey);
			mapView.getOverlays().add(myLocationOverlay);
		} else {
			myLocationOverlay.enableMyLocation();
		}
	}

	/**
	 * Required by MapActivity; this map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return actionBar.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return actionBar.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Back restores a hidden panel first, then closes an open sliding menu, and otherwise falls
	 * through. Menu toggles the sliding menu when one exists; other keys go to the action bar and
	 * then to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (overlayHidden) {
				toggleOverlay();
				return result;
			}
			if (slidingMenu != null && slidingMenu.isOpen()) {
				slidingMenu.toggle();
				return result;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && slidingMenu != null) {
			slidingMenu.toggle();
		} else if (!actionBar.onKeyDown(keyCode, event) && !super.onKeyDown(keyCode, event)) {
			result = false;
		}
		return result;
	}

	/**
	 * Pulls the panel off the right edge by 160dp, or back on when hidden. At density 2, -160 * 2 - 0.5 = -320.5, which
	 * the cast truncates to -320 px. It then selects the hidden tab.
	 */
	final void toggleOverlay() {
		float scale = getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayTabs
				.getLayoutParams();
		int hiddenOffset = (int) ((-160 * scale) - 0.5f);
		// Hiding sets the margin to the offset; showing subtracts it again, so at density 2 a
		// margin of -320 becomes -320 - (-320) = 0.
		params.rightMargin = overlayHidden ? params.rightMargin - hiddenOffset : hiddenOffset;
		overlayTabs.setLayoutParams(params);

		overlayTabs.startAnimation(slideInAnimation);

		overlayHidden = !overlayHidden;

		overlayTabs.setCurrentTabByTag("hidden");
	}

	public void setPoints2g(String string) {
		this.points2gText.setText(string);
	}

	public void setPoints4g(String string) {
		this.points4gText.setText(string);
	}

	public void setPointsWifi(String string) {
		this.pointsWifiText.setText(string);
	}

	/**
	 * Takes the point under the view's midpoint and converts microdegrees to degrees, e.g.
	 * 48856600 / 1000000 = 48.8566.
	 */
	private float getCenterLatitude() {
		float latitude = (float) mapView.getProjection()
				.fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2).getLatitudeE6() / 1000000f;
		return latitude;
	}

	private float getCenterLongitude() {
		float longitude = (float) mapView.getProjection()
				.fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2).getLongitudeE6() / 1000000f;
		return longitude;
	}

	/**
	 * Reverse-geocodes the current center, asking for one result, and stops location updates so
	 * the map does not move meanwhile.
	 */
	final void startLocationLookup() {
		new GeocodeTask(this, new LocationLookupListener(this), getCenterLatitude(),
				getCenterLongitude(), 1).execute();
		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Builds the share text and the snapshot, then hands the send intent to ShareTask. If the
	 * address yields no city or no country, the text without a city is used.
	 */
	void shareLocation(Address address) {
		String cityName = GeocodeTask.getCityName(address);
		String countryName = address == null ? null : address.getCountryName();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.explore_map_share_title,
				carrierInfo.name, carrierInfo.technology));
		shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.explore_map_share_title,
				carrierInfo.name, carrierInfo.technology));

		if (cityName == null || countryName == null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.explore_map_share_text,
					carrierInfo.name, carrierInfo.technology, toDisplayTech(carrierInfo.technology),
					carrierInfo.countryCode,
					CarrierLocationStore.getCountryName(carrierInfo.countryCode).replace(" ", "_"),
					carrierInfo.name.replace(" ", "_"), carrierInfo.id, getCenterLatitude(),
					getCenterLongitude()));
		} else {
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.explore_map_share_text_with_city,
					carrierInfo.name, carrierInfo.technology, cityName, countryName,
					toDisplayTech(carrierInfo.technology), carrierInfo.countryCode,
					CarrierLocationStore.getCountryName(carrierInfo.countryCode).replace(" ", "_"),
					carrierInfo.name.replace(" ", "_"), carrierInfo.id, getCenterLatitude(),
					getCenterLongitude()));
		}

		String snapshotTopText = getString(R.string.explore_map_snapshot_toptext, carrierInfo.name,
				carrierInfo.technology);
		// With no address the snapshot gets no middle line.
		String snapshotMiddleText = address == null ? null : getString(
				R.string.explore_map_snapshot_middletext, address.getLocality(),
				address.getCountryName());
		String snapshotCallToAction = getString(R.string.explore_map_snapshot_call_to_action);

		snapshotHelper.setTopText(snapshotTopText);
		snapshotHelper.setMiddleText(snapshotMiddleText);
		snapshotHelper.setCallToAction(snapshotCallToAction);
		snapshotHelper.setTimestamp(System.currentTimeMillis());

		// The snapshot is taken after all its text is set and before ShareTask runs.
		snapshotHelper.takeSnapshot();

		new ShareTask(this, shareIntent).execute();

	}

	/**
	 * Maps "LTE" to "4G" for display; the match is case-sensitive, so any other value, including
	 * "lte", is returned unchanged.
	 */
	private String toDisplayTech(String tech) {
		if ("LTE".equals(tech))
			return "4G";
		else
			return tech;
	}

}
