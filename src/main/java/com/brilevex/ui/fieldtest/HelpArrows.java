package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

/**
 * Puts help hints on a help overlay: an arrow at an anchor view and a text beside it.
 */
public class HelpArrows {

	/**
	 * Adds to the overlay a hint for the anchor: the arrow drawable at the anchor's edge and the
	 * text beside it, starting at column twelfths of the overlay's width, in at most rows lines.
	 * The hint goes below an anchor in the upper half of the overlay, above any other.
	 */
	public void addArrow(Activity activity, RelativeLayout overlay, View anchor, String text, int column, int rows,
			int arrowDrawable) {
		int[] overlayPos = new int[2];
		int[] anchorPos = new int[2];
		overlay.getLocationOnScreen(overlayPos);
		anchor.getLocationOnScreen(anchorPos);
		int top = anchorPos[1] - overlayPos[1];
		boolean below = top + anchor.getHeight() / 2 < overlay.getHeight() / 2;

		ImageView arrow = new ImageView(activity);
		arrow.setImageResource(arrowDrawable);
		arrow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowParams.leftMargin = anchorPos[0] - overlayPos[0] + anchor.getWidth() / 2;
		arrowParams.topMargin = below ? top + anchor.getHeight() : Math.max(0, top - arrow.getMeasuredHeight());
		overlay.addView(arrow, arrowParams);

		TextView hint = new TextView(activity);
		hint.setText(text);
		hint.setMaxLines(rows);
		hint.setTypeface(FontManager.handwritingFont);
		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		hintParams.leftMargin = overlay.getWidth() * column / 12;
		if (below) {
			hintParams.topMargin = arrowParams.topMargin + arrow.getMeasuredHeight();
		} else {
			hintParams.topMargin = Math.max(0, arrowParams.topMargin - hint.getLineHeight() * rows);
		}
		overlay.addView(hint, hintParams);
	}
}
