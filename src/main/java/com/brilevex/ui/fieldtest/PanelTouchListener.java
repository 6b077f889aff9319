package com.brilevex.ui.fieldtest;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.MyPrefsActivity;

/**
 * The touch panel of the field test screen, shown until the first refresh: a touch opens the
 * settings.
 */
public class PanelTouchListener implements View.OnTouchListener {

	private final BaseFieldTestActivity activity;

	public PanelTouchListener(BaseFieldTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activity.startActivity(new Intent(activity, MyPrefsActivity.class));
		}
		return true;
	}
}
