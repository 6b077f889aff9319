package telsavan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import telsavan.carrier.CarrierLocation;

/**
 * The carrier rows of the explore lists: the carrier's name and the technology of its map.
 */
public class CarrierAdapter extends ArrayAdapter<CarrierLocation> {

	public CarrierAdapter(Context context, List<CarrierLocation> carriers) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, carriers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		CarrierLocation carrier = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(carrier.name);
		((TextView) row.findViewById(android.R.id.text2)).setText(carrier.technology);
		return row;
	}
}
