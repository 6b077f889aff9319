/*
 * Builds and refreshes the cards of a news feed. The build methods turn history databases,
 * services, settings and telephony state into lists of News items, while loadSpeedResult and
 * loadCoverage fetch map-area data that applySpeedResult and applyCoverageResponse then push into
 * cards already in a list, matched by kind and timespan. Speed cards from buildSpeedNewsItems are
 * therefore created first and filled in or marked failed later, once a fetch finishes. The apply
 * and update methods synchronize on the list object they are given, so edits to that list
 * elsewhere need the same lock to stay coordinated.
 */
package telsavan.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.brilevex.ViewerApplication;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;
import telsavan.loaders.MapDataLoader;
import telsavan.loaders.TileCoverageLoader;
import telsavan.common.BoundingBox;
import telsavan.common.Cutoffs;
import telsavan.common.TestType;
import telsavan.model.CoverageRecord;
import telsavan.model.DailyRecord;
import telsavan.resources.R;
import telsavan.scanhistory.MessageSummary;
import telsavan.scanhistory.ScanHistoryDb;
import telsavan.scanhistory.ScanRecord;
import telsavan.cache.SpeedTestHistoryDb;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.ConsolidatedSpeedTestResult;
import telsavan.model2.Percents;
import telsavan.database.DummyCounter;
import telsavan.database.HistoryDatabase;
import telsavan.database.PairRatioCounter;
import telsavan.database.ThreeWayRatioCounter;
import telsavan.database.TwoWayRatioCounter;

public class NewsFeed {

    /**
     * Returns an empty list unless there is an active connection, zoom is at least 12 and bounds
     * is non-null and valid, which is the same test that gates the fetch in loadSpeedResult.
     * Otherwise it adds eleven cards: one coverage card, then a download group and an upload
     * group, each with a histogram plus latest, best and latest-own cards over nine months, and a
     * best card over one week.
     */
    public static ArrayList<News> buildSpeedNewsItems(BrilevexApplication app, int type, final float zoom, final BoundingBox bounds) {
        final ArrayList<News> news = new ArrayList<News>();

        final boolean connected = isConnected(app);
        // Example: at zoom 11.5 with valid bounds the list stays empty, and loadSpeedResult
        // returns null instead of fetching.
        if (connected && zoom >= 12.0F && bounds != null && bounds.isValid()) {
            final long now = System.currentTimeMillis();

            // applyCoverageResponse fills only the first CoverageHistogramNews in a list, so one
            // coverage card is enough.
            news.add(CoverageHistogramNews.createCoverageNews(now -1, News.Timespan.PAST_WEEK, app));

            news.add(DownloadSpeedHistogramNews.createNews(now +10, News.Timespan.PAST_NINE_MONTHS, app));

            news.add(LastSpeedNews.createNews(now, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_latest_message, R.string.v3_news_speedtests_latest_caption, TestType.HTTP_DOWNLOAD_TEST));
            news.add(TopSpeedsNews.create(now +1, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_best_message, R.string.v3_news_speedtests_best_caption, TestType.HTTP_DOWNLOAD_TEST));
            news.add(LastOwnSpeedNews.createNews(now, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_latest_own_message, R.string.v3_news_speedtests_latest_own_caption, TestType.HTTP_DOWNLOAD_TEST));
            // Update methods compare each card's source with the timespan passed to
            // applySpeedResult, so a week card is refreshed only by a call made with a matching
            // timespan, not by the nine-month call.
            news.add(TopSpeedsNews.create(now -10, News.Timespan.PAST_WEEK, app,
                R.string.v3_news_speedtests_best_message, R.string.v3_news_speedtests_best_caption, TestType.HTTP_DOWNLOAD_TEST));

            news.add(UploadSpeedHistogramNews.createNews(now +10, News.Timespan.PAST_NINE_MONTHS, app));

            news.add(LastSpeedNews.createNews(now, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_latest_message, R.string.v3_news_speedtests_latest_caption, TestType.HTTP_UPLOAD_TEST));
            news.add(TopSpeedsNews.create(now, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_best_message, R.string.v3_news_speedtests_best_caption, TestType.HTTP_UPLOAD_TEST));
            news.add(LastOwnSpeedNews.createNews(now, News.Timespan.PAST_NINE_MONTHS, app,
                R.string.v3_news_speedtests_latest_own_message, R.string.v3_news_speedtests_latest_own_caption, TestType.HTTP_UPLOAD_TEST));
            news.add(TopSpeedsNews.create(now -10, News.Timespan.PAST_WEEK, app,
                R.string.v3_news_speedtests_best_message, R.string.v3_news_speedtests_best_caption, TestType.HTTP_UPLOAD_TEST));

        }
        return news;
    }

