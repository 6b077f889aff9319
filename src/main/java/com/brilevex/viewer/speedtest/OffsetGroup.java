package com.brilevex.viewer.speedtest;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Shapes of the dial that move together: an offset moves every rectangle and point added.
 */
final class OffsetGroup {

    private final List<RectF> rects = new ArrayList<>();
    private final List<PointF> points = new ArrayList<>();

    void add(RectF rect) {
        rects.add(rect);
    }

    void add(PointF point) {
        points.add(point);
    }

    void offset(float dx, float dy) {
        for (RectF rect : rects) {
            rect.offset(dx, dy);
        }
        for (PointF point : points) {
            point.offset(dx, dy);
        }
    }
}
