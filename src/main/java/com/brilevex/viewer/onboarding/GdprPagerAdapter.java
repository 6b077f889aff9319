package com.brilevex.viewer.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The GDPR pages: the tracking choice when it is asked for, then the privacy confirmation.
 */
class GdprPagerAdapter extends FragmentPagerAdapter {

    private final boolean askForTracking;

    GdprPagerAdapter(FragmentManager fm, boolean askForTracking) {
        super(fm);
        this.askForTracking = askForTracking;
    }

    @Override
    public Fragment getItem(int position) {
        if (askForTracking && position == 0) {
            return new TrackingConsentFragment();
        }
        return new GdprConfirmationFragment();
    }

    @Override
    public int getCount() {
        return askForTracking ? 2 : 1;
    }
}
