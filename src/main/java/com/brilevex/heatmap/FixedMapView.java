package com.brilevex.heatmap;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import telsavan.report.CrashReporter;

/**
 * MapView that ignores errors thrown while drawing or handling clicks and
 * touch events.
 */
public class FixedMapView extends MapView {

	public FixedMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CrashReporter.getInstance().log(FixedMapView.class, "Starting !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	public FixedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CrashReporter.getInstance().log(FixedMapView.class, "Starting !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	public FixedMapView(Context context, String apiKey) {
		super(context, apiKey);
		CrashReporter.getInstance().log(FixedMapView.class, "Starting !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * If the map throws while handling a click, the click still counts as handled (true).
	 */
	@Override
	public boolean performClick() {
		boolean ret = true;
		try {
			ret = super.performClick();
		} catch (Throwable tx) {
			/* ignore */
		}
		return ret;
	}

	/**
	 * A touch event whose handling throws is still reported as consumed, so it is not passed on to
	 * other views.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		try {
			ret = super.onTouchEvent(event);
		} catch (Throwable tx) {
			/* ignore */
		}
		return ret;
	}

	/**
	 * A failure while drawing leaves whatever was drawn before the error on the canvas.
	 */
	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		} catch (Throwable tx) {
			/* ignore */
		}
	}
}
