/*
 * Draws a dial for a value in Mb from 0 to 10240. Four colored arcs are stroked behind the dial
 * bitmap, and an optional arrow bitmap, rotated to the value's angle, is drawn on top. setValue
 * clamps negatives to 0, maps the value to an arrow angle and stores it, and each arc's color is
 * picked from that stored value on every draw. Construction decodes both bitmaps and sets the
 * value to the maximum with the arrow hidden.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.viewer.R;

/**
 * Tachometer custom dial
 */
public class Tachometer extends View{

	public static final String TAG = Tachometer.class.getSimpleName();

	private Context context;
	private Matrix arrowMatrix;
	private Bitmap dialBitmap;
	private Bitmap arrowBitmap;
	/**
	 * Degrees of arrow rotation: -105 at 0 Mb, 0 at 1024 Mb and 105 at 10240 Mb.
	 */
	private float arrowAngle = 0f;
	private float value = 0f;
	/**
	 * Pixel size of the one_dp dimension, used to scale the arrow's pivot and offset.
	 */
	private float dpSize;
	private boolean arrowVisible;
	
	
	public Tachometer(Context ctx) {
		super(ctx);
		dpSize = getResources().getDimension(R.dimen.one_dp);
		arrowVisible = false;
		context = ctx;
		init();
	}
	
	public Tachometer(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		dpSize = getResources().getDimension(R.dimen.one_dp);
		arrowVisible = false;
		context = ctx;
		init();
	}
	
	private void init(){
		arrowMatrix = new Matrix();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true;
		dialBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tachometer_custom, opt);
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_custom, opt);
		setToMaximum();
		setArrowVisible(false);
		invalidate();
	}
	
	public void setArrowVisible(boolean bool){
		arrowVisible = bool;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The matrix is rebuilt on every draw. It rotates the arrow about a pivot at its
		// horizontal center, 7.5 dp above its bottom, then moves it so it is centered on the dial
		// and 25 dp from the top.
		arrowMatrix.reset();
		arrowMatrix.postRotate(arrowAngle, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()-7.5f*dpSize);
		arrowMatrix.postTranslate(dialBitmap.getWidth()/2 - arrowBitmap.getWidth()/2, 25*dpSize);
		
		// The arcs come first so the dial bitmap is painted over them, and the arrow is drawn
		// last, on top.
		drawRedArc(canvas, redColor());
		drawOrangeArc(canvas, orangeColor());
		drawYellowArc(canvas, yellowColor());
		drawGreenArc(canvas, greenColor());

		canvas.drawBitmap(dialBitmap, 0, 0, null);
		if(arrowVisible) canvas.drawBitmap(arrowBitmap, arrowMatrix, null);
	}
	
	public void setValue(float Mb){
		if(Mb<0f) { setValue(0f); return; }
		else if(Mb>10240f) setValue(10240f);
		else{
			// Two linear scales meet at 1024, where both give 0 degrees. Below it, 512 Mb gives
			// 512/9.752381 - 105 = -52.5 degrees; above it, 10240 Mb gives 9216/87.77143 = 105
			// degrees.
			if(Mb<1024f) arrowAngle = Mb/9.752381f - 105f;
			else arrowAngle = (Mb-1024f)/87.77143f;
		}
		value = Mb;
		invalidate();
	}
	
	private void setToMaximum(){
		setValue(10240f);
	}
	
	/**
	 * Every arc uses the same rectangle, the left, top, right and bottom dimensions pushed outward
	 * by x37_5_dp on each side. It is drawn as a stroke without its center, so only a ring segment
	 * is painted.
	 */
	private void drawArc(Canvas canvas, float start, float sweep, int color){
		
		Paint paint = new Paint();
		RectF rect = new RectF();
	    rect.set(getResources().getDimension(R.dimen.left)-getResources().getDimension(R.dimen.x37_5_dp), getResources().getDimension(R.dimen.top)-getResources().getDimension(R.dimen.x37_5_dp), 
	    		getResources().getDimension(R.dimen.right)+getResources().getDimension(R.dimen.x37_5_dp), getResources().getDimension(R.dimen.bottom)+getResources().getDimension(R.dimen.x37_5_dp));
	    paint.setColor(color);
	    paint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.STROKE);
	    
	    canvas.drawArc(rect, start, sweep, false, paint);
	}
	
	private void drawRedArc(Canvas canvas, int color){
		// Canvas angles run clockwise from three o'clock. The four arcs span 163 to 223, 223 to
		// 270, 270 to 314 and 314 to 376 degrees, one unbroken sweep of 213 degrees.
		drawArc(canvas, 163, 60, color);
	}
	
	private void drawOrangeArc(Canvas canvas, int color){
		drawArc(canvas, 223, 47, color);
	}
	
	private void drawYellowArc(Canvas canvas, int color){
		drawArc(canvas, 270, 44, color);
	}

	private void drawGreenArc(Canvas canvas, int color){
		drawArc(canvas, 314, 62, color);
	}
	
	private int redColor(){
		// Each arc steps through five color resources as the value rises. Red uses transpert only
		// at exactly 0, then changes at 128, 256 and 384.
		if(value==0f) return getResources().getColor(R.color.transpert);
		else if(value<128) return getResources().getColor(R.color.red_75);
		else if(value<2*128) return getResources().getColor(R.color.red_50);
		else if(value<3*128) return getResources().getColor(R.color.red_25);
		else return getResources().getColor(R.color.red);
	}
	private int orangeColor(){
		// Orange stays transpert below 512 and then steps every 128 up to 896.
		if(value<4*128) return getResources().getColor(R.color.transpert);
		else if(value<5*128) return getResources().getColor(R.color.orange_75);
		else if(value<6*128) return getResources().getColor(R.color.orange_50);
		else if(value<7*128) return getResources().getColor(R.color.orange_25);
		else return getResources().getColor(R.color.orange);
	}
	private int yellowColor(){
		// Yellow stays transpert below 1024 and then steps every 1024 up to 4096.
		if(value<1024f) return getResources().getColor(R.color.transpert);
		else if(value<2048f) return getResources().getColor(R.color.yellow_75);
		else if(value<3072f) return getResources().getColor(R.color.yellow_50);
		else if(value<4096f) return getResources().getColor(R.color.yellow_25);
		else return getResources().getColor(R.color.yellow);
	}
	private int greenColor(){
		// Green stays transpert below 5120 and then steps every 1137.7778, reaching its last color
		// at about 8533.
		if(value<4*1280f) return getResources().getColor(R.color.transpert);
		else if(value<4*1280f+1137.7778f) return getResources().getColor(R.color.green_75);
		else if(value<4*1280f+2*1137.7778f) return getResources().getColor(R.color.green_50);
		else if(value<4*1280f+3*1137.7778f) return getResources().getColor(R.color.green_25);
		else return getResources().getColor(R.color.green);
	}
	
	
}
