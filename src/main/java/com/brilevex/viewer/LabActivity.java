/*
 * Hosts a ReportProblemFragment in the lab_host container and acts on its listener callbacks:
 * cancelling finishes this activity, and a sent report opens RateCallActivity.
 */
package com.brilevex.viewer;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.viewer.databinding.ActivityLabBinding;
import com.brilevex.viewer.report.RateCallActivity;
import com.brilevex.viewer.report.ReportProblemFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LabActivity extends AppCompatActivity implements ReportProblemFragment.Listener {

    private ActivityLabBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with CalligraphyContextWrapper before the superclass stores
        // it, so inflation in this activity goes through that wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_lab);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, which a second replace would discard for a fresh instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.do_nothing, R.animator.do_nothing)
                    .replace(R.id.lab_host, ReportProblemFragment.newInstance(true, 0, null))
                    .commit();
        }
    }

    @Override
    public final void onCancelClicked() {
        finish();
    }

    @Override
    public final void onReportSent() {
        // This activity is not finished here, so it stays below RateCallActivity on the back
        // stack.
        startActivity(new Intent(this, RateCallActivity.class));
    }

}
