// Plain stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (SlidingMenu library),
// written because that library is not served by any registry. A plain FrameLayout laid over the
// activity's content, below the action bar: the menu panel, on a plain background, shows or hides
// at once on the chosen side (no sliding animation, no swipe); a tap beside the open panel closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout menuFrame;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private float behindScrollScale = 0.33f;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		menuFrame.setClickable(true);
		menuFrame.setBackgroundColor(Color.WHITE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setVisibility(GONE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
	}

	/**
	 * Lays the menu over the activity's content view, below the action bar, whichever the slide
	 * style: without the slide, the window style has nothing more to move.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, null));
	}

	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menuFrame.getChildCount() > 0 ? menuFrame.getChildAt(0) : null;
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int res) {
		setBehindOffset(getContext().getResources().getDimensionPixelSize(res));
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public float getBehindScrollScale() {
		return behindScrollScale;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (!menuShowing) {
			menuShowing = true;
			setVisibility(VISIBLE);
			bringToFront();
			if (onOpenedListener != null) {
				onOpenedListener.onOpened();
			}
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		if (menuShowing) {
			menuShowing = false;
			setVisibility(GONE);
			if (onClosedListener != null) {
				onClosedListener.onClosed();
			}
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = (LayoutParams) menuFrame.getLayoutParams();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		lp.width = behindOffset > 0 && behindOffset < width ? width - behindOffset : LayoutParams.MATCH_PARENT;
		lp.gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.FILL_VERTICAL;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
