/*
 * Shows the map-trip screen, where the user starts and stops a scan with the BACKGROUND trigger
 * and watches its elapsed time and three point counters. onCreateView inflates the layout, binds
 * the views and sets fonts, and it takes the running state from the app, so a re-created view
 * matches a scan that is still going. The start and stop listeners, and a broadcast for a failed
 * scan start, set the shared tripRunning flag and update the buttons and the view flipper
 * together. While the fragment is resumed, a handler ticks once a second; it reads the time and
 * counters from the app only while a trip runs and otherwise shows the last stored counts again.
 */
package com.brilevex.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.CollectTrigger;
import com.brilevex.fragments.dialog.V3CalibrationDialogFragment;
import com.brilevex.ui.OkCancelDialog;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.view.V3MapTripTimeView;
import com.brilevex.util.ui.FontManager;

import telsavan.ar.Res;

public class V3Maptrip2MainFragment extends BaseFragment {

    /**
     * Counter values shown on screen. They are set to zero when a trip starts, refreshed from the
     * app on each tick while it runs, and frozen at their final values when it stops.
     */
    protected int pts2g3g;
    protected int pts4g;
    protected int ptsWifi;
    /**
     * Set in onPause and cleared in onResume; the handler checks it so it stops rescheduling
     * itself while the fragment is not in the foreground.
     */
    private boolean paused;
    private View rootView;
    private ViewFlipper flipper;
    private Button startButton;
    private RelativeLayout stopButtonContainer;
    private RelativeLayout mapContainer;
    private V3MapTripTimeView hoursView;
    private V3MapTripTimeView minutesView;
    private V3MapTripTimeView secondsView;
    private TextView pts2g3gView;
    private TextView pts4gView;
    private TextView ptsWifiView;
    private BroadcastReceiver scanReceiver;
    /**
     * Running state shared by the handler and both button listeners; bindViews sets it first from
     * the app, so it matches a scan already in progress.
     */
    private boolean tripRunning = false;

