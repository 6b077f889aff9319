package telsavan.adapter;

import android.content.Context;
import android.location.Address;

import java.util.List;

import telsavan.adapters.PlaceSearchAdapter;

/**
 * The address list adapter under the name the older search screen uses.
 */
public class AddressAdapter extends PlaceSearchAdapter {

	public AddressAdapter(Context context, List<Address> addresses) {
		super(context, addresses);
	}
}
