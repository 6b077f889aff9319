// Plain stand-in for the Places picker of Play services (play-services-places), which is not
// served by any registry; this is its autocomplete search screen. Only the members the app calls
// are declared. The intent built here opens no search: it offers the device's map apps through a
// chooser, and no place comes back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {

    private PlaceAutocomplete() {
    }

    /**
     * Returns the place carried by a search result, or null when the intent holds none (always,
     * in this stand-in).
     */
    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    /**
     * Returns the status of a failed search. This stand-in has no search service, so it reports
     * an error.
     */
    public static Status getStatus(Context context, Intent intent) {
        return new Status(CommonStatusCodes.ERROR, "Places are not available in this build");
    }

    public static class IntentBuilder {
        private final int mode;

        /**
         * @param mode the display mode of the search screen (1 full screen, 2 overlay)
         */
        public IntentBuilder(int mode) {
            this.mode = mode;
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
