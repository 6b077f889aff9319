package com.brilevex.flattened;

import com.brilevex.common.BrilevexApplication;

import proguard.annotation.Keep;

/**
 * Updates the enabled state of the collect listener components.
 */
@Keep
public class ListenerManagement
{

	/**
	 * Brings the states of the collect listeners up to date.
	 */
	@Keep
	public static void updateListenerStates(BrilevexApplication application)
	{
		// Refreshes the scan receiver first, then syncs the two other listeners in turn.
		ListenerForScans.refreshComponentState(application);
		Listener2.syncComponentState(application);
		Listener3.syncComponentState(application);

	}

}
