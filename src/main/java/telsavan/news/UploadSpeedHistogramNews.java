/*
 * Builds the upload-speed histogram news item under the kind "distribupspeeds", with its text
 * taken from a resource that takes the timespan label.
 */
package telsavan.news;

import com.brilevex.common.BrilevexApplication;
import telsavan.resources.Res;
import telsavan.model2.ConsolidatedSpeedTestData;

public class UploadSpeedHistogramNews extends SpeedHistogramNews {

    public UploadSpeedHistogramNews(long until, Timespan timespan, String title, String text, String hint, String caption) {
        super(until, "distribupspeeds", timespan, title, text, hint, caption);
    }

    public static News createNews(long until, Timespan timespan, BrilevexApplication application) {
        // The cast picks the getTitle overload for ConsolidatedSpeedTestData while passing null
        // data.
        String title = getTitle(application, (ConsolidatedSpeedTestData) null);
        String text = application.getString(Res.StringRes.v3_news_speedtests_hist_up_message,
                application.getString(timespan.labelResId));
        // Hint and caption are left null.
        return new UploadSpeedHistogramNews(until, timespan, title, text, null, null);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Wraps the parent's string in a bracketed prefix.
        builder.append("HistogramDownloadSpeedTestNews [toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
