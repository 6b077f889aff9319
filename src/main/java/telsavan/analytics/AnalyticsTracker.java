package telsavan.analytics;

import android.app.Activity;

import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;

/**
 * Reports the screens of one activity as page views of the application's analytics. It may be
 * made while the activity is constructed: the application is looked up only when a screen is
 * tracked.
 */
public class AnalyticsTracker {

	private final Activity activity;

	private AnalyticsTracker(Activity activity) {
		this.activity = activity;
	}

	public static AnalyticsTracker getInstance(Activity activity) {
		return new AnalyticsTracker(activity);
	}

	public void trackScreen(String path) {
		((BrilevexApplicationWithGoogleAnalytics) activity.getApplication()).GA_trackPageView(path);
	}
}
