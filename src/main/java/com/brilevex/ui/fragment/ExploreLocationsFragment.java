/*
 * Shows the regions of the country passed in the arguments as a list, and opens a carrier view for
 * the tapped region. onCreate reads the region codes from a CarrierLocationStore into the shared
 * locations list. onCreateView binds that list to the list view and puts the country name into the
 * heading.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.ui.BaseActivity;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.adapter.LocationAdapter;
import telsavan.carrier.CarrierLocationStore;
import telsavan.carrier.CountryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExploreLocationsFragment extends BaseFragment {
	/**
	 * Country given under the "location" argument. It stays null when there are no arguments,
	 * which leaves the list empty and the heading text as laid out.
	 */
	private CountryEntry location;
	List locations;
	private LocationAdapter adapter;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			location = ((CountryEntry)args.getSerializable("location"));
		}
	
		CarrierLocationStore store = new CarrierLocationStore(getActivity());
		locations = new ArrayList();
		// Besides the list, the adapter gets the display name of the device's default-locale
		// country, looked up from its country code.
		adapter = new LocationAdapter(getActivity().getApplicationContext(), locations, CarrierLocationStore.getCountryName(Locale.getDefault().getCountry()));
		if(location != null) {
			for(String locale : (Set<String>) store.getCountries(location.code)) {
				// Each region code from the store becomes a CountryEntry paired with its display
				// name.
				locations.add(new CountryEntry(locale, CarrierLocationStore.getCountryName(locale)));
			}
		}
		store.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_explore_locations, container, false);
		
		listView = (android.widget.ListView)view.findViewById(R.id.explore_country_list).findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
				ExploreCarriersFragment fragment = new ExploreCarriersFragment();
				
				Bundle args = new Bundle();
				// pos indexes the same locations list the adapter was given, so the carriers view
				// receives the tapped row's entry under "location".
				args.putSerializable("location", (CountryEntry) locations.get(pos));
				fragment.setArguments(args);
				
				((BaseActivity)getActivity()).replaceFragment(fragment, true, true, false);
			}
		});

		
		// apply fonts
		TextView labelView = (TextView)view.findViewById(R.id.explore_country_list_label);
		labelView.setTypeface(Fonts.light);
		if(location != null) {
			labelView.setText(Html.fromHtml(String.format(getString(R.string.explore_country_list_label), location.name)));
		}
		
		return view;
	}
	
}
