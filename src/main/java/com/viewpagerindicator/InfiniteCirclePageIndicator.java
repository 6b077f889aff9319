/*
 * Changes the circle indicator so it draws one dot per real page of an infinite pager instead of
 * the wrapped count. The setViewPager overrides cast their argument to InfiniteViewPager, so
 * passing an ordinary ViewPager throws ClassCastException before the superclass sees it.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.antonyt.infiniteviewpager.InfiniteViewPager;

/**
 * Extends CirclePageIndicator by behaving correct with infinite view pagers
 */
public class InfiniteCirclePageIndicator extends CountingCirclePageIndicator {

	public InfiniteCirclePageIndicator(Context context) {
		super(context);
	}

	public InfiniteCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfiniteCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getCountForDraw() {
		// The adapter must be an InfinitePagerAdapter; getRealCount gives the number of distinct
		// pages behind the repeating positions.
		com.antonyt.infiniteviewpager.InfinitePagerAdapter adapter = (com.antonyt.infiniteviewpager.InfinitePagerAdapter) viewPager.getAdapter();
		int itemCount = adapter.getRealCount();
		return itemCount;
	}

	@Override
	public void setViewPager(ViewPager view) {
		super.setViewPager((InfiniteViewPager) view);
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		super.setViewPager((InfiniteViewPager) view, initialPosition);
	}
}
