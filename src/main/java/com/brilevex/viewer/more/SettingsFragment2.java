package com.brilevex.viewer.more;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.R;
import com.brilevex.sdk.BrilevexSDK;

/**
 * One settings page, chosen by the "FragmentId" argument: 0 the general settings, 1 the data
 * collection settings that are handed to the SDK.
 */
public class SettingsFragment2 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String KEY_BACKGROUND_SCANNING = "com.brilevex.viewer.Preferences.BackgroundScanning";
    static final String KEY_DATA_COLLECTION = "com.brilevex.viewer.Preferences.DataCollection";
    static final String KEY_FG_SERVICE = "com.brilevex.viewer.Preferences.FgService";
    static final String KEY_CALL_NOTIFICATION = "com.brilevex.viewer.Preferences.CallNotification";
    private static final int REQUEST_LOCATION = 7410;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fragmentId = getArguments() != null ? getArguments().getInt("com.brilevex.viewer.Preference.FragmentId", 0) : 0;
        addPreferencesFromResource(fragmentId == 1 ? R.xml.preferences_data_collection : R.xml.preferences_general);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        BrilevexSDK sdk = ((Brilevex) getActivity().getApplication()).getSdk();
        if (sdk == null) {
            return;
        }
        boolean value = Boolean.TRUE.equals(prefs.getAll().get(key));
        if (KEY_BACKGROUND_SCANNING.equals(key)) {
            // Background scans need the location permission; the switch waits for the answer.
            if (value && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ((SwitchPreference) findPreference(key)).setChecked(false);
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                sdk.setBackgroundScanningEnabled(value);
            }
        } else if (KEY_DATA_COLLECTION.equals(key)) {
            if (value) {
                sdk.enableSDK();
            } else {
                sdk.disableSDK();
            }
        } else if (KEY_FG_SERVICE.equals(key)) {
            if (value) {
                sdk.startFGService();
            } else {
                sdk.stopFGService();
            }
        } else if (KEY_CALL_NOTIFICATION.equals(key)) {
            sdk.setCallNotificationState(value);
        }
    }

    /**
     * A granted location permission turns on the background scanning the user asked for.
     */
    public final void onPermissionResult(int requestCode, boolean granted) {
        if (requestCode == REQUEST_LOCATION && granted) {
            SwitchPreference preference = (SwitchPreference) findPreference(KEY_BACKGROUND_SCANNING);
            if (preference != null) {
                preference.setChecked(true);
            }
        }
    }
}
