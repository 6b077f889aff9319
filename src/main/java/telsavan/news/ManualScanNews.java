/*
 * Turns a ScanRecord into a "manual_scan" news item with catch-all filters, and keeps the record
 * for later display.
 */
package telsavan.news;

import android.content.Context;
import telsavan.resources.Res;
import telsavan.scanhistory.ScanRecord;

import java.util.Locale;

public class ManualScanNews extends News {
    public ScanRecord tripReport;

    public ManualScanNews(ScanRecord tripReport, String title, String text, String callToActionText) {
        // tripReport is dereferenced here, so it must not be null. The creation time is end, or
        // start when end is 0; for example, start 100 and end 0 gives 100.
        super("maptripreport", (tripReport.end == 0L)?tripReport.start:tripReport.end, Locale.getDefault().getLanguage(),
                0L, Long.MAX_VALUE, "manual_scan", "%", "", "%", "", null, "%", "", false, null, null, null,
                Double.NaN, Double.NaN, null, title, text, null, null, 0, 0, 0, 0L, 0L, 0L,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 0L, 0L, null);
        this.tripReport = tripReport;
    }

    public static ManualScanNews createManualScanNews(Context ctx, ScanRecord tripReport, long lastCheckTs) {
        String ctaText = ctx.getString(Res.StringRes.v3_news_item_map_trip_title);
        String text = ctx.getString(Res.StringRes.v3_news_item_map_trip_message);
        String title = ctx.getString(Res.StringRes.v3_news_hint_you);
        // The trip-title string is passed as the news title, and the "you" hint string fills the
        // callToActionText parameter.
        return new ManualScanNews(tripReport, ctaText, text, title);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManualScanNews [toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
