/*
 * Owns the SQLite file that holds preferences as unique name and text value rows, and runs work
 * against it in transactions. Callers pass a DbOperation to runInTransaction, which opens a fresh
 * helper and writable connection, runs the operation, commits and closes everything. One static
 * lock serialises those transactions across all instances in the process. Subclasses map their
 * StoredEntity type to ContentValues and read lists of it back from a Cursor. The schema is
 * created on first open and is dropped and recreated when the version changes.
 */
package telsavan.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.List;

public abstract class PrefsStore<T extends StoredEntity> {

    protected final Context context;

    static boolean databaseExists(Context context) {
        // Only looks at the file at the platform database path; the database is not opened.
        File path = context.getDatabasePath(DATABASE_NAME);
        return path.exists();
    }

    static boolean deleteDatabase(Context context) {
        File path = context.getDatabasePath(DATABASE_NAME);
        return path.delete();
    }

    /**
     * Shared by all PrefsStore instances, so only one runInTransaction body runs at a time in this
     * process.
     */
    private static Object lock = new Object();

    private static final String tag = PrefsStore.class.getSimpleName();
    private static final String DATABASE_NAME = "sensorlyprefs.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Lists the tables that onUpgrade drops, so it must name every table that createStatements
     * creates.
     */
    private static final String[] tables = new String[]{ "preferences" };

    /**
     * Create all the tables. Note that these statements are run in order.
     */
    private static final String[] createStatements = new String[] {

            "CREATE TABLE preferences (_id integer primary key autoincrement, pref_name text not null unique, pref_value text)"

    };


    public PrefsStore(Context context) {
        this.context = context;
    }

    /**
     * Any throwable from the operation comes back wrapped in a RuntimeException. The transaction
     * then rolls back because setTransactionSuccessful was never reached. Errors during cleanup
     * are swallowed so they cannot replace the result or the original failure.
     */
    public <S> S runInTransaction(DbOperation<S> operation) {
        synchronized (lock) {
        S res = null;
            OpenHelper helper = new OpenHelper(this.context);

            SQLiteDatabase c = openWritableDatabase(helper);
            c.setLockingEnabled(true);
            c.beginTransaction();
        try {
            res = operation.execute(c);
            c.setTransactionSuccessful();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            try { c.endTransaction(); } catch (Throwable t) {}
            try { c.close(); } catch (Throwable t) {}
            try { helper.close(); } catch (Throwable t) {}
        }
            return res;
        }
    }

    /**
     * Retries on SQLiteException with a 100 ms sleep between tries. Failures on tries 1 to 4
     * retry, and the fifth failure is rethrown, so there are at most five tries and about 400 ms
     * of waiting.
     */
    private SQLiteDatabase openWritableDatabase(OpenHelper helper) {
        int count = 0;
        SQLiteDatabase c = null;
        while (c == null) {
            ++count;
            try {
                c = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                if (count > 4) throw e;
                try { Thread.sleep(100); } catch (InterruptedException ie) {}
            }
        }
        return c;
    }

    public abstract ContentValues toContentValues(T object);

    public abstract List<T> fromCursor(Cursor c);

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public synchronized void onCreate(SQLiteDatabase db) {
            // Statements run in array order; a failing statement is skipped so the later ones
            // still run.
            for (String stmt : createStatements) {
                try {
                    db.execSQL(stmt);
                } catch (SQLiteException e) {
                    // ignore
                }
            }
        }

        @Override public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(tag, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every listed table is dropped before recreation, so all stored rows are lost on a
            // version change.
            for (String table : tables) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

}
