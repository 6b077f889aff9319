/*
 * Keeps tile files in the app cache directory, indexed by an SQLite table of name, timestamp and
 * size, and evicts them oldest first. TileCache owns one CacheDatabase, whose writable connection
 * opens in its constructor. Once close has run, evictOldest finds the database closed and removes
 * nothing. Eviction deletes the files before their rows and holds a single-permit semaphore, so
 * only one eviction runs at a time.
 */
package telsavan.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

import telsavan.log.AppLogger;

public class TileCache
{
  private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
  private CRC32 checksum = new CRC32();
  protected final Context context;
  protected final int maxSize;
  protected int currentSize;
  protected final CacheDatabase database;

  public TileCache(Context context, int maxSize)
  {
    this.context = context;
    this.maxSize = maxSize;
    this.database = new CacheDatabase(context);
  }

  public void close() {
    this.database.close();
  }

  public void deleteTempFiles()
  {
    // The filter deletes each file whose name starts with "t-" as a side effect. It always returns
    // false, so the listing stays empty and is discarded.
    this.context.getCacheDir().listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String filename) {
        if ((filename.startsWith("t-")) && 
          (new File(dir, filename).delete())) {
        }
        return false;
      }
    });
  }

  public void evict(int newSize)
  {
    // Passing the largest int as the byte target means the loop stops only when the rows run out,
    // so every listed entry is processed before currentSize is reset.
    this.database.evictOldest(2147483647);
    this.currentSize = 0;
  }

  private class CacheDatabase
  {
    private Semaphore lock = new Semaphore(1);
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    protected final SQLiteDatabase db;

    public CacheDatabase(Context context)
    {
      this.db = new CacheOpenHelper(context).getWritableDatabase();
    }

    public void close() {
      this.db.close();
    }

    private int evictOldest(int neededBytes)
    {
      int deletedBytes = 0;
      ArrayList deletedEntries = new ArrayList();

      // The permit is released in the finally block, even when the catch returns early with the
      // bytes counted so far.
      this.lock.acquireUninterruptibly();
      try
      {
        if (this.db.isOpen()) {
          Cursor cursor = this.db.rawQuery("SELECT name_id,filesize FROM t_fscache ORDER BY timestamp ASC", null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              while (true) {
                // A row's size counts toward the total even if its file fails to delete. The
                // target is checked only after a row is handled, so the oldest row is always
                // attempted.
                deletedBytes += cursor.getInt(cursor.getColumnIndexOrThrow("filesize"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name_id"));
                File theFile = new File(TileCache.this.context.getCacheDir() + "/" + name);
                // A row whose file is already gone is queued for removal too, which keeps the
                // table and the directory in step.
                if (!theFile.exists())
                  deletedEntries.add(name);
                else if (theFile.delete())
                {
                  deletedEntries.add(name);
                }
                if ((!cursor.moveToNext()) || (deletedBytes >= neededBytes))
                  break;
              }
            } else {
              cursor.close();
            }
            cursor.close();
            StringBuffer ids = new StringBuffer();
            Iterator localIterator = deletedEntries.iterator(); 
            // delete in batches so the IN clause stays short
            for (int i = -1; localIterator.hasNext();) {
              String s = (String)localIterator.next();
              i++;
              if (i != 0) {
                ids.append(",");
              }
              // Single quotes in names are doubled, so each name stays a single SQL string
              // literal.
              ids.append("'").append(s.replace("'", "''")).append("'");
              // Because i starts at -1, the flush fires on the 17th name. Each full batch
              // therefore holds 17 names, and the remainder is deleted after the loop.
              if (i > 15) {
                String whereClause = "name_id IN (" + ids + ")";
                AppLogger.getInstance().write(TileCache.class, "Over 15 elements in delete clause, deleting from data base with where clause = " + whereClause);
                this.db.delete("t_fscache", "name_id IN (" + ids + ")", null);
                ids.setLength(0);
                i = -1;
              }
            }
            String whereClause = "name_id IN (" + ids + ")";
            AppLogger.getInstance().write(TileCache.class, "Deleting from data base with where clause = " + whereClause);
            this.db.delete("t_fscache", "name_id IN (" + ids + ")", null);
          }
        } } catch (Throwable t) { return deletedBytes; } finally {
        this.lock.release();
      }

      return deletedBytes;
    }

    private class CacheOpenHelper extends SQLiteOpenHelper
    {
      CacheOpenHelper(Context context)
      {
        super(context, "fbwc_db", null, 2);
      }

      @Override
      public void onCreate(SQLiteDatabase db)
      {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_fscache (name_id VARCHAR(255),timestamp DATE NOT NULL,countused INTEGER NOT NULL DEFAULT 1,filesize INTEGER NOT NULL, PRIMARY KEY(name_id));");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
        // Any version change drops the table and recreates it, so all existing rows are lost.
        db.execSQL("DROP TABLE IF EXISTS t_fscache");
        onCreate(db);
      }
    }
  }
}
