/*
 * Reverse-geocodes a Location sent in an intent on the IntentService worker thread and replies
 * through a ResultReceiver carried by the same intent. The requested mode picks a locality line, a
 * street-style address or a country code from the first Address returned. For US and Canadian
 * results, the admin area is shortened to a two-letter code taken from the address lines when one
 * is found. Outcomes are reported as REQUEST_* result codes, and the text is placed under
 * ACTION_RESULT only on success.
 */
package com.brilevex.viewer.util;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.brilevex.viewer.R;

import app.logging.AppLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocoderService extends IntentService {

    public static final String ACTION_GEOCODER_MODE = "com.brilevex.viewer.Geocoder.AddressType";
    public static final String ACTION_LOCATION = "com.brilevex.viewer.Geocoder.Location";
    public static final String ACTION_RESULT = "com.brilevex.viewer.Geocoder.Result";
    public static final String ACTION_RECEIVER = "com.brilevex.viewer.Geocoder.Receiver";

    /**
     * Mode values read from ACTION_GEOCODER_MODE; a missing extra defaults to 0, which is
     * LOCALITY.
     */
    private static final int LOCALITY = 0;
    private static final int ADDRESS = 1;
    private static final int COUNTRY = 2;

    public static final int REQUEST_SUCCESS = 1;
    public static final int REQUEST_NO_ADDRESS_FOUND = 2;
    public static final int REQUEST_ERROR = 3;
    public static final int REQUEST_NO_LOCATION = 4;


    public GeocoderService(){
        super("GeocoderService");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent==null) return;

        int addressType = intent.getIntExtra(ACTION_GEOCODER_MODE, 0);
        Location location = intent.getParcelableExtra(ACTION_LOCATION);
        ResultReceiver receiver = intent.getParcelableExtra(ACTION_RECEIVER);

        // Without a receiver there is nowhere to reply, so the request is dropped with no result
        // sent.
        if(receiver==null)return;

        if(location==null){
            receiver.send(REQUEST_NO_LOCATION, null);
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            List<Address> addresses = null;
            // Only one result is requested, so index 0 below is the sole candidate.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);

                // This fallback is sent when LOCALITY or ADDRESS finds a null locality, or when
                // the mode matches no case.
                String addressString = getResources().getString(R.string.geocoder_unknown_location);
                switch (addressType) {
                    case LOCALITY:
                        if (address.getLocality() != null) {
                            if (address.getAdminArea() != null) {
                                if(isUsOrCanada(address)){
                                    String stateCode = findStateCode(address);
                                    // Example: the address line "Austin, TX 78701" yields "TX",
                                    // giving "Austin, TX " followed by the country name with no
                                    // comma; with no match the full admin area name is used
                                    // instead.
                                    String adminArea = (stateCode.isEmpty()) ? address.getAdminArea() : stateCode;
                                    addressString = address.getLocality() + ", " + adminArea + " " + address.getCountryName();
                                }else
                                    addressString = address.getLocality() + ", " + address.getAdminArea() + ", " + address.getCountryName();
                            } else {
                                addressString = address.getLocality() + ", " + address.getCountryName();
                            }
                        }
                        break;

                    case ADDRESS:
                        if (address.getLocality() != null) {
                            // Feature name and thoroughfare are joined with a space and trimmed,
                            // so either one alone still works; for example "12" and "Main St" give
                            // "12 Main St, Springfield", while both null leave just the locality.
                            String street = ((address.getFeatureName() != null ? address.getFeatureName() + " " : "")
                                    + (address.getThoroughfare() != null ? address.getThoroughfare() : "")).trim();
                            addressString = (street.isEmpty() ? "" : street + ", ") + address.getLocality();

                            if (address.getAdminArea() != null) {
                                if(isUsOrCanada(address)){
                                    String stateCode = findStateCode(address);
                                    String adminArea = (stateCode.isEmpty()) ? address.getAdminArea() : stateCode;
                                    addressString += ", " + adminArea;
                                }else
                                    addressString += ", " + address.getAdminArea();
                            }
                        }
                        break;
                    case COUNTRY:
                        // The country code is sent alone and does not depend on whether a locality
                        // is present.
                        addressString = address.getCountryCode();
                        break;
                    default:
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putString(ACTION_RESULT, addressString);
                receiver.send(REQUEST_SUCCESS, bundle);
            } else {
                receiver.send(REQUEST_NO_ADDRESS_FOUND, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            AppLog.error("Geocoder request failed...");
            receiver.send(REQUEST_ERROR, null);
        }
    }

    private static boolean isUsOrCanada(Address address){
        if(address.getCountryCode()==null)
            return false;

        // Lower-casing first makes the match case-insensitive, so "US" and "us" are both accepted.
        boolean isUs = address.getCountryCode().toLowerCase().equals("us");
        boolean isCanada = address.getCountryCode().toLowerCase().equals("ca");
        return  isUs || isCanada;
    }

    private static String findStateCode(Address address){
        Pattern p = Pattern.compile(" [A-Z]{2} ");
        for(int i = 0; i<=address.getMaxAddressLineIndex(); i++){
            String addressLine = address.getAddressLine(i);
            if(addressLine!=null){
                Matcher m = p.matcher(addressLine);
                if(m.find()){
                    String code = m.group().trim();
                    return code;
                }
            }
        }
        return "";
    }
}
