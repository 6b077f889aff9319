/*
 * Collects a problem report (address, location type, issue checkboxes, description and phone) and
 * hands it to the SDK as a Report together with the star rating and, when one fits, a scan. Scans
 * reach onScanResults either from the fragment arguments or from requests made on the Brilevex
 * application. Each scan updates latestScan and, unless ignoreLocation is set, starts
 * GeocoderService, whose AddressReceiver fills the address field. Picking a place through onClick
 * and onActivityResult overrides the address and sets ignoreLocation, and locationNearby then
 * decides whether latestScan is attached. After sending, a dialog lets the user reset the form or
 * finish through the Listener.
 */
package com.brilevex.viewer.report;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.brilevex.sdk.ScanResults;
import com.brilevex.sdk.report.Report;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.DoneDialogBinding;
import com.brilevex.viewer.databinding.ReportProblemBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DisplayUtils;
import com.brilevex.viewer.util.GeocoderService;

import java.util.ArrayList;

public final class ReportProblemFragment extends Fragment implements View.OnClickListener, Brilevex.ScanCallback {
    /**
     * Read from the arguments; sets the cancel button's visibility, and that visibility later
     * decides what the done dialog's buttons do.
     */
    private boolean showCancel;
    /**
     * Rating passed unchanged into every Report built by this fragment.
     */
    private int stars;
    /**
     * Scan supplied by the caller; it takes priority when sending and is cleared on every form
     * reset, so later reports fall back to latestScan.
     */
    ScanResults scanResults;
    /**
     * Most recent scan delivered by the SDK callback; used for the place-picker distance check and
     * for the connection state shown after sending.
     */
    private ScanResults latestScan;
    Listener listener;
    /**
     * ignoreLocation becomes true once the address comes from the picker or the geocoder, which
     * stops later scans overwriting it; locationNearby allows latestScan to be attached when no
     * argument scan exists.
     */
    boolean ignoreLocation, locationNearby;
    Brilevex brilevex;
    ReportProblemBinding binding;
    /**
     * Replaced with a new instance on each onResume and unregistered in onPause.
     */
    private ConnectivityReceiver connectivityReceiver;

    public interface Listener {
        void onCancelClicked ();

        void onReportSent ();
    }

    /**
     * The keys written here are the ones onCreate reads back; a null scanResults makes
     * onViewCreated request a fresh located scan instead.
     */
    public static ReportProblemFragment newInstance (boolean showCancel, int stars, ScanResults scanResults) {
        Bundle args = new Bundle();
        args.putBoolean("com.brilevex.viewer.ReportProblemFragment.Cancel", showCancel);
        args.putInt("com.brilevex.viewer.ReportProblemFragment.Stars", stars);
        args.putSerializable("com.brilevex.viewer.ReportProblemFragment.Scan", scanResults);

        ReportProblemFragment fragment = new ReportProblemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On API 23 and later the framework calls this and the deprecated overload, so the SDK check
     * in the overload keeps attachListener to one run per attach on every API level.
     */
    @Override @TargetApi(23)
    public void onAttach (Context context) {
        super.onAttach(context);

        attachListener(context);
    }

    @Override @SuppressWarnings("deprecation")
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }

