/*
 * Abstract home screen that pairs a map, drawn by subclasses through the abstract hooks at the
 * end, with a swipeable pager of result pages, a legend panel and an alert overlay for
 * connectivity or map-availability problems. onStart restores the checkbox states, registers the
 * receivers and calls requestReload, which sets the loading flag and hands off to loadMap. When
 * LoadCallback.finish receives a RESULT list, it copies the list into mapCache.pages and starts
 * loadDataInBackground. That task adds speed or coverage data off the main thread, then rebuilds
 * mapCache.items (the pager's list) with wrap-around copies for endless swiping. Location flows
 * the other way: a saved or last-known position is restored when updates start, LocationUtil feeds
 * onLocationUpdate, and onStop persists the position.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.brilevex.BaseAsyncTask;
import com.brilevex.NetworkType;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.LocationUtil;
import com.brilevex.util.ResultClassifier;
import com.brilevex.util.ui.FontManager;
import com.viewpagerindicator.CirclePageIndicatorForMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import telsavan.adapters.NewsListAdapter;
import telsavan.adapters.NewsPagerAdapter;
import telsavan.common.BoundingBox;
import telsavan.common.Cutoffs;
import telsavan.common.TestType;
import telsavan.log.AppLogger;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;
import telsavan.model2.ConsolidatedSpeedTestResult;
import telsavan.news.CoverageHistogramNews;
import telsavan.news.News;
import telsavan.news.NewsFeed;
import telsavan.news.SpeedHistogramNews;
import telsavan.news.SpeedtestNews;
import telsavan.res.R;
import telsavan.storage.AppPrefs;
import telsavan.task.SuccessNotifier;
import telsavan.task.TaskRunner;

/**
 * Subclasses supply the map itself; this class owns the pager, the legend, the alert overlay, the
 * reload flow and the location bookkeeping shared by all variants.
 */
public abstract class V3HomeFragment extends V3BaseSherlockFragment {

    protected View rootView;
    /**
     * Created in onCreateView; onDetach removes reloadRunnable from it, so a queued reload cannot
     * run after the fragment leaves its activity.
     */
    protected Handler handler;
    /**
     * Wall-clock milliseconds when reloadRunnable last started a reload; 0 until then.
     */
    protected long lastReloadTime = 0;
    /**
     * Fetched in onStart; refreshFailureState treats a null manager the same as one with no
     * network or SIM operator.
     */
    protected TelephonyManager telephonyManager;
    protected LocationManager locationManager;
    /**
     * Pager position last selected by the user; applyNews and showSpeedTestPages reset it to 0
     * when it falls outside mapCache.items.
     */
    protected int selectedIndex = 0;
    /**
     * Created only when still null, so the cached pages outlive a destroyed and recreated view of
     * the same fragment instance.
     */
    protected MapCache mapCache;
    /**
     * True from onSaveInstanceState until the next onResume; while it is set, reloadRunnable does
     * nothing, so no UI change is attempted after state has been saved.
     */
    protected boolean stateSaved = false;
    /**
     * Whether the pager, the indicator or the bottom caption is showing; setPagerVisibility
     * compares its old and new value to decide when to toggle the failure view.
     */
    protected boolean contentVisible;

