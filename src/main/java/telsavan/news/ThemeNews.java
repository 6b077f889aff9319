/*
 * Builds a theme news item from a database row and turns its text into a key/value payload that
 * callers look up, with a screen-density token filled in on read. fromCursor picks the display
 * language and the title, text and call-to-action columns, then hands every column to the
 * constructor. The constructor passes them on with the kind "theme" and then parses the text.
 * resolve reads the parsed map and swaps "!!DPI!!" for the device's density bucket.
 */
package telsavan.news;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;

import com.brilevex.common.BrilevexApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import telsavan.common.BoundingBox;

public class ThemeNews extends GenericNews {

	/**
	 * Filled once by the constructor through parsePayload. A key repeated in the text keeps its
	 * last value.
	 */
	private Map<String, String> payload = new HashMap<String, String>();

	public static ThemeNews fromCursor(final BrilevexApplication app, final Cursor c) {
		String mainLanguage = Locale.getDefault().getLanguage();
		String newsLanguageCode = c.getString(c.getColumnIndex("language_other"));
		// The row's other language counts only when it equals the device language, e.g. "de" on a
		// German device. A null code compares as unequal, and English is used.
		boolean newsInDeviceLanguage = mainLanguage.equals(newsLanguageCode);
		String title_other = c.getString(c.getColumnIndex("title_other"));
		String text_other = c.getString(c.getColumnIndex("text_other"));
		// Unlike the language tag, the localized columns are read only when at least one of
		// title_other or text_other is non-null. Otherwise the English columns are read even
		// though language is set to the device language.
		boolean useOtherLanguage = newsInDeviceLanguage && (title_other != null || text_other != null);
		String language = newsInDeviceLanguage ? Locale.getDefault().getLanguage() : "en";
		return new ThemeNews(app,
			"theme",
			c.getLong(c.getColumnIndex("_timestamp")),
			language,
			c.getLong(c.getColumnIndex("validity_start_ts")),
			c.getLong(c.getColumnIndex("validity_end_ts")),
			c.getString(c.getColumnIndex("conf_req")),
			c.getString(c.getColumnIndex("overlayid_match")),
			c.getString(c.getColumnIndex("overlayid_unmatch")),
			c.getString(c.getColumnIndex("mccmnc_match")),
			c.getString(c.getColumnIndex("mccmnc_unmatch")),
			c.isNull(c.getColumnIndex("roaming")) ? null : 1 == c.getInt(c.getColumnIndex("roaming")),
			c.getString(c.getColumnIndex("homemccmnc_match")),
			c.getString(c.getColumnIndex("homemccmnc_unmatch")),
			c.isNull(c.getColumnIndex("must_have_seen_lte")) ? null : 1 == c.getInt(c.getColumnIndex("must_have_seen_lte")),
			c.getString(c.getColumnIndex("icon")),
			c.getString(c.getColumnIndex("background_st")),
			c.getString(c.getColumnIndex("background_news")),
			c.getDouble(c.getColumnIndex("latitude")),
			c.getDouble(c.getColumnIndex("longitude")),
			new BoundingBox(c.getDouble(c.getColumnIndex("bounding_box_nw_lat")), c.getDouble(c.getColumnIndex("bounding_box_se_long")),
				c.getDouble(c.getColumnIndex("bounding_box_se_lat")), c.getDouble(c.getColumnIndex("bounding_box_nw_long"))),
			c.getString(c.getColumnIndex(useOtherLanguage ? "title_other" : "title_en")),
			c.getString(c.getColumnIndex(useOtherLanguage ? "text_other" : "text_en")),
			c.getString(c.getColumnIndex(useOtherLanguage ? "cta_text_other" : "cta_text_en")),
			c.getString(c.getColumnIndex("cta_intentDefinition")),
			c.getInt(c.getColumnIndex("num_displays")),
			c.getInt(c.getColumnIndex("num_touches")),
			c.getInt(c.getColumnIndex("num_cta_touches")),
			c.getLong(c.getColumnIndex("min_since_last_displayed")),
			c.getLong(c.getColumnIndex("min_since_last_touched")),
			c.getLong(c.getColumnIndex("min_since_last_cta_touched")),
			c.getInt(c.getColumnIndex("max_displays")),
			c.getInt(c.getColumnIndex("max_touches")),
			c.getInt(c.getColumnIndex("max_cta_actions")),
			c.getLong(c.getColumnIndex("lastDisplayed")),
			c.getLong(c.getColumnIndex("lastTouched")),
			c.getString(c.getColumnIndex("custom_extra")));
	}

