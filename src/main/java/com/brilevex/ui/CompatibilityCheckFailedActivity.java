/*
 * Shows the failure cause passed in the "cause" extra and offers two buttons. One finishes the
 * screen and kills the process. The other opens a share chooser with a report built from
 * app.getFrom(), the inherited versionName, an anonymous phone id, build fields and the cause. The
 * action bar gets a custom title view, and each start records event flag 21.
 */
package com.brilevex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.activities.BaseSherlockFragmentActivity;
import com.brilevex.common.CommonCONST;
import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

/**
 * Supposed to be called when the compatibility check has failed.
 */
public class CompatibilityCheckFailedActivity extends BaseSherlockFragmentActivity {
    /**
     * Looked up in onCreate before applyTypefaces, which dereferences both.
     */
    private TextView checkText;
    private TextView causeText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_compatibility_check_failed);

        causeText = (TextView) findViewById(R.id.compatibility_check_cause);
        checkText = (TextView) findViewById(R.id.compatibility_check_text);

        applyTypefaces();

        // The same cause string is reused in the report text below; a missing extra gives null,
        // which string concatenation writes as "null".
        final String cause = getIntent().getStringExtra("cause");
        causeText.setText(cause);

        Button buttonKill = (Button) findViewById(android.R.id.button1);
        buttonKill.setTypeface(FontManager.fontSetBSecond);
        buttonKill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing and then killing its own process ends every component running in it,
                // not only this screen.
                CompatibilityCheckFailedActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        Button buttonReport = (Button) findViewById(android.R.id.button2);
        buttonReport.setTypeface(FontManager.fontSetBSecond);
        buttonReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain lets any app handling plain text take the report,
                // not only email clients.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Incompatibility report");
                // app and versionName come from the base activity, so that base's onCreate must
                // have run before this click.
                emailIntent.putExtra(Intent.EXTRA_TEXT, app.getFrom() + "\n"
                        + versionName + "\n\n"
                        + "Phone anonymous id : " + CommonCONST.getAnonymousPhoneId(app)
                        + "\n"
                        + "Model:" + Build.DEVICE + "\n"
                        + "Display:" + Build.DISPLAY + "\n"
                        + "version:" + Build.VERSION.RELEASE + "\n"
                        + "sdk:" + Build.VERSION.SDK_INT + "\n"
                        + "\n"
                        + "Causes:" + "\n"
                        + cause);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"bugs@reports.example"});
                Intent chooser = Intent.createChooser(emailIntent, "Email");
                startActivityForResult(chooser, 0);
            }
        });

        setupActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recorded on every start, not only the first.
        app.addEventFlag(21L);
    }

    /**
     * Turns off the standard title and home/up and shows an inflated view, so the title can use a
     * FontManager typeface.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitleView = inflator.inflate(R.layout.v3_actionbar_custom_title, null);
        ((TextView) customTitleView.findViewById(R.id.action_bar_title))
                .setTypeface(FontManager.fontSetBFirst);
        ((TextView) customTitleView.findViewById(R.id.action_bar_title))
                .setText(R.string.v3_ab_compatibility_check_failed_activity_title);
        actionBar.setCustomView(customTitleView);
    }

    private void applyTypefaces() {
        checkText.setTypeface(FontManager.fontSetBSecond);
        causeText.setTypeface(FontManager.fontSetAFourth);
    }
}
