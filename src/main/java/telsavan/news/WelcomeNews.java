/*
 * Builds a welcome news item from a database row and forwards every value to the shared news
 * constructor. fromCursor settles the display language first and then reads each column by name in
 * the constructor's parameter order, so the two lists must change together. The constructor adds
 * nothing beyond the fixed kind.
 */
package telsavan.news;

import android.database.Cursor;

import java.util.Locale;

import telsavan.common.BoundingBox;

/**
 * Keeps no state of its own. Every value lives in the superclass.
 */
public class WelcomeNews extends GenericNews {

	/**
	 * The cursor must be positioned on a row and hold every column named below. Each value is read
	 * from that current row only, and nothing here moves or closes the cursor.
	 */
	public static WelcomeNews fromCursor(final Cursor c) {
		String mainLanguage = Locale.getDefault().getLanguage();
		String newsLanguageCode = c.getString(c.getColumnIndex("language_other"));
		// Equal only when the language codes match exactly, e.g. device "fr" and row "fr". A null
		// row code falls back to English.
		boolean newsInDeviceLanguage = mainLanguage.equals(newsLanguageCode);
		// When the languages match, this tag and the _other columns chosen below agree. In that
		// case the _other title, text and call-to-action are read even if they are null, with no
		// fallback to English.
		String language = newsInDeviceLanguage ? Locale.getDefault().getLanguage() : "en";
		// The name is always "welcome"; GenericNews appends the row's _timestamp to make the id.
		return new WelcomeNews("welcome",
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
			c.getString(c.getColumnIndex(newsInDeviceLanguage ? "title_other" : "title_en")),
			c.getString(c.getColumnIndex(newsInDeviceLanguage ? "text_other" : "text_en")),
			c.getString(c.getColumnIndex(newsInDeviceLanguage ? "cta_text_other" : "cta_text_en")),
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

	/**
	 * roaming and mustHaveSeenLte are Boolean objects, so a SQL NULL in the row reaches the
	 * superclass as null rather than false. A stored 1 maps to true and any other integer to
	 * false. mSLD, mSLT and mSLCT are fed by fromCursor from the three min_since_last columns, in
	 * that order.
	 */
	public WelcomeNews(final String id,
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
		final long mSLD,
		final long mSLT,
		final long mSLCT,
		final int maxDisplays,
		final int maxTouches,
		final int maxCtaActions,
		final long lastDisplayed,
		final long lastTouched,
		final String json) {
		// The kind is fixed to "welcome".
		super(id, lastUpdated, language, validityStartTs, validityEndTs, "welcome",
			confReq, overlayIdMatch, overlayIdUnmatch, mccmncMatch, mccmncUnmatch, roaming,
			homemccmncMatch, homemccmncUnmatch, mustHaveSeenLte, icon, backgroundSt, backgroundNews,
			latitude, longitude, boundingBox, title, text, ctaText, ctaIntentUri, numDisplays,
			numTouches, numCtaTouches, mSLD, mSLT, mSLCT,
			maxDisplays, maxTouches, maxCtaActions, lastDisplayed, lastTouched, json);
	}

}
