package com.brilevex.ui.fragment;

import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.ViewerApplication;
import com.brilevex.ui.view.AsyncImageView;
import com.brilevex.ui.view.SegmentedBar;
import com.brilevex.ui.view.SegmentedBarListener;
import com.brilevex.util.StaticMapUrl;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.List;

import telsavan.adapters.TabPagerAdapter;
import telsavan.tasks.LocationSearchListener;

/**
 * Network comparison tabs fragment
 */
public class CompareTabsFragment extends BaseFragment implements LocationSearchListener {
    /** The tabs component. */
    TabHost tabHost;
    /** The location label */
    private TextView locationLabel;
    /** The network label */
    private TextView networkLabel;
    /** The location box. */
    EditText locationText;
    /** Refreshes the location. */
    ImageButton refreshLocationButton;
    /** Compare root view */
    private View contentView;
    /** The selected address. */
    private Address address;
    /** Search context ( Address -> Location ). */
    AddressSearchController locationSearch;
    /** The segmented bar component. */
    SegmentedBar segmentedBar;
    /** The error overlay. */
    View errorOverlay;
    /** The error description component. */
    private TextView errorDescription;
    /** The error refresh button. */
    private Button errorRefreshButton;
    /** The static map. */
    private AsyncImageView staticMap;
    /** The map overlay view. */
    private LinearLayout mapOverlay;
    /** The width of the static map (in pixels). */
    private int mapWidth;
    /** The height of the static map (in pixels). */
    private int mapHeight;

    /** Segmented bar listener. */
    private SegmentedBarListener segmentChangeListener = new SegmentChangeHandler(this);
    
    /** The tabs adapter used in this fragment. */
    public TabPagerAdapter tabFragmentSet;
    /** The view pager containing tab fragments. */
    public ViewPager pager; 
    
    /** Currently selected Segment in NetworkType SegmentedBar. */
    public static int currentSegment = 0; 
    
    /* --- Fragment implementation --- */
    
