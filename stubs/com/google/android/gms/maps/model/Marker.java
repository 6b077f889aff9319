// Plain stand-in for the Marker of Google Maps v2 (Play services), whose markers live in Google
// Play services on a device: one marker of the GoogleMap stand-in, which draws its icon (the default
// pin, red, when its options have none) with its bottom centre on its position.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {

	private final List<Marker> markers;
	private final Runnable redraw;
	private final LatLng position;
	private final String title;
	private final Bitmap icon;
	private boolean visible, infoWindowShown;

	/** Kept in the map's list of markers; redraw asks the map's view to draw again. */
	public Marker(MarkerOptions options, List<Marker> markers, Runnable redraw) {
		this.markers = markers;
		this.redraw = redraw;
		position = options.getPosition();
		title = options.getTitle();
		icon = (options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(0)).bitmap;
		visible = options.isVisible();
		markers.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The image the map draws (not a member of the served Marker). */
	public Bitmap getIconBitmap() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		redraw.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		redraw.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		redraw.run();
	}

	public void remove() {
		markers.remove(this);
		redraw.run();
	}
}
