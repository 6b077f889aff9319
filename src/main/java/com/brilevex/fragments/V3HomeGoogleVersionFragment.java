/*
 * Home screen variant that hosts a V3GoogleMapFragment as a child fragment and connects its camera
 * callbacks to the coverage loading and overlay logic inherited from V3HomeFragment. onMapReady
 * creates or finds the map fragment and must run first, since most methods dereference mapFragment
 * without a null check. After that, settled cameras trigger throttled reloads, zoom excursions
 * refresh overlays, and loadMap requests coverage for the visible box through mapCache. Each
 * carrier overlay shown is also published as an App Indexing view action on a GoogleApiClient that
 * lives from onStart to onStop, and onRetry builds a shareable image from a map snapshot, the
 * current news card and the top caption.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import com.brilevex.util.ResultClassifier;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;

import telsavan.app.R;
import telsavan.common.BoundingBox;
import telsavan.common.TestType;
import telsavan.heatmap.HeatmapManager;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Action;
import telsavan.model.Carrier;
import telsavan.news.News;
import telsavan.task.RequestTask;
import telsavan.tasks.CoverageParams;

public class V3HomeGoogleVersionFragment extends V3HomeFragment {

    /**
     * Built in onStart and disconnected in onStop; the view action start and end calls both go
     * through it.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    private V3GoogleMapFragment mapFragment;
    /**
     * App Indexing action currently started, or null once it has been ended.
     */
    private Action viewAction;
    /**
     * URI of the last started view action; repeated overlay changes for the same carrier path
     * start nothing new.
     */
    private Uri lastShareUri;



    /**
     * Copies the caller's arguments into a fresh bundle before adding the flag, so the caller's
     * bundle is left as it was and any key of the same name is overwritten.
     */
    public static V3HomeGoogleVersionFragment newInstance(boolean openDrawer, Bundle arguments) {
        V3HomeGoogleVersionFragment fragment = new V3HomeGoogleVersionFragment();

        Bundle args = new Bundle();
        if (arguments != null) {
            args.putAll(arguments);
        }
        args.putBoolean("com.brilevex._ISMAP", openDrawer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onMapReady() {
        FragmentManager fm = getChildFragmentManager();
        // Looks the fragment up by tag first, so a map fragment restored with the activity is
        // reused instead of a second one being placed in the container.
        mapFragment = (V3GoogleMapFragment) fm.findFragmentByTag(V3GoogleMapFragment.TAG);
        
        if (mapFragment == null) {
            mapFragment = new V3GoogleMapFragment();
            fm.beginTransaction().replace(R.id.home_fragment_map_google_fragment_container, mapFragment, V3GoogleMapFragment.TAG).commit();
            // Runs the replace immediately so the fragment is attached before the listeners below
            // are set and before other methods use it.
            fm.executePendingTransactions();
        }
        rootView.findViewById(R.id.home_fragment_map_google_fragment_container).setVisibility(View.VISIBLE);
        // Listeners are reassigned on every call; the map-moved listener is set separately in
        // loadMap.
        mapFragment.setCameraSettledListener(new V3HomeGoogleVersionFragment.CameraSettledHandler());
        mapFragment.setZoomListener(new V3HomeGoogleVersionFragment.ZoomHandler());
    }


    public void takeSnapshot(com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback listener) {
        // Requires the map to exist; snapshot delivers the bitmap to the callback later.
        mapFragment.map.snapshot(listener);
    }

    @Override
    protected void loadMap() {
        if (mapFragment != null && mapFragment.map != null) {
            // Projects the top-left screen pixel. A result of exactly 0,0 attaches the refresher,
            // so coverage loads on the next in-range camera change; any other result clears that
            // listener and loads now.
            LatLng latLng = mapFragment.map.getProjection().fromScreenLocation(new Point(0, 0));
            if (latLng != null && latLng.latitude == 0 && latLng.longitude == 0) {
                mapFragment.setMapMovedListener(new CoverageRefresher());
            } else {
                mapFragment.setMapMovedListener((V3GoogleMapFragment.MapMovedListener) null);
                refreshFailureState();
            }
        } else {
            // Without a map there is nothing to load, so the loading flag is cleared and the error
            // caption is shown.
            loading.set(false);
            setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_error, (Typeface) null);
        }
    }


    private void refreshFailureState() {
        // getViewport returns null while the map is missing, and then no request is made.
        BoundingBox boundingBox = getViewport();
        if (boundingBox != null) {
            float zoom = mapFragment.map.getCameraPosition().zoom;
            // The request carries the visible box and the current zoom; results come back through
            // the base class LoadCallback.
            mapCache.execute2(new RequestTask(viewerApp, new CoverageParams(viewerApp, boundingBox, zoom)),
                    new V3HomeFragment.LoadCallback(),
                    new Object[0]
            );
        }
    }


    @Override
    protected float getZoom() {
        if(mapFragment.map != null) {
            return mapFragment.map.getCameraPosition().zoom;
        } else {
            // Fallback zoom used while the map is not ready.
            return 16;
        }
    }

    @Override
    protected BoundingBox getViewport() {
        return mapFragment.map == null ? null : HeatmapManager.toBoundingBox(mapFragment.map.getProjection().getVisibleRegion());
    }

    @Override
    protected void onPageSelected(boolean toNextResult, News result, Carrier carrier) {
        if (mapFragment.map != null) {
            HeatmapManager.updateResults(viewerApp, mapFragment.map, result, toNextResult, carrier, coverageCheckBox.isChecked());
        }
    }

    @Override
    protected void onOverlayChanged(Carrier carrier) {

        if (mapFragment.map != null) {
            // After the overlay is drawn, visibility is recomputed as if coverage had been toggled
            // on, and the app index action then follows the carrier.
            HeatmapManager.showOverlay(viewerApp, mapFragment.map, carrier);
            onCoverageToggled(true);

            updateViewAction(carrier);
        }
    }

    private void updateViewAction(Carrier carrier) {

        Uri viewUri = Uri.parse(String.format("android-app://%s%s", getActivity().getPackageName(), carrier.getMapPath()));

        if (!viewUri.equals(lastShareUri)) {

            // Any earlier action is ended before the next one starts, so at most one is open at a
            // time.
            if (viewAction != null) {
                reloadData();
            }

            viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    carrier.getMapTitle(viewerApp),
                    viewUri
            );
            AppIndex.AppIndexApi.start(apiClient, viewAction);
            lastShareUri = viewUri;
        }
    }

    private void reloadData() {
        // Ends the open view action, if there is one, and clears it; a second call does nothing.
        if (viewAction != null) {
            AppIndex.AppIndexApi.end(apiClient, viewAction);
            viewAction = null;
        }
    }

    @Override
    protected void refreshOverlays() {
        if (mapFragment.map != null) {
            HeatmapManager.requestRefresh(mapFragment.map);
        }
    }

    /**
     * Map setup happens inside V3GoogleMapFragment, so nothing is done here.
     */
    @Override
    protected void initMap() {
    }

    @Override
    protected void setMapState(boolean zoom_to_min, boolean instantScroll) {
        // Moves toward the last known location; moveToLocation ignores it when it is null.
        mapFragment.moveToLocation(viewerApp.lastLocation, zoom_to_min, instantScroll);
    }


    @Override
    protected void onZoomIn() {
        mapFragment.zoomToMinimum();
    }

    @Override
    protected void moveMap(double latitude, double longitude) {
        if (mapFragment.map != null) {
            // Zoom is clamped into 15..18 while moving: at zoom 12 the camera jumps to level 15,
            // at 19 it drops to 18, and at 16 only the centre changes.
            if (getZoom() < 15) {
                mapFragment.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(longitude, latitude), 15));
            } else if (getZoom() > 18) {
                mapFragment.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(longitude, latitude), 18));
            } else {
                mapFragment.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(longitude, latitude)));
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mapFragment != null) {

            try {
                // Removes the child map before the view goes. State loss is allowed and
                // IllegalStateException is ignored, so teardown still completes when the
                // transaction cannot run.
                getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
            }
        }
        super.onDestroyView();
    }



    @Override
    protected void onLocationNeeded() {
    }

    @Override
    protected void onCoverageToggled(boolean isChecked) {
        boolean infoWindowsVisible;
        boolean overlaysVisible;

        // There are three cases. With coverage checked, isChecked true and an item at
        // selectedIndex, the item's result class decides: classes 1, 3 and 5 show info windows and
        // any other class shows overlays. Checked and isChecked with no such item shows info
        // windows, and anything else shows overlays.
        if (coverageCheckBox.isChecked() && mapCache.items.size() > selectedIndex && isChecked) {
            int testClass = ResultClassifier.getResultType(mapCache.items.get(selectedIndex));
            switch (testClass) {
                case 1:
                case 3:
                case 5:
                    overlaysVisible = false;
                    infoWindowsVisible = true;
                    break;
                default:
                    overlaysVisible = true;
                    infoWindowsVisible = false;
                    break;
            }

        } else if (coverageCheckBox.isChecked() && isChecked) {

            overlaysVisible = false;
            infoWindowsVisible = true;

        } else {
            overlaysVisible = true;
            infoWindowsVisible = false;
        }
        HeatmapManager.setOverlayVisible(overlaysVisible, infoWindowsVisible);
    }

    /**
     * Attached by loadMap when the initial projection reads 0,0; it reloads coverage on every
     * in-range camera change until loadMap clears it.
     */
    private class CoverageRefresher implements V3GoogleMapFragment.MapMovedListener {

        @Override
        public void onMapMoved() {
            refreshFailureState();
        }
    }

    private class CameraSettledHandler implements V3GoogleMapFragment.CameraSettledListener {
        @Override
        public void onCameraSettled() {
            // Reloads are throttled. Any queued reload is cancelled first; if more than 10 s have
            // passed since the last reload, one runs now, otherwise a reload is queued 1.5 s out.
            // Settles at 3 s and 4 s after a reload therefore leave a single reload queued for 5.5
            // s.
            if (isSpeedTestEnabled()) {
                handler.removeCallbacks(reloadRunnable);
                if (System.currentTimeMillis() - lastReloadTime > 10000) {
                    requestReload(false, "veryOld");
                    lastReloadTime = System.currentTimeMillis();
                } else {
                    handler.postDelayed(reloadRunnable,1500);
                    setBottomCaption(R.string.v3_home_fragment_map_caption_bottom_pre_reloading, FontManager.fontSetBThird);
                }
            }
        }
    }


    private class ZoomHandler implements V3GoogleMapFragment.ZoomListener {
        /**
         * True from the first out-of-range zoom change until the next in-range camera change, so
         * overlays are refreshed once per excursion.
         */
        private boolean pendingZoom = false;

        @Override
        public void onZoomChanged(float zoom) {

            TestType type = overlayManager.getCarrier().coverage;
            // COVERAGE overlays are left untouched while the zoom is out of range.
            if (TestType.COVERAGE != type) {

                if (!pendingZoom) {
                    pendingZoom = true;
                    refreshOverlays();
                }
            }
        }

        @Override
        public void onZoomSettled() {
            // onZoomSettled fires on every in-range camera change; the flag limits the overlay
            // rebuild to the first one after an excursion.
            if (pendingZoom) {
                Carrier carrier = overlayManager.getCarrier();
                onOverlayChanged(carrier);
                pendingZoom = false;
            }
        }
    }

    @Override
    protected void onRetry() {
        com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback f = new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
            Bitmap mapSnapshot;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                this.mapSnapshot = bitmap;
                Bitmap newsItem = null;
                try {
                    // Pages are tagged with their index, so this finds the card for the selected
                    // item; its share button is hidden during the capture and shown again
                    // afterwards.
                    View item = newsPager.findViewWithTag(selectedIndex);

                    if (item != null) {
                        item.findViewById(R.id.news_list_item_share).setVisibility(View.INVISIBLE);
                        newsItem = UiUtils.captureView(item, item.getHeight());
                        item.findViewById(R.id.news_list_item_share).setVisibility(View.VISIBLE);
                    }

                    Bitmap finalImage;
                    Canvas canvas;
                    if (newsItem != null) {
                        // The map snapshot goes on top and the card below it: a 1080x300 card and
                        // a 1080x1500 snapshot give a 1080x1800 image, with the card drawn at y
                        // 1500.
                        finalImage = Bitmap.createBitmap(newsItem.getWidth(), newsItem.getHeight() + mapSnapshot.getHeight(), Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(finalImage);
                        canvas.drawBitmap(newsItem, 0, canvas.getHeight() - newsItem.getHeight(), null);
                        canvas.drawBitmap(mapSnapshot, 0, 0, null);
                    } else {
                        finalImage = null;
                        // Without a card, the caption is drawn straight onto the snapshot bitmap,
                        // which is then the one saved.
                        canvas = new Canvas(mapSnapshot);
                    }


                    View topAction = getTopCaptionView();
                    Bitmap topActionImage = UiUtils.captureView(topAction, topAction.getHeight());
                    // The caption is drawn at the top left, over the map area, in both layouts.
                    if (topActionImage != null) {
                        canvas.drawBitmap(topActionImage, 0, 0, null);
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    File saved = UiUtils.saveBitmap(newsItem == null ? mapSnapshot : finalImage, String.format("screenshot_%d.png", System.currentTimeMillis()));
                    // If saving fails the chooser still opens, with no image attached.
                    if (saved != null) {
                        Uri uri = Uri.fromFile(saved);
                        shareIntent.setType("image/png");
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    }
                    try {
                        // Pauses half a second before the chooser opens; an interrupt only cuts
                        // the pause short.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch(Exception e){
                    // Any failure while composing, saving or launching ends in a toast and no
                    // chooser.
                    UiUtils.showSmallToast(viewerApp, viewerApp.getString(R.string.v3_news_item_cannot_share_title),
                            viewerApp.getString(R.string.v3_news_item_cannot_share_text), false, false);
                    return;
                } finally {
                    updateTopCaption(false);
                }
            }
        };

        // The top caption is shown first so it can be captured; it is hidden again in finally
        // whether sharing succeeds or not.
        updateTopCaption(true);
        takeSnapshot(f);
    }

    @Override
    protected void setFailureVisible(boolean state) {
        int bottomMargin;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.home_fragment_map_google_fragment_container).getLayoutParams();
        // Margin and padding move in opposite ways. With state true the container has no bottom
        // margin and the map gets that dimension as bottom padding; with state false the container
        // gets the margin and the map no padding.
        params.setMargins(0,0,0, state ? 0 :viewerApp.getResources().getDimensionPixelSize(R.dimen.v3_home_google_map_buttom_margin));
        rootView.requestLayout();

        if (mapFragment != null && mapFragment.map != null) {
            try{
            if (state) {
                bottomMargin = viewerApp.getResources().getDimensionPixelSize(R.dimen.v3_home_google_map_buttom_margin);
                mapFragment.map.setPadding(0, 0, 0, bottomMargin);
            } else {
                mapFragment.map.setPadding(0, 0, 0, 0);
            }
            } catch(Throwable throwable){
            }

        }
    }


    // Life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public void onResume() {
        super.onResume();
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

        // A new client is built on every start, and disconnect() is called on it in onStop.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        apiClient.connect();

        super.onStart();
    }

    @Override
    public void onStop() {
        // The view action is ended before the client it uses gets disconnect().
        reloadData();
        super.onStop();
        apiClient.disconnect();
    }

}
