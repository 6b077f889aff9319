package com.brilevex.viewer.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.brilevex.viewer.R;

/**
 * The arrow on the bottom sheet button: it points up while the sheet is collapsed and turns to
 * point down as the sheet opens (progress 0 to 1).
 */
final class SheetArrowDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private float progress;

	SheetArrowDrawable(Context context) {
		paint.setColor(ContextCompat.getColor(context, R.color.white));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 2);
	}

	void setProgress(float progress) {
		this.progress = progress;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float w = bounds.width() / 4f;
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// The tip moves from above the center (up arrow) to below it (down arrow).
		float tip = (1 - 2 * progress) * w / 2;
		path.reset();
		path.moveTo(cx - w, cy + tip);
		path.lineTo(cx, cy - tip);
		path.lineTo(cx + w, cy + tip);
		canvas.drawPath(path, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return -1;
	}
}
