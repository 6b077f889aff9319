/*
 * Runs the map trip screen. The user grants location access, names a trip and starts it through
 * the SDK, then watches live sample counts and a path on a Google Map, colored by signal, until a
 * long press stops the trip and a results panel opens. The fragment registers as the SDK's trip
 * listener when attached and unregisters when detached, so the SDK callbacks fill tripResults,
 * which refreshTripDisplay and drawTripPath then render. A ViewFlipper switches between onboarding
 * (0), idle (1) and trip (2) children based on location settings and whether a trip is running.
 * Start and end addresses come back later from GeocoderService through AddressReceiver, and
 * drawing waits for onMapReady, with mapDirty marking a redraw that is still owed.
 */
package com.brilevex.viewer.maptrip;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.brilevex.sdk.MapTripStatus;
import com.brilevex.sdk.ScanResults;
import com.brilevex.sdk.BrilevexSDK;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.DialogNewTripBinding;
import com.brilevex.viewer.databinding.DialogSettingsBinding;
import com.brilevex.viewer.databinding.FragmentMapTripBinding;
import com.brilevex.viewer.databinding.DialogMapTripErrorBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DelayedTrigger;
import com.brilevex.viewer.util.DisplayUtils;
import com.brilevex.viewer.util.GeocoderService;
import com.brilevex.viewer.util.LocationProviderChangedReceiver;
import com.brilevex.viewer.util.NodeColors;
import reporting.log.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One object acts as the listener for its own buttons, the naming dialog, the result transitions,
 * camera moves, SDK trip events and location provider changes, so each callback below must tell
 * apart the sources it serves.
 */
