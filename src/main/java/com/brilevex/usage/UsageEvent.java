/*
 * Names usage events, each with three flags fixed at construction. Only POWEROFF, BOOT and
 * AIRPLANEON set isDeviceState; isNetworkChange and isUploadable are equal for every constant and
 * are set only for AFTER_CLEAR_DATABASE, CELL_CHANGE, CHANGE and SPLIT.
 */
package com.brilevex.usage;

public enum UsageEvent {
	AFTER_CLEAR_DATABASE(false, true, true), SCREEN_ON(false, false, false), SCREEN_OFF(false, false, false), START_APP(false, false, false), CELL_CHANGE(false, true, true), CHANGE(false, true, true), POWEROFF(true,
			false, false), BOOT(true, false, false), AIRPLANEOFF(false, false, false), AIRPLANEON(true, false, false), SPLIT(false, true, true), POWER_DISCONNECTED(false, false, false), POWER_CONNECTED(
			false, false,false), NOW(false, false,false), CONFIG_CHANGE(false, false, false), ENABLED(false, false, false), DISABLED(false, false, false), REMOTE(false, false, false);

	public boolean isDeviceState;
	public boolean isNetworkChange;
	public boolean isUploadable;

	private UsageEvent(boolean isDeviceState, boolean isNetworkChange, boolean isUploadable) {
		this.isDeviceState = isDeviceState;
		this.isNetworkChange = isNetworkChange;
		this.isUploadable = isUploadable;
	}
}
