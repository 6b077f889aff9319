/*
 * Feeds a list of News items into a ListView, giving each item one of fourteen view types derived
 * from its kind string (and, for network usage, from the class of its counter) and filling the
 * matching row through an inner view holder. getView inflates and wires a layout only when no
 * recycled row is offered and keeps the holder as the row's tag. On every call it then runs a
 * common binder (bindNewsItem for welcome rows, bindHistoryItem for all others), followed by at
 * most one type-specific binder. The speed, distribution and coverage binders switch among
 * loading, failed, empty and filled states. The activity is held weakly, so click and share
 * callbacks look it up again before using it.
 */
package telsavan.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.NetworkType;
import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.view.V3Histogram;
import com.brilevex.ui.view.V3HistogramForMap;
import com.brilevex.ui.view.V3NewsBaseTelephonyUsageHistogramView;
import com.brilevex.ui.view.V3NewsDataBearerUsageHistogramView;
import com.brilevex.ui.view.V3NewsHistogramView;
import com.brilevex.ui.view.V3NewsMapTripView;
import com.brilevex.ui.view.V3NewsTelephonyRoamingUsageHistogramView;
import com.brilevex.ui.view.V3NewsTelephonyUsageHistogramView;
import com.brilevex.util.PercentageItem;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import telsavan.common.Cutoffs;
import telsavan.common.TestType;
import telsavan.database.DummyCounter;
import telsavan.database.PairRatioCounter;
import telsavan.database.ThreeWayRatioCounter;
import telsavan.database.TwoWayRatioCounter;
import telsavan.images.ImageLoader;
import telsavan.model.CoverageCell;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.news.CoverageHistogramNews;
import telsavan.news.LastOwnSpeedNews;
import telsavan.news.LoadState;
import telsavan.news.ManualScanNews;
import telsavan.news.MyContributionNews;
import telsavan.news.News;
import telsavan.news.NetworkUsageNews;
import telsavan.news.SpeedHistogramNews;
import telsavan.news.SpeedTestNews;
import telsavan.news.SpeedtestHistoryItem;
import telsavan.news.SpeedtestNews;
import telsavan.news.UploadSpeedHistogramNews;
import telsavan.resources.R;

public class NewsListAdapter extends BaseAdapter {

    /**
     * Stored by reference, not copied: getItems hands back this same list, so callers that change
     * it must then call notifyDataSetChanged for the rows to follow.
     */
    private List<News> items;

    private LayoutInflater inflater;

    /**
     * Replaced with a new empty map on every notifyDataSetChanged call.
     */
    private HashMap<Integer, Integer> typefaceCache;

    /**
     * Weak so the adapter does not keep the activity reachable; get() can return null once the
     * activity is gone, which is why the click handlers check it before use.
     */
    private WeakReference<V3HomeActivity> activityRef;

    private ViewerApplication app;

    /**
     * Set once in the constructor and read both when choosing a view type and when inflating, so a
     * recycled row's layout and holder fields always agree with it.
     */
    private boolean showBottomDate;

    /**
     * Bound to the activity's main looper, so runnables posted from the share button run on the UI
     * thread.
     */
    private Handler handler;

    /**
     * When set, a tap on a share button calls this listener instead of running the built-in
     * snapshot-and-share flow.
     */
    private OnActionListener listener;

    /**
     * Caches one row's child views so rebinding a recycled row needs no new findViewById calls.
     * Which fields are filled depends on the view type: bindViews or bindWelcomeViews sets the
     * common ones, and getView sets the per-type ones right after. A binder used on a type whose
     * fields were not set would hit nulls.
     */
    private class ViewHolder {

        private View itemView;

        private ImageView icon;

        private TextView hintText;

        private TextView titleText;

        private TextView bodyText;

        private ImageView imageText;

        private V3NewsHistogramView histogramView;
        private V3HistogramForMap mapHistogram;
        private V3NewsBaseTelephonyUsageHistogramView usageHistogram;
        private V3NewsMapTripView mapTripView;

        private LinearLayout speedResultContainer;
        private RelativeLayout contentContainer;
        private RelativeLayout whiteContainer;

        private RelativeLayout callToActionContainer;

        private TextView bottomTitle;
        private TextView bottomDateText;

        private ImageView expandArrow;

        private TextView coverageBottomTitle;
        private LinearLayout coverageContainer;

        private ImageView shareButton;

        private View contentsView;

        private View progressView;

        private ImageLoader imageLoader;

        private TextView dateText;

        private View speedtestDivider;
        private TextView speedtestValue;

        /**
         * Built with the default locale; dateTimeFormat is used for timestamps that carry a time
         * of day and dateFormat for those at exactly midnight.
         */
        private DateFormat dateTimeFormat;
        private DateFormat dateFormat;

        /**
         * Reads the outer adapter's app field, so a holder can only be built after the adapter
         * constructor has run. Each holder gets its own ImageLoader.
         */
        public ViewHolder() {
            super();

            dateTimeFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT);

            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            imageLoader = new ImageLoader(app);
        }
        /**
         * Wires the views present in the standard row layouts and then applies the fonts; every
         * view type except the welcome one goes through here before getView adds its per-type
         * fields.
         */
        public void bindViews(View view) {

            icon = (ImageView)view.findViewById(R.id.news_list_item_icon);
            hintText = (TextView)view.findViewById(R.id.news_list_item_hint_text);
            bodyText = (TextView)view.findViewById(R.id.news_list_item_text);
            imageText = (ImageView)view.findViewById(R.id.news_list_item_image_text);
            titleText = (TextView)view.findViewById(R.id.news_list_item_title);
            dateText = (TextView)view.findViewById(R.id.news_list_item_date);
            progressView = view.findViewById(R.id.v3_news_progress_view);
            shareButton = (ImageView)view.findViewById(R.id.news_list_item_share);

            contentsView = view.findViewById(R.id.v3_news_info_contents);

            itemView = view;

            callToActionContainer = (RelativeLayout)view.findViewById(R.id.news_list_item_call_to_action_container);
            bottomTitle = (TextView)view.findViewById(R.id.news_list_item_bottom_title);

            // Needs hintText, dateText, titleText, bottomTitle and bodyText to exist, since
            // applyTypefaces sets a font on each without a null check.
            applyTypefaces();
        }

