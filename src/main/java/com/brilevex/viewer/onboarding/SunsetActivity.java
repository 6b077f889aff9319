/*
 * Shows a one-off screen with a continue button, using a Calligraphy-wrapped context. Both the
 * continue button and the back key mark the screen as shown in AppPreferences before finishing, so
 * either way out records it in the same way.
 */
package com.brilevex.viewer.onboarding;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.SunsetBinding;
import com.brilevex.viewer.util.AppPreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SunsetActivity extends AppCompatActivity {

    private SunsetBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        AppPreferences.markSunsetShown(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sunset);

        // The anonymous listener uses this captured reference to mark the screen as shown and to
        // finish the activity.
        final SunsetActivity activity = this;
        binding.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppPreferences.markSunsetShown(activity);
                activity.finish();
            }
        });
    }
}
