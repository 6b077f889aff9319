// Plain stand-in for com.antonyt.infiniteviewpager.InfiniteViewPager (InfiniteViewPager
// library), written because that library is not served by any registry. A ViewPager that starts
// an InfinitePagerAdapter in the middle of its endless range, so it can page both ways.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		setCurrentItem(0);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, false);
	}

	/**
	 * The item is a position in the wrapped adapter; it is moved next to the middle of the
	 * endless range.
	 */
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (getAdapter() instanceof InfinitePagerAdapter) {
			int count = ((InfinitePagerAdapter) getAdapter()).getRealCount();
			if (count > 0) {
				item = getOffsetAmount(count) + item % count;
			}
		}
		super.setCurrentItem(item, smoothScroll);
	}

	private static int getOffsetAmount(int count) {
		// a multiple of the real count near the middle of the range
		return (Integer.MAX_VALUE / 2) / count * count;
	}
}