    /**
     * Fragment creation. Instantiates the location search task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; cancelLocationSearch later reads its pendingSearch
        // field.
        locationSearch = new AddressSearchController(this, this);
        
        setRetainInstance(true);
    }
    
    /**
     * Fragment inflation. Inflates the compare views.
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Children are stacked in the order added below: content at index 0, then the map overlay,
        // then loadingView, which draws on top.
        FrameLayout fragmentView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        
        // The container supplies layout params only; it is not attached here because it is added
        // to fragmentView at index 0 further down.
        contentView = inflater.inflate(R.layout.fragment_compare_tabs, container, false);
        
        locationLabel = (TextView) contentView.findViewById(R.id.compare_location_label);
        networkLabel = (TextView) contentView.findViewById(R.id.compare_network_label);
        
        locationText = (EditText) contentView.findViewById(R.id.compare_location_text);
        locationText.setOnTouchListener(new LocationTouchListener(this));
        locationText.setOnEditorActionListener(new LocationEditorActionListener(this));
        
        refreshLocationButton = (ImageButton) contentView.findViewById(R.id.compare_refresh_location_button);
        refreshLocationButton.setOnClickListener(new RefreshLocationClickListener(this));
        
        // The segments get indices 0, 1, 2 in the order they are added; the saved "segment" value
        // and currentSegment rely on this order.
        segmentedBar = (SegmentedBar) contentView.findViewById(R.id.segmented_bar);
        segmentedBar.addSegment(getString(R.string.compare_segment1_label),
                R.drawable.segment_2g3g, R.drawable.segment_2g3g_text);
        segmentedBar.addSegment(getString(R.string.compare_segment2_label),
                R.drawable.segment_4g, R.drawable.segment_4g_text);
        segmentedBar.addSegment(getString(R.string.compare_segment3_label),
                R.drawable.segment_wifi, R.drawable.segment_wifi_text);
        segmentedBar.setOnSegmentChangeListener(segmentChangeListener);
        
        // Must run after the labels and locationText are looked up above; it does nothing while
        // contentView is null.
        applyTypefaces();
        
        // Setup map overlay view
        mapOverlay = (LinearLayout) inflater.inflate(R.layout.compare_overlay, null, false);
        // The static map lives inside mapOverlay, so showMap and hideMap toggle the overlay as a
        // whole.
        staticMap = (AsyncImageView) mapOverlay.findViewById(R.id.compare_static_map);
        
        // Init metrics using activity, not fragment
        initDisplayMetrics();
        
        // Setup error overlay
        errorOverlay = contentView.findViewById(R.id.compare_error_overlay);
        errorDescription = (TextView) errorOverlay.findViewById(R.id.compare_error_description);
        errorRefreshButton = (Button) errorOverlay.findViewById(R.id.compare_error_refresh_button);
        errorRefreshButton.setOnClickListener(new ErrorRefreshClickListener(this));
        
        // Add content view to fragment view, beneath existing content
        fragmentView.addView(contentView, 0);
        // Add map overlay to fragment view, above existing content
        fragmentView.addView(mapOverlay);
        // Add loading view on top
        progressContainer.bringToFront();
        
        return fragmentView;
    }
    
    /**
     * Fragment activity creation.
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findTabHost reads from contentView, so this must run after onCreateView.
        if (tabHost == null) {
            findTabHost();
        }
        
        // The keys "tab" and "segment" must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore current tab
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
            // Restore SegmentedBar
            segmentedBar.setCurrentSegment(savedInstanceState.getInt("segment"));
        } else {
            // Tabs are only built when arguments are present; otherwise tabFragmentSet stays null
            // and the listener call below is skipped.
            if (getArguments() != null) {
                setupTabs();
                // The key is "Location", capitalised, and the value must be an Address parcelable.
                if (getArguments().containsKey("Location")) {
                    displayAddress((Address) getArguments().getParcelable("Location"));
                }
            }
            
            // Fresh - start with the first segment
            segmentedBar.setCurrentSegment(0);
        }
        
        // currentSegment is static, so every instance of this fragment shares it.
        currentSegment = segmentedBar.getCurrentSegment();
        
        if (tabFragmentSet != null) {
            // Fires the segment listener once, with index 0, but only after tabs have been
            // created.
            segmentChangeListener.onSegmentChanged(0, false);
        }
    }
    
    /**
     * Initializes the tab host.
     */
    public void findTabHost() {
        tabHost = (TabHost) contentView.findViewById(android.R.id.tabhost);
    }

    /**
     * Helper for Fragment implementation - Resume.
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // tabHost is set in onActivityCreated, which runs before onResume.
        tabHost.requestFocus();
    } // END onResume()
    
    /**
     * Hides the error overlay.
     */
    @Override
    public void onStart() {
        super.onStart();
        errorOverlay.setVisibility(View.GONE);
    }
    
    /**
     * Save state - Save current network tab and Network segment.
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys are read back in onActivityCreated; the values are written before super saves
        // its own state.
        outState.putString("tab", tabHost.getCurrentTabTag());
        outState.putInt("segment", segmentedBar.getCurrentSegment());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Cancels the location search.
     */
    @Override
    public void onDestroyView() {
        // The pending search is cancelled before the base class handling runs.
        cancelLocationSearch();
        tabHost = null;
        super.onDestroyView();
    }
    
    /* --- Initialization --- */
    
