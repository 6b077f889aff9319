/*
 * Abstract base for horizontal usage histograms whose bars are drawn by shrinking a full-width row
 * with right padding. Both constructors call initViews and then applyTypefaces. A subclass
 * overriding initViews must therefore inflate its layout before calling super, and its override
 * runs before the subclass's own field initializers. initViews derives the pixel scale from the
 * column width; setData fills the tracked-duration note and the off bar, and subclasses call
 * toOffset and setRightPadding for their own rows.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telsavan.resources.Res;
import telsavan.news.NetworkUsageNews;
import com.brilevex.util.ui.FontManager;

public abstract class V3NewsUsageHistogramView extends RelativeLayout {

    private View offRow;
    private TextView trackedDurationText;

    private int columnWidth;
    private int chartWidth;
    private float pixelsPerPercent;

    public V3NewsUsageHistogramView(Context context) {
        super(context);
        initViews(context);

        applyTypefaces();
    }

    public V3NewsUsageHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

        applyTypefaces();
    }

    protected void initViews(Context context) {
        offRow = findViewById(Res.IdRes.network_usage_histogram_off_row_view);
        trackedDurationText = (TextView) findViewById(Res.IdRes.network_usage_histogram_tracked_duration);

        columnWidth = getResources().getDimensionPixelSize(Res.DimenRes.v3_news_network_usage_column_width);
        chartWidth = columnWidth * 5;

        // Each column spans 20 percent, so five columns cover 0 to 100; a 100 px column gives 5 px
        // per percent.
        pixelsPerPercent = (float)columnWidth / 20;
    }

    public void setData(NetworkUsageNews data) {
        // Tracked share of the period as a whole percent, capped at 100. For example, total 45
        // over duration 50 gives 90, which is below 96, so the note is shown; at 96 or more the
        // text is cleared.
        int d = Math.min(100,(int) (100.0f * data.total / data.duration));
        if(d<96) trackedDurationText.setText(getContext().getString(Res.StringRes.v3_histogram_battery_protection,d));
        else trackedDurationText.setText("");

        double off = toOffset(Double.isNaN(data.times.getPercentage()) ? 0 : data.times.getPercentage());

        setRightPadding(offRow, off);
    }

    // right padding that shortens a full-width bar down to the given percentage
    protected double toOffset(double value) {
        // With 5 px per percent, a value of 30 yields 5 × 70 = 350 px of padding, leaving a 30
        // percent bar; 100 yields 0, and 0 yields the full 500 px.
        return pixelsPerPercent * (100 - value);
    }

    protected void setRightPadding(View view, double padding) {
        // Only the right padding changes; the int cast truncates fractional pixels.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), (int) padding, view.getPaddingBottom());
    }

    protected void applyTypefaces() {
        TextView zero = (TextView) findViewById(Res.IdRes.network_usage_histogram_0_title);
        zero.setTypeface(FontManager.fontSetBSecond);

        TextView twenty = (TextView) findViewById(Res.IdRes.network_usage_histogram_20_title);
        twenty.setTypeface(FontManager.fontSetBSecond);

        TextView fourty = (TextView) findViewById(Res.IdRes.network_usage_histogram_40_title);
        fourty.setTypeface(FontManager.fontSetBSecond);

        TextView sixty = (TextView) findViewById(Res.IdRes.network_usage_histogram_60_title);
        sixty.setTypeface(FontManager.fontSetBSecond);

        TextView eighty = (TextView) findViewById(Res.IdRes.network_usage_histogram_80_title);
        eighty.setTypeface(FontManager.fontSetBSecond);

        TextView hundred = (TextView) findViewById(Res.IdRes.network_usage_histogram_100_title);
        hundred.setTypeface(FontManager.fontSetBSecond);

        TextView off = (TextView) findViewById(Res.IdRes.network_usage_histogram_off_row);
        off.setTypeface(FontManager.fontSetASecond);
    }
}
