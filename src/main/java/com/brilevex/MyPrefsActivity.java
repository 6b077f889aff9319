/*
 * Settings screen built from R.xml.prefs. initPreferences loads the XML and wires the contribution
 * entry, and onCreate attaches click listeners to the legal, experimental and refresh entries when
 * they exist. onResume writes the next wake time and a pairing and campaign status text into
 * summaries. onStop applies the scan preference on leaving: it either stops scanning or
 * reschedules the next wake. A hidden code typed into the experimental dialog switches the
 * allow_allcalls_ho flags and refreshes usage alarms and listeners.
 */
package com.brilevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.PairingKind;
import com.brilevex.coverage.PrefsActivity;
import com.brilevex.coverage.scan.BrilevexScanHelper;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.pairing.PairingService;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.usage.UsageReceiver;
import com.brilevex.wakes.WakeManager;

import java.util.Date;

import telsavan.heatmap.HeatmapManager;
import telsavan.res.R;

public class MyPrefsActivity extends PrefsActivity {

    private boolean wakeResetSkipped;

    @Override
    public void onCreate(Bundle pBundle) {
        // getPreferenceScreen() is dereferenced straight after this call, so the screen must
        // already hold its preferences when super.onCreate returns.
        super.onCreate(pBundle);
        // set action for legal preference
        if(getPreferenceScreen().findPreference("legal") != null){
            getPreferenceScreen().findPreference("legal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(MyPrefsActivity.this, LegalActivity.class);
                    startActivity(intent);

                    return true;
                }
            });
        }
        // set action for experimental_features preference
        if(getPreferenceScreen().findPreference("experimental_features") != null){
            getPreferenceScreen().findPreference("experimental_features").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    showExperimentalDialog();
                    return true;
                }
            });

        }

        // The entry is re-enabled every time the activity is created. After one click it disables
        // itself, so this activity instance clears the tile overlay cache at most once.
        final Preference refreshPreference = getPreferenceScreen().findPreference("refresh_cache_overlay");
        if(refreshPreference != null){
            refreshPreference.setEnabled(true);
            refreshPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // clear cache
                    HeatmapManager.clearTileOverlay();
                    refreshPreference.setEnabled(false);
                    return true;
                }
            });
        }
    }

    /**
     * Returning true without calling super reports every tree click as handled, so the base
     * class's default handling for clicked preferences is skipped.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Google Analytics
        ((ViewerApplication) application).GA_trackPageView("/settings");
        ((ViewerApplication) application).addEventFlag(10L);
        Date tNextWakeDate = WakeManager.getNextWakeTime(this);
        // A null next wake shows the wake_never text. Otherwise the Date's default toString is
        // shown. The nextwake entry is required here, because it is used without a null check.
        if(tNextWakeDate == null){
            // no next wake set, display no wake
            getPreferenceScreen().findPreference("nextwake").setSummary(application.getString(R.string.wake_never));
        } else{
            getPreferenceScreen().findPreference("nextwake").setSummary(String.valueOf(tNextWakeDate));
        }

        Preference tPref = getPreferenceScreen().findPreference("app_version");
        if(tPref != null){
            // Starts from versionName and appends one line per active state. For example, with
            // only campaign pairing and c_i set to "7" but no c_n, the summary becomes the
            // version, then "Campaigns: true", then "Campaign Id 7:<no name>".
            StringBuilder tText = new StringBuilder(versionName);

            if(PairingService.hasGcmRegistrationId(application)){
                tText.append("\n").append("GCM : true");
            }
            if(PairingService.isPaired(application, PairingKind.OUT_OF_BAND_PUSHES)){
                tText.append("\n").append("Push: true");
            }
            if(PairingService.isPaired(application, PairingKind.CAMPAIGN_FLEET)){
                tText.append("\n").append("Campaigns: true");
            }
            if(application.getSharedPrefs().contains("c_i")){
                tText.append("\n").append(String.format("Campaign Id %s:%s",
                        application.getSharedPrefs().getString("c_i", null),
                        application.getSharedPrefs().getString("c_n", "<no name>")));
            }

            tPref.setSummary(tText.toString());
        }

    }

    protected void onStart(){
        super.onStart();
        // reset skip value
        wakeResetSkipped = false;
    }

    protected void onStop() {
        super.onStop();

        // make sure passive scan is either reset or stopped depending on new preferences as soon as we exit
        // from this view
        if (!application.getSharedPrefs().getBoolean("allow_scans",
                application.getConfigurationDefaults().confKeyCollectAnyAllowed())) {
            BrilevexScanHelper.stopScan(this, true);
        } else {
            if (!wakeResetSkipped) {
                WakeManager.resetNextWake("MyPrefsActivity.onStop", application, true, true, false);
            }
        }
    }

    @Override
    protected int getIdentifierTitle() {
        return 0;
    }

    @Override
    protected int getPasswordTitle() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void initPreferences() {
        addPreferencesFromResource(R.xml.prefs);

        PreferenceScreen tProgramme = (PreferenceScreen) findPreference("contribution");
        if(tProgramme != null){
            tProgramme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference pPreference) {
                    MyPrefsActivity.this.startActivity(new Intent(MyPrefsActivity.this, V3PermissionsActivity.class));
                    return true;
                }
            });
        }
    }

    @Override
    public void onActionRequested(String pAction) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        // Returning false without calling super leaves every options item unhandled by this
        // activity.
        return false;
    }


    //=========================================================================================
    // Implementation
    //=========================================================================================


    private void showExperimentalDialog(){
        // The layout is inflated with a null parent because the dialog supplies the container
        // through setView.
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.v3_popup_prefs_experimental_features, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the input view on the dialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText editText = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // apply the entered code
                updateSummary(editText.getText().toString());

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Only four exact, case-sensitive codes act: "tout" and "hocellules" enable, "!tout" and
     * "!hocellules" disable. Any other input, including empty text, changes nothing.
     */
    protected void updateSummary(String inputText) {
        if("tout".equals(inputText) || "hocellules".equals(inputText)){
            // add Call&Phone mobile scans
            // enable permission
            application.getSharedPrefs().edit().putBoolean("allow_allcalls_ho", true).commit();
            application.getSharedPrefs().edit()
                    .putBoolean("allow_allcalls_ho"+CommonCONST.getEnvironment(application), true).commit();
            // send baseline stats
            UsageReceiver.sendInitialConnectivity(this);
            // trigger / reset alarm
            NetworkUsageService.ensureRepeatingDailyAlarm(this);
            NetworkUsageService.requestResync(application);
            // update listener state
            ListenerManagement.updateListenerStates(application);
        } else if("!tout".equals(inputText) || "!hocellules".equals(inputText)){
            // remove Call&Phone mobile scans
            // disable permission
            application.getSharedPrefs().edit().putBoolean("allow_allcalls_ho", false).commit();
            application.getSharedPrefs().edit()
                    .putBoolean("allow_allcalls_ho"+CommonCONST.getEnvironment(application), false).commit();
            // trigger / reset alarm
            NetworkUsageService.ensureRepeatingDailyAlarm(this);
            NetworkUsageService.requestResync(application);
            // update listener state
            ListenerManagement.updateListenerStates(application);
        }
    }
}
