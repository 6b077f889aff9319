/*
 * Activity that hosts a single V3FMN2014Fragment in its content frame, under a custom action bar
 * title. The static start method launches it from any activity with a plain intent that carries no
 * extras. The fragment is added only on first creation.
 */
package com.brilevex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.fragments.V3FMN2014Fragment;
import com.brilevex.util.ui.FontManager;

import telsavan.res.Res;

public class V3FMN2014ContestActivity extends BaseSherlockFragmentActivity {

	private final static String TAG=V3FMN2014ContestActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Res.LayoutRes.v3_activity_fmn2014_contest);

		// On recreation the FragmentManager restores the earlier fragment itself, so adding
		// another here would stack a duplicate on top of it.
		if (savedInstanceState == null) {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			V3FMN2014Fragment frag = new V3FMN2014Fragment();
			Bundle args = new Bundle();
			// An empty arguments bundle is set, so the fragment gets a non-null getArguments with
			// no keys.
			frag.setArguments(args);

			tr.add(Res.IdRes.fmn2014_contest_activity_content_frame, frag);
			// The commit is asynchronous, so the fragment is attached after onCreate returns, not
			// at once.
			tr.commit();
		}

		setupActionBar();
	}

	/**
	 * Uses the caller's context, so the new activity joins the caller's task.
	 */
	public static void start(Activity activity) {
		Intent resultIntent=new Intent(activity, V3FMN2014ContestActivity.class);
		activity.startActivity(resultIntent);
	}
	
	/**
	 * Same custom-title setup as the other screens, with its own font and title string; it assumes
	 * the theme supplies an action bar.
	 */
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customNav = inflater.inflate(Res.LayoutRes.v3_actionbar_custom_title, null);
		((TextView)customNav.findViewById(Res.IdRes.action_bar_title)).setTypeface(FontManager.fontSetBSecond);
		((TextView)customNav.findViewById(Res.IdRes.action_bar_title)).setText(Res.StringRes.v3_ab_fmn2014_contest_activity_title);
		actionBar.setCustomView(customNav);
	}
}
