/*
 * Draws a round speed-test badge: a filled outer circle, an inner circle whose color callers set,
 * and a download or upload bitmap picked by a styled attribute. onMeasure squares the view and
 * computes the radius, center and icon bounds, and onDraw paints from them, so drawing depends on
 * a prior measure pass.
 */
package com.brilevex.viewer.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.viewer.R;
import com.brilevex.viewer.res.NumberPickerStyleable;
import com.brilevex.viewer.util.DisplayUtils;

public class SpeedTestIcon extends View {
    private PointF center;
    private RectF iconBounds;

    private Paint innerPaint;
    private Paint outerPaint;
    private Paint bitmapPaint;

    /**
     * Inner circle radius, set in onMeasure and read in onDraw.
     */
    private float radius;

    private Bitmap icon;

    public SpeedTestIcon(Context c) {
        super(c);
        initialize(null);
    }

    public SpeedTestIcon(Context c, AttributeSet attrs) {
        super(c, attrs);
        initialize(attrs);
    }

    public SpeedTestIcon(Context c, AttributeSet attrs, int s) {
        super(c, attrs, s);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // Only index 0 of the styled array is read; with null attrs or no value it defaults to 0,
        // which selects the download bitmap below.
        final TypedArray types = getContext().getTheme().obtainStyledAttributes(attrs, NumberPickerStyleable.speedTestIconAttrs, 0, 0);
        final int type;

        try {
            type = types.getInt(0, 0);
        }
        finally {
            // Recycled in finally so the TypedArray is released even if reading it throws.
            types.recycle();
        }

        outerPaint = new Paint();
        outerPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        outerPaint.setAntiAlias(true);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);

        bitmapPaint = new Paint();

        center = new PointF();

        if (type == 0) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_download);
        }
        else if (type == 1) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_upload);
        }

        iconBounds = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // When exactly one side is EXACTLY, the other copies it to keep a square; when both are
        // EXACTLY, no branch matches and both given sizes stand.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {    // square size
            height = width;
        }
        else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            width = height;
        }
        else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // Both AT_MOST gives a fixed 18dp square, whatever limit was passed.
            width = DisplayUtils.dpToPx(getContext(), 18.0f);
            height = DisplayUtils.dpToPx(getContext(), 18.0f);
        }
        else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED) {
            width = DisplayUtils.dpToPx(getContext(), 18.0f);
            height = width;
        }
        else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.AT_MOST) {
            width = DisplayUtils.dpToPx(getContext(), 18.0f);
            height = width;
        }
        else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            width = DisplayUtils.dpToPx(getContext(), 18.0f);
            height = width;
        }

        // The inner radius is 90% of half the width, so a 100px view gets radius 45 inside the
        // outer circle of radius 50, leaving a 5px outer ring.
        radius = 0.9f * width / 2.0f;

        // The icon fills the central 80%: for 100x100, w = h = 80 and x = y = 10, so the bounds
        // are 10,10 to 90,90.
        final float w = width * 0.8f;
        final float h = height * 0.8f;
        final float x = (width - w) / 2.0f;
        final float y = (height - h) / 2.0f;

        // Integer division, so a 101px side puts the center at 50, not 50.5.
        center.set(width / 2, height / 2);
        iconBounds.set(x, y, x + w, y + h);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Draw order sets layering: outer circle, then inner circle over it, then the bitmap on
        // top.
        c.drawCircle(center.x, center.y, getMeasuredWidth() / 2, outerPaint);
        c.drawCircle(center.x, center.y, radius, innerPaint);
        // A null source rect scales the whole bitmap into iconBounds.
        c.drawBitmap(icon, null, iconBounds, bitmapPaint);
    }

    /**
     * Takes a color resource id, not a color value; the new color shows the next time the view
     * draws.
     */
    public final void setInnerColor(int colorId) {
        final int color = ContextCompat.getColor(getContext(), colorId);

        innerPaint.setColor(color);
    }
}
