/*
 * Runs a network speed test screen. It starts a test cycle through PerformanceTestHelper, follows
 * its progress through four local broadcasts and a self-rescheduling Handler tick, then turns the
 * measurements into a result layout with a photo and map pager, a location header and a shareable
 * snapshot. The broadcast receivers are built in onCreateView, registered in onStart and
 * unregistered in onStop, so the view must exist before the fragment starts. Each finished step
 * writes into currentResult, which saveCheckin stores in the history database once a check-in is
 * pending. Callbacks queue status lines in bottomElements, and onTick shows them one at a time
 * with a fade animation. Location comes from the newest recent fix, is reverse geocoded, and then
 * drives a venue search and the result header.
 */
package com.brilevex.ui.fragment;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.NetworkType;
import com.brilevex.activities.V3FMN2014ContestActivity;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.common.TrafficStatsReader;
import com.brilevex.coverage.NetworkTypes;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.coverage.scan.NetworkTracker;
import com.brilevex.fragments.dialog.V3CalibrationDialogFragment;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.speed.PerformanceTestHelper;
import com.brilevex.speed.scan.ScanResultIndex;
import com.brilevex.speed.scan.SpeedTestTask;
import com.brilevex.ui.V3CheckinActivity;
import com.brilevex.ui.view.V3DisabledPager;
import com.brilevex.ui.view.V3SpeedTestProgressBar;
import com.brilevex.ui.view.V3SpeedTestTypeChooser;
import com.brilevex.ui.view.V3Tachometer;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;
import com.viewpagerindicator.CirclePageIndicator;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.Photo;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import telsavan.adapters.MyActivityPagerAdapter;
import telsavan.adapters.SpeedTestPagerAdapter;
import telsavan.tasks.GeocodeRequest;
import telsavan.tasks.FoursquarePhotosRequest;
import telsavan.common.Cutoffs;
import telsavan.cache.SpeedTestHistoryDb;
import telsavan.geocode.ReverseGeocodeTask;
import telsavan.storage.AppPrefs;
import telsavan.task.TaskRunner;
import telsavan.task.RequestTask;
import telsavan.task.SuccessNotifier;
import telsavan.res.R;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;
import telsavan.web.WebReliabilityResult;
import telsavan.web.WebReliabilitySample;
import telsavan.web.WebReliabilityTask;

public class V3SpeedTestFragment extends BaseFragment {
	/**
	 * Period of the tick loop in onTick: 200 ms on Honeycomb and later, and 500 ms on older
	 * releases.
	 */
	private static int	handlerDelayMs	= Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 200 : 500;

	private TextView							uploadText, downloadValue, uploadValue, pingValue, usedTrafficCount, pingText, pingUnits, downloadText,
			downloadUnits, uploadUnits, usedTrafficTitle, usedTrafficUnits, underbtnServer, testCompletedText, resultBottomText,
			resultBottomSubtitle, carrierText, runningCarrierText;
	private ImageView							uploadBgArrow, downloadBgArrow, resultShareButton, resultHistoryButton, resultRestartButton,
			resultFmnButton, underbtnIcon, blurTachometer, foursquareIcon, foursquareReflexion, bottomBg;
	private Button								startTestButton;
	private RelativeLayout						carrierContainer, resultBottomTitle;
	private LinearLayout						usedTrafficContainer, dataContainer, underbtnTextContainer, resultBtnContainer;

	private V3SpeedTestProgressBar				pingProgress, downloadProgress, uploadProgress, pingExtraProgress;
	private CirclePageIndicator					resultIndicator;
	private SpeedTestPagerAdapter				resultsAdapter;
	private V3DisabledPager						resultPager;

	private View								startBtnContainer, tachometerContainer, startBgWave, arrowsContainer, extendsContainer,
			fmnButtonContainer;
	private ImageView							leftArrow, rightArrow;
	private V3Tachometer						tachometer;
	/**
	 * Queue of status lines for the text under the start button. Writers append under a lock on
	 * this list, and onTick reads it under the same lock. lastIndex marks the entry most recently
	 * animated.
	 */
	private List<BottomElement>					bottomElements	= new ArrayList<BottomElement>();
	/**
	 * Last animator started by animateProgress. cancelProgressAnimation stops it before a web-site
	 * bar is finished, so the running fill does not keep updating a bar that is already complete.
	 */
	private ValueAnimator			progressAnimator;
	private Timer								finishTimer;
	private Address								geocodedAddress;
	/**
	 * Set by the onResume layout pass when extendsContainer would overlap the bottom button area
	 * and is hidden. startTest then fades that container back in for extended runs.
	 */
	private boolean								tachoAligned	= false;
	private NetworkTracker						coverageHelper;
	private DecimalFormat						trafficFormat;
	private TrafficStatsReader					trafficStats	= TrafficStatsReader.getInstance();
	private RequestRunner						requestRunner;
	/**
	 * True after a test finishes or the venue picker returns. While it is true, onStop calls
	 * saveCheckin, which reports the venue, writes currentResult to history and clears the flag.
	 */
	private boolean								pendingCheckin	= false;
	/**
	 * The record that the step receivers, the geocode callback and the venue picker all fill in.
	 * startTest replaces it with a fresh instance for each run, and a history argument replaces it
	 * with the stored record.
	 */
	private ConsolidatedSpeedTestData						currentResult	= new ConsolidatedSpeedTestData();
	/**
	 * Number of bottom-line fade sequences that have not yet ended. The count also sets the start
	 * delay of the next fade-out, so queued lines play in turn instead of on top of each other.
	 */
	private int									pendingAnimations	= 0;
	private boolean								resultShown		= false;
	/**
	 * Keeps the EXTRA_SPEEDTEST_START argument from starting a second test when onResume runs
	 * again on the same instance.
	 */
	private boolean								startedFromExtra	= false;

	/**
	 * Carrier label and network label shown in carrierText and inserted into the share text.
	 * onTick refreshes them while a test runs, and showStoredResult rebuilds them from a stored
	 * record.
	 */
	private String								connectionType		= "";
	private String								networkDetail1				= "";
	private String								networkDetail2			= "";
	private String								networkDetail3			= "";
	private String								cityName			= "";

	private CompactVenue						selectedVenue;

	private CompactVenue[]				venues;

	/**
	 * True only when both the Wi-Fi and the cellular test lists are non-empty. The type chooser
	 * and the start container are shown only in that case.
	 */
	private boolean	hasBothNetworks()
	{
		return (hasWifiData && hasCellData);
	}

	private float								onePixelDp;

