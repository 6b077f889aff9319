package com.brilevex.util.ui;

import android.content.Context;

/**
 * UiUtils' toast and size helpers under the names the older screens use.
 */
public class Toaster {

	public static void show(Context context, String topText, String bottomText, boolean longDuration, boolean showAtTop) {
		UiUtils.showSmallToast(context, topText, bottomText, longDuration, showAtTop);
	}

	public static int dpToPx(Context context, float dp) {
		return UiUtils.dpToPx(context, dp);
	}
}
