/*
 * Builds the details screen and keeps its time-offset field refreshed. onCreateView installs a
 * DetailsDataHelper before the base class creates the view, then binds the text views, picks the
 * signal-strength view by phone or network type, and applies fonts. onStart posts message 1 after
 * one second. handleMessage answers message 1 by refreshing the time offset and posting itself
 * again every refreshDelay milliseconds until the inherited stopped flag is set. A help overlay is
 * toggled from the arrow button, with one-time setup on its first showing, and forceSend starts
 * the messaging service and shows a toast.
 */
package com.brilevex.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilevex.NetworkType;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;

import telsavan.details.DetailsDataHelper;
import telsavan.log.AppLogger;
import telsavan.resources.R;

/**
 * Displays the collected network, Wi-Fi, GPS and session details.
 */
public class V3DetailsFragment extends V3BaseFieldTestFragment {

	/**
	 * Milliseconds between refresh messages once the loop is running; static, so it is one value
	 * for every instance of this fragment.
	 */
	private static int refreshDelay = 200;
    private TextView timeOffsetValue;
    private GpsPositionTracker gpsTracker;
    private View pointsPendingTitle;
    private NotificationManager notificationManager;
    
    private View gpsSatellitesTitle;
    private boolean scanRunning = false;
    private View helpView;
    /**
     * Tracks whether the help overlay is showing; toggleHelp is the only code that changes it.
     */
    private boolean helpVisible = false;
    private TextView dbmValue, headerTitle;
    private TextView gsmCidValue, gsmLacValue, gsmMccMncValue, gsmPscValue, cdmaBsidValue, cdmaNidValue, cdmaSidValue;
    private TextView wimaxNspName, wimaxBscMac, wimaxNapId, wimaxNspId, wimaxState, wimaxRssi, wimaxCinr, wimaxExtraValue, wimaxAdditionalValue;
    private TextView lteCid, ltePid, lteTac, lteRsrp, lteRsrq, lteCqi, lteRssnr;
    private TextView wifiSsid, wifiBssid, wifiLinkSpeed, wifiRssi, gpsAccuracy, gpsSpeed, activityDetection, outdoorDetection;
    private TextView pointsPending, dataPhoneId, dataSendingStatus, timeOffsetLabel;
  
    
    protected ImageButton helpArrowButton;
    /**
     * Flips the arrow's selected state before toggling the overlay, so the button's look and the
     * overlay's visibility change in the same click.
     */
    protected View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	ImageButton button = (ImageButton)v;
			button.setSelected(!button.isSelected());
			toggleHelp();
        }
    };
    
    /**
     * Guards the first-show setup in toggleHelp so the font and onHelpShown are applied once per
     * fragment instance.
     */
    private boolean helpInitialized = false;
    
    /**
	 * Shows or hides the help view.
	 */
	public void toggleHelp() {
		// Needs helpView, which bindViews assigns in onCreateView, so calling this before the view
		// exists fails. INVISIBLE hides the overlay but keeps its layout space.
		if (helpVisible) {
			helpView.setVisibility(View.INVISIBLE);
			helpVisible = false;
		} else {
			// First showing only: set the handwriting font on the close-arrow text and run the
			// onHelpShown hook, then mark it done.
			if (!helpInitialized){
				TextView clipText = ((TextView) helpView.findViewById(R.id.help_close_arrow_text));
				clipText.setTypeface(FontManager.handwritingFont);
				onHelpShown();
				helpInitialized = true;
			}
			helpView.setVisibility(View.VISIBLE);
			helpVisible = true;
		}
	}
    
    /**
     * Called the first time the help is shown; override this for initialization.
     */
    protected void onHelpShown() {
    	
    }
    
   
    
    /**
     * With null params the fragment is created with no arguments set.
     */
    public static V3DetailsFragment newInstance(Bundle params) {
    	V3DetailsFragment f = new V3DetailsFragment();
        if (params != null)
            f.setArguments(params);
        return f;
    }
    
	public void forceSend() {
		// Starts NetworkMessagingService with the extra "&messageType=" set to -2, then shows a
		// toast built from the two details_forcesend strings.
		viewerApp.startService(new Intent(viewerApp, NetworkMessagingService.class).putExtra("&messageType=", -2));
        UiUtils.showSmallToast(viewerApp, getAppString(R.string.details_forcesend_toast_title), getAppString(R.string.details_forcesend_toast_text), true, true);
	}
	
    @Override
    protected boolean handleMessage(int what) {
        boolean handled = true;
        switch (what) {
            // Message 1 drives the periodic refresh that onStart starts; each pass updates the
            // time offset, runs onDetailsReady and schedules the next pass.
            case 1:
            	// periodic refresh while not paused
                try {
                	updateTimeOffset();
                	onDetailsReady();
                	// Re-posting only while not stopped ends the loop after the fragment stops;
                	// onStart starts it again.
                	if (!stopped) handler.sendEmptyMessageDelayed(1, refreshDelay);
                } catch (Throwable e) {
                    AppLogger.getInstance().writeThrowable(this, e);
                }
                break;
            default:
                // Any other message code goes to the base class, and its result is returned as the
                // handled flag.
                handled = super.handleMessage(what);
        }
        return handled;
    }

    public void resetArrow() {
    	// Only clears the arrow's selected state and does nothing when helpArrowButton is null;
    	// helpVisible is left as it is.
    	if (helpArrowButton != null) {
    		if (helpArrowButton.isSelected()) helpArrowButton.setSelected(false);
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		resetArrow();
        // The same flag value is set in onStart, so it is applied again when the fragment resumes.
        viewerApp.setActiveFlags(12L);
	}
	
    
    @Override
	public void onStop() {
		super.onStop();
		// Releases the GPS tracker registration for this fragment when one exists.
		if (gpsTracker != null) gpsTracker.stop(this);
	}
    
    @Override
    public void onStart() {
    	super.onStart();
        viewerApp.setActiveFlags(12L);
        // The first refresh comes after 1000 ms; later ones follow every refreshDelay ms from
        // handleMessage.
        handler.sendEmptyMessageDelayed(1, 1000L);
        viewerApp.GA_trackPageView("/details");
    }
    
    /**
     * Refreshes the time offset field with a message, an error-coloring or a number, depending on
     * the actual state of the background synchronization task.
     */
    private void updateTimeOffset() {
        // There are three display states: syncing while the task is not done, red "failed" when it
        // is done but returns null, and the offset in seconds otherwise.
        if (!CommonCONST.isTimeOffsetTaskDone()) {
            timeOffsetValue.setText(R.string.details_timeoffset_syncing);
            timeOffsetValue.setBackgroundColor(0);
        } else {
            Long timeOffset = CommonCONST.getTimeOffset(viewerApp);
            if (timeOffset == null) {
                timeOffsetValue.setText(R.string.details_timeoffset_failed);
                timeOffsetValue.setBackgroundColor(Color.RED);
                // Each refresh tick that finds a null offset comes back to this branch, so a
                // refresh is requested again on every tick until an offset is available.
                CommonCONST.refreshTimeOffset(false, viewerApp);
            } else {
                // Long division truncates toward zero: 2500 ms gives "2 s", and -1500 ms gives "-1
                // s".
                timeOffsetValue.setText(String.format("%s s", (timeOffset / 1000)));
                timeOffsetValue.setBackgroundColor(0);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Set before super.onCreateView so the helper is already in place while the base class
    	// creates the view; bindViews then reads rootView, so it must run after super.
    	fieldTestResources = new DetailsDataHelper(); 
    	super.onCreateView(inflater, container, savedInstanceState);
        bindViews(rootView);
        viewerApp.setupApplicationProfile(getActivity());
        notificationManager = (NotificationManager) viewerApp.getSystemService(Context.NOTIFICATION_SERVICE);
            
        // The non-short-circuit | calls both isScanRunning and isSpeedRunning even when the first
        // is true.
        scanRunning = viewerApp.isScanRunning()
                | viewerApp.isSpeedRunning();

        TelephonyManager manager = (TelephonyManager) viewerApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw telephony network type is normalized, then mapped with a type code of 0 in the
        // first position.
        int networkType = NetworkTypes2.normalize(manager.getNetworkType());
        NetworkType netType = NetworkType.fromTypeCodes(0, networkType);
        
        // GSM wins when either the phone type or the mapped network type says GSM. CDMA is chosen
        // only otherwise, and if neither matches dbmValue stays null, which applyTypefaces checks.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || NetworkType.GSM == netType) {
        	dbmValue = (TextView) rootView.findViewById(R.id.details_gsm_dbm);  
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || NetworkType.CDMA == netType) {
        	dbmValue = (TextView) rootView.findViewById(R.id.details_cdma_dbm); 
        }	
        
        onDetailsReady();	
        
        // These are bound here, not in bindViews. timeOffsetValue is ready before the first
        // refresh because onStart posts it only after the view exists.
        timeOffsetValue = (TextView) rootView.findViewById(R.id.details_timeoffset_value);
        pointsPendingTitle = rootView.findViewById(R.id.details_points_pending_title);
        gpsSatellitesTitle = rootView.findViewById(R.id.details_gps_satellites_title);
        
        // Must follow bindViews and the dbmValue choice, since it sets fonts on those fields
        // directly.
        applyTypefaces(rootView);
        
        // The host activity must be a V3HomeActivity, or this cast throws. The activity is told
        // that the details menu entry is selected.
        V3HomeActivity activity = (V3HomeActivity)this.getActivity();
        activity.onFragmentSelected(this, R.id.v3_leftmenu_id_details);      
        return rootView;
    }
    
    private void onDetailsReady() {
    }

    /**
     * Looks up every value view by id once so refreshes and font setup can use the fields; a
     * missing id leaves its field null.
     */
    private void bindViews(View rootView) {
        helpView = rootView.findViewById(R.id.details_help_view);
        headerTitle = (TextView) rootView.findViewById(R.id.details_header_title);
        gsmCidValue = (TextView) rootView.findViewById(R.id.details_gsm_cid);
        gsmLacValue = (TextView) rootView.findViewById(R.id.details_gsm_lac);
        gsmMccMncValue = (TextView) rootView.findViewById(R.id.details_gsm_mccmnc);
        gsmPscValue = (TextView) rootView.findViewById(R.id.details_gsm_psc);
        cdmaBsidValue = (TextView) rootView.findViewById(R.id.details_cdma_bsid);
        cdmaNidValue = (TextView) rootView.findViewById(R.id.details_cdma_nid);
        cdmaSidValue = (TextView) rootView.findViewById(R.id.details_cdma_sid);
        wimaxNspName = (TextView) rootView.findViewById(R.id.details_wimax_nspname);
        wimaxBscMac = (TextView) rootView.findViewById(R.id.details_wimax_bsc_mac);
        wimaxNapId = (TextView) rootView.findViewById(R.id.details_wimax_napid);
        wimaxNspId = (TextView) rootView.findViewById(R.id.details_wimax_nspid);
        wimaxState = (TextView) rootView.findViewById(R.id.details_wimax_state_value);
        wimaxRssi = (TextView) rootView.findViewById(R.id.details_wimax_rssi);
        wimaxCinr = (TextView) rootView.findViewById(R.id.details_wimax_cinr);
        wimaxExtraValue = (TextView) rootView.findViewById(R.id.details_wimax_extra);
        wimaxAdditionalValue = (TextView) rootView.findViewById(R.id.details_wimax_additional);
        lteCid = (TextView) rootView.findViewById(R.id.details_lte_cid);
        ltePid = (TextView) rootView.findViewById(R.id.details_lte_pid);
        lteTac = (TextView) rootView.findViewById(R.id.details_lte_tac);
        lteRsrp = (TextView) rootView.findViewById(R.id.details_lte_rsrp);
        lteRsrq = (TextView) rootView.findViewById(R.id.details_lte_rsrq);
        lteCqi = (TextView) rootView.findViewById(R.id.details_lte_cqi);
        lteRssnr = (TextView) rootView.findViewById(R.id.details_lte_rssnr);
        wifiSsid = (TextView) rootView.findViewById(R.id.details_wifi_ssid);
        wifiBssid = (TextView) rootView.findViewById(R.id.details_wifi_bssid);
        wifiLinkSpeed = (TextView) rootView.findViewById(R.id.details_wifi_link_speed);
        wifiRssi = (TextView) rootView.findViewById(R.id.details_wifi_rssi);
        gpsAccuracy = (TextView) rootView.findViewById(R.id.details_gps_accuracy);
        gpsSpeed = (TextView) rootView.findViewById(R.id.details_gps_speed);
        activityDetection = (TextView) rootView.findViewById(R.id.details_activity_detection);
        outdoorDetection = (TextView) rootView.findViewById(R.id.details_outdoor_detection);
        pointsPending = (TextView) rootView.findViewById(R.id.details_points_pending);
        dataPhoneId = (TextView) rootView.findViewById(R.id.details_data_phone_id);
        dataSendingStatus = (TextView) rootView.findViewById(R.id.details_data_sending_status);
        timeOffsetLabel = (TextView) rootView.findViewById(R.id.details_timeoffset_value);
    }
    
    /**
     * Three font tiers are used: fontSetBSecond for row titles, fontSetBThird for section headers,
     * and fontSetBFourth for values. Ids looked up through applyTypeface may be absent, while the
     * bound fields are used directly and must exist.
     */
    private void applyTypefaces(View rootView) {
        applyTypeface(rootView, R.id.details_gsm_carrier_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gsm_cid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gsm_lac_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gsm_mccmnc_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gsm_psc_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gsm_dbm_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_cdma_bsid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_cdma_carrier_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_cdma_nid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_cdma_sid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_cdma_dbm_title, FontManager.fontSetBSecond);
        
        applyTypeface(rootView, R.id.details_wimax_nspname_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_bsc_mac_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_napid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_nspid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_state, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_rssi_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wimax_cinr_title, FontManager.fontSetBSecond);
        
            
        applyTypeface(rootView, R.id.details_lte_carrier_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_cid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_pid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_tac_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_rsrp_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_rsrq_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_cqi_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_lte_rssnr_title, FontManager.fontSetBSecond);
        
        
        applyTypeface(rootView, R.id.details_wifi_ssid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wifi_bssid_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wifi_link_speed_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_wifi_rssi_title, FontManager.fontSetBSecond);

        
        applyTypeface(rootView, R.id.details_gps_satellites_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gps_accuracy_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_gps_speed_title, FontManager.fontSetBSecond);
        
        applyTypeface(rootView, R.id.details_activity_detection_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_outdoor_detection_title, FontManager.fontSetBSecond);
        
        applyTypeface(rootView, R.id.details_points_pending_title, FontManager.fontSetBSecond);

        applyTypeface(rootView, R.id.details_data_phone_id_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_data_sending_status_title, FontManager.fontSetBSecond);
        applyTypeface(rootView, R.id.details_timeoffset_title, FontManager.fontSetBSecond);

        headerTitle.setTypeface(FontManager.fontSetBThird);
        
        applyTypeface(rootView, R.id.details_wimax_title, FontManager.fontSetBThird);
        applyTypeface(rootView, R.id.details_lte_title, FontManager.fontSetBThird);
        applyTypeface(rootView, R.id.details_wifi_title, FontManager.fontSetBThird);
        applyTypeface(rootView, R.id.details_gps_title, FontManager.fontSetBThird);
        applyTypeface(rootView, R.id.details_session_title, FontManager.fontSetBThird);
        
        applyTypeface(rootView, R.id.details_gsm_carriername, FontManager.fontSetBFourth);
        gsmCidValue.setTypeface(FontManager.fontSetBFourth);
        gsmLacValue.setTypeface(FontManager.fontSetBFourth);
        gsmMccMncValue.setTypeface(FontManager.fontSetBFourth);
        gsmPscValue.setTypeface(FontManager.fontSetBFourth);
        // dbmValue is null when the phone is neither GSM nor CDMA, so it is the only bound value
        // view that is checked first.
        if(dbmValue != null) {
            dbmValue.setTypeface(FontManager.fontSetBFourth);
        }
        cdmaBsidValue.setTypeface(FontManager.fontSetBFourth);
        cdmaNidValue.setTypeface(FontManager.fontSetBFourth);
        cdmaSidValue.setTypeface(FontManager.fontSetBFourth);
        
        wimaxNspName.setTypeface(FontManager.fontSetBFourth);
        wimaxBscMac.setTypeface(FontManager.fontSetBFourth);
        wimaxNapId.setTypeface(FontManager.fontSetBFourth);
        wimaxNspId.setTypeface(FontManager.fontSetBFourth);
        wimaxState.setTypeface(FontManager.fontSetBFourth);
        wimaxRssi.setTypeface(FontManager.fontSetBFourth);
        wimaxCinr.setTypeface(FontManager.fontSetBFourth);
        wimaxExtraValue.setTypeface(FontManager.fontSetBFourth);
        wimaxAdditionalValue.setTypeface(FontManager.fontSetBFourth);
        
           
        applyTypeface(rootView, R.id.details_lte_carriername, FontManager.fontSetBFourth);
        lteCid.setTypeface(FontManager.fontSetBFourth);
        ltePid.setTypeface(FontManager.fontSetBFourth);
        lteTac.setTypeface(FontManager.fontSetBFourth);
        lteRsrp.setTypeface(FontManager.fontSetBFourth);
        lteRsrq.setTypeface(FontManager.fontSetBFourth);
        lteCqi.setTypeface(FontManager.fontSetBFourth);
        lteCid.setTypeface(FontManager.fontSetBFourth);
        lteRssnr.setTypeface(FontManager.fontSetBFourth);
        
        
        wifiSsid.setTypeface(FontManager.fontSetBFourth);
        wifiBssid.setTypeface(FontManager.fontSetBFourth);
        wifiLinkSpeed.setTypeface(FontManager.fontSetBFourth);
        wifiRssi.setTypeface(FontManager.fontSetBFourth);

        
        gpsAccuracy.setTypeface(FontManager.fontSetBFourth);
        gpsSpeed.setTypeface(FontManager.fontSetBFourth);
        
        activityDetection.setTypeface(FontManager.fontSetBFourth);
        outdoorDetection.setTypeface(FontManager.fontSetBFourth);
        
        pointsPending.setTypeface(FontManager.fontSetBFourth);
        
        dataPhoneId.setTypeface(FontManager.fontSetBFourth);
        dataSendingStatus.setTypeface(FontManager.fontSetBFourth);
        timeOffsetLabel.setTypeface(FontManager.fontSetBFourth);
    }
    
    /**
     * Silently skips ids not found in rootView, unlike the direct setTypeface calls on bound
     * fields.
     */
    private void applyTypeface(View rootView, int id, Typeface font) {
    	TextView view = (TextView) rootView.findViewById(id);
    	if (view != null) {
    		view.setTypeface(font);
    	}
    }
}
