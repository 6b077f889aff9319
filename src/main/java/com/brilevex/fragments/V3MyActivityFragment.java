/*
 * Shows a tabbed ViewPager of child pages and reopens the tab that was last shown. onCreateView
 * builds the pager, its MyActivityPagerAdapter on the child fragment manager and the
 * TabPageIndicator once, and later calls reuse the cached root view. onStart picks the start page
 * from the arguments or from AppPrefs, and onStop saves the current page back. Selecting a tab
 * releases the chosen child fragment and resumes it again.
 */
package com.brilevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;
import com.viewpagerindicator.TabPageIndicator;

import telsavan.adapters.MyActivityPagerAdapter;
import telsavan.res.Res;
import telsavan.storage.AppPrefs;
import telsavan.task.TaskRunner;

public class V3MyActivityFragment extends V3BaseSherlockFragment {


    private ActivityPageState pageState;

    public static V3MyActivityFragment newInstance(Bundle parameters) {
        V3MyActivityFragment fragment = new V3MyActivityFragment();
        if (parameters != null) {
            fragment.setArguments(parameters);
        }
        return fragment;
    }

    private View rootView;

    private ViewPager viewPager;
    private TabPageIndicator tabIndicator;

    private MyActivityPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pageState == null) {
            pageState = new ActivityPageState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        viewerApp.setSelectedSection(6l);

        int startPage;
        // A page requested through the arguments is applied only once
        if (getArguments() != null && getArguments().containsKey("EXTRA_MY_ACTIVITY_FRAGMENT_POSITION")) {
            // Only the key's presence is checked here. The index used is the adapter's pageCount
            // field, and it must still pass the bounds check below.
            startPage = pagerAdapter.pageCount;
            getArguments().clear();
        } else {
            startPage = AppPrefs.getLastMyActivityFragment(viewerApp);
        }

        // Out-of-range indexes are skipped, so a saved 3 with a getCount() of 3 leaves the pager
        // where it is. This relies on onCreateView having already created pagerAdapter and
        // viewPager.
        if (startPage < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(startPage);
        }

        viewerApp.GA_trackPageView("/my_stats");
    }

    @Override
    public void onPause() {
        pageState.cancelAll();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageState.finishAll();
        viewerApp.setSelectedSection(6l);
    }

    @Override
    public void onStop() {
        AppPrefs.setLastMyActivityFragment(viewerApp, viewPager.getCurrentItem());
        super.onStop();
    }

    @Override
    public void onDetach() {
        pageState.cancelAll();
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept when the fragment's view is re-created. It must be detached from its
        // old parent before it is returned again, because a view can have only one parent. The
        // setup in the else branch therefore runs only on the first inflation.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(Res.LayoutRes.v3_fragment_mystats, container, false);
            bindViews(rootView);
            setupPager();
            setPageChangeListener();
            ((V3HomeActivity)getActivity()).onFragmentSelected(this, Res.IdRes.v3_leftmenu_id_activity);
        }
        return rootView;
    }


    private void bindViews(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(Res.IdRes.my_activity_pager);
        tabIndicator = (TabPageIndicator) rootView.findViewById(Res.IdRes.my_activity_indicator);
    }

    private void setupPager() {
        pagerAdapter = new MyActivityPagerAdapter(viewerApp, getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Starting from page 0, this keeps pages 1 and 2 created while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        // The adapter must already be set before this call. The call also registers the indicator
        // as the pager's page-change listener, which setPageChangeListener later replaces.
        // styleTabs follows it because linking is what creates the tab views.
        tabIndicator.setViewPager(viewPager);
        styleTabs();
    }

    private void styleTabs() {
        // The indicator's first child holds the tab views. Any child that is not a TextView is
        // skipped. The text size uses COMPLEX_UNIT_PX because getDimension already returns pixels.
        ViewGroup buttons = (ViewGroup) tabIndicator.getChildAt(0);

        int count = buttons.getChildCount();
        for (int i = 0; i < count; i++) {
            View button = buttons.getChildAt(i);
            if (!(button instanceof TextView)) {
                continue;
            }
            ((TextView) button).setTypeface(FontManager.bodyTypeface);
            ((TextView) button).setTextColor(Color.BLACK);
            ((TextView) button).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(Res.DimenRes.tab_indicator_text_size));
        }
    }

    private void setPageChangeListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                V3BaseSherlockFragment childFragment = (V3BaseSherlockFragment) pagerAdapter.getItem(position);
                if (childFragment != null) {
                    childFragment.release();
                }
                // A child kept alive offscreen is not resumed again by the system when its tab is
                // selected. onResume is called by hand so its per-visit work runs, such as the
                // page-view tracking in the news pages.
                if (childFragment != null && childFragment.isFragmentResumed()) {
                    childFragment.onResume();
                }
                // The indicator's own listener was replaced, so this call is forwarded by hand.
                // Without it, the highlighted tab would not follow swipes.
                tabIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // ---------------------------------------------------
    // Nested Classes
    // ---------------------------------------------------

    private class ActivityPageState extends TaskRunner {

    }

}
