package com.brilevex.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilevex.util.RegionNames;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import telsavan.adapter.CarrierAdapter;
import telsavan.adapter.LocationAdapter;
import telsavan.carrier.CarrierLocation;
import telsavan.carrier.CarrierLocationStore;
import telsavan.carrier.CountryEntry;
import telsavan.carrier.NetworkType;

/**
 * Carrier view.
 */
public class ExploreCarriersAndLocationsFragment extends BaseFragment {
    /** The carrier store. */
    CarrierLocationStore carrierLocator;

    /** The list containing name of countries. */
    List regionItems;

    /** All carriers visible. */
    List visibleCarriers;

    /** All CELLULAR carriers. */
    private List cellCarriers;

    /** All wifi carriers. */
    private List wifiCarriers;

    /** The carrier adapter. */
    private CarrierAdapter carrierAdapter;

    /** The country list adapter. */
    private LocationAdapter regionAdapter;

    /** The carrier radio group. */
    private RadioGroup carrierTypeGroup;

    /** The country list. */
    private ListView worldPartList;

    /** The carrier list. */
    private ListView carrierList;

    /** The current carrier location. */
    private CarrierLocation currentLocation;

    /**
     * On create.
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and closed in onDestroy.
        carrierLocator = new CarrierLocationStore(getActivity());

        // Get the current location from the application state.
        currentLocation = carrierLocator.getCurrentLocation();

        // Get the carriers from the selected country.
        visibleCarriers = new ArrayList();
        // carrierAdapter is backed by visibleCarriers, so that list is always refilled in place.
        carrierAdapter = new CarrierAdapter(getActivity().getApplicationContext(), visibleCarriers);

        wifiCarriers = new ArrayList();
        cellCarriers = new ArrayList();
        boolean isRightSelected = false;
        if (carrierTypeGroup != null) {
            isRightSelected = carrierTypeGroup.getCheckedRadioButtonId() == R.id.button_right;
        }

        // Without a known location, use the network country, or the locale's country if it is not known.
        if (currentLocation != null && currentLocation != CarrierLocation.NONE) {
            List carrierLocationList = carrierLocator.getCarriers(currentLocation.countryCode);
            splitCarriers(carrierLocationList, isRightSelected);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is used only if the store knows it. The locale's country is then
            // used without that check.
            String countryCode = telephonyManager.getNetworkCountryIso();
            if (!carrierLocator.getCountryCodes().contains(countryCode)) {
                countryCode = Locale.getDefault().getCountry();
            }
            List carrierLocationList = carrierLocator.getCarriers(countryCode);
            splitCarriers(carrierLocationList, isRightSelected);
        }

        regionItems = new ArrayList();
        regionAdapter = new LocationAdapter(getActivity().getApplicationContext(), regionItems, null);

        // One entry per country, with its localized name
        Set<String> countries = (Set<String>) carrierLocator.getCountries();
        for (String country : countries) {
            int countryLabelId = RegionNames.getRegionNameResource(country);
            String countryName = getString(countryLabelId);
            CountryEntry entry = new CountryEntry(country, countryName);
            regionItems.add(entry);
        }
    }

    /**
     * On fragment destruction, we close the carrier locator.
     */
    @Override
    public void onDestroy() {
        // The store is closed before the base class teardown.
        carrierLocator.close();
        super.onDestroy();
    }

    /**
     * Inflates the layout and initializes the carrier and country lists.
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_carriers_and_locations, container,
                false);

        carrierTypeGroup = (RadioGroup) rootView.findViewById(R.id.explore_carrier_type_radiogroup);
        // The listener is attached before check(), so check() below also notifies it.
        carrierTypeGroup.setOnCheckedChangeListener(new CarrierTypeCheckListener(this));
        // The list is filled for the matching type before the radio button is checked.
        if (currentLocation != null && "wifi".equals(currentLocation.type)) {
            showCarriers(true);
            carrierTypeGroup.check(R.id.button_right);
        } else {
            showCarriers(false);
            carrierTypeGroup.check(R.id.button_left);
        }

        // Configure the carrier list.
        View carrierListView = rootView.findViewById(R.id.explore_carrier_list);
        carrierList = (ListView) carrierListView.findViewById(android.R.id.list);
        carrierList.setAdapter(carrierAdapter);
        carrierList.setOnItemClickListener(new CarrierListClickListener(this));

        // Configure the country list.
        View worldPartListView = rootView.findViewById(R.id.explore_world_part_list);
        worldPartList = (ListView) worldPartListView.findViewById(android.R.id.list);
        worldPartList.setAdapter(regionAdapter);
        worldPartList.setOnItemClickListener(new RegionItemClickListener(this));

        TextView countryLabel = (TextView) rootView.findViewById(R.id.explore_country_label);
        countryLabel.setTypeface(Fonts.label);
        // With no current location, the label keeps its layout text.
        if (currentLocation != null) {
            countryLabel.setText(Html.fromHtml(String.format(getString(R.string.explore_country_label),
                CarrierLocationStore.getCountryName(currentLocation.countryCode).toUpperCase())));
        }

        TextView locationLabel = (TextView) rootView.findViewById(R.id.explore_location_label);
        locationLabel.setTypeface(Fonts.label);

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

        app.trackPageView("/explore/carriers");
    }

    /**
     * Fill carrier lists and filter them.
     *
     * @param list The list to be split.
     * @param wifiSelected <code>true</code> if wifi type is selected, else <code>false</code>.
     */
    private void splitCarriers(final List list, final boolean wifiSelected) {
        wifiCarriers.clear();
        cellCarriers.clear();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            CarrierLocation carrier = (CarrierLocation) iterator.next();
            NetworkType networkType = carrier.getNetworkType();
            // Every carrier whose type is not wifi, including a null type, goes to the cellular
            // list.
            if (NetworkType.wifi == networkType) {
                wifiCarriers.add(carrier);
            } else {
                cellCarriers.add(carrier);
            }
        }
        // The visible list is rebuilt from the new split.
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
        // Sorting uses CarrierLocation's natural ordering and runs before the adapter is notified.
        carrierAdapter.notifyDataSetChanged();
    }
}
