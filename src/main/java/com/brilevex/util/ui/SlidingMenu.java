package com.brilevex.util.ui;

import android.content.Context;

/**
 * The sliding menu, with isOpen for isMenuShowing.
 */
public class SlidingMenu extends com.jeremyfeinstein.slidingmenu.lib.SlidingMenu {

	public SlidingMenu(Context context) {
		super(context);
	}

	public boolean isOpen() {
		return isMenuShowing();
	}
}
