/*
 * Screen that shows live cell, Wi-Fi and GPS readings during a field test and manages the
 * field-test notification and the extract dialogs. onCreate wires the action bar and the
 * manual-start toggle, picks the GSM or CDMA signal view from the phone type, and sets fonts;
 * onPostCreate then adds the search and info buttons. From onStart, a delayed message loop through
 * refreshHandler repaints the time offset and the toggle every refreshIntervalMs until the base
 * class's stopped flag is set. Notification id 1 is posted by updatePhoneViews and cancelled by
 * updateTrafficView, and fieldTestRunning records whether it is up.
 */
package com.brilevex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.ui.fieldtest.BaseFieldTestActivity;
import com.brilevex.ui.fieldtest.CancelExtractListener;
import com.brilevex.ui.fieldtest.ExportCancelListener;
import com.brilevex.ui.fieldtest.ExportConfirmListener;
import com.brilevex.ui.fieldtest.ExtractCancelListener;
import com.brilevex.ui.fieldtest.ExtractListener;
import com.brilevex.ui.fieldtest.FieldTestHelper;
import com.brilevex.ui.fieldtest.KeepExtractListener;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.tracking.AnalyticsTracker;

public class DetailsActivity extends BaseFieldTestActivity {
    /**
     * Delay between refresh messages after the first one; at 200 ms the toggle and time offset
     * repaint about five times a second.
     */
    private static int                refreshIntervalMs   = 200;
    private ToggleButton              manualStartToggle;
    private TextView                  timeOffsetView;

    /**
     * Receives the post-create, menu and key events below and supplies the action bar view in
     * which the search and info buttons are looked up.
     */
    final AnalyticsTracker actionBarHelper = AnalyticsTracker.create(this);

    protected ImageButton searchButton;
    protected View.OnClickListener searchClickListener =
            new SearchClickListener(this);

    protected ImageButton infoButton;
    protected View.OnClickListener infoClickListener =
        new InfoClickListener(this);

    private ImageButton forceSendButton;
    private View.OnClickListener forceSendClickListener =
        new ForceSendClickListener(this);

    /**
     * While this is false, updateTimeOffset shows the "not requested" text and never reads
     * CommonCONST.
     */
    boolean                           timeOffsetRequested = false;

    /**
     * True while the ongoing notification counts as posted; onCreate seeds it from the app's
     * scanning or speed state, so a run already in progress does not post a second one.
     */
    private boolean fieldTestRunning = false;

    /**
     * Set after the help arrows are added, so updateNetworkView adds them only the first time the
     * overlay is shown.
     */
    private boolean helpBuilt = false;

    private NotificationManager                              notificationManager;

    private GpsPositionTracker                            positionTracker;
    private boolean unusedFlag = false;
    private long unusedValue = 0L;

    /**
     * Stops the field test and removes its notification.
     */
    final void stopFieldTest() {
        // Stops the collection service first, then updateTrafficView cancels notification id 1 and
        // clears fieldTestRunning.
        stopCollectionService();
        updateTrafficView();
    }

    @Override
    protected void onPostCreate(Bundle paramBundle) {
        super.onPostCreate(paramBundle);

        // Forwarded before the button lookups below, which read the helper's action bar view.
        this.actionBarHelper.onPostCreate(paramBundle);

        // The search button is used without a null check here and in updateGpsView, so the action
        // bar must contain menu_search; the info button is treated as optional.
        this.searchButton = (ImageButton)this.actionBarHelper.getActionBarView()
                .findViewById(R.id.menu_search);
        this.searchButton
                .setBackgroundResource(R.drawable.actionbar_compat_button_selectable);
        this.searchButton.setOnClickListener(this.searchClickListener);

        this.infoButton = (ImageButton) this.actionBarHelper.getActionBarView()
            .findViewById(R.id.menu_info);
        if (this.infoButton != null) {
            this.infoButton.setBackgroundResource(R.drawable.actionbar_compat_button_selectable);
            this.infoButton.setOnClickListener(infoClickListener);
        }

    }

