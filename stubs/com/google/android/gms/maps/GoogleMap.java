// Plain stand-in for the GoogleMap of Google Maps v2 (Play services), whose map is drawn by Google
// Play services on a device. One map per MapView: it keeps its camera and reports each move to its
// camera listeners; its projection comes from the camera and the view's size (Web Mercator, 256-px
// tiles); each visible tile overlay is asked for the tiles that cover the view at the camera's whole
// zoom; the view draws a plain background, the tiles, then polylines and markers as plain shapes,
// and, with the my-location layer on, a plain my-location button in the top right corner.
// A drag on the view pans the camera; a tap hits the button, a marker or the map. The stand-in knows
// no location of its own, so it draws no location dot and the button only calls its listener.
// No Google service is called.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnCameraMoveStartedListener {
		void onCameraMoveStarted(int reason);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	/** Reasons given to OnCameraMoveStartedListener: a drag, and a move the app asked for. */
	private static final int GESTURE = 1, DEVELOPER = 3;
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	private final View view;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Asks for the tiles now in view and draws the view again. */
	final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			drawTiles(null);
			view.invalidate();
		}
	};
	private final UiSettings uiSettings = new UiSettings();
	private final List<TileOverlay> overlays = new ArrayList<TileOverlay>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final int[] padding = new int[4];
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private float maxZoom = MAX_ZOOM;
	private int mapType = 1;
	private OnCameraChangeListener cameraChangeListener;
	private OnCameraMoveStartedListener cameraMoveStartedListener;
	private OnCameraMoveListener cameraMoveListener;
	private OnCameraIdleListener cameraIdleListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private boolean myLocationEnabled;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	/** Where the last touch event was, and whether this touch has moved the camera. */
	private float touchX, touchY;
	private boolean dragged;

	GoogleMap(View view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), padding);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Moves at once; animateCamera does the same, without the animation. */
	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(camera, view.getWidth(), view.getHeight()));
		cameraMoved(DEVELOPER);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMaxZoomPreference(float maxZoom) {
		this.maxZoom = Math.min(maxZoom, MAX_ZOOM);
		setCamera(camera);
	}

	/** The camera's target stays at the centre of the view less the padding. */
	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
		redraw.run();
	}

	/** 1 normal, 2 satellite, 3 terrain, 4 hybrid: the background is light, or dark for 2 and 4. */
	public void setMapType(int type) {
		mapType = type;
		redraw.run();
	}

	/** Shows the my-location button (unless the UiSettings turn it off); no location dot is drawn. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, overlays, redraw);
		redraw.run();
		return overlay;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		redraw.run();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		redraw.run();
		return polyline;
	}

	/** Removes every tile overlay, polyline and marker. */
	public void clear() {
		overlays.clear();
		polylines.clear();
		markers.clear();
		redraw.run();
	}

	/** The view as drawn now, handed on after this call, as the served map does; null before layout. */
	public void snapshot(final SnapshotReadyCallback callback) {
		final Bitmap image = view.getWidth() == 0 || view.getHeight() == 0 ? null
				: Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		if (image != null) {
			view.draw(new Canvas(image));
		}
		main.post(() -> callback.onSnapshotReady(image));
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		cameraMoveStartedListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The stand-in's info windows take no taps. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	private void setCamera(CameraPosition to) {
		camera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(maxZoom, to.zoom)), to.tilt, to.bearing);
		redraw.run();
	}

	/** Reports a move to the listeners after the caller's code has run, as the served map does. */
	private void cameraMoved(final int reason) {
		main.post(() -> {
			if (cameraMoveStartedListener != null) {
				cameraMoveStartedListener.onCameraMoveStarted(reason);
			}
			if (cameraMoveListener != null) {
				cameraMoveListener.onCameraMove();
			}
			if (cameraChangeListener != null) {
				cameraChangeListener.onCameraChange(camera);
			}
			if (cameraIdleListener != null) {
				cameraIdleListener.onCameraIdle();
			}
		});
	}

	/** Called by the MapView: a drag pans the camera, a tap without a drag clicks. */
	boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				Projection projection = getProjection();
				float x = projection.screenX(projection.targetX) - event.getX() + touchX;
				float y = projection.screenY(projection.targetY) - event.getY() + touchY;
				setCamera(new CameraPosition(Projection.latLng(projection.worldX(x), projection.worldY(y)), camera.zoom, camera.tilt, camera.bearing));
				dragged = true;
				break;
			case MotionEvent.ACTION_UP:
				if (dragged) {
					cameraMoved(GESTURE);
				} else {
					click(event.getX(), event.getY());
				}
				break;
		}
		touchX = event.getX();
		touchY = event.getY();
		return true;
	}

	/**
	 * The my-location button, then the topmost visible marker under the point gets the click (by
	 * default a marker's info window shows).
	 */
	private void click(float x, float y) {
		RectF button = myLocationButton();
		if (button != null && button.contains(x, y)) {
			if (myLocationButtonClickListener != null) {
				myLocationButtonClickListener.onMyLocationButtonClick();
			}
			return;
		}
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.isVisible() && iconBounds(marker, projection).contains(x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	/** Where the my-location button is, inside the padding's top right corner; null while it is off. */
	private RectF myLocationButton() {
		if (!myLocationEnabled || !uiSettings.myLocationButtonEnabled) {
			return null;
		}
		float density = view.getResources().getDisplayMetrics().density;
		float right = view.getWidth() - padding[2] - 12 * density, top = padding[1] + 12 * density;
		return new RectF(right - 40 * density, top, right, top + 40 * density);
	}

	private static RectF iconBounds(Marker marker, Projection projection) {
		Point at = projection.toScreenLocation(marker.getPosition());
		Bitmap icon = marker.getIconBitmap();
		return new RectF(at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), at.x + icon.getWidth() / 2f, at.y);
	}

	/** Called by the MapView. */
	void draw(Canvas canvas) {
		canvas.drawColor(mapType == 2 || mapType == 4 ? Color.rgb(60, 80, 60) : Color.rgb(238, 234, 226));
		drawTiles(canvas);
		Projection projection = getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (Polyline polyline : polylines) {
			if (polyline.isVisible() && !polyline.getPoints().isEmpty()) {
				Path path = new Path();
				for (LatLng point : polyline.getPoints()) {
					Point at = projection.toScreenLocation(point);
					if (path.isEmpty()) {
						path.moveTo(at.x, at.y);
					} else {
						path.lineTo(at.x, at.y);
					}
				}
				paint.setColor(polyline.getColor());
				paint.setStrokeWidth(polyline.getWidth());
				canvas.drawPath(path, paint);
			}
		}
		for (Marker marker : markers) {
			if (marker.isVisible()) {
				RectF icon = iconBounds(marker, projection);
				canvas.drawBitmap(marker.getIconBitmap(), icon.left, icon.top, null);
				if (marker.isInfoWindowShown()) {
					drawInfoWindow(canvas, marker, icon);
				}
			}
		}
		RectF button = myLocationButton();
		if (button != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawRect(button, paint);
			paint.setColor(Color.rgb(66, 66, 66));
			canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 6, paint);
		}
	}

	/** The adapter's window (or its contents, or the title) above the icon. */
	private void drawInfoWindow(Canvas canvas, Marker marker, RectF icon) {
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null && marker.getTitle() != null) {
			android.widget.TextView title = new android.widget.TextView(view.getContext());
			title.setText(marker.getTitle());
			title.setBackgroundColor(Color.WHITE);
			window = title;
		}
		if (window != null) {
			window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			canvas.save();
			canvas.translate(icon.centerX() - window.getWidth() / 2f, icon.top - window.getHeight());
			window.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Asks each visible tile overlay, lowest z-index first, for the tiles that cover the view at the
	 * camera's whole zoom and, given a canvas, draws those it has.
	 */
	private void drawTiles(Canvas canvas) {
		Projection projection = getProjection();
		if (projection.width == 0 || projection.height == 0) {
			return;
		}
		List<TileOverlay> visible = new ArrayList<TileOverlay>();
		for (TileOverlay overlay : overlays) {
			if (overlay.isVisible()) {
				visible.add(overlay);
			}
		}
		visible.sort(Comparator.comparing(TileOverlay::getZIndex));
		int zoom = (int) camera.zoom, count = 1 << zoom;
		float size = (float) (projection.scale / count);
		int left = (int) Math.floor(projection.worldX(0) * count), right = (int) Math.floor(projection.worldX(projection.width) * count);
		int top = Math.max(0, (int) Math.floor(projection.worldY(0) * count));
		int bottom = Math.min(count - 1, (int) Math.floor(projection.worldY(projection.height) * count));
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (TileOverlay overlay : visible) {
			paint.setAlpha((int) (255 * (1 - overlay.getTransparency())));
			for (int x = left; x <= right; x++) {
				for (int y = top; y <= bottom; y++) {
					// the world repeats east and west
					Bitmap tile = overlay.getTileBitmap(Math.floorMod(x, count), y, zoom);
					if (canvas != null && tile != null) {
						float tileLeft = projection.screenX((double) x / count), tileTop = projection.screenY((double) y / count);
						canvas.drawBitmap(tile, null, new RectF(tileLeft, tileTop, tileLeft + size, tileTop + size), paint);
					}
				}
			}
		}
	}
}
