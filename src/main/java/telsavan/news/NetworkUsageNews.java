/*
 * Builds news items that summarise a span of network usage, with one static factory per counter
 * kind (overall usage, data bearer, roaming). Each factory measures the span between its two
 * timestamps and picks a full-day or partial-day text from the string resources. It then calls the
 * full constructor, which gives the many targeting and limit fields of News fixed values and keeps
 * the span length, total and counter here. Items built by these factories carry no call-to-action
 * definition.
 */
package telsavan.news;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import telsavan.database.PairRatioCounter;
import telsavan.database.ThreeWayRatioCounter;
import telsavan.database.TwoWayRatioCounter;
import telsavan.database.UsageCounter;

public class NetworkUsageNews extends News {

    /**
     * Shared by all three factories to render the start time in partial-day texts, as a short date
     * plus a short time in the default locale resolved when the class is loaded.
     */
    private static final DateFormat dateFormat = DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Length of the covered span in milliseconds, endTS minus startTS; it is negative if the
     * timestamps arrive reversed.
     */
    public long duration;
    public long total;
    /**
     * Holds whichever counter the factory received; the three counter types passed by the
     * factories are all accepted here as UsageCounter.
     */
    public UsageCounter times;

    /**
     * Form with no call to action: the two trailing nulls leave callToActionText and
     * callToActionIntentDefinition null, so executeCallToAction returns at once for such an item.
     */
    public NetworkUsageNews(final String id, final long startTS, final long endTS,
                            final long total, final UsageCounter times, final String title, final String text) {
        this(id, startTS, endTS, total, times, title, text, null, null);
    }

    public NetworkUsageNews(final String id, final long startTS,
                            final long endTS, final long total, final UsageCounter times,
                            final String title, final String text, final String cta, final String callToActionIntentDefinition) {
        // The end timestamp becomes the item's timestamp and the language is read from the default
        // locale at construction time. The validity window 0 to Long.MAX_VALUE covers every
        // timestamp, and the display, touch and call-to-action caps are Integer.MAX_VALUE.
        // Counters and last-interaction times start at zero, and latitude and longitude are NaN.
        super(id, endTS, Locale.getDefault().getLanguage(), 0,
                Long.MAX_VALUE, "network_usage", "%", "", "%", "", null, "%",
                "", false, null, null, null, Double.NaN, Double.NaN, null,
                title, text, cta, callToActionIntentDefinition, 0, 0, 0, 0,
                0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, 0L, 0L, null);

        this.duration = endTS - startTS;
        this.total = total;
        this.times = times;
    }

    public static NetworkUsageNews createUsage(final Context context,
                                               final long startTS, final long endTS, final long total,
                                               final ThreeWayRatioCounter usage) {
        final long durationInMs = endTS - startTS;
        final long ONE_HOUR = 1000 * 60 * 60;
        final long ONE_DAY = 24 * ONE_HOUR;

        // ONE_HOUR is 3,600,000 ms and ONE_DAY is 86,400,000 ms, so the threshold is 82,800,000 ms
        // (23 hours). A span of 23.5 hours takes the full-day text, while a span of 23 hours or
        // less, such as 10 hours, takes the partial-day text filled with the formatted start time.
        if (durationInMs > ONE_DAY - ONE_HOUR) {

            // The id "myusage" becomes the news name, which the report methods in News use as the
            // label of every tracking event for this item.
            final NetworkUsageNews news = new NetworkUsageNews(
                    "myusage",
                    startTS,
                    endTS,
                    total,
                    usage,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_telephony_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_telephony_text_full_day));
            return news;
        } else {
            // Only the partial-day text needs the start time, passed as its format argument.
            final Date d = new Date(startTS);
            final NetworkUsageNews news = new NetworkUsageNews(
                    "myusage",
                    startTS,
                    endTS,
                    total,
                    usage,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_telephony_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_telephony_text_partial_day, dateFormat.format(d)));
            return news;
        }
    }

    public static NetworkUsageNews createDataBearer(final Context context,
                                                    final long startTS, final long endTS, final long total,
                                                    final PairRatioCounter bearer) {
        final long durationInMs = endTS - startTS;
        final long ONE_HOUR = 1000 * 60 * 60;
        final long ONE_DAY = 24 * ONE_HOUR;

        if (durationInMs > ONE_DAY - ONE_HOUR) {
            // Same 23-hour rule as createUsage, with id "mydatabearer", the data bearer title and
            // texts, and the PairRatioCounter kept as the item's counter.
            final NetworkUsageNews news = new NetworkUsageNews(
                    "mydatabearer",
                    startTS,
                    endTS,
                    total,
                    bearer,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_data_bearer_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_data_text_full_day));
            return news;
        } else {
            final Date d = new Date(startTS);
            final NetworkUsageNews news = new NetworkUsageNews(
                    "mydatabearer",
                    startTS,
                    endTS,
                    total,
                    bearer,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_data_bearer_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_data_text_partial_day, dateFormat.format(d)));
            return news;
        }
    }

    public static NetworkUsageNews createRoaming(final Context context,
                                                 final long startTS, final long endTS, final long total,
                                                 final TwoWayRatioCounter roaming) {
        final long durationInMs = endTS - startTS;
        final long ONE_HOUR = 1000 * 60 * 60;
        final long ONE_DAY = 24 * ONE_HOUR;

        if (durationInMs > ONE_DAY - ONE_HOUR) {
            // Same 23-hour rule, with id "myroaming", the roaming resources and the
            // TwoWayRatioCounter as the item's counter.
            final NetworkUsageNews news = new NetworkUsageNews(
                    "myroaming",
                    startTS,
                    endTS,
                    total,
                    roaming,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_roaming_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_roaming_text_full_day));
            return news;
        } else {
            final Date d = new Date(startTS);
            final NetworkUsageNews news = new NetworkUsageNews(
                    "myroaming",
                    startTS,
                    endTS,
                    total,
                    roaming,
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_roaming_title),
                    context.getString(telsavan.res.Res.StringRes.v3_news_item_usage_info_roaming_text_partial_day, dateFormat.format(d)));
            return news;
        }
    }

    /**
     * Prints only the counter, not any of the inherited fields that News.toString reports.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("NetworkUsageNews [times=");
        builder.append(times);
        builder.append("]");
        return builder.toString();
    }

}
