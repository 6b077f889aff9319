/*
 * Draws three vertical bars for the low, medium and high speed shares, plus labels built from the
 * Mbps cutoffs. Each bar is an ImageView whose top padding hides part of the image. The scale is
 * split into two ranges: 0 to 75 percent spans five line heights and 75 to 100 spans one more, so
 * the full image is six line heights tall. setData maps each percentage onto this scale and turns
 * the result into a top padding.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.DimenRes;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;
import telsavan.news.SpeedHistogramNews;

public class V3NewsHistogramView extends RelativeLayout {

	private TextView redText;
	private TextView orangeText;
	private TextView greenText;
	private ImageView redImage;
	private ImageView orangeImage;
	private ImageView greenImage;
	/**
	 * Height of each line in the histogram, in pixels
	 */
	private int lineHeight;
	/**
	 * Scale for values in range [0, 75]. Multiply to get the value in pixels
	 */
	private float lowRangeScale;
	/**
	 * Scale for values > 75. Multiply to get the value in pixels
	 */
	private float highRangeScale;


	public V3NewsHistogramView(Context context) {
		super(context);
		initViews(context);
	}
	
	public V3NewsHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.v3_news_histogram_layout, this);
		redImage = (ImageView) findViewById(IdRes.histogram_red_image);
		orangeImage = (ImageView) findViewById(IdRes.histogram_orange_image);
		greenImage = (ImageView) findViewById(IdRes.histogram_green_image);
		redText = (TextView) findViewById(IdRes.histogram_red_text);
		orangeText = (TextView) findViewById(IdRes.histogram_orange_text);
		greenText = (TextView) findViewById(IdRes.histogram_green_text);
		
		lineHeight = getResources().getDimensionPixelSize(DimenRes.v3_histogram_line_height);
		// With a line height of 30 px, the low range is 150 px over 75 points, or 2 px per point,
		// and the high range is 30 px over 25 points, or 1.2 px per point. The 75F and 25F keep
		// the division in floating point.
		lowRangeScale = 5 * lineHeight / 75F;
		highRangeScale = 1 * lineHeight / 25F;
		
		initTypefaces();
	}
	
	public void setData(SpeedHistogramNews speedHistogram){
		redText.setText(String.format("< %.0f Mbps", speedHistogram.percents.lowToMediumCutoff));
		orangeText.setText(String.format("%.0f-%.0f Mbps", speedHistogram.percents.lowToMediumCutoff, speedHistogram.percents.mediumToHighCutoff));
		greenText.setText(String.format("> %.0f Mbps", speedHistogram.percents.mediumToHighCutoff));
		
		// height of the image in pixels
		int height = lineHeight * 6;
		
		float realHigh = 0;
		float realOrange = 0;
		float realGreen = 0;
		
		// Despite its name, high holds the low-speed share, which sizes the red bar.
		float high = speedHistogram.percents.getPercentLow();
		if (high > 75){
			float extra = high - 75;
			// Above 75, the first five lines are full and only the excess uses the high scale.
			// With lineHeight 30 (height 180), 90 gives (150 + 1.2 × 15) / 180 × 100 ≈ 93.3
			// percent of the image.
			realHigh = (lineHeight * 5 + highRangeScale * extra)/height * 100;
		} else {
			// With lineHeight 30, 45 gives 2 × 45 / 180 × 100 = 50 percent of the image.
			realHigh = lowRangeScale * high/height * 100;
		}
		
		float orange = speedHistogram.percents.getPercentMedium();
		if (orange > 75){
			float extra = orange - 75;
			realOrange = (lineHeight * 5 + highRangeScale * extra)/height * 100;
		} else {
			realOrange = lowRangeScale * orange/height * 100;
		}
		
		float green = speedHistogram.percents.getPercentHigh();
		if (green > 75){
			float extra = green - 75;
			realGreen = (lineHeight * 5 + highRangeScale * extra)/height * 100;
		} else {
			realGreen = lowRangeScale * green/height * 100;
		}
		
		// Converts the visible percentage back to pixels hidden at the top, rounding by adding 0.5
		// before truncating. With a 180 px image, 50 percent gives 90 px of padding and 93.3
		// percent gives 12 px.
		setBarPadding(redImage, (int) ((100 - realHigh) * height / 100 + 0.5F));
		setBarPadding(orangeImage, (int) ((100 - realOrange) * height / 100 + 0.5F));
		setBarPadding(greenImage, (int) ((100 - realGreen) * height / 100 + 0.5F));
		
	}
	
	/**
	 * Only the top padding changes, so the other sides keep whatever the layout set.
	 */
	private void setBarPadding(ImageView bar, int padding){
		bar.setPadding(bar.getPaddingLeft(), padding, bar.getPaddingRight(), bar.getPaddingBottom());
	}
	
	/**
	 * Called once from initViews after inflation, since it looks the labels up by id. Axis titles
	 * use fontSetBFirst and the three range labels use fontSetBThird.
	 */
	private void initTypefaces(){
		((TextView) findViewById(IdRes.histogram_0_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_15_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_30_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_45_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_60_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_75_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) findViewById(IdRes.histogram_100_title)).setTypeface(FontManager.fontSetBFirst);
		
		((TextView) findViewById(IdRes.histogram_red_text)).setTypeface(FontManager.fontSetBThird);
		((TextView) findViewById(IdRes.histogram_orange_text)).setTypeface(FontManager.fontSetBThird);
		((TextView) findViewById(IdRes.histogram_green_text)).setTypeface(FontManager.fontSetBThird);	
	}
}
