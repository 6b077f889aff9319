// Plain stand-in for com.google.android.gms.analytics.Logger (Play services Analytics), written
// because play-services-analytics is not served.
package com.google.android.gms.analytics;

public interface Logger {

	void setLogLevel(int level);

	int getLogLevel();
}