    /**
     * Starts a reload only while the speed-test checkbox is checked and state has not been saved.
     */
    protected Runnable reloadRunnable = new Runnable() {
        public void run() {
            if (!isSpeedTestEnabled()) {
                return;
            }
            if (!stateSaved) {
                requestReload(false, "Runnable");
                lastReloadTime = System.currentTimeMillis();
                // Set here as well because requestReload skips its own caption update when a load
                // is already running.
                setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_reloading, FontManager.fontSetBFourth);
            }
        }
    };

    /**
     * Guard so only one loadMap runs at a time: requestReload sets it, and both LoadCallback
     * outcomes clear it. If it stays true, every later requestReload is dropped.
     */
    protected AtomicBoolean loading = new AtomicBoolean();
    /**
     * Created in each onAttach and closed in onDetach; it supplies the current carrier, the
     * carrier lookup and the map and country availability flags.
     */
    protected ApiRequest overlayManager;

    /**
     * Task runner for this fragment: onPause cancels its tasks and onResume calls finishAll. pages
     * holds the raw load result; items is the pager's backing list.
     */
    protected class MapCache extends TaskRunner {
        /**
         * Cleared while a swipe changes the radio button in code, so the radio listener does not
         * scroll the pager; set again after the listener runs or a page list is built.
         */
        boolean ready = true;
        /**
         * Filled by LoadCallback and merged with speed or coverage data by the background task;
         * writers lock this list.
         */
        ArrayList<News> pages = new ArrayList<News>();
        /**
         * The same list instance is handed to NewsPagerAdapter in setupPager, so it must be
         * changed in place (clear, add) and never reassigned.
         */
        List<News> items = new ArrayList<News>();
    }

    /**
     * Orders pages by ResultClassifier detail code, ascending. Equal codes compare as 0, and
     * Collections.sort is stable, so pages with the same code keep their load order.
     */
    private Comparator<News> pageComparator = new Comparator<News>() {
        public int compare(News a, News b) {
            return compareNews(a, b);
        }
        public int compareNews(News a, News b) {
            int ca = ResultClassifier.getResultDetailCode(a);
            int cb = ResultClassifier.getResultDetailCode(b);
            // Explicit three-way comparison instead of ca - cb, which could overflow for codes of
            // opposite sign far apart.
            return ca == cb ? 0 : (ca < cb) ? -1 : 1;
        }
    };

    protected class LoadCallback extends SuccessNotifier {
        /**
         * Success path: clears the loading flag and restores the caption font; resource id 0
         * leaves the caption text and the pager visibility as they are, while the zoom button is
         * hidden.
         */
        public void finish(Bundle b) {
            super.finish(b);
            loading.set(false);
            setBottomCaption(0, FontManager.fontSetBSecond);
            // Unchecked cast of the serialized result; a null list means nothing is cached and no
            // background refresh starts.
            ArrayList<News> pages = (ArrayList<News>) b.getSerializable("RESULT");
            if (pages != null) {
                // Locked because applyNews iterates the same list while holding this lock.
                synchronized (mapCache.pages) {
                    mapCache.pages.clear();
                    mapCache.pages.addAll(pages);
                }
                loadDataInBackground();
            }
        }

        @Override
        public void onComplete(Bundle b) {
            super.onComplete(b);
            loading.set(false);
            setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_error, null);
        }
    }

    /**
     * Subclasses may override. Returning false skips the caption setup in onCreateView and lets
     * applyNews show pages whether or not the speed-test box is checked.
     */
    public boolean isCaptionEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mapCache == null) {
            mapCache = new MapCache();
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // One ApiRequest per attach, released in onDetach.
        overlayManager = new ApiRequest(viewerApp);

        // Routes location changes from LocationUtil into onLocationUpdate; the activity's support
        // fragment manager is passed through to it.
        locationUtil  = new LocationUtil(activity, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                V3HomeFragment.this.onLocationUpdate(location);
            }
        }, getActivity().getSupportFragmentManager());

    }


    @Override
    public void onPause() {
        if (mapCache != null) {
            // Cancels running cache tasks so none deliver results while the fragment is paused.
            mapCache.cancelAll();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set in onSaveInstanceState, so reloadRunnable can reload again.
        stateSaved = false;
        mapCache.finishAll();
    }

    private boolean isBlank(String s) {
        return s == null || "".equals(s);
    }

    /**
     * Chooses the alert state from connectivity, map availability, country knowledge,
     * emergency-only service and the operator identifiers. The branch order is the priority order.
     * Every combination reaches one branch, and only the first branch (map available and
     * connected) hides the alert and returns true.
     */
    private boolean refreshFailureState() {
        ConnectivityManager conman = (ConnectivityManager) viewerApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is called twice; connected means an active network whose state is
        // CONNECTED.
        boolean connected = conman != null && conman.getActiveNetworkInfo() != null && conman.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED;
        boolean mapAvailable = overlayManager.isMapAvailable();
        boolean countryKnown = overlayManager.isCountryKnown();
        // Emergency-only service is checked before the identifier test, so in that state the
        // emergency text is shown even when no operator is reported.
        boolean emergency = viewerApp.getServiceState() != null && viewerApp.getServiceState().getState() == ServiceState.STATE_EMERGENCY_ONLY;
        boolean handled = false;

        if (mapAvailable && connected) {
            setAlertHidden(true);
            alertClickListener = null;
            handled = true;
        } else if (!mapAvailable && emergency){
            alertText.setText(R.string.v3_home_map_failure_emergency_mode);
            setAlertHidden(false);
            alertTextContainer.setVisibility(View.VISIBLE);
            alertImage.setBackgroundResource(R.drawable.v3_map_alert_country);
            alertButton.setText(R.string.v3_home_map_failure_country_missing_button);
            alertClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((V3HomeActivity) getActivity()).openRightMenuWithTitle("NULL_COUNTRY");
                    }
                }
            };
            alertButton.setOnClickListener(alertClickListener);
        } else if (!mapAvailable && (telephonyManager == null || isBlank(telephonyManager.getNetworkOperator()) && isBlank(telephonyManager.getSimOperator()))) {
            alertText.setText(R.string.v3_home_map_failure_no_identifiers);
            setAlertHidden(false);
            alertTextContainer.setVisibility(View.VISIBLE);
            alertImage.setBackgroundResource(R.drawable.v3_map_alert_country);
            alertButton.setText(R.string.v3_home_map_failure_country_missing_button);
            alertClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((V3HomeActivity) getActivity()).openRightMenuWithTitle("NULL_COUNTRY");
                    }
                }
            };
            alertButton.setOnClickListener(alertClickListener);
        } else if (!mapAvailable && !countryKnown) {
            alertText.setText(R.string.v3_home_map_failure_country_missing);
            setAlertHidden(false);
            alertTextContainer.setVisibility(View.VISIBLE);
            alertImage.setBackgroundResource(R.drawable.v3_map_alert_country);
            alertButton.setText(R.string.v3_home_map_failure_country_missing_button);
            alertClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((V3HomeActivity) getActivity()).openRightMenuWithTitle("NULL_COUNTRY");
                    }
                }
            };
            alertButton.setOnClickListener(alertClickListener);
        } else if (!mapAvailable && countryKnown) {
            alertText.setText(viewerApp.getString(R.string.v3_home_map_failure_map_missing, ApiRequest.getCountryName(telephonyManager.getNetworkCountryIso())));
            setAlertHidden(false);
            alertTextContainer.setVisibility(View.VISIBLE);
            alertImage.setBackgroundResource(R.drawable.v3_map_alert_carrier);
            alertButton.setText(R.string.v3_home_map_failure_map_missing_button);
            alertClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((V3HomeActivity) getActivity()).openRightMenuWithTitle(telephonyManager.getNetworkCountryIso());
                    }
                }
            };
            alertButton.setOnClickListener(alertClickListener);
        } else if (!connected) {
            alertText.setText(R.string.v3_home_map_failure_connectivity);
            alertImage.setBackgroundResource(R.drawable.v3_map_alert_connectivity);
            setAlertHidden(false);
            alertClickListener = null;
        }
        return handled;
    }

    /**
     * The text container is toggled opposite to the others, so branches that need the text and
     * button must show it again after calling this with false.
     */
    protected void setAlertHidden(boolean hidden) {
        if (hidden) {
            alertImage.setVisibility(View.GONE);
            alertContainer.setVisibility(View.GONE);
            alertBackground.setVisibility(View.GONE);
            alertTextContainer.setVisibility(View.VISIBLE);
        } else {
            alertImage.setVisibility(View.VISIBLE);
            alertContainer.setVisibility(View.VISIBLE);
            alertBackground.setVisibility(View.VISIBLE);
            alertTextContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        // Teardown order: stop cache tasks, drop any queued reload, then close the ApiRequest that
        // those tasks and callbacks would otherwise still use.
        if (mapCache != null) {
            mapCache.cancelAll();
        }
        if (handler != null) {
            handler.removeCallbacks(reloadRunnable);
        }
        if (overlayManager != null) {
            overlayManager.close();
        }
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before any other step here, because each later call reads the bound
        // fields.
        rootView = inflater.inflate(R.layout.v3_fragment_home, container, false);
        bindViews(rootView);
        handler = new Handler();
        // The map hook runs before the pager and listeners exist, so an implementation must not
        // rely on them.
        onMapReady();
        onViewBound(rootView);
        // setupPager needs mapCache from onCreate, and setupListeners must follow it because it
        // attaches to newsPager.
        setupPager();
        setupListeners();
        applyTypefaces(rootView);
        if (isCaptionEnabled()) {
            mapButtonContainer.setVisibility(View.VISIBLE);
            captionButtonContainer.setVisibility(View.VISIBLE);
            // Initially only the bottom caption is shown; the pager appears once pages are loaded.
            setPagerVisibility(false, false, true);
            collapseCaption();
        }
        setHasOptionsMenu(true);
        ((V3HomeActivity) getActivity()).onFragmentSelected(this, R.id.v3_leftmenu_id_maps);
        return rootView;
    }

    /**
     * Styling for the views bound in bindViews, plus several legend titles looked up directly by
     * id from the same layout.
     */
    protected void applyTypefaces(View rootView) {
        captionText.setTypeface(FontManager.fontSetBSecond);
        coverageTitle.setTypeface(FontManager.fontSetBSecond);
        coverageInfoTitle.setTypeface(FontManager.fontSetBSecond);
        alertText.setTypeface(FontManager.fontSetBSecond);
        alertButton.setTypeface(FontManager.fontSetBThird);
        topCaptionTitle.setTypeface(FontManager.fontSetBThird);
        topCaptionText.setTypeface(FontManager.fontSetBFourth);
        ((TextView) rootView.findViewById(R.id.home_fragment_caption_speedtest_green_title)).setTypeface(FontManager.fontSetBThird);
        ((TextView) rootView.findViewById(R.id.home_fragment_caption_speedtest_orange_title)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_caption_speedtest_red_title)).setTypeface(FontManager.fontSetBSecond);
        speedTestTitle.setTypeface(FontManager.fontSetBSecond);
        zoomInButton.setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_info_title_4_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_info_title_3_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_info_title_2_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_info_title_bar)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_info_title_no_bar)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title_4_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title_3_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title_2_bars)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title_bar)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) rootView.findViewById(R.id.home_fragment_coverage_2g_info_title_no_bar)).setTypeface(FontManager.fontSetBSecond);
        bottomCaptionText.setTypeface(FontManager.fontSetBSecond);
        closeButton.setTypeface(FontManager.fontSetBSecond);

    }

    /**
     * Empty hook run after onMapReady and before the pager is set up.
     */
    protected void onViewBound(View rootView) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stops reloadRunnable from starting reloads until onResume.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Same as the three-argument form with the zoom-in button hidden.
     */
    protected void setBottomCaption(int captionResId, Typeface captionTypeface) {
        setBottomCaption(captionResId, captionTypeface, false);
    }

    /**
     * A resource id of 0 keeps the current text and the pager visibility. A non-zero id sets the
     * text, hides the pager and indicator, and shows the bottom caption only if the speed-test box
     * is checked. A null typeface keeps the current one.
     */
    protected void setBottomCaption(int captionResId, Typeface captionTypeface, boolean allowZoomIn) {
        zoomInButton.setVisibility(allowZoomIn ? View.VISIBLE : View.GONE);
        if (captionResId != 0) {
            bottomCaptionText.setText(captionResId);
            setPagerVisibility(false, false, isSpeedTestEnabled());
        }
        if (captionTypeface != null) {
            bottomCaptionText.setTypeface(captionTypeface);
        }
    }

    /**
     * Dropped, not queued, while a load is in flight. bottomCaptionText is null until bindViews
     * runs, so an early call starts loading without touching the caption.
     */
    public void requestReload(boolean overlayChanged, String reason) {
        if (!loading.get()) {
            if (bottomCaptionText != null) {
                setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_reloading, FontManager.fontSetBFourth);
            }
            loading.set(true);
            loadMap();
        }
    }

    /**
     * Refreshes the speed or coverage data for the cached pages without calling loadMap.
     */
    private void reloadData() {
        setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_reloading, FontManager.fontSetBFourth);
        loadDataInBackground();
    }

    /**
     * Passed to the pager adapter; the adapter's action is forwarded to the subclass's onRetry.
     */
    private class RetryCallback implements NewsListAdapter.OnActionListener {
        public void onAction() { onRetry(); }
    }

    /**
     * The viewport, zoom and carrier are captured on the UI thread in onPreExecute. The network
     * work runs in doInBackground, and the page list is rebuilt on the UI thread afterwards.
     */
    private void loadDataInBackground() {
        AsyncTask<Void, Void, Void> task = new BaseAsyncTask<Void, Void, Void>() {
            float zoom;
            BoundingBox bbox;
            Carrier carrier;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                bbox = getViewport();
                zoom = getZoom();
                carrier = overlayManager.getCurrentCarrier();
            }

            @Override
            protected Void doInBackground(Void... params) {
                super.doInBackground(params);
                // Speed carriers get two passes over the same viewport: 23328000000 ms is 270
                // days, stored as PAST_NINE_MONTHS, and 604800000 ms is 7 days, stored as
                // PAST_WEEK.
                if (carrier.coverage != TestType.COVERAGE) {
                    ConsolidatedSpeedTestResult result = NewsFeed.loadSpeedResult(viewerApp, zoom, bbox, 23328000000L);
                    NewsFeed.applySpeedResult(viewerApp, News.Timespan.PAST_NINE_MONTHS, mapCache.pages, result);

                    result = NewsFeed.loadSpeedResult(viewerApp, zoom, bbox, 604800000L);
                    NewsFeed.applySpeedResult(viewerApp, News.Timespan.PAST_WEEK, mapCache.pages, result);

                } else if (carrier.coverage == TestType.COVERAGE) {
                    // The zoom is truncated for the coverage query; 12.7 becomes 12.
                    MapArea<CoverageCell> result = NewsFeed.loadCoverage(viewerApp, bbox, (int) zoom, carrier.key);
                    NewsFeed.applyCoverageResponse(mapCache.pages, result);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread; all view updates for the new data happen in applyNews.
                applyNews(result);
            }

            protected void applyNews(Void result) {
                super.onPostExecute(result);
                // Lock order is pages, then items. LoadCallback takes only pages and
                // showSpeedTestPages only items, so this order must hold wherever both are taken.
                synchronized(mapCache.pages) {
                    synchronized(mapCache.items) {
                        // construct pages
                        mapCache.items.clear();
                        List<News> newsList = new ArrayList<News>();
                        // Only speed-test, speed-histogram and coverage-histogram pages reach the
                        // pager; any other News type is dropped here.
                        for (News n : mapCache.pages) {
                            if (n instanceof SpeedtestNews) {
                                SpeedtestNews stn = (SpeedtestNews) n;
                                newsList.add(n);
                            } else if (n instanceof SpeedHistogramNews) {
                                SpeedHistogramNews shn = (SpeedHistogramNews) n;
                                newsList.add(n);
                            } else if (n instanceof CoverageHistogramNews) {
                                newsList.add(n);
                            }
                        }
                        mapCache.items.addAll(newsList);
                        Collections.sort(mapCache.items, pageComparator);
                        // Wraps the list for endless swiping: sorted [A,B,C] becomes [C,A,B,C] and
                        // then [C,A,B,C,A]. Real pages sit at indices 1 to n and the copies at 0
                        // and n+1. A single page [A] becomes [A,A,A].
                        if (mapCache.items.size() > 0) {
                            mapCache.items.add(0, mapCache.items.get(mapCache.items.size() - 1));
                            mapCache.items.add(mapCache.items.size(), mapCache.items.get(1));
                        }
                        // The list was changed in place, so the adapter and indicator must be told
                        // before the pager lays out again.
                        refreshPages();
                        mapCache.ready = true;

                        // Checking a radio button here fires the group listener, which may switch
                        // the carrier and, with ready now true, scroll to that page type.
                        restoreRadioSelection();
                        if (isCaptionEnabled() && isSpeedTestEnabled()) {
                        }
                        if (mapCache.items.size() > 0) {
                            // Index 0 is the leading copy of the last real page.
                            if (selectedIndex >= mapCache.items.size()) {
                                selectedIndex = 0;
                            }
                            // Equivalent to: caption mode off, or speed-test box checked.
                            if (!isCaptionEnabled() || (isCaptionEnabled() && isSpeedTestEnabled())) {
                                onPageSelected(coverageCheckBox.isChecked(), mapCache.items.get(selectedIndex), overlayManager.getCurrentCarrier());
                                setPagerVisibility(true, true, false);
                            }
                        } else {
                            // With no pages, the caption depends on the carrier type and on zoom.
                            // Below zoom 12, a speed carrier gets the zoomed-too-far text plus the
                            // zoom-in button; for example zoom 10 shows the button. A coverage
                            // carrier gets its own zoomed-too-far text without the button.
                            int caption = overlayManager.getCurrentCarrier().coverage == TestType.COVERAGE
                                    ? R.string.v3_home_fragment_map_caption_bottom_coverage_nodata
                                    : R.string.v3_home_fragment_map_caption_bottom_nodata;
                            boolean zoomToFar = false;

                            if (getZoom() < 12 ) {
                                if (overlayManager.getCurrentCarrier().coverage != TestType.COVERAGE) {
                                    caption = R.string.v3_home_fragment_map_caption_bottom_zoomed_too_far;
                                    zoomToFar = true;
                                } else {
                                    zoomToFar = false;
                                    caption = R.string.v3_home_fragment_map_caption_bottom_coverage_zoomed_too_far;
                                }

                            }
                            setBottomCaption(caption, null, zoomToFar);
                            if (!isCaptionEnabled() || (isCaptionEnabled() && isSpeedTestEnabled())) {
                                onPageSelected(coverageCheckBox.isChecked(), null, overlayManager.getCurrentCarrier());
                            }
                        }
                    }
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to let
        // this task run alongside others.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            // executeOnExecutor doesn't exist in API 10
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // caption begin
    private View alertBackground;
    private ImageView alertImage;
    private View alertContainer;
    private TextView alertText;
    private Button alertButton;
    private View alertTextContainer;

    /**
     * Caption, legend and bottom-bar views, all bound in bindViews from v3_fragment_home.
     */
    protected View topCaptionContainer;
    protected TextView topCaptionTitle;
    protected TextView topCaptionText;
    protected LinearLayout captionButtonContainer;
    protected LinearLayout captionContentContainer;
    protected RelativeLayout info2gContainer;
    protected RelativeLayout infoCoverageContainer;
    protected LinearLayout mapButtonContainer;
    protected ScrollView captionScrollView;
    protected ImageView captionArrow;
    protected TextView captionText;
    protected TextView coverageTitle;
    protected TextView coverageInfoTitle;
    protected TextView bottomCaptionText;
    protected LinearLayout bottomCaptionContainer;
    protected Button zoomInButton;
    protected ImageView bottomDivider;
    protected TextView closeButton;
    protected TextView speedTestTitle;
    protected View speedTestContainer;

    /**
     * Signal-bar legend icons; updateCaptionContent swaps their images per network technology.
     */
    protected ImageView bars4Icon;
    protected ImageView bars3Icon;
    protected ImageView bars2Icon;
    protected ImageView barIcon;

    protected TextView speedGreenTitle;
    protected TextView speedOrangeTitle;
    protected TextView speedRedTitle;

    protected ViewPager newsPager;
    protected PagerAdapter newsAdapter;
    protected CirclePageIndicatorForMap pageIndicator;
    /**
     * Choosing a type here switches the carrier through overlayForRadio and scrolls the pager to a
     * matching page.
     */
    protected RadioGroup newsTypeGroup;
    protected RadioButton coverageRadio;
    protected RadioButton downloadRadio;
    protected RadioButton uploadRadio;

    /**
     * Their states are stored under HOME_FRAG_CONFIG_COV_BUTTON and HOME_FRAG_CONFIG_SPEED_BUTTON
     * and restored in onStart, defaulting to checked.
     */
    protected CheckBox coverageCheckBox;
    protected CheckBox speedTestCheckBox;

    /**
     * Every lookup expects the ids of v3_fragment_home; an id with a different view type makes its
     * cast throw. All of these fields must be bound before any other method touches them.
     */
    protected void bindViews(View root) {
        alertBackground = root.findViewById(R.id.home_fragment_map_view_text_bg);
        alertImage = (ImageView) root.findViewById(R.id.home_fragment_map_view_text_image);
        alertContainer = root.findViewById(R.id.home_fragment_map_view_text_container);
        alertText = (TextView) root.findViewById(R.id.home_fragment_map_view_text);
        alertButton = (Button) root.findViewById(R.id.home_fragment_map_view_text_button);
        alertTextContainer = root.findViewById(R.id.home_fragment_map_view_text_text_container);

        topCaptionContainer = root.findViewById(R.id.home_topcaption_container);
        topCaptionTitle = (TextView) root.findViewById(R.id.home_topcaption_title);
        topCaptionText = (TextView) root.findViewById(R.id.home_topcaption_text);
        captionButtonContainer = (LinearLayout) root.findViewById(R.id.home_fragment_caption_btn_container);
        captionContentContainer = (LinearLayout) root.findViewById(R.id.home_fragment_caption_content_container);
        infoCoverageContainer = (RelativeLayout) root.findViewById(R.id.home_fragment_coverage_coverage_info_container);
        info2gContainer = (RelativeLayout) root.findViewById(R.id.home_fragment_coverage_2g_info_container);
        captionArrow = (ImageView) root.findViewById(R.id.home_fragment_caption_arrow);
        captionText = (TextView) root.findViewById(R.id.home_fragment_caption);
        coverageTitle = (TextView) root.findViewById(R.id.home_fragment_coverage_title);
        coverageInfoTitle = (TextView) root.findViewById(R.id.home_fragment_coverage_info_title);
        speedTestTitle = (TextView) root.findViewById(R.id.home_fragment_speedtest_title);
        speedTestContainer = root.findViewById(R.id.home_fragment_speedtest_speed_container);
        bars4Icon = (ImageView) root.findViewById(R.id.home_fragment_coverage_info_icon_4_bars);
        bars3Icon = (ImageView) root.findViewById(R.id.home_fragment_coverage_info_icon_3_bars);
        bars2Icon = (ImageView) root.findViewById(R.id.home_fragment_coverage_info_icon_2_bars);
        barIcon = (ImageView) root.findViewById(R.id.home_fragment_coverage_info_icon_bar);
        speedGreenTitle = (TextView) root.findViewById(R.id.home_fragment_caption_speedtest_green_title);
        speedOrangeTitle = (TextView) root.findViewById(R.id.home_fragment_caption_speedtest_orange_title);
        speedRedTitle = (TextView) root.findViewById(R.id.home_fragment_caption_speedtest_red_title);
        coverageCheckBox = (CheckBox) root.findViewById(R.id.home_fragment_coverage_chbox);
        speedTestCheckBox = (CheckBox) root.findViewById(R.id.home_fragment_speedtest_chbox);
        mapButtonContainer = (LinearLayout) root.findViewById(R.id.home_fragment_map_btn_container);
        bottomCaptionText = (TextView) root.findViewById(R.id.home_fragment_caption_bottom_text);
        bottomCaptionContainer = (LinearLayout) root.findViewById(R.id.home_fragment_caption_bottom_container);
        zoomInButton = (Button) root.findViewById(R.id.home_fragment_caption_bottom_zoom_in);
        bottomDivider = (ImageView) root.findViewById(R.id.home_fragment_caption_bottom_divider);

        newsPager = (ViewPager) root.findViewById(R.id.home_fragment_news_view_pager);
        pageIndicator = (CirclePageIndicatorForMap) root.findViewById(R.id.home_fragment_news_indicator);
        captionScrollView = (ScrollView) root.findViewById(R.id.home_fragment_coverage_scrollview);
        newsTypeGroup = (RadioGroup) root.findViewById(R.id.home_fragment_news_type_buttons_group);
        coverageRadio = (RadioButton) root.findViewById(R.id.home_fragment_news_type_coverage);
        downloadRadio = (RadioButton) root.findViewById(R.id.home_fragment_news_type_download);
        uploadRadio = (RadioButton) root.findViewById(R.id.home_fragment_news_type_upload);
        closeButton = (TextView) root.findViewById(R.id.close_button);


    }


    private LocationUtil locationUtil;
    /**
     * Re-evaluates the alert overlay on each connectivity change while registered, between onStart
     * and onStop.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFailureState();
        }
    };
    /**
     * Set by refreshFailureState for alerts whose button opens the right menu, and null otherwise.
     */
    private View.OnClickListener alertClickListener;

    @Override
    public void onStart() {
        super.onStart();

        // Fetched before anything that may read it, including the connectivity receiver registered
        // below.
        telephonyManager = (TelephonyManager) viewerApp.getSystemService(Context.TELEPHONY_SERVICE);
        initMap();
        // locationStarted is never cleared, so this path runs once per fragment instance;
        // LocationUtil updates are restarted on every start below.
        if (!locationStarted) {
            startLocationUpdates();
        }
        registerConnectivityReceiver();
        // setChecked fires the checkbox listeners only when the value actually changes, which
        // calls onCoverageToggled and writes the same value back to preferences.
        coverageCheckBox.setChecked(viewerApp.getSharedPrefs().getBoolean("HOME_FRAG_CONFIG_COV_BUTTON", true));
        speedTestCheckBox.setChecked(viewerApp.getSharedPrefs().getBoolean("HOME_FRAG_CONFIG_SPEED_BUTTON", true));
        Carrier carrier = overlayManager.getCurrentCarrier();
        // The overlay is applied when the coverage box is hidden or checked, so a hidden box
        // counts as enabled.
        if (coverageCheckBox.getVisibility() == View.GONE || (coverageCheckBox.getVisibility() == View.VISIBLE && coverageCheckBox.isChecked())) {
            onOverlayChanged(carrier);
        }
        // Registered here and unregistered in onStop, so overlay selections are only handled while
        // the fragment is started.
        LocalBroadcastManager.getInstance(viewerApp)
                .registerReceiver(overlayReceiver, new IntentFilter("com.brilevex.ACTION_OVERLAY_SELECTED"));
        ((V3HomeActivity) getActivity()).supportInvalidateOptionsMenu();
        if (isCaptionEnabled()) {
        }
        trackMapPage(carrier);
        // Dropped if a load is still flagged as running.
        requestReload(true, "V3HomeFragment.onStart");
        locationUtil.startLocationUpdates();
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on viewerApp and removed in onStop; unregistering a receiver that is not
        // registered throws, so these two calls must stay paired with onStart and onStop.
        viewerApp.registerReceiver(connectivityReceiver, intentFilter);
    }
    private void unregisterConnectivityReceiver() {
        viewerApp.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LocationUtil sees each activity result first, then the default handling runs.
        locationUtil.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On an overlay selection: refresh the overlays, empty the pager at once so no stale pages
     * show, reload, reapply the overlay under the same checkbox rule as onStart, and record the
     * page view. The carrier is read before refreshOverlays runs.
     */
    private BroadcastReceiver overlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Carrier carrier = overlayManager.getCurrentCarrier();
            {
                refreshOverlays();
                mapCache.items.clear();
                refreshPages();
                requestReload(true, "overlayChanged");
                if (coverageCheckBox.getVisibility() == View.GONE || (coverageCheckBox.getVisibility() == View.VISIBLE && coverageCheckBox.isChecked())) {
                    onOverlayChanged(carrier);
                }
                trackMapPage(carrier);
            }
        }
    };

    protected void trackMapPage(Carrier carrier) {
        // The carrier key becomes the page path; a key "abc" is tracked as /map/abc.
        viewerApp.GA_trackPageView("/map/" + carrier.key);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The last location is saved first, before location updates stop.
        saveLastLocation();
        unregisterConnectivityReceiver();
        locationUtil.stopLocationUpdates();
        LocalBroadcastManager.getInstance(viewerApp).unregisterReceiver(overlayReceiver);
    }

    /**
     * Must follow every change to mapCache.items; a ViewPager whose adapter contents change
     * without notifyDataSetChanged throws on its next layout.
     */
    private void refreshPages() {
        newsAdapter.notifyDataSetChanged();
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Called when speed tests are switched on. It shows the current page when pages exist, keeping
     * selectedIndex in range. Without pages, a speed carrier gets the no-data caption and a
     * coverage carrier shows the empty pager.
     */
    private void showSpeedTestPages() {
        synchronized(mapCache.items) {
            if (mapCache.items.size() > 0) {
                if (selectedIndex > mapCache.items.size() - 1) {
                    selectedIndex = 0;
                }
                setPagerVisibility(true, true, false);
                onPageSelected(coverageCheckBox.isChecked(), mapCache.items.get(selectedIndex), overlayManager.getCurrentCarrier());
            } else {
                if (overlayManager.getCurrentCarrier().coverage != TestType.COVERAGE)  {
                    setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_nodata, null);
                    onPageSelected(coverageCheckBox.isChecked(), null, overlayManager.getCurrentCarrier());
                } else {
                    setPagerVisibility(true, true, false);
                }
            }
            refreshPages();
        }
    }

    /**
     * Reads the checkbox directly, so it is valid only after bindViews.
     */
    boolean isSpeedTestEnabled() {
        return speedTestCheckBox.isChecked();
    }


    /**
     * caption end
     */

    protected abstract void initMap();

    /**
     * Called by the overlay receiver before the pager is emptied and reloaded.
     */
    protected abstract void refreshOverlays();

    /**
     * listeners
     */
    protected void setupListeners() {
        // Toggles the legend panel. Expanding fills it for the current carrier first, then scrolls
        // it to the top.
        captionButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captionContentContainer.getVisibility() == View.VISIBLE) {
                    collapseCaption();
                } else {
                    updateCaptionContent();
                    captionContentContainer.setVisibility(View.VISIBLE);
                    captionArrow.setImageResource(R.drawable.v3_caption_arrow_collapse);
                    captionScrollView.scrollTo(0, 0);
                }
            }
        });

        // onCoverageToggled is passed the constant true, while coverageChecked is only written to
        // preferences; commit writes synchronously.
        coverageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean coverageChecked) {
                onCoverageToggled(true);
                viewerApp.getSharedPrefs().edit().putBoolean("HOME_FRAG_CONFIG_COV_BUTTON", coverageChecked).commit();
            }
        });

        // Checked: pages are shown, then the pager and indicator stay visible if the adapter has
        // items, otherwise only the bottom caption. Unchecked: all three are hidden, which may
        // flip contentVisible and show the failure view.
        speedTestCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSpeedTestPages();
                    setPagerVisibility(newsAdapter.getCount() > 0, newsAdapter.getCount() > 0,
                            newsAdapter.getCount() == 0);
                } else {
                    setPagerVisibility(false, false, false);
                }
                onCoverageToggled(true);
                viewerApp.getSharedPrefs().edit().putBoolean("HOME_FRAG_CONFIG_SPEED_BUTTON", isChecked).commit();
            }
        });

        // Stores the choice and switches the carrier. It scrolls only when ready is set, so
        // selections made in code from a swipe do not move the pager back, and it then re-arms
        // ready for the next user click.
        newsTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AppPrefs.setLastRadioGroupButton(viewerApp, checkedId);
                Carrier carrier = overlayForRadio(checkedId);
                if (mapCache.ready) {
                    scrollToType(checkedId);
                }
                mapCache.ready = true;
                trackMapPage(carrier);
            }
        });

        zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-arms ready before the subclass changes the zoom.
                mapCache.ready = true;
                onZoomIn();
            }
        });


        newsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The first drag ever made while the pager is visible hides the bottom caption,
                // clears its text and records the swipe, so later drags skip this block.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (!AppPrefs.isPagerSwiped(viewerApp)) {
                        if (newsPager.getVisibility() == View.VISIBLE) {
                            bottomCaptionContainer.setVisibility(View.INVISIBLE);
                            bottomCaptionText.setText("");
                            bottomCaptionContainer.setClickable(true);
                            AppPrefs.setPagerSwiped(viewerApp);
                        }
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // endless scrolling magic
                    int pos = newsPager.getCurrentItem();
                    // With items [C,A,B,C,A] the count is 5 and offset 3. Settling on 0 (the copy
                    // of C) jumps to 3, the real C; settling on 4 (the copy of A) jumps to 1, the
                    // real A. No animation is used, so the jump is not visible.
                    int offset = newsPager.getAdapter().getCount() - 2;
                    if (pos == 0) {
                        newsPager.setCurrentItem(offset, false);
                    } else if (pos > offset) {
                        newsPager.setCurrentItem(1, false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.onPageSelected(position);
                selectedIndex = position;
                if (!matchesRadioType(mapCache.items.get(position), newsTypeGroup.getCheckedRadioButtonId())) {
                    mapCache.ready = false;
                    selectRadioForPage(mapCache.items.get(position));
                }
                V3HomeFragment.this.onPageSelected(coverageCheckBox.isChecked(), mapCache.items.get(position), overlayManager.getCurrentCarrier());
                checkZoomLevel();
                updateCaptionContent();
            }
        });
    }

    /**
     * Below zoom 12, a speed carrier gets the zoomed-too-far caption with the zoom-in button, and
     * a coverage carrier keeps the pager and indicator with the caption hidden; at 12 or above
     * nothing changes.
     */
    private void checkZoomLevel() {
        if (getZoom() < 12) {
            if (overlayManager.getCurrentCarrier().coverage != TestType.COVERAGE) {
                setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_zoomed_too_far, null, true);
            } else {
                setPagerVisibility(true, true, false);
            }
        }
    }

    /**
     * Maps the radio id to a test type, treating 0 like the coverage button; an unknown id leaves
     * the type null. The carrier is switched only when the found carrier is not null, not UNKNOWN
     * and has a different key. The found carrier is returned even when no switch happened.
     */
    private Carrier overlayForRadio(int checkedId) {
        TestType testType = null;
        if (checkedId == R.id.home_fragment_news_type_coverage || checkedId == 0) {
            testType = TestType.COVERAGE;
        } else if (checkedId == R.id.home_fragment_news_type_download) {
            testType = TestType.HTTP_DOWNLOAD_TEST;
        } else if (checkedId == R.id.home_fragment_news_type_upload) {
            testType = TestType.HTTP_UPLOAD_TEST;
        }
        Carrier newOverlay = overlayManager.findCarrier(overlayManager.getCurrentCarrier(), testType);
        if (newOverlay != null && newOverlay != Carrier.UNKNOWN && !newOverlay.key.equals(overlayManager.getCurrentCarrier().key)) {
            TestType oldType = overlayManager.getCurrentCarrier().coverage;
            overlayManager.setCarrier(newOverlay, viewerApp);
            // Data is reloaded only when moving between coverage and a speed type; a
            // download-to-upload switch changes the overlay without reloading the pages.
            if (testType == TestType.COVERAGE && (oldType == TestType.HTTP_DOWNLOAD_TEST || oldType == TestType.HTTP_UPLOAD_TEST)
            || oldType == TestType.COVERAGE && (testType == TestType.HTTP_DOWNLOAD_TEST || testType == TestType.HTTP_UPLOAD_TEST)) {
                reloadData();
            }
            onOverlayChanged(newOverlay);
        }

        return newOverlay;
    }


    /**
     * Result type 1 selects coverage, 2 or 3 download, and 4 or 5 upload; any other type leaves
     * the radio group unchanged.
     */
    private void selectRadioForPage(News page) {
        int resultCode = ResultClassifier.getResultType(page);
        if (resultCode == 1) {
            coverageRadio.setChecked(true);
            int saveSelectedRadio = R.id.home_fragment_news_type_coverage;
        } else if (resultCode == 2 || resultCode == 3) {
            downloadRadio.setChecked(true);
            int saveSelectedRadio = R.id.home_fragment_news_type_download;
        } else if (resultCode == 4 || resultCode == 5) {
            uploadRadio.setChecked(true);
            int saveSelectedRadio = R.id.home_fragment_news_type_upload;
        }
    }


    /**
     * Each branch checks a button only when it is not already checked. The resulting group
     * callback then runs overlayForRadio for the stored id, and 0 counts as coverage.
     */
    private void restoreRadioSelection() {
        int lastRadioButtonId = AppPrefs.getLastRadioGroupButton(viewerApp);
        if ((lastRadioButtonId == R.id.home_fragment_news_type_coverage || lastRadioButtonId == 0)
                && !coverageRadio.isChecked()) {
            coverageRadio.setChecked(true);
        } else if (lastRadioButtonId == R.id.home_fragment_news_type_download && !downloadRadio.isChecked()) {
            downloadRadio.setChecked(true);
        } else if (lastRadioButtonId == R.id.home_fragment_news_type_upload && !uploadRadio.isChecked()) {
            uploadRadio.setChecked(true);
        }
    }

    /**
     * Scans only the real pages, indices 1 to size-2, and skips the wrap copies. It moves to the
     * first matching page that is within the adapter count and is not the current item.
     */
    private void scrollToType(int checkedId) {
        for (int i = 1; i < mapCache.items.size() - 1; ++i) {
            if (matchesRadioType(mapCache.items.get(i), checkedId)) {
                if (i < newsAdapter.getCount() && newsPager.getCurrentItem() != i) {
                    newsPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same type mapping as selectRadioForPage: 1 is coverage, 2 or 3 download, 4 or 5
     * upload.
     */
    private boolean matchesRadioType(News news, int radioId) {
        boolean ret;
        int pageType = ResultClassifier.getResultType(news);
        ret = (radioId == R.id.home_fragment_news_type_coverage && pageType == 1)
                || (radioId == R.id.home_fragment_news_type_download && (pageType == 2 || pageType == 3))
                || (radioId == R.id.home_fragment_news_type_upload && (pageType == 4 || pageType == 5));

        return ret;
    }

    /**
     * INVISIBLE rather than GONE keeps the layout size fixed. The divider follows contentVisible,
     * and setFailureVisible runs only when contentVisible flips; for example, going from pager
     * shown to all hidden calls setFailureVisible(true).
     */
    protected void setPagerVisibility(boolean pager, boolean indicator, boolean bottomCapt) {
        boolean invokeStateChange = contentVisible;
        contentVisible = pager || indicator || bottomCapt;
        newsPager.setVisibility(pager ? View.VISIBLE : View.INVISIBLE);
        pageIndicator.setVisibility(indicator ? View.VISIBLE : View.INVISIBLE);
        bottomDivider.setVisibility(contentVisible ? View.VISIBLE : View.INVISIBLE);
        bottomCaptionContainer.setVisibility(bottomCapt ? View.VISIBLE : View.INVISIBLE);
        if (invokeStateChange != contentVisible) {
            setFailureVisible(!contentVisible);
        }
    }

    /**
     * page initialization
     */
    private void setupPager() {
        // The adapter reads mapCache.items directly; up to three pages are kept on each side of
        // the current one.
        newsAdapter = new NewsPagerAdapter(viewerApp, (V3HomeActivity) getActivity(), mapCache.items, new RetryCallback());
        newsPager.setAdapter(newsAdapter);
        newsPager.setOffscreenPageLimit(3);
        pageIndicator.setViewPager(newsPager);
    }

    /**
     * caption
     */
    public void collapseCaption() {
        // Hides the legend panel and shows the expand arrow.
        captionContentContainer.setVisibility(View.GONE);
        captionArrow.setImageResource(R.drawable.v3_caption_arrow_expand);
    }

    /**
     * Coverage carriers get a bar legend chosen by technology. gsm, cdma and hspap use 3G icons
     * and show the 2G block; lte, wimax and wifi hide it, and wimax also collapses the panel.
     * Unknown technologies hide the coverage legend. Speed carriers get threshold rows instead.
     */
    private void updateCaptionContent() {
        Carrier carrier = overlayManager.getCurrentCarrier();
        TestType type = overlayManager.getCurrentCarrier().coverage;
        if (type == TestType.COVERAGE) {
            speedTestContainer.setVisibility(View.GONE);
            speedTestTitle.setVisibility(View.GONE);
            infoCoverageContainer.setVisibility(View.VISIBLE);
            if ("gsm".equals(carrier.technology) || "cdma".equals(carrier.technology)) {
                info2gContainer.setVisibility(View.VISIBLE);
                coverageInfoTitle.setText(R.string.v3_home_fragment_caption_coverage_3g);
                bars4Icon.setImageResource(R.drawable.v3_caption_3g_bar_4);
                bars3Icon.setImageResource(R.drawable.v3_caption_3g_bar_3);
                bars2Icon.setImageResource(R.drawable.v3_caption_3g_bar_2);
                barIcon.setImageResource(R.drawable.v3_caption_3g_bar_1);
            } else if ("hspap".equals(carrier.technology)) {
                info2gContainer.setVisibility(View.VISIBLE);
                coverageInfoTitle.setText(R.string.v3_home_fragment_caption_coverage_3point75g);
                bars4Icon.setImageResource(R.drawable.v3_caption_3g_bar_4);
                bars3Icon.setImageResource(R.drawable.v3_caption_3g_bar_3);
                bars2Icon.setImageResource(R.drawable.v3_caption_3g_bar_2);
                barIcon.setImageResource(R.drawable.v3_caption_3g_bar_1);
            } else if ("lte".equals(carrier.technology)) {
                info2gContainer.setVisibility(View.GONE);
                coverageInfoTitle.setText(R.string.v3_home_fragment_caption_coverage_4g);
                bars4Icon.setImageResource(R.drawable.v3_caption_4g_bar_4);
                bars3Icon.setImageResource(R.drawable.v3_caption_4g_bar_3);
                bars2Icon.setImageResource(R.drawable.v3_caption_4g_bar_2);
                barIcon.setImageResource(R.drawable.v3_caption_4g_bar_1);
            } else if ("wimax".equals(carrier.technology)) {
                captionContentContainer.setVisibility(View.GONE);
                info2gContainer.setVisibility(View.GONE);
                coverageInfoTitle.setText(R.string.v3_home_fragment_caption_coverage_wimax);
                bars4Icon.setImageResource(R.drawable.v3_caption_4g_bar_4);
                bars3Icon.setImageResource(R.drawable.v3_caption_4g_bar_3);
                bars2Icon.setImageResource(R.drawable.v3_caption_4g_bar_2);
                barIcon.setImageResource(R.drawable.v3_caption_4g_bar_1);
            } else if ("wifi".equals(carrier.technology)) {
                info2gContainer.setVisibility(View.GONE);
                coverageInfoTitle.setText(R.string.v3_home_fragment_caption_coverage_wifi);
                bars4Icon.setImageResource(R.drawable.v3_caption_wifi_bar_4);
                bars3Icon.setImageResource(R.drawable.v3_caption_wifi_bar_3);
                bars2Icon.setImageResource(R.drawable.v3_caption_wifi_bar_2);
                barIcon.setImageResource(R.drawable.v3_caption_wifi_bar_1);
            } else {
                infoCoverageContainer.setVisibility(View.GONE);
                info2gContainer.setVisibility(View.GONE);
            }
        } else {
            infoCoverageContainer.setVisibility(View.GONE);
            info2gContainer.setVisibility(View.GONE);
            speedTestContainer.setVisibility(View.VISIBLE);
            speedTestTitle.setVisibility(View.VISIBLE);

            // Cutoffs come from the carrier or from the preference cutoffs_ plus networkType, with
            // the configured default. NetworkType.valueOf throws if networkType is not an enum
            // constant name.
            Cutoffs configurationCutoffs = carrier.category;
            if (configurationCutoffs == null) {
                SharedPreferences preferences = viewerApp.getSharedPrefs();
                String originalCutoffs = preferences.getString("cutoffs_"+carrier.networkType
                        , viewerApp.getConfigurationDefaults().getDefaultCutoffs(NetworkType.valueOf(carrier.networkType)));
                configurationCutoffs = Cutoffs.parse(originalCutoffs);

            }
            if (type == TestType.HTTP_DOWNLOAD_TEST || type == TestType.HTTP_UPLOAD_TEST) {
                speedGreenTitle.setText(viewerApp.getString(R.string.v3_home_fragment_caption_speedtests_green_and_orange_pattern,
                        type == TestType.HTTP_DOWNLOAD_TEST ? configurationCutoffs.downloadGreen : configurationCutoffs.uploadGreen));
                speedOrangeTitle.setText(viewerApp.getString(R.string.v3_home_fragment_caption_speedtests_green_and_orange_pattern,
                        type == TestType.HTTP_DOWNLOAD_TEST ? configurationCutoffs.downloadOrange : configurationCutoffs.uploadOrange));
                // The red row uses the orange threshold with its own pattern, so red covers values
                // below the orange cutoff.
                speedRedTitle.setText(viewerApp.getString(R.string.v3_home_fragment_caption_speedtests_red_value_pattern,
                        type == TestType.HTTP_DOWNLOAD_TEST ? configurationCutoffs.downloadOrange : configurationCutoffs.uploadOrange));
            } else {
                speedGreenTitle.setText(R.string.v3_home_fragment_caption_speedtests_green);
                speedOrangeTitle.setText(R.string.v3_home_fragment_caption_speedtests_orange);
                speedRedTitle.setText(R.string.v3_home_fragment_caption_speedtests_red);
            }
        }
    }

    /**
     * Longitude comes first, matching moveMap; the log line prints latitude first.
     */
    public void centerMapOnLatLng(double longitude, double latitude) {
        AppLogger.getInstance().write(this, "centerMapOnLatitudeLongitude() - moved map center to " + latitude + "," + longitude);
        moveMap(longitude, latitude);
    }


    // location
    private boolean locationStarted = false;
    private boolean locationFixed = false;
    private void onLocationUpdate(Location location) {
        // Once a fix exists, network-provider updates are ignored completely, including the
        // onLocationNeeded call.
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && locationFixed) {
            return;
        }

        // The first update is the fix; after it, only movement faster than 2 m/s (getSpeed is in
        // metres per second) replaces it. Other updates are not stored but still trigger
        // onLocationNeeded.
        if (!locationFixed || location.getSpeed() > 2) {
            locationFixed = true;
            viewerApp.lastLocation = location;
            setMapState(false, true);
        }
        onLocationNeeded();
    }

    /**
     * Called after every location update that is not an ignored network-provider update.
     */
    protected abstract void onLocationNeeded();

    protected void saveLastLocation() {
        locationManager = (LocationManager) viewerApp.getSystemService(Context.LOCATION_SERVICE);

        // Nothing is saved when there is no location or it is exactly 0,0. Otherwise it is stored
        // as "lat:lon"; for example 52.5 and 13.4 become "52.5:13.4", with the accuracy stored
        // separately.
        if (viewerApp.lastLocation != null && (viewerApp.lastLocation.getLatitude() != 0 || viewerApp.lastLocation.getLongitude() != 0)) {
            String lastLocation = String.format("%s%s%s", viewerApp.lastLocation.getLatitude(), ":", viewerApp.lastLocation.getLongitude());
            viewerApp.getSharedPrefs().edit().putString("fbwc_lastLocation", lastLocation).putFloat("fbwc_lastAcc", viewerApp.lastLocation.getAccuracy()).commit();
        }
    }

    /**
     * Order matters: a saved location is restored first, and the providers' last known locations
     * are used only if lastLocation is still null. Only enabled providers are considered, the fine
     * one before the coarse one, and either may be null.
     */
    protected void startLocationUpdates() {
        locationManager = (LocationManager) viewerApp.getSystemService(Context.LOCATION_SERVICE);
        locationStarted = true;
        locationFixed = false;
        restoreLastLocation();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        String fineProvider = locationManager.getBestProvider(criteria, true);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String coarseProvider = locationManager.getBestProvider(criteria, true);
        if (viewerApp.lastLocation == null) {
            if (fineProvider != null && locationManager.getLastKnownLocation(fineProvider) != null) {
                viewerApp.lastLocation = locationManager.getLastKnownLocation(fineProvider);
                setMapState(true, false);
            } else if (coarseProvider != null && locationManager.getLastKnownLocation(coarseProvider) != null) {
                viewerApp.lastLocation = locationManager.getLastKnownLocation(coarseProvider);
                setMapState(true, false);
            }
        }
    }

    /**
     * Called with (true, false) for restored or last-known positions and (false, true) for live
     * fixes.
     */
    protected abstract void setMapState(boolean didMapInit, boolean didLocationFix);

    /**
     * Splits the stored "lat:lon" at the first colon, so "52.5:13.4" gives 52.5 and 13.4. A part
     * that does not parse becomes 0, and when both are 0 nothing is restored.
     */
    private void restoreLastLocation() {
        String lastLocation = viewerApp.getSharedPrefs().getString("fbwc_lastLocation", null);

        if (lastLocation != null) {
            double lastLat = 0;
            try {
                lastLat = Double.valueOf(lastLocation.substring(0, lastLocation.indexOf(":")));
            } catch (NumberFormatException e) {
                lastLat = 0;
            }
            double lastLon = 0;
            try {
                lastLon = Double.valueOf(lastLocation.substring(lastLocation.indexOf(":") + 1));
            } catch (NumberFormatException e) {
                lastLon = 0;
            }

            if (lastLat != 0 || lastLon != 0) {
                Location location = new Location("saved");
                location.setLatitude(lastLat);
                location.setLongitude(lastLon);
                viewerApp.lastLocation = location;
                setMapState(true, false);
            }
        }
    }


    // caption
    public void updateTopCaption(boolean show) {
        // The title shows the carrier label and localized name. The text is coverage-only or
        // speed-only when exactly one box is checked, and the combined text otherwise, including
        // when neither is checked.
        topCaptionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        Carrier carrier = overlayManager.getCurrentCarrier();
        topCaptionTitle.setText(viewerApp.getString(R.string.v3_home_topcaption_title, carrier.label, carrier.getLocalizedName(viewerApp)));
        int stringResId = R.string.v3_home_topcaption_coverageandspeedtest;

        if (coverageCheckBox.isChecked() && !isSpeedTestEnabled()) {
            stringResId = R.string.v3_home_topcaption_coverageonly;
        } else if (!coverageCheckBox.isChecked() && isSpeedTestEnabled()) {
            stringResId = R.string.v3_home_topcaption_speedtestonly;
        } else {
            stringResId = R.string.v3_home_topcaption_coverageandspeedtest;
        }
        topCaptionText.setText(stringResId);
    }


    public View getTopCaptionView() {
        return topCaptionContainer;
    }

    protected abstract void onZoomIn();

    protected abstract void onCoverageToggled(boolean coverageChecked);

    /**
     * Called by requestReload after loading is set; loading stays true until a LoadCallback finish
     * or onComplete clears it, and requestReload drops every call until then.
     */
    protected abstract void loadMap();

    protected abstract void onRetry();

    /**
     * Called only when contentVisible changes in setPagerVisibility, with visible true when
     * nothing is shown.
     */
    protected abstract void setFailureVisible(boolean visible);

    protected abstract BoundingBox getViewport();

    /**
     * Compared against 12 to decide the zoomed-too-far captions; read on the UI thread.
     */
    protected abstract float getZoom();

    /**
     * page is null when there is no data to show for the current viewport.
     */
    protected abstract void onPageSelected(boolean coverageChecked, News page, Carrier carrier);

    protected abstract void moveMap(double longitude, double latitude);

    /**
     * Called from onCreateView after the views are bound, before the pager and listeners exist.
     */
    protected abstract void onMapReady();

    protected abstract void onOverlayChanged(Carrier overlay);
}
