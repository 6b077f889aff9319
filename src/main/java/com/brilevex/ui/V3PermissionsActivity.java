/*
 * A screen where the user picks a data-contribution level through V3PermissionView: 1 for none, 3
 * for active, 5 for passive. ContributionCallback swaps the explanatory title and text for each
 * level. onCreate builds the views and wires the callback and OK button, and reads the
 * SEND_BACK_TO_HOME extra. onStart derives the starting level from stored preferences. OK applies
 * the level's flags to the application, optionally opens the home screen, and finishes. onStop
 * stops scanning whenever allow_scans resolves to false.
 */
package com.brilevex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.ViewerApplication;
import com.brilevex.activities.BaseSherlockFragmentActivity;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.PrefsWrapper;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.scan.BrilevexScanHelper;
import com.brilevex.ui.view.V3PermissionView;
import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

public class V3PermissionsActivity extends BaseSherlockFragmentActivity {
	
	private String versionName2;
	
	private ViewerApplication application;
	
	private V3PermissionView permissionView;
	/** Contribution callback */
	private ContributionCallback contributionCallback;
	/** Contribution callback; modes are 1 (no contribution), 3 (active) and 5 (passive) */
	private class ContributionCallback implements V3PermissionView.ContributionListener{
		@Override
	    public void onContributionSelected(int contribution) {
			int titleRes;
			int contentRes;
		    
		    if (contribution == 1) {
		    	titleRes = R.string.v3_permission_activity_no_contribution_title;
		    	contentRes = R.string.v3_permission_activity_no_contribution_text;
		    } else if (contribution == 5) {
		    	titleRes = R.string.v3_permission_activity_passive_contribution_title;
		    	contentRes = R.string.v3_permission_activity_passive_contribution_text;
		    } else {
		    	titleRes = R.string.v3_permission_activity_active_contribution_title;
		    	contentRes = R.string.permissions_foreground_text;
		    }
		    // Both TextViews are found in onCreate before this callback is created, so they are
		    // set by the time onStart calls it.
		    contributionDetails.setText(contentRes);
		    contributionTitle.setText(titleRes);	    
		}
	}
	
	private Button okButton;
	
	private boolean sendBackToHome = false;
	
	private TextView contributionTitle,contributionDetails;
	
	@Override
	protected void onStart() {
		super.onStart();

		application.GA_trackPageView("/permissions/display");
		
		application.addEventFlag(19L);
		
		// Checks run in order: no user choice gives 5, scanning off gives 1, auto-scan or events
		// on gives 5, and otherwise 3. For example, allow_scans true with allow_auto_scan and
		// events_collect both false gives 3.
		boolean hasUserChosen = PrefsWrapper.hasUserOverride(application.getSharedPrefs(),"allow_scans");
		boolean scanAllowed = isScanAllowed(application);
		boolean scanAutoAllowed = isAutoScanAllowed(application);
		boolean scanEventAllowed = isEventsCollectAllowed(application); 
		
		if (!hasUserChosen) {
			// The callback is called directly so the description text matches the level pushed
			// into the view.
			contributionCallback.onContributionSelected(5);
			permissionView.setNewContribution(5);
		} else if (!scanAllowed) {
			contributionCallback.onContributionSelected(1);
			permissionView.setNewContribution(1);
		} else if (scanAutoAllowed || scanEventAllowed) {
			contributionCallback.onContributionSelected(5);
			permissionView.setNewContribution(5);
		} else {
			contributionCallback.onContributionSelected(3);
			permissionView.setNewContribution(3);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences pref = application.getSharedPrefs();
		// This uses the same lookup as isScanAllowed, with the configuration default used when the
		// key was never written.
		if (!pref.getBoolean("allow_scans", application.getConfigurationDefaults().confKeyCollectAnyAllowed())) {
			BrilevexScanHelper.stopScan(this, true);
		}
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		// Later getIntent calls see the new intent, but sendBackToHome is read only in onCreate,
		// so a new intent does not change it.
		setIntent(intent);
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.application = (ViewerApplication)this.getApplication();

		try {
			versionName2 = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup leaves a readable marker string in place of the version name.
			versionName2 = "ERROR_GETTING_VERSION-"+e.getMessage();
		}
		setContentView(R.layout.v3_activity_permissions);
		// The extras may be absent, in which case sendBackToHome keeps its false default.
		if(this.getIntent()!=null && this.getIntent().getExtras()!=null){
			sendBackToHome=this.getIntent().getExtras().getBoolean("com.brilevex.SEND_BACK_TO_HOME",false);
		}
		contributionTitle = (TextView)findViewById(R.id.permissions_description_contribution_title);
		contributionDetails = (TextView)findViewById(R.id.permissions_description_contribution_details);

		// The callback must exist before onStart runs, because onStart calls it directly.
		contributionCallback = new ContributionCallback();
		
		permissionView = (V3PermissionView)findViewById(R.id.permission_main_view);
		permissionView.setContributionCallback(contributionCallback);

		okButton = (Button)findViewById(R.id.permission_btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int contribution = permissionView.getCurrentContribution();
				SharedPreferences.Editor editor = application.getSharedPrefs().edit();
				// Level 1 turns every flag off, 3 enables only data collection, and 5 enables
				// every flag.
				switch (contribution) {
				case 1:
					application.GA_trackPageView("/permissions/nocontrib");
					application.setDataCollectionAllowed(false);
					application.setAllowDrops(false);		
					
					application.setPassiveScansAllowed(false);
					application.setEventsAllowed(false);
					application.setConsolidatedCollect(false);

					break;
				case 3:
					application.GA_trackPageView("/permissions/active");
					application.setDataCollectionAllowed(true);
					application.setAllowDrops(false);

					application.setPassiveScansAllowed(false);
					application.setEventsAllowed(false);
					application.setConsolidatedCollect(false);
					
					break;
				case 5:
					application.GA_trackPageView("/permissions/passive");
					application.setDataCollectionAllowed(true);
					application.setAllowDrops(true);
					
					application.setPassiveScansAllowed(true);
					application.setEventsAllowed(true);
					application.setConsolidatedCollect(true);
					
					break;
				default:
					// For an unrecognised level this returns without committing or finishing, so
					// the screen stays open.
					return;
				}
				// Reached only for levels 1, 3 and 5.
				editor.commit();
				
				if (sendBackToHome) {
					
					// The home activity is started with the "ipc" extra set to true.
					final Intent homeIntent = new Intent(V3PermissionsActivity.this, V3HomeActivity.class)
						.putExtra("ipc", true);
									
					startActivity(homeIntent);						
				}
				// Every recognised level closes this screen, whether or not home was started.
				finish();		
			}
		});
		