	public ThemeNews(BrilevexApplication app,
		final String id,
		final long lastUpdated,
		final String language,
		final long validityStartTs,
		final long validityEndTs,
		final String confReq,
		final String overlayIdMatch,
		final String overlayIdUnmatch,
		final String mccmncMatch,
		final String mccmncUnmatch,
		final Boolean roaming,
		final String homemccmncMatch,
		final String homemccmncUnmatch,
		final Boolean mustHaveSeenLte,
		final String icon,
		final String backgroundSt,
		final String backgroundNews,
		final double latitude,
		final double longitude,
		final BoundingBox boundingBox,
		final String title,
		final String text,
		final String ctaText,
		final String ctaIntentUri,
		final int numDisplays,
		final int numTouches,
		final int numCtaTouches,
		final long minSinceLastDisplayed,
		final long minSinceLastTouched,
		final long minSinceLastCtaTouched,
		final int maxDisplays,
		final int maxTouches,
		final int maxCtaActions,
		final long lastDisplayed,
		final long lastTouched,
		final String json) {
		super(id, lastUpdated, language, validityStartTs, validityEndTs, "theme",
			confReq, overlayIdMatch, overlayIdUnmatch, mccmncMatch, mccmncUnmatch, roaming,
			homemccmncMatch, homemccmncUnmatch, mustHaveSeenLte, icon, backgroundSt, backgroundNews,
			latitude, longitude, boundingBox, title, text, ctaText, ctaIntentUri, numDisplays,
			numTouches, numCtaTouches, minSinceLastDisplayed, minSinceLastTouched, minSinceLastCtaTouched,
			maxDisplays, maxTouches, maxCtaActions, lastDisplayed, lastTouched, json);
		// Parsing errors are caught so that a bad text still yields a news object. parsePayload
		// shows which entries survive.
		try {
			parsePayload(app, text);
		} catch (Throwable t) {
			// a malformed payload leaves the remaining entries out
		}
	}

	// the text holds backtick-separated key=value entries
	private void parsePayload(BrilevexApplication app, final String text) {
		if (text != null) {
			// String.split drops trailing empty strings, so a trailing backtick adds no entry. For
			// example, "bg=img_!!DPI!!.png`color=red" gives bg -> img_!!DPI!!.png and color ->
			// red.
			String[] parts = text.split("`");
			for (String part : parts) {
				// Splits at the first "=", so a value may contain further "=" signs. An entry with
				// no "=" gives -1, substring throws, and the constructor's catch stops parsing
				// while keeping the entries already put. An empty text fails on its first, empty
				// entry and leaves the map empty.
				int eq = part.indexOf("=");
				String key = part.substring(0, eq);
				String value = part.substring(eq + 1, part.length());
				payload.put(key, value);
			}
		}
	}

	/**
	 * Returns null for a key the text did not define. Otherwise every "!!DPI!!" in the value is
	 * replaced, so img_!!DPI!!.png on a 240 dpi screen becomes img_hdpi.png.
	 */
	public String resolve(BrilevexApplication app, String key) {
		String ret = payload.get(key);
		if (ret != null) {
			String dpi = densityBucket(app);
			ret = ret.replace("!!DPI!!", dpi);
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ThemeNews [payload=").append(payload).append(", toString()=").append(super.toString()).append("]");
		return builder.toString();
	}

	private static String densityBucket(Context ctx) {

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Only exact densityDpi values map to a named bucket. Any other value, such as 400 or 640,
		// falls through to this "xhdpi" default.
		String dpi = "xhdpi";
		if (metrics.densityDpi == 120) {
			dpi = "ldpi";
		} else if (metrics.densityDpi == 160) {
			dpi = "mdpi";
		} else if (metrics.densityDpi == 240) {
			dpi = "hdpi";
		} else if (metrics.densityDpi == 320) {
			dpi = "xhdpi";
		} else if (metrics.densityDpi == 480) {
			dpi = "xxhdpi";
		} else if (metrics.densityDpi == 213) {
			dpi = "tvdpi";
		}
		return dpi;
	}
}
