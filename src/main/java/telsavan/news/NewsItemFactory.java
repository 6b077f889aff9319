/*
 * Turns one database cursor row into the GenericNews subclass chosen by the row's kind column.
 */
package telsavan.news;

import android.database.Cursor;

import com.brilevex.common.BrilevexApplication;

public class NewsItemFactory {

    public static GenericNews createItemFromCursor(BrilevexApplication app, Cursor c) {
        final String kind = c.getString(c.getColumnIndex("kind"));
        // Any other kind, including a null value, yields null; only theme items also receive the
        // app.
        return "theme".equals(kind)
            ? ThemeNews.fromCursor(app, c)
            : "tip".equals(kind)
            ? TipNews.fromCursor(c)
            : "welcome".equals(kind)
            ? WelcomeNews.fromCursor(c)
            : "news".equals(kind)
            ? NewsItem.fromCursor(c)
            : null;
    }

}
