/*
 * Creates the "lastspeeds" speed-test news for a given test type; it differs from LastOwnSpeedNews
 * in its kind, its toString label and the number formatted into the message.
 */
package telsavan.news;

import com.brilevex.common.BrilevexApplication;
import telsavan.common.TestType;
import telsavan.model2.ConsolidatedSpeedTestData;

public class LastSpeedNews extends SpeedtestNews {

    public LastSpeedNews(Timespan timespan, long until, String title, String text, String hint, String caption, String extra, TestType testType) {
        super("lastspeeds", timespan, until, title, text, hint, caption, extra, testType);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LastSpeedTestNews [toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

    public static News createNews(long until, Timespan timespan, BrilevexApplication application, int titleStr, int messageStr, TestType testType) {
        String title = getTitle(application, (ConsolidatedSpeedTestData) null);
        // titleStr is formatted into the text, while the title comes from getTitle with no data.
        String text = application.getString(titleStr, application.getString(timespan.labelResId));
        // The message takes 20 as its first format argument and the timespan label as its second,
        // then is passed as the hint.
        String message = application.getString(messageStr, 20, application.getString(timespan.labelResId));
        // caption and extra are null.
        return new LastSpeedNews(timespan, until, title, text, message, null, null, testType);
    }

}
