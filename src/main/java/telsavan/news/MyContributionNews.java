/*
 * Wraps a MessageSummary as a "my_contribution" news item, positioned by count, with a call to
 * action only when the report has no trips.
 */
package telsavan.news;

import android.content.Context;
import telsavan.resources.Res;
import telsavan.scanhistory.MessageSummary;

import java.util.Locale;

public class MyContributionNews extends News {
    public MessageSummary report;
    public int position;

    public MyContributionNews(MessageSummary report, int count, String title, String message, String whatToDoNext, String target, String node) {
        // whatToDoNext becomes the hint and target the caption; the creation time passed is
        // reportTime minus 10.
        super("maptripreport", report.reportTime - 10L, Locale.getDefault().getLanguage(),
                0L, Long.MAX_VALUE, "my_contribution", "%", "", "%", "", null, "%", "", false, null, null, null, Double.NaN,
                Double.NaN, null, title, message, whatToDoNext, target, 0, 0, 0, 0L, 0L, 0L,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 0L, 0L, null);
        // The timestamp is the later of report and update times; for example, reportTime 1000 and
        // updateTime 1500 give 1500.
        timestamp = Math.max(report.reportTime, report.updateTime);
        this.report = report;
        this.position = count;
    }

    public static MyContributionNews createMyContributionNews(Context ctx, MessageSummary report, int count) {
        String callToAction = null;
        String target = null;
        // With zero trips, the target and call-to-action text are set; otherwise both stay null,
        // so no action is offered.
        if (report.getTripCount() == 0) {
            target = "f,MAPTRIP_FRAGMENT_TAG";
            callToAction = ctx.getString(Res.StringRes.v3_news_item_my_contribution_cta);
        }
        String title = ctx.getString(Res.StringRes.v3_news_item_my_contribution_title);
        String message = ctx.getString(Res.StringRes.v3_news_item_my_contribution_message);
        String node = ctx.getString(Res.StringRes.v3_news_hint_you);
        return new MyContributionNews(report, count, title, message, callToAction, target, node);
    }

}
