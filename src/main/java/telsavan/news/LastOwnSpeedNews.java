/*
 * Creates the "lastownspeeds" speed-test news for a given test type, filling its title, text and
 * hint from string resources.
 */
package telsavan.news;

import com.brilevex.common.BrilevexApplication;
import telsavan.common.TestType;
import telsavan.model2.ConsolidatedSpeedTestData;

public class LastOwnSpeedNews extends SpeedtestNews {

    public LastOwnSpeedNews(Timespan timespan, long until, String title, String text, String hint, String caption, String extra, TestType testType) {
        super("lastownspeeds", timespan, until, title, text, hint, caption, extra, testType);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LastOwnSpeedTestNews [toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

    /**
     * The caller chooses both resource ids. titleStr is formatted into the text with the timespan
     * label, and messageStr becomes the hint.
     */
    public static News createNews(long until, Timespan timespan, BrilevexApplication application, int titleStr, int messageStr, TestType testType) {
        String title = getTitle(application, (ConsolidatedSpeedTestData) null);
        String text = application.getString(titleStr, application.getString(timespan.labelResId));
        // messageStr is formatted with Integer.MAX_VALUE as its first argument, then the timespan
        // label; LastSpeedNews passes 20 in that place.
        String message = application.getString(messageStr, Integer.MAX_VALUE, application.getString(timespan.labelResId));
        return new LastOwnSpeedNews(timespan, until, title, text, message, null, null, testType);
    }

}
