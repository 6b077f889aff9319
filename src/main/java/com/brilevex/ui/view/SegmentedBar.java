package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of segments, one of them selected. A tap selects a segment and tells the listener.
 */
public class SegmentedBar extends LinearLayout {

	private SegmentedBarListener listener;
	private int currentSegment = -1;

	public SegmentedBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentedBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Adds a segment with the label, its background drawable and its text colours (a colour list
	 * resource); segments are numbered from 0 in the order they are added.
	 */
	public void addSegment(String label, int backgroundRes, int textColorRes) {
		TextView segment = new TextView(getContext());
		segment.setText(label);
		segment.setGravity(Gravity.CENTER);
		segment.setBackgroundResource(backgroundRes);
		segment.setTextColor(getResources().getColorStateList(textColorRes));
		final int index = getChildCount();
		segment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(index, true);
			}
		});
		addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setOnSegmentChangeListener(SegmentedBarListener listener) {
		this.listener = listener;
	}

	public int getCurrentSegment() {
		return currentSegment;
	}

	/** Selects the segment from code; the listener is told with viaInteraction false. */
	public void setCurrentSegment(int index) {
		select(index, false);
	}

	private void select(int index, boolean viaInteraction) {
		if (index == currentSegment) {
			return;
		}
		currentSegment = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
		if (listener != null) {
			listener.onSegmentChanged(index, viaInteraction);
		}
	}
}
