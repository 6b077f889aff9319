/*
 * Hosts a settings fragment chosen by an integer id taken from the launching intent. onCreate
 * checks requirements, sets up the toolbar with an up arrow, and adds a SettingsFragment2 carrying
 * that id unless one is already attached to the host container, as after a recreate. The activity
 * keeps that fragment so it can forward permission results to it. getFragmentKey builds its key
 * from the same id.
 */
package com.brilevex.viewer.more;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brilevex.viewer.BaseActivity;
import com.brilevex.viewer.R;

public class SettingsActivity extends BaseActivity {

    private SettingsFragment2 fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // When checkRequirements fails, neither the toolbar nor the fragment is set up, so
        // fragment stays null and later permission results are ignored.
        if (!checkRequirements())
            return;

        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int fragmentId = getIntent().getIntExtra("com.brilevex.viewer.Preference.FragmentId", 0);
        Bundle args = new Bundle();
        args.putInt("com.brilevex.viewer.Preference.FragmentId", fragmentId);
        // Looking up an existing fragment first avoids adding a second copy when the activity is
        // recreated with the fragment already restored.
        fragment = (SettingsFragment2) getFragmentManager().findFragmentById(R.id.settings_host);
        if (fragment == null) {
            fragment = new SettingsFragment2();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_host, fragment)
                    .commit();
        }
    }

    @Override
    protected final String getFragmentKey() {
        int fragmentId = getIntent().getIntExtra("com.brilevex.viewer.Preference.FragmentId", 0);
        // The key varies with the fragment id. For example, id 3 gives
        // "settings|com.brilevex.viewer.Preference.FragmentId:int:3".
        return "settings|com.brilevex.viewer.Preference.FragmentId:int:" + fragmentId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (fragment == null)
            return;
        for (int i = 0; i < permissions.length; i++) {
            // Each permission in the batch is reported separately with the same request code,
            // pairing permissions[i] with grantResults[i].
            fragment.onPermissionResult(requestCode, grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the activity.
        finish();
        return true;
    }
}
