/*
 * Hosts the app's six pages behind a bottom navigation bar. showFragmentAt creates each page
 * lazily, keeps it in a field and records its index. Launch intents are routed in onCreate, and
 * later ones in onNewIntent: notification taps by their "notificationType" extra, then map deep
 * links through handleDeepLink, otherwise the saved page. Fragment callbacks save speed test and
 * map trip results through their data loaders and append them to the activity page when it exists.
 * Permission prompts raised for fragments come back to onRequestPermissionsResult, which calls
 * back into the fragment that asked. On Q the menu has no map item, which shifts the item
 * positions and the default page.
 */
package com.brilevex.viewer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.brilevex.viewer.databinding.ActivityMainBinding;
import com.brilevex.viewer.activity.ActivityHistoryFragment;
import com.brilevex.viewer.activity.ActivityItem;
import com.brilevex.viewer.database.MapTripDataLoader;
import com.brilevex.viewer.database.SpeedTestDataLoader;
import com.brilevex.viewer.map.LayerType;
import com.brilevex.viewer.map.MapPageFragment;
import com.brilevex.viewer.map.NetworkClass;
import com.brilevex.viewer.maptrip.MapTripActivity;
import com.brilevex.viewer.maptrip.MapTripFragment;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.more.SettingsActivity;
import com.brilevex.viewer.more.SettingsFragment;
import com.brilevex.viewer.report.ReportProblemFragment;
import com.brilevex.viewer.speedtest.SpeedTestActivity;
import com.brilevex.viewer.speedtest.SpeedTestFragment;
import com.brilevex.viewer.speedtest.SpeedTestResults;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DisplayUtils;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        ActivityHistoryFragment.ActivityHistoryListener, MapTripFragment.MapTripCallbacks,
        ReportProblemFragment.Listener, SpeedTestFragment.SpeedTestListener {

    /**
     * Page shown: 0 map, 1 speed test, 2 map trip, 3 activity, 4 report, 5 more. It is kept across
     * recreation under "com.brilevex.viewer.Main.FragmentIndex".
     */
    private int fragmentIndex;
    /**
     * Only set once checkSetup has passed; it stays null when onCreate returns early.
     */
    private ActivityMainBinding binding;

    //Bottom menu buttons
    private MenuItem mapItem;
    private MenuItem speedTestItem;
    private MenuItem mapTripItem;
    private MenuItem activityItem;
    private MenuItem reportItem;
    private MenuItem moreItem;

    //Fragments
    private MapPageFragment mapFragment;
    private SpeedTestFragment speedTestFragment;
    private MapTripFragment mapTripFragment;
    private ActivityHistoryFragment activityFragment;
    private ReportProblemFragment reportProblemFragment;
    private SettingsFragment moreFragment;

    @Override
    public void startActivities(Intent[] intents) {
        super.startActivities(intents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is read first, on the first start only: a recreated activity shows its saved
        // page. If checkSetup then fails, onCreate stops before the layout is set and no page is
        // shown.
        Uri uri = null;
        String caller = "";
        // The intent is read only when savedInstanceState is null, so a recreated activity does
        // not replay a deep link or notification route.
        if (getIntent() != null && savedInstanceState == null) {
            uri = getIntent().getData();
            if (getIntent().getExtras() != null) {
                caller = getIntent().getExtras().getString("notificationType","");
            }
        }

        if (!checkSetup()) {
            return;
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        //Initialize menu items
        if (android.support.v4.os.BuildCompat.isAtLeastQ()) {
            speedTestItem = binding.navigation.getMenu().getItem(0);
            mapTripItem = binding.navigation.getMenu().getItem(1);
            activityItem = binding.navigation.getMenu().getItem(2);
            reportItem = binding.navigation.getMenu().getItem(3);
            moreItem = binding.navigation.getMenu().getItem(4);
        } else {
            mapItem = binding.navigation.getMenu().getItem(0);
            MenuItemCompat.setContentDescription(mapItem, getResources().getString(R.string.map));
            speedTestItem = binding.navigation.getMenu().getItem(1);
            MenuItemCompat.setContentDescription(speedTestItem, getResources().getString(R.string.speed_test));
            mapTripItem = binding.navigation.getMenu().getItem(2);
            MenuItemCompat.setContentDescription(mapTripItem, getResources().getString(R.string.map_trip));
            activityItem = binding.navigation.getMenu().getItem(3);
            MenuItemCompat.setContentDescription(activityItem, getResources().getString(R.string.activity));
            moreItem = binding.navigation.getMenu().getItem(4);
            MenuItemCompat.setContentDescription(moreItem, getResources().getString(R.string.more));
        }

        // Sets the process-wide default font and the attribute that overrides it; this runs on
        // every onCreate.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getResources().getString(R.string.custom_font))
                .setFontAttrId(R.attr.fontPath)
                .build());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        binding.navigation.setOnNavigationItemSelectedListener(this);

        // getFragment returns null for a page that was not saved, and showFragmentAt then creates
        // a new one.
        if (savedInstanceState != null) {
            fragmentIndex = savedInstanceState.getInt("com.brilevex.viewer.Main.FragmentIndex", 0);
            mapFragment = (MapPageFragment) getFragmentManager().getFragment(savedInstanceState, MapPageFragment.class.getName());
            speedTestFragment = (SpeedTestFragment) getFragmentManager().getFragment(savedInstanceState, SpeedTestFragment.class.getName());
            mapTripFragment = (MapTripFragment) getFragmentManager().getFragment(savedInstanceState, MapTripFragment.class.getName());
        }

        // setSelectedItemId goes through onNavigationItemSelected, so the page shown changes as
        // well. The settings screen opens with FragmentId 1, and the early return skips deep links
        // and the default page.
        if ("com.brilevex.sdk.BrilevexService".equals(caller)) {
            binding.navigation.setSelectedItemId(R.id.bottom_more);
            startActivity(new Intent(this, SettingsActivity.class).putExtra("com.brilevex.viewer.Preference.FragmentId", 1));
            return;
        } else if ("com.brilevex.sdk.MapTripService".equals(caller)) {
            binding.navigation.setSelectedItemId(R.id.bottom_map_trip);
            return;
        }

        //Check if the app was opened with a deep link
        if (uri != null) {
            // http, https and brilevex links all go through the same parser. A link it does not
            // apply, or any other scheme, just shows the saved page.
            String scheme = uri.getScheme();
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                if (handleDeepLink(uri)) {
                    return;
                }
            } else if (scheme.equalsIgnoreCase("brilevex")) {
                if (handleDeepLink(uri)) {
                    return;
                }
            }
            showFragmentAt(fragmentIndex);
            return;
        }

        // fragmentIndex is 0 on a first start unless a saved value restored it, so Q starts on the
        // speed test page.
        if (android.support.v4.os.BuildCompat.isAtLeastQ()) {
            //The menu has no map item here, so fall back to the speed test
            showFragmentAt(fragmentIndex != 0 ? fragmentIndex : 1);
        } else {
            showFragmentAt(fragmentIndex);
        }
    }

    /**
     * Applies a map link. It stores operator, network, layer and, when present, center and zoom,
     * then opens the map page. A path too short to hold the layer or a non-numeric operator
     * segment leaves everything unchanged and returns false.
     */
    private boolean handleDeepLink(Uri uri) {
        // The path length picks the indexes. With 9 segments the operator, network and layer are
        // at 4, 7 and 8. Any other length uses 3, 6 and 7, and a path of 7 or fewer segments fails
        // the size check and returns false.
        final List<String> segments = uri.getPathSegments();
        int operatorPos = segments.size() == 9 ? 4 : 3;

        int networkPos = segments.size() == 9 ? 7 : 6;
        int layerPos = segments.size() == 9 ? 8 : 7;
        if (segments.size() <= layerPos) {
            return false;
        }

        // -1 marks a failed parse, so a segment holding -1 is also treated as no operator.
        int operator = -1;
        try {
            operator = Integer.parseInt(segments.get(operatorPos));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (operator != -1) {
            // Dashes become commas and the text is upper-cased before lookup, so "a-b" is looked
            // up as "A,B". An unknown code falls back to LTE, and an unknown layer name to
            // COVERAGE.
            NetworkClass networkClass = NetworkClass.fromCode(segments.get(networkPos).replace("-", ",").toUpperCase());
            LayerType layerType = LayerType.fromName(segments.get(layerPos).toLowerCase());
            if (networkClass == null) {
                networkClass = NetworkClass.LTE;
            }
            if (layerType == null) {
                layerType = LayerType.COVERAGE;
            }

            LatLng center = null;
            Integer zoom = null;
            String centerStr = uri.getQueryParameter("center");
            String zoomStr = uri.getQueryParameter("zoom");
            if (centerStr != null) {
                // The center must be exactly "lat,lng". Any other shape or a parse error leaves
                // center null, and the stored center is kept.
                final String[] latlng = centerStr.split(",");
                if (latlng.length == 2) {
                    try {
                        center = new LatLng(Float.parseFloat(latlng[0]), Float.parseFloat(latlng[1]));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (zoomStr != null) {
                try {
                    // Only whole numbers are taken, so "12.5" fails and the stored zoom is kept.
                    zoom = Integer.parseInt(zoomStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Preferences are written before the map page is shown, so refreshContent reads the
            // new values.
            AppPreferences.setOperator(this, operator, networkClass, layerType);
            if (center != null) {
                AppPreferences.setCenter(this, center);
            }
            if (zoom != null) {
                AppPreferences.setZoom(this, (float) zoom.intValue());
            }
            // showFragmentAt(0) creates mapFragment when needed, so it is set before
            // refreshContent runs, even on Q where the menu has no map item.
            showFragmentAt(0);
            mapFragment.refreshContent();
        }
        return operator != -1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same routing as onCreate, but the deep link result is ignored and no page is shown when
        // the link does not apply.
        Uri uri = intent.getData();
        String caller = "";
        if (intent.getExtras() != null) {
            caller = intent.getExtras().getString("notificationType","");
        }

        if ("com.brilevex.sdk.BrilevexService".equals(caller)) {
            binding.navigation.setSelectedItemId(R.id.bottom_more);
            startActivity(new Intent(this, SettingsActivity.class).putExtra("com.brilevex.viewer.Preference.FragmentId", 1));
            return;
        } else if ("com.brilevex.sdk.MapTripService".equals(caller)) {
            binding.navigation.setSelectedItemId(R.id.bottom_map_trip);
            return;
        }

        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                handleDeepLink(uri);
            } else if (scheme.equalsIgnoreCase("brilevex")) {
                handleDeepLink(uri);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes at once, whatever entries commitFragment has pushed onto the back stack.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("com.brilevex.viewer.Main.FragmentIndex", fragmentIndex);
        if (mapFragment != null && mapFragment.isAdded()) {
            // Only fragments attached now can be stored; the others are created again later.
            getFragmentManager().putFragment(outState, MapPageFragment.class.getName(), mapFragment);
        }
        if (speedTestFragment != null && speedTestFragment.isAdded()) {
            getFragmentManager().putFragment(outState, SpeedTestFragment.class.getName(), speedTestFragment);
        }
        if (mapTripFragment != null && mapTripFragment.isAdded()) {
            getFragmentManager().putFragment(outState, MapTripFragment.class.getName(), mapTripFragment);
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        if (item == mapItem) {
            showFragmentAt(0);
            return true;
        } else if (item == speedTestItem) {
            showFragmentAt(1);
            return true;
        } else if (item == mapTripItem) {
            showFragmentAt(2);
            return true;
        } else if (item == activityItem) {
            showFragmentAt(3);
            return true;
        } else if (item == reportItem) {
            showFragmentAt(4);
            return true;
        } else if (item == moreItem) {
            showFragmentAt(5);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any index other than 0 to 4 falls through to the settings page.
     */
    private void showFragmentAt(int index) {
        fragmentIndex = index;
        Fragment fragment;
        if (index == 0) {
            if (mapFragment == null) {
                mapFragment = new MapPageFragment();
            }
            fragment = mapFragment;
        } else if (index == 1) {
            if (speedTestFragment == null) {
                speedTestFragment = new SpeedTestFragment();
            }
            fragment = speedTestFragment;
        } else if (index == 2) {
            if (mapTripFragment == null) {
                mapTripFragment = new MapTripFragment();
            }
            fragment = mapTripFragment;
        } else if (index == 3) {
            if (activityFragment == null) {
                activityFragment = new ActivityHistoryFragment();
            }
            fragment = activityFragment;
        } else if (index == 4) {
            if (reportProblemFragment == null) {
                reportProblemFragment = ReportProblemFragment.newInstance(false, 0, null);
            }
            fragment = reportProblemFragment;
        } else {
            if (moreFragment == null) {
                moreFragment = new SettingsFragment();
            }
            fragment = moreFragment;
        }

        commitFragment(fragment);
    }

    private void commitFragment(Fragment fragment) {
        FragmentTransaction trans = getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.do_nothing, R.animator.fade_out_down)
                .replace(R.id.main_fragment_host, fragment);

        // A fragment that is not attached yet is pushed onto the back stack. Reselecting the page
        // already shown replaces it without adding an entry.
        if (!fragment.isAdded()) {
            trans.addToBackStack(null);
        }
        trans.commit();
    }

    /**
     * Results are saved through SpeedTestDataLoader. They are appended to the activity list only if
     * that page has been created.
     */
    @Override
    public final void onResultsReady(SpeedTestResults results) {
        new SpeedTestDataLoader(this).saveSpeedTest(results);
        if (activityFragment != null) {
            activityFragment.addItem(results);
        }
    }

    @Override
    public final void onShareRequested() {
        //Check if we have permissions for storage
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5862);
    }

    @Override
    public final void onLocationStartRequested() {
        // Request code 5180 is matched in onRequestPermissionsResult, which then asks the map trip
        // page to enable location.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 5180);
    }

    @Override
    public final void onCancelClicked() { }

    @Override
    public final void onReportSent() { }

    @Override
    public final void onTripUpdated(MapTripResults results) {
        // Saved first, then the activity page is updated and widgets are refreshed on every trip
        // update.
        new MapTripDataLoader(this).saveMapTrip(results);
        if (activityFragment != null) {
            activityFragment.addItem(results);
        }
        //Force widget update
        DisplayUtils.updateWidgets(this);
    }

    @Override
    protected final String getScreenName() {
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, such as from an interrupted request, is ignored. Only the first
        // grant is checked, and a denial does nothing.
        if (grantResults.length > 0) {
            //Permission Granted
            if (requestCode == 5180 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapTripFragment.ensureLocationEnabled();
            }
            else if (requestCode == 5862 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                speedTestFragment.shareResults();
            }
        }
    }

    @Override
    public final void onActivityItemSelected(ActivityItem item) {
        if (item instanceof SpeedTestResults) {
            // Speed test results travel in the intent extra.
            startActivity(new Intent(this, SpeedTestActivity.class).putExtra("com.brilevex.viewer.SpeedTest.Results", item));
        } else if (item instanceof MapTripResults) {
            // Map trip results are handed over through the static field, which is set before the
            // activity starts.
            MapTripActivity.trip = (MapTripResults) item;
            startActivity(new Intent(this, MapTripActivity.class));
        }
    }
}
