package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import telsavan.adapter.CarrierAdapter;
import telsavan.carrier.CarrierLocation;
import telsavan.carrier.CarrierLocationStore;
import telsavan.carrier.CountryEntry;

/**
 * Display the list of carriers for the selected country.
 */
public class ExploreCarriersFragment extends BaseFragment {
    /** All carriers visible depending on cell/wifi display. */
    List visibleCarriers;

    /** All CELLULAR carriers. */
    private List cellCarriers;

    /** All wifi carriers. */
    private List wifiCarriers;

    /** The selected country. */
    private CountryEntry selectedLocation;

    /** The current carrier location. */
    private CarrierLocation currentLocation;

    /** The carrier store. */
    CarrierLocationStore carrierLocator;

    /** The carrier radio group. */
    private RadioGroup carrierTypeGroup;

    /** The carrier adapter. */
    private CarrierAdapter carrierAdapter;

    /** The carrier list. */
    private ListView carrierList;

    /**
     * On create.
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument key is "location", lowercase, holding a CountryEntry. Without it no
        // carriers load and the page is tracked with "??".
        Bundle args = getArguments();
        if (args != null) {
            Serializable arg = args.getSerializable("location");
            selectedLocation = (CountryEntry) arg;
        }

        // Opened here and closed in onDestroy.
        carrierLocator = new CarrierLocationStore(getActivity());

        // Get the current location from the application state.
        currentLocation = carrierLocator.getCurrentLocation();

        // Get the carriers from the selected country.
        visibleCarriers = new ArrayList();
        cellCarriers = new ArrayList();
        wifiCarriers = new ArrayList();
        carrierAdapter = new CarrierAdapter(getActivity().getApplicationContext(), visibleCarriers);

        boolean wifiSelected = false;
        if (carrierTypeGroup != null) {
            wifiSelected = (carrierTypeGroup.getCheckedRadioButtonId() == R.id.button_right);
        }

        if (selectedLocation != null) {
            // Carriers are loaded only for an explicitly selected country; there is no fallback
            // country here.
            List carriers = carrierLocator.getCarriers(selectedLocation.code);
            splitCarriers(carriers, wifiSelected);
        }
    }

    /**
     * On fragment destruction, we close the carrier locator.
     */
    @Override
    public void onDestroy() {
        carrierLocator.close();
        super.onDestroy();
    }

    /**
     * Inflates the layout and initializes the carrier list.
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_carriers, container, false);

        carrierTypeGroup = (RadioGroup) rootView.findViewById(R.id.explore_carrier_type_radiogroup);
        carrierTypeGroup.setOnCheckedChangeListener(new CarrierTypeListener(this));
        // currentLocation must be non-null here; a null type selects the cellular list.
        if ("wifi".equals(currentLocation.type)) {
            showCarriers(true);
            carrierTypeGroup.check(R.id.button_right);
        } else {
            showCarriers(false);
            carrierTypeGroup.check(R.id.button_left);
        }

        // Configure the carrier list and adapter.
        View meterListView = rootView.findViewById(R.id.explore_carrier_list);
        ListView carrierListView = (ListView) meterListView.findViewById(android.R.id.list);
        carrierList = carrierListView;
        // The adapter is backed by visibleCarriers, which showCarriers refills in place.
        carrierListView.setAdapter(carrierAdapter);
        carrierList.setOnItemClickListener(new CarrierListItemListener(this));

        TextView countryLabel = (TextView) rootView.findViewById(R.id.explore_country_label);
        countryLabel.setTypeface(Fonts.label);
        if (selectedLocation != null) {
            countryLabel.setText(Html.fromHtml(String.format(getString(R.string.explore_country_label),
                    selectedLocation.name.toUpperCase())));
        }

        return rootView;
    }

    /**
     * On resume, track the page view.
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (selectedLocation != null) {
            // The selected country code is appended to the tracked path.
            app.trackPageView("/explore/carriers/" + selectedLocation.code);
        } else {
            app.trackPageView("/explore/carriers/??");
        }
    }

    /**
     * Fill carrier lists and filter them.
     *
     * @param carriers The list to be split.
     * @param wifiSelected <code>true</code> if wifi type is selected, else <code>false</code>.
     */
    private void splitCarriers(final List carriers, final boolean wifiSelected) {
        wifiCarriers.clear();
        cellCarriers.clear();
        Iterator i = carriers.iterator();

        while (i.hasNext()) {
            CarrierLocation carrier = (CarrierLocation) i.next();
            List networkTypes = null;
            // Switching on a null enum throws, so every carrier needs a network type. Unlike
            // ExploreCarriersAndLocationsFragment, only the listed cellular types count as
            // cellular.
            switch (carrier.getNetworkType()) {
                case gsm:
                case cdma:
                case wimax:
                case lte:
                    networkTypes = cellCarriers;
                    break;
                case wifi:
                    networkTypes = wifiCarriers;
                    break;
                // Carriers of any other type are dropped from both lists.
                default:
                    networkTypes = null;
                    break;
            }
            if (networkTypes != null) {
                networkTypes.add(carrier);
            }
        }
        showCarriers(wifiSelected);
    }

    /**
     * Fill the list with the right table.
     *
     * @param wifiSelected <code>true</code> if carriers of type 'wifi' are displayed, else <code>false</code>.
     */
    void showCarriers(final boolean wifiSelected) {
        // visibleCarriers backs the adapter; it is cleared and refilled rather than reassigned.
        visibleCarriers.clear();
        if (wifiSelected) {
            visibleCarriers.addAll(wifiCarriers);
        } else {
            visibleCarriers.addAll(cellCarriers);
        }

        // Natural ordering.
        Collections.sort(visibleCarriers);
        // The list is sorted by natural ordering before the adapter is notified.
        carrierAdapter.notifyDataSetChanged();
    }
}
