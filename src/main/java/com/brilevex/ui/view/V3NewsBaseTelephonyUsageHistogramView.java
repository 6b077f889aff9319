/*
 * An abstract usage histogram that adds a no-service row and an airplane-mode row to
 * V3NewsUsageHistogramView. It sizes each row by passing its percentage through the inherited
 * toOffset and setRightPadding. The row lookups only succeed if a subclass has already inflated a
 * layout containing these ids before calling super.initViews, as
 * V3NewsDataBearerUsageHistogramView does.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.database.AbstractRatioCounter;
import telsavan.news.NetworkUsageNews;

public abstract class V3NewsBaseTelephonyUsageHistogramView extends V3NewsUsageHistogramView {
	private View noServiceRow;
	private View airplaneModeRow;

	public V3NewsBaseTelephonyUsageHistogramView(Context context) {
		super(context);
	}

	public V3NewsBaseTelephonyUsageHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		
		noServiceRow = findViewById(IdRes.network_usage_histogram_noservice_row_view);
		airplaneModeRow = findViewById(IdRes.network_usage_histogram_airplanemode_row_view);
	}

	@Override
	public void setData(NetworkUsageNews data) {
		super.setData(data);
		
		// The news object's times field must be an AbstractRatioCounter, or the cast throws
		// ClassCastException.
		AbstractRatioCounter ratios = (AbstractRatioCounter) data.times; 
		// The second percent drives the no-service row and the first drives the airplane-mode row.
		// A NaN is replaced by 0 before it reaches toOffset.
		double no = Double.isNaN(ratios.getSecondPercent()) ? 0 : ratios.getSecondPercent();
		double aero = Double.isNaN(ratios.getFirstPercent()) ? 0 : ratios.getFirstPercent();
		
		double notracking = toOffset(no);
		double fly = toOffset(aero);
        
		setRightPadding(noServiceRow, notracking);
		setRightPadding(airplaneModeRow, fly);
	}

	/**
	 * Runs the parent's typeface setup first, then styles the two help labels that only this
	 * layout level adds.
	 */
	@Override
	protected void applyTypefaces() {
		super.applyTypefaces();
		((TextView)findViewById(IdRes.network_usage_histogram_no_service_help)).setTypeface(FontManager.fontSetASecond);
		((TextView)findViewById(IdRes.network_usage_histogram_airmode_help)).setTypeface(FontManager.fontSetASecond);
	}
}
