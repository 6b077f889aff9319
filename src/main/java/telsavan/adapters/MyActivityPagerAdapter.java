/*
 * Builds the pages of the My Activity pager. The constructor decides once whether to show a
 * transitions page, then creates the fragments in display order. getItem and getCount read that
 * fragment list. getPageTitle picks the title array matching the same showTransitions flag, so
 * each title array must keep the same order as the fragment list.
 */
package telsavan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.fragments.V3MyActivityNewsFragment;
import com.brilevex.fragments.V3MyMapTripsNewsFragment;
import com.brilevex.fragments.V3MyTransitionsNewsFragment;
import com.brilevex.fragments.V3SpeedtestHistoryFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import telsavan.res.Res;

public class MyActivityPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    private ArrayList<Fragment> fragments;
    private BrilevexApplication app;
    private boolean showTransitions;
    private static final int[] titlesWithoutTransitions = {
            Res.StringRes.v3_my_activity_fragment_summary_title,
            Res.StringRes.v3_my_activity_fragment_my_trips_title,
            Res.StringRes.v3_my_activity_fragment_speedtest_title
    };
    /**
     * Same order as the fragment list when transitions are shown: summary, transitions, trips,
     * speed test.
     */
    private static final int[] titlesWithTransitions = {
            Res.StringRes.v3_my_activity_fragment_summary_title,
            Res.StringRes.v3_my_activity_fragment_network_transitions_title,
            Res.StringRes.v3_my_activity_fragment_my_trips_title,
            Res.StringRes.v3_my_activity_fragment_speedtest_title
    };

    /**
     * Static, so every new instance overwrites it; it holds the index of the last page, 3 with
     * transitions (four pages) and 2 without (three pages).
     */
    public static int pageCount = 0;

    public MyActivityPagerAdapter(BrilevexApplication fragmentContext, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.app = fragmentContext;
        // Transitions are shown only when event or full collection is allowed and the shared
        // preference flag is true; the flag defaults to false.
        this.showTransitions = (CommonCONST.isEventCollectionAllowed(app) || CommonCONST.isFullCollectionAllowed(app))
                && app.getSharedPrefs().getBoolean("app.myactivity.tab.transition.transition.show",false);

        fragments = new ArrayList<Fragment>();
        V3MyActivityNewsFragment f1 = V3MyActivityNewsFragment.newInstance(null);
        V3MyMapTripsNewsFragment f2 = V3MyMapTripsNewsFragment.newInstance(null);
        V3SpeedtestHistoryFragment f3 = V3SpeedtestHistoryFragment.newInstance(null);
        V3MyTransitionsNewsFragment f4 = V3MyTransitionsNewsFragment.newInstance(null);

        fragments.add(f1);
        // The transitions page goes second, right after the summary page, matching
        // titlesWithTransitions.
        if(showTransitions) {
            fragments.add(f4);
        }
        fragments.add(f2);
        fragments.add(f3);
        pageCount = showTransitions ? 3 : 2;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return showTransitions ?
                app.getString(titlesWithTransitions[position]) : app.getString(titlesWithoutTransitions[position]) ;
    }


    @Override
    public int getIconResId(int i) {
        return 0;
    }
}