        /**
         * The welcome layout gets only title, body, image and call-to-action views, so it skips
         * applyTypefaces, which would need hint and date views as well, and sets its own three
         * fonts.
         */
        public void bindWelcomeViews(View view) {
            bodyText = (TextView)view.findViewById(R.id.news_list_item_text);
            imageText = (ImageView)view.findViewById(R.id.news_list_item_image_text);
            titleText = (TextView)view.findViewById(R.id.news_list_item_title);

            callToActionContainer = (RelativeLayout)view.findViewById(R.id.news_list_item_call_to_action_container);
            bottomTitle = (TextView)view.findViewById(R.id.news_list_item_bottom_title);

            titleText.setTypeface(FontManager.fontSetAFourth);
            bodyText.setTypeface(FontManager.fontSetBFourth);
            bottomTitle.setTypeface(FontManager.fontSetBFifth);
        }

        /**
         * The concrete histogram (telephony, roaming or data bearer) was chosen at inflate time
         * from the counter class, so the same call serves view types 2, 3 and 4.
         */
        public void bindNetworkUsage(final News news) {
            usageHistogram.setData((NetworkUsageNews)news);
        }

        /**
         * Runs after bindHistoryItem, so while loading bodyText still shows the item's plain text
         * set there; only the failed and empty states replace it with the text plus an italic
         * note.
         */
        public void bindSpeedTest(Context context, News anItem) {

            SpeedHistogramNews news = (SpeedHistogramNews)anItem;

            if (news.state == LoadState.LOADING) {
                histogramView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                bodyText.setVisibility(View.VISIBLE);
            } else {
                if (news.state == LoadState.FAILED) {
                    progressView.setVisibility(View.GONE);
                    bodyText.setVisibility(View.VISIBLE);

                    // The loader's error code picks a string resource by name: an errorMessage of
                    // "X" looks up compare_loaders_error_X in the app's own package.
                    String errorTag = "compare_loaders_error_" + news.errorMessage;
                    int errorTranslationId = context.getResources().getIdentifier(
                            errorTag, "string", context.getPackageName());

                    // getIdentifier returns 0 when no resource has that name, so unknown error
                    // codes fall back to the generic no-result message.
                    if (errorTranslationId <= 0) {
                        errorTranslationId = R.string.compare_loaders_noresult;
                    }

                    // Two line breaks separate the item text from the italic status note;
                    // Html.fromHtml turns the markup into styled text.
                    bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>",
                            anItem.text, context.getString(errorTranslationId))));

