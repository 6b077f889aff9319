/*
 * Turns a News object into two numeric codes, a coarse result type and a finer detail code. Both
 * use instanceof checks on the concrete News subclass. For some subclasses they also check whether
 * source2 is HTTP_DOWNLOAD_TEST and whether source is PAST_NINE_MONTHS. Anything unmatched, null
 * included, gets 999.
 */
package com.brilevex.util;

import telsavan.common.TestType;
import telsavan.news.CoverageHistogramNews;
import telsavan.news.DownloadSpeedHistogramNews;
import telsavan.news.LastOwnSpeedNews;
import telsavan.news.LastSpeedNews;
import telsavan.news.News;
import telsavan.news.SpeedtestNews;
import telsavan.news.TopSpeedsNews;
import telsavan.news.UploadSpeedHistogramNews;

public class ResultClassifier {

    public static int getResultType(News news) {
        // 999 stays for null and for any News subclass not listed below.
        int resultType = 999;
        // The first matching instanceof branch wins, so if one of these classes extends another,
        // this order decides the code.
        if (news instanceof CoverageHistogramNews) {
            resultType = 1;
        } else if (news instanceof SpeedtestNews) {
            // Any source2 other than HTTP_DOWNLOAD_TEST falls to 4.
            if (((SpeedtestNews) news).source2 == TestType.HTTP_DOWNLOAD_TEST) {
                resultType = 2;
            } else {
                resultType = 4;
            }
        } else if (news instanceof DownloadSpeedHistogramNews) {
            resultType = 3;
        } else if (news instanceof UploadSpeedHistogramNews) {
            resultType = 5;
        }
        return resultType;
    }

    public static int getResultDetailCode(News news) {
        // Download-side codes are 2 to 8 and the rest are 9 to 15. Codes 2, 4, 5, 9, 11 and 12 are
        // the nine-month variants, and 6, 7, 8, 13, 14 and 15 cover other timespans. LastSpeedNews
        // gives 3 or 10 without looking at the timespan, and coverage is 1.
        int resultDetail = 999;
        if (news instanceof CoverageHistogramNews) {
            resultDetail = 1;
        } else if (news instanceof DownloadSpeedHistogramNews) {
            if (((DownloadSpeedHistogramNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                resultDetail = 2;
            } else {
                resultDetail = 6;
            }
        } else if (news instanceof UploadSpeedHistogramNews) {
            if (((UploadSpeedHistogramNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                resultDetail = 9;
            } else {
                resultDetail = 13;
            }
        } else if (news instanceof LastSpeedNews) {
            if (((LastSpeedNews) news).source2 == TestType.HTTP_DOWNLOAD_TEST) {
                resultDetail = 3;
            } else {
                resultDetail = 10;
            }
        } else if (news instanceof TopSpeedsNews) {
            if (((TopSpeedsNews) news).source2 == TestType.HTTP_DOWNLOAD_TEST) {
                // Example: a TopSpeedsNews with HTTP_DOWNLOAD_TEST and PAST_NINE_MONTHS yields 4,
                // and the same with another timespan yields 7.
                if (((TopSpeedsNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                    resultDetail = 4;
                } else {
                    resultDetail = 7;
                }
            } else {
                if (((TopSpeedsNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                    resultDetail = 11;
                } else {
                    resultDetail = 14;
                }
            }
        } else if (news instanceof LastOwnSpeedNews) {
            if (((LastOwnSpeedNews) news).source2 == TestType.HTTP_DOWNLOAD_TEST) {
                if (((LastOwnSpeedNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                    resultDetail = 5;
                } else {
                    resultDetail = 8;
                }
            } else {
                if (((LastOwnSpeedNews) news).source == News.Timespan.PAST_NINE_MONTHS) {
                    resultDetail = 12;
                } else {
                    resultDetail = 15;
                }
            }
        }
        return resultDetail;
    }
}
