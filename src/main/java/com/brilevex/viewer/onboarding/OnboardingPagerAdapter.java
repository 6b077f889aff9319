package com.brilevex.viewer.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brilevex.viewer.R;

/**
 * The onboarding pages: what the app shows, one page each.
 */
class OnboardingPagerAdapter extends FragmentPagerAdapter {

    private static final int[][] PAGES = {
            {R.drawable.ic_logo, R.string.onboarding_title_1, R.string.onboarding_text_1},
            {R.drawable.ic_coverage_white_24dp, R.string.onboarding_title_2, R.string.onboarding_text_2},
            {R.drawable.ic_speed_test_white_24dp, R.string.onboarding_title_3, R.string.onboarding_text_3},
            {R.drawable.btm_nav_map_trip, R.string.onboarding_title_4, R.string.onboarding_text_4},
    };

    OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return OnboardingPageFragment.newInstance(PAGES[position][0], PAGES[position][1], PAGES[position][2]);
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }
}
