package com.brilevex.heatmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

import telsavan.device.DeviceIds;

public class FixedMyLocationOverlay extends MyLocationOverlay {
	private Point screenPoint = new Point();
	private Location lastLocation = null;
	/**
	 * Once set, this stays true, so the default drawing is never tried again.
	 */
	private boolean drawFallback = false;
	boolean isEnabled = false;
	boolean isVisible = false;
	private GeoPoint lastGeoPoint = null;
	private MapView mapView;
	private Context context;
	private int locationIconRes;
	private int fallbackIconRes;
	private Point projectedPoint;
	private Paint circlePaint;
	private Drawable locationIcon;
	private Drawable fallbackIcon;
	private int iconWidth;
	private int iconHeight;

	public FixedMyLocationOverlay(Context context, MapView mapView, int locationIconRes, int fallbackIconRes) {
		super(context, mapView);
		this.mapView = mapView;
		this.context = context;
		this.locationIconRes = locationIconRes;
		this.fallbackIconRes = fallbackIconRes;

		projectedPoint = new Point();
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(2);

		locationIcon = mapView.getContext().getResources().getDrawable(this.locationIconRes);
		fallbackIcon = mapView.getContext().getResources().getDrawable(this.fallbackIconRes);

		iconWidth = locationIcon.getIntrinsicWidth();
		iconHeight = locationIcon.getIntrinsicHeight();
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		if (screenPoint != null) {
			// The default drawing runs first; the custom drawing below is painted over it.
			if (!drawFallback) {
				// Try the default drawing first; if it fails, use the
				// fallback drawing from then on
				try {
					super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
				} catch (Throwable tx) {
					drawFallback = true;
				}
			}
			Projection projection = mapView.getProjection();
			projection.toPixels(myLocation, screenPoint);
			// Comparisons are strict, so a fix exactly on the left or top edge is not drawn
			// either.
			if (screenPoint.x > 0 && screenPoint.y > 0 && screenPoint.y < mapView.getHeight() && screenPoint.x < mapView.getWidth()) {
				if (drawFallback) {
					double latitude = lastFix.getLatitude();
					double longitude = lastFix.getLongitude();
					float accuracy = lastFix.getAccuracy();

					// Distance in meters covered by 1.5 degrees of longitude at this latitude
					float distance[] = new float[1];
					// At the equator 1.5 degrees is about 166,980 m. With 50 m accuracy the offset
					// is 50 * 1.5 / 166980 ≈ 0.00045 degrees, about 449 micro-degrees.
					Location.distanceBetween(latitude, longitude, latitude, longitude + 1.5, distance);
					float distance1e0 = distance[0];

					// We compute the precision drawing
					// accuracy is in meters
					projection.toPixels(new GeoPoint((int) (latitude * 1E6), (int) ((longitude - accuracy * 1.5 / distance1e0) * 1E6)), projectedPoint);
					// and we add the circle around that location
					int radius = screenPoint.x - projectedPoint.x;

					if (DeviceIds.getIds(context, false).isSupported()) {
						circlePaint.setColor(0xFF55D455);
						circlePaint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
						circlePaint.setColor(0x2855D455);
						circlePaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
						// Draw the location icon on top
						locationIcon.setBounds(screenPoint.x - iconWidth / 2, screenPoint.y - iconHeight / 2, screenPoint.x + iconWidth / 2, screenPoint.y + iconHeight / 2);
						locationIcon.draw(canvas);
					} else {
						circlePaint.setColor(0xFFFF6666);
						circlePaint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
						circlePaint.setColor(0x28FF6666);
						circlePaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
						// Draw the fallback icon on top
						fallbackIcon.setBounds(screenPoint.x - iconWidth / 2, screenPoint.y - iconHeight / 2, screenPoint.x + iconWidth / 2, screenPoint.y + iconHeight / 2);
						fallbackIcon.draw(canvas);
						
					}
				} else if (!DeviceIds.getIds(context, false).isSupported()) {
					fallbackIcon.setBounds(screenPoint.x - iconWidth / 2, screenPoint.y - iconHeight / 2, screenPoint.x + iconWidth / 2, screenPoint.y + iconHeight / 2);
					fallbackIcon.draw(canvas);
				}
			}
		}
	}
}