                    histogramView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.GONE);

                    // A finished load with no percentages is shown as an empty result instead of
                    // an empty chart.
                    if (news.percents == null) {
                        histogramView.setVisibility(View.GONE);
                        bodyText.setVisibility(View.VISIBLE);
                        bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>",
                                anItem.text, context.getString(R.string.compare_loaders_empty))));

                    } else {
                        histogramView.setVisibility(View.VISIBLE);
                        histogramView.setData(news);
                    }
                }

            }
        }

        /**
         * Only touches mapHistogram, which is set just for view type 1, so this helper belongs to
         * bindDistribution alone.
         */
        private void setHistogramVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            mapHistogram.setVisibility(visibility);
        }

        /**
         * Same state handling as bindSpeedTest, but for the map-style histogram, with an upload or
         * download suffix appended to the body text in every state.
         */
        public void bindDistribution(Context context, News anItem) {

            // The suffix depends only on the item's class: UploadSpeedHistogramNews gets the
            // upload suffix and every other item gets the download one.
            String titleSuffix = context.getString(anItem instanceof UploadSpeedHistogramNews ?
                    R.string.v3_news_speedtest_distribution_upload_suffix :
                    R.string.v3_news_speedtest_distribution_download_suffix);

            SpeedHistogramNews news = (SpeedHistogramNews)anItem;

            if (news.state == LoadState.LOADING) {
                setHistogramVisible(false);
                progressView.setVisibility(View.VISIBLE);

                bodyText.setVisibility(View.VISIBLE);
                bodyText.setText(anItem.text.concat(titleSuffix));
            } else {
                if (news.state == LoadState.FAILED) {
                    progressView.setVisibility(View.GONE);
                    bodyText.setVisibility(View.VISIBLE);

                    String errorTag = "compare_loaders_error_" + news.errorMessage;
                    int errorTranslationId = context.getResources().getIdentifier(
                            errorTag, "string", context.getPackageName());

                    if (errorTranslationId <= 0) {
                        errorTranslationId = R.string.compare_loaders_noresult;
                    }

                    bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>", anItem.text.concat(titleSuffix), context.getString(errorTranslationId))));

                    setHistogramVisible(false);
                } else {
                    progressView.setVisibility(View.GONE);

                    // Both a missing percentage set and one with zero total tests count as not
                    // enough tests.
                    if (news.percents == null || news.percents.getTotalTests() == 0) {
                        setHistogramVisible(false);
                        bodyText.setVisibility(View.VISIBLE);
                        bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>", anItem.text.concat(titleSuffix), context.getString(R.string.v3_news_speedtest_distribution_not_enough_tests))));
                    } else {
                        // Even with tests present, the chart shows only when the data reports
                        // itself displayable; otherwise the same not-enough-tests note is shown.
                        if (news.percents.isDisplayable()) {
                            setHistogramVisible(true);
                            mapHistogram.setHistogramData(news);
                            bodyText.setText(anItem.text.concat(titleSuffix));
                        } else {
                            setHistogramVisible(false);
                            bodyText.setVisibility(View.VISIBLE);
                            bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>", anItem.text.concat(titleSuffix), context.getString(R.string.v3_news_speedtest_distribution_not_enough_tests))));
                        }
                    }
                }
            }
        }

        /**
         * Only casts the item and hands it to the trip view; everything else on the row comes from
         * bindHistoryItem.
         */
        public void bindMapTrip(final Context context, final News anItem) {
            mapTripView.setData((ManualScanNews)anItem);
        }

        /**
         * Shares the trip view with the manual-scan row and adds a speed-test figure formatted
         * from the item's position.
         */
        public void bindMyContribution(final Context context, final News anItem) {
            mapTripView.setData((MyContributionNews)anItem);

            int position = ((MyContributionNews)anItem).position;
            speedtestValue.setText(context.getResources().getString(R.string.v3_news_item_my_contribution_speedtest_value, position));

            // The divider copies the trip view's bottom container visibility, so it shows only
            // when that container shows.
            speedtestDivider.setVisibility(mapTripView.getBottomContainerVisibility());
        }

        /**
         * Shows a single speed row built with the stored cutoffs for the test's network type, and
         * makes the white container open the detail for that test.
         */
        public void bindSpeedtestHistory(final Context context, final News anItem) {
            // A recycled row still holds the row added for its previous item, so it is cleared
            // before adding the new one.
            speedResultContainer.removeAllViews();
            speedResultContainer.addView(createDefaultSpeedRow(((SpeedtestHistoryItem)anItem).speedTest, context));

            // Replaced on every bind, so the click always refers to the item now bound; nothing
            // happens once the activity has been collected.
            whiteContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityRef.get() != null) {
                        activityRef.get().showSpeedTestHistory(((SpeedtestHistoryItem)anItem).speedTest);
                    }
                }
            });
        }

        /**
         * Fills the coverage block of view type 12: title, stacked histogram, up to three labelled
         * percentages and an unknown-count label. It uses loadState and failureReason, unlike the
         * speed binders, which read state and errorMessage.
         */
        public void bindCoverage(final Context context, final News anItem) {
            View coverageView = coverageContainer;

            TextView title = (TextView) coverageView.findViewById(R.id.list_item_title);
            V3Histogram histogram = (V3Histogram) coverageView.findViewById(R.id.histogram_frame);
            TextView percentLeft = (TextView) coverageView.findViewById(R.id.coverage_percent_left);
            TextView percentCenter = (TextView) coverageView.findViewById(R.id.coverage_percent_center);
            TextView percentRight = (TextView) coverageView.findViewById(R.id.coverage_percent_right);
            View unknownContainer = coverageView.findViewById(R.id.coverage_percent_unknown_layout);
            TextView unknownLabel = (TextView) coverageView.findViewById(R.id.coverage_percent_unknown_label);
            TextView unknownNumeratorLabel = (TextView) coverageView.findViewById(R.id.coverage_percent_unknown_numerator_label);
            TextView unknownDenominatorLabel = (TextView) coverageView.findViewById(R.id.coverage_percent_unknown_denominator_label);

            // Fonts are applied on every bind because these views are looked up here each time and
            // are not cached in the holder.
            percentLeft.setTypeface(FontManager.fontSetBSecond);
            percentCenter.setTypeface(FontManager.fontSetBSecond);
            percentRight.setTypeface(FontManager.fontSetBSecond);
            title.setTypeface(FontManager.fontSetBSecond);
            unknownNumeratorLabel.setTypeface(FontManager.fontSetBSecond);
            unknownLabel.setTypeface(FontManager.fontSetASecond);
            unknownDenominatorLabel.setTypeface(FontManager.fontSetBSecond);

            CoverageHistogramNews news = (CoverageHistogramNews)anItem;
            CoverageCell item = news.source;

            // INVISIBLE keeps the footer's space in the layout while loading, whereas the coverage
            // block itself is removed with GONE.
            if (news.loadState == LoadState.LOADING) {
                coverageView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                bodyText.setVisibility(View.VISIBLE);
                coverageBottomTitle.setVisibility(View.INVISIBLE);

            } else if (news.loadState == LoadState.FAILED  || item == null) {
                // Reached on failure, or when loading has finished but no coverage cell is
                // attached; both show the error-tag message.
                progressView.setVisibility(View.GONE);
                bodyText.setVisibility(View.VISIBLE);

                String errorTag = "compare_loaders_error_" + news.failureReason;
                int errorTranslationId = context.getResources().getIdentifier(
                        errorTag, "string", context.getPackageName());

                if (errorTranslationId <= 0) {
                    errorTranslationId = R.string.compare_loaders_noresult;
                }

                bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>",
                        anItem.text, context.getString(errorTranslationId))));

                coverageView.setVisibility(View.GONE);
                coverageBottomTitle.setVisibility(View.INVISIBLE);

            } else {
                progressView.setVisibility(View.GONE);
                bodyText.setVisibility(View.VISIBLE);
                coverageView.setVisibility(View.VISIBLE);
                coverageBottomTitle.setVisibility(View.VISIBLE);

                // The footer text is set only when timestamp2 is non-zero, and timestamp2 is
                // passed as the footer's first format argument.
                if (news.timestamp2 != 0) {
                    String yearMonth;
                    if (news.sampleCount == 0) {
                        yearMonth = context.getString(R.string.v3_news_coverage_footer_label_yearmonth_is_0);
                    } else {
                        Time time = new Time();
                        // sampleCount packs a year and a month as year times 100 plus a 1-based
                        // month; Time.set wants a 0-based month, so 507 gives month index 6 and
                        // year 5, on day 1 at midnight.
                        time.set(0, 0, 0, 1, news.sampleCount % 100 - 1, news.sampleCount / 100);

                        yearMonth = context.getString(R.string.v3_news_coverage_footer_label_yearmonth,
                                android.text.format.DateFormat.format("MMMM yyyy", time.toMillis(false)));
                    }
                    coverageBottomTitle.setText(
                            context.getString(R.string.v3_news_coverage_footer_label,
                                    news.timestamp2, yearMonth));
                }

                // Built fresh for each bind; addPercentage appends an entry per call, so the list
                // order decides which slot each share lands in.
                List<PercentageItem> percentages = new ArrayList<PercentageItem>();

                // The type selects which technology shares are listed. 0 lists 2G and 3G, 1 lists 4G,
                // 2 lists Wi-Fi, and 3 lists the 4G share under the LTE-CA label. Any other type
                // lists only the no-coverage share.
                switch (item.getType()) {
                    case 0:
                        PercentageItem.addPercentage(percentages, item.getPercent2g(), R.string.v3_compare_2g_percent_label, R.color.histo_blue);
                        PercentageItem.addPercentage(percentages, item.getPercent3g(), R.string.v3_compare_3g_percent_label, R.color.histo_green);
                        break;
                    case 1:
                        PercentageItem.addPercentage(percentages, item.getPercent4g(), R.string.v3_compare_4g_percent_label, R.color.histo_violet);
                        break;
                    case 2:
                        PercentageItem.addPercentage(percentages, item.getPercentWifi(), R.string.v3_compare_wifi_percent_label, R.color.histo_turquoise);
                        break;
                    case 3:
                        PercentageItem.addPercentage(percentages, item.getPercent4g(), R.string.v3_compare_lteca_percent_label, R.color.histo_violet);
                        break;
                }

                // The no-coverage share is appended last for every type. At most three entries
                // result (two for type 0 plus this one), which is what the three slots below can
                // hold.
                PercentageItem.addPercentage(percentages, item.getPercentNoCoverage(), R.string.v3_compare_no_coverage_percent_label, R.color.histo_dark_grey);

                // Clearing first stops a recycled row from showing the previous item's text in a
                // slot that this item leaves unused.
                percentLeft.setText(null);
                percentCenter.setText(null);
                percentRight.setText(null);

                // One entry fills only the left slot and hides the other two; two entries use left
                // and right and leave the centre visible but blank; three fill left, centre and
                // right in order.
                if (!percentages.isEmpty()) {
                    PercentageItem.applyPercentage(context, percentLeft, percentages.get(0));

                    if (percentages.size() == 1) {
                        percentCenter.setVisibility(View.GONE); // don't reserve layout space
                        percentRight.setVisibility(View.GONE);

                    } else {
                        percentCenter.setVisibility(View.VISIBLE);
                        percentRight.setVisibility(View.VISIBLE);
                    }

                    if (percentages.size() == 2) {
                        PercentageItem.applyPercentage(context, percentRight, percentages.get(1));

                    } else if (percentages.size() == 3) {
                        PercentageItem.applyPercentage(context, percentCenter, percentages.get(1));
                        PercentageItem.applyPercentage(context, percentRight, percentages.get(2));
                    }

                    // The unknown-count block shows only when at least one share was listed.
                    unknownContainer.setVisibility(View.VISIBLE);
                    unknownLabel.setVisibility(View.VISIBLE);

                } else {
                    unknownContainer.setVisibility(View.GONE);
                    unknownLabel.setVisibility(View.GONE);

                    // With nothing listed, the left slot shows a full-width no-data label in dark
                    // grey.
                    PercentageItem.applyPercentage(context, percentLeft, new PercentageItem(1.0F, R.string.v3_compare_no_data, R.color.histo_dark_grey));
                    percentCenter.setVisibility(View.GONE); // don't reserve layout space
                    percentRight.setVisibility(View.GONE);
                }

                // The numerator is cast to int, so a fractional value is cut off, not rounded:
                // 12.9 shows as 12.
                unknownNumeratorLabel.setText(String.valueOf((int) item.getUnknownNumerator()));

                title.setText(item.getTitle());

                // The histogram gets all five shares whatever the type, while the text slots above
                // list only the shares chosen by the switch.
                histogram.setBlockWeights(item.getPercent2g(), item.getPercent3g(), item.getPercent4g(), item.getPercentWifi(), item.getPercentNoCoverage());

                // For type 1 with a no-coverage share of exactly 100, the chart and unknown label
                // are hidden and the left slot's text is replaced with the all-no-coverage
                // message.
                if (item.getType() == 1 && item.getPercentNoCoverage() == 100) {
                    histogram.setVisibility(View.GONE);
                    unknownLabel.setVisibility(View.GONE);

                    percentLeft.setText(context.getString(R.string.v3_compare_4g_all_nocoverage));

                } else {
                    histogram.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Used for the top, last and own-last speed kinds. It lists up to three ranked results for
         * the item's test direction, or an empty or failed message in their place.
         */
        public void bindSpeedtestResults(final Context context, final News anItem) {

            SpeedtestNews news = (SpeedtestNews)anItem;

            if (news.state == LoadState.LOADING) {
                speedResultContainer.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                bodyText.setVisibility(View.VISIBLE);
                // Multi-line body text is used whenever a message is shown; single-line is set
                // only when result rows follow.
                bodyText.setSingleLine(false);
                expandArrow.setVisibility(View.GONE);

            } else {
                if (news.state == LoadState.FAILED) {
                    progressView.setVisibility(View.GONE);
                    speedResultContainer.setVisibility(View.GONE);
                    bodyText.setVisibility(View.VISIBLE);
                    bodyText.setSingleLine(false);
                    expandArrow.setVisibility(View.GONE);

                    String errorTag = "compare_loaders_error_" + news.errorMessage;
                    int errorTranslationId = context.getResources().getIdentifier(
                            errorTag, "string", context.getPackageName());

                    if (errorTranslationId <= 0) {
                        errorTranslationId = R.string.compare_loaders_noresult;
                    }

                    bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>", anItem.text, context.getString(errorTranslationId))));
                } else {
                    progressView.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    expandArrow.setVisibility(View.GONE);

                    // A null or empty ranking list is treated as no tests; own-speed items get a
                    // different empty message from the others.
                    if (news.rankings == null || news.rankings.size() == 0) {
                        speedResultContainer.setVisibility(View.GONE);
                        bodyText.setVisibility(View.VISIBLE);
                        bodyText.setSingleLine(false);
                        if (news instanceof LastOwnSpeedNews) {
                            bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>",
                                    anItem.text, context.getString(R.string.compare_loaders_empty_own_speedtest))));
                        } else {
                            bodyText.setText(Html.fromHtml(String.format("%s<br/><br/><i>%s</i>",
                                    anItem.text, context.getString(R.string.v3_news_speedtest_distribution_no_tests))));
                        }

                    } else {
                        speedResultContainer.setVisibility(View.VISIBLE);
                        // Recycled rows keep earlier result rows, so the container is emptied
                        // before refilling.
                        speedResultContainer.removeAllViews();
                        bodyText.setSingleLine(true);
                        // counter caps the rows at three and counts only entries whose value for
                        // the chosen direction is a number. For a download item with values NaN,
                        // 5.1, 3.2, 8.0 and 1.1, rows appear for 5.1, 3.2 and 8.0. If source2 is
                        // neither HTTP test type, no rows are added.
                        int counter = 0;
                        int rankingSize = news.rankings.size();
                        for (int i = 0; i < rankingSize; ++i) {
                            ConsolidatedSpeedTestData item = news.rankings.get(i);
                            if (counter < 3 && (news.source2 == TestType.HTTP_DOWNLOAD_TEST && !Float.isNaN(item.valueDown)
                            || news.source2 == TestType.HTTP_UPLOAD_TEST && !Float.isNaN(item.valueUp))) {
                                speedResultContainer.addView(createSpeedRow(news.region, item, context, news.source2));
                                counter++;
                            }
                        }

                        // bottomDateText is bound in getView only when showBottomDate is true, so
                        // this guard also keeps that field from being used while null.
                        if (showBottomDate) {
                            // The line shows only when the first ranking has a positive timestamp;
                            // its text is filled from news.rank.
                            if (news.rankings.size() > 0 && news.rankings.get(0).timestamp > 0) {
                                bottomDateText.setVisibility(View.VISIBLE);
                                bottomDateText.setText(context.getString(R.string.v3_news_speedtests_bottom_date_title, news.rank));
                            } else {
                                bottomDateText.setVisibility(View.INVISIBLE);
                            }
                        }


                    }
                }
            }
        }

        /**
         * Common binder for the welcome row: it counts a display, sets title, body and
         * call-to-action, and leaves out the date, icon, hint and share views that the welcome
         * layout does not carry.
         */
        public void bindNewsItem(final ViewerApplication app, final WeakReference<V3HomeActivity> activityRef, final News anItem) {

            // Called on every bind, so scrolling a row back into view counts as another display.
            anItem.reportDisplay(app);

            if (anItem.title == null || anItem.title.length() == 0) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                // Html.fromHtml(...).toString() drops the markup before upper-casing, so the
                // welcome title shows as plain capitals.
                titleText.setText(Html.fromHtml(anItem.title).toString().toUpperCase());
            }

            // Cleared first so a recycled row with empty text keeps no touch handler from an
            // earlier item.
            bodyText.setOnClickListener(null);
            if (anItem.text == null || anItem.text.length() == 0) {
                bodyText.setText("");
            } else {
                bodyText.setText(anItem.text == null || anItem.text.length() == 0 ? "" : Html.fromHtml(anItem.text));
                bodyText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the adapter's own activity reference, which can be null once the
                        // activity is gone.
                        anItem.reportTouch(app, NewsListAdapter.this.activityRef.get());
                    }
                });
            }

            // The call-to-action strip shows only for non-empty text, and its click listener is
            // replaced on every bind.
            if (anItem.callToActionText != null && anItem.callToActionText.length() > 0) {
                callToActionContainer.setVisibility(View.VISIBLE);
                bottomTitle.setText(Html.fromHtml(anItem.callToActionText));
                callToActionContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anItem.executeCallToAction(app, activityRef.get());
                    }
                });
            } else {
                callToActionContainer.setVisibility(View.GONE);
            }
        }


        /**
         * Common binder for every non-welcome row: date, background image, icon, hint, title,
         * body, share button and call-to-action. Type-specific binders run after it and may
         * overwrite the body text and visibility set here.
         */
        public void bindHistoryItem(final ViewerApplication app, final WeakReference<V3HomeActivity> activityRef, final News anItem) {

            anItem.reportDisplay(app);

            // A timestamp of zero or less hides the date but keeps its space, using INVISIBLE.
            if (anItem.timestamp <= 0) {
                dateText.setVisibility(View.INVISIBLE);
            } else {
                dateText.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(anItem.timestamp);

                // A time at exactly 00:00:00 local time is taken as a date-only value and
                // formatted without a time; speed test history entries always show date and time,
                // even at midnight.
                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0 && !"speedtest_history".equals(anItem.kind)) {
                    dateText.setText(dateFormat.format(new Date(anItem.timestamp)));
                } else {
                    dateText.setText(dateTimeFormat.format(new Date(anItem.timestamp)));
                }
            }

            // findViewById returns null when a layout has no such view, so the background image is
            // loaded only for layouts that include it.
            if (imageText != null) {
                loadImage(imageText, anItem.newsBackground);
            }

            // The icon keeps the drawable set in getView when the item names neither a known
            // drawable nor an http address.
            loadImageOrFallback(icon, anItem.iconImage);

            // A null hint hides the hint line; an empty string still shows it.
            if (anItem.hint != null) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(anItem.hint);
            } else {
                hintText.setVisibility(View.GONE);
            }

            if (anItem.title == null || anItem.title.length() == 0) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(Html.fromHtml(anItem.title));
            }

            bodyText.setText(anItem.text == null || anItem.text.length() == 0 ? "" : Html.fromHtml(anItem.text));

            // Only layouts with a share view get the handler; it is set again on every bind so it
            // captures the current item.
            if (shareButton != null) {
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An attached listener takes over the share tap completely, and none of
                        // the snapshot code below runs.
                        if (listener != null) {
                            listener.onAction();
                        } else {
                            if (activityRef.get() != null) {
                                // The button is hidden for the length of the delay and its earlier
                                // visibility is put back once the share attempt finishes.
                                final int oldVisibility = shareButton.getVisibility();
                                shareButton.setVisibility(View.INVISIBLE);
                                // The snapshot is taken 500 ms after the tap, on the main-looper
                                // handler.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activityRef.get() != null) {
                                            // The handler already runs on the main thread, and the
                                            // activity is looked up again at each step because it
                                            // may have gone away in between.
                                            activityRef.get().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    V3HomeActivity activity = activityRef.get();
                                                    // A share is reported only if the activity still
                                                    // exists when the posted code runs.
                                                    if (activity != null) {
                                                        anItem.reportShare(app);
                                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                        boolean isSpeedTest = anItem instanceof SpeedTestNews;
                                                        // The file name carries the current time in
                                                        // milliseconds, so repeated shares get distinct
                                                        // files. A null file, or a file link the platform
                                                        // refuses, shows a cannot-share toast instead.
                                                        File file = UiUtils.saveCombinedSnapshot(activity,
                                                                null, null,
                                                                contentsView,
                                                                String.format("screenshot_%d.png", System.currentTimeMillis()));
                                                        // The snapshot file is shared as a PNG stream
                                                        // through a plain file URI.
                                                        if (file != null) {
                                                            Uri uri = Uri.fromFile(file);
                                                            shareIntent.setType("image/png");
                                                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                                            try {
                                                                // Pauses the main thread for half a second before
                                                                // the chooser opens; an interrupt only cuts the
                                                                // pause short.
                                                                Thread.sleep(500);
                                                            } catch (InterruptedException ex) {}

                                                            try {
                                                                // The platform can reject a file URI at launch with
                                                                // a RuntimeException, and that is turned into the
                                                                // same cannot-share toast used when no file was
                                                                // written.
                                                                activity.startActivity(Intent.createChooser(shareIntent, "Share"));
                                                            } catch (RuntimeException ex) {
                                                                // a file link refused by the platform
                                                                UiUtils.showSmallToast(activity,
                                                                        app.getString(R.string.v3_news_item_cannot_share_title),
                                                                        app.getString(R.string.v3_news_item_cannot_share_text),
                                                                        false, false);
                                                            }
                                                        } else {
                                                            UiUtils.showSmallToast(activity,
                                                                    app.getString(R.string.v3_news_item_cannot_share_title),
                                                                    app.getString(R.string.v3_news_item_cannot_share_text),
                                                                    false, false);
                                                        }
                                                        // Runs whatever the share outcome was, as long as
                                                        // the activity was still there.
                                                        shareButton.setVisibility(oldVisibility);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, 500);

                            }
                        }
                    }
                });
            }
            if (anItem.callToActionText != null && anItem.callToActionText.length() > 0) {
                callToActionContainer.setVisibility(View.VISIBLE);
                bottomTitle.setText(Html.fromHtml(anItem.callToActionText));
                callToActionContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anItem.executeCallToAction(app, activityRef.get());
                    }
                });
            } else {
                callToActionContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Resolves iconName first as a drawable resource in the app package, then as an http
         * address loaded by the holder's ImageLoader; anything else blanks and hides the view.
         */
        private void loadImage(ImageView imageView, String iconName) {
            boolean visible = false;
            if (iconName != null) {
                int resourceId = imageView.getContext().getResources().getIdentifier(iconName,
                        "drawable", imageView.getContext().getPackageName());

                // A name that matches a local drawable wins, even when it also starts with http.
                if (resourceId != 0) {
                    imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(resourceId));
                    visible = true;
                } else if (iconName.startsWith("http")) {
                    // When the row has a progress view, the loader is also given its id, so that
                    // view can track the download.
                    if (progressView == null) {
                        imageLoader
                                .target(imageView)
                                .loadImage(iconName, true, true, 0, 0, null);
                    } else {
                        imageLoader
                                .target(imageView)
                                .progress(R.id.v3_news_progress_view)
                                .loadImage(iconName, true, true, 0, 0, null);
                    }
                    visible = true;
                }
            }
            // Hidden with INVISIBLE, not GONE, so the row's layout keeps its shape, and the
            // drawable is cleared so a recycled row does not show an earlier image.
            if (!visible) {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageDrawable(null);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.invalidate();
            }
        }

        /**
         * Same lookup order as loadImage, but nothing is hidden or cleared when neither lookup
         * matches, so the view keeps its current drawable.
         */
        private void loadImageOrFallback(ImageView imageView, String iconName) {
            if (iconName != null) {
                int resourceId = imageView.getContext().getResources().getIdentifier(iconName, "drawable", imageView.getContext().getPackageName());
                if (resourceId != 0) {
                    Drawable drawable = imageView.getContext().getResources().getDrawable(resourceId);
                    drawable.getIntrinsicHeight();
                    imageView.setImageDrawable(drawable);
                    return;
                } else {
                    if (iconName.startsWith("http")) {
                        imageLoader
                                .target(imageView)
                                .loadImage(iconName, true, true, 0, 0, null);
                        return;
                    }
                }
            }
        }

       /**
        * Builds a speed row with both directions shown, taking colour cutoffs for the test's
        * network type from shared preferences.
        */
       private View createDefaultSpeedRow(ConsolidatedSpeedTestData item, Context context) {

            NetworkType networkType = NetworkType.fromTypeCodes(item.networkType, item.networkSubtype);

            // The preference key is "cutoffs_" followed by the network type's string form; when
            // that key is missing, the configuration default for the same type is parsed instead.
            String strCutoffs = app
                        .getSharedPrefs()
                        .getString("cutoffs_" + networkType,
                                app
                                        .getConfigurationDefaults()
                                        .getCutoffsDefault(networkType));
            Cutoffs cutoffs = Cutoffs.fromString(strCutoffs);

            // A null source makes createSpeedRow keep both the download and upload columns.
            return createSpeedRow(cutoffs, item, context, null);
        }

        /**
         * Inflates one speed row and colours each direction by comparing its value with the
         * cutoffs; a non-null source hides the other direction's column.
         */
        private View createSpeedRow(Cutoffs cutoffs,
                                    ConsolidatedSpeedTestData item, Context context, TestType source) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so layout parameters declared on the XML root are not
            // applied; the caller adds the row to a container itself.
            LinearLayout resultView = (LinearLayout)inflater.inflate(R.layout.v3_news_speed_data, null);

            TextView downSpeed = (TextView)resultView.findViewById(R.id.news_list_item_download_speed);
            TextView upSpeed = (TextView)resultView.findViewById(R.id.news_list_item_upload_speed);

            TextView downSpeedSize = (TextView)resultView.findViewById(R.id.news_list_item_download_speed_size);
            TextView upSpeedSize = (TextView)resultView.findViewById(R.id.news_list_item_upload_speed_size);

            ImageView downSpeedImage = (ImageView)resultView.findViewById(R.id.news_list_item_download_speed_icon);
            ImageView upSpeedImage = (ImageView)resultView.findViewById(R.id.news_list_item_upload_speed_icon);

            downSpeed.setTypeface(FontManager.fontSetBFourth);
            upSpeed.setTypeface(FontManager.fontSetBFourth);

            downSpeedSize.setTypeface(FontManager.fontSetBSecond);
            upSpeedSize.setTypeface(FontManager.fontSetBSecond);

            // -1 marks a failed test and shows the failed-test string; other values are printed
            // with two decimals in the default locale, so 5.5 becomes 5.50.
            String downSpeedText = item.valueDown == -1f ? context.getString(R.string.v3_speed_test_failed) : String.format("%.2f", item.valueDown);
            String upSpeedText = item.valueUp == -1f ? context.getString(R.string.v3_speed_test_failed) : String.format("%.2f", item.valueUp);

            // A failed or missing download value gets blue text with the red icon, while a missing
            // upload value below gets dark grey text with the red icon.
            if (Float.isNaN(item.valueDown) || item.valueDown == -1f) {
                downSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_blue_color));
                downSpeedImage.setImageResource(R.drawable.v3_news_speed_download_red);
            } else {
                // Strictly below the red cutoff is red, below the orange cutoff is orange, and
                // anything else is green. With a red cutoff of 2 and an orange cutoff of 10, 1.5
                // is red, 5.0 is orange and 10.0 is green.
                if (item.valueDown < cutoffs.downloadRed) {
                    downSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_red_speed));
                    downSpeedImage.setImageResource(R.drawable.v3_news_speed_download_red);
                } else if (item.valueDown < cutoffs.downloadOrange) {
                    downSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_orange_speed));
                    downSpeedImage.setImageResource(R.drawable.v3_news_speed_download_orange);
                } else {
                    downSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_green_speed));
                    downSpeedImage.setImageResource(R.drawable.v3_news_speed_download_green);
                }
            }

            if (Float.isNaN(item.valueUp) || item.valueUp == -1f) {
                upSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_gray_dark_color));
                upSpeedImage.setImageResource(R.drawable.v3_news_speed_upload_red);
            } else {
                if (item.valueUp < cutoffs.uploadRed) {
                    upSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_red_speed));
                    upSpeedImage.setImageResource( R.drawable.v3_news_speed_upload_red);
                } else if (item.valueUp < cutoffs.uploadOrange) {
                    upSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_orange_speed));
                    upSpeedImage.setImageResource( R.drawable.v3_news_speed_upload_orange);
                } else {
                    upSpeed.setTextColor(context.getResources().getColor(R.color.v3_speedtest_green_speed));
                    upSpeedImage.setImageResource( R.drawable.v3_news_speed_upload_green);
                }
            }

            downSpeed.setText(downSpeedText);
            upSpeed.setText(upSpeedText);

            // A download-only ranking hides the upload column and an upload-only ranking hides the
            // download column.
            if (source != null) {
                if (source == TestType.HTTP_DOWNLOAD_TEST) {
                    resultView.findViewById(R.id.news_list_item_upload_speed_container).setVisibility(View.GONE);
                } else if (source == TestType.HTTP_UPLOAD_TEST) {
                    resultView.findViewById(R.id.news_list_item_download_speed_container).setVisibility(View.GONE);
                }
            }

            return resultView;
        }

        /**
         * Font choices for the standard row views; welcome rows set their own fonts in
         * bindWelcomeViews instead.
         */
        private void applyTypefaces() {
            hintText.setTypeface(FontManager.fontSetAThird);
            dateText.setTypeface(FontManager.fontSetAThird);

            titleText.setTypeface(FontManager.fontSetAFourth);
            bottomTitle.setTypeface(FontManager.fontSetBFourth);
            bodyText.setTypeface(FontManager.fontSetBSecond);
        }
    }

    /**
     * Takes the application, main looper and inflater from the given activity and keeps only a
     * weak reference to the activity itself.
     */
    public NewsListAdapter(V3HomeActivity activity, List<News> items, boolean showBottomDate) {
        super();

        handler = new Handler(activity.getMainLooper());

        this.showBottomDate = showBottomDate;

        activityRef = new WeakReference<V3HomeActivity>(activity);
        app = (ViewerApplication)activity.getApplication();
        this.items = items;
        this.typefaceCache = new HashMap<Integer, Integer>();
        // The inflater comes from the application context, so views it inflates are themed by the
        // application, not by the activity.
        inflater = (LayoutInflater) this.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Passing null brings back the built-in share flow on share taps.
     */
    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * No row can be selected or clicked as a whole; taps are handled only by listeners on views
     * inside the rows.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Callback that replaces the default share flow when a share button is tapped.
     */
    public interface OnActionListener {

        public void onAction();

    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, 0 through 13, so that ListView keeps
        // a separate recycle pool for each type.
        return 14;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public List<News> getItems() {
        return items;
    }

    /**
     * Maps an item's kind to a view type; the number chosen here decides both the layout inflated
     * in getView and which binder runs, so the two switches there must stay in step with this one.
     */
    @Override
    public int getItemViewType(int position) {
        News item = items.get(position);
        if ("topspeeds".equals(item.kind) || "lastspeeds".equals(item.kind) ||
                "lastownspeeds".equals(item.kind)) {
            return 7;
        }

        if ("distribdownspeeds".equals(item.kind) || "distribupspeeds".equals(item.kind)) {
             // Both distribution kinds use the map-style layout (type 1) when bottom dates are
             // shown and the plain histogram (type 0) when they are not.
             return showBottomDate ? 1 : 0;
        }

        // The counter's class picks the histogram variant; a usage item whose counter matches none
        // of the four classes falls through to the generic type 11.
        if ("network_usage".equals(item.kind)) {
            NetworkUsageNews usage = (NetworkUsageNews)item;
            if (usage.times instanceof ThreeWayRatioCounter) {
                return 2;
            } else if (usage.times instanceof TwoWayRatioCounter) {
                return 3;
            } else if (usage.times instanceof PairRatioCounter) {
                return 4;
            } else if (usage.times instanceof DummyCounter) {
                return 13;
            }
        } else if ("tip".equals(item.kind)) {
            return 10;
        } else if ("manual_scan".equals(item.kind)) {
            return 5;
        } else if ("my_contribution".equals(item.kind)) {
            return 6;
        } else if ("welcome".equals(item.kind)) {
            return 9;
        } else if ("speedtest_history".equals(item.kind)) {
            return 8;
        } else if ("distribcoverage".equals(item.kind)) {
            return 12;
        }
        // Any kind not listed, including a null kind, gets the generic info row.
        return 11;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public News getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Ids are row positions, so they change whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears the typeface cache before the normal change notification redraws the rows.
     */
    @Override
    public void notifyDataSetChanged() {
        this.typefaceCache = new HashMap<Integer, Integer>();
        super.notifyDataSetChanged();
    }

    /**
     * Recycled rows are reused only with their own type, because ListView passes a convertView
     * from the pool of the type returned by getItemViewType; the holder in its tag therefore
     * already has that type's fields set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        final int viewTypeIndex = getItemViewType(position);
        ViewHolder holder = null;
        // A new row inflates the type's layout with parent for layout parameters but no attach,
        // wires the holder, and sets the default icon once; recycled rows skip all of this.
        if (convertView == null) {
            holder = new ViewHolder();

            view = null;

            switch (viewTypeIndex) {
                case 0:   // V3 Speedtest Distribution
                    // The icon set here is the fallback that loadImageOrFallback leaves alone when
                    // an item names no usable icon.
                    view = inflater.inflate(R.layout.v3_news_list_item_new_histogram, parent, false);
                    holder.bindViews(view);
                    holder.histogramView = (V3NewsHistogramView) view.findViewById(R.id.news_list_item_histogram);
                    holder.progressView = view.findViewById(R.id.v3_news_progress_view);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 1:   // V3 Speedtest Distribution for Map
                    view = inflater.inflate(R.layout.v3_news_list_item_new_histogram_for_map, parent, false);
                    holder.bindViews(view);
                    holder.mapHistogram = (V3HistogramForMap) view.findViewById(R.id.news_list_item_histogram_for_map);
                    holder.progressView = view.findViewById(R.id.v3_news_progress_view);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 2:   // V3 Telephony Network Usage Histogram
                    view = inflater.inflate(R.layout.v3_news_list_item_new_telephony_network_usage, parent, false);
                    holder.bindViews(view);
                    holder.usageHistogram = (V3NewsTelephonyUsageHistogramView) view.findViewById(R.id.news_list_item_network_usage_histogram);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 3:   // V3 Telephony Roaming Usage Histogram
                    view = inflater.inflate(R.layout.v3_news_list_item_new_telephony_roaming_usage, parent, false);
                    holder.bindViews(view);
                    holder.usageHistogram = (V3NewsTelephonyRoamingUsageHistogramView) view.findViewById(R.id.news_list_item_network_usage_histogram);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 4:   // V3 Data Bearer Usage Histogram
                    view = inflater.inflate(R.layout.v3_news_list_item_new_data_bearer_usage, parent, false);
                    holder.bindViews(view);
                    holder.usageHistogram = (V3NewsDataBearerUsageHistogramView) view.findViewById(R.id.news_list_item_network_usage_histogram);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 5:   // V3 Map Trip Session
                    view = inflater.inflate(R.layout.v3_news_list_item_new_map_trip_session, parent, false);
                    holder.bindViews(view);
                    holder.mapTripView = (V3NewsMapTripView) view.findViewById(R.id.news_list_item_maptripview);
                    holder.mapTripView.setBackgroundResource(R.drawable.v3_maptrip_news_main_bg_repeat);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 6:  // V3 news my contribution
                    view = inflater.inflate(R.layout.v3_news_list_item_new_my_contribution, parent, false);
                    holder.bindViews(view);
                    holder.mapTripView = (V3NewsMapTripView) view.findViewById(R.id.news_list_item_maptripview);
                    holder.mapTripView.setBackgroundResource(R.drawable.v3_maptrip_news_main_bg_repeat);
                    holder.speedtestDivider = view.findViewById(R.id.news_list_item_speedtest_divider);
                    holder.speedtestValue = (TextView) view.findViewById(R.id.news_list_item_speedtest_value);
                    holder.speedtestValue.setTypeface(FontManager.fontSetBFourth);

                    ((TextView)view.findViewById(R.id.news_list_item_speedtest_up_title)).setTypeface(FontManager.fontSetBSecond);
                    ((TextView)view.findViewById(R.id.news_list_item_speedtest_down_title)).setTypeface(FontManager.fontSetBSecond);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 7:   // V3 Speedtest Results
                    view = inflater.inflate(R.layout.v3_news_list_item_new_speedtest_result, parent, false);
                    holder.bindViews(view);
                    holder.expandArrow = (ImageView) view.findViewById(R.id.news_list_item_expand_arrow);
                    holder.speedResultContainer = (LinearLayout) view.findViewById(R.id.news_list_item_speed_result_container);
                    holder.contentContainer = (RelativeLayout) view.findViewById(R.id.news_list_item_content_container);
                    holder.progressView = view.findViewById(R.id.v3_news_progress_view);
                    // The bottom date view is looked up only when dates are shown;
                    // bindSpeedtestResults checks the same flag before touching it.
                    if (showBottomDate) {
                        holder.bottomDateText = (TextView) view.findViewById(R.id.news_list_item_bottom_date_title);
                    }
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 8:  // V3 Speedtest History
                    view = inflater.inflate(R.layout.v3_speedtest_history_list_item, parent, false);
                    holder.bindViews(view);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    holder.speedResultContainer = (LinearLayout) view.findViewById(R.id.news_list_item_speed_result_container);
                    holder.whiteContainer = (RelativeLayout) view.findViewById(R.id.news_list_item_white_container);
                    break;

                case 9:  // V3 Welcome
                    view = inflater.inflate(R.layout.v3_news_list_item_new_welcome, parent, false);
                    // The welcome layout lacks the hint, date and icon views, so it gets the
                    // reduced binder and no icon.
                    holder.bindWelcomeViews(view);
                    break;

                case 10:  // V3 Tip
                    view = inflater.inflate(R.layout.v3_news_list_item_new, parent, false);
                    holder.bindViews(view);
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                case 12:  // V3 Coverage Result
                    view = inflater.inflate(R.layout.v3_news_list_item_new_coverage, parent, false);
                    holder.bindViews(view);
                    holder.coverageBottomTitle = (TextView)view.findViewById(R.id.news_list_item_coverage_bottom_title);
                    holder.coverageContainer = (LinearLayout)view.findViewById(R.id.news_list_item_coverage_container);
                    break;

                case 13:  // V3 Telephony Data Collection Turn On Passive
                    view = inflater.inflate(R.layout.v3_news_list_item_new_telephony_network_usage_turn_on_passive, parent, false);
                    holder.bindViews(view);
                    // This row carries a tappable hint that opens the permissions screen; it has
                    // no type-specific binder afterwards.
                    TextView textView = (TextView)view.findViewById(R.id.news_list_item_network_usage_histogram_hint_text);
                    textView.setTypeface(FontManager.fontSetBFifth);

                    view.findViewById(R.id.news_list_item_network_usage_histogram_hint_text_container)
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The context comes from the application-level inflater, not
                                    // an activity, and starting an activity from such a context
                                    // needs FLAG_ACTIVITY_NEW_TASK; the other flags keep the
                                    // permissions screen out of the back stack and recent tasks.
                                    inflater.getContext().startActivity(new Intent(inflater.getContext(), V3PermissionsActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                                }
                            });
                    holder.icon.setImageResource(R.drawable.v3_news_speed_icon_new);
                    break;

                default:  // V3 News Info
                    view = inflater.inflate(R.layout.v3_news_list_item_new, parent, false);
                    holder.bindViews(view);
                    holder.icon.setImageResource(R.drawable.v3_news_info_icon_new);
                    break;
            }
            // The holder travels with the row so a later getView can recover it from convertView.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Welcome rows use the reduced common binder because their layout lacks the views that
        // bindHistoryItem touches.
        if (viewTypeIndex == 9) {
            holder.bindNewsItem(app, activityRef, getItemAt(position));
        } else {
            holder.bindHistoryItem(app, activityRef, getItemAt(position));
        }

        // The type-specific binder runs after the common one and may override its body text and
        // visibility; types 9, 10, 11 and 13 have no extra binding.
        switch (viewTypeIndex) {
            case 0:
                holder.bindSpeedTest(app, getItemAt(position));
                break;
            case 1:
                holder.bindDistribution(app, getItemAt(position));
                break;
            case 2:
                holder.bindNetworkUsage(getItemAt(position));
                break;
            case 3:
                holder.bindNetworkUsage(getItemAt(position));
                break;
            case 4:
                holder.bindNetworkUsage(getItemAt(position));
                break;
            case 5:
                holder.bindMapTrip(app, getItemAt(position));
                break;
            case 6:
                holder.bindMyContribution(app, getItemAt(position));
                break;
            // The generic info row needs nothing beyond the common binder.
            case 11:
                break;
            case 12:
                holder.bindCoverage(app, getItemAt(position));
                break;
            case 7:
                holder.bindSpeedtestResults(app, getItemAt(position));
                break;
            case 8:
                holder.bindSpeedtestHistory(app, getItemAt(position));
                break;
        }
        return view;
    }
}
