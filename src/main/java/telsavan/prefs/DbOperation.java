/*
 * Wraps one unit of database work returning S; firstOrNull picks a query's first row.
 */
package telsavan.prefs;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class DbOperation<S> {
    public abstract S execute(SQLiteDatabase db);

    protected <T extends StoredEntity> T firstOrNull(List<T> list) {
        return list.size() > 0 ? list.get(0) : null;
    }

}
