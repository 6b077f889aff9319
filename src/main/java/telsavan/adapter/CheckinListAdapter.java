package telsavan.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * The venue list adapter under the name the older check-in screen uses.
 */
public class CheckinListAdapter extends telsavan.adapters.CheckinListAdapter {

	public CheckinListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
