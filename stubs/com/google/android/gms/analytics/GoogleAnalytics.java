// Plain stand-in for com.google.android.gms.analytics.GoogleAnalytics (Play services Analytics),
// written because play-services-analytics is not served. It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger() {
		private int level;

		@Override
		public void setLogLevel(int level) {
			this.level = level;
		}

		@Override
		public int getLogLevel() {
			return level;
		}
	};

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public Logger getLogger() {
		return logger;
	}

	public void dispatchLocalHits() {
	}
}
