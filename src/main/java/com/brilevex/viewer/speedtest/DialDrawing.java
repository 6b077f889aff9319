package com.brilevex.viewer.speedtest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * Paint and layout helpers of the speed test dial and result screens.
 */
final class DialDrawing {

    /**
     * Sweep angles of the four scale values, from the left end of the dial arc.
     */
    private static final float[] SCALE_ANGLES = {0f, 50f, 130f, 180f};

    private DialDrawing() {
    }

    private static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    static Paint createTextPaint(Context context, int sizeSp, Typeface typeface) {
        return createColoredTextPaint(context, Color.WHITE, sizeSp, typeface);
    }

    static Paint createColoredTextPaint(Context context, int color, int sizeSp, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(sp(context, sizeSp));
        paint.setTypeface(typeface);
        return paint;
    }

    static Paint createStrokePaint(Context context, int widthDp, boolean roundCap) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dp(context, widthDp));
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        return paint;
    }

    /**
     * A translucent white stroke for the unfilled part of an arc.
     */
    static Paint createTrackPaint(Context context, int alpha, int widthDp, boolean roundCap) {
        Paint paint = createStrokePaint(context, widthDp, roundCap);
        paint.setAlpha(alpha);
        return paint;
    }

    static void centerRect(RectF rect, float centerX, float centerY, int width, int height) {
        rect.set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
    }

    /**
     * Sizes the paint so the text fits the given width and height (-1 leaves that side free), and
     * puts its drawing position so the text is centered on the given point.
     */
    static void fitText(Context context, Paint paint, PointF position, String text, float centerX, float centerY,
                        float maxWidth, float maxHeight) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float scale = 1f;
        if (maxHeight > 0 && bounds.height() > 0) {
            scale = maxHeight / bounds.height();
        }
        if (maxWidth > 0 && bounds.width() * scale > maxWidth) {
            scale = maxWidth / bounds.width();
        }
        paint.setTextSize(paint.getTextSize() * scale);
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = centerX;
        if (paint.getTextAlign() == Paint.Align.LEFT) {
            x -= bounds.width() / 2f;
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            x += bounds.width() / 2f;
        }
        position.set(x, centerY + bounds.height() / 2f);
    }

    /**
     * Puts a label on the circle of the given radius around the rectangle's center, at the angle
     * in degrees (0 right, -90 up); align -1 ends the text at that point, 1 starts it there.
     */
    static void placeLabel(PointF position, Paint paint, String text, RectF around, float radius, int angle, int align) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        double radians = Math.toRadians(angle);
        float x = around.centerX() + (float) (radius * Math.cos(radians));
        float y = around.centerY() + (float) (radius * Math.sin(radians)) + bounds.height() / 2f;
        if (align < 0) {
            x -= bounds.width();
        }
        position.set(x, y);
    }

    /**
     * The sweep angle of a value on a four-step scale: linear between the scale values, 0 below
     * the first and 180 above the last.
     */
    static float valueToAngle(float[] scale, float value) {
        if (value <= scale[0]) {
            return SCALE_ANGLES[0];
        }
        for (int i = 1; i < scale.length; i++) {
            if (value <= scale[i]) {
                float part = (value - scale[i - 1]) / (scale[i] - scale[i - 1]);
                return SCALE_ANGLES[i - 1] + part * (SCALE_ANGLES[i] - SCALE_ANGLES[i - 1]);
            }
        }
        return SCALE_ANGLES[SCALE_ANGLES.length - 1];
    }

    /**
     * The network name with its kind, such as "Carrier (LTE)".
     */
    static String describe(Context context, String name, NetworkType networkType) {
        String label = networkType != null ? networkType.getLabel(context) : "";
        if (name == null || name.isEmpty()) {
            return label;
        }
        return label.isEmpty() ? name : name + " (" + label + ")";
    }
}
