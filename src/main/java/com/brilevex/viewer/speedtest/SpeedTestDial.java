/*
 * Draws and animates a network speed test dial as one Android view: a background image, a circular
 * track around a faded logo, a colored sweep arc with tick labels, the live value with its title
 * and unit, three small SpeedGauge dials for download, upload and ping, a bytes-used line, and two
 * outlined result lines. Callers drive it in order: startDownload, then repeated
 * setDownloadProgress, then startUpload and setUploadProgress, then startPing and setPingProgress,
 * then startResultsAnimation. showResults can replace that whole sequence. The DialState field
 * selects what onDraw paints. onMeasure computes every position, and the ValueAnimator listeners
 * shift those positions through OffsetGroup deltas. reset returns the dial to INITIAL, either at
 * once or animated, and the DialListener hears when an animated change finishes.
 */
package com.brilevex.viewer.speedtest;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;

import com.brilevex.viewer.R;
import com.brilevex.viewer.util.DisplayUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class SpeedTestDial extends View {
    /**
     * DOWNLOAD, UPLOAD and PING are the live test states. ANIMATING covers the move into RESULTS
     * and RESETTING the move back out. onDraw, reset, isBusy and startResultsAnimation all branch
     * on these values.
     */
    enum DialState
    {
        INITIAL, DOWNLOAD, UPLOAD, PING, ANIMATING, RESULTS, RESETTING;
    }
    
    /**
     * Both callbacks come only from StateAnimationListener, when the upload gauge's arc animator
     * ends. onResultsReady follows the move from ANIMATING to RESULTS, and onReset follows
     * RESETTING to INITIAL. The instant reset of a running test calls neither.
     */
    public interface DialListener
    {
        void onResultsReady();
        void onReset();
    }

    /**
     * Regular constructor
     * 
     * @param context
     *            context from where the view is instantiated
     */
    public SpeedTestDial(Context context)
    {
        super(context);
        // Every constructor ends in initialize. All paints, rectangles and gauges are created
        // there, so it must run before any measure or draw pass touches them.
        initialize();
    }

    /**
     * View constructor
     * 
     * @param context
     *            context from where the view is instantiated
     * @param attrs
     *            Attributes for rendering the view
     */
    public SpeedTestDial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * View constructor
     * 
     * @param context
     *            context from where the view is instantiated
     * @param attrs
     *            Attributes for rendering the view
     * @param defStyle
     *            Style for rendering the view
     */
    public SpeedTestDial(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Builds every drawing object and default value but computes no positions. The RectF and
     * PointF fields created here stay empty until onMeasure fills them, and tickLabels stays unset
     * until startDownload or startUpload assigns it.
     */
    private void initialize()
    {
        topLabel = "";
        // Each test's four scale values are the Mbps figures that sit at the four angles in
        // tickAngles, with matching label strings. setDownloadScale and setUploadScale overwrite
        // both arrays in place rather than replacing them.
        downloadScaleValues = new float[]  { 0.0f,  20.0f,   50.0f, 120.0f };
        downloadScaleLabels = new String[] { "0",   "20",     "50",   "120" };
        uploadScaleValues = new float[]    { 0.0f,  20.0f,   50.0f, 120.0f };
        uploadScaleLabels = new String[]   { "0",   "20",     "50",   "120" };
        state = DialState.INITIAL;
        
        // fractionFormat always shows two decimals (3.5 becomes "3.50") and is used for speeds and
        // the MB-used line. tickFormat drops trailing zeros up to two decimals (20.0 becomes "20",
        // 2.5 stays "2.5") and is used for scale labels. integerFormat rounds ping to whole
        // milliseconds.
        fractionFormat = new DecimalFormat();
        fractionFormat.setMaximumFractionDigits(2);
        fractionFormat.setMinimumFractionDigits(2);
        tickFormat = new DecimalFormat();
        tickFormat.setMaximumFractionDigits(2);
        tickFormat.setMinimumFractionDigits(0);
        integerFormat = new DecimalFormat();
        integerFormat.setMaximumFractionDigits(0);
        downloadText = fractionFormat.format(0);
        uploadText = fractionFormat.format(0);
        pingText = integerFormat.format(0);
        downloadBytes = 0;
        uploadBytes = 0;
        downloadProgress = 0.0f;
        uploadProgress = 0.0f;
        pingProgress = 0.0f;
        unit = "Mbps Download";
        
        // The screen size is read once here. onMeasure uses its smaller side only when neither
        // measure spec limits the view.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        
        // The bold face for most texts comes from a font asset named in a string resource. The
        // large value text uses a bold form of the Helvetica asset.
        Typeface typeMetroBold = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.custom_font));
        Typeface typeHelveticaRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue.ttf");
        Typeface typeHelveticaBold = Typeface.create(typeHelveticaRegular, Typeface.BOLD);
        int colorDarkGray = ContextCompat.getColor(getContext(), R.color.darkGray);
        colorGreen  = ContextCompat.getColor(getContext(), R.color.speed_test_green);
        colorYellow = ContextCompat.getColor(getContext(), R.color.speed_test_yellow);
        colorRed    = ContextCompat.getColor(getContext(), R.color.speed_test_red);
        colorPing   = ContextCompat.getColor(getContext(), R.color.speed_test_ping);

        // Dial background
        background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        dialBounds = new RectF();

        // Gradient brush, the color values are constant, but the position will be computed each onMeasure()
        gradientColors = new int[4];
        gradientColors[0] = ContextCompat.getColor(getContext(), R.color.speed_test_gradient_top);
        gradientColors[1] = ContextCompat.getColor(getContext(), R.color.speed_test_gradient_bottom);
        // With four colors and no positions array, LinearGradient spaces the stops evenly at 0,
        // 1/3, 2/3 and 1. The fill therefore blends from the top color to the bottom color over
        // its first third and stays the bottom color below that.
        gradientColors[2] = gradientColors[1];
        gradientColors[3] = gradientColors[1];
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        fillRect = new Rect();
        
        // Main logo in the center of the dial
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_speedtest_center_logo);
        // Covers the whole logo bitmap, which onDraw scales into logoRect.
        logoSrcRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
        logoRect = new RectF();
        logoPaint = new Paint();
        // An alpha of 76 out of 255 draws the logo at roughly 30% opacity.
        logoPaint.setAlpha(76);

        // Top label text
        topLabelPaint = DialDrawing.createTextPaint(getContext(), 28, typeMetroBold);
        topLabelPos = new PointF();
        
        // Track + sweeper
        trackPaint = DialDrawing.createTrackPaint(getContext(), 30, 6, false);
        sweepPaint = DialDrawing.createStrokePaint(getContext(), 6, true);
        gaugeRect = new RectF();
        // SweepGradient angles start at 3 o'clock and run clockwise, so positions 0.5, 0.75 and
        // 1.0 fall at 180°, 270° and 360°. Everything before 0.5 is clamped to red. Because the
        // sweep arc starts at 180°, it reads red at 9 o'clock, yellow at the top and green back at
        // 3 o'clock.
        sweepColors = new int[3];
        sweepColors[0] = colorRed;
        sweepColors[1] = colorYellow;
        sweepColors[2] = colorGreen;
        sweepPositions = new float[] { 0.5f, 0.75f, 1.0f };
        
        // Marker at the end of the sweeper
        markerPaint = DialDrawing.createStrokePaint(getContext(), 12, true);
        
        // Gauge labels
        tickLabelPaint = DialDrawing.createTextPaint(getContext(), 16, typeMetroBold);
        // These four points are filled by layoutTickLabels, one per tick angle.
        tickLabel0Pos = new PointF();
        tickLabel1Pos = new PointF();
        tickLabel2Pos = new PointF();
        tickLabel3Pos = new PointF();
        
        // Result texts
        titlePaint = DialDrawing.createTextPaint(getContext(), 18, typeMetroBold);
        // The title, unit and value positions are computed in onMeasure by fitting sample strings,
        // not the live texts.
        titlePos = new PointF();
        unitPaint = DialDrawing.createTextPaint(getContext(), 14, typeMetroBold);
        unitPos = new PointF();
        valuePaint = DialDrawing.createTextPaint(getContext(), 42, typeHelveticaBold);
        valuePos = new PointF();
        
        // Speed gauges
        downloadGauge = new SpeedGauge(getContext(), TestType.DOWNLOAD);
        // Each gauge receives its TestType. The ping gauge is later laid out at half the size of
        // the other two.
        uploadGauge   = new SpeedGauge(getContext(), TestType.UPLOAD);
        pingGauge     = new SpeedGauge(getContext(), TestType.PING);
        
        // Bytes used
        usedPaint = DialDrawing.createColoredTextPaint(getContext(), colorDarkGray, 14, typeHelveticaRegular);
        // The usage text is drawn in dark gray with the regular face. FadeAllListener and
        // showResults change its alpha.
        usedPos = new PointF();
        
        // Result boxes
        outlinePaint = new Paint();
        // Each result box is only placeholderThickness pixels tall, so drawing it as a filled rect
        // makes it appear as a thin horizontal line.
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.text_light));
        resultPaint = DialDrawing.createTextPaint(getContext(), 15, typeMetroBold);
        resultPaint.setTextAlign(Paint.Align.CENTER);
        resultTopBox    = new RectF();
        resultBottomBox = new RectF();
        resultTopPos    = new PointF();
        resultBottomPos = new PointF();
        // Grouping the two lines and the two text positions lets one OffsetUpdateListener slide
        // the whole results block vertically.
        resultOffsets = new OffsetGroup();
        resultOffsets.add(resultTopBox);
        resultOffsets.add(resultTopPos);
        resultOffsets.add(resultBottomPos);
        resultOffsets.add(resultBottomBox);
        resultTextBounds = new Rect();
    }
    
    /**
     * Converts the absolute values of a ValueAnimator into per-frame deltas on an OffsetGroup, so
     * the target ends up moved by (end − start) however many frames run. With ofFloat(200, 0) and
     * lastOffset 200, a frame at 150 shifts the group by −50, and the total shift is −200. The
     * constructor must receive the animator's start value, or the first frame would jump.
     * Overshoot values below the end just move the group past its target and back.
     */
    final class OffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener
    {
        private OffsetGroup offsetTarget;
        private float lastOffset;
        OffsetUpdateListener(OffsetGroup offsetTarget, float lastOffset)
        {
            this.offsetTarget = offsetTarget;
            this.lastOffset = lastOffset;
        }

        public final void onAnimationUpdate(ValueAnimator animation)
        {
            float newOffset = (float)animation.getAnimatedValue();
            float change = newOffset - lastOffset;
            offsetTarget.offset(0.0f, change);
            lastOffset = (float)animation.getAnimatedValue();
            invalidate();
        }
    }
    
    /**
     * Driven 1→0 to fade the live body out and 0→1 to fade it back in. The sweep, marker, title,
     * value, unit and usage paints follow the value, while the gauges' result texts use the
     * inverse alpha. fillRect.top slides between gaugeTop (at 1) and the bottom edge (at 0): with
     * height 1000 and gaugeTop 600, a value of 0.5 puts the top at 800.
     */
    final class FadeAllListener implements ValueAnimator.AnimatorUpdateListener
    {
        private SpeedTestDial dial;
        FadeAllListener()
        {
            dial = SpeedTestDial.this;
        }
        
        public final void onAnimationUpdate(ValueAnimator animation)
        {
            float value = (float)animation.getAnimatedValue();
            int alpha = (int)(255 * value);
            dial.sweepPaint.setAlpha(alpha);
            dial.markerPaint.setAlpha(alpha);
            dial.titlePaint.setAlpha(alpha);
            dial.valuePaint.setAlpha(alpha);
            dial.unitPaint.setAlpha(alpha);
            dial.usedPaint.setAlpha(alpha);
            dial.downloadGauge.setResultAlpha(255 - alpha);
            dial.uploadGauge.setResultAlpha(255 - alpha);
            dial.pingGauge.setResultAlpha(255 - alpha);
            dial.fillRect.top = (int)(dial.getMeasuredHeight() - (dial.getMeasuredHeight() - dial.gaugeTop) * value);
            invalidate();
        }
    }

    /**
     * Chooses the view size from the measure specs, then lays out every rectangle, text position,
     * gauge and shader from that size and the current state. Each branch below handles one pair of
     * modes. Only the case where both specs are EXACTLY reaches the final else.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	int width;
        int height;
        // With the width fixed and the height free, the height becomes 1.15 × width, so a width of
        // 400 gives a height of 460.
        if (widthMode == MeasureSpec.EXACTLY && (heightMode != MeasureSpec.EXACTLY))
        {
        	width = widthSize;
        	height = (int)(width * 1.15d);
        	new StringBuilder("wid -> ").append(width).append(", hgt -> ").append(height);
        }
        else if (heightMode == MeasureSpec.EXACTLY && (widthMode != MeasureSpec.EXACTLY))
        {
        	height = heightSize;
        	width = height;
        }
        else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST)
        {
        	// When both sides are at most some size, the result is a square of the smaller limit,
        	// so 600×400 becomes 400×400.
        	if (widthSize > heightSize)
        	{
        		width = heightSize;
        		height = heightSize;
        	}
        	else
        	{
        		width = widthSize;
        		height = widthSize;
        	}
        }
    	else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)
    	{
    	    // With the width limited and the height unspecified, the result is a square of the
    	    // width limit.
    	    width = widthSize;
    		height = width;
    	}
    	else if (widthMode == MeasureSpec.UNSPECIFIED
    			&& heightMode == MeasureSpec.AT_MOST)
    	{
    	    // With only the height limited, the result is a square of the height limit.
    	    width = heightSize;
    		height = width;
    	}
    	else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)
    	{
    		// Set the size from the smaller screen dimension
    		if (screenWidth > screenHeight)
    		{
    			width = screenHeight;
    			height = screenHeight;
    		}
    		else
    		{
    			width = screenWidth;
    			height = screenWidth;
    		}
    	}
    	else
    	{
    		// Both specs are EXACTLY here, so the given size is used unchanged.
    		width = widthSize;
    		height = heightSize;
    	}
    	
    	// The lower 40% of the height (dialGap) is the band below the main dial. For a 400×460
    	// view: dialGap 184, dialHeight 276, dialSize 288, gaugeSize 128, and local gaugeTop 27.
    	// This local gaugeTop is a margin and is separate from the field this.gaugeTop set further
    	// down.
    	int dialGap = (int)(height * 0.4f);
    	int dialHeight = height - dialGap;
    	int dialSize = (int)(width * 0.72d);
    	int gaugeSize = (int)(dialGap * 0.7d);
    	int gaugeTop = (int)(dialGap * 0.15d);
    	
        // Set the first target placeholder rectangle
        int placeholderHeight = DisplayUtils.dpToPx(getContext(), 40.0f);
        // The thickness is 1dp in pixels capped at 2, and placeholderGap is the space left between
        // the two lines. At density 2: placeholderHeight 80, thickness 2, gap 76.
        int placeholderThickness = Math.min(DisplayUtils.dpToPx(getContext(), 1.0f), 2);
        int placeholderGap = placeholderHeight - placeholderThickness * 2;
        
        // Layout the dial rectangles
        dialBounds.set(0, 0, width, height);
        // The logo is centered horizontally, with its center a sixth of its own height above
        // dialHeight. gaugeRect is a dialSize square sharing the logo's center, so the track
        // circles the logo.
        DialDrawing.centerRect(logoRect, width / 2, dialHeight - logo.getHeight() / 6, logo.getWidth(), logo.getHeight());
        DialDrawing.centerRect(gaugeRect, logoRect.centerX(), logoRect.centerY(), dialSize, dialSize);

        // Layout the top label text
        if (!topLabel.isEmpty())
        {
            // The top label is fitted centered at half of gaugeRect.top, limited to the full width
            // and to 22% of the space above the gauge.
            DialDrawing.fitText(getContext(), topLabelPaint, topLabelPos, topLabel, width / 2, gaugeRect.top / 2.0f, width, (int)(gaugeRect.top * 0.22d));
        }
        
        // Layout the test result texts
        float gaugeCenterToTop = gaugeRect.centerY() - gaugeRect.top;
        // The value is fitted first from the sample "0.00", halfway between the gauge top and the
        // gauge center. The title and unit are then placed relative to valuePos, so this order
        // must be kept: the title goes above the value and the unit between the value and the logo
        // top.
        DialDrawing.fitText(getContext(), valuePaint, valuePos, "0.00", width / 2, (gaugeRect.top + gaugeCenterToTop / 2.0f), -1, (gaugeCenterToTop / 5.0f));
        float valueTopToTagTop = (valuePos.y - resultTextBounds.height()) - gaugeRect.top;
        DialDrawing.fitText(getContext(), titlePaint, titlePos, "DOWNLOAD", width / 2, gaugeRect.top + valueTopToTagTop * 4 / 10.0f, -1, (valueTopToTagTop / 6.0f));
        float valueBottomToTagBottom = logoRect.top - valuePos.y;
        DialDrawing.fitText(getContext(), unitPaint, unitPos, "ms", width / 2, valuePos.y + valueBottomToTagBottom / 2.0f, -1, (valueBottomToTagBottom / 5.0f));
        
        // Determine various positions
        this.gaugeTop = height * 0.6f;
        // gaugeTop is the field at 60% of the height, where the gradient fill starts. gaugeArcY
        // adds the margin to give the small gauges' row during tests. resultsArcY sits two sweep
        // stroke widths below the main gauge's top, where the small gauges rest in RESULTS. For
        // height 460: gaugeTop 276 and gaugeArcY 303. fullHeight and resultsHeight (2/3 of the
        // height) are the endpoints for sliding the result lines.
        this.gaugeArcY = this.gaugeTop + gaugeTop;
        this.resultsArcY = this.gaugeRect.top + sweepPaint.getStrokeWidth() * 2;
        this.fullHeight = height;
        int resultsTop = height * 2 / 3;
        this.resultsHeight = resultsTop;
        // In RESULTS, for example after showResults calls requestLayout, the gauges sit straight
        // on the results row, the fill starts at the bottom edge and so has zero height, and the
        // result lines sit at 2/3 height. Otherwise the gauges use the lower row and the result
        // lines start at the bottom edge, from where startResultsAnimation slides them up.
        int gaugeRowY;
        int fillTop;
        if (state == DialState.RESULTS)
        {
            gaugeRowY = (int)resultsArcY;
            fillTop = height;
        }
        else
        {
            fillTop = (int)this.gaugeTop;
            gaugeRowY = (int)gaugeArcY;
            resultsTop = height;
        }
        fillRect.set(0, fillTop, width, height);

        // Determine the gauge positions
        int gaugeX = gaugeTop + gaugeSize / 2;
        // The download gauge's center is one margin plus half a gauge from the left, and upload
        // mirrors it from the right; a width of 400 gives x = 91 and 309. The ping gauge is
        // half-size and centered, with its center a quarter gauge below the row instead of half.
        int gaugeY = gaugeRowY + gaugeSize / 2;
        downloadGauge.layout(gaugeX, gaugeY, (float)gaugeSize);
        uploadGauge.layout(width - gaugeX, gaugeY, (float)gaugeSize);
        pingGauge.layout(width / 2, gaugeRowY + gaugeSize / 4, gaugeSize / 2);
        
        // Layout the usage text
        float heightBelowGauges = height - this.gaugeTop;
        // The usage text goes three quarters of the way down the band below gaugeTop. Its width
        // limit is the gap between the side gauges, width − 2·margin − 2·gaugeSize, which is 90
        // for a width of 400.
        float bytesPos = this.gaugeTop + heightBelowGauges * 3 / 4.0f;
        DialDrawing.fitText(getContext(), usedPaint, usedPos, "000.00 MB USED", width / 2, bytesPos, width - gaugeTop * 2 - gaugeSize * 2, -1);

        // Layout the result box lines
        DialDrawing.centerRect(resultTopBox,    width / 2, resultsTop + placeholderThickness / 2,                      width * 4 / 5, placeholderThickness);
        // Each line is 4/5 of the width. The top line's center is offset by half a thickness, so
        // its top edge lands exactly on resultsTop, and the bottom line follows placeholderGap
        // below. The result texts are laid out only once both exist.
        DialDrawing.centerRect(resultBottomBox, width / 2, resultTopBox.bottom + placeholderGap + placeholderThickness / 2, width * 4 / 5, placeholderThickness);
        if (resultTopText != null && resultBottomText != null)
        {
            layoutResultText();
        }
        
        // Set the background gradient position
        LinearGradient backgroundGradient = new LinearGradient(0, this.gaugeTop, 0, fillRect.bottom, gradientColors, null, Shader.TileMode.CLAMP);
        // The gradient runs from gaugeTop down to the bottom of the view. It and the sweep shader
        // are rebuilt on every measure because both depend on the new positions.
        backgroundPaint.setShader(backgroundGradient);
        
        // Set the sweep color gradient position
        SweepGradient sweepGradient = new SweepGradient(gaugeRect.centerX(), gaugeRect.centerY(), sweepColors, sweepPositions);
        sweepPaint.setShader(sweepGradient);
        
        // Set our new size
        setMeasuredDimension(width, height);
        // setMeasuredDimension must be called before onMeasure returns, and invalidate repaints
        // with the new layout.
        invalidate();
    }
    
    /**
     * Fits both result strings into the band between the two lines, inset by 4dp, using one shared
     * text size. It relies on the line rectangles that onMeasure has already placed. At density 2
     * with a gap of 76, the padding is 8, textAreaHeight is 76 − 8 − 8 − 8 = 52, and each string
     * is fitted to a height of 26.
     */
    private void layoutResultText()
    {
        float paddingSize = DisplayUtils.dpToPx(getContext(), 4.0f);
        float textAreaTop = resultTopBox.bottom + paddingSize;
        float textAreaBottom = resultBottomBox.top - paddingSize;
        float textAreaHeight = textAreaBottom - textAreaTop - paddingSize;
        float textAreaLeft = resultTopBox.left;
        float textAreaRight = resultTopBox.right;
        float textAreaWidth = textAreaRight - textAreaLeft;
        
        // The y argument 0 does not matter, because both positions are overwritten at the end of
        // this method.
        DialDrawing.fitText(getContext(), resultPaint, resultTopPos, resultTopText,    (int)resultTopBox.centerX(), 0, textAreaWidth, (textAreaHeight / 2.0f));
        float textSize = resultPaint.getTextSize();
        DialDrawing.fitText(getContext(), resultPaint, resultBottomPos, resultBottomText, (int)resultTopBox.centerX(), 0, textAreaWidth, (textAreaHeight / 2.0f));
        // If the bottom string allowed a larger size than the top one, the smaller top size is
        // restored so both lines render at the same size.
        if (textSize < resultPaint.getTextSize())
        {
            resultPaint.setTextSize(textSize);
            resultPaint.getTextBounds(resultTopText, 0, resultTopText.length(), resultTextBounds);
        }
        
        // Paint.ascent is negative, so subtracting half of (ascent + descent) from a target y
        // gives a baseline that centers the glyphs vertically on that y. The two targets are the
        // quarter and three-quarter points of the text band.
        float heightSingleText = resultPaint.descent() + resultPaint.ascent();
        float textTopPositionY    = textAreaTop + textAreaHeight / 4.0f - heightSingleText / 2.0f;
        float textBottomPositionY = textAreaTop + textAreaHeight * 3 / 4.0f + paddingSize - heightSingleText / 2.0f;
        resultTopPos.set(resultTopBox.centerX(), textTopPositionY);
        resultBottomPos.set(resultTopBox.centerX(), textBottomPositionY);
    }

    /**
     * Paints in back-to-front order: background, full track circle, faded logo, then the gradient
     * fill over the lower part. On top of that come the top label, the live-test elements, the
     * three gauges, the usage line and the result lines.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw dial background
        canvas.drawBitmap(background, null, dialBounds, null);

        // Draw gauge track
        canvas.drawArc(gaugeRect, 90f, 360f, false, trackPaint);

        // Draw gauge main center logo
        canvas.drawBitmap(logo, logoSrcRect, logoRect, logoPaint);

        // Draw the gradient fill
        canvas.drawRect(fillRect, backgroundPaint);
        
        // Draw the top label text
        if (!topLabel.isEmpty())
        {
            // The label is skipped while empty, and it is empty from initialize until a label is
            // set.
            canvas.drawText(topLabel, topLabelPos.x, topLabelPos.y, topLabelPaint);
        }
        
        // Tick labels and the sweep appear only in DOWNLOAD and UPLOAD, and use the tickLabels
        // array chosen by startDownload or startUpload.
        boolean isTesting = state == DialState.DOWNLOAD || state == DialState.UPLOAD;
        if (isTesting)
        {
            // Draw the tick labels only during tests
            canvas.drawText(tickLabels[0], tickLabel0Pos.x, tickLabel0Pos.y, tickLabelPaint);
            // The sweep starts at 180° (9 o'clock) and runs clockwise by sweepAngle. The marker is
            // a 0.1° arc at its end, drawn with the thicker 12-unit stroke so it shows as a short
            // cap.
            canvas.drawText(tickLabels[1], tickLabel1Pos.x, tickLabel1Pos.y, tickLabelPaint);
            canvas.drawText(tickLabels[2], tickLabel2Pos.x, tickLabel2Pos.y, tickLabelPaint);
            canvas.drawText(tickLabels[3], tickLabel3Pos.x, tickLabel3Pos.y, tickLabelPaint);
        
            // Draw gauge sweep arc
            canvas.drawArc(gaugeRect, 180f, sweepAngle, false, sweepPaint);
        
            // Draw gauge marker at the end of the arc
            canvas.drawArc(gaugeRect, 180f + sweepAngle, 0.1f, false, markerPaint);
        }

        // Draw the title, unit and value text
        if (!(state == DialState.INITIAL || state == DialState.RESULTS) && state != DialState.RESETTING)
        {
            // This block runs in DOWNLOAD, UPLOAD, PING and ANIMATING. In ANIMATING setState has
            // already cleared the title and no value branch matches, so only the unit remains,
            // fading with unitPaint.
            canvas.drawText(title, titlePos.x, titlePos.y, titlePaint);
            canvas.drawText(unit, unitPos.x, unitPos.y, unitPaint);
            if (state == DialState.DOWNLOAD)
            {
                canvas.drawText(downloadText, valuePos.x, valuePos.y, valuePaint);
            }
            else if (state == DialState.UPLOAD)
            {
                canvas.drawText(uploadText, valuePos.x, valuePos.y, valuePaint);
            }
            else if (state == DialState.PING)
            {
                canvas.drawText(pingText, valuePos.x, valuePos.y, valuePaint);
            }
        }

        // Draw the gauges
        downloadGauge.draw(canvas, downloadProgress, downloadText);
        // The gauges are drawn in every state, each with its own progress and text.
        uploadGauge.draw  (canvas,   uploadProgress, uploadText);
        pingGauge.draw    (canvas,     pingProgress, pingText);

        // Draw the used bytes text
        float mbUsed = (downloadBytes + uploadBytes) / (float)(1024 * 1024);
        // The combined bytes are divided by 1024×1024, so 5,242,880 bytes shows as "5.00 MB USED".
        // After results both counters are zeroed, and showResults also hides the line with alpha
        // 0.
        String strUsed = fractionFormat.format(mbUsed) + " MB USED";
        canvas.drawText(strUsed, usedPos.x, usedPos.y, usedPaint);
        
        // The result lines are drawn in INITIAL, ANIMATING, RESULTS and RESETTING. Outside RESULTS
        // onMeasure places them at the bottom edge, so they become visible only as they slide up.
        if (!(isTesting || state == DialState.PING))
        {
            // Outline results
            canvas.drawRect(resultTopBox, outlinePaint);
            // The texts stay null until showResults or setResultTexts assigns them.
            if (resultTopText != null)
            {
                canvas.drawText(resultTopText,    resultTopPos.x,    resultTopPos.y, resultPaint);
                canvas.drawText(resultBottomText, resultBottomPos.x, resultBottomPos.y, resultPaint);
            }
            canvas.drawRect(resultBottomBox, outlinePaint);
        }
    }

    /**
     * The listener may be null, and StateAnimationListener checks for that before each callback.
     */
    public final void setListener(DialListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Jumps straight to the final results without running the tests. It first sets each test's
     * scale and the network label.
     */
    public final void showResults(SpeedTestResults results)
    {
        setDownloadScale(results.getNetworkType().getDownloadThresholds());
        setUploadScale(results.getNetworkType().getUploadThresholds());
        this.updateTopLabel(results.describeNetwork(getContext()), false);
        
        // The state is set directly to each test in turn, so a negative reading makes showFailure
        // mark the right gauge. For example, a download speed of −1 turns the download gauge red
        // with the failure text. No redraw happens until the layout request at the end.
        this.state = DialState.DOWNLOAD;
        this.downloadGauge.activate();
        this.downloadGauge.setResultAlpha(255);
        this.updateDownloadProgress(results.getDownloadSpeed(), 0, 1.0f, false);
        
        this.state = DialState.UPLOAD;
        this.uploadGauge.activate();
        this.uploadGauge.setResultAlpha(255);
        this.updateUploadProgress(results.getUploadSpeed(), 0, 1.0f, false);
        
        this.state = DialState.PING;
        this.pingGauge.activate();
        this.pingGauge.setResultAlpha(255);
        this.updatePingProgress(results.getPingMs(), 1.0f, false);
        
        // Hides the usage line, because these replayed results carry no byte counts.
        this.usedPaint.setAlpha(0);
        
        // Load top and bottom texts
        this.state = DialState.RESULTS;
        // The bottom line becomes the short date and time in the default locale, followed by " on
        // " and the device name when one is known.
        Locale locale = Locale.getDefault();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        resultTopText = results.getLocationNameOrUnknown(getContext());
        Date now = new Date();
        resultBottomText = dateFormat.format(now) + ", " + timeFormat.format(now);
        if (results.getDeviceName() != null)
        {
            resultBottomText += " on " + results.getDeviceName();
        }
        // requestLayout triggers onMeasure with state RESULTS, which places the gauges on the
        // results row and the lines at 2/3 height without animation.
        requestLayout();
    }

    /**
     * Stores the label, fits it and redraws.
     */
    public final void setTopLabel(String topLabelText)
    {
        updateTopLabel(topLabelText, true);
    }
    
    /**
     * Before the first measure, getMeasuredWidth is 0, so the text is only stored and onMeasure
     * fits it later. The redraw flag lets showResults defer invalidation.
     */
    private void updateTopLabel(String topLabelText, boolean redraw)
    {
        this.topLabel = topLabelText;
        int layoutWidth = getMeasuredWidth();
        if (layoutWidth != 0)
        {
            DialDrawing.fitText(getContext(), topLabelPaint, topLabelPos, topLabelText, layoutWidth / 2, gaugeRect.top / 2.0f, layoutWidth, (int)(gaugeRect.top * 0.22d));
        }
        if (redraw) { invalidate(); }
    }

    public final void setDownloadScale(float[] values)
    {
        // Arrays of any length other than 4 are ignored. The values and labels are copied into the
        // existing arrays, and tickLabels may point at those same arrays, so the label strings
        // change at once but their positions are recomputed only by the next layoutTickLabels.
        if (values.length == 4)
        {
            for (int i = 0; i < values.length; i++)
            {
                downloadScaleValues[i] = values[i];
                downloadScaleLabels[i] = tickFormat.format(downloadScaleValues[i]);
            }
        }
    }

    public final void setUploadScale(float[] values)
    {
        // Same four-value rule as the download scale, applied to the upload arrays.
        if (values.length == 4)
        {
            for (int i = 0; i < values.length; i++)
            {
                uploadScaleValues[i] = values[i];
                uploadScaleLabels[i] = tickFormat.format(uploadScaleValues[i]);
            }
        }
    }

    /**
     * Marks the test in the current state as failed and redraws.
     */
    public final void reportFailure()
    {
        showFailure(true);
    }
    
    private void showFailure(boolean redraw)
    {
        String failText = getContext().getString(R.string.speed_test_failed);
        // Only DOWNLOAD, UPLOAD and PING react; any other state leaves everything unchanged. The
        // failed gauge gets the failure text, red color and progress 1.0, which shows it as
        // complete.
        if (state == DialState.DOWNLOAD)
        {
            downloadText = failText;
            downloadGauge.setColor(colorRed);
            downloadProgress = 1.0f;
            if (redraw)
            {
                invalidate();
            }
        }
        else if (state == DialState.UPLOAD)
        {
            uploadText = failText;
            uploadGauge.setColor(colorRed);
            uploadProgress = 1.0f;
            if (redraw)
            {
                invalidate();
            }
        }
        else if (state == DialState.PING)
        {
            pingText = failText;
            pingGauge.setColor(colorRed);
            pingProgress = 1.0f;
            if (redraw)
            {
                invalidate();
            }
        }
    }

    /**
     * Needs a prior measure, because layoutTickLabels places labels around gaugeRect and logoRect.
     * tickLabels now refers to the download labels array itself.
     */
    public final void startDownload()
    {
        this.tickLabels = downloadScaleLabels;
        layoutTickLabels();
        setState(DialState.DOWNLOAD);
        this.sweepAngle = 0.0f;
        this.downloadGauge.activate();
        this.title = TestType.DOWNLOAD.getTitle(getContext());
        this.downloadText = fractionFormat.format(0);
        this.unit = TestType.DOWNLOAD.getUnit(getContext());
        invalidate();
    }

    /**
     * Public entry that always redraws after updating.
     */
    public final void setDownloadProgress(float mbps, long totalBytes, float progress)
    {
        updateDownloadProgress(mbps, totalBytes, progress, true);
    }
    
    /**
     * A negative speed is treated as failure of the current test. Otherwise the speed becomes a
     * sweep angle on the download scale, the angle picks the gauge color, and the caller's
     * progress value (separate from the speed) drives the gauge fill.
     */
    private void updateDownloadProgress(float mbps, long totalBytes, float progress, boolean redraw)
    {
        if (mbps < 0.0f)
        {
            showFailure(redraw);
        }
        else
        {
            sweepAngle = DialDrawing.valueToAngle(downloadScaleValues, mbps);
            int color = colorForSpeed(sweepAngle);
            downloadGauge.setColor(color);
            downloadText = fractionFormat.format(mbps);
            this.downloadBytes = totalBytes;
            this.downloadProgress = progress;
            if (redraw)
            {
                invalidate();
            }
        }
    }

    /**
     * Mirrors startDownload with the upload scale. The download gauge keeps its finished value and
     * color.
     */
    public final void startUpload()
    {
        this.tickLabels = uploadScaleLabels;
        layoutTickLabels();
        setState(DialState.UPLOAD);
        this.sweepAngle = 0.0f;
        this.uploadGauge.activate();
        this.title = TestType.UPLOAD.getTitle(getContext());
        this.uploadText = fractionFormat.format(0);
        this.unit = TestType.UPLOAD.getUnit(getContext());
        invalidate();
    }

    public final void setUploadProgress(float mbps, long totalBytes, float progress)
    {
        updateUploadProgress(mbps, totalBytes, progress, true);
    }
    
    /**
     * Same steps as the download update, using the upload scale and counters.
     */
    private void updateUploadProgress(float mbps, long totalBytes, float progress, boolean redraw)
    {
        if (mbps < 0.0f)
        {
            showFailure(redraw);
        }
        else
        {
            this.sweepAngle = DialDrawing.valueToAngle(this.uploadScaleValues, mbps);
            int color = colorForSpeed(sweepAngle);
            this.uploadGauge.setColor(color);
            this.uploadText = fractionFormat.format(mbps);
            this.uploadBytes = totalBytes;
            this.uploadProgress = progress;
            if (redraw)
            {
                invalidate();
            }
        }
    }

    /**
     * Ping shows no tick labels or sweep, so sweepAngle keeps its last upload value unused.
     */
    public final void startPing()
    {
        setState(DialState.PING);
        this.pingGauge.activate();
        this.title = TestType.PING.getTitle(getContext());
        this.pingText = integerFormat.format(0);
        this.unit = TestType.PING.getUnit(getContext());
        invalidate();
    }

    /**
     * Public entry that always redraws after updating.
     */
    public final void setPingProgress(int pingMs, float progress)
    {
        updatePingProgress(pingMs, progress, true);
    }
    
    /**
     * A negative ping is treated as failure. Otherwise the ping gauge always takes colorPing,
     * whatever the value.
     */
    private void updatePingProgress(int pingMs, float progress, boolean redraw)
    {
        if (pingMs < 0)
        {
            showFailure(redraw);
        }
        else
        {
            pingText = integerFormat.format(pingMs);
            pingGauge.setColor(colorPing);
            this.pingProgress = progress;
            if (redraw)
            {
                invalidate();
            }
        }
    }

    /**
     * Lays the texts out against the current line positions right away. It therefore depends on
     * onMeasure having placed resultTopBox and resultBottomBox.
     */
    public final void setResultTexts(String topText, String bottomText)
    {
        this.resultTopText = topText;
        this.resultBottomText = bottomText;
        layoutResultText();
    }

    /**
     * Moves from a live test state to RESULTS. The three small gauges rise from gaugeArcY to
     * resultsArcY, the live body fades out while the gradient fill slides down, and the result
     * lines slide up.
     */
    public final void startResultsAnimation()
    {
        // From INITIAL, ANIMATING, RESULTS or RESETTING this does nothing.
        if (!(state == DialState.DOWNLOAD || state == DialState.UPLOAD || state == DialState.PING))
        {
            return;
        }
        
        setState(DialState.ANIMATING);
        
        // Arc animation
        float arcChange = gaugeArcY - resultsArcY;
        // The animators run from arcChange to 0, with lastOffset starting at arcChange, so each
        // gauge's total shift is −arcChange, upward by gaugeArcY − resultsArcY. The overshoot
        // interpolator lets each gauge pass the row and settle back.
        ValueAnimator downloadArcAnimator = ValueAnimator.ofFloat(arcChange, 0.0f);
        downloadArcAnimator.addUpdateListener(new OffsetUpdateListener(downloadGauge.getOffsetGroup(), arcChange));
        downloadArcAnimator.setInterpolator(new OvershootInterpolator());
        downloadArcAnimator.setDuration(1000);
        ValueAnimator uploadArcAnimator = ValueAnimator.ofFloat(arcChange, 0.0f);
        uploadArcAnimator.addUpdateListener(new OffsetUpdateListener(uploadGauge.getOffsetGroup(), arcChange));
        // Download starts at 0 ms, ping at 200 ms and upload at 400 ms. Upload therefore ends
        // last, at 1400 ms, so it carries the listener that switches the state to RESULTS.
        uploadArcAnimator.addListener(new StateAnimationListener());
        uploadArcAnimator.setInterpolator(new OvershootInterpolator());
        uploadArcAnimator.setDuration(1000);
        uploadArcAnimator.setStartDelay(400);
        ValueAnimator pingArcAnimator = ValueAnimator.ofFloat(arcChange, 0.0f);
        pingArcAnimator.addUpdateListener(new OffsetUpdateListener(pingGauge.getOffsetGroup(), arcChange));
        pingArcAnimator.setInterpolator(new OvershootInterpolator());
        pingArcAnimator.setDuration(1000);
        pingArcAnimator.setStartDelay(200);

        // Make body transparent
        ValueAnimator fadeAllAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        // Runs the body fade from 1 to 0 over 400 ms, starting at once.
        fadeAllAnimator.addUpdateListener(new FadeAllListener());
        fadeAllAnimator.setDuration(400);
        
        // Move results up
        ValueAnimator moveResultsAnimator = ValueAnimator.ofFloat(fullHeight, resultsHeight);
        // Goes from fullHeight to resultsHeight, so the lines move up by the difference. For
        // height 460 that is 306 − 460 = −154, ending where onMeasure puts them in RESULTS.
        moveResultsAnimator.addUpdateListener(new OffsetUpdateListener(resultOffsets, fullHeight));
        moveResultsAnimator.setDuration(400);
        moveResultsAnimator.setStartDelay(200);
        
        // Start the animations
        downloadArcAnimator.start();
        // All animators start together and rely on their delays for the staggering.
        uploadArcAnimator.start();
        pingArcAnimator.start();
        fadeAllAnimator.start();
        moveResultsAnimator.start();
    }

    /**
     * True in the live test states and in RESULTS. False in INITIAL and during both animations.
     */
    public final boolean isBusy()
    {
        return state == DialState.DOWNLOAD || state == DialState.UPLOAD ||
               state == DialState.PING || state == DialState.RESULTS;
    }

    /**
     * Returns true when a reset began and false when there was nothing to reset.
     */
    public final boolean reset()
    {
        // During a live test the values are cleared at once and no listener callback fires.
        if (state == DialState.DOWNLOAD || state == DialState.UPLOAD || state == DialState.PING)
        {
            // Reset the gauges without animation
            setState(DialState.INITIAL);
            // Each reset helper clears one gauge's progress and text.
            resetDownload();
            resetUpload();
            resetPing();
            downloadBytes = 0;
            uploadBytes = 0;
            invalidate();
            return true;
        }
        else if (state == DialState.RESULTS)
        {
            // From RESULTS, the results animation is run in reverse. The upload arc animator again
            // ends last and its listener moves RESETTING to INITIAL. INITIAL, ANIMATING and
            // RESETTING fall through to return false.
            setState(DialState.RESETTING);
            // Reusing the same arcChange keeps the return trip symmetric with the upward move.
            float arcChange = gaugeArcY - resultsArcY;
            
            // Move the gauges back
            ValueAnimator downloadArcAnimator = ValueAnimator.ofFloat(0.0f, arcChange);
            // These run from 0 to arcChange with lastOffset 0, so each gauge moves down by
            // arcChange, the exact inverse of the upward move.
            downloadArcAnimator.addUpdateListener(new OffsetUpdateListener(downloadGauge.getOffsetGroup(), 0.0f));
            downloadArcAnimator.setInterpolator(new OvershootInterpolator());
            downloadArcAnimator.setDuration(1000);
            ValueAnimator uploadArcAnimator = ValueAnimator.ofFloat(0.0f, arcChange);
            uploadArcAnimator.addUpdateListener(new OffsetUpdateListener(uploadGauge.getOffsetGroup(), 0.0f));
            uploadArcAnimator.addListener(new StateAnimationListener());
            uploadArcAnimator.setInterpolator(new OvershootInterpolator());
            uploadArcAnimator.setDuration(1000);
            uploadArcAnimator.setStartDelay(400);
            ValueAnimator pingArcAnimator = ValueAnimator.ofFloat(0.0f, arcChange);
            pingArcAnimator.addUpdateListener(new OffsetUpdateListener(pingGauge.getOffsetGroup(), 0.0f));
            pingArcAnimator.setInterpolator(new OvershootInterpolator());
            pingArcAnimator.setDuration(1000);
            pingArcAnimator.setStartDelay(200);
            
            // Fade the gauges one by one and reset their values
            ValueAnimator downloadFadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            // Each fade uses the same delay as its gauge's arc move, so the value swap happens
            // while that gauge is invisible.
            downloadFadeAnimator.addUpdateListener(new GaugeFadeListener(downloadGauge));
            downloadFadeAnimator.setDuration(1000);
            ValueAnimator uploadFadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            uploadFadeAnimator.addUpdateListener(new GaugeFadeListener(uploadGauge));
            uploadFadeAnimator.setDuration(1000);
            uploadFadeAnimator.setStartDelay(400);
            ValueAnimator pingFadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            pingFadeAnimator.addUpdateListener(new GaugeFadeListener(pingGauge));
            pingFadeAnimator.setDuration(1000);
            pingFadeAnimator.setStartDelay(200);
            
            // Restore the dial body
            ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // The fade-in starts after 200 ms, restoring the body paints and sliding the fill back
            // up to gaugeTop.
            fadeInAnimator.addUpdateListener(new FadeAllListener());
            fadeInAnimator.setDuration(400);
            fadeInAnimator.setStartDelay(200);

            // Move the results back down
            ValueAnimator moveResultsAnimator = ValueAnimator.ofFloat(resultsHeight, fullHeight);
            // Slides the lines from resultsHeight back to fullHeight, to the bottom edge.
            moveResultsAnimator.addUpdateListener(new OffsetUpdateListener(resultOffsets, resultsHeight));
            moveResultsAnimator.setDuration(400);
            
            // Start the animations
            downloadArcAnimator.start();
            uploadArcAnimator.start();
            pingArcAnimator.start();
            downloadFadeAnimator.start();
            uploadFadeAnimator.start();
            pingFadeAnimator.start();
            fadeInAnimator.start();
            moveResultsAnimator.start();
            return true;
        }
        // Reached in INITIAL, ANIMATING and RESETTING.
        return false;
    }

    /**
     * Runs 1→0 for one gauge in two halves. Above 0.5 it fades the old content out (0.75 gives
     * alpha 127); at or below 0.5 it fades the reset content in (0.25 gives 127). resetApplied
     * ensures the gauge's values are reset only once, on the first frame of the second half.
     */
    final class GaugeFadeListener implements ValueAnimator.AnimatorUpdateListener
    {
        private SpeedTestDial dial;
        private SpeedGauge gauge;
        private boolean resetApplied;
        GaugeFadeListener(SpeedGauge gauge)
        {
            dial = SpeedTestDial.this;
            this.gauge = gauge;
            this.resetApplied = false;
        }
        
        public final void onAnimationUpdate(ValueAnimator animation)
        {
            float value = (float)animation.getAnimatedValue();
            // The crossover at 0.5 splits the 1000 ms fade into 500 ms out and 500 ms in.
            if (value > 0.5d)
            {
                int alpha = (int)(255.0 * (value - 0.5) * 2.0);
                gauge.setFadeOutAlpha(alpha);
            }
            else
            {
                int alpha = (int)(255 * (1.0f - value * 2.0f));
                // The gauge is matched by identity against the dial's three gauges to pick which
                // reset helper clears its progress and text.
                if (!resetApplied)
                {
                    if (gauge == dial.downloadGauge)
                    {
                        dial.resetDownload();
                    }
                    else if (gauge == dial.uploadGauge)
                    {
                        dial.resetUpload();
                    }
                    else if (gauge == dial.pingGauge)
                    {
                        dial.resetPing();
                    }
                    resetApplied = true;
                }
                gauge.setFadeInAlpha(alpha);
            }
            invalidate();
        }
    }
    
    /**
     * Attached only to the upload arc animator, which always ends last. It completes whichever
     * transition is in progress. In any other state it does nothing.
     */
    final class StateAnimationListener implements Animator.AnimatorListener
    {
        private SpeedTestDial dial;

        private StateAnimationListener()
        {
            dial = SpeedTestDial.this;
        }

        /**
         * Sets the state directly rather than through setState, so the title is left as it is.
         */
        @Override
        public final void onAnimationEnd(Animator animation)
        {
            if (dial.state == DialState.ANIMATING)
            {
                dial.state = DialState.RESULTS;
                // The unit and byte counters are cleared here, and the gauges' base alpha is
                // restored in the other branch.
                dial.unit = "";
                dial.downloadBytes = 0;
                dial.uploadBytes = 0;
                if (dial.listener != null)
                {
                    dial.listener.onResultsReady();
                }
            }
            else if (dial.state == DialState.RESETTING)
            {
                // Restores each gauge's base alpha to full once the reset animation is done.
                dial.state = DialState.INITIAL;
                dial.downloadGauge.setBaseAlpha(255);
                dial.uploadGauge.setBaseAlpha(255);
                dial.pingGauge.setBaseAlpha(255);
                if (dial.listener != null)
                {
                    dial.listener.onReset();
                }
            }
        }

        @Override
        public final void onAnimationCancel(Animator animation) {}

        @Override
        public final void onAnimationRepeat(Animator animation) {}

        @Override
        public final void onAnimationStart(Animator animation) {}
    }
    
    /**
     * Places each label on a circle whose radius is half the gauge width plus 16dp, just outside
     * the track, centered on the logo, which shares gaugeRect's center. The first two angles get
     * −1 as the last argument and the last two get 1.
     */
    private void layoutTickLabels()
    {
        float radLabelOffset = gaugeRect.width() / 2 + DisplayUtils.dpToPx(getContext(), 16.0f);
        DialDrawing.placeLabel(this.tickLabel0Pos, this.tickLabelPaint, this.tickLabels[0], logoRect, radLabelOffset, this.tickAngles[0], -1);
        DialDrawing.placeLabel(this.tickLabel1Pos, this.tickLabelPaint, this.tickLabels[1], logoRect, radLabelOffset, this.tickAngles[1], -1);
        DialDrawing.placeLabel(this.tickLabel2Pos, this.tickLabelPaint, this.tickLabels[2], logoRect, radLabelOffset, this.tickAngles[2], 1);
        DialDrawing.placeLabel(this.tickLabel3Pos, this.tickLabelPaint, this.tickLabels[3], logoRect, radLabelOffset, this.tickAngles[3], 1);
    }
    
    /**
     * Central state setter for the test and animation entry points.
     */
    private void setState(DialState newState)
    {
        this.state = newState;
        // The title is cleared for every state except the three live ones, which drops the old
        // test title before the next one is set.
        if (!(newState == DialState.DOWNLOAD || newState == DialState.UPLOAD || newState == DialState.PING))
        {
            this.title = "";
        }
    }

    /**
     * Return a color for the given sweep angle. These colors match the gradient colors
     * on the dial track.
     * 
     * @param speed
     *          the sweep angle of the gauge
     * @return a color: speed_test_red, speed_test_yellow or speed_test_green
     */
    private int colorForSpeed(float speed)
    {
        // The thresholds are in degrees: 45 gives red, 90 yellow and 150 green.
        int color = colorRed;
        if (speed >= 60)
        {
            color = colorYellow;
        }
        if (speed >= 120)
        {
            color = colorGreen;
        }
        return color;
    }

    /**
     * Resets the gauge and writes the literal "0.00" rather than a fractionFormat result.
     */
    private void resetDownload()
    {
        this.downloadGauge.reset();
        this.downloadProgress = 0.0f;
        this.downloadText = "0.00";
    }
    
    private void resetUpload()
    {
        this.uploadGauge.reset();
        this.uploadProgress = 0.0f;
        this.uploadText = "0.00";
    }

    /**
     * The ping reset writes its zero through integerFormat.
     */
    private void resetPing()
    {
        this.pingGauge.reset();
        this.pingProgress = 0.0f;
        this.pingText = integerFormat.format(0);
    }

    /**
     * When the flag is false, the accessibility text fills a string resource with the top label
     * and the three current value texts. When it is true, a fixed in-progress string is used
     * instead.
     */
    public final void updateContentDescription(boolean balloonActive)
    {
        if (!balloonActive)
        {
            setContentDescription(getResources().getString(R.string.speed_test_explain_results,
                    topLabel, downloadText, uploadText, pingText));
        }
        else
        {
            setContentDescription(getResources().getString(R.string.speed_test_in_progress));
        }
    }
    
    /**
     * Drawn stretched to dialBounds, which onMeasure sets to the whole view.
     */
    private Bitmap background;
    private RectF dialBounds;

    private int[] gradientColors;
    private Paint backgroundPaint;
    /**
     * The rectangle painted with the background gradient. FadeAllListener moves its top edge.
     */
    private Rect fillRect;

    private Bitmap logo;
    private RectF logoRect;
    private Paint logoPaint;
    private Rect logoSrcRect;
    private Paint topLabelPaint;
    private PointF topLabelPos;
    
    private Paint trackPaint;
    private Paint sweepPaint;
    /**
     * A dialSize square around the logo, used for the track, the sweep and as the reference for
     * the texts.
     */
    private RectF gaugeRect;
    private int[] sweepColors;
    private float[] sweepPositions;

    private Paint markerPaint;

    private Paint tickLabelPaint;
    /**
     * Points at either downloadScaleLabels or uploadScaleLabels, never a copy.
     */
    private String[] tickLabels;
    private PointF tickLabel0Pos;
    private PointF tickLabel1Pos;
    private PointF tickLabel2Pos;
    private PointF tickLabel3Pos;    
    
    private Paint titlePaint;
    private PointF titlePos;
    private Paint unitPaint;
    private PointF unitPos;
    private Paint valuePaint;
    private PointF valuePos;
    
    private SpeedGauge downloadGauge;
    private SpeedGauge uploadGauge;
    private SpeedGauge pingGauge;
    
    private Paint usedPaint;
    private PointF usedPos;
    
    private Paint outlinePaint;
    private Paint resultPaint;
    private RectF resultTopBox;
    private RectF resultBottomBox;
    private String resultTopText;
    private String resultBottomText;
    private Rect resultTextBounds;
    private PointF resultTopPos;
    private PointF resultBottomPos;
    
    /**
     * Holds the two result lines and the two text positions for vertical slides.
     */
    private OffsetGroup resultOffsets;

    private DialListener listener;
    private int screenWidth;
    private int screenHeight;
    private int colorRed;
    private int colorYellow;
    private int colorGreen;
    private int colorPing;
    
    // The machinery
    private float sweepAngle;
    /**
     * Drives drawing and which calls take effect. Every path sets it through setState except
     * showResults and StateAnimationListener, which assign it directly.
     */
    private DialState state;
    /**
     * The byte counts reported with progress, summed for the usage line and zeroed on reset and on
     * reaching RESULTS.
     */
    private long downloadBytes;
    private long uploadBytes;
    /**
     * Fill fractions passed through to the gauges. Failure sets them to 1.0 and the reset helpers
     * set them to 0.
     */
    private float downloadProgress;
    private float uploadProgress;
    private float pingProgress;
    private DecimalFormat fractionFormat;
    private DecimalFormat integerFormat;
    private DecimalFormat tickFormat;
    /**
     * Vertical positions and heights written by onMeasure and read when building the slide
     * animations.
     */
    private float gaugeArcY;
    private float gaugeTop;
    private float fullHeight;
    private float resultsHeight;
    private float resultsArcY;
    
    /**
     * Fixed angles for the four tick labels, paired index by index with the scale values and
     * labels.
     */
    private final int[] tickAngles = new int[] { -180, -130, -50, 0 };
    
    /**
     * Four values each, replaced only as a whole group of four through the scale setters.
     */
    private float[] downloadScaleValues;
    private String[] downloadScaleLabels;
    private float[] uploadScaleValues;
    private String[] uploadScaleLabels;
    /**
     * The display strings for each test, drawn by onDraw and the gauges, and read for the content
     * description.
     */
    private String uploadText;
    private String downloadText;
    private String pingText;
    private String topLabel;
    /**
     * Set by each start method. It is cleared when RESULTS is reached so nothing stale shows.
     */
    private String unit;
    private String title;
}
