/*
 * Abstract screen whose layout, stop target, follow-up screen and main action are supplied by
 * subclasses through the four abstract methods. The first button runs the subclass's primary
 * action and closes the screen. The second opens the subclass's next activity and closes. The
 * third sends a stop command with a manual stop reason to the subclass's service, moves the task
 * to the background and closes. After wiring the buttons, onCreate installs a custom action bar
 * title and fonts. The layout must contain the three standard button ids and the description text
 * ids, or the casts and calls on null views fail.
 */
package com.brilevex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.ui.FontManager;

import telsavan.res.Res;

public abstract class WhatIsPassiveScanActivity extends AppCompatActivity {

	/**
	 * Set in onCreate by casting the Application, so the app must run with a BrilevexApplication
	 * or onCreate throws ClassCastException.
	 */
	protected BrilevexApplication app;

	@Override
	protected void onStart() {
		super.onStart();
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
    	app = (BrilevexApplication) getApplication();
    	

        // The layout is inflated before any findViewById below, so every view lookup depends on
        // this layout holding the ids.
        setContentView(getLayoutResId());

		Button button = (Button) findViewById(android.R.id.button1);
		button.setTypeface(FontManager.fontSetBSecond);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrimaryAction();
				// Closing after the action keeps this screen from remaining in the back stack.
				finish();
			}
        });

		button = (Button) findViewById(android.R.id.button2);
		button.setTypeface(FontManager.fontSetBSecond);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subclass decides where to go; this screen closes so Back does not return to
				// it.
				startActivity(new Intent(WhatIsPassiveScanActivity.this, getNextActivityClass()));
				finish();
			}
		});

		button = (Button) findViewById(android.R.id.button3);
		button.setTypeface(FontManager.fontSetBSecond);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startService creates the service if it is not running, and the "command" and
				// "WHY_STOP" extras tell it what to do and why.
				startService((new Intent(WhatIsPassiveScanActivity.this, getServiceClass())).putExtra("command", "COMMAND_STOP").putExtra("WHY_STOP", STOP_REASON.WHAT_IS_MANUAL));
				moveTaskToBack(true); // Send app to background
				finish(); // Destroy this activity
			}
		});
		// Both helpers must run after setContentView, and setupActionBar assumes the theme
		// provides a support action bar.
		setupActionBar();
		setupTypefaces();

    }

	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		// Custom view on and title text off, so only the inflated title layout is visible.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		//Setup custom title
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customNav = inflater.inflate(Res.LayoutRes.v3_actionbar_custom_title, null);
		((TextView)customNav.findViewById(Res.IdRes.action_bar_title)).setTypeface(FontManager.fontSetAThird);
		((TextView)customNav.findViewById(Res.IdRes.action_bar_title)).setText(Res.StringRes.v3_ab_what_is_passive_scan_activity_title);
		actionBar.setCustomView(customNav);
	}

	protected abstract int getLayoutResId();

	protected abstract Class<?> getServiceClass();

	protected abstract Class<?> getNextActivityClass();

	protected abstract void onPrimaryAction();

	/**
	 * Every id looked up here must be present in the subclass layout, otherwise the cast view is
	 * null and setTypeface throws.
	 */
	private void setupTypefaces() {
		((TextView) findViewById(Res.IdRes.whatispassivescan_description)).setTypeface(FontManager.fontSetBSecond);
		((TextView) findViewById(Res.IdRes.whatispassivescan_text_batteryDrainToday)).setTypeface(FontManager.fontSetAFourth);
		((TextView) findViewById(Res.IdRes.whatispassivescan_text_batteryDrainToday_value)).setTypeface(FontManager.fontSetASecond);
		((TextView) findViewById(Res.IdRes.whatispassivescan_text_whyStart)).setTypeface(FontManager.fontSetAFourth);
		((TextView) findViewById(Res.IdRes.whatispassivescan_text_whyStart_value)).setTypeface(FontManager.fontSetASecond);
	}
}
