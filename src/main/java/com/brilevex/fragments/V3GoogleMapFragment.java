/*
 * Wraps a Google map, sets it up once, and turns raw camera changes into three listener callbacks
 * that the hosting screen registers through the setters. Each camera change is first sorted by
 * zoom. Outside 6..18 the zoom is either pulled back to 18 or reported as a zoom change, with a
 * toast shown once per excursion. Inside that range any fractional zoom is snapped first, which
 * itself causes another camera change, and only a change of whole level or a large pan reports the
 * camera as settled. Setup runs from both onViewCreated and onResume and is guarded by map being
 * null, and the ApiRequest made in onCreate is read during camera changes and closed in onDestroy.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.brilevex.ViewerApplication;
import com.brilevex.util.ui.UiUtils;

import telsavan.app.R;
import telsavan.common.TestType;
import telsavan.heatmap.HeatmapManager;
import telsavan.model.ApiRequest;

/**
 * Map fragment that keeps the zoom read from map.getCameraPosition().zoom within 6..18 and snaps
 * fractional zoom to whole levels. It notifies listeners only when the camera has settled at a
 * whole level or has moved far enough.
 */
public class V3GoogleMapFragment extends SupportMapFragment {

    public static final String TAG = V3GoogleMapFragment.class.getSimpleName();
    /**
     * Marker whose info window is currently open, or null; it lets a second click on the same
     * marker close that window.
     */
    private com.google.android.gms.maps.model.Marker selectedMarker = null;
    /**
     * True while no out-of-range toast has been shown for the current excursion outside 6..18. It
     * is cleared when the toast appears and set again once zoom is back in range, so the toast
     * appears once per excursion.
     */
    private boolean zoomErrorPending = true;
    public com.google.android.gms.maps.GoogleMap map;
    private V3GoogleMapFragment.CameraSettledListener cameraSettledListener;
    /**
     * Whole zoom level at which the settled listener was last called; it starts at 0, so the first
     * whole in-range level counts as a change.
     */
    private float lastZoom;
    /**
     * Centre recorded at the last pan-triggered settle; the pan test measures distance from it.
     */
    private LatLng lastCenter;
    private ApiRequest testManager;
    private V3GoogleMapFragment.MapMovedListener mapMovedListener;
    /**
     * One label view, inflated once and reused for every marker's info window.
     */
    private RelativeLayout labelView;
    private ViewerApplication app;
    private ZoomListener zoomListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (ViewerApplication) getActivity().getApplication();
        // Created here and closed in onDestroy; the camera handler reads its carrier to decide
        // whether a zoom above 18 is clamped.
        this.testManager = new ApiRequest(app);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // Inflated without a parent because the map shows it as an info window rather than as part
        // of this fragment's layout.
        labelView = (RelativeLayout) inflater.inflate(R.layout.v3_custom_nutiteq_label_view, null);
        initMapIfNeeded();
    }

    private void initMap() {

        HeatmapManager.refreshRequired = true;
        map.clear();
        map.setMapType(1);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Seeds the pan baseline so isCameraMovedSignificantly has a centre to compare against
        // from the first camera change.
        lastCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();

        map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                // Every branch returns true, which consumes the click so the map skips its default
                // marker handling; the info window is shown or hidden here instead. Clicking the
                // marker that is already selected only hides its window and clears the selection.
                if (selectedMarker != null) {
                    selectedMarker.hideInfoWindow();
                    if (selectedMarker.equals(marker)) {
                        selectedMarker = null;
                        return true;
                    }
                }
                marker.showInfoWindow();
                selectedMarker = marker;
                return true;
            }
        });

        map.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Camera changes can arrive after the fragment has left its activity, and the
                // toast below needs one, so nothing is done then.
                if (getActivity() == null) {
                    return;
                }

                float zoom = map.getCameraPosition().zoom;

                if (zoom > 18 || zoom < 6) {

                    // Above 18 with a download or upload test coverage, the camera is forced back
                    // to 18, which fires another camera change that lands in range. In every other
                    // out-of-range case the zoom is only reported: zoom 4 reaches
                    // onZoomChanged(4).
                    if (zoom > 18 && (testManager.getCarrier().coverage == TestType.HTTP_DOWNLOAD_TEST ||
                            testManager.getCarrier().coverage == TestType.HTTP_UPLOAD_TEST)) {
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(18.0F));
                    } else {
                        zoomListener.onZoomChanged(zoom);
                    }

                    if (zoomErrorPending) {
                        zoomErrorPending = false;
                        UiUtils.showSmallToast(getActivity(),
                                app.getString(R.string.v3_home_zoom_level_error_title),
                                app.getString(R.string.v3_home_zoom_level_error_text),
                                false, true);
                    }

                } else {

                    // Back in range, the toast is re-armed and the zoom listener is told.
                    // zoomListener is called without a null check in both branches, so it must be
                    // set before the map reports camera changes.
                    zoomErrorPending = true;
                    zoomListener.onZoomSettled();

                    if (mapMovedListener != null) {
                        mapMovedListener.onMapMoved();
                    }

                    // Fractional zoom is snapped in the direction of travel. From lastZoom 12,
                    // zoom 12.4 goes up to 13 and zoom 11.6 goes down to 11, and the resulting
                    // move fires a new camera change that reaches the whole-level branches.
                    if (zoom != (int) map.getCameraPosition().zoom) {
                        if (map.getCameraPosition().zoom > lastZoom) {
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo((int) Math.ceil(map.getCameraPosition().zoom)));
                        } else {
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo((int) Math.floor(map.getCameraPosition().zoom)));
                        }
                    } else if ((Math.abs(lastZoom - zoom) > 0) && (cameraSettledListener != null)) {
                        // A whole level different from lastZoom settles the camera. lastZoom is
                        // only updated when a settled listener is set, so without one the same
                        // difference is seen again on the next change.
                        lastZoom = map.getCameraPosition().zoom;
                        cameraSettledListener.onCameraSettled();
                    } else if (isCameraMovedSignificantly() && cameraSettledListener != null) {

                        // Same level but a large pan: settled is reported and the pan baseline
                        // moves to the current centre, so the next pan is measured from here.
                        cameraSettledListener.onCameraSettled();

                        lastCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
                    }
                }
            }
        });

        // getInfoWindow fills and returns the shared labelView; getInfoContents returns null.
        map.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                HeatmapManager.getInfoWindow(labelView, marker, app);

                labelView.setEnabled(false);
                // A non-null view here makes the map use it as the whole window, so
                // getInfoContents is not consulted.
                return labelView;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                return null;
            }
        });
    }

    /**
     * The threshold is a quarter of the visible span taken from region.farLeft and region.nearRight. With a 0.4°
     * latitude span, the centre must move more than 0.1°.
     */
    private boolean isCameraMovedSignificantly() {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        double latSpan = Math.abs(region.farLeft.latitude - region.nearRight.latitude);
        double longitudeSpan = Math.abs(region.farLeft.longitude - region.nearRight.longitude);
        LatLng curCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
        // Either axis alone is enough: a pure east-west pan over a 0.8° longitude span counts once
        // it exceeds 0.2°.
        double curLatDiff = Math.abs(curCenter.latitude - lastCenter.latitude);
        double curLogDiff = Math.abs(curCenter.longitude - lastCenter.longitude);
        //Zoom level sensitive change in candidate position
        return (curLatDiff > (latSpan * 0.25)) || (curLogDiff > (longitudeSpan * 0.25));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup is retried here because getMap() can return null before the map is ready, leaving
        // map null after onViewCreated.
        initMapIfNeeded();
    }

    // Registers empty map and marker listeners
    private void setNoOpListeners() {
        map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
            }
        });
    }

    private void initMapIfNeeded() {

        // map stays null until getMap() returns a map; once it is set, setup never runs again for
        // this fragment instance.
        if (map == null) {
            map = getMap();
            if (map != null) {
                initMap();
                setNoOpListeners();
            }
        }
    }

    /**
     * Only raises zoom: anything below 12 becomes 12, and anything at or above 12 is left alone.
     */
    public void zoomToMinimum() {
        if (map != null) {
            if (map.getCameraPosition().zoom < 12f) {
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(12.0F));
            }
        }
    }

    public void moveToLocation(Location currentLocation, boolean zoom_to_min, boolean instantScroll) {
        if (map != null) {
            // Moves only when there is a location and the caller either asks to zoom or the
            // location is already on screen; otherwise the camera stays put.
            if (currentLocation != null && (zoom_to_min || isLocationVisible(currentLocation))) {
                LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                com.google.android.gms.maps.CameraUpdate cameraUpdate;
                // Outside 6..18 the zoom is also reset to the default integer resource; inside
                // that range only the centre changes.
                if (map.getCameraPosition().zoom > 18 || map.getCameraPosition().zoom < 6) {
                    cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, app.getResources().getInteger(R.integer.mapbox_default_zoom));
                } else {
                    cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(position);
                }
                if (instantScroll) {
                    map.moveCamera(cameraUpdate);
                } else {
                    map.animateCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * Reads map without a null check, so callers must already have a map.
     */
    public boolean isLocationVisible(Location location) {
        return map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    public void setMapMovedListener(V3GoogleMapFragment.MapMovedListener mapMovedListener) {
        this.mapMovedListener = mapMovedListener;
    }

    public void setCameraSettledListener(V3GoogleMapFragment.CameraSettledListener cameraSettledListener) {
        this.cameraSettledListener = cameraSettledListener;
    }

    public void setZoomListener(V3GoogleMapFragment.ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ApiRequest created in onCreate.
        testManager.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called on every in-range camera change, before any snapping.
     */
    public interface MapMovedListener {
        void onMapMoved();
    }

    /**
     * onZoomChanged receives each out-of-range zoom that is not clamped; onZoomSettled is called
     * on every in-range camera change.
     */
    public interface ZoomListener {
        void onZoomSettled();
        void onZoomChanged(float zoom);
    }

    /**
     * Called when the camera reaches a new whole zoom level or pans by more than a quarter of the
     * visible span.
     */
    public interface CameraSettledListener {
        void onCameraSettled();
    }

}