    @Override
    public void onCreate(Bundle paramBundle) {
        // Assigned before super.onCreate so the field-test store is already set while the base
        // class's onCreate runs.
        this.brilevexStore = new FieldTestHelper();
        super.onCreate(paramBundle);
        this.brilevexApp.registerActivity(this);

        this.actionBarHelper.setTitle(getString(R.string.menu_item3_text), 0);

        this.actionBarHelper.init();

        // create a force send button
        this.forceSendButton = (ImageButton) this.actionBarHelper.addActionItem(
            R.drawable.actionbar_forcesend_button, R.string.app_name, null, false);
        // addActionItem can return null, so the listener and background are applied only when a
        // button came back.
        if (forceSendButton != null) {
            forceSendButton.setOnClickListener(forceSendClickListener);
            this.forceSendButton.setBackgroundResource(R.drawable.actionbar_compat_button_selectable);
        }

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The non-short-circuit OR evaluates both app states; if either is active,
        // updatePhoneViews will not post the notification again.
        fieldTestRunning = (this.brilevexApp.isScanning() | this.brilevexApp.isSpeedRunning());

        this.manualStartToggle = ((ToggleButton) findViewById(R.id.details_manual_start_speed_toggle));
        this.manualStartToggle.setOnClickListener(new ManualStartClickListener(this));

        // Only GSM and CDMA phones pick a signal view here; for any other phone type rssiView
        // keeps the value it had before.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            this.rssiView = ((TextView)findViewById(R.id.details_gsm_dbm));
        } else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            this.rssiView = ((TextView)findViewById(R.id.details_cdma_dbm));
        }
        // Sets the toggle from the app state right away, before the first refresh message arrives
        // a second after onStart.
        updateManualToggle();
        this.timeOffsetView = ((TextView) findViewById(R.id.details_timeoffset_value));
        applyTypefaces();

        View contentView = findViewById(R.id.details_top_button_section);
        // The top button section is hidden on this screen.
        contentView.setVisibility(View.GONE);
    }

    /**
     * Ids missing from the current layout are skipped, because findViewById returns null for them.
     */
    private void applyTypefaceTo(int paramInt, Typeface paramTypeface) {
        TextView localTextView = (TextView) findViewById(paramInt);
        if (localTextView != null) {
            localTextView.setTypeface(paramTypeface);
        }

    }

    /**
     * Labels and Wi-Fi values are set through id lookups that tolerate missing views; the view
     * fields after them are dereferenced directly, so each must already be non-null.
     */
    private void applyTypefaces() {
        applyTypefaceTo(R.id.details_gsm_carrier_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_cid_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_lac_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_mccmnc_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_psc_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_bsid_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_carrier_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_nid_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_sid_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gps_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gps_satellites_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gps_speed_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gps_accuracy_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_points_pending_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_data_sending_status_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_data_phone_id_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_data_sending_status_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_timeoffset_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_dbm_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_dbm_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_gsm_dbm, Fonts.TITLE);
        applyTypefaceTo(R.id.details_cdma_dbm, Fonts.TITLE);

        applyTypefaceTo(R.id.details_wifi_bssid, Fonts.VALUE);
        applyTypefaceTo(R.id.details_wifi_bssid_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_wifi_link_speed, Fonts.VALUE);
        applyTypefaceTo(R.id.details_wifi_link_speed_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_wifi_rssi, Fonts.VALUE);
        applyTypefaceTo(R.id.details_wifi_rssi_title, Fonts.TITLE);
        applyTypefaceTo(R.id.details_wifi_ssid, Fonts.VALUE);
        applyTypefaceTo(R.id.details_wifi_ssid_title, Fonts.TITLE);

        this.bytesTotalView.setTypeface(Fonts.VALUE);
        this.gpsStatusView.setTypeface(Fonts.VALUE);
        this.headerView.setTypeface(Fonts.VALUE);
        this.gpsSpeedView.setTypeface(Fonts.VALUE);
        this.gpsAltitudeView.setTypeface(Fonts.VALUE);
        this.gpsSatellitesView.setTypeface(Fonts.VALUE);
        this.cellInfoView.setTypeface(Fonts.VALUE);
        this.cellStateView.setTypeface(Fonts.VALUE);
        this.cellSignalView.setTypeface(Fonts.VALUE);
        this.cellOperatorView.setTypeface(Fonts.VALUE);
        this.cellTypeView.setTypeface(Fonts.VALUE);
        this.cellRowView.setTypeface(Fonts.VALUE);
        this.rssiView.setTypeface(Fonts.VALUE);
        this.qualityView.setTypeface(Fonts.VALUE);
        this.sinrView.setTypeface(Fonts.VALUE);
        this.networkActivityView.setTypeface(Fonts.VALUE);
        this.connectionView.setTypeface(Fonts.VALUE);
        this.cellIdView.setTypeface(Fonts.VALUE);
        this.nameView.setTypeface(Fonts.VALUE);
        this.subtitleView.setTypeface(Fonts.VALUE);
        this.bandView.setTypeface(Fonts.VALUE);
        this.signalLevelView.setTypeface(Fonts.VALUE);
        this.modeView.setTypeface(Fonts.VALUE);
        this.bandwidthView.setTypeface(Fonts.VALUE);
        this.signalQualityView.setTypeface(Fonts.VALUE);
        this.pathLossView.setTypeface(Fonts.VALUE);
        this.rssiDbmView.setTypeface(Fonts.VALUE);
        this.bssidView.setTypeface(Fonts.VALUE);
        this.ssidView.setTypeface(Fonts.VALUE);
        this.wifiLinkSpeedView.setTypeface(Fonts.VALUE);
        this.wifiRssiView.setTypeface(Fonts.VALUE);

    }

    /**
     * Shows the ongoing "field tests in progress" notification, if not shown yet.
     */
    protected void updatePhoneViews() {
        // The flag makes repeated calls post the notification only once, until updateTrafficView
        // clears it.
        if (fieldTestRunning == false) {
            fieldTestRunning = true;
            // Tapping the notification reopens this activity class; FLAG_UPDATE_CURRENT reuses a
            // matching pending intent and replaces its extras.
            Intent i = new Intent(this,this.getClass());
            Notification notification = new Notification(R.drawable.statusbar_icon, "Field tests in progress", System.currentTimeMillis());
            // Ongoing and no-clear, so the user cannot dismiss it; only cancel with id 1 removes
            // it.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notification.setLatestEventInfo(this, "Field tests in progress", "Touch here to go back to the app", PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Removes the field test notification.
     */
    public void updateTrafficView() {
        // Id 1 is the same id updatePhoneViews posts with.
        notificationManager.cancel(1);
        fieldTestRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the search button's selected state each time the screen comes back to the front.
        updateGpsView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // start the periodic refresh
        refreshHandler.sendEmptyMessageDelayed(MSG_SCREEN_ON, 1000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (positionTracker != null) {
            positionTracker.stop(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {
        // The helper gets the first chance; the superclass handles the menu only when the helper
        // returns false.
        return (this.actionBarHelper.onCreateOptionsMenu(aMenu))
            || (super.onCreateOptionsMenu(aMenu));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        return (this.actionBarHelper.onOptionsItemSelected(menuItem))
            || (super.onOptionsItemSelected(menuItem));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys use the same order as the menu: the helper first, the superclass only if the helper
        // does not consume the key.
        return (this.actionBarHelper.onKeyDown(keyCode, event))
            || (super.onKeyDown(keyCode, event));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Ids 0, 1 and 2 map to the export, extract and cancel-extract confirmations; any other id
        // yields an empty alert dialog.
        switch (dialogId) {
            case 0: {
                // The message is formatted with the stored nms_max_id_last_extract value, or -1
                // when that preference has never been saved.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.details_extractdialog_title)
                        .setMessage(getString(R.string.details_wipedialog_text, brilevexApp
                                .getPreferences().getLong("nms_max_id_last_extract", -1)))
                        .setPositiveButton(android.R.string.yes, new ExportConfirmListener(this))
                        .setNegativeButton(android.R.string.no, new ExportCancelListener(this))
                        .create();
            }
            case 1:
                return new AlertDialog.Builder(this).setTitle(R.string.details_extractdialog_title)
                        .setMessage(R.string.details_extractdialog_text)
                        .setPositiveButton(android.R.string.yes, new ExtractListener(this))
                        .setNegativeButton(android.R.string.no, new ExtractCancelListener(this))
                        .create();
            case 2:
                return new AlertDialog.Builder(this).setTitle(R.string.details_extractdialog_title)
                        .setMessage(R.string.details_canceldialog_text)
                        .setPositiveButton(android.R.string.yes, new CancelExtractListener(this))
                        .setNegativeButton(android.R.string.no, new KeepExtractListener(this))
                        .create();
        }
        return new AlertDialog.Builder(this).create();
    }

    private void updateManualToggle() {
        manualStartToggle.setChecked(isManualStartEnabled());
    }

    /**
     * True when either a speed test or a scan is running; this drives the manual-start toggle on
     * every refresh.
     */
    final boolean isManualStartEnabled() {
        return brilevexApp.isSpeedRunning() || brilevexApp.isScanning();
    }

    /**
     * Checks three states in order: not requested, syncing until the task reports done, and then
     * either the offset or a failure.
     */
    private void updateTimeOffset() {
        if (timeOffsetRequested == false) {
            timeOffsetView.setText(R.string.details_timeoffset_notrequested);
            timeOffsetView.setBackgroundColor(Color.TRANSPARENT);
        } else if (CommonCONST.isTimeOffsetTaskDone() == false) {
            timeOffsetView.setText(R.string.details_timeoffset_syncing);
            timeOffsetView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Long offset = CommonCONST.getTimeOffset(this.brilevexApp);
            // After the task is done, a null offset counts as a failure: the field turns red and a
            // new refresh is requested, and this repeats on each refresh tick while the offset
            // stays null.
            if (offset == null) {
                timeOffsetView.setText(R.string.details_timeoffset_failed);
                timeOffsetView.setBackgroundColor(Color.RED);
                CommonCONST.refreshTimeOffset(true, this.brilevexApp);
            } else {
                // The value is shown as a bare number, so an offset of 1500 displays as 1500 with
                // no unit.
                timeOffsetView.setText(String.valueOf(offset));
                timeOffsetView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Message to refresh views in the activity.
     */
    static private final int MSG_SCREEN_ON = 1;

    @Override
    protected boolean handleRefreshMessage(int what) {
        // Only MSG_SCREEN_ON is handled here; any other code goes to the base class.
        if (what == MSG_SCREEN_ON) {
            try {
                // update time offset information
                updateTimeOffset();

                // update manual start toggle
                updateManualToggle();

                // call display refresh again later if not stopped
                if (stopped == false) {
                    // Reached only when both updates return normally; the catch below swallows any
                    // Throwable thrown by them.
                    refreshHandler.sendEmptyMessageDelayed(MSG_SCREEN_ON, refreshIntervalMs);
                }
            } catch (Throwable e) {
                // ignored
            }
            return true;
        }
        return super.handleRefreshMessage(what);
    }

    @Override
    protected Class getServiceClass() {
        // Tells the base activity which service this screen uses.
        return ScannerService.class;
    }

    /**
     * Clears the selected state of the search button.
     */
    public void updateGpsView() {
        if (this.searchButton.isSelected()) {
            this.searchButton.setSelected(false);
        }
    }

    /**
     * Toggles the help overlay, building its arrows the first time it is shown.
     */
    public void updateNetworkView() {
        if (this.helpVisible == true) {
            this.helpOverlay.setVisibility(View.INVISIBLE);
            this.helpVisible = false;
        } else {
            if (this.helpBuilt == false) {
                // The close-arrow text belongs to the overlay, so it is looked up inside the
                // overlay rather than in the activity.
                final TextView helpText = (TextView)this.helpOverlay.findViewById(R.id.help_close_arrow_text);
                helpText.setTypeface(Fonts.HELP);
                showHelpArrows();
                this.helpBuilt = true;
            }
            this.helpOverlay.setVisibility(View.VISIBLE);
            this.helpVisible = true;
        }
    }

    /**
     * Each arrow ties a help string to a view in this screen's layout; the number pairs are passed
     * to addArrow exactly as written.
     */
    protected void showHelpArrows() {

        // this is for the signal strength
        helpArrows.addArrow(this, helpOverlay,
                                findViewById(R.id.details_signal_strength_data),
                                getString(R.string.details_help_voice),
                                0, 3,
                                R.drawable.help_arrow_to_right);

        // this is for the number of pending points

        helpArrows.addArrow(this, helpOverlay,
                findViewById(R.id.details_points_pending_title),
                getString(R.string.details_help_pending),
                5, 3,
                R.drawable.help_arrow_to_topright_rounded);

        // this is for the number of satellites

        helpArrows.addArrow(this, helpOverlay,
                findViewById(R.id.details_gps_satellites_title),
                getString(R.string.details_help_satellites),
                9, 3,
                R.drawable.help_arrow_to_topright_rounded);
    }
}
