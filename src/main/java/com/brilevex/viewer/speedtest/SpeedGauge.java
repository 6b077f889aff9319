package com.brilevex.viewer.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;

/**
 * One of the small gauges below the dial: a ring that fills with the test's progress, the
 * result in the middle and the test's title under it. Its shapes form one offset group, so
 * animations can move the gauge as a whole.
 */
final class SpeedGauge {

    private final String title;
    private final RectF ring = new RectF();
    private final PointF valuePos = new PointF();
    private final PointF titlePos = new PointF();
    private final OffsetGroup offsetGroup = new OffsetGroup();
    private final Paint trackPaint;
    private final Paint arcPaint;
    private final Paint valuePaint;
    private final Paint titlePaint;
    private final float strokeWidth;
    private boolean active;
    private int color = Color.WHITE;
    private int baseAlpha = 255;
    private int contentAlpha = 255;
    private int resultAlpha = 0;

    SpeedGauge(Context context, TestType type) {
        this.title = type.getTitle(context);
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        trackPaint = DialDrawing.createTrackPaint(context, 60, 3, false);
        arcPaint = DialDrawing.createStrokePaint(context, 3, true);
        valuePaint = DialDrawing.createTextPaint(context, 14, null);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint = DialDrawing.createTextPaint(context, 10, null);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        offsetGroup.add(ring);
        offsetGroup.add(valuePos);
        offsetGroup.add(titlePos);
    }

    OffsetGroup getOffsetGroup() {
        return offsetGroup;
    }

    void layout(int centerX, int centerY, float size) {
        float radius = size / 2 - strokeWidth;
        ring.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        valuePaint.setTextSize(radius * 0.6f);
        titlePaint.setTextSize(radius * 0.35f);
        valuePos.set(centerX, centerY + valuePaint.getTextSize() / 3);
        titlePos.set(centerX, ring.bottom + strokeWidth + titlePaint.getTextSize() * 1.2f);
    }

    void layout(int centerX, int centerY, int size) {
        layout(centerX, centerY, (float) size);
    }

    void activate() {
        active = true;
    }

    void reset() {
        active = false;
        color = Color.WHITE;
        contentAlpha = 255;
        resultAlpha = 0;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setBaseAlpha(int alpha) {
        this.baseAlpha = alpha;
    }

    void setFadeOutAlpha(int alpha) {
        this.contentAlpha = alpha;
    }

    void setFadeInAlpha(int alpha) {
        this.contentAlpha = alpha;
    }

    void setResultAlpha(int alpha) {
        this.resultAlpha = alpha;
    }

    void draw(Canvas canvas, float progress, String text) {
        int alpha = baseAlpha * contentAlpha / 255;
        trackPaint.setAlpha(60 * alpha / 255);
        canvas.drawArc(ring, 0f, 360f, false, trackPaint);
        titlePaint.setAlpha(alpha);
        canvas.drawText(title, titlePos.x, titlePos.y, titlePaint);
        if (active) {
            arcPaint.setColor(color);
            arcPaint.setAlpha(alpha);
            canvas.drawArc(ring, -90f, 360f * Math.max(0f, Math.min(1f, progress)), false, arcPaint);
            if (text != null) {
                // The result shows at least half strong while testing, fully once results are up.
                valuePaint.setAlpha(alpha * Math.max(128, resultAlpha) / 255);
                canvas.drawText(text, valuePos.x, valuePos.y, valuePaint);
            }
        }
    }
}
