/*
 * Feeds a cursor adapter from an array of Foursquare CompactVenue objects instead of cursor rows.
 * Count, items and emptiness come from the array, and each item's id is its position. setVenues
 * replaces the array and invalidates the current data.
 */
package telsavan.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

import fi.foyt.foursquare.api.entities.CompactVenue;

abstract class VenueCursorAdapter<T> extends SimpleCursorAdapter {

    CompactVenue[] venues = null;

    public VenueCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public int getCount() {
        return venues == null ? 0 : venues.length;
    }

    @Override
    public Object getItem(int position) {
        return venues[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return venues == null || venues.length == 0;
    }

    public void setVenues(CompactVenue[] venues){
        this.venues = venues;
        // Invalidation tells attached views that the old data set no longer holds.
        notifyDataSetInvalidated();
    }
}
