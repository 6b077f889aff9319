/*
 * A concrete usage histogram that adds mobile and Wi-Fi rows on top of the base class's no-service
 * and airplane-mode rows. initViews inflates the shared layout before calling up the chain, so
 * every superclass level finds its views by id. setData fills the base rows first, then sizes its
 * own rows from the counter's second pair of percentages.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;
import telsavan.database.PairRatioCounter;
import telsavan.news.NetworkUsageNews;

public class V3NewsDataBearerUsageHistogramView extends V3NewsBaseTelephonyUsageHistogramView {
	private View mobileRow;
	private View wifiRow;

	public V3NewsDataBearerUsageHistogramView(Context context) {
		super(context);
	}

	public V3NewsDataBearerUsageHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflation must come before super.initViews, because the superclasses look up their
		// views in this layout.
		inflater.inflate(LayoutRes.v3_news_data_bearer_usage_histogram_layout, this);

		super.initViews(context);
		
		mobileRow = findViewById(IdRes.network_usage_histogram_mobile_row_view);
		wifiRow = findViewById(IdRes.network_usage_histogram_wifi_row_view);
	}

	@Override
	public void setData(NetworkUsageNews data) {
		super.setData(data);
		
        // The same times object is also cast to AbstractRatioCounter by the base class, so it must
        // pass both casts.
        PairRatioCounter ratios = (PairRatioCounter) data.times;
        
        // Uses the getters ending in 2, separate from getFirstPercent and getSecondPercent, which
        // the base class reads for its own rows. A NaN becomes 0.
        double gsm = Double.isNaN(ratios.getFirstPercent2()) ? 0 : ratios.getFirstPercent2();
        double wifi = Double.isNaN(ratios.getSecondPercent2()) ? 0 : ratios.getSecondPercent2();
        
        double gsmOffset = toOffset(gsm);
        double wifiOffset = toOffset(wifi);
        
        setRightPadding(mobileRow, gsmOffset);
        setRightPadding(wifiRow, wifiOffset);
	}

	/**
	 * Adds typefaces for the row labels and the tracked-duration text after the superclasses have
	 * styled theirs.
	 */
	@Override
	protected void applyTypefaces() {
		super.applyTypefaces();
		((TextView)findViewById(IdRes.network_usage_histogram_mobile_row)).setTypeface(FontManager.fontSetASecond);
		((TextView)findViewById(IdRes.network_usage_histogram_wifi_row)).setTypeface(FontManager.fontSetASecond);
		((TextView)findViewById(IdRes.network_usage_histogram_tracked_duration)).setTypeface(FontManager.fontSetBSecond);
	}
}