public class MapTripFragment extends Fragment implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener,
        Transition.TransitionListener,
        View.OnClickListener,
        View.OnLongClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback,
        BrilevexSDK.BrilevexMapTripListener,
        LocationProviderChangedReceiver.ProviderChangeListener {

    /**
     * Set in onCreateView; the save, destroy and low memory paths null-check it because they can
     * run without a created view.
     */
    private FragmentMapTripBinding binding;

    /**
     * The host activity implements this. onTripUpdated fires on error, on completion, and when an
     * AddressReceiver built with isLive knows both addresses.
     */
    public interface MapTripCallbacks {

        void onTripUpdated(MapTripResults results);

        /**
         * Called when the permission rationale should be shown, so the host handles the permission
         * request.
         */
        void onLocationStartRequested();
    }

    private Brilevex brilevex;
    /**
     * Stays null until onMapReady and again after onDestroyView; every drawing path checks it or
     * defers through mapDirty.
     */
    private GoogleMap map;
    private MapTripCallbacks listener;
    /**
     * Null when no trip data is held. It is created on the first status or rebuilt from the SDK in
     * onActivityCreated, and dropped by onMapTripStart and resetToIdle.
     */
    private MapTripResults tripResults;

    /**
     * Set just before the results expand transition, so that only the first onTransitionEnd starts
     * the New Trip transition.
     */
    private boolean resultsShown;
    /**
     * True when trip data changed while the map was absent; onMapReady then draws the path and
     * drawTripPath clears the flag.
     */
    private boolean mapDirty;
    /**
     * When true, drawTripPath moves the camera to the newest node; a camera move with reason 1
     * clears it and the my-location button sets it again.
     */
    private boolean followCamera;
    /**
     * Live only while the naming dialog is open; onClick(DialogInterface, int) reads the name from
     * it and then sets it back to null.
     */
    private DialogNewTripBinding newTripBinding;

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        // Since API 23, we are using this onAttach(Context) instead of the deprecated one
        bindBrilevex(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Newer platforms call both onAttach variants; this check stops bindBrilevex from running
        // twice there.
        if (Build.VERSION.SDK_INT < 23) {
            // Before API 23, we use the deprecated onAttach(Activity).
            bindBrilevex(activity);
        }
    }

    /** This common method works for calls form both onAttach methods. */
    private void bindBrilevex(Context context) {
        // A cast failure on either line is rethrown as a ClassCastException naming the context. If
        // the SDK is null, no listener is registered, so no trip callbacks reach this fragment
        // until the next attach.
        try {
            // The host activity must implement MapTripCallbacks, and the application must be
            // Brilevex.
            this.listener = (MapTripCallbacks) context;
            this.brilevex = (Brilevex) context.getApplicationContext();
            if (this.brilevex.getSdk() != null) {
                this.brilevex.getSdk().registerMapTripListener(this);
            }
        }
        catch(ClassCastException e) {
            throw new ClassCastException(context + " must implement SpeedTestFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clear the map reference until the map is ready again
        this.map = null;
        // Each new fragment instance starts by following the newest node.
        this.followCamera = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_map_trip, container, false);
        return binding.getRoot();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Handle the button of the onboarding screen
        binding.onboarding.actionButton.setOnClickListener(this);

        // Handle the button of the idle screen
        binding.idle.actionButton.setOnClickListener(this);

        // Set up the end trip button functionality
        binding.tripContent.stopButton.setOnClickListener(this);
        binding.tripContent.stopButton.setOnLongClickListener(this);

        // Setup 'new trip' button handler
        binding.tripContent.newTripButton.setOnClickListener(this);

        // Setup Google Map
        binding.tripContent.mapView.onCreate(savedInstanceState);
        // MapView needs onCreate before getMapAsync, and every lifecycle call below is forwarded
        // to it by hand; onMapReady fires later.
        binding.tripContent.mapView.getMapAsync(this);
    }



    /**
     * Called by LocationProviderChangedReceiver only while this fragment is registered, which is
     * between onResume and onPause.
     */
    @Override
    public final void onProviderChanged() {
        updateTripViewState();
    }

    /**
     * Moves forward only from onboarding to idle, and only when no trip runs. When location is off
     * it moves back only from idle to onboarding, or stops a running trip on the trip child. Any
     * other combination leaves the screen as it is.
     */
    private void updateTripViewState() {
        // Validate we have a valid SDK
        if (this.brilevex.getSdk() == null) return;

        // Check if Location is enabled
        if (DisplayUtils.isLocationEnabled(this.brilevex)) {
            if (!this.brilevex.getSdk().isMapTripInProgress() && binding.viewFlipper.getDisplayedChild() == 0) {
                // Show the idle screen
                binding.viewFlipper.setDisplayedChild(1);
            }
        }
        else {
            if (binding.viewFlipper.getDisplayedChild() == 1) {
                // Location isn't enabled, show the onboarding screen
                binding.viewFlipper.setDisplayedChild(0);
            }
            else if (binding.viewFlipper.getDisplayedChild() == 2 && this.brilevex.getSdk().isMapTripInProgress()) {
                // Shut down the map trip
                this.brilevex.getSdk().stopMapTrip();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Rebuilds the screen from SDK state when the fragment is recreated, either during a trip
        // or after one finished while the screen was gone.
        super.onActivityCreated(savedInstanceState);
        // Verify the SDK isn't null and bail if it is
        if (this.brilevex.getSdk() == null) return;

        new StringBuilder("Is map trip in progress: ").append(this.brilevex.getSdk().isMapTripInProgress());
        new StringBuilder("Is map trip status null: ").append(this.brilevex.getSdk().getMapTripStatus() == null);

        if (this.brilevex.getSdk().isMapTripInProgress()) {
            MapTripStatus status = this.brilevex.getSdk().getMapTripStatus();
            this.tripResults = new MapTripResults(status);

            // Show timer and switch to the display mode
            binding.tripLayout.setVisibility(View.VISIBLE);
            binding.viewFlipper.setDisplayedChild(2);
            // The chronometer counts from its base, so moving the base back by the trip duration
            // makes it show time already elapsed. For example, a 90000 ms trip shows 1:30 at once.
            long offset = SystemClock.elapsedRealtime() - status.getDurationMillis();
            binding.tripContent.chronometer.setBase(offset);
        }

        // Picks one results object to geocode. A running trip reuses tripResults, and a finished
        // trip gets a fresh copy with recent set, which is later passed to the receivers as
        // isLive.
        MapTripResults results = null;
        boolean recent = false;
        if (this.brilevex.getSdk().isMapTripInProgress()) {
            results = this.tripResults;
        }
        else if (this.brilevex.getSdk().getMapTripStatus() != null) {
            results = new MapTripResults(this.brilevex.getSdk().getMapTripStatus());
            recent = true;

            // Clear the map trip since we're going to directly show the results
            this.brilevex.getSdk().clearMapTrip();
        }

        // Fire start and end asyncs of map trip results if they exist
        if (results != null && results.getNodes().isEmpty() == false) {
            MapTripResults.Node node = results.getNodes().get(0);

            // Set up the receiver for the start location
            Location startLocation = new Location("Map Trip");
            startLocation.setLatitude(node.getLocation().latitude);
            startLocation.setLongitude(node.getLocation().longitude);
            // The start receiver always writes the start address. The end receiver writes the end
            // address because recent is true or because a trip is in progress.
            AddressReceiver startReceiver = new AddressReceiver(new Handler(), results, true, recent);

            // Send off start node to service to retrieve address
            Intent startIntent = new Intent(this.brilevex, GeocoderService.class)
                    .putExtra("com.brilevex.viewer.Geocoder.AddressType", 1)
                    .putExtra("com.brilevex.viewer.Geocoder.Location", startLocation)
                    .putExtra("com.brilevex.viewer.Geocoder.Receiver", startReceiver);

            // Start the geocoder service
            this.brilevex.startService(startIntent);

            node = results.getNodes().get(results.getNodes().size()-1);

            // Set up the receiver for the end location
            Location endLocation = new Location("Map Trip");
            endLocation.setLatitude(node.getLocation().latitude);
            endLocation.setLongitude(node.getLocation().longitude);
            AddressReceiver endReceiver = new AddressReceiver(new Handler(), results, false, recent);

            // Send off end node to decode the location
            Intent endIntent = new Intent(this.brilevex, GeocoderService.class)
                    .putExtra("com.brilevex.viewer.Geocoder.AddressType", 1)
                    .putExtra("com.brilevex.viewer.Geocoder.Location", endLocation)
                    .putExtra("com.brilevex.viewer.Geocoder.Receiver", endReceiver);

            // Start the geocoder service
            this.brilevex.startService(endIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forwards the map's camera and state into the bundle that onViewCreated later passes to
        // mapView.onCreate.
        super.onSaveInstanceState(outState);
        if (binding != null)
            binding.tripContent.mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        binding.tripContent.mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.tripContent.mapView.onResume();

        // Start the trip timer
        binding.tripContent.chronometer.start();

        // Resume the stop button
        binding.tripContent.stopButton.release();

        // Show delayed trip error messages if they exist
        if (AppPreferences.hasPendingTripError(this.brilevex)) {
            // The flag is cleared before the dialog opens, so the stored error shows once.
            AppPreferences.setPendingTripError(this.brilevex, false);
            showTripErrorDialog();
        }

        // Registers for provider changes again; the updateTripViewState call below catches up on
        // changes missed while paused.
        LocationProviderChangedReceiver.addListener(this);

        // Validate view state
        updateTripViewState();

        // Possible returning from background
        if (tripResults != null) {
            // Refreshes counters and the path after a return from the background.
            // refreshTripDisplay returns early if no trip is running.
            refreshTripDisplay();
        }

        // Disable screen off if a map trip is in progress
        if (this.brilevex.getSdk() != null && this.brilevex.getSdk().isMapTripInProgress()) {
            keepScreenOn();
        }
    }

    @Override
    public void onPause() {
        // Lets the screen turn off while the fragment is hidden; onResume sets the keep-on flag
        // again if a trip is still running.
        allowScreenOff();
        binding.tripContent.mapView.onPause();

        // Pause the stop button
        binding.tripContent.stopButton.press();

        // onResume adds it again and catches up on the location state
        LocationProviderChangedReceiver.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        binding.tripContent.mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clear the map reference until the map is ready again
        this.map = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view may never have been created, so the null check avoids forwarding to a MapView
        // that does not exist.
        if (binding != null)
            binding.tripContent.mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The SDK would otherwise keep this fragment as its trip listener; the next attach
        // registers again.
        if (this.brilevex.getSdk() != null) {
            this.brilevex.getSdk().unregisterMapTripListener();
        }
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        if (binding != null)
            binding.tripContent.mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            // Enters the chain of permission check, then GPS check, then naming dialog.
            case R.id.map_trip_splash_start:
                checkLocationPermission();
                break;

            case R.id.map_trip_stop:
                // Stopping requires a long click; a short tap only shows a hint.
                Toast.makeText(this.brilevex, R.string.map_trip_stop_button_tap, Toast.LENGTH_SHORT).show();
                break;

            case R.id.map_trip_new:
                // Passing true clears the old results and then starts the permission and naming
                // flow again right away.
                resetToIdle(true);
                break;

            // Offers a way out of the onboarding screen when location is off; updateTripViewState
            // moves on to idle once location comes back.
            case R.id.map_trip_location_button:
                // Just navigate to the location settings
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        this.brilevex.getSdk().stopMapTrip();
        return true;
    }

    /**
     * Three outcomes: permission held leads to the GPS check, a rationale case goes to the host
     * activity, and otherwise a toast shows and nothing starts.
     */
    private void checkLocationPermission() {
        if (com.brilevex.viewer.util.DisplayUtils.hasPermission(this.brilevex, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ensureLocationEnabled();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            listener.onLocationStartRequested();
        }
        else {
            // We shouldn't ask for permission again or we didn't get permission before.
            Toast.makeText(this.brilevex, R.string.map_trip_splash_permission_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When no LocationManager is available, the GPS check is skipped. The accuracy dialog appears
     * only when the GPS provider is off and the preference still asks for the check; otherwise the
     * naming dialog opens directly.
     */
    public final void ensureLocationEnabled() {
        LocationManager lm = (LocationManager)this.brilevex.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            showNewTripDialog();
        }
        else {
            boolean prefEnabled = AppPreferences.isAccuracyCheckEnabled(this.brilevex);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&  prefEnabled) {
                // The GPS Provider needs to be on.  Show the dialog and tell the user where to change these settings.
                showLocationAccuracyDialog();
            }
            else {
                // The accuracy check has been turned off or it was approved.  Just show the Trip Naming Dialog.
                showNewTripDialog();
            }
        }
    }

    private void showLocationAccuracyDialog() {
        // The dialog has two paths to the naming dialog: through the settings screen and
        // onActivityResult, or through Continue, which can also turn the check off for good.
        final DialogSettingsBinding dialogContent = DataBindingUtil.inflate(LayoutInflater.from(this.brilevex),
                R.layout.dialog_settings, (ViewGroup) binding.getRoot(), false);
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.map_trip_splash_accuracy_title)
                .setView(dialogContent.getRoot())
                .create();

        dialogContent.message.setText(R.string.map_trip_splash_accuracy_content);
        dialogContent.settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // The request code must match the case in onActivityResult, which opens the naming
                // dialog whatever the user changed in settings.
                MapTripFragment.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4568);
                dialog.dismiss();
            }

        });
        dialogContent.continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // With the box checked, ensureLocationEnabled will skip the accuracy dialog from
                // now on, even while GPS stays off.
                if (dialogContent.dontShowAgain.isChecked())
                    AppPreferences.disableAccuracyCheck(MapTripFragment.this.brilevex);

                dialog.dismiss();

                MapTripFragment.this.showNewTripDialog();
            }

        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code leads to the naming dialog. GPS is not checked again, so a trip can
        // start with GPS still off.
        switch(requestCode) {
            // Location accuracy dialog
            case 4568:
                showNewTripDialog();
                break;
        }
    }

    private void showNewTripDialog() {
        // Create the dialog
        newTripBinding = DataBindingUtil.inflate(LayoutInflater.from(this.brilevex), R.layout.dialog_new_trip,
                (ViewGroup) binding.getRoot(), false);
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.map_trip_splash_name_trip)
                .setIcon(R.drawable.btm_nav_map_trip)
                .setView(newTripBinding.getRoot())
                .setPositiveButton(R.string.map_trip_splash_name_trip_start, this)
                .setNegativeButton(R.string.map_trip_splash_name_trip_cancel, this)
                .setOnCancelListener(this)
                .create();

        // If no text is entered, disable the positive action
        dialog.show();
        // getButton works only after show(). The button starts disabled, and the setText call
        // below enables it again through the watcher.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        newTripBinding.tripName.addTextChangedListener(new TextWatcher() {

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() != 0);
            }

            @Override
            public final void afterTextChanged(Editable s) { }

        });

        // Generate default name for the trip
        String dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
        // Capitalizes the first letter of the weekday name, so "monday" becomes "Monday".
        dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
        // Evening is the default for every hour that no branch below changes.
        int period = R.string.map_trip_default_name_evening;
        int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Spanish uses three periods: night before 6 and from 20, morning from 6 to 11, and
        // evening from 12 to 19. For example, hour 14 gives evening.
        if (Locale.getDefault().getLanguage().equals(new Locale("es", "", "").getLanguage())) {
            // Spanish
            if (time < 6) {
                period = R.string.map_trip_default_name_night;
            } else if (time < 12) {
                period = R.string.map_trip_default_name_morning;
            } else if (time < 20) {
                // default to evening
            } else {
                period = R.string.map_trip_default_name_night;
            }
        } else {
            // Fallback for other languages
            if (time < 6) {
                period = R.string.map_trip_default_name_night;
            } else if (time < 12) {
                period = R.string.map_trip_default_name_morning;
            } else if (time < 15) {
                period = R.string.map_trip_default_name_afternoon;
            } else if (time >= 18) {
                period = R.string.map_trip_default_name_night;
            }
        }

        // The formatted name combines the weekday and the period, and setting it fires
        // onTextChanged, which enables Start.
        newTripBinding.tripName.setText(getString(R.string.map_trip_default_name, dayOfWeek, getString(period)));
        newTripBinding.tripName.requestFocus();

        // Show the keyboard
        InputMethodManager imm = (InputMethodManager)this.brilevex.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open so the name can be edited at once; hideKeyboard and onCancel
        // close it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                // newTripBinding is still set here because it is cleared only at the end of this
                // method.
                String name = newTripBinding.tripName.getText().toString().trim();
                hideKeyboard();

                // Send start event and change view
                String notificationTitle = getString(R.string.map_trip_notification_title);

                // The activity's class name is passed to the SDK together with the notification
                // title and icon.
                this.brilevex.getSdk().startMapTrip(name, R.drawable.btm_nav_map_trip, notificationTitle, this.getActivity().getClass().getName());
                keepScreenOn();

                binding.tripContent.tripName.setText(name);
                // A base of now makes the chronometer start at zero. onMapTripComplete later
                // measures the duration from this base.
                long base = SystemClock.elapsedRealtime();
                binding.tripContent.chronometer.setBase(base);
                binding.tripContent.chronometer.start();

                // Reset delta items
                if (map != null)
                    map.clear();
                // Clears counters from the last trip until the first status fills them.
                binding.tripContent.cellularSamples.setText("0");
                binding.tripContent.lteSamples.setText("0");
                binding.tripContent.wifiSamples.setText("0");

                // Show timer and switch to the display mode
                binding.tripLayout.setVisibility(View.VISIBLE);
                binding.viewFlipper.setDisplayedChild(2);
                dialog.dismiss();
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                // cancel() runs onCancel, which hides the keyboard; the positive path hides it
                // itself.
                dialog.cancel();
                break;
        }

        // Release the dialog binding
        newTripBinding = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Hide the keyboard
        hideKeyboard();
    }

    /**
     * HIDE_IMPLICIT_ONLY toggles the soft input state, so it pairs with the SHOW_FORCED toggle in
     * showNewTripDialog.
     */
    private void hideKeyboard() {
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager)this.brilevex.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private void keepScreenOn() {
        // SDK callbacks can arrive while no activity is attached, so both window flag helpers skip
        // in that case.
        if (this.getActivity() != null) {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void allowScreenOff() {
        if (this.getActivity() != null) {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Re-establish the default screen state for the fragment.
     */
    private void resetToIdle(boolean immediate) {
        // Hide timer
        binding.tripLayout.setVisibility(View.GONE);

        // Switch back to the correct initial view state
        if (DisplayUtils.isLocationEnabled(this.brilevex)) {
            // Switch to the idle screen
            binding.viewFlipper.setDisplayedChild(1);

            // Immediately trigger another round of location permission checks and continue to
            // the naming dialog if the user has provided permission.
            if (immediate == true) {
                // Only the New Trip button passes true. A completion without results passes false
                // and just shows the idle screen.
                checkLocationPermission();
            }
        }
        else {
            // Switch back to the onboarding screen
            binding.viewFlipper.setDisplayedChild(0);
        }

        // Reset delta items
        binding.tripContent.newTripLayout.setVisibility(View.GONE);
        binding.tripContent.resultsLayout.setVisibility(View.GONE);
        binding.tripContent.stopLayout.setVisibility(View.VISIBLE);
        // Dropping the results means the next status builds a fresh MapTripResults instead of
        // adding to the old one.
        this.tripResults = null;

        // Clear the map of trip results
        if (map != null) {
            map.clear();
        }

        // reset delta items
        binding.tripContent.cellularSamples.setText("0");
        binding.tripContent.lteSamples.setText("0");
        binding.tripContent.wifiSamples.setText("0");
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        this.map = map;
        if (this.brilevex.getSdk() == null) {
            return;
        }

        // The my-location layer is enabled only after the permission check, because the Maps API
        // refuses it without location permission.
        if (ContextCompat.checkSelfPermission(brilevex, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }

        // Set default zoom
        this.map.moveCamera(CameraUpdateFactory.zoomTo(15.0F));
        this.map.setOnCameraMoveStartedListener((GoogleMap.OnCameraMoveStartedListener)this);
        this.map.setOnMyLocationButtonClickListener((GoogleMap.OnMyLocationButtonClickListener)this);
        // The path is drawn when a trip is running or was marked dirty while the map was missing.
        // Otherwise the camera centers on the last located scan, if one exists and has location
        // data.
        if (this.brilevex.getSdk().isMapTripInProgress() || mapDirty) {
            drawTripPath();
        }
        else {
            ScanResults sr = this.brilevex.getLastLocatedScanResults();
            if (sr != null) {
                if (sr.hasLocationData()) {
                    Location location = sr.getLocation();
                    LatLng latitudeLongitude = new LatLng(location.getLatitude(), location.getLongitude());
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latitudeLongitude, 15.0F));
                }
            }
        }
    }

    // SDK Listener Methods

    @Override
    public void onMapTripStart() {
        // Clears old data so the first status of the new trip builds fresh results.
        tripResults = null;
    }

    @Override
    public void onMapTripStatus(MapTripStatus status) {
        Log.i("TEST", "Got 6");
        this.brilevex.getSdk().isMapTripInProgress();
        // The first status creates the results, and later ones update the same object, which
        // AddressReceivers also hold.
        if (tripResults == null) {
            tripResults = new MapTripResults(status);
        }
        else {
            tripResults.updateFromStatus(status);
        }

        // Geo decode the map trip points in a background service
        AddressReceiver receiver = new AddressReceiver(new Handler(), tripResults, !tripResults.hasStartLocation());

        Intent intent = new Intent(this.brilevex, GeocoderService.class)
                .putExtra("com.brilevex.viewer.Geocoder.AddressType", 1)
                .putExtra("com.brilevex.viewer.Geocoder.Location", status.getLocation())
                .putExtra("com.brilevex.viewer.Geocoder.Receiver", receiver);
        this.brilevex.startService(intent);

        // Runs after the geocoder request is sent. The address arrives later through
        // AddressReceiver, so the views updated here use whatever names are already stored.
        refreshTripDisplay();
    }

    @Override
    public void onMapTripError(Throwable error) {
        // Reports and logs the error even when the screen is hidden.
        DelayedTrigger.report(error);
        AppLog.log(error);

        // When the fragment is visible, partial results go to the host and the dialog shows now.
        // When hidden, a stored flag makes onResume show the dialog later.
        if (this.isVisible()) {
            if (tripResults != null) {
                listener.onTripUpdated(tripResults);
            }
            showTripErrorDialog();
            allowScreenOff();
        }
        else {
            AppPreferences.setPendingTripError(this.brilevex, true);
        }
    }

    private void showTripErrorDialog() {
        // Create the dialog
        DialogMapTripErrorBinding mapTripErrorBinding = DataBindingUtil.inflate(LayoutInflater.from(this.brilevex), R.layout.dialog_map_trip_error,
                (ViewGroup) binding.getRoot(), false);
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setView(mapTripErrorBinding.getRoot())
                .create();

        mapTripErrorBinding.dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * If tripResults is null, the fragment goes back to idle. If visible with results, the results
     * panel expands. If hidden, only mapDirty is set so the path is redrawn later. In every case
     * the SDK's trip is cleared at the end.
     */
    @Override
    public void onMapTripComplete(MapTripStatus status) {
        if (this.isVisible()) {
            if (tripResults == null) {
                // If we don't have results for a trip just reset to idle
                resetToIdle(false);
            }
            else {
                // Allow regular screen sleep behavior
                allowScreenOff();

                // Update the paths on the map, or once it is ready
                if (map == null)
                    mapDirty = true;
                else
                    drawTripPath();

                // Splits the elapsed time into hours, minutes and seconds. For example, 3725000 ms
                // gives 1 hour, leaving 125000, then 2 minutes, leaving 5000, then 5 seconds,
                // shown as 1, "02" and "05".
                long millis = SystemClock.elapsedRealtime() - binding.tripContent.chronometer.getBase();
                int hours = (int)(millis / 3600000);
                millis -= hours * 3600000;
                int mins = (int)millis / 60000;
                millis -= mins * 60000;
                int secs = (int)millis / 1000;
                String minStr = (mins < 10 ? "0" : "") + mins;
                String secStr = (secs < 10 ? "0" : "") + secs;

                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                binding.tripContent.tripDate.setText(formatter.format(new Date()));
                binding.tripContent.tripDuration.setText(this.getString(R.string.map_trip_timestamp, hours, minStr, secStr));
                binding.tripContent.deviceModel.setText(tripResults.getDeviceModel());
                // An empty device model hides both the value and its label.
                final int display = tripResults.getDeviceModel().isEmpty() ? View.GONE : View.VISIBLE;
                binding.tripContent.deviceModel.setVisibility(display);
                binding.tripContent.deviceModelLabel.setVisibility(display);
                binding.tripContent.chronometer.stop();

                // Hook for result expansion, remove stop button to avoid a tap to stop while running
                // the expand animation.
                resultsShown = true;
                Transition transition = TransitionInflater.from(this.brilevex).inflateTransition(R.transition.map_trip_result_transition);
                // The listener here is onTransitionEnd, where this first end leads to a second
                // transition.
                transition.addListener(this);
                TransitionManager.beginDelayedTransition((ViewGroup)binding.getRoot(), transition);
                binding.tripContent.resultsLayout.setVisibility(View.VISIBLE);
                binding.tripContent.stopLayout.setVisibility(View.GONE);

                // Fill in stats
                binding.tripContent.tripDistance.setText(DisplayUtils.formatDistance(status.getDistanceMeters()));

                // These names are whatever geocoding has stored so far. A reply that arrives later
                // updates the results object but not these views.
                binding.tripContent.startLocation.setText(tripResults.getStartLocationName(this.brilevex));
                binding.tripContent.endLocation.setText(tripResults.getEndLocationName(this.brilevex));

                // Notify the listener of the trip results
                listener.onTripUpdated(tripResults);
            }
        }
        else {
            if (tripResults != null) {
                // Set the map as dirty so it is redrawn when the results are shown again.
                mapDirty = true;
            }
        }

        // Always clear the map trip when complete
        this.brilevex.getSdk().clearMapTrip();
    }

    // Helper Methods
    private void refreshTripDisplay() {
        Log.i("TEST", "Got 7");
        // Updates nothing unless a trip runs and a view exists, so a late status after completion
        // does not overwrite the results panel.
        if (!this.brilevex.getSdk().isMapTripInProgress() || binding == null) {
            return;
        }

        binding.tripContent.tripName.setText(tripResults.getMapTripName());

        String operatorName = tripResults.getOperatorName();
        new StringBuilder("Sim operator name: ").append(tripResults.getOperatorName());
        // An empty operator name leaves the samples source text as it was.
        if (!operatorName.isEmpty()) {
            String extSource = this.brilevex.getString(R.string.map_trip_samples, operatorName);
            binding.tripContent.samplesSource.setText(extSource);
        }

        binding.tripContent.cellularSamples.setText(tripResults.formatCellularSamples());
        binding.tripContent.lteSamples.setText(tripResults.formatLteSamples());
        binding.tripContent.wifiSamples.setText(tripResults.formatWifiSamples());

        // Draws now or leaves the drawing to onMapReady.
        if (map == null) {
            mapDirty = true;
        }
        else {
            drawTripPath();
        }
    }

    /**
     * Callers make sure map and tripResults are set. Consecutive nodes with the same signal share
     * one polyline, and a new polyline starts wherever the signal changes.
     */
    private void drawTripPath() {
        // mapDirty is cleared even when there are no nodes, since nothing then remains to draw.
        mapDirty = false;
        if (tripResults.getNodes().isEmpty()) return;

        // Clear the map of old overlays
        this.map.clear();

        // Place start marker
        MarkerOptions start = new MarkerOptions()
                .position(tripResults.getNodes().get(0).getLocation())
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120.0F));
        this.map.addMarker(start);
        // The end marker appears only after the trip has ended, while the start marker always
        // appears.
        if (!brilevex.getSdk().isMapTripInProgress()) {
            MarkerOptions end = new MarkerOptions()
                    .position(tripResults.getNodes().get(tripResults.getNodes().size()-1).getLocation());
            this.map.addMarker(end);
        }

        MapTripResults.Node prev = null;
        PolylineOptions currentPolyline = null;
        // For example, with nodes A(LTE), B(LTE), C(WiFi): A opens P1, B joins P1, and C ends P1
        // at C and draws it, then opens P2 at C, which is drawn after the loop. Both lines share
        // C, so the path has no gap.
        for (MapTripResults.Node node : tripResults.getNodes()) {
            if (prev == null || !prev.isSameSignal(node)) {
                // Set up a new polyline for the current signal type
                int color = NodeColors.getNodeColor(this.brilevex, node);
                currentPolyline = appendPolylinePoint(node.getLocation(), currentPolyline, color);
            }

            // Runs for every node, including the node that just opened a polyline, which becomes
            // that polyline's first point.
            currentPolyline.add(node.getLocation());
            prev = node;
        }

        // Draw the polylines on the map
        this.map.addPolyline(currentPolyline);

        // followCamera is turned off by camera moves with reason 1 and turned back on by onMyLocationButtonClick().
        if (followCamera && prev != null) {
            // Move the camera to the last node in the path of nodes as they come in
            this.map.moveCamera(CameraUpdateFactory.newLatLng(prev.getLocation()));
        }
    }

    /**
     * Takes the previous polyline, or null for the first run. It ends that polyline at the given
     * point, draws it, and returns a new empty polyline in the new color, so the caller must add
     * the point again.
     */
    private PolylineOptions appendPolylinePoint(LatLng location, PolylineOptions options, int color) {
        if (options != null) {
            // Close the previous polyline at this point so segments connect, then draw it
            options.add(location);
            this.map.addPolyline(options);
        }

        // Scale width for high density devices
        int strokeWidth = DisplayUtils.dpToPx(this.brilevex, 5.0F);

        // Generate a new polyline
        options = new PolylineOptions()
                .color(color)
                .width((float) strokeWidth)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .jointType(2);
        return options;
    }

    // TransitionListener Methods

    @Override
    public void onTransitionStart(Transition transition) { }

    @Override
    public void onTransitionEnd(Transition transition) {
        // Two transitions share this listener. The first end reveals the New Trip button and
        // starts the second transition, and the second end frames the route on the map.
        if (resultsShown) {
            resultsShown = false;
            // Completed animated expansion of the data area.  Show the New Trip button.
            Transition transnew = TransitionInflater.from(this.brilevex).inflateTransition(R.transition.map_trip_new_transition);
            transnew.addListener(this);
            TransitionManager.beginDelayedTransition((ViewGroup)binding.getRoot(), transnew);
            binding.tripContent.newTripLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Center on the end of the route, zooming enough so we can see the start
            if (map != null) {
                // A single node gives bounds with no extent, so the camera just centers on it.
                // With more nodes the camera animates to fit every node, with 16 dp of padding.
                if (tripResults.getNodes().size() == 1) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(tripResults.getNodes().get(0).getLocation()));
                }
                else {
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    for (MapTripResults.Node node : tripResults.getNodes()) {
                        bounds.include(node.getLocation());
                    }

                    int padding = DisplayUtils.dpToPx(this.brilevex, 16.0F);
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
                }
            }
        }
    }

    @Override
    public void onTransitionCancel(Transition transition) { }

    @Override
    public void onTransitionPause(Transition transition) { }

    @Override
    public void onTransitionResume(Transition transition) { }

    @Override
    public final void onCameraMoveStarted(int reason) {
        // Only reason 1 stops the following; other reasons leave the flag as it is.
        if (reason == 1) {
            followCamera = false;
        }
    }

    @Override
    public final boolean onMyLocationButtonClick() {
        this.followCamera = true;
        // Returning false keeps the map's own behavior of moving to the user's location, while
        // following starts again for later nodes.
        return false;
    }


    /**
     * Receives GeocoderService replies on the handler given to it, which the callers create on the
     * thread that builds the receiver. It writes the address into the results object it was given,
     * which may be the fragment's live tripResults.
     */
    private class AddressReceiver extends ResultReceiver {

        /**
         * Holds the fragment that built the receiver, so replies reach that fragment's application
         * and listener.
         */
        private MapTripFragment owner;
        private final MapTripResults results;
        private final boolean isStart;
        /**
         * True only for receivers built in onActivityCreated for a finished trip; the
         * three-argument constructor used for live status sets it to false.
         */
        private final boolean isLive;

        AddressReceiver(Handler handler, MapTripResults results, boolean isStart) {
            this(handler, results, isStart, false);
        }

        AddressReceiver(Handler handler, MapTripResults results, boolean isStart, boolean isLive) {
            super(handler);
            this.owner = MapTripFragment.this;
            this.results = results;
            this.isStart = isStart;
            this.isLive = isLive;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Falls back to the unknown-location string when the reply has no bundle or no result
            // string.
            String address = this.owner.brilevex.getString(R.string.geocoder_unknown_location);
            if (resultData != null) {
                String str = resultData.getString("com.brilevex.viewer.Geocoder.Result");
                if (str != null) {
                    address = str;
                }
            }

            // A start receiver always writes. An end receiver writes only when isLive is set or a
            // trip is still in progress, so a reply arriving after the trip ends does not replace
            // the end.
            if (this.isStart) {
                this.results.setStartLocation(address);
            }
            else if (this.isLive || this.owner.brilevex.getSdk().isMapTripInProgress()) {
                this.results.setEndLocation(address);
            }

            // Notify the listener once both start and end names are known
            if (this.isLive && this.results.hasStartLocation() && this.results.hasEndLocation()) {
                if (this.owner.listener != null) {
                    this.owner.listener.onTripUpdated(this.results);
                }
            }
        }
    }
}
