/*
 * Draws a circular progress arc that sweeps clockwise from the top as progress approaches
 * runAndSleepTimeMs. setupRunAndSleepTimeMs sets the total and re-arms the bar, and updateProgress
 * moves the arc and sets its color and size. finish draws a full circle and freezes the bar until
 * the next setup.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import telsavan.resources.Res;

public class V3SpeedTestProgressBar extends View {

    public static final String TAG = V3SpeedTestProgressBar.class.getSimpleName();

    private int progress;
    /**
     * Must stay positive because it divides the sweep in onDraw; the starting value of 1 avoids a
     * division by zero before setup.
     */
    private int runAndSleepTimeMs = 1;
    private boolean pingMode = false;

    private RectF arcBounds = new RectF();
    private Paint paint = new Paint();
    public boolean stopped = false;
    private int color;


    public V3SpeedTestProgressBar(Context context) {
        super(context);
    }

    public V3SpeedTestProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(getResources().getDimension(Res.DimenRes.stroke_width));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int margin = getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_progress_margin);
        int size;
        if(pingMode)
        size = getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_progress_size_ping);
        else
        size = getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_progress_size);

        arcBounds.set(margin, margin, size - margin, size - margin);

        // Integer sweep: progress 500 of 2000 gives 90 degrees, starting at -90, which is twelve
        // o'clock.
        canvas.drawArc(arcBounds, -90,  (progress * 360 / runAndSleepTimeMs),  false, paint);
    }


    public void updateProgress(int color,int progress,boolean pingMode) {
        if(!stopped) {
            this.progress = progress;
            this.color = color;
            paint.setColor(this.color);
            this.pingMode = pingMode;


            invalidate();
        }
    }

    public void finish(int color) {
        // Pushing progress past the total forces a full circle: with a total of 2000, 2010 × 360 /
        // 2000 = 361 degrees. Setting stopped afterwards turns later updateProgress calls into
        // no-ops.
        this.progress = runAndSleepTimeMs + 10;
        this.color = color;
        paint.setColor(this.color);
        invalidate();
        stopped = true;

    }

    public void finishWithPing(int color,boolean pingMode) {
        this.pingMode = pingMode;
        finish(color);
    }

    public void setupRunAndSleepTimeMs(int runAndSleepTimeMs) {
        this.runAndSleepTimeMs = runAndSleepTimeMs;
        stopped = false;
    }

}
