package com.brilevex.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.brilevex.common.BrilevexApplication;

/**
 * The typefaces of the older screens, taken from FontManager's first set. Every field stays null
 * until init has run.
 */
public class Fonts {

	public static Typeface light;
	public static Typeface regular, body, typeface, label, labelFont, infoFont, VALUE, valueFont, HELP;
	public static Typeface title, TITLE, titleFont, titleTypeface, heading, button, ACTION_BAR, actionBar;
	public static Typeface bold;

	public static void init(Context context) {
		FontManager.initialize((BrilevexApplication) context.getApplicationContext());
		light = FontManager.fontSetAFirst;
		regular = body = typeface = label = labelFont = infoFont = VALUE = valueFont = HELP = FontManager.fontSetASecond;
		title = TITLE = titleFont = titleTypeface = heading = button = ACTION_BAR = actionBar = FontManager.fontSetAThird;
		bold = FontManager.fontSetAFourth;
	}

	/**
	 * Sets the typeface of the activity's text view with this id; a missing view is skipped.
	 */
	public static void apply(Activity activity, int viewId, Typeface face) {
		TextView view = (TextView) activity.findViewById(viewId);
		if (view != null) {
			view.setTypeface(face);
		}
	}

	public static void setTypeface(Activity activity, int viewId, Typeface face) {
		apply(activity, viewId, face);
	}
}
