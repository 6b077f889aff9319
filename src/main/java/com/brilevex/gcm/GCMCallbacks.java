/*
 * Hooks the application may implement to learn of GCM registration changes.
 */
package com.brilevex.gcm;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;

@KeepName
@Keep
public interface GCMCallbacks {
	@KeepName
	@Keep
	void onRegistered(String registrationId);

	@KeepName
	@Keep
	void onUnregistered(String registrationId);
}
