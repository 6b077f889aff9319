/*
 * Shows a map page that overlays coverage or speed-test tiles for a selected operator, with a
 * bottom sheet listing the operators for the visible region. Lifecycle callbacks are forwarded to
 * the MapView, and one State object is saved to and restored from the instance bundle. onMapReady
 * and onScanResults both lead into updateCamera, which places the camera once and sets mapSetUp.
 * Camera idle events store the position, load operators for the visible bounds through
 * OperatorLoader, and start a geocoder service whose reply sets the preferred country code. Loaded
 * operators return through onOperatorsLoaded or onOperatorLoaded, which pick a selection and layer
 * for the adapter, and onNetworkSelected draws the legend, syncs the tabs and swaps the tile
 * overlay.
 */
package com.brilevex.viewer.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.brilevex.sdk.ScanResults;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.DialogEnableLocationBinding;
import com.brilevex.viewer.databinding.FragmentMapBinding;
import com.brilevex.viewer.databinding.TabMapMenuBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.ColorItemDecoration;
import com.brilevex.viewer.util.DisplayUtils;
import com.brilevex.viewer.util.GeocoderService;
import app.logging.AppLog;

import java.util.List;

public class MapPageFragment
        extends Fragment
        implements TabLayout.OnTabSelectedListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        com.google.android.gms.maps.GoogleMap.OnCameraIdleListener,
        com.google.android.gms.maps.GoogleMap.OnCameraMoveListener,
        com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener,
        com.google.android.gms.maps.OnMapReadyCallback,
        Brilevex.ScanCallback,
        OperatorAdapter.OperatorAdapterListener,
        NetworkSelectionListener {
    /**
     * Replaced in each onCreateView. Most methods use it without a null check, so they rely on a
     * view existing; onSaveInstanceState and onDestroy are the ones that check.
     */
    private FragmentMapBinding binding;
    /**
     * Icon of the floating button. onSlide sets its progress from 0 to 1 as the sheet expands.
     */
    private SheetArrowDrawable locationDrawable;
    /**
     * Read once in onCreate from the bottom_sheet_peek dimension. onSlide scales the legend's
     * height by it.
     */
    private int peekHeight;
    private TabMapMenuBinding coverageTab, speedTestTab;

    /**
     * Set in onViewCreated. refreshContent checks it for null because it can be called before any
     * view exists.
     */
    Brilevex app;
    /**
     * Reports back to this fragment through onOperatorsLoaded and onOperatorLoaded.
     * onOperatorsLoaded may replace it with a fresh loader when loadOperator returns false.
     */
    private OperatorLoader operatorLoader;
    private OperatorAdapter adapter;
    /**
     * Latest scan, or null after a failure. updateCamera reads it only when no camera position is
     * saved.
     */
    private ScanResults scanResults;
    /**
     * Null until onMapReady, and set back to null in onDestroyView together with mapSetUp.
     */
    private com.google.android.gms.maps.GoogleMap map;

    /**
     * Handles the geocoder result for onCameraIdle(). The no-argument Handler delivers results on the thread
     * that built the receiver. Only result code 1 is read, and a null country code keeps the
     * previous preferred one.
     */
    private class CountryCodeReceiver extends ResultReceiver {
        private MapPageFragment fragment;

        CountryCodeReceiver() {
            super(new Handler());
            fragment = MapPageFragment.this;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            new StringBuilder("Results received: ").append(resultCode);
            if (resultCode == 1) {
                // This key has to match the one the geocoder service puts into its result bundle,
                // or the country code reads as null and nothing changes.
                String countryCode = resultData.getString("com.brilevex.viewer.Geocoder.Result");
                new StringBuilder("Country code: ").append(countryCode);
                if (countryCode != null) {
                    Operator.setPreferredCountryCode(countryCode);
                }
            }
        }
    }

    /**
     * Holds everything kept across recreation: camera position, layer type, operators, operator
     * ids and selection. It is parcelled under a single key in onSaveInstanceState.
     */
    private State state = new State();
    /**
     * At most one overlay is kept. onNetworkSelected removes the old one before adding, and
     * refreshContent and onDestroyView remove it and null the field.
     */
    private com.google.android.gms.maps.model.TileOverlay tileOverlay;
    /**
     * Stays -1 until the first overlay is built, then holds the selected layer's id.
     * onNetworkSelected compares against it to decide whether the overlay must be rebuilt.
     */
    private int currentLayerId = -1;

    /**
     * Set by onCameraIdle() so the next onCameraMove() loads operators for the visible bounds.
     */
    private boolean boundsPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run. It inflates the map-type menu only once map exists, which
        // is why onMapReady invalidates the menu.
        setHasOptionsMenu(true);
        peekHeight = (int) getResources().getDimension(R.dimen.bottom_sheet_peek);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A binding left from an earlier view has its MapView destroyed before the reference is
        // replaced, so the old map view still gets its onDestroy call.
        if (binding != null) {
            binding.mapView.onDestroy();
        }
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.fragment_map,
                container,
                false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The overlay belongs to the map of the view being destroyed. Clearing map and mapSetUp
        // together means the next onMapReady positions the camera again through updateCamera.
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        mapSetUp = false;
        map = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The app reference and the loader are rebuilt with every view, and the loader's listener
        // is this fragment.
        app = (Brilevex) getActivity().getApplication();
        operatorLoader = new OperatorLoader(app, this);

        // Set up the toolbar
        ((AppCompatActivity) getActivity()).setSupportActionBar(binding.toolbar);

        // All three views share this fragment's onClick, which tells them apart by view id.
        binding.mapFab.setOnClickListener(this);
        binding.mapSearch.setOnClickListener(this);
        binding.mapLegend.setOnClickListener(this);
        binding.speedTestGroup.setOnCheckedChangeListener(this);

        locationDrawable = new SheetArrowDrawable(getActivity());
        binding.mapFab.setImageDrawable(locationDrawable);

        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet);

        // Expand the sheet now and collapse it after the first layout pass.
        bottomSheetBehavior.setState(3);
        // Only onSlide does work. It ties the button icon and the legend height to the sheet's
        // position.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetCallback());

        // Initializes the Maps SDK so camera updates and model objects can be created before the
        // map is ready.
        com.google.android.gms.maps.MapsInitializer.initialize(getActivity());

        // MapView needs the host lifecycle forwarded, starting with onCreate. This fragment also
        // forwards start, resume, pause, stop, save, low memory and destroy.
        binding.mapView.onCreate(savedInstanceState);

        final MapPageFragment fragment = this;

        binding.bottomSheet.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setState(4);
                // After the sheet collapses, the button's anchor gravity moves to the end and top
                // edge of its anchor.
                final CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) fragment.binding.mapFab.getLayoutParams();
                layoutParams.anchorGravity = Gravity.END | Gravity.TOP;
                fragment.binding.mapFab.setLayoutParams(layoutParams);
            }
        });

        // Style the tabs' contents
        LayoutInflater tabInflater = LayoutInflater.from(getActivity());
        coverageTab = DataBindingUtil.inflate(tabInflater,
                R.layout.tab_map_menu,
                binding.tabs,
                false);
        speedTestTab = DataBindingUtil.inflate(tabInflater,
                R.layout.tab_map_menu,
                binding.tabs,
                false);

        // getTabAt can return null. Each custom view is attached only when the tab exists. Tab 0
        // is coverage and tab 1 is speed test, the same mapping that onTabSelected and
        // onNetworkSelected use.
        final TabLayout.Tab coverageTabItem = binding.tabs.getTabAt(0);
        if (coverageTabItem != null) {
            coverageTabItem.setCustomView(coverageTab.getRoot());
        }

        final TabLayout.Tab speedTestTabItem = binding.tabs.getTabAt(1);
        if (speedTestTabItem != null) {
            speedTestTabItem.setCustomView(speedTestTab.getRoot());
        }

        coverageTab.icon.setImageResource(R.drawable.ic_coverage_white_24dp);
        coverageTab.label.setText(R.string.map_data_type_coverage);

        speedTestTab.icon.setImageResource(R.drawable.ic_speed_test_white_24dp);
        speedTestTab.label.setText(R.string.map_data_type_speed_test);

        // Only the coverage tab gets the selected color here. Once onActivityCreated selects a
        // tab, onTabSelected repaints both tabs.
        final int TEXT_COLOR_SELECTED =
                android.support.v4.content.ContextCompat.getColor(app, R.color.darkGray);

        coverageTab.icon.setColorFilter(TEXT_COLOR_SELECTED);
        coverageTab.label.setTextColor(TEXT_COLOR_SELECTED);

        binding.tabs.addOnTabSelectedListener(this);

        // Set up the list view
        final int DIVIDER_LINE_COLOR =
                android.support.v4.content.ContextCompat.getColor(app, R.color.gray);

        // The adapter starts on coverage. onActivityCreated later gives it the restored operators,
        // and onTabSelected gives it the restored layer type.
        adapter = new OperatorAdapter(getActivity(), this);
        adapter.setLayerType(LayerType.COVERAGE);

        binding.operatorList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.operatorList.setAdapter(adapter);
        binding.operatorList.addItemDecoration(new ColorItemDecoration(getActivity(), 0, DIVIDER_LINE_COLOR));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default new State is replaced only when the bundle holds a non-null State under the
        // key that onSaveInstanceState uses.
        if (savedInstanceState != null) {
            State restoredState = savedInstanceState.getParcelable("com.brilevex.viewer.MapPage.State");
            if (restoredState != null) {
                state = restoredState;
            }
        }

        // With no saved camera, a stored location that is still the default triggers a located
        // scan, so onScanResults can place the camera. Otherwise the camera is built from the
        // stored location and zoom, falling back to 16.0, with tilt and bearing 0.
        if (state.cameraPosition == null) {
            LatLng location = AppPreferences.getLastLocation(app);
            if (DisplayUtils.isDefaultLocation(location)) {
                app.requestLocatedScanResults(this, true);
            } else {
                final float zoomLevel = AppPreferences.getLastZoom(app, 16.0f);
                state.cameraPosition = new CameraPosition(location, zoomLevel, 0f, 0f);
            }
        }

        // onMapReady then calls updateCamera, which uses the camera position prepared above when
        // one exists.
        binding.mapView.getMapAsync(this);

        // The tab follows state.layerType. Download or upload first checks the matching radio
        // button, because onTabSelected reads the upload button to choose the layer; coverage uses
        // tab 0 and the radios are left as they are.
        TabLayout.Tab selectedTab;
        if (state.layerType == LayerType.COVERAGE) {
            selectedTab = binding.tabs.getTabAt(0);
        } else {
            selectedTab = binding.tabs.getTabAt(1);
            if (state.layerType == LayerType.DOWNLOAD) {
                binding.mapSpeedTestDownload.setChecked(true);
            } else if (state.layerType == LayerType.UPLOAD) {
                binding.mapSpeedTestUpload.setChecked(true);
            }
        }

        if (selectedTab != null) {
            selectedTab.select();
        }

        // With no selection but restored operators, the first operator becomes the selection.
        if (state.selectedOperator == null && !state.operators.isEmpty()) {
            state.selectedOperator = state.operators.get(0);
            state.selectedOperator.getDisplayName();
        }

        // If only the ids survived, the operators are fetched again and arrive in
        // onOperatorsLoaded. Otherwise the adapter gets whatever the state holds, which may be an
        // empty list.
        if (state.operators.isEmpty() && !state.operatorIds.isEmpty()) {
            operatorLoader.loadOperators(state.operatorIds);
        } else {
            adapter.setOperators(state.operators, state.selectedOperator);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A save can happen with no view, so the MapView is saved only when a binding exists.
        if (binding != null) {
            binding.mapView.onSaveInstanceState(outState);
        }
        outState.putParcelable("com.brilevex.viewer.MapPage.State", state);
    }

    @Override
    public void onStart() {
        super.onStart();

        binding.mapView.onStart();

        // Scan callbacks arrive only between onStart and onStop, while the binding that
        // onScanResults uses is in place.
        app.addScanListener(this);
    }

    @Override
    public void onStop() {
        app.removeScanListener(this);
        binding.mapView.onStop();
        super.onStop();
    }

    /**
     * Becomes true once updateCamera has placed the camera. It gates the camera logic in
     * onScanResults and all of refreshContent.
     */
    private boolean mapSetUp = false;

    @Override
    public final void onScanResults(ScanResults results) {
        // Before set-up, every result is stored, and updateCamera runs if the map is ready. Both
        // branches call it, and updateCamera makes its own hasLocationData check.
        if (!mapSetUp) {
            scanResults = results;
            if (results != null && results.hasLocationData()) {
                if (map != null) {
                    updateCamera();
                }
            } else {
                if (map != null) {
                    updateCamera();
                }
            }
        }

        TransitionManager.beginDelayedTransition((ViewGroup) binding.getRoot());

        // A network counts as present when the results carry a network type name. The viewport
        // reload happens only on the change from the no-network view showing to hidden, not on
        // every scan.
        final boolean hasNetwork = results != null && results.networkTypeName != null;

        if (hasNetwork) {
            if (binding.noNetworkView.getVisibility() == View.VISIBLE) {
                if (map != null) {
                    final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    operatorLoader.loadViewport(bounds.southwest, bounds.northeast);
                }
            }
            binding.noNetworkView.setVisibility(View.GONE);
        } else {
            binding.noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onScanFailed() {
        // Dropping the results keeps updateCamera from moving to a stale scan location. mapSetUp
        // is left as it was.
        scanResults = null;
    }

    @Override
    public final void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        this.map = map;

        // Caps zoom at 18, above the default of 16 used elsewhere.
        map.setMaxZoomPreference(18.0f);

        // Makes onCreateOptionsMenu run again, and it inflates the map-type menu now that map is
        // non-null.
        getActivity().invalidateOptionsMenu();

        // The default of 1 is normal. The stored value uses the same numbers that
        // onOptionsItemSelected writes.
        map.setMapType(AppPreferences.getMapType(app, 1));
        map.getUiSettings().setMapToolbarEnabled(false);
        // The my-location layer is enabled only when fine location is already granted. No
        // permission is requested here.
        if (com.brilevex.viewer.util.DisplayUtils.hasPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
        }

        map.setOnCameraMoveListener((com.google.android.gms.maps.GoogleMap.OnCameraMoveListener) this);
        map.setOnCameraIdleListener((com.google.android.gms.maps.GoogleMap.OnCameraIdleListener) this);
        map.setOnMyLocationButtonClickListener((com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener) this);

        updateCamera();
    }

    public final void refreshContent() {
        new StringBuilder("refreshContent(), app: ").append(app).append(", isMapSetUp: ").append(mapSetUp);

        // Only reset once the map has been set up.
        if (app == null || !mapSetUp) {
            return;
        }
        // Resets the camera to the stored location and zoom and drops the selection. updateCamera
        // then calls moveCamera but skips onNetworkSelected, so nothing is drawn until operators
        // load again.
        LatLng location = AppPreferences.getLastLocation(app);
        final float zoomLevel = AppPreferences.getLastZoom(app, 16.0f);

        // Remove the old layer.
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }

        adapter.clear();
        state.selectedOperator = null;
        state.cameraPosition = new CameraPosition(location, zoomLevel, 0f, 0f);

        // The loading view shows while the legend, speed-test legend and error view are hidden,
        // until onNetworkSelected or a failed load changes them.
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.legendContainer.setVisibility(View.GONE);
        binding.speedTestLegend.setVisibility(View.GONE);
        binding.errorView.setVisibility(View.GONE);

        updateCamera();
    }

    /**
     * Needs map set whenever it moves the camera. Callers keep this: onScanResults and
     * refreshContent check first, and onDestroyView clears map and mapSetUp together. Order of
     * preference: saved camera, then the scan location at zoom 16, then the stored last location
     * and zoom, then onCameraMove() with nothing moved. With no saved camera and no scan results, mapSetUp
     * stays false so the next scan result tries again.
     */
    private void updateCamera() {
        if (state.cameraPosition == null) {
            if (scanResults != null) {
                if (scanResults.hasLocationData()) {
                    // Cleared before a programmatic move so onCameraMove() only records the camera
                    // until onCameraIdle() sets it again.
                    boundsPending = false;
                    final LatLng coordinates = new LatLng(scanResults.latitude,
                            scanResults.longitude);
                    // A scan location always zooms to 16, whatever zoom was stored.
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coordinates, 16.0f));
                } else {
                    final LatLng location = AppPreferences.getLastLocation(app);
                    final float zoomLevel = AppPreferences.getLastZoom(app, 16.0f);

                    if (!DisplayUtils.isDefaultLocation(location)) {
                        boundsPending = false;
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
                    } else {
                        // With no place to move to, this only records the map's current camera
                        // into state, and loads the viewport if an earlier idle left boundsPending
                        // set.
                        onCameraMove();
                    }
                }
                // Set even though the animation may still be running, so later scan results no
                // longer move the camera.
                mapSetUp = true;
            }
        } else {
            // The saved camera is applied at once, with no animation. A saved selection is
            // reapplied to redraw its legend and overlay.
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(state.cameraPosition));
            if (state.selectedOperator != null) {
                onNetworkSelected(state.selectedOperator);
            }
            mapSetUp = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (map != null) {
            inflater.inflate(R.menu.map_types, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mapType;
        // These numbers match the GoogleMap map type constants: normal 1, satellite 2, terrain 3,
        // hybrid 4. Choosing hybrid stores 4, which onMapReady reads back next time.
        switch (item.getItemId()) {
            case R.id.normal:
                mapType = 1;
                break;
            case R.id.satellite:
                mapType = 2;
                break;
            case R.id.hybrid:
                mapType = 4;
                break;
            case R.id.terrain:
                mapType = 3;
                break;
            default:
                // An unknown item returns false, so other handlers can process it.
                return false;
        }
        map.setMapType(mapType);
        AppPreferences.setMapType(app, mapType);
        return true;
    }

    final class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        private MapPageFragment fragment;

        BottomSheetCallback() {
            fragment = MapPageFragment.this;
        }

        @Override
        public final void onStateChanged(View bottomSheet, int newState) {
        }

        @Override
        public final void onSlide(View bottomSheet, float slideOffset) {
            // Offsets within 0.001 of an end snap to that end. For example, 0.9995 becomes 1, so
            // the drawable and legend reach their final states.
            if (slideOffset > 0.999f) {
                slideOffset = 1;
            } else if (slideOffset < 0.001f) {
                slideOffset = 0;
            }

            fragment.locationDrawable.setProgress(slideOffset);

            final ViewGroup.LayoutParams layoutParams = fragment.binding.mapLegend.getLayoutParams();
            // The legend shrinks as the sheet opens. With peekHeight 200, an offset of 0.25 gives
            // 150, and 1 gives 0.
            layoutParams.height = (int) (fragment.peekHeight * (1 - slideOffset));
            fragment.binding.mapLegend.setLayoutParams(layoutParams);
        }
    }

    // Stores the camera position and, once requested, loads operators for the visible region.
    @Override
    public final void onCameraMove() {
        if (map != null) {
            // Once onCameraIdle sets the flag, it stays set until updateCamera clears it. Every
            // move event in between loads the visible viewport again.
            if (boundsPending) {
                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                operatorLoader.loadViewport(bounds.southwest, bounds.northeast);
            }
            state.cameraPosition = map.getCameraPosition();
        }
    }

    // Persists the camera position and looks up the country code of its target.
    @Override
    public final void onCameraIdle() {
        // Nothing is stored or looked up until some camera position has been recorded.
        if (state.cameraPosition != null) {
            AppPreferences.setLastLocation(app, state.cameraPosition.target);
            AppPreferences.setLastZoom(app, state.cameraPosition.zoom);

            // Set before calling onCameraMove() so this call also loads operators for the current bounds.
            boundsPending = true;
            // This one call loads operators for the current bounds and also refreshes
            // state.cameraPosition from the map.
            onCameraMove();

            // The provider string only labels the Location that is passed to the geocoder.
            final Location location = new Location("MapPageFragment");
            location.setLatitude(state.cameraPosition.target.latitude);
            location.setLongitude(state.cameraPosition.target.longitude);

            // The receiver travels inside the intent. Its onReceiveResult takes the reply and sets
            // the preferred country code.
            final Intent mapIntent
                    = new Intent(app, GeocoderService.class)
                    .putExtra("com.brilevex.viewer.Geocoder.AddressType", 2)
                    .putExtra("com.brilevex.viewer.Geocoder.Location", location)
                    .putExtra("com.brilevex.viewer.Geocoder.Receiver", new CountryCodeReceiver());
            app.startService(mapIntent);
        }
    }

    // Asks the user to turn on location services when they are off.
    @Override
    public final boolean onMyLocationButtonClick() {
        // Returning false when location is on lets the map run its default my-location handling.
        // Returning true after showing the dialog consumes the click.
        if (!DisplayUtils.isLocationEnabled(app)) {
            // The layout is inflated against the fragment root for its layout parameters but not
            // attached, because the dialog takes it as its view.
            final DialogEnableLocationBinding binding
                    = DataBindingUtil.inflate(LayoutInflater.from(app),
                    R.layout.dialog_enable_location,
                    (ViewGroup) this.binding.getRoot(),
                    false);

            binding.message.setText(R.string.map_enable_location_body);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.enable_location_title)
                    .setView(binding.getRoot())
                    .create();

            // Dismiss only closes the dialog. Settings opens the system location settings and then
            // closes it.
            binding.dismissButton.setOnClickListener(new MapPageFragment$2(this, dialog));

            binding.settingsButton.setOnClickListener(new MapPageFragment$3(this, dialog));

            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onOperatorsLoaded(List<Operator> operators) {
        if (operators != null && !operators.isEmpty()) {
            new StringBuilder("Operator list loaded, ").append(operators.size()).append(" found.");

            state.operators = operators;

            Operator selectedOperator = state.selectedOperator;
            Operator newSelectedOperator = null;

            // A selection made before the reload is matched by equals() in the new list. Its layer
            // type and network class move to the new instance, or its best layer when it has no
            // such layer. The adapter gets no selected operator on this path.
            if (selectedOperator != null) {
                // indexOf relies on Operator.equals to find the previous selection in the new
                // list.
                final int existingOperatorIndex = operators.indexOf(state.selectedOperator);
                if (existingOperatorIndex != -1) {
                    newSelectedOperator = operators.get(existingOperatorIndex);

                    final Operator.Layer activeLayer = state.selectedOperator.getSelectedLayer();
                    if (activeLayer != null) {
                        final Operator.Layer referenceLayer
                                = newSelectedOperator.getLayer(activeLayer.getType(),
                                activeLayer.getNetworkClass());
                        // If the new instance has no layer with the same type and network class,
                        // its best layer is selected.
                        if (referenceLayer == null) {
                            newSelectedOperator.getBestLayer().select();
                        } else {
                            referenceLayer.select();
                        }
                    }
                    state.selectedOperator = newSelectedOperator;
                }
                adapter.setOperators(operators, null);
                return;
            }

            // With no prior selection, the stored operator id is tried, where -1 means none is
            // stored.
            final int selectedOperatorId
                    = AppPreferences.getSelectedOperatorId(app);

            if (selectedOperatorId != -1) {
                // A linear search by id, and the first match wins.
                for (Operator operator : operators) {
                    if (operator.getId() == selectedOperatorId) {
                        newSelectedOperator = operator;
                        break;
                    }
                }

                if (newSelectedOperator != null) {
                    state.selectedOperator = newSelectedOperator;

                    final NetworkClass networkClass = AppPreferences.getSelectedNetworkClass(app);
                    final Operator.Layer activeLayer
                            = newSelectedOperator.getLayer(AppPreferences.getSelectedLayerType(app), networkClass);

                    if (activeLayer == null) {
                        newSelectedOperator.getBestLayer().select();
                    } else {
                        activeLayer.select();
                    }
                    adapter.setOperators(operators, newSelectedOperator);
                } else {
                    // If the stored operator is not in the list, it is fetched on its own and the
                    // result arrives in onOperatorLoaded. When loadOperator returns false, a fresh
                    // loader is built and asked again.
                    boolean internal = operatorLoader.loadOperator(selectedOperatorId);
                    if (!internal) {
                        operatorLoader = new OperatorLoader(app, this);
                        operatorLoader.loadOperator(selectedOperatorId);
                    }
                }
            } else {
                // With no stored preference, the first operator and its best layer become the
                // selection.
                state.selectedOperator = state.operators.get(0);
                state.selectedOperator.getBestLayer().select();
                state.selectedOperator.getDisplayName();

                adapter.setOperators(operators, state.selectedOperator);
            }
        } else {
            // A null or empty list hides the loading view. The error view appears only when
            // nothing is selected, so an earlier selection stays on screen.
            AppLog.warn("Operator download failed.");
            binding.loadingView.setVisibility(View.GONE);
            if (state.selectedOperator == null) {
                binding.errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onOperatorLoaded(Operator operator) {
        if (operator != null) {
            new StringBuilder("Loaded operator: ").append(operator.getDisplayName());
            // The stored layer type and network class pick the layer. The best layer is the
            // fallback, and both paths hand the same list and selection to the adapter.
            state.selectedOperator = operator;

            final NetworkClass networkClass = AppPreferences.getSelectedNetworkClass(app);
            final Operator.Layer activeLayer
                    = operator.getLayer(AppPreferences.getSelectedLayerType(app), networkClass);

            if (activeLayer != null) {
                activeLayer.select();
                adapter.setOperators(state.operators, state.selectedOperator);
            } else {
                operator.getBestLayer().select();
                adapter.setOperators(state.operators, state.selectedOperator);
            }
        } else {
            // A null operator falls back to the first loaded operator, so state.operators must
            // hold at least one entry here.
            state.selectedOperator = state.operators.get(0);
            state.selectedOperator.getBestLayer().select();
            adapter.setOperators(state.operators, state.selectedOperator);
        }
    }

    @Override
    public void onClick(View view) {
        // Request code 1 ties this launch to the case in onActivityResult. The two color extras
        // style the autocomplete screen. If Play services is unavailable or needs repair, the
        // activity finishes.
        if (view.getId() == R.id.map_search) {
            try {
                final Intent searchIntent
                        = new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder(1)
                        .build(getActivity());
                searchIntent.putExtra("primary_color",
                        android.support.v4.content.ContextCompat.getColor(app, R.color.lightGray));
                searchIntent.putExtra("text_color_primary",
                        android.support.v4.content.ContextCompat.getColor(app, R.color.darkGray));
                startActivityForResult(searchIntent, 1);
            } catch (GooglePlayServicesRepairableException e) {
                getActivity().finish();
            } catch (GooglePlayServicesNotAvailableException e) {
                getActivity().finish();
            }
        } else if (view.getId() == R.id.map_fab) {
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet);
            // Any state other than expanded, such as collapsed, dragging or settling, becomes
            // expanded. Expanded becomes collapsed.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else if (view.getId() == R.id.map_legend) {
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet);
            // Tapping the legend only opens the sheet, and only from the collapsed state.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                // The place name becomes the activity title and the search text. With a selection,
                // onNetworkSelected reapplies the legend and overlay. Without one, map.clear
                // removes earlier markers and overlays before the new marker is added.
                if (resultCode == Activity.RESULT_OK) {
                    final com.google.android.gms.location.places.Place place
                            = com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(getActivity(), data);

                    final LatLng coordinates = place.getLatLng();
                    final LatLngBounds bounds = place.getViewport();
                    final String name = place.getName().toString();

                    getActivity().setTitle(name);
                    binding.mapSearch.setText(name);

                    if (state.selectedOperator != null) {
                        onNetworkSelected(state.selectedOperator);
                    } else {
                        map.clear();
                    }

                    map.addMarker(new MarkerOptions()
                            .position(coordinates)
                            .title(name));
                    // A viewport is fitted with 0 padding. Otherwise the camera centres on the
                    // point and keeps its current zoom.
                    if (bounds != null) {
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    } else {
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(coordinates));
                    }
                } else if (resultCode == 2) {
                    com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(getActivity(), data);
                }
            }
        }
    }

    /**
     * When tab.getPosition() is 0 the layer is coverage. When it is 1 the layer follows the radio buttons,
     * and download is used unless upload is checked. Any other value leaves the layer type
     * unchanged.
     */
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        final int TEXT_COLOR_SELECTED =
                android.support.v4.content.ContextCompat.getColor(app, R.color.darkGray);
        final int TEXT_COLOR_NORMAL =
                android.support.v4.content.ContextCompat.getColor(app, R.color.middle_gray);
        if (tab.getPosition() == 0) {
            state.layerType = LayerType.COVERAGE;

            binding.speedTestGroup.setVisibility(View.GONE);

            speedTestTab.icon.setColorFilter(TEXT_COLOR_NORMAL);
            speedTestTab.label.setTextColor(TEXT_COLOR_NORMAL);
            coverageTab.icon.setColorFilter(TEXT_COLOR_SELECTED);
            coverageTab.label.setTextColor(TEXT_COLOR_SELECTED);
        } else if (tab.getPosition() == 1) {
            // The layer follows the radio state, which is why onActivityCreated and
            // onNetworkSelected check a button before a tab gets selected.
            if (binding.mapSpeedTestUpload.isChecked()) {
                state.layerType = LayerType.UPLOAD;
            } else {
                state.layerType = LayerType.DOWNLOAD;
            }

            binding.speedTestGroup.setVisibility(View.VISIBLE);

            speedTestTab.icon.setColorFilter(TEXT_COLOR_SELECTED);
            speedTestTab.label.setTextColor(TEXT_COLOR_SELECTED);
            coverageTab.icon.setColorFilter(TEXT_COLOR_NORMAL);
            coverageTab.label.setTextColor(TEXT_COLOR_NORMAL);
        }
        // The adapter is updated even for an unmatched position, and then receives the unchanged
        // layer type.
        adapter.setLayerType(state.layerType);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Other ids leave state.layerType as it is, but the adapter is still told the current
        // type.
        switch (id) {
            case R.id.map_speed_test_download:
                state.layerType = LayerType.DOWNLOAD;
                break;
            case R.id.map_speed_test_upload:
                state.layerType = LayerType.UPLOAD;
                break;
        }
        adapter.setLayerType(state.layerType);
    }

    @Override
    public final void onNetworkSelected(Operator operator) {
        // A selected layer is required. Without one, the method logs and returns before changing
        // any view or state.
        final Operator.Layer layer = operator.getSelectedLayer();

        if (layer == null) {
            AppLog.error("onNetworkSelected provided a carrier with no selected layer.");
            return;
        }

        AppPreferences.setSelectedOperator(app, operator);

        binding.loadingView.setVisibility(View.GONE);
        binding.errorView.setVisibility(View.GONE);
        binding.legendContainer.setVisibility(View.VISIBLE);

        // If the network class is not 3G, 4G or wifi, the type name stays empty and the resource
        // stays 0 for the legend.
        String networkTypeName = "";
        int coverageResourceId = 0;

        // The 3G legend rows appear only for 3G coverage. The speed-test branch hides them again.
        if (layer.getNetworkClass().is3G()) {
            binding.legend3gRow.setVisibility(View.VISIBLE);
            binding.legend3gLabel.setVisibility(View.VISIBLE);
            networkTypeName = app.getString(R.string.map_legend_title_3G);
            coverageResourceId = R.drawable.ic_coverage_3g_24dp;
        } else {
            binding.legend3gRow.setVisibility(View.GONE);
            binding.legend3gLabel.setVisibility(View.GONE);
            if (layer.getNetworkClass().is4G()) {
                networkTypeName = app.getString(R.string.map_legend_title_4G);
                coverageResourceId = R.drawable.ic_coverage_lte_24dp;
            } else if (layer.getNetworkClass().isWifi()) {
                networkTypeName = app.getString(R.string.map_legend_title_wifi);
                coverageResourceId = R.drawable.ic_coverage_wifi_24dp;
            }
        }

        TabLayout.Tab selectedTab;

        if (layer.getType() == LayerType.COVERAGE) {
            selectedTab = binding.tabs.getTabAt(0);
            binding.speedTestLegend.setVisibility(View.GONE);
            binding.legendIcon.setImageResource(R.drawable.ic_coverage_white_24dp);

            final String legendTitle = app.getString(R.string.map_legend_title_coverage,
                    networkTypeName,
                    operator.getName());

            // The speed-test branch tints the icon, so coverage clears the filter before setting
            // its own icon.
            binding.legendIcon.setColorFilter(null);
            binding.legendIcon.setImageResource(coverageResourceId);
            binding.legendTitle.setText(legendTitle);
        } else {
            selectedTab = binding.tabs.getTabAt(1);
            binding.legend3gRow.setVisibility(View.GONE);
            binding.legend3gLabel.setVisibility(View.GONE);
            binding.speedTestLegend.setVisibility(View.VISIBLE);
            binding.legendIcon.setImageResource(R.drawable.ic_speed_test_white_24dp);
            binding.legendIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(app, R.color.darkGray));

            // Checking a radio button fires onCheckedChanged, which sets state.layerType to this
            // layer's type and updates the adapter.
            if (layer.getType() == LayerType.DOWNLOAD) {
                binding.mapSpeedTestDownload.setChecked(true);

                final String legendTitle = app.getString(R.string.map_legend_title_download,
                        networkTypeName,
                        operator.getName());
                binding.legendTitle.setText(legendTitle);
            } else {
                binding.mapSpeedTestUpload.setChecked(true);

                final String legendTitle = app.getString(R.string.map_legend_title_upload,
                        networkTypeName,
                        operator.getName());
                binding.legendTitle.setText(legendTitle);
            }

            // Set the good label
            final String goodLabel = app.getString(R.string.map_legend_speed_test_bottom_cutoff, layer.getGoodThreshold());
            binding.legendBottomCutoff.setText(goodLabel);

            // Set the best label
            final String bestLabel = app.getString(R.string.map_legend_speed_test_top_cutoff, layer.getBestThreshold());
            binding.legendTopCutoff.setText(bestLabel);
        }

        // Selecting the tab fires onTabSelected, which recomputes the layer type from the tab and
        // the radios set just above. If the tab is already selected, only the empty
        // onTabReselected runs.
        if (selectedTab != null) {
            selectedTab.select();
        }

        // The overlay is rebuilt only when none exists or the layer id changed, and only once the
        // map exists. For example, reselecting layer 7 keeps the overlay, while switching to layer
        // 9 replaces it, drawn at 0.3 transparency.
        if ((tileOverlay == null || currentLayerId != operator.getSelectedLayer().getId())
                && map != null) {
            if (tileOverlay != null) {
                tileOverlay.remove();
            }

            CoverageTileProvider provider = new CoverageTileProvider(app, layer);
            tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(provider)
                    .transparency(0.3f));

            DisplayUtils.configureTileOverlay(tileOverlay);
        }
        // Recorded even when no overlay was built. A later call still rebuilds, because
        // tileOverlay is still null then.
        currentLayerId = operator.getSelectedLayer().getId();
        state.selectedOperator = operator;
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.mapView.onResume();
    }

    @Override
    public void onPause() {
        binding.mapView.onPause();
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        // The sheet is collapsed on pause so it comes back collapsed.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // onDestroy can run with no view, so the MapView is destroyed only when a binding exists.
        if (binding != null) {
            binding.mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Passes low-memory notices to the MapView, as its lifecycle forwarding requires.
        binding.mapView.onLowMemory();
        super.onLowMemory();
    }
}
