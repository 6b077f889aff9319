/*
 * Draws a 4G/3G/2G bar chart of telephony usage news on top of the shared histogram base.
 * initViews inflates the network layout, lets the base bind its rows, then shows or hides the 4G
 * bar and label from a saved preference. setData fills the base rows, then sets each bar's length
 * as right padding from the three shares of the counter.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.common.BrilevexApplication;

import telsavan.resources.Res;
import telsavan.news.NetworkUsageNews;
import telsavan.database.ThreeWayRatioCounter;
import com.brilevex.util.ui.FontManager;

public class V3NewsTelephonyUsageHistogramView extends V3NewsBaseTelephonyUsageHistogramView {

    private View row4g;
    private View row3g;
    private View row2g;

    public V3NewsTelephonyUsageHistogramView(Context context) {
        super(context);
    }

    public V3NewsTelephonyUsageHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Res.LayoutRes.v3_news_telephony_network_usage_histogram_layout, this);

        super.initViews(context);

        row4g = findViewById(Res.IdRes.network_usage_histogram_4g_row_view);
        View row4gText = findViewById(Res.IdRes.network_usage_histogram_4g_row);

        // The 4G row and its label appear only when the LTE_SEEN key is stored and true; a missing
        // key hides them, so the getBoolean default of true never decides the outcome. GONE also
        // frees their space in the layout.
        BrilevexApplication application = (BrilevexApplication) context.getApplicationContext();
        if (application.getSharedPrefs().contains("com.brilevex.LTE_SEEN") &&
                application.getSharedPrefs().getBoolean("com.brilevex.LTE_SEEN", true)) {
            row4g.setVisibility(VISIBLE);
            row4gText.setVisibility(VISIBLE);
        } else {
            row4g.setVisibility(GONE);
            row4gText.setVisibility(GONE);
        }

        row3g = findViewById(Res.IdRes.network_usage_histogram_3g_row_view);
        row2g = findViewById(Res.IdRes.network_usage_histogram_2g_row_view);
    }

    @Override
    public void setData(NetworkUsageNews data) {
        super.setData(data);

        // The cast requires data.times to be a ThreeWayRatioCounter. The third share drives the 4G
        // bar, the second the 3G bar and the first the 2G bar; a NaN share counts as 0, leaving
        // that bar empty.
        ThreeWayRatioCounter telephonyWithoutWifi = (ThreeWayRatioCounter)data.times;

        double g4 = toOffset(Double.isNaN(telephonyWithoutWifi.getThirdPercent()) ? 0 : telephonyWithoutWifi.getThirdPercent());
        double g3 = toOffset(Double.isNaN(telephonyWithoutWifi.getSecondPercent4()) ? 0 : telephonyWithoutWifi.getSecondPercent4());
        double g2 = toOffset(Double.isNaN(telephonyWithoutWifi.getFirstPercent4()) ? 0 : telephonyWithoutWifi.getFirstPercent4());

        // The 4G bar is padded even when it is GONE; padding a hidden view has no visible effect.
        setRightPadding(row4g, g4);
        setRightPadding(row3g, g3);
        setRightPadding(row2g, g2);
    }

    @Override
    protected void applyTypefaces() {
        super.applyTypefaces();

        // Row labels get fontSetASecond, like the base's off label, while the tracked-duration
        // text gets fontSetBSecond.
        TextView g4Text = (TextView) findViewById(Res.IdRes.network_usage_histogram_4g_row);
        g4Text.setTypeface(FontManager.fontSetASecond);

        TextView g3Text = (TextView) findViewById(Res.IdRes.network_usage_histogram_3g_row);
        g3Text.setTypeface(FontManager.fontSetASecond);

        TextView g2Text = (TextView) findViewById(Res.IdRes.network_usage_histogram_2g_row);
        g2Text.setTypeface(FontManager.fontSetASecond);

        TextView durationText = (TextView) findViewById(Res.IdRes.network_usage_histogram_tracked_duration);
        durationText.setTypeface(FontManager.fontSetBSecond);
    }
}