    /**
     * The host activity must implement Listener and the application must be Brilevex. Otherwise
     * the cast failure is rethrown with the host's name in the message.
     */
    private void attachListener (Context context) {
        try {
            listener = (Listener) context;
            // The application cast matters because brilevex is the Context for colours, toasts,
            // receivers and services throughout the fragment.
            brilevex = (Brilevex) context.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement SpeedTestFragment.Listener");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the bundle built by newInstance; missing keys fall back to showing cancel and
        // zero stars.
        Bundle args = getArguments();

        showCancel = args.getBoolean("com.brilevex.viewer.ReportProblemFragment.Cancel", true);
        stars = args.getInt("com.brilevex.viewer.ReportProblemFragment.Stars", 0);
        scanResults = (ScanResults) args.getSerializable("com.brilevex.viewer.ReportProblemFragment.Scan");

        // Both flags start false on each creation, so the first located scan can geocode and fill
        // the address.
        ignoreLocation = false;
        locationNearby = false;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_report_problem, container,
                false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        // Address field opens the place picker
        binding.addressInput.setOnClickListener(this);

        // Fill location type spinner
        ArrayList<IssueAdapter.Issue> issues = new ArrayList<>();
        // Spinner order follows insertion; getSelectedItem is later cast back to Issue, so only
        // Issue objects belong in this list.
        issues.add(new IssueAdapter.Issue (R.drawable.ic_outdoor_white_24dp, R.string.report_problem_location_outdoor));
        issues.add(new IssueAdapter.Issue (R.drawable.ic_indoor_white_24dp, R.string.report_problem_location_indoor));
        issues.add(new IssueAdapter.Issue (R.drawable.ic_traveling_white_24dp, R.string.report_problem_location_traveling));

        binding.locationSpinner.setAdapter(new IssueAdapter(getActivity(), issues));

        // Style spinner
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[] {
                ContextCompat.getColor(brilevex, R.color.primary),
                ContextCompat.getColor(brilevex, R.color.middle_gray)
        };

        // ColorStateList picks the first state set that matches, so a pressed spinner gets primary
        // and the empty set catches every other state as middle gray.
        ColorStateList stateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(binding.locationSpinner, stateList);

        // Style edit texts
        tintEditText(binding.addressInput);
        tintEditText(binding.descriptionInput);

        // Style checkboxes
        DisplayUtils.tintCheckBox(brilevex, binding.firstIssue, R.color.middle_gray, R.color.primary);
        DisplayUtils.tintCheckBox(brilevex, binding.secondIssue,  R.color.middle_gray, R.color.primary);
        DisplayUtils.tintCheckBox(brilevex, binding.thirdIssue,  R.color.middle_gray, R.color.primary);
        DisplayUtils.tintCheckBox(brilevex, binding.fourthIssue,  R.color.middle_gray, R.color.primary);
        DisplayUtils.tintCheckBox(brilevex, binding.fifthIssue,  R.color.middle_gray, R.color.primary);
        DisplayUtils.tintCheckBox(brilevex, binding.termsCheckBox,  R.color.middle_gray, R.color.primary);

        // Phone number
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // getLine1Number needs phone permission; the SecurityException is caught so the form still
        // loads, leaving the phone field for the user to fill.
        if (manager != null) {
            try {
                String phoneNumber = manager.getLine1Number();
                binding.phoneInput.setText(phoneNumber);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // The terms checkbox appears only until terms are accepted once; sending a valid report
        // stores the acceptance.
        boolean tos = AppPreferences.isTermsAccepted(brilevex);

        binding.termsCheckBox.setVisibility(tos ? View.GONE : View.VISIBLE);

        // This visibility is mirrored onto the done dialog's new-report button and decides whether
        // the done button resets the form.
        binding.cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        binding.cancelButton.setOnClickListener(this);

        binding.sendButton.setOnClickListener(this);

        if (scanResults != null) {
            // The argument scan is handled as if the SDK had delivered it; the reference check in
            // onScanResults keeps it out of latestScan.
            onScanResults(scanResults);
        } else {
            brilevex.requestLocatedScanResults(this, true);
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        // Registered while resumed only, so network changes trigger rescans only while the form is
        // in the foreground.
        connectivityReceiver = new ConnectivityReceiver();
        brilevex.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause () {
        // Unregisters the instance created in onResume before the base class pauses.
        brilevex.unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * On each connectivity broadcast it asks for a scan, which refreshes latestScan and with it
     * the connection state used by the done dialog.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Holds the enclosing fragment so the callback reaches its fields and passes it as the
         * scan callback.
         */
        private ReportProblemFragment fragment = ReportProblemFragment.this;

        @Override
        public void onReceive (Context context, Intent intent) {
            // brilevex is null before attach, and scans are only requested once the SDK is ready.
            if (fragment.brilevex != null && fragment.brilevex.isSdkReady()) {
                fragment.brilevex.requestScanResults(fragment, true);
            }
        }
    }

    /**
     * Focused and pressed fields get the primary colour; the empty state set gives middle gray to
     * everything else.
     */
    private void tintEditText (EditText editText) {
        ColorStateList stateList;
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[] {
                ContextCompat.getColor(brilevex, R.color.primary),
                ContextCompat.getColor(brilevex, R.color.primary),
                ContextCompat.getColor(brilevex, R.color.middle_gray)
        };

        stateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(editText, stateList);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any result carrying data is read as a PlacePicker result;
        // the picker, started with code 99, is the only activity launched for a result here.
        if (data != null) {
            Place place = PlacePicker.getPlace(brilevex, data);
            binding.addressInput.setText(place.getAddress());
            binding.pickedPlaceView.setVisibility(View.VISIBLE);
            // Set before the distance check so a geocoder result or scan arriving later cannot
            // replace the picked address.
            ignoreLocation = true;

            // Without a located latestScan, locationNearby keeps whatever value earlier scans gave
            // it.
            if (latestScan != null && latestScan.hasLocationData()) {
                float[] results = new float[1];

                Location.distanceBetween(place.getLatLng().latitude, place.getLatLng().longitude,
                        latestScan.latitude, latestScan.longitude, results);
                // results[0] is the distance in metres: a place 80 m from the scan gives true and
                // the scan can be attached, while 150 m gives false.
                locationNearby = results[0] < 100; // 100 meters
            }
        }
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.report_problem_address: {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                try {
                    startActivityForResult(builder.build(getActivity()), 99);
                } catch (Exception e) {
                    // Any exception while building or starting the picker is logged and the
                    // address field stays as it was.
                    timber.log.Timber.e(e);
                }
            }
            break;
            case R.id.report_problem_cancel: {
                listener.onCancelClicked();
            }
            break;
            case R.id.report_problem_send: {
                // Checks run in order and only the first failure is toasted; with an empty address
                // and no issue ticked, only the address message appears.
                boolean valid = true;

                if (binding.addressInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(brilevex, "Please, introduce an address", Toast.LENGTH_SHORT).show();
                    valid = false;
                } else if (!binding.firstIssue.isChecked() && !binding.secondIssue.isChecked() &&
                        !binding.thirdIssue.isChecked() && !binding.fourthIssue.isChecked()
                        && !binding.fifthIssue.isChecked()) {
                    Toast.makeText(brilevex, "Please, select an issue", Toast.LENGTH_SHORT).show();
                    valid = false;
                } else if (binding.phoneInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(brilevex, "Please, introduce your phone number", Toast.LENGTH_SHORT).show();
                    valid = false;
                } else if (!AppPreferences.isTermsAccepted(brilevex) && !binding.termsCheckBox.isChecked()) {
                    Toast.makeText(brilevex, "To continue, accept the terms of service", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (valid) {
                    // Stores acceptance before the report is built, so the terms checkbox stays
                    // hidden for every later report.
                    AppPreferences.setTermsAccepted(brilevex);

                    IssueAdapter.Issue issue = (IssueAdapter.Issue) binding.locationSpinner.getSelectedItem();

                    // The label is resolved as a string from the selected Issue, so the report
                    // carries text rather than a spinner position.
                    String locationType = issue.getLabel(brilevex);
                    String address = binding.addressInput.getText().toString().trim();
                    String description = binding.descriptionInput.getText().toString().trim();
                    String phone = binding.phoneInput.getText().toString().trim();

                    Report.ReportDetails details = new Report.ReportDetails();

                    details.locationType = locationType;
                    details.address = address;
                    details.firstIssue = binding.firstIssue.isChecked();
                    details.secondIssue = binding.secondIssue.isChecked();
                    details.thirdIssue = binding.thirdIssue.isChecked();
                    details.fourthIssue = binding.fourthIssue.isChecked();
                    details.fifthIssue = binding.fifthIssue.isChecked();
                    details.description = description;
                    details.phone = phone;

                    // The argument scan wins; otherwise latestScan is used only when
                    // locationNearby, e.g. a place picked 300 m away leaves scan null and the
                    // report goes without one.
                    ScanResults scan = scanResults;

                    if (scan == null && locationNearby) {
                        scan = latestScan;
                    }

                    Report report = new Report(stars, scan, details);

                    // Device fields are copied only from an attached scan and are left unset
                    // otherwise.
                    if (scan != null) {
                        report.deviceManufacturer = scan.deviceManufacturer;
                        report.deviceModel = scan.deviceModel;
                    }

                    brilevex.getSdk().addReport(report);

                    // Treated as connected when no scan has arrived yet or the latest scan names a
                    // network type; a null networkTypeName selects the offline variant.
                    boolean connection = latestScan == null ||
                            (latestScan != null && latestScan.networkTypeName != null);

                    // The dialog layout is inflated with the root as parent for layout parameters
                    // but not attached to it.
                    DoneDialogBinding doneDialogBinding = DataBindingUtil.inflate(LayoutInflater.from(getActivity()), R.layout.dialog_done,
                            (ViewGroup) binding.getRoot(), false);

                    if (connection) {
                        doneDialogBinding.icon.setImageResource(R.drawable.ic_check_white_48dp);
                        doneDialogBinding.icon.setColorFilter(ContextCompat.getColor(brilevex, R.color.green));
                        doneDialogBinding.title.setText(R.string.report_problem_done_title);
                        doneDialogBinding.title.setTextColor(ContextCompat.getColor(brilevex, R.color.green));
                        doneDialogBinding.description.setText(R.string.report_problem_done_description);
                        doneDialogBinding.newReportButton.setVisibility(binding.cancelButton.getVisibility());
                        doneDialogBinding.doneButton.setText(R.string.report_problem_done_done);
                    } else {
                        // The offline variant shows the tower icon and hides the new-report
                        // button, so the user can only acknowledge.
                        doneDialogBinding.icon.setImageResource(R.drawable.ic_tower_white_48dp);
                        doneDialogBinding.icon.setColorFilter(ContextCompat.getColor(brilevex, R.color.middle_gray));
                        doneDialogBinding.title.setText(R.string.report_problem_done_title_no_connection);
                        doneDialogBinding.description.setText(R.string.report_problem_done_description_no_connection);
                        doneDialogBinding.newReportButton.setVisibility(View.GONE);
                        doneDialogBinding.doneButton.setText(R.string.report_problem_done_okay);
                    }

                    // Dismissing by back or outside touch runs the same reset as the new-report
                    // button, without notifying the listener.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setView(doneDialogBinding.getRoot())
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel (DialogInterface dialog) {
                                    // Clearing scanResults and both flags lets the next located
                                    // scan geocode the address again; the phone field is kept for
                                    // the next report.
                                    scanResults = null;
                                    ignoreLocation = false;
                                    locationNearby = false;
                                    binding.addressInput.setText("");
                                    binding.descriptionInput.setText("");
                                    binding.firstIssue.setChecked(false);
                                    binding.secondIssue.setChecked(false);
                                    binding.thirdIssue.setChecked(false);
                                    binding.fourthIssue.setChecked(false);
                                    binding.fifthIssue.setChecked(false);
                                    binding.termsCheckBox.setVisibility(View.GONE);

                                    // A new located scan is requested so the reset form can be
                                    // filled from the current position.
                                    brilevex.requestLocatedScanResults(ReportProblemFragment.this, true);
                                }
                            })
                            .show();

                    doneDialogBinding.newReportButton.setText(R.string.report_problem_done_new);
                    doneDialogBinding.newReportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {
                            // Same reset as cancelling, followed by closing the dialog, so the
                            // user stays on this fragment for another report.
                            scanResults = null;
                            ignoreLocation = false;
                            locationNearby = false;
                            binding.addressInput.setText("");
                            binding.descriptionInput.setText("");
                            binding.firstIssue.setChecked(false);
                            binding.secondIssue.setChecked(false);
                            binding.thirdIssue.setChecked(false);
                            binding.fourthIssue.setChecked(false);
                            binding.fifthIssue.setChecked(false);
                            binding.termsCheckBox.setVisibility(View.GONE);

                            brilevex.requestLocatedScanResults(ReportProblemFragment.this, true);

                            alertDialog.dismiss();
                        }
                    });
                    doneDialogBinding.doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {
                            // With the cancel button hidden, the form is reset and the dialog
                            // closed; with it shown, the dialog is left open and only the listener
                            // is told.
                            if (binding.cancelButton.getVisibility() == View.GONE) {
                                scanResults = null;
                                ignoreLocation = false;
                                locationNearby = false;
                                binding.addressInput.setText("");
                                binding.descriptionInput.setText("");
                                binding.firstIssue.setChecked(false);
                                binding.secondIssue.setChecked(false);
                                binding.thirdIssue.setChecked(false);
                                binding.fourthIssue.setChecked(false);
                                binding.fifthIssue.setChecked(false);
                                binding.termsCheckBox.setVisibility(View.GONE);

                                brilevex.requestLocatedScanResults(ReportProblemFragment.this, true);
                                alertDialog.dismiss();
                            }

                            // Runs in both branches, so the host hears about every completed
                            // report through this button.
                            ReportProblemFragment.this.listener.onReportSent();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onScanResults (ScanResults results) {
        // Reference comparison keeps the caller's argument scan out of latestScan while every
        // other delivery replaces it.
        if (results != scanResults) {
            latestScan = results;
        }

        new StringBuilder("Ignore: ").append(ignoreLocation).append(", location data: ").append(results.hasLocationData());

        // Geocodes only while the address is not fixed; marking locationNearby lets the send step
        // attach latestScan because it came from the user's own position.
        if (!ignoreLocation && results.hasLocationData()) {
            locationNearby = true;
            Location location = results.getLocation();

            // Handler() binds to the calling thread's looper, so onReceiveResult runs on that
            // thread and may touch the views.
            AddressReceiver receiver = new AddressReceiver (new Handler());

            Intent intent = new Intent(brilevex, GeocoderService.class);

            // GeocoderService reads these extras and answers through the receiver under the Result
            // key.
            intent
                    .putExtra("com.brilevex.viewer.Geocoder.AddressType", 1)
                    .putExtra("com.brilevex.viewer.Geocoder.Location", location)
                    .putExtra("com.brilevex.viewer.Geocoder.Receiver", receiver);

            brilevex.startService(intent);
        }
    }

    /**
     * A failed scan changes no state; the report can still be sent, falling back to an argument
     * scan or to none.
     */
    @Override
    public void onScanFailed () {
    }

    /**
     * Receives the geocoder's answer and writes it into the address field unless a picked place
     * has taken over.
     */
    private class AddressReceiver extends ResultReceiver {
        private ReportProblemFragment fragment;

        AddressReceiver (Handler handler) {
            super(handler);
            fragment = ReportProblemFragment.this;
        }

        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            // Checked again at delivery, since the picker may have set an address after the
            // request was sent; such a late result is discarded.
            if (!fragment.ignoreLocation) {
                if (resultData != null) {
                    String addressText = resultData.getString("com.brilevex.viewer.Geocoder.Result");

                    if (addressText != null) {
                        fragment.binding.addressInput.setText(addressText);
                        // Sets the outer fragment's flag, so further scans stop geocoding once one
                        // address has been filled in.
                        ignoreLocation = true;
                    }
                }
            }
        }
    }
}
