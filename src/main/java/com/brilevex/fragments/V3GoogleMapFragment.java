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
 * Map fragment that keeps the zoom read from map.b().b within 6..18 and snaps fractional zoom to
 * whole levels. It notifies listeners only when the camera has settled at a whole level or has
 * moved far enough.
 */
public class V3GoogleMapFragment extends SupportMapFragment {

    public static final String TAG = V3GoogleMapFragment.class.getSimpleName();
    private com.google.android.gms.maps.model.c selectedMarker = null;
    /**
     * True while the out-of-range toast may be shown. It is cleared after one toast and reset only
     * when zoom is back in range, so the toast shows once per excursion.
     */
    private boolean zoomErrorPending = true;
    public com.google.android.gms.maps.c map;
    private V3GoogleMapFragment.CameraSettledListener cameraSettledListener;
    private float lastZoom;
    private LatLng lastCenter;
    private ApiRequest testManager;
    private V3GoogleMapFragment.MapMovedListener mapMovedListener;
    private RelativeLayout labelView;
    private ViewerApplication app;
    private ZoomListener zoomListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (ViewerApplication) getActivity().getApplication();
        this.testManager = new ApiRequest(app);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // Inflated without a parent because it is never attached here. The info-window adapter
        // returns this one shared view for every marker.
        labelView = (RelativeLayout) inflater.inflate(R.layout.v3_custom_nutiteq_label_view, null);
        initMapIfNeeded();
    }

    private void initMap() {

        HeatmapManager.refreshRequired = true;
        map.c();
        map.a(1);
        map.d().a(true);
        map.d().b(false);
        map.a(true);
        map.d().c(true);
        map.d().d(false);

        // Seeded at init so isCameraMovedSignificantly never compares against a null lastCenter.
        lastCenter = map.e().a().e.b();

        // Only one marker is selected at a time. Tapping the selected marker clears the selection,
        // and tapping another moves it. Every path returns true.
        map.a(new com.google.android.gms.maps.c.e() {
            @Override
            public boolean a(com.google.android.gms.maps.model.c marker) {
                if (selectedMarker != null) {
                    selectedMarker.c();
                    if (selectedMarker.equals(marker)) {
                        selectedMarker = null;
                        return true;
                    }
                }
                marker.b();
                selectedMarker = marker;
                return true;
            }
        });

        map.a(new com.google.android.gms.maps.c.b() {
            @Override
            public void a(CameraPosition cameraPosition) {

                // The callback can arrive after the fragment is detached, when there is no
                // activity to show the toast in.
                if (getActivity() == null) {
                    return;
                }

                float zoom = map.b().b;

                // Zoom 6 and 18 themselves count as in range.
                if (zoom > 18 || zoom < 6) {

                    // For HTTP download and upload tests, zoom above 18 is pushed back to 18.
                    // Every other excursion goes to zoomListener, which must be set before the
                    // first camera change because it is called without a null check.
                    if (zoom > 18 && (testManager.getCarrier().coverage == TestType.HTTP_DOWNLOAD_TEST ||
                            testManager.getCarrier().coverage == TestType.HTTP_UPLOAD_TEST)) {
                        map.b(com.google.android.gms.maps.b.a(18.0F));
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

                    zoomErrorPending = true;
                    zoomListener.onZoomSettled();

                    if (mapMovedListener != null) {
                        mapMovedListener.onMapMoved();
                    }

                    // Fractional zoom is rounded in the direction of travel: 12.4 after lastZoom
                    // 12 goes to 13, and after lastZoom 13 goes to 12. Listeners are notified only
                    // once zoom is whole.
                    if (zoom != (int) map.b().b) {
                        if (map.b().b > lastZoom) {
                            map.b(com.google.android.gms.maps.b.a((int) Math.ceil(map.b().b)));
                        } else {
                            map.b(com.google.android.gms.maps.b.a((int) Math.floor(map.b().b)));
                        }
                    } else if ((Math.abs(lastZoom - zoom) > 0) && (cameraSettledListener != null)) {
                        // lastZoom changes only here, and only when a settled listener is set.
                        lastZoom = map.b().b;
                        cameraSettledListener.onCameraSettled();
                    } else if (isCameraMovedSignificantly() && cameraSettledListener != null) {

                        cameraSettledListener.onCameraSettled();

                        lastCenter = map.e().a().e.b();
                    }
                }
            }
        });

        // a fills and returns the shared labelView; b returns null.
        map.a(new com.google.android.gms.maps.c.a() {
            @Override
            public View a(com.google.android.gms.maps.model.c marker) {
                HeatmapManager.getInfoWindow(labelView, marker, app);

                labelView.setEnabled(false);
                return labelView;
            }

            @Override
            public View b(com.google.android.gms.maps.model.c marker) {
                return null;
            }
        });
    }

    /**
     * The threshold is a quarter of the visible span taken from region.c and region.b. With a 0.4°
     * latitude span, the centre must move more than 0.1°.
     */
    private boolean isCameraMovedSignificantly() {
        VisibleRegion region = map.e().a();
        double latSpan = Math.abs(region.c.a - region.b.a);
        double longitudeSpan = Math.abs(region.c.b - region.b.b);
        LatLng curCenter = map.e().a().e.b();
        double curLatDiff = Math.abs(curCenter.a - lastCenter.a);
        double curLogDiff = Math.abs(curCenter.b - lastCenter.b);
        //Zoom level sensitive change in candidate position
        return (curLatDiff > (latSpan * 0.25)) || (curLogDiff > (longitudeSpan * 0.25));
    }

    @Override
    public void onResume() {
        super.onResume();
        // initMapIfNeeded acts only while map is null. Calling it from onViewCreated and onResume
        // initialises once, and a null from b() leaves the work to the next call.
        initMapIfNeeded();
    }

    // Registers empty map and marker listeners
    private void setNoOpListeners() {
        map.a(new com.google.android.gms.maps.c.d() {
            @Override
            public void a(LatLng latLng) {
            }
        });

        map.a(new com.google.android.gms.maps.c.c_2() {
            @Override
            public void a(com.google.android.gms.maps.model.c marker) {
            }
        });
    }

    private void initMapIfNeeded() {

        if (map == null) {
            map = b();
            if (map != null) {
                initMap();
                setNoOpListeners();
            }
        }
    }

    public void zoomToMinimum() {
        if (map != null) {
            // Only raises zoom to 12; it never zooms out.
            if (map.b().b < 12f) {
                map.b(com.google.android.gms.maps.b.a(12.0F));
            }
        }
    }

    public void moveToLocation(Location currentLocation, boolean zoom_to_min, boolean instantScroll) {
        if (map != null) {
            // Moves only when a location exists and it is either forced or already on screen.
            if (currentLocation != null && (zoom_to_min || isLocationVisible(currentLocation))) {
                LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                com.google.android.gms.maps.a cameraUpdate;
                // Out-of-range zoom is also reset to the default zoom resource; otherwise the
                // current zoom is kept.
                if (map.b().b > 18 || map.b().b < 6) {
                    cameraUpdate = com.google.android.gms.maps.b.a(position, app.getResources().getInteger(R.integer.mapbox_default_zoom));
                } else {
                    cameraUpdate = com.google.android.gms.maps.b.a(position);
                }
                if (instantScroll) {
                    map.b(cameraUpdate);
                } else {
                    map.a(cameraUpdate);
                }
            }
        }
    }

    /**
     * Requires map and location to be non-null.
     */
    public boolean isLocationVisible(Location location) {
        return map.e().a().e.a(new LatLng(location.getLatitude(), location.getLongitude()));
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
        // Pairs with the ApiRequest created in onCreate.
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

    public interface MapMovedListener {
        void onMapMoved();
    }

    public interface ZoomListener {
        void onZoomSettled();
        void onZoomChanged(float zoom);
    }

    public interface CameraSettledListener {
        void onCameraSettled();
    }

}