    /**
     * Returns the first ThemeNews that NewsDatabase selects for this device, given whether it is a
     * known device, the current carrier key, the network and SIM operator codes, the roaming flag
     * and the last known position. A value that can't be read is passed as an empty string, or as
     * a null box for the position.
     */
    public static ThemeNews readNetworkSnapshot(BrilevexApplication app) {
        final Location lastKnownLocation = PhilippeLocationManager.getLastKnownLocation(app);
        // Both corners are the same fix, so the box has zero size; a fix at 48.8, 2.3 gives (48.8,
        // 2.3, 48.8, 2.3). No fix yields null.
        final BoundingBox lastKnownBounds = lastKnownLocation != null ? new BoundingBox(lastKnownLocation.getLatitude(),
            lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())
            : null;

        final ApiRequest r = new ApiRequest(app);
        final Carrier carrier = r.currentCarrier();
        // The request is used only to read the carrier, so it is closed before the telephony
        // lookups that follow.
        r.close();

        // Carrier.UNKNOWN maps to an empty key rather than to its own key.
        final String carrierKey = carrier != Carrier.UNKNOWN ? carrier.key : "";
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        final String mccMnc = tm.getNetworkOperator();
        final String homeMccMnc = tm.getSimOperator();
        final boolean roaming = tm.isNetworkRoaming();

        final ThemeNews snapshot;
        final NewsDatabase rd = new NewsDatabase(app);
        // Null operator codes from TelephonyManager become empty strings before the query.
        snapshot = rd.getFirstNews(
            CommonCONST.isKnownDevice(app), carrierKey, mccMnc != null ? mccMnc : "",
            homeMccMnc != null ? homeMccMnc : "", roaming, lastKnownBounds);
        rd.close();
        return snapshot;
    }

