/*
 * Draws a half-circle speed gauge: a background bitmap, three colored arcs growing from the left
 * end, dots at zone boundaries, cutoff labels and a rotating arrow bitmap. setSpeed maps one speed
 * onto arrowAngle, and onDraw turns that angle into both the arrow rotation and the arc sweeps,
 * giving each zone between cutoffs 60 degrees. Speeds are compared against the cutoffs times 1000.
 * Width comes from onSizeChanged, and the gauge height and arrow margin are reread at the start of
 * each onDraw, so the drawing helpers depend on onDraw setting them first.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.util.ui.FontManager;
import telsavan.res.Res;
import telsavan.common.Cutoffs;

public class V3Tachometer extends View {
	public static final String TAG = V3Tachometer.class.getSimpleName();

	private Context context;
	private Matrix arrowMatrix;
	private Bitmap backgroundBitmap;
	private Bitmap arrowBitmap;
	private int gaugeHeight;
	private int arrowMarginBottom;

	/**
	 * Degrees from -90 at minSpeed to 90 at maxSpeed; the arrow rotates by it and each arc sweeps
	 * 90 + arrowAngle from the left end.
	 */
	private float arrowAngle = 0;
	private float onePx = getResources().getDimension(Res.DimenRes.one_dp);
	/**
	 * Speed per degree in each zone, chosen so each zone covers 60 degrees: the defaults equal
	 * 15000 / 60, 15000 / 60 and 70000 / 60 for cutoffs 15, 30 and 100.
	 */
	private float lowZoneScale;
	private float midZoneScale;
	private float highZoneScale;
	private float minSpeed;
	public float maxSpeed;
	private float cutoffLow;
	private float cutoffMid;
	private float cutoffHigh;
	/**
	 * Holds the value given to setSpeed before clamping; zone colors and dots test this value,
	 * while arrowAngle uses the clamped one.
	 */
	private float speed;
	private boolean arrowVisible;
	private int width;

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public V3Tachometer(Context context) {
		super(context);
		// Defaults must precede init, because init calls moveToMax, which reads maxSpeed, the
		// cutoffs and the zone scales to set the angle.
		lowZoneScale = 250;
		midZoneScale = 250;
		highZoneScale = 1166.6666f;
		minSpeed = 0;
		maxSpeed = 100000;
		cutoffLow = 15;
		cutoffMid = 30;
		cutoffHigh = 100;
		arrowVisible = false;
		width = 0;

		this.context = context;
		init();
	}

	public V3Tachometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		lowZoneScale = 250;
		midZoneScale = 250;
		highZoneScale = 1166.6666f;
		minSpeed = 0;
		maxSpeed = 100000;
		cutoffLow = 15;
		cutoffMid = 30;
		cutoffHigh = 100;
		arrowVisible = false;
		width = 0;
		this.context = context;
		init();
	}

	/**
	 * Picks the up or down triple and rebuilds the scales so each zone still spans 60 degrees; for
	 * example low 5, mid 20 and high 50 give scales 83.33, 250 and 500 and maxSpeed 50000.
	 * arrowAngle is not recomputed and no redraw is requested, so the new mapping shows after the
	 * next setSpeed; null cutoffs change nothing.
	 */
	public void setNewCutoffs(Cutoffs cutoffs, boolean groupedValuesForUp) {
		if (cutoffs == null) {
			return;
		} else {
			this.cutoffLow = (groupedValuesForUp ? cutoffs.upLow : cutoffs.downLow);
			this.cutoffMid = (groupedValuesForUp ? cutoffs.upMid : cutoffs.downMid);
			this.cutoffHigh = (groupedValuesForUp ? cutoffs.upHigh : cutoffs.downHigh);
			this.lowZoneScale = (this.cutoffLow * 1000 / 60.0f);
			this.midZoneScale = ((1000 * (this.cutoffMid - this.cutoffLow)) / 60.0f);
			this.highZoneScale = ((1000 * (this.cutoffHigh - this.cutoffMid)) / 60.0f);
			this.maxSpeed = (this.cutoffHigh * 1000);
			return;
		}
	}

	private void init() {
		arrowMatrix = new Matrix();

		// Prepare source bitmap(s)
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;

		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), Res.DrawableRes.v3_speed_test_tachometer,
				options);
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(), Res.DrawableRes.v3_speed_test_tachometer_arrow,
				options);

		// Initialize the view state
		moveToMax();
		// The view starts with the arcs at full sweep but the arrow and labels hidden;
		// setArrowVisible only stores the flag, so showing them needs a later redraw.
		setArrowVisible(false);

		invalidate();
	}

	public void setArrowVisible(boolean visible) {
		arrowVisible = visible;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every horizontal position, including the arc center at width / 2, derives from this; it
		// is 0 until the first layout.
		width = w;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		gaugeHeight = getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_height);
		arrowMarginBottom = getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_arrow_margin_bottom);

		arrowMatrix.reset();
		// Rotation pivots on the bottom center of the arrow bitmap, and the translation moves that
		// pivot to (width / 2, gaugeHeight - arrowMarginBottom), the arc center, so the arrow
		// turns about it.
		arrowMatrix.postRotate(arrowAngle, arrowBitmap.getWidth() / 2, arrowBitmap.getHeight());
		arrowMatrix.postTranslate(width / 2 - arrowBitmap.getWidth() / 2, gaugeHeight - arrowMarginBottom
				- arrowBitmap.getHeight());

		canvas.drawBitmap(backgroundBitmap, (width - backgroundBitmap.getWidth()) / 2, gaugeHeight - backgroundBitmap.getHeight(),
				null);

		// Order matters: green sweeps the full angle, orange is drawn over it capped at 120
		// degrees, and red over both capped at 60, so a full arc reads red, orange, green in
		// thirds. Orange and green are transparent until the speed reaches their zone.
		drawGreenZone(canvas, greenZoneColor());
		drawOrangeZone(canvas, orangeZoneColor());
		drawRedZone(canvas, redZoneColor());

		if (arrowVisible) {
			drawCutoffLabels(canvas);
			canvas.drawBitmap(arrowBitmap, arrowMatrix, null);
		}
	}

	/**
	 * Clamps to minSpeed..maxSpeed, then maps linearly within the zone: low covers -90 to -30,
	 * middle -30 to 30, high 30 to 90. With defaults, 20000 is in the middle zone: (20000 - 15000)
	 * / 250 - 30 = -10 degrees.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		if (speed < minSpeed) {
			speed = minSpeed;
		}
		if (speed > maxSpeed) {
			speed = maxSpeed;
		}
		if (speed <= cutoffLow * 1000) {
			arrowAngle = speed / lowZoneScale - 90;
		} else if (speed <= cutoffMid * 1000) {
			arrowAngle = (speed - cutoffLow * 1000) / midZoneScale - 30;
		} else {
			arrowAngle = (speed - cutoffMid * 1000) / highZoneScale + 30;
		}
		invalidate();
	}

	private void moveToMax() {
		setSpeed(maxSpeed);
	}

	/**
	 * 
	 * Draws an arc starting at 180 degrees with the given sweep and color.
	 * 
	 * @param canvas
	 * @param startingAngle
	 * @param sweep
	 * @param color
	 */
	private void drawArc(Canvas canvas, float startingAngle, float sweep, int color) {
		Paint paint = new Paint();
		RectF oval = new RectF();
		// The oval bounds a circle of the circle_radius dimension centered at (width / 2,
		// gaugeHeight - arrowMarginBottom). Android angles run clockwise from three o'clock, so
		// start 180 is the left end and a 180 sweep reaches the right end over the top.
		oval.set(width / 2 - getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius), gaugeHeight
				- getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius) - arrowMarginBottom, width
				/ 2 + getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius), gaugeHeight
				+ getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius) - arrowMarginBottom);
		paint.setColor(color);
		paint.setStrokeWidth(getResources().getDimension(Res.DimenRes.v3_stroke_width_for_tachometer));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(oval, startingAngle, sweep, false, paint);

	}

	/**
	 * Draws a dot made of three circles at the given point.
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param circleColor
	 */
	private void drawDot(Canvas canvas, float x, float y, int circleColor) {
		// Just circle to have correct width of arc
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(Res.ColorRes.v3_speedtest_tachometer_line_bg));
		paint.setStrokeWidth(getResources().getDimension(Res.DimenRes.v3_stroke_width_for_tachometer_circle));
		paint.setAntiAlias(true);
		// With FILL style the stroke width only sizes the circles: the two outer ones have a
		// radius of half the circle stroke width, and the white center a quarter.
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(null);
		canvas.drawCircle(x, y, paint.getStrokeWidth() / 2, paint);
		// colored circle
		paint.setColor(circleColor);
		paint.setXfermode(null);
		canvas.drawCircle(x, y, paint.getStrokeWidth() / 2, paint);
		// center circle
		paint.setColor(getResources().getColor(Res.ColorRes.white));
		paint.setStrokeWidth(getResources().getDimension(Res.DimenRes.v3_stroke_width_for_tachometer_circle) / 2);
		canvas.drawCircle(x, y, paint.getStrokeWidth() / 2, paint);
	}

	/**
	 * 
	 * Draws red zone
	 * 
	 * @param canvas
	 * @param color
	 */
	private void drawRedZone(Canvas canvas, int color) {
		// sweep is capped at 60 degrees
		drawArc(canvas, 180, (arrowAngle + 90 > 60 ? 60 : arrowAngle + 90), color);
		// The left-end dot shows for any positive speed.
		if (speed > 0) {
			drawDot(canvas, width / 2 - getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius),
					gaugeHeight - arrowMarginBottom, color);
		}

		// Marks the red/orange boundary at 240 degrees: x = cx - r(1 - cos 60°) = cx - r/2, and y
		// is r·sin 60° above the center.
		if (speed >= cutoffLow * 1000) {
			drawDot(canvas,
					width
							/ 2
							- getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius)
							* (1 - (float) Math.cos(Math.PI / 3)),
					gaugeHeight
							- arrowMarginBottom
							- (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius)
							* (float) Math.sin(Math.PI / 3), color);
		}
	}

	/**
	 * 
	 * Draws orange zone
	 * 
	 * @param canvas
	 * @param color
	 */
	private void drawOrangeZone(Canvas canvas, int color) {
		// sweep is capped at 120 degrees
		drawArc(canvas, 180, (arrowAngle + 90 > 120 ? 120 : arrowAngle + 90), color);

		// Draw dot on right side of arc if arc passed point
		if (speed >= cutoffMid * 1000) {
			// Dot at 300 degrees, the orange/green boundary: x = cx + r/2, and y is r·sin 60°
			// above the center.
			drawDot(canvas,
					width / 2 + (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius)
							* (float) Math.cos(Math.PI / 3),
					gaugeHeight - arrowMarginBottom
							- (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius)
							* (float) Math.sin(Math.PI / 3), color);
		}
	}

	/**
	 * 
	 * Draws green zone
	 * 
	 * @param canvas
	 * @param color
	 */
	private void drawGreenZone(Canvas canvas, int color) {
		// Sweep is uncapped, from 0 at -90 degrees to 180 at 90 degrees; the orange and red arcs
		// drawn afterwards cover its first 120 degrees.
		drawArc(canvas, 180, 90 + arrowAngle, color);

		// Draw dot on right side of arc if arc passed point
		if (speed >= maxSpeed) {
			drawDot(canvas, width / 2 + getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius),
					gaugeHeight - arrowMarginBottom, color);
		}
	}

	/**
	 * 
	 * Draws the cutoff labels at their positions
	 * 
	 * @param canvas
	 */
	private void drawCutoffLabels(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(Res.ColorRes.v3_speedtest_tachometer_cutoffs_color));
		paint.setTextSize(getResources().getDimensionPixelOffset(Res.DimenRes.v3_speedtest_tachometer_cutoffs_text_size));
		paint.setAntiAlias(true);
		paint.setTypeface(FontManager.fontSetBFirst);

		// Min speed test value
		String title = String.format("%.0f", minSpeed);
		// Labels use the circle_radius_cutoffs dimension around the arc center at the same four
		// angles as the dots; the minimum and high labels are centered on the center line by half
		// the text height.
		Rect titleBounds = measureText(paint, title);
		canvas.drawText(
				title,
				width / 2 - getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs),
				gaugeHeight - arrowMarginBottom + titleBounds.height() / 2, paint);

		// Low speed cutoff
		title = String.format("%.0f", cutoffLow);
		// A fractional cutoff keeps one decimal, so 2.5 shows "2.5" and 15.0 shows "15"; the
		// minimum and high labels always drop decimals.
		if (cutoffLow != (int) cutoffLow) {
			title = String.format("%.1f", cutoffLow);
		}
		titleBounds = measureText(paint, title);
		canvas.drawText(
				title,
				width
						/ 2
						- getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs)
						* (1 - (float) Math.cos(Math.PI / 3)) - titleBounds.width() / 2,
				gaugeHeight
						- arrowMarginBottom
						- (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs)
						* (float) Math.sin(Math.PI / 3) + titleBounds.height(), paint);

		// middle speed cutoff
		title = String.format("%.0f", cutoffMid);
		if (cutoffMid != (int) cutoffMid) {
			title = String.format("%.1f", cutoffMid);
		}
		titleBounds = measureText(paint, title);
		canvas.drawText(
				title,
				width
						/ 2
						+ (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs)
						* (float) Math.cos(Math.PI / 3) - titleBounds.width() / 2,
				gaugeHeight
						- arrowMarginBottom
						- (float) getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs)
						* (float) Math.sin(Math.PI / 3) + titleBounds.height(), paint);

		// High cutoff
		title = String.format("%.0f", cutoffHigh);
		titleBounds = measureText(paint, title);
		canvas.drawText(
				title,
				width / 2 + getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_tachometer_circle_radius_cutoffs)
						- titleBounds.width() * 2 / 3, gaugeHeight - arrowMarginBottom + titleBounds.height() / 2, paint);

	}

	private Rect measureText(Paint paint, String text) {
		Rect titleBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), titleBounds);
		return titleBounds;
	}

	/**
	 * 
	 * Returns the red zone color for the current speed
	 * 
	 * */
	private int redZoneColor() {
		// Shades step by quarters of the low zone: with cutoffLow 15 each quarter is 3750, so 5000
		// picks red_speed_50 and 11250 or more picks the full red; exactly 0 is transparent.
		float fourthMaxLowSpeed = cutoffLow * 1000 / 4;
		if (speed == 0) {
			return getResources().getColor(Res.ColorRes.transpert);
		} else if (speed < fourthMaxLowSpeed) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_red_speed_75);
		} else if (speed < fourthMaxLowSpeed * 2) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_red_speed_50);
		} else if (speed < fourthMaxLowSpeed * 3) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_red_speed_25);
		}
		return getResources().getColor(Res.ColorRes.v3_speedtest_red_speed);
	}

	/**
	 * 
	 * Returns the orange zone color for the current speed
	 * 
	 * */
	private int orangeZoneColor() {
		// Same quarter steps over the middle zone starting at cutoffLow * 1000; with defaults,
		// 20000 lies 5000 into it and picks orange_speed_50.
		float fourthMaxMidSpeed = ( cutoffMid - cutoffLow) * 1000 / 4;
		
		if (speed < cutoffLow * 1000) {
			return getResources().getColor(Res.ColorRes.transpert);
		} 
		if (speed < cutoffLow * 1000 + fourthMaxMidSpeed) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_orange_speed_75);
		} else if (speed < 2 * fourthMaxMidSpeed + cutoffLow * 1000) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_orange_speed_50);
		} else if (speed < 3 * fourthMaxMidSpeed + cutoffLow * 1000) {
			return getResources().getColor(Res.ColorRes.v3_speedtest_orange_speed_25);
		} else {
			return getResources().getColor(Res.ColorRes.v3_speedtest_orange_speed);
		}
	}

	/**
	 * 
	 * Returns the green zone color for the current speed
	 * 
	 * */
	private int greenZoneColor() {
		// Quarters span cutoffMid * 1000 to maxSpeed: with defaults 70000 / 4 = 17500, so 60000
		// falls in the second quarter and picks green_speed_50.
		float fourthMaxHightSpeed = (maxSpeed - cutoffMid * 1000) / 4;
		if (speed < cutoffMid * 1000 ) {
			return getResources().getColor(Res.ColorRes.transpert);
		} else {
			if (speed < cutoffMid * 1000 + fourthMaxHightSpeed) {
				return getResources().getColor(Res.ColorRes.v3_speedtest_green_speed_75);
			} else if (speed < cutoffMid * 1000 + 2 * fourthMaxHightSpeed) {
				return getResources().getColor(Res.ColorRes.v3_speedtest_green_speed_50);
			} else if (speed < cutoffMid * 1000 + 3 * fourthMaxHightSpeed) {
				return getResources().getColor(Res.ColorRes.v3_speedtest_green_speed_25);
			} else {
				return getResources().getColor(Res.ColorRes.v3_speedtest_green_speed);
			}
		}
	}
}
