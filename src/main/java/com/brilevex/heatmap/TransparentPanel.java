package com.brilevex.heatmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {
	
	private Paint innerPaint, borderPaint ;
	
	public TransparentPanel(Context context) {
		super(context);
		initPaints();
	}

	public TransparentPanel(Context context, AttributeSet attrs ) {
		super(context, attrs);
		
		initPaints();
	}

	private void initPaints() {
		innerPaint = new Paint() ;
		// The fill is grey at alpha 180 of 255, about 70% opaque.
		innerPaint.setARGB(180, 75, 75, 75);
		innerPaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}
	
	/**
	 * These paints are only read at the next draw.
	 */
	public void setInnerPaint(Paint inner) {
		this.innerPaint = inner ;
	}
	
	public void setBorderPaint(Paint border) {
		this.borderPaint = border ;
	}
	
	/**
	 * The background is painted before the children, so the children appear on top of it.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		// The rectangle uses the measured size, so it covers the whole panel.
		rect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		
		canvas.drawRoundRect(rect, 5, 5, innerPaint);
		canvas.drawRoundRect(rect, 5, 5, borderPaint);
		
		super.dispatchDraw(canvas);
	}

}
