/*
 * Drives the app's launch screen through a chain of asynchronous steps that ends by opening
 * MainActivity. It checks Google Play services, may first show onboarding or sunset screens, asks
 * once for permissions, then resolves a country code from a recent or fresh location to decide
 * whether the privacy notice flow applies. Crash reporting is set up and the SDK initialised
 * before the main screen is posted on a Handler. Each step hands off through activity results,
 * permission results, location callbacks, a geocoding ResultReceiver or delayed runnables, so the
 * order of these callbacks is the control path. onDestroy cancels pending runnables and location
 * updates.
 */
package com.brilevex.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.brilevex.sdk.BrilevexSDK;
import com.brilevex.sdk.exceptions.BrilevexException;
import com.brilevex.viewer.databinding.ActivitySplashBinding;
import com.brilevex.viewer.database.DataTransferService;
import com.brilevex.viewer.onboarding.GdprActivity;
import com.brilevex.viewer.onboarding.OnboardingActivity;
import com.brilevex.viewer.onboarding.SunsetActivity;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DelayedTrigger;
import com.brilevex.viewer.util.DisplayUtils;
import com.brilevex.viewer.util.GeocoderService;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity implements BrilevexSDK.BrilevexInitListener {

    private static final String TAG = "SplashActivity";

    /**
     * Request codes only need to differ from each other so that onActivityResult and
     * onRequestPermissionsResult can tell which screen or request is answering.
     */
    private static final int REQUEST_ONBOARDING = 7352;
    private static final int REQUEST_SUNSET = 5293;
    private static final int REQUEST_PERMISSIONS = 6548;
    private static final int REQUEST_GDPR = 4529;

    /**
     * Wall-clock time when SDK initialisation began; onSDKReady measures elapsed time from it to
     * choose the launch delay.
     */
    private long initStartTime;

    /**
     * Deep-link data, notification type and target path are captured once in onCreate and
     * forwarded unchanged by MainLauncher; the strings default to empty, never null.
     */
    private Uri launchUri;
    private String notificationType;
    private String targetPath;
    private Brilevex app;
    private BrilevexSDK sdk;
    private FusedLocationProviderClient locationClient;
    private LocationUpdateCallback locationCallback;
    private AlertDialog playServicesDialog;
    private Handler handler;
    private LocationTimeout locationTimeout;
    /**
     * Set by LocationUpdateCallback so that LocationTimeout falls back only when no fix arrived in
     * time.
     */
    private boolean locationReceived;
    /**
     * Each pending runnable is kept in a field so that onDestroy can remove it from the handler.
     */
    private OnboardingLauncher onboardingLauncher;
    private SunsetLauncher sunsetLauncher;
    private MainLauncher mainLauncher;
    private ActivitySplashBinding binding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash);

        launchUri = null;
        notificationType = "";
        targetPath = "";

        if (getIntent() != null) {
            launchUri = getIntent().getData();

            if (getIntent().getExtras() != null) {
                notificationType = getIntent().getExtras().getString("notificationType", "");
                targetPath = getIntent().getExtras().getString("com.brilevex.viewer.SplashActivity.Path", "");
            }
        }

        app = (Brilevex) getApplication();
        // The data transfer service is started on every launch, before any of the checks below.
        startService(new Intent(this, DataTransferService.class));

        handler = new Handler();
        locationReceived = false;

        Log.i(TAG, "Starting brilevex...");

        Log.i(TAG, "Checking play services...");
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            Log.i(TAG, "Play services available.");

            // Q and above shows onboarding once; older releases show the sunset screen instead.
            // Both are posted 2000 ms later so the splash stays visible, and both resume at
            // checkPermissionsAndContinue through onActivityResult.
            if (android.support.v4.os.BuildCompat.isAtLeastQ()
                    && !AppPreferences.isOnboardingDone(this)) {
                onboardingLauncher = new OnboardingLauncher();
                handler.postDelayed(onboardingLauncher, 2000);
            } else if (!android.support.v4.os.BuildCompat.isAtLeastQ()
                    && !AppPreferences.isSunsetShown(this)) {
                sunsetLauncher = new SunsetLauncher();
                handler.postDelayed(sunsetLauncher, 2000);
            } else {
                checkPermissionsAndContinue();
            }
        } else {
            Log.i(TAG, "Play services unavailable.");

            // A resolvable error shows Google's own dialog, adapted so that it can only end by
            // opening the store or by closing this activity.
            if (googleApi.isUserResolvableError(result)) {
                Log.i(TAG, "Play services can be updated.");

                if (playServicesDialog == null
                        || !playServicesDialog.isShowing()) {
                    try {
                        // getErrorDialog returns a plain Dialog; the cast is needed for setButton,
                        // and if it fails the ClassCastException path shows the toast and finishes
                        // instead.
                        playServicesDialog =
                                (AlertDialog) googleApi.getErrorDialog(this, result, 0);
                        playServicesDialog
                                .setCanceledOnTouchOutside(false);
                        // Back or cancel closes the splash, since the app cannot continue without
                        // Play services.
                        playServicesDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        finish();
                                    }
                                });
                        // Replaces the dialog's positive action: the market: scheme opens the
                        // store app, and when no activity handles it the web store page is opened
                        // instead. In both cases the splash finishes.
                        playServicesDialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                "Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        try {
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW, Uri
                                                    .parse("market://"
                                                            + "details?id="
                                                            + "com.google.android.gms")));
                                        } catch (ActivityNotFoundException e) {
                                            String url = "https://play.google.com/store/apps/"
                                                    + "details?id="
                                                    + "com.google.android.gms";
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW, Uri
                                                    .parse(url)));
                                        }
                                        finish();
                                    }
                                });
                        playServicesDialog.show();

                    } catch (ClassCastException cce) {
                        showServicesUpdateErrorAndFinish();
                    }
                }
            } else {
                Log.i(TAG, "Play services cannot be updated.");
                showServicesUpdateErrorAndFinish();
            }
        }


    }

    /**
     * Shows a short toast and closes the activity 2000 ms later. The finish runs on a new Handler
     * rather than the field, so onDestroy's removeCallbacks calls do not cancel it.
     */
    private void showServicesUpdateErrorAndFinish() {
        Toast.makeText(this,
                R.string.splash_update_services,
                Toast.LENGTH_SHORT).show();

        final SplashActivity activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                activity.finish();
            }
        }, 2000);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        Log.i(TAG, "onActivityResult...");

        // Sunset and onboarding continue whatever result code they return. Only the GDPR screen
        // can stop the launch: a cancelled result finishes, and any other result initialises with
        // crash reporting left to the stored preference.
        if (requestCode == REQUEST_SUNSET) {
            checkPermissionsAndContinue();

        } else if (requestCode == REQUEST_ONBOARDING) {
            Log.i(TAG, "From Onboarding.");
            checkPermissionsAndContinue();

        } else if (requestCode == REQUEST_GDPR) {
            Log.i(TAG, "from GDPR.");

            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                setupCrashReporting(false);
                initBrilevex();
            }
        }
    }

    /**
     * When a permission dialog is shown, the flow pauses here and resumes in
     * onRequestPermissionsResult. Otherwise it goes straight on: Q and above skips the location
     * and GDPR checks, older releases resolve a location first.
     */
    private void checkPermissionsAndContinue() {

        Log.i(TAG, "Checking permissions...");

        boolean requesting = requestMissingPermissions();
        if (!requesting) {
            Log.i(TAG, "No need to request permissions.");

            if (android.support.v4.os.BuildCompat.isAtLeastQ()) {
                skipGdprAndInit();
            } else {
                requestLocation();
            }
        }
    }

    /**
     * Returns true only when a permission is missing and none has been requested before. A
     * permission that is still missing after an earlier request returns false, so the user is
     * asked at most once and the flow goes on without it.
     */
    private boolean requestMissingPermissions() {

        boolean missingLocationPerm =
                !com.brilevex.viewer.util.DisplayUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        String[] permissions;
        boolean missingStatePerm = false;

        // READ_PHONE_STATE is checked and requested only from O MR1 on; on older releases only
        // fine location counts as missing.
        if (android.support.v4.os.BuildCompat.isAtLeastOMR1()) {
            missingStatePerm = !com.brilevex.viewer.util.DisplayUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        if (missingLocationPerm || missingStatePerm) {
            Log.i(TAG, "There are missing permissions");

            if (!AppPreferences.werePermissionsRequested(this)) {
                Log.i(TAG, "Requesting missing permissions.");

                ActivityCompat.requestPermissions(this,
                        permissions,
                        REQUEST_PERMISSIONS);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult()");

        // grantResults is not inspected: any non-empty answer marks permissions as requested and
        // moves on, and requestLocation checks the location permission again itself. An empty
        // permissions array does nothing here.
        if (permissions.length > 0) {
            Log.i(TAG, "There are results to the request.");

            AppPreferences.setPermissionsRequested(this);
            AppPreferences.setPermissionsAnswered(this);

            if (android.support.v4.os.BuildCompat.isAtLeastQ()) {
                skipGdprAndInit();
            } else {
                requestLocation();
            }
        }
    }

    /**
     * On Q and above no country lookup happens; privacy rules are marked as not applying and
     * tracking is allowed.
     */
    private void skipGdprAndInit() {
        Log.i(TAG, "Skipping GDPR.");

        AppPreferences.setGdprApplies(this, false);

        setupCrashReporting(true);
        initBrilevex();
    }

    /**
     * Tries the cached last location first, then a single fresh low-power fix. Every path ends in
     * checkGdprAndInit: directly with null, or with a country code through CountryCodeReceiver.
     */
    private void requestLocation() {

        Log.i(TAG, "Starting location requests...");

        if (com.brilevex.viewer.util.DisplayUtils.hasPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            Log.i(TAG, "Trying to get the last known location...");

            locationClient = LocationServices.getFusedLocationProviderClient(this);

            final SplashActivity activity = this;

            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public final void onSuccess(final Location location) {

                    final long now = System.currentTimeMillis();
                    // A cached fix is used only if it is at most one hour old: MAX_AGE is
                    // 3,600,000 ms, so a fix taken 3,000,000 ms ago passes and one taken 4,000,000
                    // ms ago does not.
                    final long MAX_AGE = TimeUnit.HOURS.toMillis(1);

                    if (location != null
                            && location.getTime() >= now - MAX_AGE) {
                        Log.i(TAG, "Got a location!");

                        Log.i(TAG, "Fetching country code...");

                        // The geocoder service reports back through this ResultReceiver, whose
                        // Handler is created on the listener's thread, so checkGdprAndInit is
                        // called on that thread.
                        CountryCodeReceiver receiver = new CountryCodeReceiver(new Handler());
                        Intent serviceIntent = new Intent(app,
                                GeocoderService.class)
                                .putExtra(
                                        "com.brilevex.viewer.Geocoder.AddressType",
                                        2)
                                .putExtra("com.brilevex.viewer.Geocoder.Location",
                                        location)
                                .putExtra("com.brilevex.viewer.Geocoder.Receiver",
                                        receiver);
                        app.startService(serviceIntent);

                    } else {
                        Log.e(TAG, "Location is invalid.");

                        boolean hasPermission = com.brilevex.viewer.util.DisplayUtils
                                .hasPermission(activity,
                                        Manifest.permission.ACCESS_FINE_LOCATION);

                        // Permission is checked again because it may have been revoked between the
                        // outer check and this listener running.
                        if (hasPermission) {
                            Log.i(TAG, "Requesting new location...");

                            // One update, expiring after 5000 ms, paired with a 5000 ms
                            // LocationTimeout so the flow still continues if no fix ever arrives.
                            LocationRequest request = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                    .setNumUpdates(1)
                                    .setExpirationDuration(5000);

                            locationCallback = new LocationUpdateCallback();
                            locationClient.requestLocationUpdates(
                                    request,
                                    locationCallback,
                                    activity.getMainLooper());

                            locationTimeout = new LocationTimeout();
                            handler.postDelayed(locationTimeout, 5000);

                        } else {
                            Log.e(TAG, "Can't fetch location due to permissions.");
                            checkGdprAndInit(null);
                        }
                    }
                }
            });

        } else {
            Log.e(TAG, "Can't fetch location due to permissions.");
            checkGdprAndInit(null);
        }
    }

    /**
     * A null country code, from a missing location, permission or geocoder result, is treated as
     * if the privacy rules apply.
     */
    private void checkGdprAndInit(String countryCode) {

        Log.i(TAG, "Checking if GDPR applies for " + countryCode + "...");

        boolean gdprApplies = countryCode == null
                || DisplayUtils.isGdprCountry(countryCode);

        if (gdprApplies) {
            AppPreferences.setGdprApplies(this, true);

            // First notice asks for tracking consent (true). After that, the notice is shown again
            // without asking once 90 days have passed since it was last shown: with
            // NOTICE_LIFESPAN at 7,776,000,000 ms, a notice shown 100 days ago fires again, and
            // one shown 30 days ago lets initialisation go ahead.
            if (!AppPreferences.wasPrivacyNoticeShown(this)) {
                Log.i(TAG, "GDPR applies, firing onboarding for the first time...");
                startGdprActivity(true);

            } else {
                long lastNoticeTime = AppPreferences.getPrivacyNoticeTime(this);
                final long NOTICE_LIFESPAN = TimeUnit.DAYS.toMillis(90) /*3 months*/;
                if (lastNoticeTime < System.currentTimeMillis() - NOTICE_LIFESPAN) {
                    Log.i(TAG, "GDPR applies and notice expired, firing onboarding...");
                    startGdprActivity(false);
                } else {
                    Log.i(TAG, "GDPR applies, but privacy notice was already presented.");
                    // false defers to the stored tracking preference in setupCrashReporting, since
                    // the privacy rules apply here.
                    setupCrashReporting(false);
                    initBrilevex();
                }
            }

        } else {

            Log.i(TAG, "GDPR does not apply.");

            AppPreferences.setGdprApplies(this, false);
            setupCrashReporting(true);
            initBrilevex();
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_GDPR.
     */
    private void startGdprActivity(boolean asking) {
        Log.i(TAG, "Firing GDPR.");

        Intent intent = new Intent(this, GdprActivity.class)
                .putExtra("com.brilevex.viewer.GdprActivity.askForTracking", asking);
        startActivityForResult(intent, REQUEST_GDPR);
    }

    /**
     * The Crashlytics kit is added when the stored preference allows tracking or the caller forces
     * it. Otherwise Fabric starts with no kits.
     */
    private void setupCrashReporting(boolean allowTracking) {
        Log.i(TAG, "Setting up tracking...");

        if (AppPreferences.isTrackingAllowed(this) || allowTracking) {
            Fabric.with(getApplicationContext(), new Crashlytics());

        } else {
            Fabric.with(getApplicationContext());
        }
    }

    private void initBrilevex() {

        Log.i(TAG, "Initializing...");

        // If the application already holds a ready SDK, main opens after a fixed 4000 ms.
        // Otherwise init(this) is asynchronous and the outcome arrives at onSDKReady or
        // onSDKError.
        if (app.isSdkReady()) {
            Log.i(TAG, "App is already initialized.");

            launchMainDelayed(4000);

        } else {
            initStartTime = System.currentTimeMillis();
            try {
                sdk = BrilevexSDK.getInstance(getApplicationContext());
                // enableSDK runs only once per install; the preference flag stops it from being
                // repeated on later launches.
                if (!AppPreferences.isSdkEnabled(this)) {
                    sdk.enableSDK();
                    AppPreferences.setSdkEnabled(this);
                }
                sdk.configureFGService(R.drawable.ic_logo,
                        getString(R.string.data_collection_notification),
                        MainActivity.class.getName());
                // Background scanning is turned off only when neither the Q nor the O MR1 check
                // passes.
                if (!android.support.v4.os.BuildCompat.isAtLeastQ() && !android.support.v4.os.BuildCompat.isAtLeastOMR1()) {
                    sdk.setBackgroundScanningEnabled(false);
                }
                sdk.init(this);

            } catch (BrilevexException e) {
                e.printStackTrace();
                onSDKError(e);
            }
        }
    }

    @Override
    public void onSDKReady(String s, int i, String s1) {
        Log.i(TAG, "SDK initialized.");

        app.setSdk(sdk);

        AppPreferences.setSdkId(this, s);

        if (app.isSdkReady()) {
            // The delay equals the time initialisation took: if init started 1500 ms ago, main is
            // posted 1500 ms from now. A negative value from a clock change is clamped to 0.
            int delay = (int) (System.currentTimeMillis() - initStartTime);
            if (delay < 0) {
                delay = 0;
            }
            launchMainDelayed(delay);
        }
    }

    @Override
    public void onSDKError(Throwable throwable) {
        binding.errorText.setText(R.string.splash_sdk_error);
        binding.errorText.setVisibility(View.VISIBLE);
        DelayedTrigger.report(throwable);
        throwable.printStackTrace();
    }

    private void launchMainDelayed(int milliseconds) {
        Log.i(TAG, "Firing Main.");

        mainLauncher = new MainLauncher();

        handler.postDelayed(mainLauncher, milliseconds);
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy.");

        // Stops any pending location request and removes every posted runnable so none of them
        // fires against a destroyed activity; fields that were never set are simply null.
        stopLocationUpdates();
        handler.removeCallbacks(onboardingLauncher);
        handler.removeCallbacks(sunsetLauncher);
        handler.removeCallbacks(locationTimeout);
        handler.removeCallbacks(mainLauncher);

        super.onDestroy();
    }

    private void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Receives the geocoder service's result. A null bundle gives a null country code, which
     * checkGdprAndInit treats as if the privacy rules apply; resultCode is ignored.
     */
    private class CountryCodeReceiver extends ResultReceiver {

        private SplashActivity activity;

        private CountryCodeReceiver(Handler handler) {
            super(handler);

            activity = SplashActivity.this;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            String countryCode = null;

            if (resultData != null) {
                Log.i(TAG, "Got a country code!");

                countryCode = resultData.getString("com.brilevex.viewer.Geocoder.Result");
            }

            activity.checkGdprAndInit(countryCode);
        }
    }


    private final class LocationUpdateCallback extends LocationCallback {

        SplashActivity activity;

        private LocationUpdateCallback() {
            super();
            activity = SplashActivity.this;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            Log.i(TAG, "Location update.");

            // locationReceived is set before updates stop so that a LocationTimeout that still
            // runs will not start a second checkGdprAndInit.
            activity.handler.removeCallbacksAndMessages(locationTimeout);

            locationReceived = true;
            stopLocationUpdates();

            // Clearing locationCallback afterwards makes a later stopLocationUpdates skip the
            // removal.
            if (locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
                locationCallback = null;
            }

            Location location = locationResult.getLastLocation();

            // A result with no fix falls back to a null country code instead of waiting for the
            // timeout.
            if (location == null) {
                Log.i(TAG, "Couldn't get a location.");
                checkGdprAndInit(null);
            } else {
                Log.i(TAG, "Got a location.");

                Log.i(TAG, "Fetching country code...");

                CountryCodeReceiver receiver = new CountryCodeReceiver(new Handler());
                Intent serviceIntent = new Intent(app,
                        GeocoderService.class)
                        .putExtra(
                                "com.brilevex.viewer.Geocoder.AddressType",
                                2)
                        .putExtra("com.brilevex.viewer.Geocoder.Location",
                                location)
                        .putExtra("com.brilevex.viewer.Geocoder.Receiver",
                                receiver);
                app.startService(serviceIntent);
            }
        }
    }

    /**
     * Opens MainActivity with the captured deep link and extras, passing the target path under
     * MainActivity's own extra key, then finishes the splash. It does nothing once the activity is
     * destroyed.
     */
    final class MainLauncher implements Runnable {

        SplashActivity activity;

        private MainLauncher() {
            activity = SplashActivity.this;
        }

        @Override
        public void run() {
            Log.i(TAG, "Launching main. Target path: " + activity.targetPath);

            if (!activity.isDestroyed()) {
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .setData(activity.launchUri)
                        .putExtra("notificationType", activity.notificationType)
                        .putExtra("com.brilevex.viewer.BaseActivity.TargetPath", activity.targetPath));
                activity.finish();
            }
        }
    }

    /**
     * Fires 5000 ms after a fresh location request. It always stops updates, but falls back to a
     * null country code only when no update has arrived.
     */
    final class LocationTimeout implements Runnable {

        SplashActivity activity;

        private LocationTimeout() {
            activity = SplashActivity.this;
        }

        @Override
        public void run() {
            stopLocationUpdates();
            if (!locationReceived) {
                checkGdprAndInit(null);
            }
        }
    }

    /**
     * Marks onboarding done before showing it, so it is not shown again on a later launch even if
     * the user leaves it early.
     */
    final class OnboardingLauncher implements Runnable {

        SplashActivity activity;

        private OnboardingLauncher() {
            activity = SplashActivity.this;
        }

        @Override
        public void run() {
            AppPreferences.setOnboardingDone(activity);
            activity.startActivityForResult(new Intent(activity, OnboardingActivity.class),
                    REQUEST_ONBOARDING);
        }
    }

    /**
     * Starts the sunset screen; its result leads back to checkPermissionsAndContinue.
     */
    final class SunsetLauncher implements Runnable {

        SplashActivity activity;

        private SunsetLauncher() {
            activity = SplashActivity.this;
        }

        @Override
        public void run() {
            activity.startActivityForResult(new Intent(activity, SunsetActivity.class),
                    REQUEST_SUNSET);
        }
    }


}