    /**
     * Initialize screen size variables from activity display metrics.
     */
    private void initDisplayMetrics() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        float density = getActivity().getResources().getDisplayMetrics().density;
        // The +0.5f rounds the 30dp margin to the nearest pixel. At density 2.0, 30*2+0.5 = 60.5,
        // giving 60px, so a 720px-wide display gives mapWidth 660.
        mapWidth = display.getWidth() - (int) (30 * density + 0.5f);
        mapHeight = display.getHeight() - (int) (30 * density + 0.5f);
    }
    
    /* --- Fragment Setup --- */
    
    /**
     * Shows the map overlay and loads the static map (roadmap format).
     * @param staticMapUrl the last argument passed to the static map URL builder
     */
    public void showMap(final String staticMapUrl) {
        mapOverlay.setVisibility(View.VISIBLE);
        // The overlay is shown even when no URL is built. A zero size or a null argument leaves
        // the image unchanged.
        if (mapWidth != 0 && mapHeight != 0 && staticMapUrl != null) {
            staticMap.setUrl(StaticMapUrl.buildStaticMapUrl(mapWidth, mapHeight, 1, StaticMapUrl.MapType.roadmap,
                    "0xAA000033", "0xFFFFFF00", staticMapUrl));
        }
    }
    
    /**
     * Hides the static map overlay.
     */
    public void hideMap() {
        mapOverlay.setVisibility(View.GONE);
    }
    
    /**
     * Cancels location searching.
     */
    final void cancelLocationSearch() {
        // locationSearch exists from onCreate; only an active search is cancelled.
        if (locationSearch.searchController != null) {
            locationSearch.searchController.cancel();
        }
    }
    
    /**
     * Set the mandatory fonts used in layout.
     */
    private void applyTypefaces() {
        if (contentView != null) {
            locationLabel.setTypeface(Fonts.label);
            networkLabel.setTypeface(Fonts.label);
            locationText.setTypeface(Fonts.regular);
        }
    }
    
    /**
     * Stores the address and shows its lines, comma separated, in the location box.
     * @param addr the address to display.
     */
    public void displayAddress(final Address addr) {
        // Both appState and the field are updated before the label is built.
        app.setAddress(addr);
        address = addr;
        String label = "";
        // The bound is inclusive because getMaxAddressLineIndex is the index of the last line. It
        // is -1 when there are no lines, which leaves the label empty. Lines "1 Main St" and
        // "Springfield" become "1 Main St, Springfield".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            label += address.getAddressLine(i);
            if (i != address.getMaxAddressLineIndex()) {
                label += ", ";
            }
        }
        locationText.setText(label);
    }
    
    /**
     * Initializes the tabs and view pager.
     */
    public void setupTabs() {
        // A TabHost that is not hosted by a TabActivity needs setup() before tabs are added.
        tabHost.setup();
        pager = (ViewPager) contentView.findViewById(R.id.compare_pager);
        tabFragmentSet = new CompareTabSet(this, this, tabHost, pager);
        
        // The add order fixes the pager positions: 0 speed test, 1 coverage, 2 signal.
        // refreshTabFragments depends on positions 1 and 2.
        tabFragmentSet.addTab(
                createTabSpec("tab_speedtest", R.string.compare_tab1_label),
                TabFragmentSet.SpeedTestFragment.class, null);
        tabFragmentSet.addTab(
                createTabSpec("tab_coverage", R.string.compare_tab2_label),
                TabFragmentSet.CoverageSplitFragment.class, null);
        tabFragmentSet.addTab(
                createTabSpec("tab_signal", R.string.compare_tab3_label),
                TabFragmentSet.SignalQualityFragment.class, null);
        
        // The initial tab is coverage, not the first one added.
        tabHost.setCurrentTabByTag("tab_coverage");
    }
    
    /**
     * Inits the network type tab indicators.
     * @param tag the tab tag
     * @param title the title string resource
     * @return the corresponding tab specifier
     */
    private TabHost.TabSpec createTabSpec(final String tag, final int title) {
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        // The tabs widget supplies layout params only; the TabHost attaches the indicator itself
        // through the spec.
        View tabIndicator = inflater.inflate(R.layout.tab_indicator,
                (ViewGroup) contentView.findViewById(android.R.id.tabs), false);
        
        TextView tabText = (TextView) tabIndicator.findViewById(R.id.network_tab_text);
        tabText.setText(title);
        
        tabText.setTypeface(Fonts.regular);
        int tabTextColorId = R.drawable.compare_tab_blue_text;
        tabText.setTextColor(getResources().getColorStateList(tabTextColorId));
        
        // The tag must equal the TabSpec tag, because applyTabTextColor finds indicators with
        // findViewWithTag.
        tabIndicator.setTag(tag); // Store tab tag to apply proper color when colorizing
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setIndicator(tabIndicator);
        return spec;
    }
    
    /* --- Visibility --- */
    
    /**
     * Shows the Compare users views.
     */
    public void showCompareView() {
        contentView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the Compare users views.
     */
    public void hideCompareView() {
        contentView.setVisibility(View.GONE);
    }
    
    /* --- Location search implementation --- */
    
    /**
     * Address / country search - start.
     * @see LocationSearchListener#onSearchStarted()
     */
    @Override
    public void onSearchStarted() {
        showProgress(false);
        progressText.setText(R.string.compare_searching);
    }
    
    /**
     * Address / country search results; the first result is displayed.
     * @see LocationSearchListener#onAddressesFound(java.util.List)
     * @param results the found addresses
     */
    @Override
    public void onAddressesFound(final List results) {
        hideProgress(false);
        // A null result list is ignored silently; only an empty list shows the toast.
        if (results != null) {
            if (results.size() == 0) {
                Toast.makeText(getActivity(), R.string.warning_no_results, Toast.LENGTH_SHORT).show();
            } else {
                // Only the first result is used; displayAddress sets the address field that is
                // passed to the application on the next line.
                displayAddress((Address) results.get(0));
                ((ViewerApplication) getActivity().getApplication()).setCurrentAddress(address);
                refreshTabFragments();
            }
        }
    }
    
    /**
     * Address / country search failed.
     * @see LocationSearchListener#onSearchFailed(java.lang.String)
     */
    @Override
	public void onSearchFailed(final String error) {
        // The overlay is shown even for a null error, in which case the previous description text
        // stays.
        errorOverlay.setVisibility(View.VISIBLE);
        if (error != null) {
            errorDescription.setText(error);
        }
        hideProgress(false);
    }
    
    /* --- Tab/view management and spinner Listener --- */
    
    /**
     * Sets the text color of all three tab labels.
     * @param resId Color state list for this fragment.
     */
    private void applyTabTextColor(final int resId) {
        // Requires all three tabs from setupTabs; a missing tag makes findViewWithTag return null.
        TabWidget tabs = tabHost.getTabWidget();
        // update coverage
        TextView coverageTab = (TextView) tabs.findViewWithTag("tab_coverage")
                .findViewById(R.id.network_tab_text);
        coverageTab.setTextColor(getResources().getColorStateList(resId));
        // update signal
        TextView signalTab = (TextView) tabs.findViewWithTag("tab_signal")
                .findViewById(R.id.network_tab_text);
        signalTab.setTextColor(getResources().getColorStateList(resId));
        
        // update speedtest
        TextView speedTab = (TextView) tabs.findViewWithTag("tab_speedtest")
                .findViewById(R.id.network_tab_text);
        speedTab.setTextColor(getResources().getColorStateList(resId));
        
    }
    
    /**
     * Ask tab Fragments to refresh their content.
     * 
     * The coverage (position 1) and signal quality (position 2) tabs are refreshed;
     * the speed test tab is left as is.
     */
    final void refreshTabFragments() {
        // Positions 1 and 2 must match the addTab order in setupTabs, or the casts below fail.
        Fragment fragment1 = tabFragmentSet.getItem(1);
        if (fragment1 != null && fragment1.isAdded()) {
            ((TabFragmentSet.CoverageSplitFragment) fragment1).reloadData();
        }
        Fragment fragment2 = tabFragmentSet.getItem(2);
        if (fragment2 != null && fragment2.isAdded()) {
            ((TabFragmentSet.SignalQualityFragment) fragment2).reloadData();
        }
    }
    
    /**
     * Show the help popups
     */
    @Override
    protected void setupHelp() {
        showHelpHint(
                segmentedBar,
                getActivity().getString(R.string.compare_help_results_networktype),
                1, 6,
                R.drawable.help_arrow_to_left);

        // The pager is looked up through the activity rather than contentView.
        showHelpHint(
                getActivity().findViewById(R.id.compare_pager),
                getActivity().getString(R.string.compare_help_results_swipe),
                14, 3,
                R.drawable.help_arrow_to_topright_rounded);
    }
}
