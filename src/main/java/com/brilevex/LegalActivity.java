/*
 * Shows a fixed legal screen. onCreate inflates the layout, then replaces the action bar title
 * with an inflated title view and sets typefaces from FontManager on four text views. Both setup
 * steps run after setContentView, because they look up views by id in the inflated content.
 */
package com.brilevex;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.activities.BaseSherlockFragmentActivity;
import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

public class LegalActivity extends BaseSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_activity_legal);
		setupActionBar();
		setupTypefaces();

	}

	/**
	 * Each findViewById result is cast and used without a null check, so all four ids must exist
	 * in v3_activity_legal.
	 */
	private void setupTypefaces() {
		TextView tv;
		tv=(TextView)findViewById(R.id.legal_copyright);
		tv.setTypeface(FontManager.fontSetBSecond);
		tv=(TextView)findViewById(R.id.legal_top);
		tv.setTypeface(FontManager.fontSetBFourth);
		tv=(TextView)findViewById(R.id.legal_oss);
		tv.setTypeface(FontManager.fontSetBSecond);
		tv=(TextView)findViewById(R.id.legal_thanks);
		tv.setTypeface(FontManager.fontSetBSecond);

	}

	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(false);
		// Custom display is enabled and the built-in title hidden, so the view passed to
		// setCustomView below becomes the only title. Home and up are disabled, so the bar offers
		// no back navigation.
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		// Custom title view with its own font
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.v3_actionbar_custom_title, null);
		((TextView)view.findViewById(R.id.action_bar_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView)view.findViewById(R.id.action_bar_title)).setText(R.string.v3_ab_legal_activity_title);
		bar.setCustomView(view);
	}

}
