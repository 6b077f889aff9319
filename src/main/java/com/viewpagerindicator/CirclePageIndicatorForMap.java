/*
 * Replaces the paged indicator's dot count and position with figures computed within the current
 * item's result group. Types 1, 2–3 and 4–5 form three groups, and other types belong to none. The
 * news adapter's items are classified through ResultClassifier. The viewPager's adapter must be a
 * NewsPagerAdapter, or the casts throw.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import com.brilevex.util.ResultClassifier;

import telsavan.adapters.NewsPagerAdapter;
import telsavan.news.News;
import telsavan.resources.Res;

public class CirclePageIndicatorForMap extends CountingCirclePageIndicator {

	public CirclePageIndicatorForMap(Context context) {
		super(context, null);
	}

	public CirclePageIndicatorForMap(Context context, AttributeSet attrs) {
		super(context, attrs, Res.attr.vpiCirclePageIndicatorStyle);
	}

	public CirclePageIndicatorForMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getCountForDraw() {
		int currentItem = viewPager.getCurrentItem();
		NewsPagerAdapter adapter = (NewsPagerAdapter) viewPager.getAdapter();
		List<News> items = adapter.getItems();
		// An out-of-range current page draws zero dots.
		if (currentItem < items.size()) {
			News selectedNews = items.get(currentItem);
			int currentItemType = ResultClassifier.getResultType(selectedNews);
			int r = 0;
			// Types outside 1–5 fall through the switch uncounted, so a current item of such a
			// type yields 0 here.
			for (News news : items) {
				switch (ResultClassifier.getResultType(news)) {
				case 1:
					if (currentItemType == 1) {
						r++;
					}
					break;
				case 2:
				case 3:
					if (currentItemType == 3 || currentItemType == 2) {
						r++;
					}
					break;
				case 4:
				case 5:
					if (currentItemType == 5 || currentItemType == 4) {
						r++;
					}
					break;
				}
			}
			// The 2–3 group gets one extra dot beyond its members. For types [1,2,3,1,4] with page
			// 1 selected (type 2), two matches plus one gives 3.
			if (currentItemType == 3 || currentItemType == 2) {
				r++;
			}
			return r;
		}
		return 0;
	}

	@Override
	protected int getIndexForDraw(int index) {
		NewsPagerAdapter adapter = (NewsPagerAdapter) viewPager.getAdapter();
		List<News> items = adapter.getItems();
		News selectedNews = items.get(index);
		int currentItemType = ResultClassifier.getResultType(selectedNews);
		int r = 0;
		// The loop starts at 1 and stops before index, so item 0 and the item itself are never
		// counted. For the same list, index 2 (type 3) counts only item 1 (type 2) and returns 1.
		for (int i = 1; i < index; i++) {
			final News news = items.get(i);
			switch (ResultClassifier.getResultType(news)) {
			case 1:
				if (currentItemType == 1) {
					r++;
				}
				break;
			case 2:
			case 3:
				if (currentItemType == 3 || currentItemType == 2) {
					r++;
				}
				break;
			case 4:
			case 5:
				if (currentItemType == 5 || currentItemType == 4) {
					r++;
				}
				break;
			}
		}
		return r;
	}
}
