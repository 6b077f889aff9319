/*
 * Shows a rating prompt as a dialog-only screen, launched by maybeShowRating when its checks pass.
 * maybeShowRating requires that the market details intent resolves, that the configuration enables
 * rating, that shouldAskForRating passes and that a network is connected. It then adds one to the
 * "v3-AEC" counter on every call, whether or not the prompt was shown. Both dialog buttons close
 * the activity. OK opens the market page and always sets "AFR_na". Cancel sets "AFR_na" only when
 * never-show-again is ticked. While "AFR_na" is set, shouldAskForRating returns false.
 */
package com.brilevex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;

import java.util.List;

import telsavan.res.R;

public class AskForRatingActivity extends Activity
    {
        /**
         * Set in onCreate and used by the lifecycle methods and both dialog listeners; the cast
         * needs the Application to be a ViewerApplication.
         */
        private ViewerApplication application;

        @Override
        protected void onCreate(final Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                application = ((ViewerApplication) this.getApplication());
            }

        @Override
        protected void onStop()
            {
                // Pairs with registerVisibleActivity in onStart and runs before super.onStop, so
                // the application drops this screen before it stops.
                application.unregisterVisibleActivity(this);
                super.onStop();
            }

        @Override
        protected void onStart()
            {
                super.onStart();
                application.addEventFlag(20L);
                application.registerVisibleActivity(this);


                // Called from onStart, so each start builds and shows a new dialog;
                // maybeShowRating launches the screen with NO_HISTORY, so leaving it normally ends
                // it.
                showRatingDialog();

            }


        private void showRatingDialog()
            {
                final OkCancelDialog dialog = new OkCancelDialog(AskForRatingActivity.this, true, true);

                dialog.setTitleRes(R.string.askforrating_dialog_title);
                dialog.setContentRes(R.string.askforrating_dialog_text);

                dialog.setCancelListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                        {
                            // Dismissed before finish so the dialog window is not left attached to
                            // a finishing activity.
                            dialog.dismiss();
                            if (dialog.isNeverShowAgainChecked())
                                {
                                    // commit writes synchronously, so the next shouldAskForRating
                                    // call already sees the flag.
                                    application.getSharedPrefs().edit().putBoolean("AFR_na", true).commit();
                                    application.GA_trackPageView("/askforrating/cancel_nevershowagain");
                                }
                            else
                                {
                                    application.GA_trackPageView("/askforrating/cancel");
                                }
                            AskForRatingActivity.this.finish();
                        }
                });

                dialog.setOkListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                        {
                            dialog.dismiss();
                            // Same market URI that maybeShowRating checked with canHandleIntent
                            // before launching this screen.
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);

                            // Choosing to rate sets the flag regardless of the checkbox, so the
                            // user is not asked again.
                            application.getSharedPrefs().edit().putBoolean("AFR_na", true).commit();
                            application.GA_trackPageView("/askforrating/gotomarket");
                            AskForRatingActivity.this.finish();
                        }
                });
                dialog.show();
                application.GA_trackPageView("/askforrating/display");

            }


        // ////////////////////////////////// STATIC METHODS ////////////////////////////////////////////////////////////
        static public boolean canHandleIntent(BrilevexApplication app, Intent intent)
            {
                // Returns true when at least one activity resolves the intent; with flags 0 the
                // query is not filtered, and an empty list gives false.
                PackageManager packageManager = app.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                return list.size() > 0;
            }

        /**
         * Maybe displays a popup asking to rate the application.
         * The popup is only displayed when a market app can open the details page, rating is enabled in the configuration,
         * the application events counter is a multiple of 5 and a network is connected.
         * The application events counter is incremented in any case.
         */
        public static void maybeShowRating(BrilevexApplication context)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                if (canHandleIntent(context, intent)) // is a market app installed?
                    {
                        if (context.getConfigurationDefaults().isAskForRatingEnabled())
                            {
                                // The counter is read before the increment below, so with "AEC" 0
                                // and "v3-AEC" 4 this call sees 4 and skips, and the next call
                                // sees 5 and may show.
                                if (AskForRatingActivity.shouldAskForRating(context) && isNetworkConnected(context))
                                    {
                                        // NEW_TASK is needed because the context is the
                                        // application, not an activity; the other flags keep the
                                        // prompt out of the back stack and recents.
                                        final Intent displayRatingIntent = new Intent(context, AskForRatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        context.startActivity(displayRatingIntent);
                                    }
                            }
                    }
            // increment application events counter
            context.getSharedPrefs().edit().putInt("v3-AEC", (context.getSharedPrefs().getInt("v3-AEC", 0) + 1)).commit();
        }

        public static boolean shouldAskForRating(BrilevexApplication context)
            {
                // Sums the older "AEC" counter and "v3-AEC"; e.g. 7 plus 3 gives 10, a multiple of
                // 5, so the result is true if "AFR_na" is unset.
                final int counter = context.getSharedPrefs().getInt("AEC", 0) + context.getSharedPrefs().getInt("v3-AEC", 0);
                return (!context.getSharedPrefs().getBoolean("AFR_na", false))
                // only ask for rating based on the total of the events counters of all versions
                // counter > 0 is required because 0 % 5 == 0 would otherwise enable rating
                        && counter > 0 && (counter % 5) == 0;
            }

        private static boolean isNetworkConnected(Context context)
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means no connection, which gives false.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }

    }
