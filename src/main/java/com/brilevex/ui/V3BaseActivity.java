/*
 * Base for AppCompat screens. onCreate caches the application as a ViewerApplication and reads the
 * version name. onStart and onStop report the screen through app.uiIsRunning and
 * app.uiIsNoLongerRunning. Any Throwable from saving state or going back is swallowed.
 */
package com.brilevex.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.ViewerApplication;

public abstract class V3BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so onStart, onStop and subclasses rely on super.onCreate having run first.
     */
    public ViewerApplication app;
    protected String versionName; // Application version

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            // failures while saving the state are ignored
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.uiIsRunning(this);
    }

    @Override
    protected void onStop() {
        app.uiIsNoLongerRunning(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = ((ViewerApplication) this.getApplication());

        // get version name
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            // The fallback text carries the exception message in place of a version.
            versionName = "ERROR_GETTING_VERSION-" + e1.getMessage();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable e) {
            // failures while going back are ignored
        }
    }

}
