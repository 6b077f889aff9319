/*
 * Draws a roaming versus not-roaming bar chart for telephony usage news, on top of the shared
 * histogram base. initViews inflates the roaming layout into this view before letting the base
 * look up its own rows, then keeps the two extra bar rows. setData lets the base fill its rows,
 * then sizes both bars from the two shares of the counter by setting their right padding.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import telsavan.resources.Res;
import telsavan.news.NetworkUsageNews;
import telsavan.database.TwoWayRatioCounter;
import com.brilevex.util.ui.FontManager;

public class V3NewsTelephonyRoamingUsageHistogramView extends V3NewsBaseTelephonyUsageHistogramView {

    private View roamingRow;
    private View notRoamingRow;

    public V3NewsTelephonyRoamingUsageHistogramView(Context context) {
        super(context);
    }

    public V3NewsTelephonyRoamingUsageHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews(Context context) {
        // The layout must be inflated before super.initViews, because the base looks up its rows
        // by id inside this view and would find nothing otherwise.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Res.LayoutRes.v3_news_telephony_roaming_usage_histogram_layout, this);

        super.initViews(context);

        notRoamingRow = findViewById(Res.IdRes.network_usage_histogram_notroaming_row_view);
        roamingRow = findViewById(Res.IdRes.network_usage_histogram_roaming_row_view);
    }

    @Override
    public void setData(NetworkUsageNews data) {
        super.setData(data);

        // Requires data.times to be a TwoWayRatioCounter; the first share drives the roaming bar
        // and the second the not-roaming bar.
        TwoWayRatioCounter telephonyWithRoaming = (TwoWayRatioCounter)data.times;
        // A NaN share counts as 0 percent, which gives the largest padding and so an empty bar.
        double notRoaming = toOffset(Double.isNaN(telephonyWithRoaming.getSecondPercent3()) ? 0 : telephonyWithRoaming.getSecondPercent3());
        double roaming = toOffset(Double.isNaN(telephonyWithRoaming.getFirstPercent3()) ? 0 : telephonyWithRoaming.getFirstPercent3());

        setRightPadding(roamingRow, roaming);
        setRightPadding(notRoamingRow, notRoaming);
    }

    @Override
    protected void applyTypefaces() {
        super.applyTypefaces();

        TextView notRoamingText = (TextView) findViewById(Res.IdRes.network_usage_histogram_notroaming_row);
        notRoamingText.setTypeface(FontManager.fontSetASecond);

        TextView roamingText = (TextView) findViewById(Res.IdRes.network_usage_histogram_roaming_row);
        roamingText.setTypeface(FontManager.fontSetASecond);

        TextView durationText = (TextView) findViewById(Res.IdRes.network_usage_histogram_tracked_duration);
        durationText.setTypeface(FontManager.fontSetBSecond);
    }


}
