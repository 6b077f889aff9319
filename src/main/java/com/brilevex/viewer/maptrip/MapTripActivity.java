/*
 * Shows one recorded trip taken from the static trip field: onCreate fills the text views with its
 * name, date, duration, distance, end points and sample counts, then onMapReady draws the route
 * and fits the camera to it. The activity forwards its own lifecycle callbacks to the MapView, as
 * the map requires. If the trip has no device model, the application is asked for scan results,
 * and onScanResults fills the model in later.
 */
package com.brilevex.viewer.maptrip;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.brilevex.sdk.ScanResults;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.MapTripBinding;
import com.brilevex.viewer.util.DisplayUtils;
import com.brilevex.viewer.util.NodeColors;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MapTripActivity extends AppCompatActivity implements OnMapReadyCallback, Brilevex.ScanCallback {
    /**
     * Handed over statically before launch and cleared when the activity finishes, so each trip
     * is shown by one activity instance only (and by the instance recreated from it).
     */
    public static MapTripResults trip;
    private GoogleMap map;
    private MapTripBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here means setContentView never runs and binding stays null. The activity then
        // goes straight to onDestroy, which is why that callback checks binding for null.
        if (trip == null) {
            finish();
            return;
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_map_trip);
        final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // The duration is split into whole hours, then minutes from the remainder, then seconds.
        // For example, 3,725,000 ms gives 1 hour, a remainder of 125,000 ms giving 2 minutes, and
        // 5,000 ms left giving 5 seconds.
        int hours = (int)(trip.getDurationMillis() / (60 * 60 * 1000));
        int minutes = (int)(trip.getDurationMillis() - hours * (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (int)(trip.getDurationMillis() - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
        // Minutes and seconds are zero-padded to two digits, so the example above reads 1, 02, 05.
        // Hours are not padded.
        String minutesText = (minutes < 10 ? "0" : "") + minutes;
        String secondsText = (seconds < 10 ? "0" : "") + seconds;
        binding.tripName.setText(trip.getMapTripName());
        binding.date.setText(formatter.format(new Date(trip.getTimestamp())));
        binding.duration.setText(getString(R.string.map_trip_timestamp, hours, minutesText, secondsText));
        binding.distance.setText(DisplayUtils.formatDistance(trip.getDistanceMeters()));

        // With no stored model, the model and its label stay as the layout defines them until
        // onScanResults shows them.
        if (!trip.getDeviceModel().isEmpty()) {
            binding.deviceModel.setText(trip.getDeviceModel());
            binding.deviceModel.setVisibility(View.VISIBLE);
            binding.deviceModelLabel.setVisibility(View.VISIBLE);
        } else {
            Brilevex brilevex = (Brilevex) getApplication();
            brilevex.requestScanResults(this, false);
        }
        binding.startLocation.setText(trip.getStartLocationName(this));
        binding.endLocation.setText(trip.getEndLocationName(this));

        // Without an operator name, the samples heading keeps the text from the layout.
        if (!trip.getOperatorName().isEmpty())
            binding.samples.setText(getString(R.string.map_trip_samples, trip.getOperatorName()));

        binding.cellularSamples.setText(trip.formatCellularSamples());
        binding.lteSamples.setText(trip.formatLteSamples());
        binding.wifiSamples.setText(trip.formatWifiSamples());

        // The MapView must receive onCreate with the saved state before getMapAsync. Drawing
        // happens later, in onMapReady.
        binding.mapView.onCreate(savedInstanceState);
        binding.mapView.getMapAsync(this);
        // The view is hidden when there are no nodes, and onMapReady then adds nothing to the map.
        if (!trip.hasNodeList())
            binding.mapView.setVisibility(View.GONE);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (binding != null)
            binding.mapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        binding.mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.mapView.onResume();
    }

    @Override
    public void onPause() {
        binding.mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        binding.mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Binding is null when onCreate finished early because no trip was set.
        if (binding != null)
            binding.mapView.onDestroy();
        // Cleared so that a later launch without a newly set trip finishes instead of showing
        // stale data. A recreated instance still needs it.
        if (isFinishing())
            trip = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (binding != null)
            binding.mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (trip.hasNodeList()) {

            // The start marker uses hue 120, which is green, so it stands apart from the
            // default-colored end marker.
            MarkerOptions startMarker = new MarkerOptions().position(trip.getNodes().get(0).getLocation())
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120));
            map.addMarker(startMarker);

            MarkerOptions endMarker = new MarkerOptions().position(trip.getNodes().get(trip.getNodes().size() - 1).getLocation());
            map.addMarker(endMarker);

            // Start a new colored segment whenever the signal changes, joined to the previous one
            PolylineOptions currentRoute = null;
            MapTripResults.Node lastNode = null;
            // Each run of nodes with the same signal becomes one polyline. For nodes A and B with
            // the same signal and C with a different one: A starts route one, B is appended, then
            // C is added to route one before it is drawn and also starts route two. Neighboring
            // segments share their boundary point, so the line has no gaps.
            for (MapTripResults.Node node : trip.getNodes()) {
                if (lastNode == null || !lastNode.isSameSignal(node)) {
                    int color = NodeColors.getColor(this, node);
                    LatLng p = node.getLocation();
                    if (currentRoute != null) {
                        currentRoute.add(p);
                        map.addPolyline(currentRoute);
                    }
                    int width = DisplayUtils.dpToPx(this, 5);
                    currentRoute = new PolylineOptions().color(color).width((float)width)
                            .startCap(new RoundCap()).endCap(new RoundCap()).jointType(2);
                }
                currentRoute.add(node.getLocation());
                lastNode = node;
            }
            // The last segment is never drawn inside the loop, so it is added here.
            map.addPolyline(currentRoute);

            // The bounds cover every node, not only the start and end, so the whole route fits on
            // screen within a 16 dp padding.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (MapTripResults.Node node : trip.getNodes())
                boundsBuilder.include(node.getLocation());

            int padding = DisplayUtils.dpToPx(this, 16);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
        }
    }

    @Override
    public final void onScanResults(ScanResults results) {
        // This shows the same views as the branch in onCreate that handles a stored device model.
        binding.deviceModel.setText(results.deviceModel);
        binding.deviceModel.setVisibility(View.VISIBLE);
        binding.deviceModelLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onScanFailed() {

    }
}