    /**
     * Opens the maps entry of the left menu with no arguments; the cast needs the host activity to
     * be a V3HomeActivity.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((V3HomeActivity)getActivity()).navigateTo((Bundle) null, Res.IdRes.v3_leftmenu_id_maps);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    /**
     * Arguments are attached only when the bundle is non-null, so passing null leaves
     * getArguments() returning null.
     */
    public static V3Maptrip2MainFragment newInstance(Bundle args) {
        
        V3Maptrip2MainFragment fragment = new V3Maptrip2MainFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The base class supplies the FrameLayout container; the inflated layout is added first
        // and helpOverlay after it, so the overlay is drawn on top.
        FrameLayout parentView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(Res.LayoutRes.v3_fragment_map_trip, container, false);

        // Order matters: bindViews sets tripRunning and the view fields that setupAnimations,
        // applyTypefaces and the two update calls use.
        bindViews();
        setupAnimations();
        applyTypefaces();

        updateButtons(tripRunning);
        updateTrackingView(tripRunning);

        parentView.addView(rootView);
        parentView.addView(helpOverlay);

        // The counters show "0" until the first handler tick, about one second after onResume,
        // writes the stored or live values.
        setPts2g3g("0");
        setPtsWifi("0");
        setPts4g("0");

        ((V3HomeActivity)getActivity()).onFragmentSelected(this, Res.IdRes.v3_leftmenu_id_maptrip);
        return parentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        app.trackEvent(7L);
        // Registered here and removed in onStop, so scan failures are only handled while the
        // fragment is started.
        IntentFilter f = new IntentFilter("com.brilevex.ACTION_FAILED_TO_START_SCAN");
        scanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                STOP_REASON sr = (STOP_REASON)intent.getSerializableExtra("p_scan_sr");
                CollectTrigger why = (CollectTrigger)intent.getSerializableExtra("why");
                // Runs the same path as the stop button, so the screen returns to the launcher
                // state and the final counters are captured.
                if(CollectTrigger.BACKGROUND.equals(why)) // Only consider background failures when in maptrip
                    stopClickListener.onClick(null);
            }};
        app.getBroadcastManager().registerReceiver(scanReceiver, f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting the field to null after unregistering makes a repeated onStop do nothing.
        if(scanReceiver != null) {
            app.getBroadcastManager().unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews() {

        // A trip counts as running only when a scan is active and was started with the BACKGROUND
        // trigger; a scan started for any other reason leaves the launcher showing.
        this.tripRunning = app.isScanRunning() && CollectTrigger.BACKGROUND == app.getWhyStarted();
        
        // Bind the members to the views
        this.flipper = (ViewFlipper) this.rootView.findViewById(Res.IdRes.fragment_maptrip_flipper);
        this.startButton = (Button) this.rootView.findViewById(Res.IdRes.maptrip_start_btn);
        this.stopButtonContainer = (RelativeLayout) this.rootView.findViewById(Res.IdRes.maptrip_stop_btn_container);
        this.mapContainer = (RelativeLayout) this.rootView.findViewById(Res.IdRes.maptrip_map_container);
        this.startButton.setOnClickListener(this.startClickListener);
        this.stopButtonContainer.setOnClickListener(this.stopClickListener);
        this.mapContainer.setOnClickListener(this.mapClickListener);
        this.pts2g3gView = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_2g3g_pts);
        this.pts4gView = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_4g_pts);
        this.ptsWifiView = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_wifi_pts);
        this.hoursView = (V3MapTripTimeView) this.rootView.findViewById(Res.IdRes.maptrip_hours_view);
        this.minutesView = (V3MapTripTimeView) this.rootView.findViewById(Res.IdRes.maptrip_minutes_view);
        this.secondsView = (V3MapTripTimeView) this.rootView.findViewById(Res.IdRes.maptrip_seconds_view);

        this.hoursView.setTitle(Res.StringRes.v3_maptrip2_hours_text);
        this.minutesView.setTitle(Res.StringRes.v3_maptrip2_minutes_text);
        this.secondsView.setTitle(Res.StringRes.v3_maptrip2_seconds_text);
    }

    private void setupAnimations() {
        // Set the animations of the flipper
        this.flipper.setInAnimation(this.app, android.R.anim.fade_in);
        this.flipper.setOutAnimation(this.app, android.R.anim.fade_out);
    }

    private View.OnClickListener startClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Do nothing if a map trip scan was already started
            if(CollectTrigger.BACKGROUND == app.getWhyStarted()) return;
            // Without scan permission a dialog asks first: OK stores allow_scans as true before
            // starting the trip, and Cancel only closes the dialog.
            if(!V3PermissionsActivity.isScanAllowed(app) && getActivity() != null) {
                final OkCancelDialog dialog = new OkCancelDialog(getActivity());
                dialog.setTitle(Res.StringRes.permissions_dialog_title);
                dialog.setContentRes(Res.StringRes.permissions_dialog_text_maptrip);
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
                        resetScan();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                resetScan();
            }
        }
        
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.trackEvent(9L);
            // The flag is cleared before stopScan so the UI switches to the launcher state at
            // once, and handler ticks stop reading live values.
            V3Maptrip2MainFragment.this.tripRunning = false;
            V3Maptrip2MainFragment.this.updateButtons(V3Maptrip2MainFragment.this.tripRunning);
            V3Maptrip2MainFragment.this.updateTrackingView(V3Maptrip2MainFragment.this.tripRunning);
            app.stopScan(STOP_REASON.MANUAL, null);

            // Read right after stopping; because the handler reads the app only while tripRunning
            // is true, these final values stay on screen.
            pts2g3g = app.counterV;
            pts4g = app.maxRetries;
            ptsWifi = app.itemCount + app.remainingCount;

            // Adds one to the stored MtC count on each stop, starting from 0 when the key is
            // absent.
            app.getSharedPrefs().edit().putInt("MtC",
                    app.getSharedPrefs().getInt("MtC", 0) + 1).commit();
            V3CalibrationDialogFragment.maybeShow(app, getFragmentManager(), "ui.mt.end");
        }
    };

    /**
     * The flipper switches between the inactive launcher panel and the progress panel. Each branch
     * moves only when the current child is the other panel, so repeated calls with the same state
     * do not flip it back; each call also records a page view for the state shown.
     */
    private void updateTrackingView(boolean running) {
        if(running) {
            app.GA_trackPageView("/maptrip/running");
            if(flipper.getCurrentView().equals(rootView.findViewById(Res.IdRes.fragment_maptrip_top_inactive))) {
                flipper.showPrevious();
            }
        } else {
            app.GA_trackPageView("/maptrip/launcher");
            if(flipper.getCurrentView().equals(rootView.findViewById(Res.IdRes.fragment_maptrip_top_progress))) {
                flipper.showNext();
            }
        }
    }

    private void updateButtons(boolean running) {
        // Exactly one of the two controls is visible at a time; INVISIBLE keeps the hidden
        // control's layout space.
        startButton.setVisibility(running    ? View.INVISIBLE : View.VISIBLE);
        stopButtonContainer.setVisibility(!running    ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void setupHelp() {
    }

    /**
     * Must run after bindViews, because startButton and the three count views are fields that
     * bindViews sets.
     */
    private void applyTypefaces() {
        this.startButton.setTypeface(FontManager.fontSetAThird);
        TextView stopButton = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_stop_btn_text);
        stopButton.setTypeface(FontManager.fontSetASecond);
        TextView mapButton = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_button_text);
        mapButton.setTypeface(FontManager.fontSetBThird);

        TextView pts2g3gLabel = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_2g3g_units);
        pts2g3gLabel.setTypeface(FontManager.fontSetBSecond);
        TextView pts4gLabel = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_4g_units);
        pts4gLabel.setTypeface(FontManager.fontSetBSecond);
        TextView ptsWifiLabel = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_wifi_units);
        ptsWifiLabel.setTypeface(FontManager.fontSetBSecond);

        this.pts2g3gView.setTypeface(FontManager.fontSetBFourth);
        this.pts4gView.setTypeface(FontManager.fontSetBFourth);
        this.ptsWifiView.setTypeface(FontManager.fontSetBFourth);

        TextView twoGTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_2g_title);
        twoGTitle.setTypeface(FontManager.fontSetBSecond);
        TextView threeGTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_3g_title);
        threeGTitle.setTypeface(FontManager.fontSetBSecond);
        TextView fourGTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_4g_title);
        fourGTitle.setTypeface(FontManager.fontSetBSecond);
        TextView wifiTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_wifi_title);
        wifiTitle.setTypeface(FontManager.fontSetBSecond);
        TextView timeTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_time_title);
        timeTitle.setTypeface(FontManager.fontSetBSecond);

        TextView title = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_title);
        title.setTypeface(FontManager.fontSetBFourth);

        TextView tableInfo = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_table_info);
        tableInfo.setTypeface(FontManager.fontSetBThird);

        TextView tableTitle = (TextView) this.rootView.findViewById(Res.IdRes.maptrip_table_title);
        tableTitle.setTypeface(FontManager.fontSetBThird);
    }

    public void setPts2g3g(String summaryText) {
        this.pts2g3gView.setText(summaryText);
    }

    public void setPts4g(String summaryText) {
        this.pts4gView.setText(summaryText);
    }

    public void setPtsWifi(String summaryText) {
        this.ptsWifiView.setText(summaryText);
    }

    /**
     * Each part goes to its own time view; the values are passed through unchanged, with no range
     * check here.
     */
    public void setTime(int hours, int minutes, int seconds) {
        this.hoursView.setTime(hours);
        this.minutesView.setTime(minutes);
        this.secondsView.setTime(seconds);
    }
    
    public void refreshTime() {
        if (app.isScanRunning()) {
            // Whole seconds since the app's scan start timestamp. For example, 3725 s gives 5
            // seconds and 62 total minutes, which then become 2 minutes and 1 hour; hours are not
            // capped.
            long timeInSec = (System.currentTimeMillis() - app.getScanStartTS()) / 1000;
            // Compute seconds
            int seconds = (int) (timeInSec % 60);
            timeInSec = timeInSec / 60;
            // Compute minutes
            int minutes = (int) (timeInSec % 60);
            // Compute hours
            int hours = (int) (timeInSec / 60);
            // Set them
            setTime(hours, minutes, seconds);
        } else {
            // With no scan running, the clock shows zeros.
            setTime(0, 0, 0);
        }
    }
    
    /**
     * Starts the scan with the BACKGROUND trigger, sets the counters to zero and switches the
     * buttons and flipper to the running state; the next tick then reads live values.
     */
    private void resetScan() {
        app.trackEvent(8L);
        app.startScan(CollectTrigger.BACKGROUND, false);
        
        // Reset values
        pts2g3g = 0;
        pts4g = 0;
        ptsWifi = 0;
        V3Maptrip2MainFragment.this.tripRunning = true;
        updateButtons(V3Maptrip2MainFragment.this.tripRunning);
        updateTrackingView(V3Maptrip2MainFragment.this.tripRunning);

    }
    
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Restarts the one-second loop that the handler ends once it sees paused set.
        updateHandler.sendEmptyMessageDelayed(0, 1000);
    }
    
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * The Handler is built without an explicit Looper, so it binds to the looper of the thread
     * that constructs the fragment, and its callback runs on that thread.
     */
    final Handler updateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // When paused, the message is consumed without being posted again, so the loop ends
            // until onResume posts a new one.
            if(!paused) {
                if(V3Maptrip2MainFragment.this.tripRunning) {
                    refreshTime(); // Refresh time & pts
                    pts2g3g = app.counterV;
                    pts4g = app.maxRetries;
                    // The Wi-Fi figure is the sum of the app's itemCount and remainingCount.
                    ptsWifi = app.itemCount + app.remainingCount;
                }
                // Runs on every tick, even when stopped, so the values frozen by the stop listener
                // or set to zero by resetScan stay displayed.
                V3Maptrip2MainFragment.this.setPts2g3g(String.valueOf(pts2g3g));
                V3Maptrip2MainFragment.this.setPtsWifi(String.valueOf(ptsWifi));
                V3Maptrip2MainFragment.this.setPts4g(String.valueOf(pts4g));

                // Post the next refresh
                updateHandler.sendEmptyMessageDelayed(0, 1000);
                return true;
            }
            return false;
        }
    });
}
