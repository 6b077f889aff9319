package com.brilevex.ui;

import android.app.Activity;
import android.os.Bundle;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;
import com.brilevex.viewer.R;

public class AddToFacebookWallActivity extends Activity {
    private ViewerApplication application;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The application must be a ViewerApplication, or this cast fails.
    	this.application = (ViewerApplication) getApplication();
    }
    
    /**
     * The dialog is shown on every start, so returning to this activity shows it again.
     */
    @Override
    protected void onStart() {
    	super.onStart();
        // Each registration here is paired with an unregistration in onStop.
        this.application.registerActivity(this);
    	showWallDialog(this, (ViewerApplication) this.getApplication());
    }

    @Override
    protected void onStop() {
        this.application.unregisterActivity(this);
    	super.onStop();
    }

    /**
     * The page view is tracked only after the dialog has been shown.
     */
    private static void showWallDialog(Activity activity, BrilevexApplicationWithGoogleAnalytics application) {
        OkCancelDialog dialog = new OkCancelDialog(activity, true, true);
        dialog.setTitleRes(R.string.addtowall_dialog_title);
        dialog.setContentRes(R.string.addtowall_dialog_text);
        dialog.setOkListener(new PostToWallListener(dialog, application));
        dialog.setCancelListener(new CancelWallListener(dialog, application, activity));
        dialog.show();
        application.trackPageView("/posttowall/display");
    }

	public static void startWallPost(Activity activity) {
        BrilevexApplicationWithGoogleAnalytics application = (BrilevexApplicationWithGoogleAnalytics) activity.getApplication();
        if (isEligible(application)) {
            showWallDialog(activity, application);
        }
	}

    private static boolean isEligible(BrilevexApplication app) {
        return false;
    }
    
    
}
