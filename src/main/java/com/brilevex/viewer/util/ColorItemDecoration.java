package com.brilevex.viewer.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a one-dp line of the given color below each item, indented from the left.
 */
public final class ColorItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;
    private final int inset;

    public ColorItemDecoration(Context context, int insetDp, int color) {
        this.paint.setColor(color);
        this.height = Math.max(1, DisplayUtils.dpToPx(context, 1));
        this.inset = DisplayUtils.dpToPx(context, insetDp);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawRect(child.getLeft() + inset, child.getBottom(), child.getRight(), child.getBottom() + height, paint);
        }
    }
}
