/*
 * Inflates a layout of five coloured TextView blocks and sizes them by rewriting their
 * LinearLayout weights, so their parent LinearLayout shares its space among them by weight.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;

public class V3Histogram extends FrameLayout {

	private TextView blueBlock;
	private TextView greenBlock;
	private TextView violetBlock;
	private TextView turquoiseBlock;
	private TextView darkBlock;

	public V3Histogram(Context context) {
		super(context);
		initViews(context);
	}
	
	public V3Histogram(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.v3_histogram, this);
		blueBlock = (TextView) findViewById(IdRes.histogram_blue_block);
		greenBlock = (TextView) findViewById(IdRes.histogram_green_block);
		violetBlock = (TextView) findViewById(IdRes.histogram_violet_block);
		turquoiseBlock = (TextView) findViewById(IdRes.histogram_turquoise_block);
		darkBlock = (TextView) findViewById(IdRes.histogram_dark_block);
	}
	
	/**
	 * The arguments are raw weights, not percentages, and need not add up to any total; only their
	 * ratios matter. Each block's layout params must be LinearLayout.LayoutParams, or the cast
	 * throws.
	 */
	public void setBlockWeights(float blue, float green, float violet, float turquoise, float dark){
		LinearLayout.LayoutParams blueLayoutParams = (LinearLayout.LayoutParams) blueBlock.getLayoutParams();
		blueLayoutParams.weight = clampNonNegative(blue);
		// The params are passed back through setLayoutParams so the view requests a new layout;
		// changing the weight field alone would not re-measure the block.
		blueBlock.setLayoutParams(blueLayoutParams);
		
		LinearLayout.LayoutParams greenLayoutParams = (LinearLayout.LayoutParams) greenBlock.getLayoutParams();
		greenLayoutParams.weight = clampNonNegative(green);
		greenBlock.setLayoutParams(greenLayoutParams);
		
		LinearLayout.LayoutParams violetLayoutParams = (LinearLayout.LayoutParams) violetBlock.getLayoutParams();
		violetLayoutParams.weight = clampNonNegative(violet);
		violetBlock.setLayoutParams(violetLayoutParams);
		
		LinearLayout.LayoutParams turquoiseLayoutParams = (LinearLayout.LayoutParams) turquoiseBlock.getLayoutParams();
		turquoiseLayoutParams.weight = clampNonNegative(turquoise);
		turquoiseBlock.setLayoutParams(turquoiseLayoutParams);
		
		LinearLayout.LayoutParams darkLayoutParams = (LinearLayout.LayoutParams) darkBlock.getLayoutParams();
		darkLayoutParams.weight = clampNonNegative(dark);
		darkBlock.setLayoutParams(darkLayoutParams);
	}
	
	/**
	 * Turns any negative weight into 0, so -3 gives 0 and 2.5 stays 2.5. NaN fails the comparison
	 * and is returned unchanged.
	 */
	private float clampNonNegative(float weight) {
		weight = (weight < 0) ? 0 : weight;
		return weight;
	}
}
