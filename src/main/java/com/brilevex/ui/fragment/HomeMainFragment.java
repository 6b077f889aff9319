/*
 * Home screen that summarises the user's scan contribution and routes taps to other menu sections.
 * onCreateView inflates the content, wires the navigation clicks and fonts, then stacks the
 * content and the help overlay in the base frame. Each onResume rebuilds the contribution text
 * from the scan history store, so it reflects scans recorded while the screen was away.
 */
package com.brilevex.ui.fragment;

import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.ui.BaseActivity;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.reporting.CrashReporter;
import telsavan.scanhistory.MessageSummary;
import telsavan.scanhistory.ScanHistoryDb;

public class HomeMainFragment extends BaseFragment {
	
	/**
	 * Layouts and views
	 */

	Button coverageMapsButton;	
	private TextView launchSpeedtestLabel;
	private TextView resultLabel;
	private View contentView;
	private Button compareCarriersButton;
	private ImageView mapImage;
	Address address;
	private Button contributionButton;
	private boolean paused = false;
	
	public HomeMainFragment() {
		super();
		// Retains the instance across activity recreation, so field values outlive the views,
		// which onCreateView rebuilds each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout baseView = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
		contentView = inflater.inflate(R.layout.fragment_home_main, container, false);

		initViews();
		applyTypefaces();
		
		// The help overlay is added after the content so it is drawn on top of it.
		baseView.addView(contentView);
		baseView.addView(helpOverlay);
		return baseView;
	}

	/**
	 * Builds the contribution paragraph. Any store failure is reported to CrashReporter and the
	 * affected figures fall back to 0, so the label is still set.
	 */
	private void updateContribution() {		
		int zonesCount = 0;
		try {
			ScanHistoryDb contribStore = new ScanHistoryDb(getActivity());
			// Zone count is the summary's count field; a separate store is opened and closed for
			// the detailed stats below.
			zonesCount = contribStore.getSummary().count;
			contribStore.close();			
		} catch(Throwable e) {
			CrashReporter.getInstance().report(this, e);
		}

		MessageSummary stats = null;
		try {
			ScanHistoryDb statsStore = new ScanHistoryDb(getActivity());
			stats = statsStore.getSummary();
			statsStore.close();
		} catch(Throwable e) {
			CrashReporter.getInstance().report(this, e);
		}
		
		// Sums the five radio types, e.g. 3 GSM, 0 CDMA, 0 WiMAX, 2 LTE and 5 Wi-Fi readings give
		// 10. The result is 0 if the stats read failed.
		int sensorCount = stats == null ? 0 : stats.countGsm + stats.countCdma + stats.countWimax + stats.countLte + stats.countWifi;
		boolean isContributing = app.isDataCollectionAllowed();
		boolean isPassiveContributing = app.getArePassiveScansAllowed();
		
		// Declined wins whenever data collection is off, whatever the passive setting; otherwise
		// the passive or active consent text is chosen.
		String consent = !isContributing ? getString(R.string.home_contribution_declined) : 
			isPassiveContributing ? getString(R.string.home_contribution_passive) :
			getString(R.string.home_contribution_active);
		// Duration is divided by 86400 and rounded up to whole days, so it is taken in seconds:
		// 90000 gives 1.04, shown as 2 days, and 0 stays 0.
		int days = stats == null ? 0 : (int)FloatMath.ceil((float)stats.duration / (24f*60*60f));
		// The four values fill the template in this order: consent text, sensor count, zone count,
		// days.
		Spanned text = Html.fromHtml(String.format(getResources().getString(R.string.activity_home_contribution_text), consent, sensorCount, zonesCount, days));

		resultLabel.setText(text);
	}
	
	private void initViews() {
		compareCarriersButton = (Button)contentView.findViewById(R.id.activity_home_button_compare_carriers);
		coverageMapsButton = (Button)contentView.findViewById(R.id.activity_home_button_coverage_maps);
		mapImage = (ImageView)contentView.findViewById(R.id.imageview_map);
		contributionButton = (Button)contentView.findViewById(R.id.activity_home_button_contibution);
		launchSpeedtestLabel = (TextView)contentView.findViewById(R.id.activity_home_textview_launch_speedtest);
		resultLabel = (TextView)contentView.findViewById(R.id.activity_home_textview_result);
		View tachometerContainer = contentView.findViewById(R.id.conteiner_tachometer);
		
		// The map image, the coverage button and the compare button all open the coverage menu
		// item.
		mapImage.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_coverage);
			}
		});
		
		coverageMapsButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_coverage);
			}
		});

		compareCarriersButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_coverage);
			}
		});
		// The speed test label and the tachometer container both open the speed test item; the
		// contribution button opens settings.
		launchSpeedtestLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_speedtest);
				
			}
			
		});
				
		contributionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_settings);
			}
		});
		
		tachometerContainer.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_speedtest);
			}
		});
		
	}
	
	private void applyTypefaces() {
		// Uses the button fields, so initViews must have run first.
		compareCarriersButton.setTypeface(Fonts.bold);
		coverageMapsButton.setTypeface(Fonts.bold);
		contributionButton.setTypeface(Fonts.bold);
		((TextView)contentView.findViewById(R.id.activity_home_textview_title)).setTypeface(Fonts.title);
		((TextView)contentView.findViewById(R.id.activity_home_textview_coverage)).setTypeface(Fonts.regular);
		((TextView)contentView.findViewById(R.id.activity_home_textview_compare)).setTypeface(Fonts.regular);
		((TextView)contentView.findViewById(R.id.activity_home_tachometer_textview)).setTypeface(Fonts.title);
		((TextView)contentView.findViewById(R.id.activity_home_textview_launch_speedtest)).setTypeface(Fonts.bold);
		((TextView)contentView.findViewById(R.id.activity_home_textview_contibution)).setTypeface(Fonts.title);
	}

	@Override
	public void onResume() {
		paused = false;
		super.onResume();
		// Refreshed on every resume; the contribution button is also made visible each time.
		updateContribution();
		contributionButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}
	

	@Override
	protected void setupHelp() {
		// Points the help hint at the navigation menu button; the two numbers and the arrow
		// drawable are passed on to showHelpHint.
		showHelpHint(((BaseActivity)getActivity()).getNavigation().getMenu().menuButton, getActivity().getString(R.string.home_help_open_menu), 7, 2, R.drawable.help_arrow_to_bottom);
	}

}
