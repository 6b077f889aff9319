/*
 * Asks the user to choose a contribution level on a seek bar and stores it as four boolean
 * preferences. The seek bar listener keeps the bar on 1, 3 or 5. The button maps the level to
 * "allow_drops", "allow_scans", "allow_auto_scan" and "events_collect", commits them, opens the
 * home activity with "ipc" true and finishes. onStop stops scanning when "allow_scans" is false.
 */
package com.brilevex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;
import com.brilevex.coverage.scan.BrilevexScanHelper;
import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

public class PermissionsActivity extends Activity {
    private BrilevexApplicationWithGoogleAnalytics application;
    private String versionName; // Application version

    private SeekBar seekBar;
    private TextView questionText;


    private TextView titleText;
    private TextView topText;
    private TextView nextText;

    @Override
    protected void onStart() {
        super.onStart();
        application.uiIsRunning(this);
        // Tracked on every start, including a return to this screen.
        application.GA_trackPageView("/permissions/display");
    }


    @Override
    protected void onStop() {
        application.uiIsNoLongerRunning(this);
        super.onStop();

        // if the user did not accept scans, we stop the scan service.
        if (!application.getSharedPrefs().getBoolean("allow_scans", application.getConfigurationDefaults().confKeyCollectAnyAllowed())) {
            BrilevexScanHelper.stopScan(this, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = ((BrilevexApplicationWithGoogleAnalytics) this.getApplication());

        // get version name
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            versionName = "ERROR_GETTING_VERSION-" + e1.getMessage();
        }

        // Must come before the findViewById calls, which return views from this layout.
        setContentView(R.layout.activity_permissions);

        titleText = ((TextView) findViewById(R.id.permissions_title));
        // Html.fromHtml lets these string resources carry markup.
        titleText.setText(Html.fromHtml(application.getString(R.string.permissions_title)));

        questionText = (TextView) findViewById(R.id.permissions_question);
        questionText.setText(Html
                .fromHtml(application.getString(R.string.permissions_permission_question)));

        topText = (TextView) findViewById(R.id.permissions_text_top);
        nextText = (TextView) findViewById(R.id.permissions_text_next);

        seekBar = (SeekBar) findViewById(R.id.permissions_seekbar);
        // the seek bar snaps to the three levels 1, 3 and 5
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, 0 or 1 becomes 1, 2 or 3 becomes 3, and 4 or more becomes 5.
                if (seekBar.getProgress() < 2) {
                    seekBar.setProgress(1);
                } else if (seekBar.getProgress() < 4) {
                    seekBar.setProgress(3);
                } else {
                    seekBar.setProgress(5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made here report fromUser false, so the clamp does not
                // re-enter itself; it keeps dragged values within 1 to 5.
                if (fromUser) {
                    if (progress < 1) {
                        seekBar.setProgress(1);
                    } else if (progress > 5) {
                        seekBar.setProgress(5);
                    }
                }
            }
        });

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = application.getSharedPrefs().edit();
                // Any progress other than 1, 3 or 5 reaches default and returns without committing
                // or leaving the screen.
                switch (seekBar.getProgress()) {
                    case 1:
                        application.GA_trackPageView("/permissions/nocontrib");
                        edit.putBoolean("allow_drops", false);
                        edit.putBoolean("allow_scans", false);
                        edit.putBoolean("allow_auto_scan", false);
                        edit.putBoolean("events_collect", false);
                        break;
                    case 3:
                        application.GA_trackPageView("/permissions/active");
                        edit.putBoolean("allow_drops", true);
                        edit.putBoolean("allow_scans", true);
                        edit.putBoolean("allow_auto_scan", false);
                        edit.putBoolean("events_collect", false);
                        break;
                    case 5:
                        application.GA_trackPageView("/permissions/passive");
                        edit.putBoolean("allow_drops", true);
                        edit.putBoolean("allow_scans", true);
                        edit.putBoolean("allow_auto_scan", true);
                        edit.putBoolean("events_collect", true);
                        break;
                    default:
                        return;
                }
                // commit writes synchronously, so the home activity and onStop's "allow_scans"
                // check see the new values.
                edit.commit();
                startActivity(new Intent(PermissionsActivity.this, V3HomeActivity.class).putExtra("ipc", true));
                PermissionsActivity.this.finish();
            }
        });

        applyTypefaces();
    }

    /**
     * Every id looked up here must exist in activity_permissions, or the cast view is null and
     * setTypeface throws.
     */
    private void applyTypefaces() {
        titleText.setTypeface(FontManager.fontSetBSecond);
        topText.setTypeface(FontManager.fontSetBSecond);
        nextText.setTypeface(FontManager.fontSetBSecond);
        questionText.setTypeface(FontManager.fontSetBSecond);

        ((TextView) findViewById(R.id.permissions_level_0))
                .setTypeface(FontManager.fontSetBSecond);
        ((TextView) findViewById(R.id.permissions_level_1))
                .setTypeface(FontManager.fontSetBSecond);
        ((TextView) findViewById(R.id.permissions_level_2))
                .setTypeface(FontManager.fontSetBSecond);

        ((TextView) findViewById(R.id.permission_foreground_title))
                .setTypeface(FontManager.fontSetBSecond);
        ((TextView) findViewById(R.id.permission_foreground_text))
                .setTypeface(FontManager.fontSetBSecond);
        ((TextView) findViewById(R.id.permission_background_title))
                .setTypeface(FontManager.fontSetBSecond);
        ((TextView) findViewById(R.id.permission_background_text))
                .setTypeface(FontManager.fontSetBSecond);
    }

}
