/*
 * Hosts a ReportProblemFragment built from the star count and scan results in the launching
 * intent, and closes when the fragment reports a cancel or a sent report. The star count defaults
 * to -1 when the extra is absent.
 */
package com.brilevex.viewer.report;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.sdk.ScanResults;
import com.brilevex.viewer.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReportProblemActivity extends AppCompatActivity implements
        ReportProblemFragment.Listener {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        // A fragment is built on every onCreate but added only on a first launch; after a recreate
        // the restored fragment stays and this new instance goes unused.
        ReportProblemFragment fragment = ReportProblemFragment.newInstance(
                true,
                getIntent().getIntExtra("com.brilevex.viewer.ReportProblemFragment.Stars", -1),
                (ScanResults) getIntent().getSerializableExtra("com.brilevex.viewer.ReportProblemActivity.Scan")
        );
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.report_problem_host, fragment)
                    .commit();
        }
    }

    @Override
    public final void onCancelClicked() {
        // Both listener callbacks simply close the activity without setting a result.
        finish();
    }

    @Override
    public final void onReportSent() {
        finish();
    }
}
