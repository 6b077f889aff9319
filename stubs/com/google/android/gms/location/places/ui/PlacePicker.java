// Plain stand-in for the Places picker of Play services (play-services-places), which is not
// served by any registry. Only the members the app calls are declared. The intent built here
// opens no picker: it offers the device's map apps through a chooser, and no place comes back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    private PlacePicker() {
    }

    /**
     * Returns the place carried by a picker result, or null when the intent holds none (always,
     * in this stand-in).
     */
    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * A chooser always resolves, so starting the intent never throws; the result is a cancel.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), null);
        }
    }
}
