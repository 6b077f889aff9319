// Plain stand-in for com.google.android.maps.MapController (Google Maps API v1 SDK add-on,
// maps.jar), written because that add-on is not served by any registry. It moves the centre and
// zoom of the stand-in MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns the zoom level actually set, clamped to 1..21.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() - 1);
	}
}
