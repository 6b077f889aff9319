package com.brilevex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.brilevex.ui.fragment.CheckinSearchFragment;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

public class CheckinActivity extends BaseActivity {

	private static final String tag = CheckinActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_checkin);

		getActionBarHelper().setTitle(getString(R.string.menu_title_left), 0);
		getActionBarHelper().setHomeEnabled();

		// Fonts must be initialised before they are applied.
		Fonts.init(getApplicationContext());
		Fonts.apply(this, R.id.actionbar_compat_text, Fonts.regular);

		// The fragment is created and added only when there is no saved state to restore it from.
		if (savedInstanceState != null) {
			currentFragment = getFragments().findFragmentById(R.id.checkin_container);
			return;
		}
		final FragmentTransaction fm = getFragments().beginTransaction();
		currentFragment = new CheckinSearchFragment();
		Bundle extras = new Bundle();
		extras.putBoolean("SHOW_TITLE", true);
		currentFragment.setArguments(extras);

		fm.add(R.id.checkin_container, currentFragment);
		fm.commit();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		toggleListener = new CheckinClickListener(this);
		actionButton.setOnClickListener(toggleListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back deselects the toggle but is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && actionButton.isSelected() && !getFragments().popBackStackImmediate()) {
			actionButton.setSelected(false);
		}
		return super.onKeyDown(keyCode, event);
	}
}
