// Plain stand-in for com.google.android.maps.MapView (Google Maps API v1 SDK add-on, maps.jar),
// written because that add-on is not served by any registry. It draws no map tiles: it keeps a
// centre and a zoom level, projects with Web Mercator and draws its overlays on a plain
// FrameLayout, so the code around it runs.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean satellite;
	private boolean builtInZoomControls;
	private ZoomButtonsController zoomButtonsController;

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			invalidate();
		}
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getMaxZoomLevel() {
		return 21;
	}

	int setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(getMaxZoomLevel(), level));
		invalidate();
		return zoomLevel;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
		if (!on && zoomButtonsController != null) {
			zoomButtonsController.setVisible(false);
		}
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			// The controller keeps its own container for the zoom buttons (Robolectric's has none).
			final FrameLayout container = new FrameLayout(getContext());
			zoomButtonsController = new ZoomButtonsController(this) {
				@Override
				public android.view.ViewGroup getContainer() {
					return container;
				}
			};
			zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onVisibilityChanged(boolean visible) {
				}

				@Override
				public void onZoom(boolean zoomIn) {
					if (zoomIn) {
						controller.zoomIn();
					} else {
						controller.zoomOut();
					}
				}
			});
		}
		return zoomButtonsController;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (builtInZoomControls && event.getAction() == MotionEvent.ACTION_DOWN) {
			getZoomButtonsController().setVisible(true);
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (zoomButtonsController != null) {
			zoomButtonsController.setVisible(false);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	public Projection getProjection() {
		return new Projection() {
			// world size in pixels at the current zoom level
			private final double world = 256.0 * Math.pow(2, zoomLevel);
			private final double cx = worldX(center.getLongitudeE6());
			private final double cy = worldY(center.getLatitudeE6());

			private double worldX(int lonE6) {
				return (lonE6 / 1E6 + 180.0) / 360.0 * world;
			}

			private double worldY(int latE6) {
				double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latE6 / 1E6))));
				return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
			}

			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(worldX(in.getLongitudeE6()) - cx + getWidth() / 2.0);
				out.y = (int) Math.round(worldY(in.getLatitudeE6()) - cy + getHeight() / 2.0);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double wx = x - getWidth() / 2.0 + cx;
				double wy = y - getHeight() / 2.0 + cy;
				double lon = wx / world * 360.0 - 180.0;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
				return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			}
		};
	}
}
