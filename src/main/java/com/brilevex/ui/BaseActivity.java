package com.brilevex.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ViewerApplication;
import com.brilevex.ui.fragment.BaseFragment;
import com.brilevex.viewer.R;

import telsavan.tracking.AnalyticsTracker;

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

        private AnalyticsTracker actionBarHelper;

        /* The action bar of this screen, made on first use. */
        public AnalyticsTracker getActionBarHelper()
            {
                if (actionBarHelper == null)
                    {
                        actionBarHelper = AnalyticsTracker.create(this);
                    }
                return actionBarHelper;
            }

        private Navigation navigation;

        /* The navigation to the home screen's menu entries, made on first use. */
        public Navigation getNavigation()
            {
                if (navigation == null)
                    {
                        navigation = new Navigation(this);
                    }
                return navigation;
            }

        public FragmentManager getFragments()
            {
                return getSupportFragmentManager();
            }

        /* Puts the fragment in the container of the current one. With addToBackStack the back key
         * brings the current one back, with animate the change fades, and with makeCurrent the new
         * fragment (a BaseFragment) becomes the one the help button works on. */
        public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate, boolean makeCurrent)
            {
                FragmentTransaction transaction = getFragments().beginTransaction();
                if (animate)
                    {
                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                transaction.replace(currentFragment.getId(), fragment);
                if (addToBackStack)
                    {
                        transaction.addToBackStack(null);
                    }
                transaction.commit();
                if (makeCurrent)
                    {
                        currentFragment = fragment;
                    }
            }

        /* The intent's extras as the arguments of a fragment. */
        protected Bundle argumentsFrom(Intent intent)
            {
                return intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            }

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

        /* Lays the action bar once the content is set, with the help button that toggleListener
         * serves; subclasses may give the button another listener after this. */
        @Override
        protected void onPostCreate(Bundle savedInstanceState)
            {
                super.onPostCreate(savedInstanceState);
                getActionBarHelper().onPostCreate(savedInstanceState);
                actionButton = (ImageButton) getActionBarHelper().addActionItem(R.drawable.actionbar_help_button,
                        R.string.actionbar_help, toggleListener, false);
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
