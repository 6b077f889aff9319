package com.brilevex.util;

import android.view.MenuItem;

/**
 * Hands a menu item to the drawer toggle, which takes the framework MenuItem type; items of that
 * type pass through as they are.
 */
public class MenuItemHelper {

	public static MenuItem wrap(MenuItem item) {
		return item;
	}
}
