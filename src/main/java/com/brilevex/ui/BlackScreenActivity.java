/*
 * Keeps the screen on at nearly the lowest brightness while this activity is started, and reports
 * its start and stop to the application through uiIsRunning and uiIsNoLongerRunning.
 */
package com.brilevex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brilevex.common.BrilevexApplication;

public class BlackScreenActivity extends Activity
    {
        private BrilevexApplication application;

        @Override
        protected void onCreate(final Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                application = (BrilevexApplication) this.getApplication();
            }

        @Override
        protected void onStop()
            {
                application.uiIsNoLongerRunning(this);
                super.onStop();
            }

        @Override
        protected void onStart()
            {
                super.onStart();
                application.uiIsRunning(this);
                Window window = getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // Both settings belong to this window only; screenBrightness is on a 0 to 1 scale,
                // so 0.01 is close to the minimum while this screen is shown.
                params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                params.screenBrightness = 0.01f;
                this.getWindow().setAttributes(params);

                window.setAttributes(params);
            }
    }
