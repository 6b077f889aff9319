/*
 * Records string keys with the elapsed-realtime time they were added, keeping fewer than b entries
 * before each add: when full, it drops entries older than a threshold and halves the threshold
 * until room appears. Adding and removing synchronize on the instance.
 */
package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

import telsavan.collection.IndexedArrayMap;

public class e {
    // duration threshold in milliseconds
    private final long a;
    // maximum number of tracked entries
    private final int b;
    // tracked keys with the elapsed realtime they were added at
    private final IndexedArrayMap<String, Long> c;
    
    public e() {
        this.a = 60000L;
        this.b = 10;
        this.c = new IndexedArrayMap<>(10);
    }
    
    public e(final int maxCapacity, final long durationThreshold) {
        this.a = durationThreshold;
        this.b = maxCapacity;
        this.c = new IndexedArrayMap<>();
    }
    
    // removes entries older than the given threshold
    private void a(final long durationThreshold, final long n) {
        // Walks backwards so removing an entry does not shift the indexes still to be visited.
        for (int i = this.c.size() - 1; i >= 0; --i) {
            if (n - this.c.valueAt(i).longValue() > durationThreshold) {
                this.c.removeAt(i);
            }
        }
    }
    
    public Long a(final String s) {
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        long n = this.a;
        synchronized (this) {
            while (this.c.size() >= this.b) {
                this.a(n, elapsedRealtime);
                // With 10 entries all newer than 60000 ms, passes use 60000, 30000, 15000 and so
                // on down to 1, then 0, then -1, which removes every entry added no later than
                // now, so the loop ends.
                n = n > 0L ? n / 2L : -1L;
                Log.w("ConnectionTracker", "The max capacity " + this.b + " is not enough. Current durationThreshold is: " + n);
            }
            return this.c.put(s, elapsedRealtime);
        }
    }
    
    public boolean b(final String s) {
        synchronized (this) {
            return this.c.remove(s) != null;
        }
    }
}
