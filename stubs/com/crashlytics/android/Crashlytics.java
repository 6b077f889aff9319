// Plain stand-in for com.crashlytics.android.Crashlytics (Crashlytics for Fabric), written
// because that library is not served. A kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public Crashlytics() {
	}
}
