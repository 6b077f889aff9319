/*
 * Runs a swipeable onboarding pager with skip, next and get-started buttons. onCreate wires the
 * pager, indicator and buttons, picks the get-started label from an optional extra or from the
 * permission state, and measures the screen width. During the swipe from the second-to-last page,
 * onPageScrolled uses that width to move a background scroll view and a content scroll view in
 * step with the finger. Skip and get-started both simply finish the activity.
 */
package com.brilevex.viewer.onboarding;

import android.databinding.DataBindingUtil;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.OnboardingBinding;
import com.brilevex.viewer.util.AppPreferences;

public class OnboardingActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private OnboardingBinding binding;
    private int screenWidth;
    private String customButtonText;
    private OnboardingPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);
        // getExtras() returns null when the intent carries no extras, so the field is set to null
        // explicitly in that case.
        if (getIntent().getExtras() != null) {
            customButtonText = getIntent().getExtras()
                    .getString("com.brilevex.viewer.Onboaridng.CustomButtonText", null);
        } else {
            customButtonText = null;
        }

        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        binding.viewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps up to five pages on each side alive, so pages are not rebuilt while
        // swiping back and forth.
        binding.viewPager.setOffscreenPageLimit(5);
        binding.viewPager.addOnPageChangeListener(this);
        binding.pageIndicator.setupWithViewPager(binding.viewPager);

        binding.skipButton.setOnClickListener(this);
        binding.nextButton.setOnClickListener(this);
        binding.getStartedButton.setOnClickListener(this);

        // Text supplied by the caller takes priority; the permissions wording is used only when
        // permissions are missing, and otherwise the layout's own text stays.
        if (customButtonText != null) {
            binding.getStartedButton.setText(customButtonText);
        } else if (!AppPreferences.hasPermissions(this)) {
            binding.getStartedButton.setText(R.string.onboarding_get_started_permissions);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Places the content scroll one full screen width along before any swiping; onPageScrolled
        // sets its position from then on during the last swipe.
        binding.contentScroll.scrollTo(screenWidth, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GradientDrawable rectangle = new GradientDrawable();
        final int color = ContextCompat.getColor(this, R.color.primary);
        rectangle.setColor(color);
    }

    @Override
    public final void onPageSelected(int currentPage) {
        // Not used
    }

    @Override
    public final void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels) {
        // Applies only when currentPage equals pagerAdapter.getCount() minus 2. The background follows
        // the swipe offset and the content stays one screen width behind it. For example, with a
        // width of 1080 and an offset of 300, the background is at 300 and the content at -780.
        if (currentPage == pagerAdapter.getCount() - 2) {
            binding.backgroundScroll.scrollTo(positionOffsetPixels, 0);
            binding.contentScroll.scrollTo(positionOffsetPixels - screenWidth, 0);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int currentPage) {
        // Not used
    }

    @Override
    public void onClick(View v) {
        // Skip and get-started share one branch that only finishes the activity.
        switch (v.getId()) {
            case R.id.onboarding_skip:
            case R.id.onboarding_get_started:
                finish();
                return;

            case R.id.onboarding_next:
                int currentPage = binding.viewPager.getCurrentItem();
                // Moves one page forward with a smooth scroll.
                binding.viewPager.setCurrentItem(currentPage + 1, true);
                return;
        }
    }
}
