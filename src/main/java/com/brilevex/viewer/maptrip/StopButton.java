/*
 * Draws a round red stop button with a white square and a progress ring, and asks for a
 * press-and-hold. On touch down a 700 ms animator sweeps the ring from 0 to 360 degrees. Lifting
 * the finger before the sweep finishes reverses the ring in 400 ms and fires a click. Letting the
 * sweep finish fires a long click 100 ms later and then reverses, unless press() has set holding.
 * The holding and reversing flags are shared by the touch handler, press/release and the animator
 * listener, and decide which path runs.
 */
package com.brilevex.viewer.maptrip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.brilevex.viewer.R;

public class StopButton extends View {

    private Paint progressPaint;
    private Paint redPaint;
    private Paint whitePaint;
    private Paint shadowPaint;

    /**
     * Resource dimensions in pixels. defaultSize caps the view whenever the parent does not fix a
     * side exactly.
     */
    private float defaultSize;
    private float padding;
    private float progressStroke;
    private float progressSpacing;
    private float shadowOffset;

    /**
     * Geometry worked out in onMeasure and only read in onDraw.
     */
    private PointF center;
    private RectF squareBounds;
    private RectF arcBounds;
    private float innerRadius;
    /**
     * Current arc of the ring in degrees, from 0 to 360, set on each animator frame.
     */
    private float sweepAngle;

    /**
     * holding is set by press() and cleared by release() or at the end of an animation; while it
     * is true, a finished sweep neither fires a long click nor reverses. reversing is true while
     * the ring runs backwards or is about to.
     */
    private boolean holding;
    private boolean reversing;

    private ValueAnimator progressAnimator;

    public StopButton(Context context) {
        super(context);
        init();
    }

