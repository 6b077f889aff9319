/*
 * Trip screen that starts and stops a background scan and shows its running time and point counts.
 * inBackground is read from the app when the views are built and changed by the buttons. It
 * decides which button is enabled and which top panel the flipper shows. A handler posts itself
 * once a second between onStart and onStop to redraw the elapsed time from the scan start
 * timestamp.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilevex.common.STOP_REASON;
import com.brilevex.common.CollectTrigger;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

public class Maptrip2MainFragment extends BaseFragment {
	
	/**
	 * Layouts and views
	 */

	private View rootView;

	private ViewFlipper topFlipper;

	private View inactiveView;

	private View progressView;

	private Button startButton;
	
	private Button stopButton;
	
	private Button mainButton;	

	private TextView titleLabel;
		
	private TextView points2gLabel;
	private TextView points4gLabel;
	private TextView pointsWifiLabel;
	
	private TextView timeLabel;
	
	
	/**
	 * True while a background-triggered scan is running, as far as this screen knows.
	 */
	boolean inBackground = false;
		
	private OnClickListener mainClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {			
			resetTrip();
		}
	}; 
	
	/**
	 * Starts a background scan, then switches the buttons and the panel to the running layout.
	 */
	private OnClickListener startClickListener = new OnClickListener() {
		public void onClick(View v) {
			app.startScan(CollectTrigger.BACKGROUND, false);
			inBackground = true;
			updateButtons(inBackground);
			updateTopPanel(inBackground);
		}
	};
	
	/**
	 * Stops the scan with a manual reason and returns the buttons and the panel to the idle
	 * layout.
	 */
	private OnClickListener stopClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			app.stopScan(STOP_REASON.MANUAL, null);
			inBackground = false;
			updateButtons(inBackground);
			updateTopPanel(inBackground);
		}
	};
	
	/**
	 * Each message redraws the time and queues the next one a second later. Once paused is set,
	 * the chain ends at the next tick, and onStart begins a new one.
	 */
	final Handler timerHandler = new Handler(new Handler.Callback() {			
		@Override
		public boolean handleMessage(Message msg) { 
			if(!paused) {
				updateElapsedTime();
			
				timerHandler.sendEmptyMessageDelayed(0, 1000);
			}
			return false;
		}
	});	
	
	boolean paused;
	
	protected int hours;
	protected int minutes;
	protected int seconds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout baseView = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_maptrip, container, false);
		
		initViews();
		initAnimations();
		applyTypefaces();
		
		updateButtons(inBackground);
		updateTopPanel(inBackground);
		
		baseView.addView(rootView);
		baseView.addView(helpOverlay);
		
		// Point labels start at "0" every time the view is built.
		setPoints2g("0");
		setPointsWifi("0");
		setPoints4g("0");
		
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initViews() {
		// Counts as in a trip only when a scan is running and it was started by the BACKGROUND
		// trigger; a scan started any other way shows the idle layout.
		inBackground = app.isScanRunning() && CollectTrigger.BACKGROUND == app.getWhyStarted();
				
		topFlipper = (ViewFlipper) rootView.findViewById(R.id.fragment_maptrip_flipper);		
		
		View buttonsView = rootView.findViewById(R.id.fragment_maptrip_buttons);
		
		startButton = (Button) buttonsView.findViewById(R.id.maptrip_start_btn);
		startButton.setOnClickListener(startClickListener);
		
		stopButton = (Button) rootView.findViewById(R.id.maptrip_stop_btn);
		stopButton.setOnClickListener(stopClickListener);
		
		mainButton = (Button) rootView.findViewById(R.id.maptrip_button);		
		mainButton.setOnClickListener(mainClickListener);
		
		View tableView = rootView.findViewById(R.id.fragment_maptrip_table);
		
		points2gLabel = (TextView) tableView.findViewById(R.id.maptrip_2g_pts);
		
		points4gLabel = (TextView) tableView.findViewById(R.id.maptrip_4g_pts);
		
		pointsWifiLabel = (TextView) tableView.findViewById(R.id.maptrip_wifi_pts);
		
		inactiveView = rootView.findViewById(R.id.fragment_maptrip_top_inactive);
		titleLabel = (TextView) inactiveView.findViewById(R.id.maptrip_title);			
		String title = getString(R.string.maptrip2_title_label);
		titleLabel.setText(Html.fromHtml(title));
		
		progressView = rootView.findViewById(R.id.fragment_maptrip_top_progress);
		timeLabel = (TextView) progressView.findViewById(R.id.maptrip_time);
	}

	private void initAnimations() {
		topFlipper.setInAnimation(getActivity(), android.R.anim.fade_in);
		topFlipper.setOutAnimation(getActivity(), android.R.anim.fade_out);
	}

	private void applyTypefaces() {
		((TextView)rootView.findViewById(R.id.maptrip_table_info)).setTypeface(Fonts.regular);
		((TextView)rootView.findViewById(R.id.maptrip_time_title)).setTypeface(Fonts.regular);
		
		((Button)rootView.findViewById(R.id.maptrip_start_btn)).setTypeface(Fonts.regular);
		((Button)rootView.findViewById(R.id.maptrip_stop_btn)).setTypeface(Fonts.regular);
		((Button)rootView.findViewById(R.id.maptrip_button)).setTypeface(Fonts.regular);
		((TextView)rootView.findViewById(R.id.maptrip_title)).setTypeface(Fonts.light);
	}

	/**
	 * With true, the flipper leaves the inactive panel by showing the previous child, and the
	 * "/maptrip/launcher" page view is tracked. With false, it leaves the progress panel and
	 * "/maptrip/running" is tracked. Each flip happens only when the flipper is on the panel being
	 * left.
	 */
	private void updateTopPanel(boolean migrateToTrip) {
		if(migrateToTrip) {
			app.trackPageView("/maptrip/launcher");
			
			if(topFlipper.getCurrentView().equals(rootView.findViewById(R.id.fragment_maptrip_top_inactive))) {
				topFlipper.showPrevious();
			}
		} else {
			app.trackPageView("/maptrip/running");
			
			if(topFlipper.getCurrentView().equals(rootView.findViewById(R.id.fragment_maptrip_top_progress))) {
				topFlipper.showNext();
			}
		}
	}

	/**
	 * Start and stop are always in opposite enabled states.
	 */
	private void updateButtons(boolean migrateToTrip) {
		if(!migrateToTrip) {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		} else {
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		}
	}
	
	public void setPoints2g(String text) {		
		points2gLabel.setText(text);
	}
	
	public void setPoints4g(String text) {		
		points4gLabel.setText(text);
	}
	
	public void setPointsWifi(String text) {		
		pointsWifiLabel.setText(text);
	}
	
	public void setElapsedTime(int hours, int minutes, int seconds) {
		// Hours under 10 and hours of 10 or more use separate string templates with the same three
		// arguments.
		if(hours < 10) {
			timeLabel.setText(String.format(getString(R.string.maptrip2_time_template_text_01), hours, minutes, seconds));
		} else {
			timeLabel.setText(String.format(getString(R.string.maptrip2_time_template_text_10), hours, minutes, seconds));
		}
	}
	
	public void updateElapsedTime() {
		if(app.isScanRunning()) {
			// Seconds since the scan started, split by 60. For example, 3725 s gives 5 seconds
			// with 62 minutes left over, which becomes 2 minutes and 1 hour.
			long timeDiff = (System.currentTimeMillis() - app.getScanStartTS()) / 1000L;			
			int seconds = (int) (timeDiff % 60);
			timeDiff = timeDiff / 60;
			int minutes = (int) (timeDiff % 60);
			int hours = (int) (timeDiff / 60);
			
			setElapsedTime(hours, minutes, seconds);
		} else {
			// With no scan running, the label shows zero time.
			setElapsedTime(0, 0, 0);
		}
	}
	
	/**
	 * Starts a new background scan and zeroes the hours, minutes and seconds fields; the shown
	 * time itself comes from the scan start timestamp.
	 */
	final void resetTrip() {
		app.startScan(CollectTrigger.BACKGROUND, false);
		hours = 0;
		minutes = 0;
		seconds = 0;
	
		inBackground = true;
		updateButtons(inBackground);
		updateTopPanel(inBackground);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		paused = false;
				
		// Starts the one-second redraw chain; paused is cleared first so the handler does not stop
		// it at once.
		timerHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	@Override
	public void onStop() {
		// Ends the timer chain at its next message.
		paused = true;
		super.onStop();
	}
	
	
	@Override
	protected void setupHelp() {
		// Help hints point at the start button, the stop button and the 4G points label.
		showHelpHint(startButton, getActivity().getString(R.string.maptrip_help_button_start), 11, 2, R.drawable.help_arrow_to_bottomright_rounded);
		showHelpHint(stopButton, getActivity().getString(R.string.maptrip_help_button_stop), 9, 2, R.drawable.help_arrow_to_bottomleft_rounded);
		
		showHelpHint(points4gLabel, getActivity().getString(R.string.maptrip_help_howmuch), 1, 2, R.drawable.help_arrow_to_bottomleft_rounded);
	}

}
