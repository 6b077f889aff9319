/*
 * Walks the user through consent pages in a view pager and records a tracking choice. The starting
 * choice comes from stored preferences. Accepting or declining changes it only in memory and moves
 * to page 1. Only onContinue writes it back and returns RESULT_OK, while back returns
 * RESULT_CANCELED without saving anything.
 */
package com.brilevex.viewer.onboarding;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.GdprActivityBinding;
import com.brilevex.viewer.util.AppPreferences;

public class GdprActivity extends AppCompatActivity implements TrackingConsentFragment.ConsentListener,
        GdprConfirmationFragment.Listener {

    private GdprActivityBinding binding;
    private boolean trackingEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_gdpr);
        trackingEnabled = AppPreferences.isTrackingEnabled(this);

        // The flag defaults to true when the extra is missing and is handed to the pager adapter.
        boolean askForTracking = getIntent().getBooleanExtra(
                "com.brilevex.viewer.GdprActivity.askForTracking",
                true
        );

        binding.pager.setAdapter(new GdprPagerAdapter(getSupportFragmentManager(), askForTracking));
        // A limit of 2 keeps up to two pages on each side of the current one alive instead of
        // rebuilding them.
        binding.pager.setOffscreenPageLimit(2);
        binding.indicator.setupWithViewPager(binding.pager);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the stored tracking setting unchanged, even if accept or decline was already
        // tapped.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public final void onAccept() {
        trackingEnabled = true;
        binding.pager.setCurrentItem(1, true);
    }

    @Override
    public final void onDecline() {
        trackingEnabled = false;
        binding.pager.setCurrentItem(1, true);
    }

    @Override
    public final void onContinue() {
        AppPreferences.setTrackingEnabled(this, trackingEnabled);
        setResult(RESULT_OK);
        finish();
    }
}
