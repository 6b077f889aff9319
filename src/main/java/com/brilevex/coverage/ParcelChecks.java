/*
 * Caches, per Android SDK level, whether a Parcelable survives being written to a Parcel and read
 * back, and lets BaseService mark that level as failing when unparcelling intent extras throws.
 * The flag lives in the application's shared preferences, so once it is stored later calls reuse
 * it instead of testing again.
 */
package com.brilevex.coverage;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilevex.common.BrilevexApplication;

/**
 * Remembers per SDK level whether parcelables survive a round trip through a Parcel.
 */
public class ParcelChecks {
    public static void rethrowParcelError(BrilevexApplication application, RuntimeException e) {
        // Only exceptions whose text mentions "Parcel" set the flag to false and are reported;
        // every exception is rethrown unchanged.
        if(e.toString() != null && e.toString().contains("Parcel")) {
            // One flag per SDK level, for example com.brilevex.PHEUFAL_19 on SDK 19.
            String pheufalKey = "com.brilevex.PHEUFAL_" + Build.VERSION.SDK_INT;
            SharedPreferences prefs = application.getSharedPrefs();
            prefs.edit().putBoolean(pheufalKey, false).commit();
            com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
        }
        throw e;
    }
    
    public static boolean isParcelable(BrilevexApplication application, Parcelable parcel) {
        boolean result = false;
        // A null parcelable returns false without reading or writing the flag.
        if(parcel != null) {
            String pheufalKey = "com.brilevex.PHEUFAL_" + Build.VERSION.SDK_INT;
            SharedPreferences prefs = application.getSharedPrefs();
            if(prefs.contains(pheufalKey)) {
                result = prefs.getBoolean(pheufalKey, false);
            } else {
                // Round trip: write, rewind to position 0, then read back with this package's
                // class loader; reaching the end sets true, while any Throwable leaves false and
                // is reported.
                long t = -System.currentTimeMillis();
                try {
                    Parcel pa = Parcel.obtain();
                    pa.writeParcelable(parcel, 0);
                    pa.setDataPosition(0);
                    pa.readParcelable(BaseService.class.getClassLoader());
                    pa.recycle();
                    result = true;
                } catch(Throwable th) {
                    com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), th);
                }
                // commit writes synchronously, so the very next call takes the cached branch.
                prefs.edit().putBoolean(pheufalKey, result).commit();
                t += System.currentTimeMillis();
            }
        }
        return result;
    }
}
