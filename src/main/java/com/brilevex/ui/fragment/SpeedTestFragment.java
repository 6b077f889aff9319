/*
 * Runs a three-step network speed test (ping, then download, then upload) and shows its progress
 * on a tachometer, text fields and a progress bar. startTest builds the task list and calls
 * runNextTask. Each call to runNextTask starts the task at currentTaskIndex and advances the
 * index. Once the index passes the list, runNextTask calls finishTest, which writes a traffic
 * summary and re-enables the buttons. Separately, handler message 1 drives updateProgress every
 * refreshIntervalMs while the fragment is not paused; it reads speed values held on app and byte
 * counts from TrafficStatsReader. A pause during a run stops further tasks and defers finishTest
 * to onResume.
 */
package com.brilevex.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevex.ui.OkCancelDialog;
import com.brilevex.ui.view.Tachometer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedTestFragment extends BaseFragment {


    /**
     * Delay between refresh messages; updateProgress re-posts message 1 with this delay, so the
     * display updates about five times a second.
     */
    private static int refreshIntervalMs          = 200;

    private com.brilevex.ui.view.Tachometer tachometer;
    private Button startButton;
    private TextView uploadValueView;
    private TextView downloadValueView;
    private TextView pingValueView;
    private TextView carrierView;
    private TextView carrier2View;
    private TextView koValueView;
    TextView stepValueView;
    private ProgressBar progressBar;
    private View stepContainer;
    List samples;
    Address address;

    private ImageView pingIcon;
    private ImageView downloadIcon;
    private ImageView uploadIcon;
    ImageButton shareButton;
    private TextView infoView;

    private com.brilevex.coverage.scan.NetworkTracker scanner;
    private DecimalFormat decimalFormat;

    private TextView pingTextView;
    private TextView koView;
    private View usedBox;

    TextView tachometerTitleView;
    TextView tachometerTitleValueView;

    View pingCheck;
    View downloadCheck;
    View uploadCheck;

    /**
     * Shared traffic reader; its per-UID receive and send totals are summed to count the bytes
     * used by a run.
     */
    private com.brilevex.common.TrafficStatsReader trafficCounter = com.brilevex.common.TrafficStatsReader.getInstance();
    /**
     * Position in tasks. Values up to tasks.size() mean a run is active or was cut off by a pause.
     * finishTest moves it to tasks.size()+1, which updateProgress treats as idle.
     */
    protected int currentTaskIndex = 0;
    private List tasks;
    /**
     * Wall-clock start of the most recently started task; the progress bar shows milliseconds
     * elapsed since then.
     */
    long taskStartTime = 0;
    Animation fadeInAnimation;
    com.brilevex.util.ui.ProgressDialogHolder progressDialog;
    /**
     * Set in onPause and cleared in onResume. While it is true, the refresh loop stops re-posting
     * itself and runNextTask starts no task.
     */
    protected boolean paused;
    /**
     * Set when a pause cuts a run short, so that onResume calls finishTest once.
     */
    private boolean finishPending;
    String serverName = null;
    long referenceTime = 0;
    long referenceValue = 0;

    /**
     * Latest upload, download and ping values. Null blanks the matching field, and sharing stays
     * disabled until download and upload are both non-null.
     */
    Long uploadKbps = null;
    Long downloadKbps = null;
    Long pingMs = null;
    /**
     * Bytes used since baseBytes was taken. It is recomputed on each refresh during a run and
     * summarised by finishTest.
     */
    private long bytesTransferred;
    /**
     * Sum of received and sent bytes at the last idle refresh. Subtracting it makes
     * bytesTransferred start near zero for a new run.
     */
    private long baseBytes = 0;
    /**
     * Taken once per run and given to every task before it executes.
     */
    long startTimeMillis;
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The cast requires the base class view to be a FrameLayout. The speed test layout is
    	// added as a child of it.
    	FrameLayout rootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
    	
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), com.brilevex.viewer.R.anim.fadein);

        View layout = inflater.inflate(com.brilevex.viewer.R.layout.fragment_speedtest, container, false);
        bindViews(layout);
        applyTypefaces(layout);
        setupListeners();
        rootView.addView(layout);
        
        // The base view already holds the loading view; brought to the front so it is drawn on top
        // of the content.
        progressContainer.bringToFront();
    	

        // Locale-aware number format, used for byte counts below 1 MiB, so digit grouping follows
        // the device locale.
        decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
    	// The dialog holder needs the Activity, so it is created on attach and dismissed and
    	// dropped on detach.
    	progressDialog = new com.brilevex.util.ui.ProgressDialogHolder(activity);
    }
    
    @Override
    public void onDetach() {
        //Dismiss and free progress dialog
    	if (progressDialog!= null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    	super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();
        updateIndicators();
        setProgress(0);
        paused = false;
        // Runs after paused is cleared, so finishTest updates the UI of a resumed fragment rather
        // than one that is still pausing.
        if (finishPending) {
            finishPending = false;
            finishTest();
        }
        // Restarts the refresh loop, which stopped re-posting itself while paused; updateProgress
        // then keeps it going.
        uiHandler.sendEmptyMessageDelayed(1,250);

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    private void bindViews(View layout) {
        tachometer = (com.brilevex.ui.view.Tachometer) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_tachometer);
        usedBox = layout.findViewById(com.brilevex.viewer.R.id.used_box);
        stepContainer = layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_step_container);
        downloadValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_download_textview);
        uploadValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_upload_textview);
        pingValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_textview_ping_value);
        tachometerTitleValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.speedtest_tahometer_title_value_text);
        startButton = (Button) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_button_start);
        shareButton = (ImageButton) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_button_share);
        // Sharing stays disabled until finishTest has both a download and an upload value.
        shareButton.setEnabled(false);
        infoView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_textview_info);
        progressBar = (ProgressBar) layout.findViewById(com.brilevex.viewer.R.id.speed_test_progressbar);
        pingIcon = (ImageView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_ping_ic_image);
        downloadIcon = (ImageView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_download_ico);
        uploadIcon = (ImageView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_upload_ico);
        carrierView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speed_test_carrier_textview);
        carrier2View = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speed_test_carrier2_textview);
        koValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speed_test_ko_value_textview);
        koView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speed_test_ko_textview);
        stepValueView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_step_value_textview);
        pingTextView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_textview_ping_value);
        tachometerTitleView = (TextView) layout.findViewById(com.brilevex.viewer.R.id.speedtest_tahometer_title_text);

        //Status indicators
        pingCheck = layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_ping_check);
        downloadCheck = layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_download_check);
        uploadCheck = layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_upload_check);

    }

    private void applyTypefaces(View layout) {
        pingValueView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        downloadValueView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        uploadValueView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        startButton.setTypeface(com.brilevex.util.ui.Fonts.titleFont);
        ((TextView) layout.findViewById(com.brilevex.viewer.R.id.activity_speedtest_cloud)).setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        ((TextView) layout.findViewById(com.brilevex.viewer.R.id.speedtest_tahometer_title_text)).setTypeface(com.brilevex.util.ui.Fonts.titleFont);
        tachometerTitleValueView.setTypeface(com.brilevex.util.ui.Fonts.titleFont);
        infoView.setTypeface(com.brilevex.util.ui.Fonts.infoFont);
        
        carrierView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        koValueView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        koView.setTypeface(com.brilevex.util.ui.Fonts.labelFont);
        stepValueView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);
        pingTextView.setTypeface(com.brilevex.util.ui.Fonts.valueFont);

    }

    private void setupListeners() {
        startButton.setOnClickListener(new StartButtonListener(this));

        shareButton.setOnClickListener(new ShareButtonListener(this));

    }
    
    private void showShareHint(){
    	
    	// A stored opt-out suppresses the hint permanently.
    	if (app.getPreferences().getBoolean("speedtests_NEVER_SHOW_AGAIN_SHARE_HINT",false)){
    		return;
    	}
    	
    	int runs = app.getPreferences().getInt("speedtests_HINT_COUNT", 0);
    	// The counter is committed before it is read back, so the check below sees this call's
    	// increment. Any count modulo 1 is 0, so the dialog appears on every call that passes the
    	// opt-out.
    	app.getPreferences().edit().putInt("speedtests_HINT_COUNT", runs+1).commit();
    	
    	if (app.getPreferences().getInt("speedtests_HINT_COUNT", 0) % 1 == 0){
    		
    		//Show hint
    		final OkCancelDialog dialog = new OkCancelDialog(getActivity(),true,false);
    		
    		dialog.setTitleRes(com.brilevex.viewer.R.string.speedtest_share_hint_title);
    		dialog.setContentRes(com.brilevex.viewer.R.string.speedtest_share_hint_text);
    		
    		// Both listeners get the dialog so they can close it.
    		dialog.setCancelListener(new ShareHintNegativeListener(this, dialog));
    		
    		dialog.setOkListener(new ShareHintPositiveListener(this, dialog));
    		
    		dialog.show();
    		
    		app.trackPageView("/speedtest/share_hint/display");
    	}

    }

    /**
     * Sets each of the three icons to its enabled or disabled image from the app's current
     * settings. Called on resume, after a run, and on every refresh during a run.
     */
    private void updateIndicators() {

        if (app.isPingEnabled()) {
            pingIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_ping_ico);
        } else {
        pingIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_ping_ico_disabled);
        }

        if (app.isDownloadEnabled()) {
            downloadIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_download);
        } else {
            downloadIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_download_disabled);
        }

        if (app.isUploadEnabled()) {
            uploadIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_upload);
        } else {
            uploadIcon.setImageResource(com.brilevex.viewer.R.drawable.speedtest_upload_disabled);
        }

    }



    /**
     * Clamps to the range 0..max. For example, with a max of 12000, an elapsed 15000 shows as
     * 12000, and a negative value shows as 0.
     */
    private void setProgress(int progress) {
        if (progress < 0) {
            progressBar.setProgress(0);
        } else if (progress > progressBar.getMax()) {
            progressBar.setProgress(progressBar.getMax());
        } else {
            progressBar.setProgress(progress);
        }
    }

    /**
     * createTasks sets the progress max and rebuilds the list before the index is reset to 0. From
     * then on, updateProgress sees an active run and counts bytes from the last idle baseline.
     */
    final void startTest() {

        createTasks();
        shareButton.setEnabled(false);
        shareButton.setBackgroundResource(com.brilevex.viewer.R.drawable.speedtest_gray_btn);

        // Clearing the previous result and the three values blanks the fields and keeps sharing
        // disabled until new values arrive.
        app.lastResult = null;
        currentTaskIndex = 0;
        this.downloadKbps  = null;
        this.uploadKbps = null;
        this.pingMs = null;
        
    	startTimeMillis = System.currentTimeMillis();

        startButton.setEnabled(false);
        stepContainer.setVisibility(View.VISIBLE);
        pingCheck.setVisibility(View.INVISIBLE);
        downloadCheck.setVisibility(View.INVISIBLE);
        uploadCheck.setVisibility(View.INVISIBLE);
        usedBox.setVisibility(View.VISIBLE);

        // Starts the first task, the ping.
        runNextTask();
    }

    final void runNextTask() {
    	
        // When paused, the index is moved to the end so no later task is started; it is not
        // incremented here, and the test is finished when the fragment resumes.
        if (paused && tasks != null) {
            // just choke and die silently
            currentTaskIndex = tasks.size();
            finishPending = true;
            return;
        }

        // With three tasks, indices 0 to 2 each start a task, and index 3 finishes the run.
        if (currentTaskIndex < tasks.size()) {

        	// Index 2 is the upload, the last task.
        	if (currentTaskIndex == tasks.size() - 1){
        		
        		//on the last task, start a lookup for the coarse location
                Location coarse =  telsavan.device.DeviceIds.getCoarseLocation(getActivity());

                // No lookup starts without a last known coarse location; the geocode result goes
                // to ContributionTaskListener.
                if (coarse != null){
                	new telsavan.geocoding.GeocodeTask(getActivity().getApplicationContext(),
                			new ContributionTaskListener(this),
                			coarse.getLatitude(),coarse.getLongitude(),1).execute(new Void[0]);
                }
        		
        	}
        	
            ((com.brilevex.speed.scan.SpeedTestTask) tasks.get(currentTaskIndex)).setStartTime(startTimeMillis);
            // The 100 ms sleep blocks the calling thread before the task executes. A failure to
            // start the task goes to the crash reporter, and the index still advances below, so
            // that task is not retried.
            try {
				Thread.sleep(100);
				((com.brilevex.speed.scan.SpeedTestTask) tasks.get(currentTaskIndex)).execute();
                tachometer.setArrowVisible(true);
                taskStartTime = System.currentTimeMillis();
			} catch (Throwable tr) {
				telsavan.crash.CrashReporter.getInstance().report(this, tr);
			}

        } else {
            finishTest();
            // The run event is tracked only when the list is exhausted here, not when finishTest
            // runs from onResume after a pause.
            app.trackEvent("speedtest","runs","run",1);
        }
        // The index advances after a task starts, so the next call starts the following task.
        // After finishTest the index is already past the list, and this increment keeps it there.
        currentTaskIndex++;
    }

    final void finishTest() {

        tachometerTitleView.setText(com.brilevex.viewer.R.string.activity_press_start);

        // Uses the last bytesTransferred computed by updateProgress; a total of zero blanks the
        // info text.
        long total = bytesTransferred;

        if (total == 0) {

            infoView.setText("");

        } else {

            // Worked example: a total of 10 MiB (10485760 bytes) gives totalMB 10.00 and MBsLeft =
            // 524288000 / 10485760 = 50. cuple is then 50 / 30 = 1; both use integer division.
            float totalMB = (float) total/(float) (1024 * 1024);
            long MBsLeft = 1024L * 1024 * 500 / total;
            long cuple = MBsLeft / 30;
            Activity activity = getActivity();
            if (activity != null){
            	// The type text is the type name plus "/" and the subtype name when that name is
            	// non-empty, such as "MOBILE/LTE". Without an active network, the none string
            	// resource is used.
            	ConnectivityManager manager = (ConnectivityManager) activity
                		.getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            	String type;
                if (networkInfo != null) {
                	type = networkInfo.getTypeName();
                	type += (networkInfo.getSubtypeName() != null &&  !"".equals(networkInfo.getSubtypeName())) ? "/" + networkInfo.getSubtypeName() : "";
                } else {
                	type = activity.getString(com.brilevex.viewer.R.string.activity_speedtest_networktype_none);
                }

                // The resource string receives, in order: MB used to two decimals, MBsLeft, the
                // server name or empty, cuple, and the network type. The result is parsed as HTML.
                Spanned finalInfoString = Html.fromHtml(String.format(
                		getResources().getString(com.brilevex.viewer.R.string.activity_speedtest_bottom_text),
                				String.format("%.2f", totalMB), 
                				String.format("%d", MBsLeft), 
                				(serverName != null ? serverName : ""), 
                				cuple, 
                				type));

                infoView.setText(finalInfoString);
            }

        }

        // Sharing needs both the download and upload values; ping is not required.
        if (this.downloadKbps != null && this.uploadKbps != null){
        	shareButton.setEnabled(true);
            shareButton.setBackgroundResource(com.brilevex.viewer.R.drawable.speedtest_green_btn);
        }

        stepContainer.setVisibility(View.INVISIBLE);

        tachometer.setArrowVisible(false);

        setProgress(0);
        updateIndicators();

        // Moves the index past the list so updateProgress treats the fragment as idle. With no
        // list the index becomes 1, and a null list is treated as idle anyway.
        currentTaskIndex = tasks == null ? 1 : tasks.size() + 1;
        startButton.setEnabled(true);
        
        //Show share hint
        showShareHint();

    }
    
    /**
     * Messages go to SpeedTestHandlerCallback. Message 1 is the refresh tick that updateProgress
     * re-posts.
     */
    protected final Handler uiHandler = new Handler(new SpeedTestHandlerCallback(this));

    
    private void createTasks() {

    	// The duration preference is in seconds, default 12, which gives 12000 ms. It becomes the
    	// progress bar max and is passed to each task.
    	int maxTestDuration = app.getPreferences().getInt("cons_st_dur", 12) * 1000;
        progressBar.setMax(maxTestDuration);
        setProgress(0);
        // A new list is built per run, and tasks run in the order added: ping, download with
        // 104857600 bytes, then upload with 52428800 bytes.
        tasks = new ArrayList();
        
        //Ping task
        tasks.add(new PingTask(this,
                app,
                app.getPreferences().getInt("cons_st_dur", 12)*1000,
                5));
        //Download task
        tasks.add(new DownloadTask(this,
                app,
                app.getPreferences().getInt("cons_st_dur", 12)*1000,
                //100 MB
                100L * 1024 * 1024));
        //Upload task
        tasks.add(new UploadTask(this,
                app,
                app.getPreferences().getInt("cons_st_dur", 12)*1000,
                //50 MB
                1024 * 1024 * 50));
        
    }


    /**
     * A stored preference for the current network wins. Otherwise the default depends on the
     * connection: none gives 1 and Wi-Fi or WiMAX gives 4. On mobile, the EVDO/HSPA family gives
     * 2, LTE or HSPA+ gives 4, and any other subtype gives 1. Any other connection type also stays
     * at 1.
     */
    final int getDownloadThreadCount() {

        int result = 1;

        // -1 means nothing is stored for the active network.
        int threadsFromPrefs = getStoredConsSetting("cons_dtt_");
        if (threadsFromPrefs != -1){
        	result = threadsFromPrefs;
        } else {
	        Activity activity = getActivity();
	        if (activity != null) {
	            ConnectivityManager manager = (ConnectivityManager) activity
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	            if (networkInfo == null) {
	                result = 1;
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	                result = 4;
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	                switch (networkInfo.getSubtype()) {
	                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                    case TelephonyManager.NETWORK_TYPE_HSDPA:
	                    case TelephonyManager.NETWORK_TYPE_HSUPA:
	                    case TelephonyManager.NETWORK_TYPE_HSPA:
	                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                    case TelephonyManager.NETWORK_TYPE_EHRPD:
	                        result = 2;
	                        break;
	                    case TelephonyManager.NETWORK_TYPE_LTE:
	                    case TelephonyManager.NETWORK_TYPE_HSPAP:
	                        result = 4;
	                        break;
	                    default:
	                        result = 1;
	                        break;
	                }
	            }
	        }
        }
        return result;
        
    }
    
    /**
     * The key is name plus "type.subtypeCode"; for example, type 1 with code 0 reads
     * "cons_dtt_1.0". Returns -1 when there is no active network or no stored value.
     */
    private int getStoredConsSetting(String name){
    	int result = -1;
    	Activity activity = getActivity();
        ConnectivityManager manager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
        	String activeNetworkTypeId = String.format("%d.%d", networkInfo.getType(), com.brilevex.coverage.NetworkTypes2.getSubtypeCode(networkInfo));
        	result = app.getSharedPrefs().getInt(name+activeNetworkTypeId, -1);
        }
        return result;
    }

    /**
     * Same lookup as the download count, using "cons_utt_". Here Wi-Fi defaults to 2 and the
     * EVDO/HSPA family to 1, while WiMAX, LTE and HSPA+ give 4.
     */
    final int getUploadThreadCount() {

        int result = 1;
        
        int threadsFromPrefs = getStoredConsSetting("cons_utt_");
        if (threadsFromPrefs != -1){
        	result = threadsFromPrefs;
        } else {
	        Activity activity = getActivity();
	        if (activity != null) {
	            ConnectivityManager manager = (ConnectivityManager) activity
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	
	            if (networkInfo == null) {
	                result = 1;
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
	                result = 4;
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	                result = 2;
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	                switch (networkInfo.getSubtype()) {
	                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                    case TelephonyManager.NETWORK_TYPE_HSDPA:
	                    case TelephonyManager.NETWORK_TYPE_HSUPA:
	                    case TelephonyManager.NETWORK_TYPE_HSPA:
	                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                    case TelephonyManager.NETWORK_TYPE_EHRPD:
	                        result = 1;
	                        break;
	                    case TelephonyManager.NETWORK_TYPE_LTE:
	                    case TelephonyManager.NETWORK_TYPE_HSPAP:
	                        result = 4;
	                        break;
	                    default:
	                        result = 1;
	                        break;
	                }
	            }
	        }
        }
        return result;
    }

    /**
     * Returns true when the code counts as an error: it contains "UNAVAILABLE", or it is anything
     * other than MAXTIME, CLOSE or STOP. A null activity, error or code returns false and shows no
     * dialog.
     */
    protected boolean handleError(com.brilevex.common.TestError error) {

        boolean result = false;

        Activity activity = getActivity();
        if (activity != null){

	        if (error != null) {
	
	            if (error.code != null) {
	
	                String messageKey = null;
	
	                // UNAVAILABLE is tested first, so any code containing it gets the unavailable
	                // message.
	                if (error.code.indexOf("UNAVAILABLE") != -1) {
	                    messageKey = activity.getString(
	                        com.brilevex.viewer.R.string.activity_speedtest_error_popup_message_unavailable);
	                    result = true;
	                } else if (!error.code.equals("MAXTIME") &
	                           !error.code.equals("CLOSE") &
	                           !error.code.equals("STOP")) {
	                    messageKey = activity.getString(
	                            com.brilevex.viewer.R.string.activity_speedtest_error_popup_message);
	                    result = true;
	                }
	
	                // The dialog is shown only for codes that count as errors, and only when isVisible()
	                // also holds.
	                if (result && isVisible()) {
	                	
	                	final OkCancelDialog builder = new OkCancelDialog(activity,false,true);
	                	builder.setTitleRes( com.brilevex.viewer.R.string.activity_speedtest_error_popup_title);
                        builder.setContentText(messageKey);
                        builder.setCancelable(true);

                        // The listener gets the dialog so it can close it.
                        builder.setOkListener(new ErrorDialogListener(this, builder));
                        builder.show();
	                }
	
	            }
	        }
			
        }

        return result;
    }

    /**
     * Returns two strings. Slot 0 holds the Wi-Fi SSID or the service name. Slot 1 holds "WiFi",
     * "Wimax" for type 6, or the subtype name. Both are empty when there is no snapshot or no
     * network type. Relies on scanner having been set in onStart.
     */
    final String[] getNetworkInfoStrings() {

        String[] result = new String[2];

        com.brilevex.coverage.scan.NetworkSnapshot basic = scanner.buildSnapshot("speedtest");
        if (basic == null || basic.getNetworkType() == null) {
            result[0] = "";
            result[1] = "";
        } else {
            if (basic.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                result[0] = basic.getWifiSsid();
                result[1] = "WiFi";
            } else {
                result[0] = basic.serviceName;
                result[1] = (basic.getNetworkType() == 6) ? "Wimax" : basic.getNetworkSubtypeName();
            }
        }

        return result;
    }

    /**
     * Only message 1 does any work, and true is always returned. The next tick is posted before
     * the refresh body, so an exception in the body, caught below, does not stop the loop.
     */
    protected boolean updateProgress(int msg) {
        if (msg == 1) {
	    	if (!paused) {
	            uiHandler.sendEmptyMessageDelayed(1, refreshIntervalMs);
	    	}
        	
        	
	        try {
	
	            String[] networkInfoStrings = getNetworkInfoStrings();
	            String carrier = networkInfoStrings[0];
	            String networkName = networkInfoStrings[1];
	
	            // The carrier name is cut to its first 12 characters before display; a network with no
	            // name (null) shows none.
	            if (carrier != null && carrier.length() > 12) {
	                carrier = carrier.substring(0, 12);
	            }
	
	            carrierView.setText(carrier);
	            carrier2View.setText(networkName);
	
	            //update traffic
	            long bytesReceived = trafficCounter.getUidRxBytes();
	            long bytesSent = trafficCounter.getUidTxBytes();
	
	            float newValue = 0;
	            // An active run needs a list and an index of at most its size, which includes a
	            // run stopped by a pause. Anything else takes the idle branch.
	            if (tasks != null && currentTaskIndex <= tasks.size()) {
	                bytesTransferred = bytesReceived + bytesSent - baseBytes;
	
	                // Under 1024 bytes shows bytes. Under 1 MiB shows whole KB by integer
	                // division, so 5000 shows as 4. Larger amounts show MB to two decimals, so
	                // 1572864 shows as 1.50.
	                if (bytesTransferred < 1024) {
	                    koValueView.setText(decimalFormat.format(bytesTransferred));
	                    koView.setText(getActivity().getString(com.brilevex.viewer.R.string.activity_speedtest_b));
	                } else if (bytesTransferred < 1024 * 1024) {
	                    koValueView.setText(decimalFormat.format(bytesTransferred / 1024));
	                    koView.setText(getActivity().getString(com.brilevex.viewer.R.string.activity_speedtest_kb));
	                } else {
	                    koValueView.setText(String.format("%.2f", (float) bytesTransferred / (float) (1024 * 1024)));
	                    koView.setText(getActivity().getString(com.brilevex.viewer.R.string.activity_speedtest_mb));
	                }
	
	                updateIndicators();
	                // Shows elapsed time since the current task started, clamped to the run
	                // duration.
	                setProgress((int) (System.currentTimeMillis() - taskStartTime));
	                // These checks run in order, and each later one overwrites newValue: live
	                // download speed, then the final download result, then live upload speed. The
	                // needle therefore follows the upload while it runs. Speeds are multiplied by
	                // 8 for the needle.
	                if (app.isDownloadEnabled()) {
	                    if (app.downloadSpeed == null) {
	                        downloadKbps = null;
	                        newValue = 0;
	                    } else {
	                    	newValue = app.downloadSpeed.floatValue() * 8;
	                        downloadKbps = app.downloadSpeed.longValue();
	                    }
	                }
	                
	                if (app.hasDownloadResult()) {
	                    if (app.downloadResultSpeed== null) {
	                        downloadKbps = null;
	                        newValue = 0;
	                    } else {
	                        newValue = app.downloadResultSpeed.floatValue() * 8;
	                        downloadKbps = app.downloadResultSpeed.longValue();
	                    }
	                }
	
	                if (app.isUploadRunning()) {
	                    if (app.uploadSpeed == null) {
	                        uploadKbps = null;
	                        newValue = 0;
	                    } else {
	                    	newValue = app.uploadSpeed.floatValue() * 8;
	                        uploadKbps = app.uploadSpeed.longValue();
	                    }
	                }
	
	            } else {
	            	
	            	// Idle state: the needle is set to 10240, and baseBytes is refreshed so the
	            	// next run counts bytes from here.
	            	newValue = 10 * 1024;
	            	baseBytes = bytesReceived + bytesSent;
	            	
	            }
	
	            if (downloadKbps == null) {
	                downloadValueView.setText("");
	            } else {
	                // The displayed value is the stored value times 8, divided by 1024; for
	                // example, 1280 shows as "10.00".
	                downloadValueView.setText(String.format("%.2f", (float) downloadKbps * 8/ (float) (1024)));
	            }
	
	            if (uploadKbps == null) {
	                uploadValueView.setText("");
	            } else {
	                uploadValueView.setText(String.format("%2.2f", (float) uploadKbps * 8 / (float) (1024)));
	            }
	
	            tachometer.setValue(newValue);
	
	            if (pingMs == null) {
	            	pingValueView.setText("");
	            } else {
	            	// Ping is shown as the plain number.
	            	pingValueView.setText(String.format("%s", pingMs));
	            }
	
	        } catch (Throwable err) {
	            // errors during a refresh are ignored
	        }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start resets the buttons and marks. Sharing stays off until a run produces both
        // download and upload values.
        startButton.setEnabled(true);
        shareButton.setEnabled(false);
        shareButton.setBackgroundResource(com.brilevex.viewer.R.drawable.speedtest_gray_btn);


        pingCheck.setVisibility(View.INVISIBLE);
        downloadCheck.setVisibility(View.INVISIBLE);
        uploadCheck.setVisibility(View.INVISIBLE);
        stepContainer.setVisibility(View.INVISIBLE);

        // The tracker is acquired with the tag "speedtest" here and released with the same tag in
        // onStop; getNetworkInfoStrings uses it in between.
        scanner = com.brilevex.coverage.scan.NetworkTracker.acquire(app, "speedtest", null);

    }

    @Override
    public void onStop() {
        super.onStop();

        if (scanner != null) {
            scanner.release("speedtest", null);
        }
    }
}
