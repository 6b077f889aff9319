/*
 * Shows a warning as an OkCancelDialog with the never-show-again checkbox each time the activity
 * starts, and dismisses it when the activity stops. Cancel records the checkbox, dismisses and
 * starts the home intent. OK records the checkbox, dismisses and finishes. Ticking the box stores
 * show_exit_warn as true, which makes shouldShowWarning return false.
 */
package com.brilevex.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;

import telsavan.res.R;

public class WarnAboutBackgroundActivity extends Activity {
	
	private ViewerApplication app;
	/**
	 * The dialog is kept so onStop can dismiss it, then cleared so the next onStart builds a fresh
	 * one.
	 */
	private OkCancelDialog warningDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (ViewerApplication)this.getApplication();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (warningDialog != null) {
			warningDialog.dismiss();
			warningDialog = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again whenever the activity returns, so each return builds and shows a new
		// dialog.
		showBackgroundWarning();
	}
	
	private void showBackgroundWarning(){
		// The checkbox is displayed; the cancel button only becomes visible once setCancelListener
		// is called below.
		final OkCancelDialog dialog = new OkCancelDialog(this, true, true);
		warningDialog = dialog;
		dialog.setTitleRes(R.string.warnaboutbackground_dialog_title);
		dialog.setContentRes(R.string.warnaboutbackground_dialog_text);
		dialog.setCancelListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (dialog.isNeverShowAgainChecked()) {
					app.getSharedPrefs().edit().putBoolean("show_exit_warn", true).commit();
					app.GA_trackPageView("/backgroundwarning/cancel_nevershowagain");
				} else 
					app.GA_trackPageView("/backgroundwarning/cancel");
				
				dialog.dismiss();
				// Cancel does not finish this activity; it opens the home screen on top.
				startActivity(app.createHomeIntent(WarnAboutBackgroundActivity.this));
			}
		});
		dialog.setOkListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(dialog.isNeverShowAgainChecked()){
					app.getSharedPrefs().edit().putBoolean("show_exit_warn", true).commit();
					app.GA_trackPageView("/backgroundwarning/ok_nevershowagain");
				}else 
					app.GA_trackPageView("/backgroundwarning/ok");					
					
				dialog.dismiss();
				finish();						
			}
		});
		app.GA_trackPageView("/backgroundwarning/display");		
		dialog.show();
	}
	
	/** Returns whether the WarnAboutBackgroundActivity must be shown */
	public static boolean shouldShowWarning(BrilevexApplication app) {
		final SharedPreferences pref = app.getSharedPrefs();
		// The default of false means the warning shows until the box has been ticked once.
		return !pref.getBoolean("show_exit_warn", false);
	}

}
