/*
 * Summarises a scan trip. It shows point counts grouped as 2G/3G (GSM plus CDMA), 4G (LTE plus
 * WiMAX) and Wi-Fi, and an elapsed-time row at the bottom. The two setData overloads feed a
 * ScanRecord from ManualScanNews or a MessageSummary from MyContributionNews into one bindValues,
 * so both news kinds render the same way. getBottomContainerVisibility lets callers see whether
 * the time row ended up shown.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;
import telsavan.news.ManualScanNews;
import telsavan.news.MyContributionNews;
import telsavan.scanhistory.MessageSummary;
import telsavan.scanhistory.ScanRecord;

public class V3NewsMapTripView extends RelativeLayout {

	private TextView twoGThreeGPoints;
	private TextView fourGPoints;
	private TextView wifiPoints;
	private TextView bottomTimeText;
	private LinearLayout bottomLayout;

	public V3NewsMapTripView(Context context) {
		super(context);
		initViews(context);
	}
	
	public V3NewsMapTripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.v3_news_map_trip_view, this);
		
		twoGThreeGPoints = (TextView) findViewById(IdRes.news_map_trip_2g3g_pts);
		fourGPoints = (TextView) findViewById(IdRes.news_map_trip_4g_pts);
		wifiPoints = (TextView) findViewById(IdRes.news_map_trip_wifi_pts);
		bottomTimeText = (TextView) findViewById(IdRes.news_map_trip_bottom_title_time);
		bottomLayout = (LinearLayout) findViewById(IdRes.news_map_trip_bottom_layout);
		
		initTypefaces();
	}
	
	public void setData(ManualScanNews news){
		ScanRecord report = news.tripReport;
		bindValues(report.start, report.end, report.getDuration(), report.countGsm, report.countCdma, report.countLte, report.countWimax, report.countWifi, report.reasonStart, report.reasonEnd);
	}
	
	public void setData(MyContributionNews news){
		MessageSummary report = news.report;
		bindValues(report.start, report.end, report.getDuration(), report.countGsm, report.countCdma, report.countLte, report.countWimax, report.countWifi, null, null);
	}
	
	/**
	 * DateUtils.formatElapsedTime treats duration as seconds, so 125 shows as "02:05". A duration
	 * of 0 or less hides the bottom row instead.
	 */
	private void bindValues(long start, long end, int duration, int countGsm, int countCdma, int countLte, int countWimax, int countWifi, String reasonStart, String reasonEnd){
		if (duration > 0){
			bottomLayout.setVisibility(View.VISIBLE);
			bottomTimeText.setText(DateUtils.formatElapsedTime(duration));
		} else{
			// INVISIBLE keeps the row's space in the layout, unlike GONE. The time text from an
			// earlier call stays in place, only hidden.
			bottomLayout.setVisibility(View.INVISIBLE);
		}
		
		// The counts are summed as int, so each group total is the plain sum of its two network
		// counts.
		int twoThreeG =  countGsm + countCdma;
		int fourG = countLte + countWimax;
		int wifi = countWifi;
		
		twoGThreeGPoints.setText(String.valueOf(twoThreeG));
		fourGPoints.setText(String.valueOf(fourG));
		wifiPoints.setText(String.valueOf(wifi));
	}
	
	/**
	 * After a setData call this is VISIBLE or INVISIBLE, depending on whether the duration was
	 * positive. Before any call it is whatever the layout declares.
	 */
	public int getBottomContainerVisibility(){
		return bottomLayout.getVisibility();
	}
	
	/**
	 * Numbers and the time use fontSetBFourth, unit labels use fontSetBThird, and titles use
	 * fontSetBSecond.
	 */
	private void initTypefaces(){
		((TextView) findViewById(IdRes.news_map_trip_bottom_title)).setTypeface(FontManager.fontSetBSecond);
		
		bottomTimeText.setTypeface(FontManager.fontSetBFourth);
		((TextView) findViewById(IdRes.news_map_trip_2g3g_units)).setTypeface(FontManager.fontSetBThird);
		((TextView) findViewById(IdRes.news_map_trip_4g_units)).setTypeface(FontManager.fontSetBThird);
		((TextView) findViewById(IdRes.news_map_trip_wifi_units)).setTypeface(FontManager.fontSetBThird);
		
		twoGThreeGPoints.setTypeface(FontManager.fontSetBFourth);
		fourGPoints.setTypeface(FontManager.fontSetBFourth);
		wifiPoints.setTypeface(FontManager.fontSetBFourth);
		
		((TextView) findViewById(IdRes.news_map_trip_2g_title)).setTypeface(FontManager.fontSetBSecond);
		((TextView) findViewById(IdRes.news_map_trip_3g_title)).setTypeface(FontManager.fontSetBSecond);
		((TextView) findViewById(IdRes.news_map_trip_4g_title)).setTypeface(FontManager.fontSetBSecond);
		((TextView) findViewById(IdRes.news_map_trip_wifi_title)).setTypeface(FontManager.fontSetBSecond);
	}

}
