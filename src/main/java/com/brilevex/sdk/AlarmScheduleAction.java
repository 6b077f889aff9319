package com.brilevex.sdk;

import android.content.Context;

/**
 * Sets the next alarm of one kind.
 */
final class AlarmScheduleAction implements io.reactivex.functions.Action {

	private final AlarmScheduler.Alarm alarm;
	private final Context context;
	private final SdkConfig config;

	private AlarmScheduleAction(AlarmScheduler.Alarm alarm, Context context, SdkConfig config) {
		this.alarm = alarm;
		this.context = context;
		this.config = config;
	}

	static AlarmScheduleAction create(AlarmScheduler.Alarm alarm, Context context, SdkConfig config) {
		return new AlarmScheduleAction(alarm, context, config);
	}

	@Override
	public void run() {
		AlarmScheduler.schedule(context, alarm, config);
	}
}
