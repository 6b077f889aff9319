package com.brilevex.sdk;

/**
 * After an alarm was handled, sets the next one of its kind from the current configuration.
 */
final class PeriodicConfigHandler implements io.reactivex.functions.Function<SdkConfig, io.reactivex.CompletableSource> {

	private final BrilevexSDK sdk;
	private final AlarmScheduler.Alarm alarm;

	private PeriodicConfigHandler(BrilevexSDK sdk, AlarmScheduler.Alarm alarm) {
		this.sdk = sdk;
		this.alarm = alarm;
	}

	static PeriodicConfigHandler create(BrilevexSDK sdk, AlarmScheduler.Alarm alarm) {
		return new PeriodicConfigHandler(sdk, alarm);
	}

	@Override
	public io.reactivex.CompletableSource apply(SdkConfig config) throws Exception {
		return BrilevexSDK.scheduleAlarm(sdk, alarm, config);
	}
}
