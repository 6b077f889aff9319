/*
 * Maps Android layout resource ids and root-view tags to binding classes for 33 layouts.
 * getLayoutId turns a tag string into a layout resource id through InnerLayoutIdLookup.
 * getDataBinder turns that id into a compact internal number through INTERNAL_LAYOUT_ID_LOOKUP,
 * checks the view's tag against the one string that layout accepts, and builds the matching
 * binding. All three tables are filled once in static initializers and only read afterwards;
 * convertBrIdToString reads InnerBrLookup, and collectDependencies names one further mapper from
 * the data-binding library.
 */
package com.brilevex.viewer;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.brilevex.viewer.databinding.ActivityGdprBindingImpl;
import com.brilevex.viewer.databinding.ActivityLabBindingImpl;
import com.brilevex.viewer.databinding.ActivityLegalBindingImpl;
import com.brilevex.viewer.databinding.ActivityMainBindingImpl;
import com.brilevex.viewer.databinding.ActivityOnboardingBindingImpl;
import com.brilevex.viewer.databinding.ActivityRateCallBindingImpl;
import com.brilevex.viewer.databinding.ActivitySpeedTestBindingImpl;
import com.brilevex.viewer.databinding.ActivitySplashBindingImpl;
import com.brilevex.viewer.databinding.ActivitySunsetBindingImpl;
import com.brilevex.viewer.databinding.DialogDoneBindingImpl;
import com.brilevex.viewer.databinding.DialogEnableLocationBindingImpl;
import com.brilevex.viewer.databinding.DialogMapTripErrorBindingImpl;
import com.brilevex.viewer.databinding.DialogNewTripBindingImpl;
import com.brilevex.viewer.databinding.DialogNumberPickerPreferenceBindingImpl;
import com.brilevex.viewer.databinding.DialogSettingsBindingImpl;
import com.brilevex.viewer.databinding.FragmentActivityBindingImpl;
import com.brilevex.viewer.databinding.FragmentGdprPrivacyBindingImpl;
import com.brilevex.viewer.databinding.FragmentGdprTrackingBindingImpl;
import com.brilevex.viewer.databinding.FragmentMapBindingImpl;
import com.brilevex.viewer.databinding.FragmentMapTripBindingImpl;
import com.brilevex.viewer.databinding.FragmentMoreBindingImpl;
import com.brilevex.viewer.databinding.FragmentOnboardingPageBindingImpl;
import com.brilevex.viewer.databinding.FragmentReportProblemBindingImpl;
import com.brilevex.viewer.databinding.FragmentSpeedTestBindingImpl;
import com.brilevex.viewer.databinding.ItemActivityBindingImpl;
import com.brilevex.viewer.databinding.ItemCountryBindingImpl;
import com.brilevex.viewer.databinding.ItemMoreBindingImpl;
import com.brilevex.viewer.databinding.ItemOperatorBindingImpl;
import com.brilevex.viewer.databinding.MapTripBindingImpl;
import com.brilevex.viewer.databinding.MapTripLocationBindingImpl;
import com.brilevex.viewer.databinding.MapTripSplashBindingImpl;
import com.brilevex.viewer.databinding.TabMapMenuBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Internal layout numbers run from 1 to 33 with no gaps or repeats, and 0 is never used,
     * because SparseIntArray.get returns 0 for a missing key and getDataBinder treats 0 as an
     * unknown layout. A new layout needs a new number here, an entry in both lookup tables and a
     * case in the switch, with the same tag string in the case and in InnerLayoutIdLookup.
     */
    private static final int LAYOUT_ACTIVITYGDPR = 1;

    private static final int LAYOUT_ACTIVITYLAB = 2;

    private static final int LAYOUT_ACTIVITYLEGAL = 3;

    private static final int LAYOUT_ACTIVITYMAIN = 4;

    private static final int LAYOUT_ACTIVITYMAPTRIP = 5;

    private static final int LAYOUT_ACTIVITYONBOARDING = 6;

    private static final int LAYOUT_ACTIVITYRATECALL = 7;

    private static final int LAYOUT_ACTIVITYSPEEDTEST = 8;

    private static final int LAYOUT_ACTIVITYSPLASH = 9;

    private static final int LAYOUT_ACTIVITYSUNSET = 10;

    /**
     * Numbers follow the alphabetical order of the layout names; the switch matches by value, so
     * that order only keeps the lists easy to compare.
     */
    private static final int LAYOUT_DIALOGDONE = 11;

    private static final int LAYOUT_DIALOGENABLELOCATION = 12;

    private static final int LAYOUT_DIALOGMAPTRIPERROR = 13;

    private static final int LAYOUT_DIALOGNEWTRIP = 14;

    private static final int LAYOUT_DIALOGNUMBERPICKERPREFERENCE = 15;

    private static final int LAYOUT_DIALOGSETTINGS = 16;

    private static final int LAYOUT_FRAGMENTACTIVITY = 17;

    private static final int LAYOUT_FRAGMENTGDPRPRIVACY = 18;

    private static final int LAYOUT_FRAGMENTGDPRTRACKING = 19;

    private static final int LAYOUT_FRAGMENTMAP = 20;

    private static final int LAYOUT_FRAGMENTMAPTRIP = 21;

    private static final int LAYOUT_FRAGMENTMORE = 22;

    private static final int LAYOUT_FRAGMENTONBOARDINGPAGE = 23;

    private static final int LAYOUT_FRAGMENTREPORTPROBLEM = 24;

    private static final int LAYOUT_FRAGMENTSPEEDTEST = 25;

    private static final int LAYOUT_ITEMACTIVITY = 26;

    private static final int LAYOUT_ITEMCOUNTRY = 27;

    private static final int LAYOUT_ITEMMORE = 28;

    private static final int LAYOUT_ITEMOPERATOR = 29;

    private static final int LAYOUT_MAPTRIP = 30;

    private static final int LAYOUT_MAPTRIPLOCATION = 31;

    private static final int LAYOUT_MAPTRIPSPLASH = 32;

    private static final int LAYOUT_TABMAPMENU = 33;

    /**
     * Keyed by R.layout resource ids, which are large and scattered, so a sparse map is used
     * rather than an array indexed by id; the initial capacity of 33 equals the number of entries
     * put below, and the values are the internal numbers above.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(33);

    static {
        // Runs once when the class is initialised, so every getDataBinder call sees all 33
        // entries; nothing else in the class writes to this map.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_gdpr, LAYOUT_ACTIVITYGDPR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_lab, LAYOUT_ACTIVITYLAB);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_legal, LAYOUT_ACTIVITYLEGAL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_map_trip, LAYOUT_ACTIVITYMAPTRIP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_rate_call, LAYOUT_ACTIVITYRATECALL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_speed_test, LAYOUT_ACTIVITYSPEEDTEST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sunset, LAYOUT_ACTIVITYSUNSET);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_done, LAYOUT_DIALOGDONE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_enable_location, LAYOUT_DIALOGENABLELOCATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_map_trip_error, LAYOUT_DIALOGMAPTRIPERROR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_new_trip, LAYOUT_DIALOGNEWTRIP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_number_picker_preference, LAYOUT_DIALOGNUMBERPICKERPREFERENCE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_settings, LAYOUT_DIALOGSETTINGS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_activity, LAYOUT_FRAGMENTACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gdpr_privacy, LAYOUT_FRAGMENTGDPRPRIVACY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gdpr_tracking, LAYOUT_FRAGMENTGDPRTRACKING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_map, LAYOUT_FRAGMENTMAP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_map_trip, LAYOUT_FRAGMENTMAPTRIP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_more, LAYOUT_FRAGMENTMORE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding_page, LAYOUT_FRAGMENTONBOARDINGPAGE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_report_problem, LAYOUT_FRAGMENTREPORTPROBLEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_speed_test, LAYOUT_FRAGMENTSPEEDTEST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_activity, LAYOUT_ITEMACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_country, LAYOUT_ITEMCOUNTRY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_more, LAYOUT_ITEMMORE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_operator, LAYOUT_ITEMOPERATOR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_trip, LAYOUT_MAPTRIP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_trip_location, LAYOUT_MAPTRIPLOCATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_trip_splash, LAYOUT_MAPTRIPSPLASH);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tab_map_menu, LAYOUT_TABMAPMENU);
    }

    /**
     * Builds the binding for one inflated root view. Example: R.layout.activity_lab maps to 2, the
     * tag must equal "layout/activity_lab_0", and an ActivityLabBindingImpl wrapping view is
     * returned. A layout id absent from the table gives null, an untagged view gives
     * RuntimeException, and a tag from another layout gives IllegalArgumentException.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // An id not put in the static block yields 0, the default value of SparseIntArray.get.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // Unknown layouts skip the tag check entirely: view is never read and null is returned at
        // the end.
        if(localizedLayoutId > 0) {
            // The tag is read once and compared with String.equals in each case, so a tag that is
            // not a String never matches a literal and is reported as invalid.
            final Object tag = view.getTag();
            if(tag == null) {
                // A known layout on an untagged view is an error rather than a null result,
                // because the view cannot be checked against the layout.
                throw new RuntimeException("view must have a tag");
            }
            // There is no default branch: each of the 33 numbers the lookup can produce has a case
            // that returns or throws, so control never leaves this switch normally.
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYGDPR: {
                    // An exact match is required; a tag from any other layout, even one whose name
                    // starts the same way, falls through to the throw.
                    if("layout/activity_gdpr_0".equals(tag)) {
                        return new ActivityGdprBindingImpl(component, view);
                    }
                    // The message names the expected layout and the received tag, which shows when
                    // a view was inflated from the wrong layout.
                    throw new IllegalArgumentException("The tag for activity_gdpr is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYLAB: {
                    if("layout/activity_lab_0".equals(tag)) {
                        return new ActivityLabBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_lab is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYLEGAL: {
                    if("layout/activity_legal_0".equals(tag)) {
                        return new ActivityLegalBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_legal is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYMAIN: {
                    if("layout/activity_main_0".equals(tag)) {
                        return new ActivityMainBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                }
                // activity_map_trip and map_trip (number 30) are separate layouts with separate
                // tags and binding classes; the exact string comparison keeps them apart.
                case  LAYOUT_ACTIVITYMAPTRIP: {
                    if("layout/activity_map_trip_0".equals(tag)) {
                        return new com.brilevex.viewer.databinding.ActivityMapTripBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_map_trip is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYONBOARDING: {
                    if("layout/activity_onboarding_0".equals(tag)) {
                        return new ActivityOnboardingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYRATECALL: {
                    if("layout/activity_rate_call_0".equals(tag)) {
                        return new ActivityRateCallBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_rate_call is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSPEEDTEST: {
                    if("layout/activity_speed_test_0".equals(tag)) {
                        return new ActivitySpeedTestBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_speed_test is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSPLASH: {
                    if("layout/activity_splash_0".equals(tag)) {
                        return new ActivitySplashBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSUNSET: {
                    if("layout/activity_sunset_0".equals(tag)) {
                        return new ActivitySunsetBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_sunset is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGDONE: {
                    if("layout/dialog_done_0".equals(tag)) {
                        return new DialogDoneBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_done is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGENABLELOCATION: {
                    if("layout/dialog_enable_location_0".equals(tag)) {
                        return new DialogEnableLocationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_enable_location is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGMAPTRIPERROR: {
                    if("layout/dialog_map_trip_error_0".equals(tag)) {
                        return new DialogMapTripErrorBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_map_trip_error is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGNEWTRIP: {
                    if("layout/dialog_new_trip_0".equals(tag)) {
                        return new DialogNewTripBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_new_trip is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGNUMBERPICKERPREFERENCE: {
                    if("layout/dialog_number_picker_preference_0".equals(tag)) {
                        return new DialogNumberPickerPreferenceBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_number_picker_preference is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGSETTINGS: {
                    if("layout/dialog_settings_0".equals(tag)) {
                        return new DialogSettingsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTACTIVITY: {
                    if("layout/fragment_activity_0".equals(tag)) {
                        return new FragmentActivityBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTGDPRPRIVACY: {
                    if("layout/fragment_gdpr_privacy_0".equals(tag)) {
                        return new FragmentGdprPrivacyBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_gdpr_privacy is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTGDPRTRACKING: {
                    if("layout/fragment_gdpr_tracking_0".equals(tag)) {
                        return new FragmentGdprTrackingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_gdpr_tracking is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTMAP: {
                    if("layout/fragment_map_0".equals(tag)) {
                        return new FragmentMapBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_map is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTMAPTRIP: {
                    if("layout/fragment_map_trip_0".equals(tag)) {
                        return new FragmentMapTripBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_map_trip is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTMORE: {
                    if("layout/fragment_more_0".equals(tag)) {
                        return new FragmentMoreBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_more is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTONBOARDINGPAGE: {
                    if("layout/fragment_onboarding_page_0".equals(tag)) {
                        return new FragmentOnboardingPageBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_onboarding_page is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTREPORTPROBLEM: {
                    if("layout/fragment_report_problem_0".equals(tag)) {
                        return new FragmentReportProblemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_report_problem is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSPEEDTEST: {
                    if("layout/fragment_speed_test_0".equals(tag)) {
                        return new FragmentSpeedTestBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_speed_test is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMACTIVITY: {
                    if("layout/item_activity_0".equals(tag)) {
                        return new ItemActivityBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMCOUNTRY: {
                    if("layout/item_country_0".equals(tag)) {
                        return new ItemCountryBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_country is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMMORE: {
                    if("layout/item_more_0".equals(tag)) {
                        return new ItemMoreBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_more is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMOPERATOR: {
                    if("layout/item_operator_0".equals(tag)) {
                        return new ItemOperatorBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_operator is invalid. Received: " + tag);
                }
                case  LAYOUT_MAPTRIP: {
                    if("layout/map_trip_0".equals(tag)) {
                        return new MapTripBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for map_trip is invalid. Received: " + tag);
                }
                case  LAYOUT_MAPTRIPLOCATION: {
                    if("layout/map_trip_location_0".equals(tag)) {
                        return new MapTripLocationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for map_trip_location is invalid. Received: " + tag);
                }
                case  LAYOUT_MAPTRIPSPLASH: {
                    if("layout/map_trip_splash_0".equals(tag)) {
                        return new MapTripSplashBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for map_trip_splash is invalid. Received: " + tag);
                }
                // Highest internal number, 33, which also matches the initial capacity given to
                // both lookup tables.
                case  LAYOUT_TABMAPMENU: {
                    if("layout/tab_map_menu_0".equals(tag)) {
                        return new TabMapMenuBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for tab_map_menu is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for a layoutId absent from INTERNAL_LAYOUT_ID_LOOKUP, since every known
        // number returns or throws inside the switch.
        return null;
    }

    /**
     * Multi-root variant: it only validates the first view's tag for a known layout and never
     * builds a binding, so every path ends in null or an exception.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array returns null before the lookup, so views[0] below always exists.
        if(views == null || views.length == 0) {
            return null;
        }
        // Same lookup and the same rule that 0 means an unknown layout as in the single-view
        // method.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked; the rest of the array is not read.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        // No layout here is bound from multiple root views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag maps to 0, the same value returned for an unknown tag, so callers cannot tell
        // the two apart.
        if (tag == null) {
            return 0;
        }
        // Example: "layout/dialog_done_0" yields R.layout.dialog_done, which getDataBinder maps to
        // 11 and turns into a DialogDoneBindingImpl; the tag strings here must equal those in the
        // switch for that round trip to work.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        // A missing key gives null from the HashMap; it is turned into 0 here instead of being
        // unboxed, which would throw NullPointerException.
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 is stored, under "_all"; any other id returns null from SparseArray.get.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // A new list on each call, sized for its single element.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The data-binding library's base adapters mapper is the only dependency this mapper
        // reports.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holds the id-to-name table read by convertBrIdToString; as a static nested class it is
     * initialised when sKeys is first accessed, not when the outer class loads.
     */
    static final class InnerBrLookup {
        /**
         * Initial capacity 2, with one entry put below.
         */
        static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
        sKeys.put(0, "_all");
    }
}

    /**
     * Tag-to-resource-id table for getLayoutId, the reverse direction of the tag checks in
     * getDataBinder; it is initialised on the first getLayoutId call that reaches sKeys.
     */
    static final class InnerLayoutIdLookup {
        /**
         * Initial capacity 33 matches the 33 tags put below, one for each layout.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(33);

    static {
        // Each key is the tag string that the matching case in getDataBinder accepts. Each value
        // is the R.layout id that INTERNAL_LAYOUT_ID_LOOKUP maps to that case's number.
        sKeys.put("layout/activity_gdpr_0", R.layout.activity_gdpr);
        sKeys.put("layout/activity_lab_0", R.layout.activity_lab);
        sKeys.put("layout/activity_legal_0", R.layout.activity_legal);
        sKeys.put("layout/activity_main_0", R.layout.activity_main);
        // Keys are compared as whole strings, so "layout/activity_map_trip_0" and
        // "layout/map_trip_0" resolve to different layouts.
        sKeys.put("layout/activity_map_trip_0", R.layout.activity_map_trip);
        sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
        sKeys.put("layout/activity_rate_call_0", R.layout.activity_rate_call);
        sKeys.put("layout/activity_speed_test_0", R.layout.activity_speed_test);
        sKeys.put("layout/activity_splash_0", R.layout.activity_splash);
        sKeys.put("layout/activity_sunset_0", R.layout.activity_sunset);
        sKeys.put("layout/dialog_done_0", R.layout.dialog_done);
        sKeys.put("layout/dialog_enable_location_0", R.layout.dialog_enable_location);
        sKeys.put("layout/dialog_map_trip_error_0", R.layout.dialog_map_trip_error);
        sKeys.put("layout/dialog_new_trip_0", R.layout.dialog_new_trip);
        sKeys.put("layout/dialog_number_picker_preference_0", R.layout.dialog_number_picker_preference);
        sKeys.put("layout/dialog_settings_0", R.layout.dialog_settings);
        sKeys.put("layout/fragment_activity_0", R.layout.fragment_activity);
        sKeys.put("layout/fragment_gdpr_privacy_0", R.layout.fragment_gdpr_privacy);
        sKeys.put("layout/fragment_gdpr_tracking_0", R.layout.fragment_gdpr_tracking);
        sKeys.put("layout/fragment_map_0", R.layout.fragment_map);
        sKeys.put("layout/fragment_map_trip_0", R.layout.fragment_map_trip);
        sKeys.put("layout/fragment_more_0", R.layout.fragment_more);
        sKeys.put("layout/fragment_onboarding_page_0", R.layout.fragment_onboarding_page);
        sKeys.put("layout/fragment_report_problem_0", R.layout.fragment_report_problem);
        sKeys.put("layout/fragment_speed_test_0", R.layout.fragment_speed_test);
        sKeys.put("layout/item_activity_0", R.layout.item_activity);
        sKeys.put("layout/item_country_0", R.layout.item_country);
        sKeys.put("layout/item_more_0", R.layout.item_more);
        sKeys.put("layout/item_operator_0", R.layout.item_operator);
        sKeys.put("layout/map_trip_0", R.layout.map_trip);
        sKeys.put("layout/map_trip_location_0", R.layout.map_trip_location);
        sKeys.put("layout/map_trip_splash_0", R.layout.map_trip_splash);
        sKeys.put("layout/tab_map_menu_0", R.layout.tab_map_menu);
    }
}
    
}
