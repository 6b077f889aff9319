/*
 * Collects a one-to-five star rating for a call, described by ScanResults passed in the intent.
 * Star taps update the stars field, the star images and a label. The done button is enabled by a
 * star choice and disabled while the checkbox is ticked. Done sends ratings of 4 or 5 to the SDK
 * as a Report and opens ReportProblemActivity for lower ratings. Cancel with the checkbox ticked
 * turns call notifications off in both preferences and the SDK.
 */
package com.brilevex.viewer.report;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import com.brilevex.sdk.ScanResults;
import com.brilevex.sdk.report.Report;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.RateCallBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DisplayUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RateCallActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private RateCallBinding binding;
    private ScanResults scanResults;
    private int stars;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_rate_call);

        // Held only to be passed along, either in the intent to ReportProblemActivity or inside a
        // Report.
        scanResults = (ScanResults) getIntent().getSerializableExtra("scan");
        // 0 means no star has been chosen yet, which onCheckedChanged uses to keep done disabled.
        stars = 0;

        binding.star1.setOnClickListener(this);
        binding.star2.setOnClickListener(this);
        binding.star3.setOnClickListener(this);
        binding.star4.setOnClickListener(this);
        binding.star5.setOnClickListener(this);
        binding.checkbox.setOnCheckedChangeListener(this);
        binding.cancelButton.setOnClickListener(this);
        binding.doneButton.setOnClickListener(this);

        DisplayUtils.tintCheckBox(this, binding.checkbox, R.color.middle_gray, R.color.primary);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rate_call_cancel:
                // A ticked checkbox turns call notifications off, but the choice is saved and
                // applied to the SDK only on this cancel path.
                if (binding.checkbox.isChecked()) {
                    AppPreferences.setCallNotificationEnabled(this, false);
                    ((Brilevex) getApplication()).getSdk().setCallNotificationState(false);
                }
                finish();
                return;

            case R.id.rate_call_done:
                // Ratings below 4 go to the problem report screen with the star count and scan.
                // For example, 2 stars opens ReportProblemActivity with 2, while 4 stars files a
                // Report directly.
                if (stars < 4) {
                    startActivity(
                            new Intent(this, ReportProblemActivity.class)
                                    .putExtra("com.brilevex.viewer.ReportProblemFragment.Stars", stars)
                                    .putExtra("com.brilevex.viewer.ReportProblemActivity.Scan", scanResults)
                    );
                } else {
                    // The third constructor argument is null on this path, and the device
                    // manufacturer and model are copied from the scan.
                    Report report = new Report(stars, scanResults, null);
                    report.deviceManufacturer = scanResults.deviceManufacturer;
                    report.deviceModel = scanResults.deviceModel;
                    ((Brilevex) getApplication()).getSdk().addReport(report);
                }
                finish();
                return;

            case R.id.rate_call_star_1:
                setStars(1);
                binding.ratingLabel.setText(R.string.rate_call_bad);
                return;

            case R.id.rate_call_star_2:
                setStars(2);
                binding.ratingLabel.setText(R.string.rate_call_poor);
                return;

            case R.id.rate_call_star_3:
                setStars(3);
                binding.ratingLabel.setText(R.string.rate_call_fair);
                return;

            case R.id.rate_call_star_4:
                setStars(4);
                binding.ratingLabel.setText(R.string.rate_call_good);
                return;

            case R.id.rate_call_star_5:
                setStars(5);
                binding.ratingLabel.setText(R.string.rate_call_excellent);
                return;
        }
    }

    private void setStars(int stars) {
        // The label is revealed with an animated transition only while its text is still blank,
        // which is the first tap, because onClick sets the text after this call; later taps just
        // replace the text.
        if (binding.ratingLabel.getText().toString().trim().isEmpty()) {
            TransitionManager.beginDelayedTransition((ViewGroup) binding.getRoot());
            binding.ratingLabel.setVisibility(View.VISIBLE);
        }

        this.stars = stars;
        int resId = R.drawable.ic_star_white_36dp;
        // Indices below stars get the filled star and the rest get the outline. For stars 3, star1
        // to star3 are filled and star4 and star5 are outlined; for 5, i never equals stars, so
        // all five are filled.
        for (int i = 0; i < 5; i++) {
            if (i == stars)
                resId = R.drawable.ic_star_outline_white_36dp;

            if (i == 0)
                binding.star1.setImageResource(resId);
            else if (i == 1)
                binding.star2.setImageResource(resId);
            else if (i == 2)
                binding.star3.setImageResource(resId);
            else if (i == 3)
                binding.star4.setImageResource(resId);
            else if (i == 4)
                binding.star5.setImageResource(resId);
        }
        // A star has now been chosen, so whether done is enabled depends only on the checkbox.
        binding.doneButton.setEnabled(!binding.checkbox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ticking the checkbox always disables done, and unticking enables it only once a star has
        // been chosen.
        binding.doneButton.setEnabled(!isChecked && stars != 0);
    }
}