    /**
     * Three independent try blocks each add at most one card built from the past day of
     * network-state records: a usage card, a data-bearer card and a roaming card, in that order.
     * Any Throwable inside a block discards only that block's card, so later blocks still run.
     * When event collection is not allowed, the first block adds a fixed info card instead and the
     * other two add nothing.
     */
    public static ArrayList<News> buildUsageItems(BrilevexApplication app) {
        final ArrayList<News> news = new ArrayList<News>();

        try {
            if (! CommonCONST.isEventCollectionAllowed(app)) {
                final long now = System.currentTimeMillis();

                // The info card spans the last 24 hours with a DummyCounter, and its action string
                // is the V3PermissionsActivity class name prefixed by "a,".
                news.add(new NetworkUsageNews(
                    "myusage",
                    now - DateUtils.DAY_IN_MILLIS, now, DateUtils.DAY_IN_MILLIS,
                    new DummyCounter(),
                    app.getString(R.string.v3_news_item_usage_info_telephony_title),
                    app.getString(R.string.v3_news_item_usage_info_telephony_text_full_day),
                    app.getString(R.string.v3_news_item_usage_info_telephony_hint_cta_text),
                    "a," + V3PermissionsActivity.class.getName()
                ));

            } else {
                final SharedPreferences prefs = app.getSharedPrefs();
                // Defaults to true, so the card shows unless this preference was stored as false.
                final boolean healthOn = prefs.getBoolean("app.myactivity.tab.news.usage.show", true);

                // The same event id goes to queryNetworkStateTotals below, so the enabled check
                // and the query cover the same events.
                if (healthOn && NetworkUsageService.isEventEnabled(app, 360456L)) {
                    final long now = System.currentTimeMillis();
                    final Calendar c = Calendar.getInstance();

                    c.setTimeInMillis(System.currentTimeMillis());
                    // Moving back one calendar date keeps the local clock time, so at 14:00 the
                    // window starts at 14:00 yesterday; across a daylight-saving change it spans
                    // 23 or 25 hours rather than 24.
                    c.add(Calendar.DATE, -1);

                    // Long.MAX_VALUE lets Math.min pick the earliest record start; with no records
                    // it stays MAX_VALUE and duration stays 0 when handed to createUsage.
                    long startTime = Long.MAX_VALUE;
                    long duration = 0L;
                    final HistoryDatabase db = new HistoryDatabase(app);
                    final List<DailyRecord> records = db.queryNetworkStateTotals(app,
                        c.getTimeInMillis(), now, 360456L);
                    final long total = db.queryTotalDuration(c.getTimeInMillis(), now);
                    db.close();

                    final ThreeWayRatioCounter c2 = new ThreeWayRatioCounter();
                    // Each record goes to the first matching bucket: powered off, then airplane
                    // mode, then no radio with subtype 0, then a radio of null, 0 or -1238435345
                    // split by subtype, and any other radio value goes to the second bucket.
                    // Example: radio 0, subtype 2 and 600000 ms adds 600000 through addFirst4.
                    for (final DailyRecord r : records) {
                        startTime = Math.min(startTime, r.coverage.start);
                        duration += r.duration;

                        if (r.coverage.poweredOff != null && r.coverage.poweredOff) {
                            c2.addTotal(r.duration);

                        } else if (r.coverage.airplaneMode != null && r.coverage.airplaneMode > 0) {
                            c2.addFirst(r.duration);

                        } else if (r.coverage.radio == null && r.coverage.networkSubtype != null && r.coverage.networkSubtype == 0) {
                            // Checked before the broader null-radio test below; without it, a null
                            // radio with subtype 0 would reach the subtype split and land in
                            // addFirst4.
                            c2.addSecond(r.duration);

                        } else if (r.coverage.radio == null || r.coverage.radio == 0 || r.coverage.radio == -1238435345) {
                            // A null networkSubtype in this branch adds to no bucket, although
                            // duration above already counted it, so the bucket sum can be below
                            // duration.
                            if (r.coverage.networkSubtype != null && r.coverage.networkSubtype == 13) {
                                c2.addThird(r.duration);

                            } else if (r.coverage.networkSubtype != null && (r.coverage.networkSubtype < 3 || r.coverage.networkSubtype == 7
                                || r.coverage.networkSubtype == 4)) {
                                // Subtypes below 3, plus 4 and 7, share addFirst4; every other
                                // non-null subtype except 13 goes to addSecond4.
                                c2.addFirst4(r.duration);

                            } else if (r.coverage.networkSubtype != null) {
                                c2.addSecond4(r.duration);
                            }

                        } else {
                            c2.addSecond(r.duration);
                        }
                    }
                    news.add(NetworkUsageNews.createUsage(app, startTime, now, duration, c2));
                }
            }
        } catch (final Throwable fff) {
        }

        try {
            if (CommonCONST.isEventCollectionAllowed(app)) {
                final SharedPreferences prefs = app.getSharedPrefs();
                final boolean healthOn = prefs.getBoolean("app.myactivity.tab.news.usage.show", true);

                // Runs only when event collection is allowed and the preference is on; the date
                // window and the start and duration totals work as in the usage block.
                if (healthOn && NetworkUsageService.isEventEnabled(app, 98338L)) {
                    final long now = System.currentTimeMillis();
                    final Calendar c = Calendar.getInstance();

                    c.setTimeInMillis(System.currentTimeMillis());
                    c.add(Calendar.DATE, -1);

                    long startTime = Long.MAX_VALUE;
                    long duration = 0L;
                    final HistoryDatabase db = new HistoryDatabase(app);
                    final List<DailyRecord> records = db.queryNetworkStateTotals(app,
                        c.getTimeInMillis(), now, 98338L);
                    final long total = db.queryTotalDuration(c.getTimeInMillis(), now);
                    db.close();

                    final PairRatioCounter c2 = new PairRatioCounter();
                    for (final DailyRecord r : records) {
                        startTime = Math.min(startTime, r.coverage.start);
                        duration += r.duration;

                        // Same precedence as above. A detailed state other than CONNECTED counts
                        // as no service even when networkType is set. networkType values other than 0,
                        // 1 and 6 add to no bucket.
                        if (r.coverage.poweredOff != null && r.coverage.poweredOff) {
                            c2.addTotal(r.duration);

                        } else if (r.coverage.airplaneMode != null && r.coverage.airplaneMode > 0) {
                            c2.addFirst(r.duration);

                        } else if (r.coverage.radio == null && r.coverage.networkType != null && r.coverage.networkType == 0
                            && r.coverage.telephonyState != null && r.coverage.telephonyState == 0) {
                            // All three must hold together. A record with no radio, network type 0
                            // but telephony state 1 skips this and, if its detailed state is null
                            // or CONNECTED, lands in addFirst2.
                            c2.addSecond(r.duration);

                        } else if (r.coverage.detailedState != null && r.coverage.detailedState != NetworkInfo.DetailedState.CONNECTED) {
                            c2.addSecond(r.duration);

                        } else if (r.coverage.networkType != null && r.coverage.networkType == 0) {
                            c2.addFirst2(r.duration);

                        } else if (r.coverage.networkType != null && r.coverage.networkType == 1) {
                            c2.addSecond2(r.duration);

                        } else if (r.coverage.networkType != null && r.coverage.networkType == 6) {
                            // Network type 6 joins type 0 in addFirst2, so only type 1 uses
                            // addSecond2.
                            c2.addFirst2(r.duration);
                        }
                    }
                    news.add(NetworkUsageNews.createDataBearer(app, startTime, now, duration, c2));
                }
            }
        } catch (final Throwable fff) {
        }

        try {
            if (CommonCONST.isEventCollectionAllowed(app)) {
                final SharedPreferences prefs = app.getSharedPrefs();
                final boolean healthOn = prefs.getBoolean("app.myactivity.tab.news.usage.show", true);

                if (healthOn && NetworkUsageService.isEventEnabled(app, 364544L)) {
                    final long now = System.currentTimeMillis();
                    final Calendar c = Calendar.getInstance();

                    c.setTimeInMillis(System.currentTimeMillis());
                    c.add(Calendar.DATE, -1);

                    long startTime = Long.MAX_VALUE;
                    long duration = 0L;
                    final HistoryDatabase db = new HistoryDatabase(app);
                    final List<DailyRecord> records = db.queryNetworkStateTotals(app,
                        c.getTimeInMillis(), now, 364544L);
                    final long total = db.queryTotalDuration(c.getTimeInMillis(), now);
                    db.close();

                    final TwoWayRatioCounter c2 = new TwoWayRatioCounter();
                    for (final DailyRecord r : records) {
                        startTime = Math.min(startTime, r.coverage.start);
                        duration += r.duration;

                        if (r.coverage.poweredOff != null && r.coverage.poweredOff) {
                            c2.addTotal(r.duration);

                        } else if (r.coverage.airplaneMode != null && r.coverage.airplaneMode > 0) {
                            c2.addFirst(r.duration);

                        } else if (r.coverage.radio != null && !(r.coverage.radio == 0 || r.coverage.radio == -1238435345)) {
                            // As in the usage block, a radio value other than null, 0 or
                            // -1238435345 lands in the second bucket, here before any roaming
                            // test.
                            c2.addSecond(r.duration);

                        } else if (r.coverage.radio == null && r.coverage.networkSubtype != null && r.coverage.networkSubtype == 0) {
                            c2.addSecond(r.duration);

                        } else if ((r.coverage.networkSubtype == null || r.coverage.networkSubtype != 13) && ("302720".equals(r.coverage.mccmnc)
                            && "302500".equals(r.coverage.simMccmnc))) {
                            // Two hard-coded pairs of network and SIM codes count in addFirst3
                            // even when isRoaming is false; the first pair is skipped when subtype
                            // is 13, and calling equals on the literals keeps null codes from
                            // throwing.
                            c2.addFirst3(r.duration);

                        } else if ("20801".equals(r.coverage.mccmnc) && "20815".equals(r.coverage.simMccmnc)) {
                            c2.addFirst3(r.duration);

                        } else if (r.coverage.isRoaming != null && r.coverage.isRoaming) {
                            // From here only the flag decides; a null isRoaming adds to no bucket
                            // although its duration is already in the total.
                            c2.addFirst3(r.duration);

                        } else if (r.coverage.isRoaming != null && !r.coverage.isRoaming) {
                            c2.addSecond3(r.duration);
                        }
                    }
                    news.add(NetworkUsageNews.createRoaming(app, startTime, now, duration, c2));
                }
            }
        } catch (final Throwable fff) {
        }
        return news;
    }

