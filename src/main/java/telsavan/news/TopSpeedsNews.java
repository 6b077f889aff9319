/*
 * Creates the top-speeds ranking item with the id "topspeeds", a localized title and text, and no
 * icon or initial hint.
 */
package telsavan.news;

import com.brilevex.common.BrilevexApplication;

import telsavan.common.TestType;

import java.util.Locale;

public class TopSpeedsNews extends SpeedtestNews {
	
	public static News create(final long lastUpdated,
		News.Timespan timespan,
		BrilevexApplication app, int titleRes, int textRes, TestType source) {
		String lang = Locale.getDefault().getLanguage();
		// The resolved timespan label fills the title. The text receives the literal 20 as its
		// first format argument and the label as its second.
		String title = app.getString(titleRes, app.getString(timespan.labelResId));
		String text = app.getString(textRes, 20, app.getString(timespan.labelResId));
		return new TopSpeedsNews(timespan, lastUpdated, lang, title, text, null, null, source);
	}

	public TopSpeedsNews(News.Timespan timespan,
		long lastUpdated,
		String language,
		String titleString,
		String textString,
		String iconName,
		String hint,
		TestType source) {
		super("topspeeds", timespan, lastUpdated, language, titleString, textString, iconName, hint, source);
	}

}