    public StopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StopButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The shadow paint uses a BlurMaskFilter, which is not applied under hardware
        // acceleration, so the view draws on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        Resources res = getResources();
        defaultSize = res.getDimension(R.dimen.stop_button_default_dimension);
        padding = res.getDimension(R.dimen.stop_button_padding);
        progressStroke = res.getDimension(R.dimen.stop_button_progress_stroke);
        progressSpacing = res.getDimension(R.dimen.stop_button_progress_spacing);
        shadowOffset = res.getDimension(R.dimen.spot_button_shadow_offset);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(res.getDimension(R.dimen.stop_button_progress_stroke));
        progressPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.stop_button_progress));
        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red));
        shadowPaint = new Paint();
        shadowPaint.setDither(true);
        // Black blurred at alpha 60 of 255 gives a soft shadow under the red circle.
        shadowPaint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));
        shadowPaint.setAlpha(60);
        whitePaint = new Paint();
        whitePaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
        center = new PointF();
        squareBounds = new RectF();
        arcBounds = new RectF();
        ProgressAnimationListener progressAnimationListener = new ProgressAnimationListener();
        // The animated value is the ring angle itself. The one listener both redraws on each frame
        // and handles the end of the forward and reverse runs.
        progressAnimator = ValueAnimator.ofFloat(0.0f, 360.0f);
        progressAnimator.addUpdateListener(progressAnimationListener);
        progressAnimator.addListener(progressAnimationListener);
        progressAnimator.setDuration(700L);
        progressAnimator.setInterpolator(new LinearInterpolator());
        reversing = false;
        holding = false;
        sweepAngle = 0;
        setContentDescription(getResources().getString(R.string.map_trip_stop_button_description));
    }

    /**
     * Stops any running animation and empties the ring. reversing is cleared after cancel()
     * because cancel also runs onAnimationEnd, which can change it.
     */
    final void press() {
        holding = true;
        progressAnimator.cancel();
        reversing = false;
        sweepAngle = 0;
    }

    final void release() {
        holding = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact size, each side is capped at defaultSize.
        if (wMode != MeasureSpec.EXACTLY) {
            if (wSize > defaultSize) {
                wSize = (int) defaultSize;
            }
        }
        if (hMode != MeasureSpec.EXACTLY) {
            if (hSize > defaultSize) {
                hSize = (int) defaultSize;
            }
        }
        // If only one side is exact, the other copies it and the view stays square: an exact 200
        // px width with a wrap_content height gives 200 by 200.
        if (wMode == MeasureSpec.EXACTLY) {
            if (hMode != MeasureSpec.EXACTLY) {
                hSize = wSize;
            }
        } else if (hMode == MeasureSpec.EXACTLY) {
            if (wMode != MeasureSpec.EXACTLY) {
                wSize = hSize;
            }
        }
        setMeasuredDimension(wSize, hSize);
        // Layout works inside the padding. With a 200 px width and 10 px padding, w is 180 and
        // halfWidth is 90. The square is 44 px wide, because 45 is halved with integer division
        // and then doubled. A 6 px stroke and 4 px spacing give the red circle a radius of 80.
        int w = (int) (wSize - (2 * padding));
        int h = (int) (hSize - (2 * padding));
        int square = w / 4;
        float halfWidth = w / 2;
        float halfStroke = progressStroke / 2.0f;
        innerRadius = (halfWidth - progressStroke) - progressSpacing;
        // Center x uses halfWidth but center y uses half of h, so the circle is centered in the
        // padded height even when the view is not square.
        center.set(padding + halfWidth, padding + (h / 2));
        RectF rectF = squareBounds;
        float f = center.x;
        float halfSquare = square / 2;
        rectF.set(f - halfSquare, center.y - halfSquare, center.x + halfSquare, halfSquare + center.y);
        // The arc bounds are inset by half the stroke so the ring's outer edge lies on halfWidth,
        // leaving progressSpacing between the ring and the red circle; the arc radius is 87 in the
        // example above.
        arcBounds.set(center.x - (halfWidth - halfStroke), center.y - (halfWidth - halfStroke), center.x + (halfWidth - halfStroke), center.y + (halfWidth - halfStroke));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order matters. The shadow, shifted down by shadowOffset, goes first so the red
        // circle covers it, then the white square, then the ring on top. The arc starts at 270
        // degrees, the top of the circle, and grows clockwise by sweepAngle.
        canvas.drawCircle(center.x, center.y + shadowOffset, innerRadius, shadowPaint);
        canvas.drawCircle(center.x, center.y, innerRadius, redPaint);
        canvas.drawRect(squareBounds, whitePaint);
        canvas.drawArc(arcBounds, 270.0f, sweepAngle, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down while the animator runs, such as during a reverse, is consumed but does
                // not restart it. Otherwise the forward run is set back to 700 ms and linear,
                // because a reverse may have left 400 ms and easing in place.
                if (!progressAnimator.isRunning()) {
                    progressAnimator.setDuration(700L);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.start();
                }
                // Returning true on down is what makes the view receive the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                // Only an early release counts. Once the sweep has finished, reversing is already
                // true or the animator has stopped, so no click fires.
                if (progressAnimator.isRunning() && !reversing) {
                    reversing = true;
                    // The elapsed share of the 700 ms run carries over to the 400 ms reverse, so
                    // the reverse starts where the ring is. Released at 350 ms, the ratio is 0.5
                    // and the play time becomes 200 ms. The ring is at 180 degrees and shrinks
                    // back over about 200 ms.
                    float ratio = ((float) progressAnimator.getCurrentPlayTime()) /
                            700.0f;
                    progressAnimator.setDuration(400L);
                    progressAnimator.setCurrentPlayTime((long) (ratio *
                            400.0f));
                    progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    progressAnimator.reverse();
                    performClick();
                }
                return true;
            default:
                // Other actions, move and cancel among them, are not consumed here.
                return false;
        }

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sequences the forward and reverse phases. onAnimationEnd runs after each forward run, each
     * reverse run and each cancel().
     */
    final class ProgressAnimationListener extends AnimatorListenerAdapter implements
            ValueAnimator.AnimatorUpdateListener {

        @Override
        public final void onAnimationEnd(Animator animation) {
            // End of the forward run: mark the reverse phase. Unless held, fire a long click and
            // start shrinking the ring 100 ms later, so the full ring stays drawn for that moment.
            if (!reversing) {
                reversing = true;
                if (!holding) {
                    // new Handler() binds to the looper of the thread running the animation
                    // callbacks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            performLongClick();
                            progressAnimator.setDuration(400L);
                            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            progressAnimator.reverse();
                        }
                    }, 100L);
                }
            } else {
                // End of the reverse run: the next touch starts a fresh forward cycle.
                reversing = false;
            }
            holding = false;
            invalidate();
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            // Gives 0 up to 360 on a forward run and back down toward 0 on a reverse run.
            Float fValue = (Float) animation.getAnimatedValue();
            sweepAngle = fValue.floatValue();
            invalidate();
        }
    }

}
