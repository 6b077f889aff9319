/*
 * A ViewPager whose paging can be switched off. While it is disabled, it neither steals touches
 * from its children nor pages on touches sent to it.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class V3DisabledPager extends ViewPager {
	
	private boolean scrollEnabled = true;

	public V3DisabledPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public V3DisabledPager(Context context) {
		super(context);
	}
	
	public void setScrollEnable(boolean enable){
		this.scrollEnabled = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true while disabled consumes the event without running ViewPager's paging
		// logic.
		return (!scrollEnabled) ? true : super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}
		
}
