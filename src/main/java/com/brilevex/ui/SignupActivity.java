/*
 * Hosts the sign-up flow in a single container, starting with SignupMainFragment and swapping in
 * SignupFragment when showSignupFragment is called with user data. The fragment field tracks
 * whichever fragment currently fills the container. After creation, the action bar button is wired
 * to a back listener. The activity also builds a loading dialog for dialog id 5 and forwards
 * activity results with request code 0 to ActivityResultDelegate.
 */
package com.brilevex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.brilevex.ui.fragment.SignupFragment;
import com.brilevex.ui.fragment.SignupMainFragment;
import com.brilevex.util.ui.DialogFactory;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.session.ActivityResultDelegate;
import telsavan.account.SignupUserData;

public class SignupActivity extends BaseActivity {
	private static final String TAG = SignupActivity.class.getSimpleName();
	private Fragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getActionBarHelper().setTitle("Sign Up", 0);
		getActionBarHelper().init();
		Fonts.init(getApplicationContext());
		Fonts.apply(this, R.id.actionbar_compat_text, Fonts.titleTypeface);
		// Add only on first creation. After recreation, the fragment manager restores the
		// container's fragment, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = new SignupMainFragment();
			ft.add(R.id.signup_container, fragment);
			ft.commit();
		} else {
			// Re-reads whatever sits in the container, which may be SignupFragment if
			// showSignupFragment ran before recreation.
			fragment = getSupportFragmentManager().findFragmentById(R.id.signup_container);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Set in onPostCreate so it runs after onCreate and the base setup have finished; it
		// replaces any earlier click listener on the button.
		toggleListener = new BackClickListener(this);
		actionButton.setOnClickListener(toggleListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The button is deselected only while the menu is collapsed; the event still reaches
		// super, so normal back handling proceeds.
		if (keyCode == KeyEvent.KEYCODE_BACK && actionButton.isSelected()
				&& !getActionBarHelper().getMenuHelper().isExpanded()) {
			actionButton.setSelected(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 5 yields a loading dialog, and any other id falls through to the base implementation.
		case 5:
			dialog = DialogFactory.createLoadingDialog(this,
					R.string.loading_dialog_text, new LoadingDialogListener(
							this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only request code 0 is forwarded; other codes get no handling here.
		case 0:
			ActivityResultDelegate.getInstance(this).handleResult(requestCode,
					resultCode, data);
		}
	}

	public void showSignupFragment(SignupUserData userData) {
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_USER_DATA", userData);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment = new SignupFragment();
		fragment.setArguments(args);
		// Replace removes the main fragment, and no back stack entry is added, so back does not
		// return to it.
		ft.replace(R.id.signup_container, fragment);
		ft.commit();
	}
}
