package telsavan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import telsavan.carrier.CountryEntry;

/**
 * The country and world part rows of the explore lists; the row named as the user's own country,
 * if given, is in bold.
 */
public class LocationAdapter extends ArrayAdapter<CountryEntry> {

	private final String ownName;

	public LocationAdapter(Context context, List<CountryEntry> entries, String ownName) {
		super(context, android.R.layout.simple_list_item_1, entries);
		this.ownName = ownName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		boolean own = ownName != null && ownName.equals(getItem(position).name);
		row.setTypeface(null, own ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
