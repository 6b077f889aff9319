/*
 * Drives a speed test screen: it builds a download, upload and ping scenario from the SDK, or
 * reattaches to one already running, feeds each test's progress into the dial view, and flips to a
 * results page when the scenario finishes. The network shown comes from scan results requested
 * from the application. These are kept in a parcelable State together with the current
 * SpeedTestResults, so both survive recreation and are redrawn once the dial has been laid out. A
 * connectivity broadcast receiver stops a running test and refreshes scan data, and a geocoder
 * service fills in the location name later through a result receiver. The hosting context must
 * implement SpeedTestListener, which receives finished results and share requests that need the
 * storage permission.
 */
package com.brilevex.viewer.speedtest;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.brilevex.sdk.DownloadTestSummary;
import com.brilevex.sdk.PerformanceTestScenario;
import com.brilevex.sdk.PerformanceTestSummary;
import com.brilevex.sdk.PingTestSummary;
import com.brilevex.sdk.ScanResults;
import com.brilevex.sdk.BrilevexSDK;
import com.brilevex.sdk.UploadTestSummary;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.SpeedTestBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.GeocoderService;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SpeedTestFragment extends Fragment implements View.OnClickListener, BrilevexSDK.PerformanceTestListener, BrilevexSDK.PerformanceTestScenarioListener, Brilevex.ScanCallback, SpeedTestDial.DialListener {

    /**
     * Application object cast in onCreate; it supplies the SDK and answers scan result requests.
     */
    private Brilevex app;
    private SpeedTestBinding binding;

    /**
     * Shared with the SDK; stays null if the SDK was not available in onCreate, and then the
     * action button does nothing.
     */
    private PerformanceTestScenario scenario;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Network name, type and device detail from the latest scan, plus the results of the current
     * or last test; replaced by the saved copy in onActivityCreated.
     */
    private State state = new State();

    /**
     * True once the dial has finished a layout pass; reset in onViewCreated so a new view waits
     * for layout before its state is drawn.
     */
    private boolean viewReady;

    /**
     * On API 23 and up the framework calls both onAttach overloads, so the Activity overload below
     * skips attaching there to avoid doing it twice.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);

        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachListener(activity);
    }

    /**
     * Rethrows with a message that names the context, so a host that lacks the interface fails at
     * attach time rather than later on a callback.
     */
    private void attachListener(Context context) {
        try {
            listener = (SpeedTestListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SpeedTestFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Brilevex)getActivity().getApplication();

        connectivityReceiver = new ConnectivityReceiver();
        // Registered on the application context, and onDestroy unregisters it through the same
        // context.
        getActivity().getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        if (scenario == null && app.getSdk() != null) {
            // If the fragment is recreated while a scenario is running, the existing scenario gets
            // this fragment as its listener, so progress keeps arriving here and no second
            // scenario is created.
            if (app.getSdk().isPerformanceTestScenarioRunning()) {
                scenario = app.getSdk().getCurrentPerformanceTestScenario().setScenarioListener(this).setTestListener(this);
            }
            else {
                // A new scenario gets download, upload and ping tests added in that order, with a
                // 1000 ms gap set between tests; it is not started until the action button is
                // pressed.
                scenario = app.getSdk().createPerformanceTestScenario().setTestListener(this).setScenarioListener(this).addDownloadPerformanceTest()
                    .addUploadPerformanceTest().addPingPerformanceTest().setTimeBetweenTests(1000);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The binding is held for the whole view lifetime; every callback below draws through it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_speed_test, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedState) {
        binding.dial.setListener(this);

        binding.flipper.setInAnimation(getActivity(), R.anim.flipper_in);
        binding.flipper.setOutAnimation(getActivity(), R.anim.flipper_out);

        binding.actionButton.setOnClickListener(this);
        binding.restartButton.setOnClickListener(this);
        binding.shareButton.setOnClickListener(this);

        viewReady = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            State state = savedInstanceState.getParcelable("com.brilevex.viewer.SpeedTestFragment.State");

            if (state != null)
                this.state = state;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keep the screen on if we are doing a test
        if (scenario != null && scenario.isRunning())
            keepScreenOn();

        // Redrawing the state needs a measured dial. The layout listener removes itself on the
        // first pass, so resumeRunningTest runs only once per view.
        if (viewReady) {
            resumeRunningTest();
        }
        else {
            binding.dial.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    binding.dial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewReady = true;
                    resumeRunningTest();
                }
            });
        }
    }

    /**
     * Redraws the saved state first, then puts the dial into the mode of the test the scenario is
     * running now, checking download, upload and ping in that order.
     */
    private void resumeRunningTest() {
        // Restore state if it was saved
        restoreState();

        if (scenario == null)
            return;

        // Now restart test only if it was running last time
        if (scenario.runningDownloadTest())
            binding.dial.startDownload();
        else if (scenario.runningUploadTest())
            binding.dial.startUpload();
        else if (scenario.runningPingTest())
            binding.dial.startPing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onActivityCreated reads the state back from.
        outState.putParcelable("com.brilevex.viewer.SpeedTestFragment.State", state);
    }

    /**
     * Without results, the offline or network label is shown and a fresh scan is requested;
     * onScanResults then sets the buttons. An empty name leaves the label untouched. With results,
     * the SDK summaries are merged in, then either the live dial (page 0) or the results page
     * (page 1) is shown, depending on whether the scenario is still running.
     */
    private void restoreState() {
        if (state.results == null) {
            if (state.name == null)
                binding.dial.setTopLabel(getString(R.string.speed_test_offline));
            else if (!state.name.isEmpty())
                binding.dial.setTopLabel(DialDrawing.describe(app, state.name, state.networkType));

            // Get the latest scan results
            app.requestScanResults(this, true);

            if (state.name == null)
                binding.actionButton.setEnabled(false);
        }
        else {
            if (scenario != null)
                state.results.updateFromSummaries(scenario.getSummaries());
            binding.dial.setTopLabel(state.results.describeNetwork(app));
            binding.dial.setDownloadScale(state.results.getNetworkType().getDownloadThresholds());
            binding.dial.setUploadScale(state.results.getNetworkType().getUploadThresholds());

            if (scenario != null && scenario.isRunning()) {
                setDisplayedPage(0);
                binding.actionButton.setText(R.string.speed_test_stop);

                // Replays every summary, so the dial shows finished and in-progress tests alike;
                // each start call is followed by updateSummary, which draws that test's numbers.
                for (PerformanceTestSummary summary : scenario.getSummaries()) {
                    if (summary instanceof DownloadTestSummary) {
                        binding.dial.startDownload();
                    }
                    else if (summary instanceof UploadTestSummary) {
                        binding.dial.startUpload();
                    }
                    else if (summary instanceof PingTestSummary) {
                        binding.dial.startPing();
                    }

                    updateSummary(summary);
                }
            }
            else {
                setDisplayedPage(1);
                binding.dial.setResultTexts(state.results.getLocationLabel(app), state.results.getFormattedDate());
                binding.dial.showResults(state.results);
            }
        }
    }

    @Override
    public void onPause() {
        // Reset the screen on behavior
        allowScreenOff();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity().getApplicationContext().unregisterReceiver(connectivityReceiver);

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Action toggles start and stop, restart clears a finished test, and share goes through
        // the storage permission check.
        switch (view.getId()) {
        case R.id.speedtest_action:
            if (scenario == null)
                break;
            if (!scenario.isRunning())
                startTest();
            else
                stopTest();
            break;

        case R.id.speedtest_restart:
            // Restart acts only while the dial reports busy. It drops the results, and restart and
            // share stay disabled until the dial calls onResultsReady again.
            if (binding.dial.isBusy()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                binding.dial.reset();
                state.results = null;
                binding.restartButton.setEnabled(false);
                binding.shareButton.setEnabled(false);

                setDisplayedPage(0);
                binding.actionButton.setText(R.string.speed_test_start);
            }
            break;

        case R.id.speedtest_share:
            if (com.brilevex.viewer.util.DisplayUtils.hasPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                shareResults();
            else {
                // Once the permission has been requested, only ask again when a rationale may be shown
                if (AppPreferences.shouldShowStorageRationale(app)) {
                    // After the first request, the permission is asked again only when the system
                    // says a rationale may be shown; otherwise only a toast is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        listener.onShareRequested();
                    else {
                        Toast.makeText(app, R.string.speed_test_permission_toast, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // First share attempt: the host requests the permission, and the preference
                    // records the request so later clicks take the branch above.
                    listener.onShareRequested();

                    // Mark on preferences that permission has been requested at least once
                    AppPreferences.markStoragePermissionRequested(app);
                }
            }
            break;
        }
    }

    private void keepScreenOn() {
        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only when run() reports a start: fresh results stamped with the current time take the
     * network fields from state. The located scan request then lets onScanResults store
     * coordinates and start geocoding, because state.results is no longer null.
     */
    private void startTest() {
        if (scenario.run()) {
            keepScreenOn();

            state.results = new SpeedTestResults();
            state.results.setNetworkName(state.name);
            state.results.setNetworkType(state.networkType);
            state.results.setDeviceName(state.detail);

            binding.actionButton.setText(R.string.speed_test_stop);
            app.requestLocatedScanResults(this, true);
        }
    }

    /**
     * Only when stop() succeeds; partial results are discarded so a later restoreState shows the
     * pre-test view.
     */
    private void stopTest() {
        if (scenario.stop()) {
            allowScreenOff();

            state.results = null;

            binding.dial.reset();
            binding.actionButton.setText(R.string.speed_test_start);
            binding.dial.updateContentDescription(false);
        }
    }

    /**
     * Switches the dial into the mode of the test about to begin; the progress callbacks that
     * follow draw into that mode.
     */
    @Override
    public void onPerformanceTestWillStart(PerformanceTestSummary summary) {
        if (summary instanceof DownloadTestSummary)
            binding.dial.startDownload();
        else if (summary instanceof UploadTestSummary)
            binding.dial.startUpload();
        else if (summary instanceof PingTestSummary)
            binding.dial.startPing();
    }

    @Override
    public void onPerformanceTestProgressUpdate(PerformanceTestSummary summary) {
        updateSummary(summary);
    }

    @Override
    public void onPerformanceTestFinished(PerformanceTestSummary summary) {
        // Announces which test ended for accessibility, then draws its final numbers.
        SpeedTestDial dial = binding.dial;

        // Send an accessibility alert the type of test that finished
        if (summary instanceof DownloadTestSummary)
            dial.announceForAccessibility(dial.getResources().getString(R.string.download_test_finished));
        else if (summary instanceof UploadTestSummary)
            dial.announceForAccessibility(dial.getResources().getString(R.string.upload_test_finished));
        else if (summary instanceof PingTestSummary)
            dial.announceForAccessibility(dial.getResources().getString(R.string.ping_test_finished));

        updateSummary(summary);
    }

    @Override
    public void onScenarioWillStart() {
        // Sends an accessibility alert and updates the content description
        binding.dial.announceForAccessibility(getResources().getString(R.string.speed_test_beginning));
        binding.dial.updateContentDescription(true);
    }

    /**
     * state.results was created in startTest. Final summaries are merged and handed to the
     * listener, and the action button stays disabled until the dial is reset.
     */
    @Override
    public void onScenarioFinished(List<PerformanceTestSummary> summaries) {
        binding.dial.setResultTexts(state.results.getLocationLabel(app), state.results.getFormattedDate());
        binding.actionButton.setEnabled(false);

        state.results.updateFromSummaries(summaries);
        listener.onResultsReady(state.results);

        // Keep dial for a moment and start results animation after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.dial.startResultsAnimation();
                setDisplayedPage(1);

                // Allow the screen to turn off on the next inactivity
                if (getActivity() != null && getActivity().getWindow() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }, 1000);

        binding.dial.updateContentDescription(false);

        // Send an accessibility alert that the test has finished + results
        binding.dial.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
    }

    /**
     * Dial callback after a reset. With a known network it re-enables the action button and starts
     * a new test at once; offline, it only disables the button.
     */
    @Override
    public final void onReset() {
        if (state.name == null) {
            binding.dial.setTopLabel(getString(R.string.speed_test_offline));
            binding.actionButton.setEnabled(false);
        }
        else {
            binding.dial.setTopLabel(DialDrawing.describe(app, state.name, state.networkType));
            binding.actionButton.setEnabled(true);

            startTest();
        }

        binding.dial.updateContentDescription(false);
    }

    /**
     * Restart and share become usable only after the dial reports its results are shown.
     */
    @Override
    public final void onResultsReady() {
        // Enable buttons
        binding.restartButton.setEnabled(true);
        binding.shareButton.setEnabled(true);
    }

    @Override
    public final void onScanResults(ScanResults results) {
        // Type defaults to OTHER and keeps it unless the network is Wi-Fi with an SSID or mobile.
        state.networkType = NetworkType.OTHER;

        // Check that we have a usable network
        if (results.networkTypeName == null || "WIFI_P2P".equals(results.networkTypeName))
            state.name = null;
        else {
            // Build a default name
            state.name = "Unknown Network";
            state.detail = results.deviceManufacturer + " " + results.deviceModel;

            if ("WIFI".equals(results.networkTypeName) && results.wifiSsid != null) {
                // Strips the quotes around the SSID, so "\"Home\"" becomes Home.
                state.name = results.wifiSsid.replace("\"", "");
                state.networkType = NetworkType.WIFI;
            }
            else if ("MOBILE".equals(results.networkTypeName)) {
                // SIM operator name is preferred; the network operator name is used only when the
                // first is null.
                if (results.simOperatorName != null)
                    state.name = results.simOperatorName;
                else if (results.networkOperatorName != null)
                    state.name = results.networkOperatorName;

                if (results.dataNetworkTypeName.equals("LTE"))
                    state.networkType = NetworkType.LTE;
                else
                    state.networkType = NetworkType.CELL;
            }
        }

        // Only during a test that has results and only when the scan has a location: coordinates
        // are stored, and GeocoderService is started with address type 0 and an AddressReceiver
        // that handles its answer.
        if (state.results != null && results.hasLocationData()) {
            state.results.setLatitude(results.latitude);
            state.results.setLongitude(results.longitude);

            Intent intent = new Intent(getActivity(), GeocoderService.class)
                .putExtra("com.brilevex.viewer.Geocoder.AddressType", 0)
                .putExtra("com.brilevex.viewer.Geocoder.Location", state.results.getLocation())
                .putExtra("com.brilevex.viewer.Geocoder.Receiver", new AddressReceiver(new Handler()));
            getActivity().startService(intent);
        }

        // Buttons and labels change only when no test results are shown, so a rescan during a test
        // or on the results page leaves them alone; binding is null before the view exists.
        if (state.results == null && binding != null) {
            if (state.name == null) {
                binding.actionButton.setEnabled(false);
                binding.restartButton.setEnabled(false);

                // Before Lollipop, disabled and enabled looks are set by swapping background
                // drawables.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    binding.actionButton.setBackgroundResource(R.drawable.round_button_disabled_legacy);
                    binding.restartButton.setBackgroundResource(R.drawable.round_button_disabled_legacy);
                }

                binding.dial.setTopLabel(getString(R.string.speed_test_offline));
            }
            else {
                binding.dial.setTopLabel(DialDrawing.describe(app, state.name, state.networkType));
                // Dial scales come from the thresholds of the detected network type.
                binding.dial.setDownloadScale(state.networkType.getDownloadThresholds());
                binding.dial.setUploadScale(state.networkType.getUploadThresholds());
                binding.actionButton.setEnabled(true);
                binding.restartButton.setEnabled(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    binding.actionButton.setBackgroundResource(R.drawable.button_positive);
                    binding.restartButton.setBackgroundResource(R.drawable.button_positive);
                }
            }

            binding.dial.updateContentDescription(false);
        }
    }

    @Override
    public final void onScanFailed() {
        // Ignore
    }

    /**
     * Page 0 is the live dial and page 1 is the results; the flipper is only touched when the page
     * changes, so its animation is not replayed.
     */
    private void setDisplayedPage(int value) {
        if (binding.flipper.getDisplayedChild() != value)
            binding.flipper.setDisplayedChild(value);
    }

    /**
     * An error stop reason takes precedence over the summary type; otherwise that test's average,
     * byte count (not for ping) and progress go to the dial.
     */
    private void updateSummary(PerformanceTestSummary summary) {
        if (summary.getStopReason() == PerformanceTestSummary.StopReason.TEST_ERROR)
            binding.dial.reportFailure();
        else if (summary instanceof DownloadTestSummary) {
            DownloadTestSummary downloadSummary = (DownloadTestSummary)summary;

            binding.dial.setDownloadProgress(downloadSummary.getAverageDownloadSpeedMbps(), downloadSummary.getDownloadedByteCount(),
                    downloadSummary.getTestProgress());
        }
        else if (summary instanceof UploadTestSummary) {
            UploadTestSummary uploadSummary = (UploadTestSummary)summary;

            binding.dial.setUploadProgress(uploadSummary.getAverageUploadSpeedMbps(), uploadSummary.getUploadedByteCount(),
                    uploadSummary.getTestProgress());
        }
        else if (summary instanceof PingTestSummary) {
            PingTestSummary pingSummary = (PingTestSummary)summary;

            binding.dial.setPingProgress(pingSummary.getAveragePingTimeMs(), pingSummary.getTestProgress());
        }
    }

    /**
     * Draws the dial into a square bitmap sized by its measured width, scales it to 640x640, saves
     * it to the media store and shares it with localized text. Needs state.results, which exists
     * once the share button is enabled.
     */
    public final void shareResults() {
        int viewSize = binding.dial.getMeasuredWidth();
        Bitmap image = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(image);
        binding.dial.draw(imageCanvas);
        // Scale the image down to 640x640px
        Bitmap finalImage = Bitmap.createScaledBitmap(image, 640, 640, true);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        // The title carries the current time in milliseconds, so each saved image gets its own
        // name; a null path means the insert failed.
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), finalImage, "SpeedTest-" + System.currentTimeMillis(), null);

        // The image could not be saved, early exit
        if (path == null) {
            Toast.makeText(app, R.string.speed_test_share_error, Toast.LENGTH_LONG).show();
            return;
        }

        String subject;
        String extraText;

        //LTE/Wifi
        String wifiOrLTE = "";
        // Other network types leave this label empty.
        if (state.results.getNetworkType() == NetworkType.WIFI) {
            wifiOrLTE = "Wi-Fi";
        } else if (state.results.getNetworkType() == NetworkType.LTE) {
            wifiOrLTE = "LTE";
        }

        // With a null context no fallback string is used, so the stored name comes back as is,
        // possibly null or empty, and then the no-location strings are chosen.
        String cityName = state.results.getLocationNameOrUnknown(null);
        //Check if we know the city name
        if (cityName != null && !cityName.isEmpty()) {

            subject = getString(R.string.speed_test_share_subject, cityName);

            extraText = getString(R.string.speed_test_share_content, cityName, state.results.getNetworkName(), wifiOrLTE, getDownloadSpeedText(), getUploadSpeedText());
        }
        else {
            subject = getString(R.string.speed_test_share_subject_no_location);

            extraText = getString(R.string.speed_test_share_content_no_location, state.results.getNetworkName(), wifiOrLTE, getDownloadSpeedText(), getUploadSpeedText());
        }

        //Removing " ()" left behind when the value inside the parentheses is empty
        if(extraText.contains(" ()")){
            String[] splitedExtraText = extraText.split(" \\(\\)");

            extraText = "";

            for(String d : splitedExtraText){
                extraText += d;
            }

        }

        // Create the Share Intent
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // A wildcard type lets the chooser offer any app that accepts the text and image stream.
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));

        startActivity(Intent.createChooser(emailIntent, "Share with..."));
    }

    /**
     * Formats the first download summary's average with the default locale and at most two
     * fraction digits, e.g. 12.3456 becomes "12.35" in English and "12,35" in German; returns an
     * empty string if there is no download summary.
     */
    private String getDownloadSpeedText() {

        for (PerformanceTestSummary ss : scenario.getSummaries()) {

            if (ss instanceof DownloadTestSummary) {
                DecimalFormat formatter = ((DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault()));
                formatter.setMaximumFractionDigits(2);
                return formatter.format(((DownloadTestSummary) ss).getAverageDownloadSpeedMbps());
            }
        }
        return "";
    }

    /**
     * Same as the download text, for the first upload summary.
     */
    private String getUploadSpeedText() {

        for (PerformanceTestSummary ss : scenario.getSummaries()) {

            if (ss instanceof UploadTestSummary) {
                DecimalFormat formatter = ((DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault()));
                formatter.setMaximumFractionDigits(2);
                return formatter.format(((UploadTestSummary) ss).getAverageUploadSpeedMbps());
            }
        }
        return "";
    }

    /**
     * On any connectivity change, a running test is stopped and, if the SDK is ready, scan results
     * are requested again; onScanResults then updates the name and buttons.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {

        private SpeedTestFragment fragment = SpeedTestFragment.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (fragment.scenario != null && fragment.scenario.isRunning())
                stopTest();

            // Get the latest scan results
            if (fragment.app != null && fragment.app.isSdkReady())
                fragment.app.requestScanResults(fragment, true);
        }
    }

    /**
     * Receives the geocoder's answer; result code 1 means a name is present. The answer is ignored
     * if the test was stopped in the meantime and its results dropped.
     */
    private class AddressReceiver extends ResultReceiver {

        private SpeedTestFragment fragment = SpeedTestFragment.this;

        AddressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Update the address in the speed test results
            if (resultCode == 1 && state.results != null) {
                state.results.setLocationName(resultData.getString("com.brilevex.viewer.Geocoder.Result"));

                if (binding != null)
                    binding.dial.setResultTexts(state.results.getLocationLabel(fragment.app), state.results.getFormattedDate());
            }
        }
    }

    /**
     * Implemented by the hosting context: onResultsReady fires when a scenario finishes, and
     * onShareRequested fires when the storage permission must be requested.
     */
    public interface SpeedTestListener {
        void onResultsReady(SpeedTestResults results);

        void onShareRequested();
    }

    private SpeedTestListener listener;
}