	/**
	 * Scheduled by onTestFinished on a java.util.Timer, which runs it on its own thread. It
	 * therefore posts runResultAnimations to uiHandler, so the views are touched on the main
	 * thread.
	 */
	private class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					runResultAnimations();
				}
			});
		}
	}

	private Handler								uiHandler;

	private boolean								testRunning;

	private List<Address>	geocodeResults;

	private long	trafficUsed;

	/**
	 * Set in onCreateView from whether app.getTests(false) and app.getTests(true) return non-empty
	 * lists. bindViews reads them, so they are set before the views are bound.
	 */
	private boolean								hasCellData;
	private boolean								hasWifiData;
	/**
	 * Speed colour cutoffs for the network type being measured. A null value makes colorForSpeed
	 * fall back to dark gray.
	 */
	private Cutoffs							downloadThresholds, uploadThresholds;
	private FrameLayout	rootLayout;

	/**
	 * Set in onStop and cleared in onStart. Once it is true, onTick stops rescheduling itself,
	 * which ends the tick loop.
	 */
	protected boolean							stopped2;
	private long								lastWebStepTime;

	/**
	 * Time at which the current step began. elapsedSinceStep uses it to drive the live progress
	 * bars.
	 */
	long										stepStartTime	= 0L;

	/**
	 * Speeds and ping shown for the current result. null means not measured yet, and
	 * onTestFinished enables sharing only when both speeds are non-null.
	 */
	private Double	uploadMbps	= null, downloadMbps = null, pingMs = null;
	// sampling traffic
	private long								trafficStart	= 0;
	/**
	 * -1 means no queued line has been shown yet. lastTimestamp is when the last one began, and
	 * onTick uses it to keep lines at least 3000 ms apart.
	 */
	private int									lastIndex		= -1;
	private long								lastTimestamp	= 0;
	private BroadcastReceiver	testStepReceiver, testStartReceiver, testResultReceiver, testCompletedReceiver;

	private com.google.android.gms.common.api.GoogleApiClient	googleApiClient;
	private com.google.android.gms.appindexing.Action	appIndexAction;

	/**
	 * Receives the venue photos stored under "RESULT" by FoursquarePhotosRequest. It passes them
	 * to the pager adapter together with the indicator, then returns the pager to its first page.
	 */
	private class PhotosCallback extends SuccessNotifier {

		@Override
		public void finish(Bundle data)
		{
			super.finish(data);
			Photo[] photos = (Photo[]) data.getSerializable("RESULT");
			resultsAdapter.setPhotos(photos, resultIndicator);
			resultPager.setCurrentItem(0);
		}
	}

	// search foursquare venues near the geocoded address
	private void fetchVenues()
	{
		// The search runs only when an address is known and no venue list is stored yet. A failed
		// search leaves venues null, so a later call can search again.
		if (geocodedAddress != null && venues == null)
		{
			new VenuesSearchTask().execute();
		}
	}

	/**
	 * Shows the final result layout of a stored result
	 * 
	 * @param data
	 *            - the data to display (all of the displayed components are included in this single object)
	 */
	private void showStoredResult(final ConsolidatedSpeedTestData data)
	{
		// sf is true for results that carry web navigation items, that is, extended runs. For
		// those results the pager cannot scroll, the adapter uses its fallback, and the page
		// arrows and indicator are hidden.
		final boolean sf = (null != data.webNavItems);
		resultShown = true;
		testRunning = false;
		tachometer.setArrowVisible(false);
		startTestButton.setEnabled(false);

		final String location = null == data.addressLocality ? "" : loadFormattedString(R.string.v3_speed_test_bottom_title, new Object[] {
				data.addressLocality, data.addressCountry });

		cityName = null == data.addressLocality ? "" : data.addressLocality;

		// With both a venue and a locality, the text is "venue, location". With only one of them,
		// that one is used alone, and with neither the text is empty.
		String text = null == data.venueName ? location : location.isEmpty() ? data.venueName : data.venueName + ", " + location;
		final String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(data.timestamp);
		String subtitle = data.phoneManufacture + " " + data.phoneModel;

		// Avoids repeating the maker when the model name already begins with it. For example,
		// maker "Acme" with model "Acme X1" gives "Acme X1" rather than "Acme Acme X1".
		if (data.phoneModel.startsWith(data.phoneManufacture))
		{
			subtitle = data.phoneModel;
		}
		subtitle = loadFormattedString(R.string.v3_speed_test_bottom_subtitle, new Object[] { dateString,
				subtitle });

		resultBottomText.setText(text.toUpperCase());
		resultBottomSubtitle.setText(subtitle.toUpperCase());

		foursquareIcon.setEnabled(false);
		foursquareReflexion.setEnabled(false);

		usedTrafficTitle.setVisibility(View.GONE);
		usedTrafficContainer.setVisibility(View.GONE);
		underbtnTextContainer.setVisibility(View.GONE);
		underbtnTextContainer.setVisibility(View.GONE);
		tachometerContainer.setVisibility(View.GONE);

		blurTachometer.setVisibility(View.GONE);
		bottomBg.setVisibility(View.GONE);
		startBtnContainer.setVisibility(View.GONE);
		runningCarrierText.setVisibility(View.GONE);
		carrierContainer.setVisibility(View.VISIBLE);
		resultBottomTitle.setVisibility(View.VISIBLE);
		resultPager.setVisibility(View.VISIBLE);
		resultPager.setScrollEnable(!sf);
		resultsAdapter.setFallback(sf);
		arrowsContainer.setVisibility(View.VISIBLE);
		fmnButtonContainer.setVisibility(View.GONE);

		leftArrow.setVisibility(sf ? View.GONE : View.VISIBLE);
		rightArrow.setVisibility(sf ? View.GONE : View.VISIBLE);
		
		extendsContainer.setVisibility(View.GONE);
		resultBtnContainer.setBackgroundResource(R.drawable.v3_speed_test_result_indicator_bg);
		resultBtnContainer.setVisibility(View.VISIBLE);
		resultIndicator.setVisibility(sf ? View.INVISIBLE : View.VISIBLE);
		carrierContainer.setBackgroundResource(R.drawable.v3_speed_test_result_title_bg);
		int color = 0;

		// draw the ping
		if (!Float.isNaN(data.valuePing) && data.valuePing > 0)
		{
			// A ping of zero or below, or NaN, counts as failed. This includes the -1 that the
			// step receiver stores for a failed ping. A failed ping is shown with the failed label
			// in the title circle colour.
			color = loadColor(R.color.v3_speedtest_ping_value_color);
			pingValue.setText(String.format("%.0f", data.valuePing));
		}
		else
		{
			color = loadColor(R.color.v3_speedtest_title_circle_color);
			pingValue.setText(loadString(R.string.v3_speed_test_failed));
		}

		pingValue.setTextColor(color);
		// Stored results are drawn without live progress. Each bar gets a run time of 1000 ms and
		// an elapsed value of 2000 ms, and is then finished in the result colour.
		pingProgress.setupRunAndSleepTimeMs(1000);
		pingProgress.updateProgress(color, 2000, true);
		pingProgress.finish(color);
		setViewVisible(pingProgress, true);

		// draw the carrier
		String nwt = NetworkTypes.label(data.networkSubtype);
		// The connection label is the network name when the type codes map to no NetworkType.
		// Otherwise it is the type name combined with the network name and operator codes by
		// appendRoamingLabel. Wi-Fi results (type 1) show the SSID stored in constituent instead.
		// networkDetail1 uses the subtype label first, then the type name.
		NetworkType	networkType = NetworkType.fromTypeCodes(data.networkType, data.networkSubtype);
		if (null == networkType)
			connectionType = data.networkName;
		else
			connectionType = CommonCONST.appendRoamingLabel(networkType.name(), data.networkName, data.constituent,
					data.homeMccmnc);
		if (data.networkType == 1)
		{ // modem type wifi
			connectionType = data.constituent;
			networkDetail1 = "WIFI";
		}
		else if (nwt != null)
		{
			networkDetail1 = nwt;
		}
		else if (null != networkType)
		{
			networkDetail1 = networkType.name();
		}

		String networkToString = String.format("%s | %s", connectionType, networkDetail1);
		carrierText.setText(networkToString.toUpperCase());

		// draw the download speed
		double toDraw = data.valueDown;
		// -1 is how the step receiver marks a failed download in currentResult. Both -1 and NaN
		// show the failed label, in a text size read from a string resource. downloadMbps is set
		// to 0 so the share text still has a number.
		if (!Double.isNaN(toDraw) && toDraw != -1)
		{
			downloadValue.setText(String.format("%.2f", toDraw));
			downloadMbps = toDraw;
		}
		else
		{
			downloadValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(loadString(R.string.v3_speedtest_value_text_failed)));
			downloadValue.setText(loadString(R.string.v3_speed_test_failed));
			downloadMbps = 0.0;
		}
		// Thresholds come from the stored network codes, not from the current connection, so the
		// colours match the network the test ran on.
		loadThresholdsFor(false, data.networkType, data.networkSubtype);
		color = colorForSpeed(toDraw, false);

		downloadValue.setTextColor(color);
		downloadBgArrow.setBackgroundColor(color);
		downloadProgress.setupRunAndSleepTimeMs(1000);
		downloadProgress.updateProgress(color, 2000, false);
		downloadProgress.finish(color);
		setViewVisible(downloadProgress, true);

		// draw the upload speed
		toDraw = data.valueUp;
		if (!Double.isNaN(toDraw) && toDraw != -1)
		{
			uploadValue.setText(String.format("%.2f", toDraw));
			uploadMbps = toDraw;
		}
		else
		{
			uploadValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(loadString(R.string.v3_speedtest_value_text_failed)));
			uploadValue.setText(loadString(R.string.v3_speed_test_failed));
			uploadMbps = 0.0;
		}
		loadThresholdsFor(true, data.networkType, data.networkSubtype);
		color = colorForSpeed(toDraw, true);

		uploadValue.setTextColor(color);
		uploadBgArrow.setBackgroundColor(color);
		uploadProgress.setupRunAndSleepTimeMs(1000);
		uploadProgress.updateProgress(color, 2000, false);
		uploadProgress.finish(color);
		setViewVisible(uploadProgress, true);

		// position the data container once the views have been measured
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Waits until a value text has a width, which means layout is done. It then moves
				// dataContainer to the centre in 50 ms and removes itself, so it runs once. The
				// removal method differs before Jelly Bean.
				if (pingValue.getWidth() > 0 || downloadValue.getWidth() > 0)
				{
					Pair<Integer, Integer> centerOffset = computeCenterOffset();
					animateViewTo(dataContainer, centerOffset.first, centerOffset.second, 50);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else
					{
						getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});

		// draw the map
		final Address address = new Address(Locale.getDefault());
		address.setCountryName(data.addressCountry);
		address.setLocality(data.addressLocality);
		address.setPostalCode(data.addressPostalCode);
		address.setLatitude(data.latitudeAverage);
		address.setLongitude(data.longitudeAverage);

		resultsAdapter.updateLocation(address, data.latitudeAverage, data.longitudeAverage, resultPager.getWidth(),
				resultPager.getHeight());
	}

	/**
	 * Centres dataContainer horizontally in the pager. Normally it is also centred vertically in
	 * the whole pager. In extended mode it is centred on the point halfway between the title's
	 * bottom edge and the pager's middle. For a 1080×1000 pager and a 600×200 container, left is
	 * 240 and top is 400; with a 120 title, top is 120 + (500 − 120)/2 − 100 = 210. Without an
	 * activity, top stays 0.
	 */
	private Pair<Integer, Integer> computeCenterOffset()
	{
		int dataLeft = resultPager.getWidth() / 2 - dataContainer.getWidth() / 2;
		int dataTop = 0;
		Activity activity = getActivity();
		if (activity != null)
		{
			if (typeChooser.getChoosedExtendsButton())
			{
				int titleHeight = activity.getResources().getDimensionPixelSize(
						R.dimen.v3_speedtest_result_title_height);
				dataTop = titleHeight
						+ (resultPager.getHeight() / 2 - titleHeight) / 2
						- dataContainer.getHeight() / 2;
			}
			else
			{
				dataTop = (resultPager.getHeight() / 2 - dataContainer.getHeight() / 2);
			}
		}
		return new Pair<Integer, Integer>(dataLeft, dataTop);
	}

	// register listener and init the activity
	@Override
	public void onStart()
	{
		// Client for the app-indexing view action. It is built here and disconnected in onStop.
		googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity()).addApi(com.google.android.gms.appindexing.AppIndex.API).build();
		super.onStart();
		extendsContainer.setVisibility(typeChooser.getChoosedExtendsButton() ? View.VISIBLE
				: View.GONE);
		typeChooser.setVisibility(hasBothNetworks() ? View.VISIBLE : View.GONE);

		// Clears the stop flag and starts the tick loop. onTick reposts message 1 every
		// handlerDelayMs until onStop sets stopped2.
		stopped2 = false;
		handler.sendEmptyMessageDelayed(1, 250);

		// The receivers created in onCreateView are registered here and unregistered in onStop, so
		// broadcasts reach the fragment only while it is started.
		app.getBroadcastManager().registerReceiver(testCompletedReceiver,
				new IntentFilter("com.brilevex.assc"));
		app.getBroadcastManager().registerReceiver(testStepReceiver,
				new IntentFilter("com.brilevex.astf"));
		app.getBroadcastManager().registerReceiver(testStartReceiver,
				new IntentFilter("com.brilevex.asts"));
		app.getBroadcastManager().registerReceiver(testResultReceiver,
				new IntentFilter("com.brilevex.astr"));

		// finally, take care of the tracking for GA
		Bundle args = getArguments();

		// A visible result pager, or a stored history result passed in the arguments, is tracked
		// as the results page. Anything else is tracked as the plain test page.
		if (resultPager != null && resultPager.getVisibility() == View.VISIBLE ||
				args != null && args.containsKey("EXTRA_SPEEDTEST_HISTORY"))
		{
			app.GA_trackPageView("/speedtest/results");
			app.trackAction(13L);
		}
		else
		{
			app.GA_trackPageView("/speedtest");
			app.trackAction(1L);
		}

		appIndexAction = com.google.android.gms.appindexing.Action.newAction(
				"http://schema.org/ViewAction",
				app.getString(R.string.v3_appindexing_speedtest_title),
				Uri.parse(String.format("android-app://%s%s", getActivity().getPackageName(),
						"/speedtest")));
		com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(googleApiClient, appIndexAction);
	}

	@Override
	public void onStop()
	{
		if (appIndexAction != null)
		{
			com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
			appIndexAction = null;
		}

		// A cycle that is still running is stopped when the fragment stops, and this is recorded
		// as a stop event.
		if (app.isSpeedRunning())
		{
			PerformanceTestHelper.stopTests(this.app);

			app.trackEvent("speedtests", "stop", "", 1);
		}
		stopped2 = true;

		app.getBroadcastManager().unregisterReceiver(testCompletedReceiver);
		app.getBroadcastManager().unregisterReceiver(testResultReceiver);
		app.getBroadcastManager().unregisterReceiver(testStepReceiver);
		app.getBroadcastManager().unregisterReceiver(testStartReceiver);
		// Saves a finished result that has not been saved yet before the fragment stops.
		// saveCheckin also clears the flag.
		if (this.pendingCheckin)
			saveCheckin();
		super.onStop();

		googleApiClient.disconnect();
	}

	private void saveCheckin()
	{
		// The pager's current page selects the image URL reported with the venue. The venue id is
		// null when no venue was chosen.
		int selectedIndex = resultPager.getCurrentItem();
		String selectedUrl = resultsAdapter.getItemUrl(selectedIndex);

		CheckinHelper.reportFoursquareStart(app,
				selectedVenue == null ? null : selectedVenue.getId(), selectedUrl, currentResult);

		// save to history
		SpeedTestHistoryDb db = new SpeedTestHistoryDb(app);
		db.insertResult(currentResult);
		db.close();

		pendingCheckin = false;
	}

	/**
	 * Arguments are attached only when non-null. EXTRA_SPEEDTEST_HISTORY shows a stored result,
	 * and EXTRA_SPEEDTEST_START starts a test in onResume.
	 */
	public static V3SpeedTestFragment newInstance(Bundle args)
	{
		V3SpeedTestFragment myActivityFragment = new V3SpeedTestFragment();
		if (args != null)
		{
			myActivityFragment.setArguments(args);
		}
		return myActivityFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Handler bound to the main looper. Timer and delayed work use it to get back onto the UI
		// thread.
		this.uiHandler = new Handler(getActivity().getMainLooper());

		rootLayout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		// Each flag is true only for a non-null, non-empty test list.
		hasCellData = app.getTests(false) != null && !app.getTests(false).isEmpty();
		hasWifiData = app.getTests(true) != null && !app.getTests(true).isEmpty();

		// preparatory measures
		final View view = inflater.inflate(R.layout.v3_fragment_speedtest, container, false);
		// The order matters: bindViews fills the fields that the next three calls use, and
		// resetViews clears the texts before the view is attached.
		bindViews(view);
		applyTypefaces(view);
		setupClickListeners();
		setupResultPager();
		// initialize the display elements
		resetViews();

		rootLayout.addView(view);
		rootLayout.addView(helpOverlay);

		((V3HomeActivity) getActivity()).onFragmentSelected(this, R.id.v3_leftmenu_id_speedtest);
		// Locale number format used by onTick to show traffic in kilobytes.
		trafficFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		// here we listen to the finished tests
		testCompletedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				// Completion broadcasts are ignored while the cycle still reports running. After
				// onTestFinished, history entries older than 7,776,000,000 ms (90 × 86,400,000)
				// are deleted.
				if (!app.isSpeedRunning())
				{
					onTestFinished();

					// purge history entries older than 90 days
					long limit = System.currentTimeMillis() - 7776000000L;
					SpeedTestHistoryDb db = new SpeedTestHistoryDb(app);
					db.deleteOlderThan(limit);
					db.close();
				}
			}
		};

		// prepares the progress bars and the tachometer when a test step starts
		testStartReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				try
				{
					// The step index arrives under "com.brilevex.sti". A missing index (-1) or one
					// past the end of the current mode's test list is ignored. Each branch then
					// chooses which bars are visible and how the tachometer looks for that step
					// type.
					int index = intent.getIntExtra("com.brilevex.sti", -1);
					if (index >= 0
							&& index < app.getTests(
									typeChooser.getChoosedExtendsButton())
									.size())
					{
						stepStartTime = System.currentTimeMillis();
						ThroughputTest test = app.getTest(
								typeChooser.getChoosedExtendsButton(), index);
						if (test != null)
						{
							String key = test.getUrl();
							if ("ping".equals(key))
							{
								tachometer.setArrowVisible(false);
								tachometer.setSpeed(tachometer.getMaxSpeed());
								setViewVisible(downloadProgress, true);
								setViewVisible(uploadProgress, true);
								setViewVisible(pingProgress, true);
								setViewVisible(pingExtraProgress, false);
								// The step's sample count is passed as the bar's run time in
								// milliseconds. totalExpectedDuration adds up the same values.
								pingProgress.setupRunAndSleepTimeMs(test.getSampleCount());
							}
							else if ("http_download".equals(key))
							{
								// The cutoffs for the current network are loaded before the
								// tachometer receives them, so the dial and the value colours use
								// the same thresholds.
								loadThresholds(false);
								tachometer.setNewCutoffs(downloadThresholds,
										true);
								setViewVisible(downloadProgress, true);
								setViewVisible(uploadProgress, false);
								setViewVisible(pingProgress, false);
								setViewVisible(pingExtraProgress, false);
								downloadProgress.setupRunAndSleepTimeMs(test
										.getSampleCount());
								tachometer.setArrowVisible(true);
								tachometer.setSpeed(0);
							}
							else if ("http_upload".equals(key))
							{
								loadThresholds(true);
								tachometer.setNewCutoffs(uploadThresholds, false);
								setViewVisible(downloadProgress, true);
								setViewVisible(uploadProgress, true);
								setViewVisible(pingProgress, false);
								setViewVisible(pingExtraProgress, false);
								uploadProgress.setupRunAndSleepTimeMs(test
										.getSampleCount());
								tachometer.setArrowVisible(true);
								tachometer.setSpeed(0);
							}
							else if ("web_reliability".equals(key))
							{
								tachometer.setArrowVisible(false);
								tachometer.setSpeed(tachometer.getMaxSpeed());
								setViewVisible(downloadProgress, true);
								setViewVisible(uploadProgress, true);
								setViewVisible(pingProgress, true);
								extendsFirstUnits.setText(R.string.v3_speed_test_extends_units_percents);
								extendsSecondUnits.setText(R.string.v3_speed_test_extends_units_percents);
								extendsThirdUnits.setText(R.string.v3_speed_test_extends_units_percents);
								setViewVisible(extendsFirstProgress, true);
								setViewVisible(extendsSecondProgress, true);
								setViewVisible(extendsThirdProgress, true);

								// Web steps are WebReliabilityTask instances. The three site rows
								// get the per-site duration and the domain of urls[0], urls[1] and
								// urls[2]. A null entry leaves that site name empty.
								WebReliabilityTask webTest = (WebReliabilityTask) test;
								extendsFirstProgress.setupRunAndSleepTimeMs(webTest.getSiteDurationMs());
								extendsSecondProgress.setupRunAndSleepTimeMs(webTest.getSiteDurationMs());
								extendsThirdProgress.setupRunAndSleepTimeMs(webTest.getSiteDurationMs());

								String[] urls = webTest.getUrls();

								extendsFirstSiteName.setText(urls[0] == null ? "" : SpeedTestTask.extractDomain(app, urls[0]));
								extendsSecondSiteName.setText(urls[1] == null ? "" : SpeedTestTask.extractDomain(app, urls[1]));
								extendsThirdSiteName.setText(urls[2] == null ? "" : SpeedTestTask.extractDomain(app, urls[2]));
							}
						}
					}
				}
				catch (Throwable ignore)
				{
				}
			}
		};

		// shows the progress of the running step in the bottom line
		testResultReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				// For ping, download and upload steps, this adds a status line naming the current
				// measurement label. For web steps, it moves the per-site bars forward.
				int index = intent.getIntExtra("com.brilevex.sti", -1);
				if (index >= 0
						&& index < app.getTests(
								typeChooser.getChoosedExtendsButton())
								.size())
				{
					try
					{
						ThroughputTest test = app.getTest(
								typeChooser.getChoosedExtendsButton(), index);
						ThroughputResult data = app.currentMeasurement;
						if (test != null)
						{
							String key = test.getUrl();
							if ("ping".equals(key))
							{
								if (data.label != null)
								{
									String msg = loadFormattedString(
											R.string.v3_speed_test_bottomelement_pinging,
											new Object[] { app.currentMeasurement.label });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
							}
							else if ("http_download".equals(key))
							{
								if (data.label != null)
								{
									String msg = loadFormattedString(
											R.string.v3_speed_test_bottomelement_downloading,
											new Object[] { app.currentMeasurement.label });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
							}
							else if ("http_upload".equals(key))
							{
								if (data.label != null)
								{
									String msg = loadFormattedString(
											R.string.v3_speed_test_bottomelement_uploading,
											new Object[] { app.currentMeasurement.label });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
							}
							else if ("web_reliability".equals(key))
							{
								ThroughputResult rs = app.currentMeasurement;
								if (rs != null)
								{
									WebReliabilityTask webTest = (WebReliabilityTask) test;
									// The running measurement's durationMs minus 2 is used as the
									// site position. A value of 2 starts site 0. A value of 3
									// finishes site 0 and starts site 1. A value of 4 finishes
									// site 1 and starts site 2. Positions below 0 or beyond the
									// URL count are ignored.
									int index2 = (int) (rs.durationMs) - 2;
									if (index2 >= webTest.getUrls().length)
										return;
									if (index2 < 0)
										return;
									lastWebStepTime = System.currentTimeMillis();

									int duration = webTest.getSiteDurationMs();
									int color = loadColor(R.color.v3_speedtest_ping_value_color);
									if (index2 == 0)
									{
										animateProgress(extendsFirstProgress, duration);
										addBottomElement(new BottomElement(
												R.drawable.v3_speed_test_bottom_text_icon_info,
												loadString(R.string.v3_speed_test_bottomelement_web_reliability)));
									}
									else if (index2 == 1)
									{
										extendsFirstUnits.setText(R.string.v3_speed_test_extends_units_secs);
										cancelProgressAnimation();
										extendsFirstProgress.finishWithPing(color, true);
										animateProgress(extendsSecondProgress, duration);
									}
									else if (index2 == 2)
									{
										extendsSecondUnits.setText(R.string.v3_speed_test_extends_units_secs);
										cancelProgressAnimation();
										extendsSecondProgress.finishWithPing(color, true);
										animateProgress(extendsThirdProgress, duration);
									}

									// From position 1 on, the previous site's sample (index − 1)
									// is shown. A closed load shows its time in seconds with one
									// decimal in Locale.US; for example, 2345 ms gives "2.3".
									// Otherwise the row shows a timeout text when stopReason is
									// MAXTIME, or a failure text for any other reason.
									if (index2 > 0)
									{
										ScanResultIndex scanResult = (ScanResultIndex) rs.payload;
										String value = null;
										int eIndex = index2 - 1;
										WebReliabilityResult res = ((WebReliabilitySample) scanResult
												.getAllResults()
												.get(eIndex))
												.getResult();
										long loadTime = res.getElapsed();
										if (res.isClosed())
										{
											value = String.format(Locale.US, "%.1f", loadTime / 1000f);
										}
										else
										{
											if ("MAXTIME".equals(res.stopReason))
											{
												value = getString(R.string.v3_speedtest_fmn2014_timeout2_load_site_result);
											}
											else
											{
												value = getString(R.string.v3_speedtest_fmn2014_failed_load_site_result);
											}
										}

										if (eIndex == 0)
											extendsFirstValue.setText(value);
										else if (eIndex == 1)
											extendsSecondValue.setText(value);
										else if (eIndex == 2)
											extendsThirdValue.setText(value);
									}
								}
							}
						}
					}
					catch (Throwable ignore)
					{
					}
				}
			}
		};

		// Here we parse the result
		testStepReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				try
				{
					int index = intent.getIntExtra("com.brilevex.sti", -1);
					// Every step result calls requestLocation, which does nothing once an address
					// is known. The first step also starts a reverse geocode of the last known
					// fix.
					requestLocation();
					if (index == 0)
					{
						reverseGeocodeLastLocation();
					}
					if (index >= 0
							&& index < app.getTests(
									typeChooser.getChoosedExtendsButton())
									.size())
					{
						// testResults holds the finished measurement for each step index. A null
						// entry is treated as a failed step in every branch below.
						ThroughputResult data = app.testResults[index];
						ScanResultIndex scanResult = data == null ? null : (ScanResultIndex) data.payload;
						ThroughputTest test = app.getTest(
								typeChooser.getChoosedExtendsButton(), index);
						if (test != null)
						{
							String key = test.getUrl();
							int color;
							if ("ping".equals(key))
							{
								// A ping fails when there is no data, when hasOtherStopReason
								// reports a stop reason, or when the average is NaN. The cause is
								// UNKNOWN without data, the stop reason when one is set, and
								// "BLOCKED?" for a NaN average. TIME_CHANGED shows the aborted
								// label instead of the failed one.
								if (data == null
										|| data.hasOtherStopReason()
										|| Double.isNaN(data.computeAverage()))
								{
									// invalid ping, try to get the cause of the
									// failure
									color = loadColor(R.color.v3_speedtest_gray_dark_color);
									pingValue.setText(loadString(R.string.v3_speed_test_failed));
									String cause = "UNKNOWN";
									if (data != null)
									{
										if (data.hasOtherStopReason())
										{
											if ("TIME_CHANGED".equals(data.stopReason))
											{
												pingValue.setText(loadString(R.string.v3_speed_test_aborted));
											}
											cause = data.stopReason;
										}
										else if (Double.isNaN(data.computeAverage()))
										{
											cause = "BLOCKED?";
										}
									}
									currentResult.valuePing = -1; // mark test as
															// failed in History
									currentResult.serverPing = data == null ? null : data.label;
									currentResult.stopReasonPing = cause;
									String msg = loadFormattedString(R.string.v3_speed_test_bottomelement_failure_ping,
											new Object[] {
													cause });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
								else
								{
									color = loadColor(R.color.v3_speedtest_ping_value_color);
									// On success, the average is kept as pingMs for display and
									// stored as a float in the history record, together with the
									// server label and stop reason.
									pingMs = Double.valueOf(data.computeAverage());
									pingValue.setText(String.format("%.0f", Double.valueOf(data.computeAverage())));
									currentResult.valuePing = (float) pingMs.doubleValue();
									currentResult.serverPing = data.label;
									currentResult.stopReasonPing = data.stopReason;
								}
								pingValue.setTextColor(color);
								pingProgress.finish(color);
							}
							else if ("http_download".equals(key))
							{
								int cce;
								// A failed download keeps -1 and the stop reason (or UNKNOWN) in
								// currentResult. A NaN throughput on a normal stop counts as 0
								// Mbps rather than as a failure.
								if (data == null || data.hasOtherStopReason())
								{
									String status = "UNKNOWN";
									if (data != null)
									{
										status = data.stopReason;
									}
									currentResult.valueDown = -1;
									currentResult.stopReasonDown = status;
									cce = loadColor(R.color.v3_speedtest_gray_dark_color);
									downloadValue.setText(loadString(R.string.v3_speed_test_failed));
									if (data != null && "TIME_CHANGED".equals(data.stopReason))
									{
										downloadValue.setText(loadString(R.string.v3_speed_test_aborted));
									}
									downloadValue.setTextSize(
											TypedValue.COMPLEX_UNIT_DIP,
											Float.parseFloat(loadString(R.string.v3_speedtest_value_text_failed)));
									String msg = loadFormattedString(
											R.string.v3_speed_test_bottomelement_failure_download,
											new Object[] {
													status });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
								else
								{
									double toDraw = data.computeThroughput();
									if (Double.isNaN(toDraw))
										toDraw = 0;
									downloadMbps = toDraw;

									downloadValue.setText(String.format("%.2f",
											toDraw));
									cce = colorForSpeed(toDraw, false);

									currentResult.valueDown = downloadMbps.floatValue();
									currentResult.serverDown = data.label;
									currentResult.stopReasonDown = data.stopReason;
									// The example line is skipped at 0 Mbps, where the division
									// would have no finite result.
									if (toDraw != 0)
									{
										// time needed to download a 4 MB example
										float megaBitsForOneMovie = 4 * 8f;
										// 4 MB is 32 megabits, so at 8 Mbps the line reads 4.0
										// seconds. The 4 is passed as the size argument of the
										// message.
										double movieDownloadTime = megaBitsForOneMovie / toDraw;
										String movieDl = String.format("%.1f",
												movieDownloadTime);
										String exampleBottomLine = loadFormattedString(
												R.string.v3_speed_test_bottomelement_example_download,
												new Object[] {
														movieDl, 4 });
										addBottomElement(new BottomElement(R.drawable.v3_speed_test_bottom_text_icon_info,
												exampleBottomLine));
									}
								}

								downloadProgress.finish(cce);
								downloadValue.setTextColor(cce);
								downloadBgArrow.setBackgroundColor(cce);
							}
							else if ("http_upload".equals(key))
							{
								int cce;

								// Upload failures follow the download rules. -1 and the stop
								// reason, or UNKNOWN without data, go into currentResult, and
								// TIME_CHANGED shows the aborted label.
								if (data == null || data.hasOtherStopReason())
								{
									cce = loadColor(R.color.v3_speedtest_gray_dark_color);
									uploadValue.setText(loadString(R.string.v3_speed_test_failed));
									if (data != null && "TIME_CHANGED".equals(data.stopReason))
									{
										uploadValue.setText(loadString(R.string.v3_speed_test_aborted));
									}
									uploadValue.setTextSize(
											TypedValue.COMPLEX_UNIT_DIP,
											Float.parseFloat(loadString(R.string.v3_speedtest_value_text_failed)));
									currentResult.valueUp = -1;
									currentResult.stopReasonUp = data == null ? "UNKNOWN" : data.stopReason;
									String msg = loadFormattedString(
											R.string.v3_speed_test_bottomelement_failure_upload,
											new Object[] {
													data == null ? "UNKNOWN" : data.stopReason });
									addBottomElement(new BottomElement(
											R.drawable.v3_speed_test_bottom_text_icon_info,
											msg));
								}
								else
								{
									double toDraw = data.computeThroughput();
									if (Double.isNaN(toDraw))
										toDraw = 0;
									uploadMbps = toDraw;
									uploadValue.setText(String.format("%.2f",
											toDraw));
									cce = colorForSpeed(toDraw, true);
									currentResult.valueUp = uploadMbps.floatValue();
									currentResult.serverUp = data.label;
									currentResult.stopReasonUp = data.stopReason;

									if (toDraw != 0)
									{
										// time needed to upload a 1 MB example
										float megaBitsForOneMeme = 1 * 8f;
										// 1 MB is 8 megabits, so at 2 Mbps the line reads 4.0
										// seconds.
										double memeDlTime = megaBitsForOneMeme / toDraw;
										String memeDlM = String
												.format("%.1f", memeDlTime);

										String exampleBottomLine = loadFormattedString(
												R.string.v3_speed_test_bottomelement_example_upload,
												new Object[] {
														memeDlM, 1 });
										addBottomElement(new BottomElement(
												R.drawable.v3_speed_test_bottom_text_icon_info,
												exampleBottomLine));
									}
								}
								uploadProgress.finish(cce);
								uploadValue.setTextColor(cce);
								uploadBgArrow.setBackgroundColor(cce);
							}
							else if ("web_reliability".equals(key))
							{
								// The web step's final result finishes all three bars, switches
								// their units to seconds, and rebuilds currentResult.webNavItems
								// from the samples. A TIME_CHANGED stop on the whole step replaces
								// every site's own stop reason.
								color = loadColor(R.color.v3_speedtest_ping_value_color);
								cancelProgressAnimation();
								extendsFirstProgress.finishWithPing(color, true);
								extendsSecondProgress.finishWithPing(color, true);
								extendsThirdProgress.finishWithPing(color, true);

								extendsFirstUnits.setText(R.string.v3_speed_test_extends_units_secs);
								extendsSecondUnits.setText(R.string.v3_speed_test_extends_units_secs);
								extendsThirdUnits.setText(R.string.v3_speed_test_extends_units_secs);

								boolean timeChanged = "TIME_CHANGED".equals(data.stopReason);

								WebReliabilityTask webTest = (WebReliabilityTask) test;
								String[] urls = webTest.getUrls();
								int resultsCount = scanResult.getAllResults().size();
								ArrayList<WebNavigationItem> routes = new ArrayList<WebNavigationItem>();
								for (int i = 0; i < urls.length; i++)
								{
									// Sites without a result get no row value and no WebNavigationItem.
									if (i >= resultsCount)
										continue;
									String value = null;
									WebReliabilityResult res = ((WebReliabilitySample) scanResult.getAllResults().get(i)).getResult();
									long loadTime = res.getElapsed();

									if (res.isClosed())
									{
										value = String.format(Locale.US, "%.1f", loadTime / 1000f);
									}
									else
									{
										if ("MAXTIME".equals(res.stopReason))
										{
											value = getString(R.string.v3_speedtest_fmn2014_timeout2_load_site_result);
										}
										else
										{
											value = getString(R.string.v3_speedtest_fmn2014_failed_load_site_result);
										}
									}
									if (i == 0)
										extendsFirstValue.setText(value);
									else if (i == 1)
										extendsSecondValue.setText(value);
									else if (i == 2)
										extendsThirdValue.setText(value);

									routes.add(new WebNavigationItem(res.url,
											timeChanged ? "TIME_CHANGED" : res.stopReason, loadTime, res.getElapsed(), webTest.joinWifi));
								}
								// Giving the adapter the updated record and notifying it lets the
								// pager show the web navigation page for this run.
								currentResult.webNavItems = routes;
								resultsAdapter.setResult(currentResult);
								resultsAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				catch (Throwable ignore)
				{
				}
			}
			
			// executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other
			// AsyncTasks, which plain execute() does not do from Honeycomb on. That method does
			// not exist before Honeycomb, hence the branch.
			private void reverseGeocodeLastLocation()
			{
				ReverseGeocodeTask task = new ReverseGeocodeTask(app);
				Location loc = PhilippeLocationManager.getLastKnownLocation(app);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					task.execute(loc);
				}
				else
				{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loc);
				}
			}
		};
		return rootLayout;
	}

	/**
	 * One queued status line: an icon resource and a text. animateBottomElement displays it.
	 */
	private class BottomElement
	{
		public int		drawable;
		public String	text;

		public BottomElement(int drawable, String text)
		{
			this.drawable = drawable;
			this.text = text;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("BottomElement [drawable=").append(this.drawable).append(", text=")
					.append(this.text).append("]");
			return builder.toString();
		}
	}
	
	/**
	 * TaskRunner that executes the geocode and photo requests. It is created in onCreate,
	 * finishAll is called on it in onResume, and its tasks are cancelled in onPause.
	 */
	private class RequestRunner extends TaskRunner {
		public RequestRunner() {
		}
	}

	/**
	 * Attach views to the containing layout
	 * 
	 * @param view
	 *            the root containing layout
	 */
	private void bindViews(View view)
	{
		startBtnContainer = view.findViewById(R.id.speedtest_start_test_btn_container);
		// The start container is made visible only when both networks have tests. Otherwise it
		// keeps the visibility set in the layout.
		if (hasBothNetworks())
			startBtnContainer.setVisibility(View.VISIBLE);

		typeChooser = (V3SpeedTestTypeChooser) view.findViewById(R.id.speedtest_type_chooser);
		typeChooser.setVisibility(hasBothNetworks() ? View.VISIBLE : View.GONE);
		// The chooser is restored to the last saved type. Its listener keeps extendsContainer and
		// the saved preference in step with each later choice.
		typeChooser.setLastChoise(AppPrefs.getLastSpeedtestType(getActivity(), hasWifiData));

		typeChooser.setOnCheckedButtonChangeListeners(new V3SpeedTestTypeChooser.TypeChosenListener()
		{
			@Override
			public void onTypeChosen(boolean isFmn)
			{
				extendsContainer.setVisibility(isFmn ? View.VISIBLE : View.GONE);
				AppPrefs.setLastSpeedtestType(getActivity(), isFmn);
			}
		});

		carrierText = (TextView) view.findViewById(R.id.speedtest_carrier_text);
		carrierContainer = (RelativeLayout) view.findViewById(R.id.speedtest_carrier_container);
		runningCarrierText = (TextView) view.findViewById(R.id.speedtest_running_carrier_text);
		// The running carrier text is white in extended mode and the result button colour
		// otherwise. The colour is chosen once, when the views are bound.
		runningCarrierText.setTextColor(getResources().getColor(
				typeChooser.getChoosedExtendsButton() ? R.color.white
						: R.color.v3_speedtest_result_btn_color));
		tachometer = (V3Tachometer) view.findViewById(R.id.speedtest_tachometer);
		// With no test running, the tachometer rests at full scale.
		tachometer.setSpeed(tachometer.getMaxSpeed());

		tachometerContainer = view.findViewById(R.id.speedtest_container_tachometer);
		startBgWave = tachometerContainer.findViewById(R.id.speedtest_start_bg_wave);
		blurTachometer = (ImageView) view.findViewById(R.id.speedtest_blur_tachometer);
		bottomBg = (ImageView) view.findViewById(R.id.speedtest_bottom_bg);
		usedTrafficContainer = (LinearLayout) view
				.findViewById(R.id.speedtest_used_traffic_container);

		pingValue = (TextView) view.findViewById(R.id.speedtest_ping_value);
		pingText = (TextView) view.findViewById(R.id.speedtest_ping_text);
		pingUnits = (TextView) view.findViewById(R.id.speedtest_ping_units);
		pingProgress = (V3SpeedTestProgressBar) view.findViewById(R.id.speedtest_ping_progress);

		downloadValue = (TextView) view.findViewById(R.id.speedtest_download_value);
		downloadText = (TextView) view.findViewById(R.id.speedtest_download_text);
		downloadUnits = (TextView) view.findViewById(R.id.speedtest_download_units);
		downloadBgArrow = (ImageView) view.findViewById(R.id.speedtest_download_bg_arrow);
		downloadProgress = (V3SpeedTestProgressBar) view
				.findViewById(R.id.speedtest_download_progress);

		uploadValue = (TextView) view.findViewById(R.id.speedtest_upload_value);
		uploadText = (TextView) view.findViewById(R.id.speedtest_upload_text);
		uploadUnits = (TextView) view.findViewById(R.id.speedtest_upload_units);
		uploadBgArrow = (ImageView) view.findViewById(R.id.speedtest_upload_bg_arrow);
		uploadProgress = (V3SpeedTestProgressBar) view
				.findViewById(R.id.speedtest_upload_progress);

		startTestButton = (Button) view.findViewById(R.id.speedtest_start_test_btn);
		resultShareButton = (ImageView) view.findViewById(R.id.speedtest_result_share_btn);
		resultHistoryButton = (ImageView) view.findViewById(R.id.speedtest_result_history_btn);
		resultRestartButton = (ImageView) view.findViewById(R.id.speedtest_result_restart_btn);
		resultFmnButton = (ImageView) view.findViewById(R.id.speedtest_result_fmn2014_btn);
		fmnButtonContainer = view.findViewById(R.id.speedtest_result_btn_fmn2014_container);
		resultBottomText = (TextView) view.findViewById(R.id.speedtest_result_bottom_text);
		resultBottomSubtitle = (TextView) view.findViewById(R.id.speedtest_result_bottom_subtitle);
		resultBottomTitle = (RelativeLayout) view.findViewById(R.id.speedtest_result_bottom_title);
		foursquareIcon = (ImageView) view.findViewById(R.id.foursq);
		foursquareReflexion = (ImageView) view.findViewById(R.id.foursq_reflexion);
		underbtnTextContainer = (LinearLayout) view.findViewById(R.id.speedtest_underbtn_text_container);
		underbtnServer = (TextView) view.findViewById(R.id.speedtest_underbtn_text_server);
		underbtnIcon = (ImageView) view.findViewById(R.id.speedtest_underbtn_icon);
		testCompletedText = (TextView) view.findViewById(R.id.speedtest_test_completed_text);
		resultPager = (V3DisabledPager) view.findViewById(R.id.speedtest_result_view_pager);
		resultIndicator = (CirclePageIndicator) view.findViewById(R.id.speedtest_result_indicator);

		dataContainer = (LinearLayout) view.findViewById(R.id.speedtest_container_data);
		resultBtnContainer = (LinearLayout) view.findViewById(R.id.speedtest_result_btn_container);
		arrowsContainer = view.findViewById(R.id.speedtest_fragment_arrows_container);
		usedTrafficCount = (TextView) view.findViewById(R.id.speedtest_used_traffic_count);
		usedTrafficTitle = (TextView) view.findViewById(R.id.speedtest_used_traffic_title);
		usedTrafficUnits = (TextView) view.findViewById(R.id.speedtest_used_traffic_units);

		extendsContainer = view.findViewById(R.id.speedtest_container_extends_data);
		extendsContainer.setVisibility(typeChooser.getChoosedExtendsButton() ? View.VISIBLE
				: View.GONE);
		extendsFirstProgress = (V3SpeedTestProgressBar) view
				.findViewById(R.id.speedtest_extends_first_progress);
		extendsSecondProgress = (V3SpeedTestProgressBar) view
				.findViewById(R.id.speedtest_extends_second_progress);
		extendsThirdProgress = (V3SpeedTestProgressBar) view
				.findViewById(R.id.speedtest_extends_third_progress);
		extendsFirstValue = (TextView) view
				.findViewById(R.id.speedtest_extends_first_value);
		extendsFirstUnits = (TextView) view
				.findViewById(R.id.speedtest_extends_first_units);
		extendsSecondValue = (TextView) view
				.findViewById(R.id.speedtest_extends_second_value);
		extendsSecondUnits = (TextView) view
				.findViewById(R.id.speedtest_extends_second_units);
		extendsThirdValue = (TextView) view
				.findViewById(R.id.speedtest_extends_third_value);
		extendsThirdUnits = (TextView) view
				.findViewById(R.id.speedtest_extends_third_units);
		extendsFirstSiteName = (TextView) view
				.findViewById(R.id.speedtest_extends_first_site_name);
		extendsSecondSiteName = (TextView) view
				.findViewById(R.id.speedtest_extends_second_site_name);
		extendsThirdSiteName = (TextView) view
				.findViewById(R.id.speedtest_extends_third_site_name);
	}

	private void setupResultPager()
	{
		resultsAdapter = new SpeedTestPagerAdapter(app, app);
		resultPager.setAdapter(resultsAdapter);
		resultIndicator.setViewPager(resultPager);

		leftArrow = (ImageView) arrowsContainer
				.findViewById(R.id.speedtest_fragment_caption_bottom_left_arrow);
		leftArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The page arrows wrap around. With 4 pages, left from page 0 goes to (0 − 1 + 4)
				// % 4 = 3, and right from page 3 goes to (3 + 1) % 4 = 0.
				int currentItem = resultPager.getCurrentItem();
				resultPager.setCurrentItem(
						(currentItem - 1 + resultsAdapter.getCount()) % resultsAdapter.getCount(), true);
			}
		});

		rightArrow = (ImageView) arrowsContainer
				.findViewById(R.id.speedtest_fragment_caption_bottom_right_arrow);
		rightArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int currentItem = resultPager.getCurrentItem();
				resultPager.setCurrentItem(
						(currentItem + 1) % resultsAdapter.getCount(), true);
			}
		});
	}

	/**
	 * Sets up a couple of the {@link TextView}'s typefaces.
	 * 
	 * @param view
	 *            the root containing layout
	 */
	private void applyTypefaces(View view)
	{
		// Only typefaces are set here. Every field used must already be bound, which is why
		// bindViews runs first.
		carrierText.setTypeface(FontManager.fontSetBSecond);
		((TextView) view.findViewById(R.id.speedtest_carrier_title_text))
				.setTypeface(FontManager.fontSetASecond);

		runningCarrierText.setTypeface(FontManager.fontSetBThird);

		downloadText.setTypeface(FontManager.fontSetASecond);
		downloadValue.setTypeface(FontManager.fontSetBFourth);
		downloadUnits.setTypeface(FontManager.fontSetBThird);
		uploadText.setTypeface(FontManager.fontSetASecond);
		uploadValue.setTypeface(FontManager.fontSetBFourth);
		uploadUnits.setTypeface(FontManager.fontSetBThird);
		pingText.setTypeface(FontManager.fontSetASecond);
		pingValue.setTypeface(FontManager.fontSetBFourth);
		pingUnits.setTypeface(FontManager.fontSetBThird);
		usedTrafficCount.setTypeface(FontManager.fontSetBFourth);
		usedTrafficTitle.setTypeface(FontManager.fontSetASecond);
		usedTrafficUnits.setTypeface(FontManager.fontSetBSecond);
		startTestButton.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_result_history_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_result_share_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_result_restart_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_result_fmn2014_text))
				.setTypeface(FontManager.fontSetASecond);

		resultBottomText.setTypeface(FontManager.fontSetAFourth);
		resultBottomSubtitle.setTypeface(FontManager.fontSetASecond);
		underbtnServer.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_test_completed_text))
				.setTypeface(FontManager.fontSetASecond);

		extendsFirstValue.setTypeface(FontManager.fontSetBFourth);
		extendsSecondValue.setTypeface(FontManager.fontSetBFourth);
		extendsThirdValue.setTypeface(FontManager.fontSetBFourth);
		((TextView) view.findViewById(R.id.speedtest_extends_first_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_extends_second_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_extends_third_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_extends_first_under_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_extends_second_under_text))
				.setTypeface(FontManager.fontSetASecond);
		((TextView) view.findViewById(R.id.speedtest_extends_third_under_text))
				.setTypeface(FontManager.fontSetASecond);
		extendsFirstUnits.setTypeface(FontManager.fontSetBSecond);
		extendsSecondUnits.setTypeface(FontManager.fontSetBSecond);
		extendsThirdUnits.setTypeface(FontManager.fontSetBSecond);
		extendsFirstSiteName.setTypeface(FontManager.fontSetBSecond);
		extendsSecondSiteName.setTypeface(FontManager.fontSetBSecond);
		extendsThirdSiteName.setTypeface(FontManager.fontSetBSecond);
	}

	// fades the bottom line out, swaps its content and fades it back in
	private void animateBottomElement(final BottomElement btnElement)
	{
		// The counter is clamped at zero before this sequence is counted, so extra decrements from
		// cancel callbacks cannot make delays negative.
		if (pendingAnimations < 0)
			pendingAnimations = 0;
		pendingAnimations++;
		ObjectAnimator fadeOut = ObjectAnimator
				.ofFloat(underbtnTextContainer, "alpha",
						new float[] { 0.0f })
				.setDuration(250L);
		// Each queued sequence waits 2000 ms longer than the one before. With two already pending,
		// the third fade-out starts after (3 − 1) × 2000 = 4000 ms.
		fadeOut.setStartDelay((pendingAnimations - 1) * 2000);
		fadeOut.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The text and icon are swapped while the line is fully transparent. In extended
				// mode the icon stays hidden. The counter drops when the fade-in ends or when
				// either fade is cancelled.
				underbtnServer.setText(btnElement.text);
				underbtnIcon.setImageResource(btnElement.drawable);
				if (typeChooser.getChoosedExtendsButton())
					underbtnIcon.setVisibility(View.INVISIBLE);

				ObjectAnimator fadeIn = ObjectAnimator
						.ofFloat(underbtnTextContainer, "alpha",
								new float[] { 1.0f })
						.setDuration(250L);
				fadeIn.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						pendingAnimations--;
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						pendingAnimations--;
					}
				});
				fadeIn.start();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				pendingAnimations--;
			}
		});
		fadeOut.start();
	}

	private View.OnClickListener venueClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicking the venue icon sets the "stutlb" preference, which ends startArrowHint's
			// loop and keeps it from starting again. The picker receives any venues already found.
			// Request code 1 is handled in onActivityResult, and the selection is cleared until
			// the picker returns.
			app.getSharedPrefs().edit().putBoolean("stutlb", true).commit();
			Intent intent = new Intent(app, V3CheckinActivity.class);
			if (venues != null && venues.length > 0)
			{
				intent.putExtra("extra_venues",
						new ArrayList<CompactVenue>(Arrays.asList(venues)));
			}
			pendingCheckin = false;
			selectedVenue = null;
			startActivityForResult(intent, 1);
		}
	};

	private TextView						extendsFirstValue, extendsFirstUnits, extendsSecondValue, extendsThirdValue,
			extendsSecondUnits, extendsThirdUnits, extendsFirstSiteName, extendsSecondSiteName, extendsThirdSiteName;
	private V3SpeedTestProgressBar	extendsFirstProgress, extendsSecondProgress, extendsThirdProgress;
	private V3SpeedTestTypeChooser	typeChooser;

	/**
	 * Bind on click listeners to the elements that need it
	 */
	private void setupClickListeners()
	{
		foursquareIcon.setOnClickListener(venueClickListener);
		foursquareReflexion.setOnClickListener(venueClickListener);
		startTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startTest();
			}
		});
		resultShareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The share title uses a label picked from the geocoded address and falls back to
				// cityName from a stored result. An empty label selects the generic title and
				// text.
				String locationTitle = GeocodeRequest.pickLabel(geocodedAddress);
				if (locationTitle == null)
				{
					locationTitle = cityName;
				}
				String downloadString = String.format("%.2f", downloadMbps == null
						? 0 : downloadMbps.doubleValue());
				String uploadString = String.format("%.2f", uploadMbps == null ? 0 : uploadMbps
						.doubleValue());

				final Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				if (locationTitle == null || "".equals(locationTitle))
				{
					intent.putExtra(
							Intent.EXTRA_SUBJECT,
							loadString(R.string.activity_speedtest_share_title));
					intent.putExtra(
							Intent.EXTRA_TITLE,
							loadString(R.string.activity_speedtest_share_title));
					intent.putExtra(
							Intent.EXTRA_TEXT,
							loadFormattedString(R.string.activity_speedtest_share_text,
									connectionType, networkDetail1, downloadString,
									uploadString));
				}
				else
				{
					intent.putExtra(Intent.EXTRA_SUBJECT, loadFormattedString(
							R.string.activity_speedtest_share_with_city_title,
							new Object[] { locationTitle }));
					intent.putExtra(Intent.EXTRA_TITLE, loadFormattedString(
							R.string.activity_speedtest_share_with_city_title,
							new Object[] { locationTitle }));
					intent.putExtra(
							Intent.EXTRA_TEXT,
							loadFormattedString(
									R.string.activity_speedtest_share_with_city_text,
									locationTitle, connectionType, networkDetail1, downloadString,
									uploadString));
				}
				
				// hide the arrows so they don't show on the snapshot
				arrowsContainer.setVisibility(View.INVISIBLE);
				foursquareIcon.setVisibility(View.VISIBLE);
				foursquareReflexion.setVisibility(View.INVISIBLE);

				// The snapshot is taken 500 ms later, after the arrow change has been drawn, and
				// runs on the UI thread. With a snapshot file, the intent becomes image/png with
				// the file as its stream. Without one, a toast appears and the text-only intent is
				// still offered.
				uiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// analytics event
								SpeedTestPagerAdapter.ImageSource source = resultsAdapter
										.getItemSource(resultPager.getCurrentItem());
								app.trackEvent("speedtests", "share", source.name(), 1);
								
								app.trackAction(14L);

								File sharedFile = UiUtils.saveViewSnapshot(
										getActivity(), getView(),
										resultPager.getHeight(),
										String.format("screenshot_%d.png", System.currentTimeMillis()));
								if (sharedFile != null)
								{
									Uri uri = Uri.fromFile(sharedFile);

									intent.setType("image/png");
									intent.putExtra(Intent.EXTRA_STREAM, uri);
								}
								else
								{
									UiUtils.showSmallToast(
											getActivity(),
											loadString(R.string.activity_speedtest_error_popup_title),
											loadString(R.string.activity_speedtest_share_snapshot_error),
											false, false);
								}								
								try {
									Thread.sleep(500);
								} catch (InterruptedException e)
								{
								}

								try
								{
									startActivity(Intent.createChooser(intent, "Share"));		
								} catch (Exception ex)
								{
									UiUtils.showSmallToast(app, "Sorry !", "We're unable to open the Share menu on your phone. We're looking into it !", true, true);
								}
									
								// The arrows hidden for the snapshot are shown again once the
								// chooser has been launched, or has failed to launch.
								arrowsContainer.setVisibility(View.VISIBLE);
							}
						});
					}
				}, 500);
			}
		});

		resultRestartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					((V3HomeActivity) getActivity()).navigateTo(null, R.id.v3_leftmenu_id_maps);
					// Before navigating to the maps screen, both arrow backgrounds are reset to
					// the neutral blue used before a result.
					int blue = loadColor(R.color.v3_speedtest_text_blue_color);
					uploadBgArrow.setBackgroundColor(blue);
					downloadBgArrow.setBackgroundColor(blue);
				}
			}
		});

		resultHistoryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					Bundle args = new Bundle();
					// Opens the activity screen at the page index given by
					// MyActivityPagerAdapter.pageCount.
					args.putInt("EXTRA_MY_ACTIVITY_FRAGMENT_POSITION",
							MyActivityPagerAdapter.pageCount);
					((V3HomeActivity) getActivity()).navigateTo(args,
							R.id.v3_leftmenu_id_activity);
				}
			}
		});
		
		resultFmnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					V3FMN2014ContestActivity.start(getActivity());
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// size the result pager once the available height is known
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Runs until the root view has a size. It then sizes the pager and, when a history
				// argument is present, shows the stored result, and removes itself after that one
				// pass. Stored results need the measured pager for centring and map size.
				View containerView = getView();
				if (containerView == null)
					return;

				int containerViewHeight = containerView.getHeight();
				int containerViewWidth = containerView.getWidth();

				if (containerViewHeight > 0 && containerViewWidth > 0)
				{
					setPagerHeight(containerViewHeight, containerViewWidth);
					Bundle args = getArguments();
					if (args != null && args.containsKey("EXTRA_SPEEDTEST_HISTORY"))
					{
						currentResult = (ConsolidatedSpeedTestData) args.getSerializable("EXTRA_SPEEDTEST_HISTORY");
						resultsAdapter.setResult(currentResult);
						resultsAdapter.notifyDataSetChanged();
						showStoredResult(currentResult);
						// A stored result is already in history, so no check-in is pending for it.
						pendingCheckin = false;
					}

					containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The pager is square, with its height equal to the container width, unless that leaves less
	 * than the minimum height for the indicator and buttons. With a minimum of 300 and a width of
	 * 1080, a height of 1200 gives a pager of 900, and a height of 1600 gives 1080.
	 */
	private void setPagerHeight(int containerViewHeight, int containerViewWidth)
	{
		Resources resources = app.getResources();
		int indicatorAndBtnContainerMinHeight = resources.getDimensionPixelSize(R.dimen.v3_speedtest_indicator_and_btn_container_min_height);

		int pagerHeight;
		if (containerViewHeight <= indicatorAndBtnContainerMinHeight + containerViewWidth)
		{
			pagerHeight = containerViewHeight - indicatorAndBtnContainerMinHeight;
		}
		else
		{
			pagerHeight = containerViewWidth;
		}
		ViewGroup.LayoutParams params = resultPager.getLayoutParams();
		params.height = pagerHeight;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any return from an activity marks a check-in as pending, whatever the result code, so
		// onStop will save currentResult. Request 1 is the venue picker started by
		// venueClickListener.
		pendingCheckin = true;
		if (Activity.RESULT_OK == resultCode)
		{
			switch (requestCode)
			{
				case 1:
					selectedVenue = (CompactVenue) data.getSerializableExtra("location");
					showVenueName(selectedVenue);
					loadVenueDetails(selectedVenue);
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void loadVenueDetails(CompactVenue venue)
	{
		if (venue != null)
		{
			// Photos are fetched through requestRunner, so onPause cancels an unfinished request.
			// PhotosCallback fills the pager.
			requestRunner.execute2(
					new RequestTask(app, new FoursquarePhotosRequest(app, venue.getId())),
					new PhotosCallback(), new Object[0]);
		}
	}

	private void showVenueName(CompactVenue location)
	{
		if (location != null)
		{
			// The header shows the venue name alone when no address is known. Otherwise it formats
			// the name with the locality and country. The venue's name and id are copied into
			// currentResult for history.
			String text = geocodedAddress == null ? location.getName()
					: loadFormattedString(
							R.string.v3_speed_test_bottom_title_4sq,
							new Object[] { location.getName(), geocodedAddress.getLocality(),
									geocodedAddress.getCountryName() });
			resultBottomText
					.setText(text.toUpperCase());
			if (currentResult != null)
			{
				currentResult.venueName = location.getName();
				currentResult.venueId = location.getId();
			}
		}
	}

	/**
	 * Clear the contents of the TextViews that need it
	 */
	private void resetViews()
	{
		downloadProgress.setVisibility(View.GONE);
		uploadProgress.setVisibility(View.GONE);
		downloadValue.setText("");
		uploadValue.setText("");
		pingValue.setText("");
		usedTrafficCount.setText("");
	}

	/**
	 * Start the test
	 */
	private void startTest()
	{
		// Ignored while a test runs. A snapshot with no type, or with type 0 and a missing or zero
		// subtype, means there is no data connection: a toast is shown and nothing starts. In that
		// condition && binds tighter than ||.
		if (!testRunning)
		{			
			app.trackAction(2L);

			app.trackEvent("speedtests", "start", "", 1);
			
			NetworkSnapshot snapshot = coverageHelper.buildSnapshot("V3STF");
			if (snapshot == null || snapshot.getNetworkType() == null
					|| snapshot.getNetworkType().intValue() == 0 && (snapshot.getNetworkSubtype() == null || snapshot.getNetworkSubtype().intValue() == 0))
			{
				// no data to start, show a notification about it
				UiUtils.showSmallToast(getActivity(),
						loadString(R.string.v3_speed_test_failure_no_data_title),
						loadString(R.string.v3_speed_test_failure_no_data_message),
						true, false);
				return;
			}
			resultsAdapter.setFallback(typeChooser.getChoosedExtendsButton());
			resultPager.setScrollEnable(!typeChooser.getChoosedExtendsButton());
			// Extended mode disables paging and keeps no offscreen pages. Normal mode keeps 3 on
			// each side so the photo pages stay loaded.
			resultPager.setOffscreenPageLimit(typeChooser.getChoosedExtendsButton() ? 0 : 3);

			if (tachoAligned && typeChooser.getChoosedExtendsButton())
			{
				fadeInDefault(extendsContainer);
			}
			if (typeChooser.getChoosedExtendsButton())
			{
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			}
			else
			{
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}

			// Resets the queue and its position, so the status lines of this run start from the
			// first one.
			bottomElements.clear();
			lastIndex = -1;
			lastTimestamp = 0;

			addBottomElement(new BottomElement(R.drawable.v3_speed_test_bottom_text_icon_info,
					loadFormattedString(R.string.v3_speed_test_bottomelement_start,
							new Object[] { totalExpectedDuration() / 1000L })));

			// The app's current received plus transmitted byte count is the baseline that onTick
			// subtracts to get the traffic used.
			trafficStart = trafficStats.getUidRxBytes() + trafficStats.getUidTxBytes();
			pendingAnimations = 0;
			uploadMbps = downloadMbps = pingMs = null;
			lastWebStepTime = -1L;
			startTestButton.setEnabled(false);
			uploadValue.setText("");
			downloadValue.setText("");
			pingValue.setText("");
			usedTrafficCount.setText("");
			usedTrafficContainer.setVisibility(View.VISIBLE);

			testRunning = true;
			
			fadeView(startBtnContainer, true);
			fadeInDefault(underbtnTextContainer);

			// Clearing the address lets requestLocation geocode again for this run.
			geocodedAddress = null;
			
			this.pendingCheckin = false;
			
			// A fresh record filled with device and network identity. constituent holds the Wi-Fi
			// SSID for type 1 and the operator code otherwise, which is how showStoredResult reads
			// it back.
			currentResult = new ConsolidatedSpeedTestData();
			currentResult.deviceId = CommonCONST.getAnonymousPhoneId(app);
			currentResult.deviceModel = Build.DEVICE;
			currentResult.phoneModel = Build.MODEL;
			currentResult.phoneManufacture = Build.MANUFACTURER;
			currentResult.homeMccmnc = snapshot.homeMccMnc;
			currentResult.networkName = snapshot.serviceName;
			currentResult.networkSubtype = snapshot.getNetworkSubtype() == null ? 0 : snapshot.getNetworkSubtype().intValue();
			currentResult.networkType = snapshot.getNetworkType() != null ? snapshot.getNetworkType().intValue() : 0;
			currentResult.timestamp = System.currentTimeMillis();
			if (currentResult.networkType == 1)
			{
				currentResult.constituent = snapshot.getWifiSsid();
			}
			else
			{
				currentResult.constituent = snapshot.mccMnc;
			}
			// Starts the cycle. Its progress comes back through the broadcasts registered in
			// onStart.
			PerformanceTestHelper.performOneTestsCycle(
					app, typeChooser.getChoosedExtendsButton(), CollectTrigger.MAP);
		}
	}

	private void reverseGeocode(final Double longitude, final Double latitude)
	{
		// Requests one geocode result for the coordinates. GeocodeCallback keeps them so the
		// returned address can be given the exact request position.
		GeocodeCallback reverseGeocodeCallback = new GeocodeCallback(longitude, latitude);
		requestRunner.execute2(
				new RequestTask(app, new GeocodeRequest(app, latitude.doubleValue(), longitude.doubleValue(), 1)),
				reverseGeocodeCallback, new Object[0]);
	}

	private void requestLocation()
	{
		// Runs only while no address is known. It takes the newer of the location manager's last
		// fix and app.lastLocation, and uses it only if its time is within 120,000 ms of now in
		// either direction. The position then goes into currentResult and is reverse geocoded.
		if (geocodedAddress == null)
		{
			Location loc1 = PhilippeLocationManager.getLastKnownLocation(app);

			if (loc1 != null)
			{
				Location loc2 = app.lastLocation;
				if (loc2 != null && loc2.getTime() > loc1.getTime())
				{
					loc1 = loc2;
				}
				if (loc1 != null && Math.abs(System.currentTimeMillis() - loc1.getTime()) <= 120000L)
				{
					if (currentResult != null)
					{
						currentResult.latitudeAverage = loc1.getLatitude();
						currentResult.longitudeAverage = loc1.getLongitude();
						currentResult.accuracyAverage = (int) loc1.getAccuracy();
					}
					reverseGeocode(loc1.getLongitude(), loc1.getLatitude());
				}
			}
		}
	}

	/**
	 * Run the final steps once all tests are done
	 */
	private void onTestFinished() 
	{
		// Marks the result to be saved in onStop.
		this.pendingCheckin = true;

		app.trackEvent("speedtests", "end", "", 1);
		app.GA_trackPageView("/speedtest/results");
		testRunning = false;

		// Stores the time of the last finished test under "v3st.lse".
		app.getSharedPrefs().edit()
				.putLong("v3st.lse", System.currentTimeMillis()).commit();

		// enable sharing only if both results are there
		if (downloadMbps != null && uploadMbps != null)
			resultShareButton.setEnabled(true);

		tachometer.setArrowVisible(false);
		tachometer.setSpeed(0);
		startTestButton.setEnabled(true);

		updateResultHeader();
		resultShown = true;

		// start the final animations !
		underbtnTextContainer.setVisibility(View.INVISIBLE);

		addBottomElement(new BottomElement(R.drawable.v3_speed_test_bottom_text_icon_info,
				loadString(R.string.v3_speed_test_test_complited_text)));
		// The result views appear 1500 ms later through RefreshTask, after the completion line has
		// been queued.
		finishTimer = new Timer();
		finishTimer.schedule(new RefreshTask(), 1500);
		
		// count the completed speed tests
		int stc = app.getSharedPrefs().getInt("StC", 0);
		app.getSharedPrefs().edit().putInt("StC", stc + 1).commit();
		V3CalibrationDialogFragment.maybeShow(app, getFragmentManager(), "ui.st.end");
	}

	private void updateResultHeader()
	{
		// The header is built from the live geocoded address, the current date and the device
		// name. Without an address, the adapter gets a null location at 0, 0.
		String location = geocodedAddress == null ? "" : loadFormattedString(
				R.string.v3_speed_test_bottom_title,
				new Object[] { geocodedAddress.getLocality(), geocodedAddress.getCountryName() });
		String text = location;
		String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(Calendar.getInstance().getTime());
		String subtitle = Build.MANUFACTURER + " " + Build.MODEL;
		if (Build.MODEL.startsWith(Build.MANUFACTURER))
		{
			subtitle = Build.MODEL;
		}
		subtitle = loadFormattedString(R.string.v3_speed_test_bottom_subtitle, new Object[] {
				dateString, subtitle });

		resultBottomText.setText(text.toUpperCase());
		resultBottomSubtitle.setText(subtitle.toUpperCase());

		if (geocodedAddress != null)
		{
			resultsAdapter.updateLocation(geocodedAddress, geocodedAddress.getLatitude(),
					geocodedAddress.getLongitude(), resultPager.getWidth(), resultPager.getHeight());
		}
		else
		{
			resultsAdapter.updateLocation(null, 0, 0, resultPager.getWidth(), resultPager.getHeight());
		}
	}

	private void runResultAnimations()
	{
		// Hides the running views, fades in the result views, animates the ping colour and moves
		// the data container. The arrow hint runs only until the venue icon has been clicked once.
		hideRunningViews();
		showResultViews();
		animatePingColor();
		animateDataContainer();		
		
		if (!app.getSharedPrefs().getBoolean("stutlb", false))
			startArrowHint();
	}
	
	private void startArrowHint()
	{
		//a loop for switching between the photo / glow effect
		uiHandler.postDelayed(new Runnable() {	
			// The loop reposts itself every delayMs + 100 = 2100 ms. It alternates the icon and
			// its reflection: odd ticks fade the icon out and the reflection in, even ticks
			// reverse this. It stops on the preference, a hidden pager, an invisible or detached
			// fragment, or a missing activity.
			private int tick = 0;
			private int delayMs = 2000; 

			@Override
			public void run () 
			{
				if (app.getSharedPrefs().getBoolean("stutlb", false)) return;
				if (resultPager == null || resultPager.getVisibility() != View.VISIBLE || !isVisible () || isDetached() || getActivity() == null) return;
				
				uiHandler.postDelayed(this, delayMs + 100);				
				getActivity().runOnUiThread(new Runnable()
				{			
					@Override
					public void run() {
						tick++;
						if (tick % 2 == 1)
						{
							fadeViewAnimated(foursquareIcon, false, delayMs);
							fadeInView(foursquareReflexion, delayMs);
						} else
						{
							fadeInView(foursquareIcon, delayMs);
							fadeViewAnimated(foursquareReflexion, false, delayMs);
						}
					}
				});
				
			}
		}, 2000);
	}

	private void fadeView(final View view, final boolean goneOnFinish)
	{
		fadeViewAnimated(view, goneOnFinish, 1500L);
	}
	
	private void fadeViewAnimated(final View view, final boolean goneOnFinish, long duration)
	{
		// View animation from opaque to transparent. When it ends, the view becomes GONE or
		// INVISIBLE, which decides whether it keeps its layout space.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(goneOnFinish ? View.GONE : View.INVISIBLE);
			}
		});
		view.startAnimation(anim);
	}

	private void fadeInDefault(View view)
	{
		fadeInView(view, 1500);
	}
	
	private void fadeInView(View view, int duration)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Alpha is set to 0 first so the property fade starts from transparent, even for a
			// view that was already visible.
			view.setAlpha(0.0f);
		}
		view.setVisibility(View.VISIBLE);
		view.animate().setDuration(duration);
		view.animate().alpha(1.0f);
	}

	private void animateViewTo(View view, int toX, int toY, int duration)
	{
		// Moves the view to absolute x and y positions in its parent over the given duration.
		view.animate().setDuration(duration);
		view.animate().x((float) toX).y(toY);
	}
	
	private void setViewVisible(View view, boolean visible)
	{
		// Hidden views become INVISIBLE, so they keep their space and neighbours do not shift.
		// Null views are ignored.
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Hide the views that will be replaced by the result
	 */
	private void hideRunningViews()
	{
		fadeView(usedTrafficTitle, true);
		fadeView(usedTrafficContainer, true);
		fadeView(underbtnTextContainer, true);
		fadeView(tachometerContainer, true);
		fadeView(blurTachometer, true);
		fadeView(bottomBg, true);
		fadeView(runningCarrierText, true);
		if (typeChooser.getChoosedExtendsButton())
		{
			fadeView(extendsContainer, true);
		}
	}

	/**
	 * Animate the views that will display the result
	 */
	private void showResultViews()
	{
		fadeInDefault(resultBottomTitle);
		fadeInDefault(resultPager);
		fadeInDefault(arrowsContainer);
		fmnButtonContainer.setVisibility(View.GONE);
		fadeInDefault(resultBtnContainer);
		if (!typeChooser.getChoosedExtendsButton())
		{
			fadeInDefault(resultIndicator);
		}
		fadeInDefault(carrierContainer);
	}

	private void animateDataContainer()
	{
		Pair<Integer, Integer> centerOffset = computeCenterOffset();
		animateViewTo(dataContainer, centerOffset.first.intValue(), centerOffset.second.intValue(), 1000);
	}

	private void animatePingColor()
	{
		// animate the ping text color
		Integer previousColor = loadColor(R.color.v3_speedtest_ping_value_color);
		Integer newColor = loadColor(R.color.v3_speedtest_ping_value_color);
		onePixelDp = loadDimension(R.dimen.one_dp);
		animateTextColor(pingValue, previousColor.intValue(), newColor.intValue());
	}
	
	/**
	 * Animate a change in color for a TextView
	 */
	private void animateTextColor(final View view, int fromColor, int toColor)
	{
		ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
				new Object[] { Integer.valueOf(fromColor), Integer.valueOf(toColor) });
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				Integer color = (Integer) animation.getAnimatedValue();
				((TextView) view).setTextColor(color.intValue());
			}
		});
		valueAnimator.start();
	}

	private void animateProgress(final V3SpeedTestProgressBar progressBar, int duration)
	{
		// Animates the elapsed time from 0 to duration ms over duration ms and feeds each value to
		// the bar, so the bar fills in real time. Only the last animator is kept for
		// cancelProgressAnimation.
		progressAnimator = ValueAnimator.ofInt(0, duration);
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				Integer elapsed = (Integer) animation.getAnimatedValue();
				progressBar.updateProgress(loadColor(R.color.v3_speedtest_ping_value_color),
						elapsed.intValue(), true);
			}
		});
		progressAnimator.setDuration(duration);
		progressAnimator.start();		
	}

	private void cancelProgressAnimation()
	{
		if (progressAnimator != null)
		{
			progressAnimator.cancel();
		}
	}
	
	private void updateMetricView(TextView valueView, double value, boolean isUpload, V3SpeedTestProgressBar progress)
	{
		// Shows the live value with two decimals, coloured by the cutoffs. A NaN value shows 0.00
		// in the ping colour. The bar advances by the time elapsed since the step started.
		int color = loadColor(R.color.v3_speedtest_ping_value_color);

		if (Double.isNaN(value))
		{
			valueView.setText(String.format("0.00", value));
		}
		else
		{
			valueView.setText(String.format("%.2f", value));
			color = colorForSpeed(value, isUpload);				
		}
		valueView.setTextColor(color);
		progress.updateProgress(color, elapsedSinceStep(), false);		
	}
	
	private void loadThresholds(final boolean isUpload)
	{
		// Reads the current network codes. A missing snapshot or code clears the cutoffs for that
		// direction. Nothing happens before onResume has acquired coverageHelper.
		if (coverageHelper != null)
		{
			NetworkSnapshot snapshot = coverageHelper.buildSnapshot("V3STF");
			if (snapshot == null || snapshot.getNetworkType() == null || snapshot.getNetworkSubtype() == null)
			{
				if (isUpload)
				{
					uploadThresholds = null;
				}
				else
				{
					downloadThresholds = null;
				}
				return;
			}
			loadThresholdsFor(isUpload, snapshot.getNetworkType(), snapshot.getNetworkSubtype());
		}
	}

	private void loadThresholdsFor(final boolean isUpload, Integer modemType,
			Integer networkType)
	{
		NetworkType nt = NetworkType.fromTypeCodes(modemType, networkType);
		if (null == nt)
		{
			if (isUpload)
			{
				uploadThresholds = null;
			}
			else
			{
				downloadThresholds = null;
			}
			return;
		}
		// The cutoffs string is read from the preference "cutoffs_" plus the NetworkType name,
		// falls back to the configuration default for that type, and is parsed by Cutoffs.parse.
		String cutoffs = app.getSharedPrefs().getString("cutoffs_" + nt, app.getConfigurationDefaults().getCutoffDefault(nt));
		if (isUpload)
		{
			uploadThresholds = Cutoffs.parse(cutoffs);
		}
		else
		{
			downloadThresholds = Cutoffs.parse(cutoffs);
		}
	}

	/**
	 * Three bands with strict less-than tests. With downloadRed 2 and downloadOrange 5, a speed of
	 * 1.5 is red, 3 is orange and 5 is green. Missing cutoffs give dark gray.
	 */
	private int colorForSpeed(double mbs, boolean isUpload)
	{
		int color = 0;

		Cutoffs t = isUpload ? uploadThresholds : downloadThresholds;
		if (t == null)
		{
			return loadColor(R.color.v3_speedtest_gray_dark_color);
		}

		if (!isUpload)
		{
			if (mbs < t.downloadRed)
				color = loadColor(R.color.v3_speedtest_red_speed);
			else if (mbs < t.downloadOrange)
				color = loadColor(R.color.v3_speedtest_orange_speed);
			else
				color = loadColor(R.color.v3_speedtest_green_speed);
		}
		else
		{
			if (mbs < t.uploadRed)
				color = loadColor(R.color.v3_speedtest_red_speed);
			else if (mbs < t.uploadOrange)
				color = loadColor(R.color.v3_speedtest_orange_speed);
			else
				color = loadColor(R.color.v3_speedtest_green_speed);
		}
		return color;
	}

	private void updatePingText(String ping)
	{
		pingValue.setText(ping);
		pingProgress.updateProgress(
				loadColor(R.color.v3_speedtest_ping_value_color),
				elapsedSinceStep(), true);
	}

	private int elapsedSinceStep()
	{
		// Milliseconds since stepStartTime, cast to int for the progress bars.
		return (int) (System.currentTimeMillis() - stepStartTime);
	}

	/**
	 * Returns carrier, network label, and the mccMnc and homeMccMnc codes; the codes are empty for
	 * no snapshot, no coverage or Wi-Fi. For cellular, an empty service name falls back to the GSM
	 * network name. A known NetworkType also overwrites connectionType as a side effect. Type 6 is
	 * labelled Wimax.
	 */
	private String[] readNetworkInfo()
	{
		NetworkSnapshot snapshot = coverageHelper.buildSnapshot("V3STF");
		String carrier = "";
		String network = "";
		String ltec = "";
		String geoip = "";

		if (snapshot != null)
		{
			if (snapshot.getNetworkType() == null)
			{
				carrier = snapshot.gsmNetworkName;
				network = "NO COVERAGE";
			}
			else if (snapshot.getNetworkType().intValue() == 1)
			{
				carrier = snapshot.getWifiSsid();
				network = "WiFi";
			}
			else
			{
				carrier = snapshot.serviceName;
				if (carrier == null || "".equals(carrier))
				{
					carrier = snapshot.gsmNetworkName;
				}
				ltec = snapshot.mccMnc;
				geoip = snapshot.homeMccMnc;
				NetworkType	networkType = NetworkType.fromTypeCodes(snapshot.getNetworkType(), snapshot.getNetworkSubtype());
				if (null != networkType)
					carrier = connectionType = CommonCONST.appendRoamingLabel(networkType.name(), carrier, ltec, geoip);
				network = snapshot.getNetworkType().intValue() == 6 ? "Wimax" : snapshot.getNetworkSubtypeName();
			}
		}
		return new String[] { carrier, network, ltec, geoip };
	}

	/**
	 * Body of the Handler loop on the main thread. It reschedules itself first unless stopped, so
	 * an exception later in the tick does not end the loop. The catch discards any error.
	 */
	protected boolean onTick(final int opcode)
	{
		if (opcode != 1)
			return true; // only message 1 is handled
		try
		{
			if (!stopped2)
				handler.sendEmptyMessageDelayed(1, handlerDelayMs);
			synchronized (bottomElements)
			{
				// Moves to the next queued line only if more than 3000 ms have passed and at least
				// one line has not been shown yet.
				if (System.currentTimeMillis() - lastTimestamp > 3000 && bottomElements.size() > 0 && lastIndex != bottomElements.size() - 1)
				{
					lastIndex++;
					lastTimestamp = System.currentTimeMillis();
					animateBottomElement(bottomElements.get(lastIndex));
				}
			}
			long r = trafficStats.getUidRxBytes();
			long s = trafficStats.getUidTxBytes();
			
			if (testRunning)
			{
				String[] text = readNetworkInfo();
				connectionType = text[0];
				networkDetail1 = text[1];
				networkDetail2 = text[2];
				networkDetail3 = text[3];

				carrierText.setText(connectionType.toUpperCase().concat(" | ").concat(networkDetail1).toUpperCase());
				runningCarrierText.setText(connectionType.toUpperCase().concat(" - ").concat(networkDetail1).toUpperCase());

				// Traffic since the start of the test. Below 1 MiB it is shown in whole KB by
				// integer division, so 512,000 bytes gives 500. From 1 MiB up it is shown in MB
				// with two decimals, so 3,145,728 bytes gives 3.00.
				trafficUsed = (r + s) - trafficStart;
				if (trafficUsed < 1024 * 1024)
				{
					usedTrafficCount.setText(trafficFormat.format(trafficUsed / 1024));
					usedTrafficUnits.setText(loadString(R.string.activity_speedtest_kb));
				}
				else
				{
					usedTrafficCount.setText(String.format("%.2f", trafficUsed / (float) (1024 * 1024)));
					usedTrafficUnits.setText(loadString(R.string.activity_speedtest_mb));
				}
			}

			// UPDATE TEXT AND PROGRESS VALUES
			if (app.isSpeedRunning())
			{
				ThroughputResult current = app.currentMeasurement;
				ThroughputTest test = app.getTest(
						typeChooser.getChoosedExtendsButton(), app.getCurrentTestIndex());
				if (test != null && current != null)
				{
					String key = test.getUrl();
					if ("ping".equals(key))
					{
						// A durationMs of -1 or a NaN average shows an empty ping while the step
						// runs.
						boolean valid = current.durationMs != -1 && !Double.isNaN(current.computeAverage());
						String pingText = "";
						if (valid)
							pingText = String.format("%.0f", current.computeAverage());
						updatePingText(pingText);
					}
					else if ("http_download".equals(key))
					{
						updateMetricView(downloadValue, current.computeThroughput(), false, downloadProgress);
					}
					else if ("http_upload".equals(key))
					{
						updateMetricView(uploadValue, current.computeThroughput(), true, uploadProgress);
					}
					else if ("web_reliability".equals(key))
					{
						ThroughputResult r2 = app.currentMeasurement;
						if (r2 != null && r2.startTime != -1L)
						{
							// Uses the same position rule as testResultReceiver: durationMs − 2
							// selects the site row. The errors value is shown as that row's
							// percentage, and a value of 100 finishes the bar once, guarded by its
							// stopped flag.
							int index = (int) (r2.durationMs) - 2;
							String percentage = String.format(Locale.US,
									"%d", r2.errors);
							int color = loadColor(R.color.v3_speedtest_ping_value_color);
							switch (index)
							{
								case 0:
									extendsFirstValue.setText(percentage);
									if (r2.errors == 100 && !extendsFirstProgress.stopped)
									{
										extendsFirstProgress.finishWithPing(color, true);
									}
									break;
								case 1:
									extendsSecondValue.setText(percentage);
									if (r2.errors == 100 && !extendsSecondProgress.stopped)
									{
										extendsSecondProgress.finishWithPing(color, true);
									}
									break;
								case 2:
									extendsThirdValue.setText(percentage);
									if (r2.errors == 100 && !extendsThirdProgress.stopped)
									{
										extendsThirdProgress.finishWithPing(color, true);
									}
									break;
								default:
									break;
							}
						}
					}
				}
				// Only throughput measurements move the needle, which is set to computeThroughput
				// × 1000. A ping step pins it at full scale. Other modes show full scale without
				// the arrow.
				if (test != null && current != null && current.mode == ThroughputResult.Metric.THROUGHPUT)
				{
					float speed = (float) current.computeThroughput() * 1000.0f;
					if ("ping".equals(test.getUrl()))
						speed = tachometer.getMaxSpeed();
					tachometer.setSpeed(speed);
				}
				else
				{
					tachometer.setSpeed(tachometer.getMaxSpeed());
					tachometer.setArrowVisible(false);
				}
			}
		} catch (Throwable t) {}
		return true;
	}

	/**
	 * Handler for the tick loop on the thread that creates the fragment. onStart posts its first
	 * message.
	 */
	private final Handler						handler	= new Handler(new Handler.Callback()
												{
													@Override
													public boolean handleMessage(final Message msg)
													{
														return onTick(msg.what);
													}
												});

	@Override
	public void onResume()
	{
		super.onResume();

		// Acquired here and released in onPause. readNetworkInfo, startTest and loadThresholds all
		// use it.
		coverageHelper = NetworkTracker.acquire(app, "V3ST.onResume", null);

		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				View parentView = getView();
				View fmnButtonsView = extendsContainer;
				if (fmnButtonsView == null || parentView == null
						|| fmnButtonsView.getHeight() <= 0 && parentView.getHeight() <= 0)
					return;

				Resources resources = getResources();
				int fmnButtonHeight = resources.getDimensionPixelSize(R.dimen.v3_fmn2014_speedtest_btn_container_height);
				int marginBottom = resources.getDimensionPixelSize(R.dimen.v3_fmn2014_speedtest_btn_container_margin_bottom);
				// If the bottom of extendsContainer would overlap the bottom button area, the
				// container is hidden and tachoAligned is set. startTest then fades it back in for
				// extended runs. The listener removes itself after its first pass with a size.
				boolean restoring = fmnButtonsView.getTop() + fmnButtonsView.getHeight() > parentView.getHeight() - fmnButtonHeight - marginBottom;
				if (restoring)
				{
					fmnButtonsView.setVisibility(View.INVISIBLE);
					tachoAligned = true;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					V3SpeedTestFragment.this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					V3SpeedTestFragment.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		requestRunner.finishAll();

		Bundle args = getArguments();
		// Starts a test at most once per fragment instance when the arguments ask for it.
		if (args != null && args.containsKey("EXTRA_SPEEDTEST_START") && !startedFromExtra)
		{
			startTest();
			startedFromExtra = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Created before super.onCreate and only when absent, so repeated onCreate calls on the
		// same instance keep one runner.
		if (null == requestRunner)
			requestRunner = new RequestRunner();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cancels outstanding geocode and photo requests and releases the network tracker acquired
		// in onResume.
		requestRunner.cancelAll();
		if (null != coverageHelper)
			coverageHelper.release("V3STF.onPause", null);
	}

	/**
	 * Expected run length: the sample counts of every test except the last, plus the last test's
	 * duration in ms. For example, 5000 and 10000 followed by a last test of 8000 ms give 23,000
	 * ms, shown as 23 in the start line. An empty or missing list gives 0.
	 */
	private long totalExpectedDuration()
	{
		long ms = 0;

		if (null != app.getTests(typeChooser.getChoosedExtendsButton()) &&
				!app.getTests(typeChooser.getChoosedExtendsButton()).isEmpty())
		{
			for (int index = 0; index < app.getTests(typeChooser.getChoosedExtendsButton()).size() - 1; index++)
				ms += (long) ((ThroughputTest) app.getTests(typeChooser.getChoosedExtendsButton())
						.get(index)).getSampleCount();
			ms += ((ThroughputTest) app.getTests(
					typeChooser.getChoosedExtendsButton())
					.get(app.getTests(typeChooser.getChoosedExtendsButton()).size() - 1))
					.getDurationMs();
		}
		return ms;
	}

	/**
	 * Appends under the list's lock, because receivers and request callbacks add lines while
	 * onTick reads them.
	 */
	public void addBottomElement(BottomElement element)
	{
		synchronized (bottomElements)
		{
			bottomElements.add(element);
		}
	}

	/**
	 * Handles the reverse geocode result for the coordinates given to reverseGeocode.
	 */
	private class GeocodeCallback extends SuccessNotifier
	{
		private Double	longitude;
		private Double	latitude;

		public GeocodeCallback(Double longitude, Double latitude)
		{
			this.longitude = longitude;
			this.latitude = latitude;
		}

		@Override
		public void finish(Bundle data)
		{
			super.finish(data);
			// The first result becomes the address and gets the request coordinates. Locality
			// falls back to sublocality in currentResult. With no result, a not-found line is
			// queued and the address is cleared. In both cases fetchVenues is tried, and it
			// searches only when an address is present.
			geocodeResults = (ArrayList<Address>) data.getSerializable("RESULT");
			if (geocodeResults != null && geocodeResults.size() > 0)
			{
				geocodedAddress = geocodeResults.get(0);
				
				String text = "";
				if (geocodedAddress != null)
				{
					geocodedAddress.setLatitude(latitude);
					geocodedAddress.setLongitude(longitude);

					text = loadFormattedString(R.string.v3_speed_test_bottom_title, new Object[] { geocodedAddress.getLocality(),
							geocodedAddress.getCountryName() });
				}

				addBottomElement(new BottomElement(R.drawable.v3_speed_test_bottom_text_icon_info,
						loadFormattedString(R.string.v3_speed_test_bottomelement_location_ok, new Object[] { text })));

				if (currentResult != null)
				{
					currentResult.addressLocality = geocodedAddress.getLocality();
					if (currentResult.addressLocality == null)
						currentResult.addressLocality = geocodedAddress.getSubLocality();
					currentResult.addressCountry = geocodedAddress.getCountryName();
					currentResult.addressPostalCode = geocodedAddress.getPostalCode();
				}
			}
			else
			{
				addBottomElement(new BottomElement(R.drawable.v3_4sq,
						loadString(R.string.v3_speed_test_bottomelement_location_notok)));
				geocodedAddress = null;
			}
			fetchVenues();
		}

		@Override
		public void onComplete(Bundle result)
		{
			super.onComplete(result);
			// On completion, the stored geocode results and address are set to null.
			geocodeResults = null;
			geocodedAddress = null;
		}
	}

	private class VenuesSearchTask extends AsyncTask<Void, Void, CompactVenue[]>
	{
		@Override
		protected CompactVenue[] doInBackground(Void... voids)
		{
			// Searches near "lat,lon" built with String.format("%s,%s"), for example "48.85,2.35",
			// or 0,0 without an address. It returns null on an API exception or an empty result,
			// which leaves venues null so fetchVenues can search again.
			double lat = geocodedAddress == null ? 0 : geocodedAddress.getLatitude();
			double lon = geocodedAddress == null ? 0 : geocodedAddress.getLongitude();
			String locale = String.format("%s,%s", lat, lon);
			Result<VenuesSearchResult> result;
			try
			{
				result = app.getFoursquareApi().venuesSearch(locale, null, null, null, null, null, null, null, null, null, null, null,
						null);
				if (result.getResult() != null)
				{
					return result.getResult().getVenues();
				}
			}
			catch (FoursquareApiException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(CompactVenue[] result)
		{
			// Runs on the UI thread and stores the venues that the venue picker receives.
			venues = result;
			super.onPostExecute(result);
		}
	}
}