		this.setupActionBar();
		
		this.setupTypefaces();
	}
	
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		
		// The default title is turned off and the inflated custom view carries the title text and
		// font instead.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The view is inflated with no parent and then attached via setCustomView.
		final View layout = inflater.inflate(R.layout.v3_actionbar_custom_title, null);	
		((TextView) layout.findViewById(R.id.action_bar_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView) layout.findViewById(R.id.action_bar_title)).setText(R.string.v3_ab_permission_activity_title);
		
		actionBar.setCustomView(layout);
	}
	
	/**
	 * This must run after okButton is assigned in onCreate, since it sets the button's typeface.
	 */
	private void setupTypefaces() {
		((TextView)findViewById(R.id.permissions_welcome_text)).setTypeface(FontManager.fontSetBFourth);
		
		((TextView)findViewById(R.id.permissions_community_text)).setTypeface(FontManager.fontSetBSecond);
		((TextView)findViewById(R.id.permissions_data_presented_text)).setTypeface(FontManager.fontSetBSecond);
		((TextView)findViewById(R.id.permissions_help_text)).setTypeface(FontManager.fontSetBFourth);

		((TextView)findViewById(R.id.permissions_description_contribution_title)).setTypeface(FontManager.fontSetBThird);
		((TextView)findViewById(R.id.permissions_description_contribution_details)).setTypeface(FontManager.fontSetBThird);
		
		okButton.setTypeface(FontManager.fontSetASecond);
	}
	
	/** Returns whether any data collection is allowed */
	public static boolean isScanAllowed(BrilevexApplication app) {
		final SharedPreferences pref = app.getSharedPrefs();
		// A stored value wins; the configuration default applies only when allow_scans was never
		// written.
		return pref.getBoolean("allow_scans", app.getConfigurationDefaults().confKeyCollectAnyAllowed());
	}
	
	/** Returns whether the intensive/background passive scan is allowed */
	public static boolean isAutoScanAllowed(BrilevexApplication app) {
		final SharedPreferences pref = app.getSharedPrefs();
		// The same fallback rule applies to allow_auto_scan, which onStart uses to choose between
		// levels 5 and 3.
		return pref.getBoolean("allow_auto_scan", app.getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed());
	}
	
	/** Returns whether event collection is allowed */
	public static boolean isEventsCollectAllowed(BrilevexApplication app) {
		final SharedPreferences pref = app.getSharedPrefs();
		// The same fallback rule applies to events_collect, which also leads onStart to level 5
		// when true.
		return pref.getBoolean("events_collect", app.getConfigurationDefaults().confKeyCollectEventsAllowed());
	}
}
