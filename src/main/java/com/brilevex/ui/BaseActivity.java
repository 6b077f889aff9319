package com.brilevex.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ViewerApplication;
import com.brilevex.ui.fragment.BaseFragment;

/**
 * Base for fragment activities. It reports visibility to the application and routes the help
 * toggle to currentFragment, which must be a BaseFragment or the casts below throw.
 */
public abstract class BaseActivity extends FragmentActivity
    {
        public ViewerApplication app;
        protected String versionName; // Application version

        public Fragment currentFragment;

        protected ImageButton actionButton;
        protected View.OnClickListener toggleListener;

        @Override
        protected void onSaveInstanceState(Bundle outState)
            {
                // Any Throwable from the framework is swallowed, so the activity can continue
                // without saved state.
                try
                    {
                        super.onSaveInstanceState(outState);
                    }
                catch (Throwable e)
                    {
                        // failures while saving the state are ignored
                    }
            }

        /* While the fragment's help is shown, the back key toggles it off instead of going back. */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                boolean ret = false;

                if (keyCode == KeyEvent.KEYCODE_BACK && currentFragment != null && ((BaseFragment) currentFragment).isHelpShown())
                    {
                        // Clicks the button instead of calling toggleHelp directly, so the
                        // button's selected state flips together with the help.
                        actionButton.performClick();
                        ret = true;
                    }
                else
                    {
                        ret = super.onKeyDown(keyCode, event);
                    }

                return ret;
            }

        @Override
        protected void onStart()
            {
                super.onStart();
                // Paired with uiIsNoLongerRunning in onStop, which runs before super.onStop, in
                // reverse order.
                app.uiIsRunning(this);
            }

        @Override
        protected void onStop()
            {
                app.uiIsNoLongerRunning(this);
                super.onStop();
            }

        @Override
        protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

                // Set here and used in onStart and onStop, so subclasses must call super.onCreate
                // first.
                app = ((ViewerApplication) this.getApplication());

                // get version name
                try
                    {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    }
                catch (PackageManager.NameNotFoundException e1)
                    {
                        // The fallback keeps versionName non-null and puts the lookup error into
                        // the text.
                        versionName = "ERROR_GETTING_VERSION-" + e1.getMessage();
                    }

                toggleListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                            {
                                // The listener must be attached to an ImageButton; any other view
                                // throws on this cast.
                                ImageButton button = (ImageButton) v;
                                button.setSelected(!button.isSelected());
                                // With no current fragment, only the button state flips.
                                if (currentFragment != null)
                                    {
                                        ((BaseFragment) currentFragment).toggleHelp();
                                    }
                            }
                    };

            }

        @Override
        public void onBackPressed()
            {
                try
                    {
                        // Any Throwable from the framework's back handling is swallowed and the
                        // activity stays where it is.
                        super.onBackPressed();
                    }
                catch (Throwable e)
                    {
                        // failures while going back are ignored
                    }
            }

    }
