/*
 * Defines the shared base for parcelable activity entries, each holding a numeric id and a
 * timestamp; subclasses add their own text through getDescription.
 */
package com.brilevex.viewer.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ActivityItem implements Parcelable {
    private long itemId;

    private long timestamp;

    /**
     * An item built without an id gets -1 until setItemId assigns one.
     */
    public ActivityItem(long timestamp) {
        this(-1, timestamp);
    }

    public ActivityItem(long itemId, long timestamp) {
        this.itemId = itemId;
        this.timestamp = timestamp;
    }

    public final void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public abstract String getDescription(Context context);

    public final long getItemId() {
        return itemId;
    }

    public final long getTimestamp() {
        return timestamp;
    }


    //------------------------------------------------------------------------------------------------------------------
    // Parcelable
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads fields back in this same order, itemId then timestamp, so
        // both must change together; subclass fields follow these two.
        dest.writeLong(itemId);
        dest.writeLong(timestamp);
    }

    // Constructor used to recreate the object from a parcel
    protected ActivityItem(Parcel parcel) {
        itemId = parcel.readLong();
        timestamp = parcel.readLong();
    }
}