    /**
     * Builds debug cards for the past day. Starting from the current record, it walks the queried
     * states and, for each whose transition has any bit of 0x18008 set, describes the state held
     * in last and the time from that record's start to last's start, then makes that record the
     * new last. The span is positive only when each such record starts before the one described
     * just before it.
     */
    public static ArrayList<News> buildNetworkStateItems(BrilevexApplication app) {
        final ArrayList<News> news = new ArrayList<News>();
        final long now = System.currentTimeMillis();
        final Calendar c = Calendar.getInstance();

        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DATE, -1);

        final HistoryDatabase db = new HistoryDatabase(app);
        final List<CoverageRecord> l1 = db.queryStates(c.getTimeInMillis(), now,
            false, 98312L);
        db.close();

        CoverageRecord last = NetworkUsageService.loadCurrentRecord(app, System.currentTimeMillis(), UsageEvent.NOW);
        for (final CoverageRecord r : l1) {
            if ((r.transition & 0x18008L) > 0) {
                String title = "";
                // The label comes from last, the later state, while r supplies only the start of
                // the span; tests run powered off, airplane mode, a non-zero subtype, then no
                // coverage.
                if (last.poweredOff != null && last.poweredOff) {
                    title += "<b>POWERED OFF</b><br/>";

                } else if (last.airplaneMode != 0) {
                    title += "<b>AIRPLANE MODE</b><br/>";

                } else if (last.networkSubtype != null && last.networkSubtype != 0) {
                    final int ct = last.networkSubtype;
                    title += String.format("<b>%s</b><br/>", CommonCONST.getCoverageLabel(ct));

                } else {
                    title += String.format("<b>NO COVERAGE</b><br/>");
                }
                // Milliseconds become whole seconds for formatElapsedTime: 90500 ms gives 90 s,
                // shown as 01:30.
                final long duration = (last.start - r.start) / DateUtils.SECOND_IN_MILLIS;
                title += String.format("<br/>DURATION : <b>%s</b>", DateUtils.formatElapsedTime(duration));
                title += String.format("<br/>FROM : %s", DateUtils.formatDateTime(app, r.start, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
                title += String.format("<br/>TO : %s", DateUtils.formatDateTime(app, last.start, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));

                // Kind DEBUG_events and the device language, with the HTML built above placed
                // after the NETWORK STATE label; the remaining arguments are fixed values.
                news.add(new DefaultNews(
                    "DEBUG_events", 0L, Locale.getDefault().getLanguage(),
                    0L, Long.MAX_VALUE,
                    "DEBUG", "%", "", "%", "", null, "%", "", false, null, null, null, Double.NaN, Double.NaN, null,
                    "NETWORK STATE", title,
                    null, null, 0, 0, 0, 0L, 0L, 0L, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 0L, 0L,
                    null
                ));
                // r becomes the state described by the card of the next matching record.
                last = r;
            }
        }
        NetworkUsageService.loadCurrentRecord(app, now, UsageEvent.NOW);
        return news;
    }

    /**
     * Adds at most one contribution card, built from the scan summary read after a week-back query
     * of the scan history and from the stored speed-test count. Example: no scans but 3 speed
     * tests still adds the card, while zero of both adds nothing.
     */
    public static ArrayList<News> buildMessageItems(BrilevexApplication app) {
        final ArrayList<News> news = new ArrayList<News>();
        final MessageSummary ms;

        ScanHistoryDb db = new ScanHistoryDb(app);
        db.getRecordsSince(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
        ms = db.getSummary();
        db.close();

        NetworkMessagingService.loadCounters(app);

        final SpeedTestHistoryDb db2 = new SpeedTestHistoryDb(app);
        final int speedCount = db2.countRecords(false);
        db2.getRecent(1);
        db2.close();

        if (speedCount > 0 || ms.count > 0) {
            news.add(MyContributionNews.createMyContributionNews(app, ms, speedCount));
        }

        return news;
    }

    /**
     * Adds one ManualScanNews per scan record from the past seven days, each given the sum of the
     * first two counters from loadCounters, so the returned array needs at least two entries.
     */
    public static ArrayList<News> buildMessageRecordItems(BrilevexApplication app) {
        final ArrayList<News> news = new ArrayList<News>();

        ScanHistoryDb db = new ScanHistoryDb(app);
        final List<ScanRecord> l1 = db.queryRecords(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS, true);
        db.close();

        final long[] scores = NetworkMessagingService.loadCounters(app);

        for (final ScanRecord r : l1) {
            news.add(ManualScanNews.createManualScanNews(app, r, scores[0] + scores[1]));
        }
        return news;
    }

    /**
     * No active network, or one not currently connected, counts as offline.
     */
    private static boolean isConnected(Context ctx) {
        NetworkInfo ni = ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Three outcomes: offline gives a local result with code 908 and no fetch; online with zoom at
     * least 12 and valid bounds runs MapDataLoader for updateId with zoom truncated, so 12.9
     * becomes 12; any other case returns null, which applySpeedResult reports as 904.
     */
    public static ConsolidatedSpeedTestResult loadSpeedResult(ViewerApplication app, float zoom, BoundingBox bounds, long updateId) {
        final boolean connected = isConnected(app);

        ConsolidatedSpeedTestResult r = null;
        if (! connected) {
            r = new ConsolidatedSpeedTestResult();
            r.resultCode = "908";

        } else if (zoom >= 12.0F && bounds != null && bounds.isValid()) {
            final MapDataLoader loader = new MapDataLoader(app, updateId, (int) zoom);
            loader.setBounds(bounds);
            r = loader.fetchSpeedTestResult();

        } else {
            r = null;
        }
        return r;
    }

    public static void applySpeedResult(BrilevexApplication app,
            News.Timespan p, ArrayList<News> news, ConsolidatedSpeedTestResult r) {

        // Only code 200 fills data; each of the five kinds goes to its update method, limited to
        // cards for timespan p.
        if (r != null && "200".equals(r.resultCode)) {
            updateSpeedSamples(app, news, "lastspeeds", p, r.timestamp, r.lastN, r.cutoffs, r.minCutoff);
            updateSpeedSamples(app, news, "lastownspeeds", p, r.timestamp, r.own, r.cutoffs, r.minCutoff);
            updateSpeedSamples(app, news, "topspeeds", p, r.timestamp, r.topN, r.cutoffs, r.minCutoff);
            updateSpeedSeries(news, "distribdownspeeds", p, r.timestamp, r.percentsDownload);
            updateSpeedSeries(news, "distribupspeeds", p, r.timestamp, r.percentsUpload);

        } else {
            // Every kind is marked failed with the result's own code, or 904 when there is no
            // result, so the offline 908 from loadSpeedResult reaches all five kinds.
            updateSpeedStatus(app, news, "lastspeeds", p, r == null ? "904" : r.resultCode);
            updateSpeedStatus(app, news, "lastownspeeds", p, r == null ? "904" : r.resultCode);
            updateSpeedStatus(app, news, "topspeeds", p, r == null ? "904" : r.resultCode);
            updateSpeedStatus(app, news, "distribdownspeeds", p, r == null ? "904" : r.resultCode);
            updateSpeedStatus(app, news, "distribupspeeds", p, r == null ? "904" : r.resultCode);
        }
    }

    /**
     * Applies the percent series to the first SpeedHistogramNews matching kind and timespan and
     * then stops, unlike the sample and status updates, which touch every match.
     */
    private static void updateSpeedSeries(ArrayList<News> news, String kind, News.Timespan p, long uid, Percents p1) {
        boolean updated = false;
        synchronized (news) {
            for (final News item : news) {
                if (!(item instanceof SpeedHistogramNews)) continue;

                final SpeedHistogramNews item2 = (SpeedHistogramNews) item;
                if (kind.equals(item.kind) && p.equals(item2.source)) {
                    item2.applyPercents(uid, p1);
                    updated = true;
                    break;
                }
            }
        }
    }

    /**
     * Marks every matching item failed.
     */
    private static void updateSpeedStatus(BrilevexApplication app, ArrayList<News> news, String kind, News.Timespan p, String rc) {
        boolean updated = false;
        synchronized (news) {
            for (final News item : news) {
                // Only SpeedTestNews cards are touched, so a card of kind distribdownspeeds is
                // marked failed only if it is a SpeedTestNews.
                if (!(item instanceof SpeedTestNews)) continue;

                final SpeedTestNews item2 = (SpeedTestNews) item;
                if (kind.equals(item.kind) && p.equals(item2.source)) {
                    item2.markFailed(app, rc);
                    updated = true;
                }
            }
        }
    }

    /**
     * Every SpeedtestNews whose kind and source match receives the timestamp, the samples, the
     * cutoffs and the final argument, which applySpeedResult fills with minCutoff.
     */
    private static void updateSpeedSamples(BrilevexApplication app, ArrayList<News> news, String kind, News.Timespan p,
            long uid, List<ConsolidatedSpeedTestData> samples, Cutoffs cutoffs, int errorCode) {
        boolean updated = false;
        // A ConcurrentModificationException ends the pass silently, so cards after the point of
        // failure keep their previous data.
        try {
            synchronized (news) {
                for (final News item : news) {
                    if (!(item instanceof SpeedtestNews)) continue;

                    final SpeedtestNews item2 = (SpeedtestNews) item;
                    if (kind.equals(item.kind) && p.equals(item2.source)) {
                        item2.update(app, uid, samples, cutoffs, errorCode);
                        updated = true;
                    }
                }
            }
        } catch (ConcurrentModificationException cme) {
            // ignore this
        }
    }

    /**
     * Fills only the first CoverageHistogramNews. A null or empty entry list marks it failed with
     * the area name; otherwise the first entry becomes its source, it is marked loaded, and it
     * copies the area's timestamp, its size as pointCount and its level as sampleCount.
     */
    public static void applyCoverageResponse(ArrayList<News> news, MapArea<CoverageCell> area) {
        boolean updated = false;
        try {
            synchronized (news) {
                for (final News item : news) {
                    if (!(item instanceof CoverageHistogramNews)) continue;

                    final CoverageHistogramNews item2 = (CoverageHistogramNews) item;
                    // Clearing first means a failed response never leaves an older cell attached.
                    item2.source = null;
                    if (area.entries == null || area.entries.size() <= 0) {
                        item2.markFailed(area.name);

                    } else {
                        item2.source = area.entries.get(0);
                        item2.markLoaded();
                        item2.timestamp2 = area.timestamp;
                        item2.pointCount = area.size;
                        item2.sampleCount = area.level;
                    }
                    updated = true;
                    break;
                }
            }
        } catch (ConcurrentModificationException cme) {
            // ignore this
        }
    }

    /**
     * Delegates to TileCoverageLoader for the given bounds, mode and data type; the returned area
     * is the input applyCoverageResponse takes.
     */
    public static MapArea<CoverageCell> loadCoverage(ViewerApplication app, BoundingBox lastKnownBounds,
            int mode, String dataType) {
        final TileCoverageLoader loader = new TileCoverageLoader(app, lastKnownBounds, mode, dataType);
        return loader.loadCoverage();
    }
}
