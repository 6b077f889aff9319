/*
 * Draws three bars for the low, medium and high speed shares. Each bar is a filled block and an
 * "empty" block whose LinearLayout weights add up to 100, and the empty block carries the bar's
 * text label. setHistogramData takes the percentages and Mbps cutoffs from a SpeedHistogramNews
 * and turns them into these weights and labels.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;
import telsavan.news.SpeedHistogramNews;

public class V3HistogramForMap extends FrameLayout {

	private TextView redBlock;
	private TextView redEmptyBlock;
	private TextView orangeBlock;
	private TextView orangeEmptyBlock;
	private TextView greenBlock;
	private TextView greenEmptyBlock;

	public V3HistogramForMap(Context context) {
		super(context);
		initViews(context);
	}

	public V3HistogramForMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.v3_histogram_for_map, this);
		redBlock = (TextView) findViewById(IdRes.histogram_for_map_red_block);
		orangeBlock = (TextView) findViewById(IdRes.histogram_for_map_orange_block);
		greenBlock = (TextView) findViewById(IdRes.histogram_for_map_green_block);

		redEmptyBlock = (TextView) findViewById(IdRes.histogram_for_map_red_block_empty);
		orangeEmptyBlock = (TextView) findViewById(IdRes.histogram_for_map_orange_block_empty);
		greenEmptyBlock = (TextView) findViewById(IdRes.histogram_for_map_green_block_empty);

		// set typefaces
		redEmptyBlock.setTypeface(FontManager.fontSetBSecond);
		orangeEmptyBlock.setTypeface(FontManager.fontSetBSecond);
		greenEmptyBlock.setTypeface(FontManager.fontSetBSecond);
	}

	public void setHistogramData(SpeedHistogramNews histogramData) {
		float red = histogramData.percents.getPercentLow();
		float orange = histogramData.percents.getPercentMedium();
		float green = histogramData.percents.getPercentHigh();

		// a filled bar takes at most 70% of its row
		final float ratio = 70;

		LinearLayout.LayoutParams redParams = (LinearLayout.LayoutParams) redBlock.getLayoutParams();
		// A percentage of 0 or below is drawn as 1, so an empty category still shows a sliver. For
		// example, red 40 gives a filled weight of 40 × 0.7 = 28, while red 0 gives 0.7.
		redParams.weight = valueOrDefault(red, 1) * (ratio/100);
		redBlock.setLayoutParams(redParams);

		LinearLayout.LayoutParams redEmptyParams = (LinearLayout.LayoutParams) redEmptyBlock.getLayoutParams();
		// Filled plus empty is always 100, so a share of 100% gives 70 to 30, and 40% gives 28 to
		// 72.
		redEmptyParams.weight = 100 - (valueOrDefault(red, 1) * (ratio/100));
		redEmptyBlock.setLayoutParams(redEmptyParams);

		LinearLayout.LayoutParams orangeParams = (LinearLayout.LayoutParams) orangeBlock.getLayoutParams();
		orangeParams.weight = valueOrDefault(orange, 1) * (ratio/100);
		orangeBlock.setLayoutParams(orangeParams);

		LinearLayout.LayoutParams orangeEmptyParams = (LinearLayout.LayoutParams) orangeEmptyBlock.getLayoutParams();
		orangeEmptyParams.weight = 100 - (valueOrDefault(orange, 1) * (ratio/100));
		orangeEmptyBlock.setLayoutParams(orangeEmptyParams);

		LinearLayout.LayoutParams greenParams = (LinearLayout.LayoutParams) greenBlock.getLayoutParams();
		greenParams.weight = valueOrDefault(green, 1) * (ratio/100);
		greenBlock.setLayoutParams(greenParams);

		LinearLayout.LayoutParams greenEmptyParams = (LinearLayout.LayoutParams) greenEmptyBlock.getLayoutParams();
		greenEmptyParams.weight = 100 - (valueOrDefault(green, 1) * (ratio/100));
		greenEmptyBlock.setLayoutParams(greenEmptyParams);

		// Html.fromHtml turns &lt; and &gt; into < and >, and toString drops the bold span. For
		// example, 12.4 with minMbps 3 gives "12% <3 Mbps". The orange label uses maxMbps as its
		// upper bound and the green label uses it as its lower bound.
		redEmptyBlock.setText(Html.fromHtml(String.format("<b>%.0f%%</b> &lt;%.0f Mbps", valueOrDefault(red, 0), histogramData.percents.lowToMediumCutoff)).toString());
		orangeEmptyBlock.setText(Html.fromHtml(String.format("<b>%.0f%%</b> &lt;%.0f Mbps", valueOrDefault(orange, 0), histogramData.percents.mediumToHighCutoff)).toString());
		greenEmptyBlock.setText(Html.fromHtml(String.format("<b>%.0f%%</b> &gt;%.0f Mbps", valueOrDefault(green, 0), histogramData.percents.mediumToHighCutoff)).toString());
	}

	/**
	 * Returns defaultValue for zero or negative values. NaN fails the <= test and is returned as
	 * is.
	 */
	private float valueOrDefault(float value, float defaultValue) {
		return value <= 0 ? defaultValue : value;
	}

}
