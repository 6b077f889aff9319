/*
 * Builds news messages from database rows. fromCursor reads the cursor's current row by column
 * name, chooses localized or English texts from the device language, turns nullable flag columns
 * into Boolean, and passes every value to the constructor. The constructor forwards everything to
 * GenericNews with the type fixed to "news". The caller must position the cursor on a row first,
 * and that row must hold every column named here.
 */
package telsavan.news;

import android.database.Cursor;

import java.util.Locale;

import telsavan.common.BoundingBox;

/**
 * A GenericNews whose type argument is always "news". Its only extra behaviour is building an
 * instance from a database row.
 */
public class NewsItem extends GenericNews {

    public NewsItem(String dataSource, long _timestamp, String language, long validity_start_ts, long validity_end_ts, String conf_req, String overlayid_match, String overlayid_unmatch, String mccmnc_match, String mccmnc_unmatch, Boolean roaming, String homemccmnc_match, String homemccmnc_unmatch, Boolean must_have_seen_lte, String icon, String background_st, String background_news, double latitude, double longitude, BoundingBox boundingBox, String title, String text, String cta_text, String cta_intentDefinition, int numDisplays, int numTouches, int numCtaTouches, long minSinceLastDisplayed, long minSinceLastTouched, long minSinceLastCtaTouched, int max_displays, int max_touches, int max_cta_actions, long lastDisplayed, long lastTouched, String custom_extra) {
        // The literal "news" goes into the type position, between the validity timestamps and
        // conf_req. All other arguments are passed through in their given order, so the parameter
        // lists of both constructors must stay aligned.
        super(dataSource, _timestamp, language, validity_start_ts, validity_end_ts, "news", conf_req, overlayid_match, overlayid_unmatch, mccmnc_match, mccmnc_unmatch, roaming, homemccmnc_match, homemccmnc_unmatch, must_have_seen_lte, icon, background_st, background_news, latitude, longitude, boundingBox, title, text, cta_text, cta_intentDefinition, numDisplays, numTouches, numCtaTouches, minSinceLastDisplayed, minSinceLastTouched, minSinceLastCtaTouched, max_displays, max_touches, max_cta_actions, lastDisplayed, lastTouched, custom_extra);
    }

    /**
     * getColumnIndex returns -1 for a column missing from the cursor's projection, so each column
     * read below must be present in the query that produced c.
     */
    public static NewsItem fromCursor(Cursor c) {
        // Gives the device's current language code, for example "fr". The value is read again when
        // the item is built, not cached.
        String messageLanguage = Locale.getDefault().getLanguage();
        // The localized texts are used only when they match the device language, else English
        boolean useOtherLanguage = messageLanguage.equals(c.getString(c.getColumnIndex("language_other")));
        // The stored language is the device code only when the texts are localized. For example,
        // with device "fr" and language_other "fr", the item gets "fr" and the title_other,
        // text_other and cta_text_other columns. If language_other is "de" or NULL, equals is
        // false, so the item gets "en" and the _en columns. The nullable flags are read as three
        // states: SQL NULL gives null, 1 gives true, and any other integer such as 0 or 2 gives
        // false. The counters, minute intervals, limits and last-event times are copied from the
        // row unchanged.
        return new NewsItem(
                "news",
                c.getLong(c.getColumnIndex("_timestamp")),
                useOtherLanguage ? Locale.getDefault().getLanguage() : "en",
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
                new BoundingBox(
                        c.getDouble(c.getColumnIndex("bounding_box_nw_lat")),
                        c.getDouble(c.getColumnIndex("bounding_box_se_long")),
                        c.getDouble(c.getColumnIndex("bounding_box_se_lat")),
                        c.getDouble(c.getColumnIndex("bounding_box_nw_long"))
                ),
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
                c.getString(c.getColumnIndex("custom_extra"))
        );
    }

}
