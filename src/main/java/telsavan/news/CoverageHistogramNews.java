/*
 * Describes a coverage histogram news item, built with fixed catch-all filters, that tracks
 * whether its data has loaded. createCoverageNews fills the title and text from string resources.
 * Callers then move loadState from LOADING to LOADED or FAILED.
 */
package telsavan.news;

import com.brilevex.common.BrilevexApplication;
import telsavan.resources.Res;
import telsavan.model.CoverageCell;

import java.util.Locale;

public class CoverageHistogramNews extends News {
    /**
     * Every instance starts in LOADING. markLoaded sets LOADED, and markFailed records a reason
     * before setting FAILED.
     */
    public LoadState loadState = LoadState.LOADING;
    public String failureReason = null;

    public CoverageCell source;
    public long timestamp2;
    public int pointCount;
    public int sampleCount;

    public CoverageHistogramNews(long startScanDate, Timespan timespan, String title, String text, String hint, String caption, CoverageCell coverageCell) {
        // The name joins "distribcoverage" with the timespan's string form, separated by an
        // underscore. The window runs from 0 to Long.MAX_VALUE, latitude and longitude are NaN,
        // and the scan counts are set to Integer.MAX_VALUE.
        super(String.format("%s_%s", "distribcoverage", timespan), startScanDate,
                Locale.getDefault().getLanguage(), 0L, Long.MAX_VALUE, "distribcoverage", "%",
                "", "%", "", null, "%", "", false, null, null, null,
                Double.NaN, Double.NaN, null, title, text, hint, caption, 0, 0, 0, 0L, 0L,
                0L, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 0L, 0L, null);
        this.source = coverageCell;
    }

    protected void markLoaded() {
        loadState = LoadState.LOADED;
    }

    public void markFailed(String reason) {
        failureReason = reason;
        loadState = LoadState.FAILED;
    }

    public static News createCoverageNews(long startScanDate, Timespan timespan, BrilevexApplication app) {
        String title = app.getString(Res.StringRes.v3_news_coverage_hist_title_without_techno);
        String text = app.getString(Res.StringRes.v3_news_coverage_hist_message, app.getString(timespan.labelResId));
        // The factory leaves hint, caption and source cell null, so callers that need source must
        // set it themselves.
        return new CoverageHistogramNews(startScanDate, timespan, title, text, null, null, null);
    }
}
