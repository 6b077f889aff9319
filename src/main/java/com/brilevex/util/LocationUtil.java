/*
 * Connects a GoogleApiClient to the fused location provider and passes location updates to the
 * listener it was given. When the client connects, its connection callback starts updates. Later,
 * startLocationUpdates and stopLocationUpdates add or remove them, using updatesRequested to
 * record whether a request is active so neither public method acts twice. A connection failure
 * either launches Play services resolution under request code 9000, whose result the owning screen
 * must forward to onActivityResult, or shows the Play services error dialog through the given
 * FragmentManager.
 */
package com.brilevex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.brilevex.util.ui.UiUtils;

import telsavan.app.R;

public class LocationUtil {

    /**
     * Must be an Activity whenever a connection failure is handled, because both failure paths
     * cast it to one.
     */
    private Context context;
    private LocationListener locationListener;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private FragmentManager fragmentManager;
    /**
     * True from a completed requestLocationUpdates call until the next removeLocationUpdates;
     * startLocationUpdates and stopLocationUpdates check it so they never add or remove a request
     * twice.
     */
    private boolean updatesRequested = false;

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            // Runs on every connect and requests updates without checking updatesRequested, so
            // each connect issues a fresh request.
            requestLocationUpdates();
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    }

    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * Held only in this field and not saved in any Bundle; setDialog must be called before
         * show, or onCreateDialog returns null.
         */
        private Dialog dialog = null;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A resolvable failure hands control to the Play services resolution screen, whose
            // result returns under request code 9000, the same code onActivityResult checks; other
            // failures get the error dialog instead.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult((Activity) context, 9000);
                } catch (IntentSender.SendIntentException e) {
                    // A failed launch is only printed; no dialog or retry follows.
                    e.printStackTrace();
                }
            } else {
                showErrorDialog(connectionResult.getErrorCode());
            }
        }
    }

    public LocationUtil(Context context, LocationListener locationListener, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.locationListener = locationListener;

        // Registers both inner callbacks, so a connect starts updates and a failure goes to the
        // resolution or dialog path.
        apiClient =  new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new ConnectionCallbacks())
                .addOnConnectionFailedListener(new ConnectionFailedListener())
                .addApi(LocationServices.API)
                .build();

        // This request is replaced by an identical new one on every requestLocationUpdates call.
        locationRequest = LocationRequest.create();

        // Use high accuracy
        locationRequest.setPriority(100);

        // Set the update interval to 5 seconds
        locationRequest.setInterval(5000L);

        // Set the fastest update interval to 1 second
        locationRequest.setFastestInterval(1000L);

    }

    public void stopLocationUpdates() {
        try {
            // Removes only while connected and after a request. Any Throwable is passed to
            // CrashReporter.reportException and never reaches the caller.
            if (apiClient != null && apiClient.isConnected() && updatesRequested) {
                removeLocationUpdates();
            }
        } catch (Throwable e) { com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e); }
    }

    public void startLocationUpdates() {
        try {
            // Needs a connected client and no active request; while the client is not connected
            // nothing happens here, and onConnected starts updates once it connects.
            if (apiClient != null && apiClient.isConnected() && !updatesRequested) {
                requestLocationUpdates();
            }
        } catch (Throwable e) { com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e); }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9000 is handled; any other code is ignored.
        switch (requestCode) {
            // request code used when resolving Google Play services connection errors
            case 9000:
                switch (resultCode) {
                    // RESULT_OK needs no action here; any other result, a cancel included, shows
                    // the error toast.
                    case Activity.RESULT_OK :
                        break;
                    default:
                        UiUtils.showSmallToast(context, context.getString(R.string.v3_home_zoom_level_error_title), context.getString(R.string.v3_home_gpsl_not_installed_error_text), false, true);
                        break;
                }
                break;
        }
    }

    private void requestLocationUpdates() {
        // Builds a fresh request with the same settings the constructor uses before handing it to
        // the fused provider.
        locationRequest = LocationRequest.create();

        // Use high accuracy
        locationRequest.setPriority(100);

        // Set the update interval to 5 seconds
        locationRequest.setInterval(5000L);

        // Set the fastest update interval to 1 second
        locationRequest.setFastestInterval(1000L);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        // Set only after the request call returns, so a throw leaves the flag false and a later
        // startLocationUpdates tries again.
        updatesRequested = true;
    }

    private void removeLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        updatesRequested = false;
    }

    private void showErrorDialog(int errorCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, (Activity) context, 9000);

        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
            // Create a new DialogFragment in which to show the error dialog
            ErrorDialogFragment errorFragment = new LocationUtil.ErrorDialogFragment();
            // When getErrorDialog returns null for a code, nothing is shown; otherwise each call
            // adds a new fragment under the same tag.
            errorFragment.setDialog(errorDialog);
            errorFragment.show(fragmentManager, "ERROR_FRAGMENT");
        }
    }

}
