package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A CirclePageIndicator whose subclasses choose how many circles are drawn (getCountForDraw())
 * and which of them is filled for a page (getIndexForDraw(int)).
 */
public class CountingCirclePageIndicator extends CirclePageIndicator {

	protected ViewPager viewPager;
	private int currentPage;
	private int snapPage;
	private float pageOffset;
	private int scrollState;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CountingCirclePageIndicator(Context context) {
		super(context);
	}

	public CountingCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CountingCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Number of circles to draw: one per page of the adapter.
	 */
	protected int getCountForDraw() {
		return viewPager.getAdapter().getCount();
	}

	/**
	 * Index of the circle that stands for the given page.
	 */
	protected int getIndexForDraw(int index) {
		int count = getCountForDraw();
		return count == 0 ? 0 : index % count;
	}

	@Override
	public void setViewPager(ViewPager view) {
		super.setViewPager(view);
		viewPager = view;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		super.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		if (isSnap() || scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			snapPage = position;
		}
		super.onPageSelected(position);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		currentPage = item;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		final int count = getCountForDraw();
		if (count == 0) {
			return;
		}
		final boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
		final int longSize = horizontal ? getWidth() : getHeight();
		final int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		final int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		final int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();
		final float radius = getRadius();
		final float threeRadius = radius * 3;
		final float shortOffset = shortPaddingBefore + radius;
		float longOffset = longPaddingBefore + radius;
		if (isCentered()) {
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
		}
		float pageFillRadius = radius;
		if (getStrokeWidth() > 0) {
			pageFillRadius -= getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getPageColor());
			if (paint.getAlpha() > 0) {
				canvas.drawCircle(horizontal ? drawLong : shortOffset, horizontal ? shortOffset : drawLong, pageFillRadius, paint);
			}
			if (pageFillRadius != radius) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(getStrokeWidth());
				paint.setColor(getStrokeColor());
				canvas.drawCircle(horizontal ? drawLong : shortOffset, horizontal ? shortOffset : drawLong, radius, paint);
			}
		}
		float cx = getIndexForDraw(isSnap() ? snapPage : currentPage) * threeRadius;
		if (!isSnap()) {
			cx += pageOffset * threeRadius;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getFillColor());
		canvas.drawCircle(horizontal ? longOffset + cx : shortOffset, horizontal ? shortOffset : longOffset + cx, radius, paint);
	}
}
