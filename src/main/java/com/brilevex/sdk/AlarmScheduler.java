package com.brilevex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Sets the next periodic scan, upload and performance test as one-shot alarms for AlarmReceiver;
 * each alarm sets the next one when it has been handled.
 */
final class AlarmScheduler {

	enum Alarm {
		SCAN, UPLOAD, PERFORMANCE_TEST;

		static Alarm getEventType(String name) {
			return valueOf(name);
		}

		int getIntervalMinutes(SdkConfig config) {
			switch (this) {
				case SCAN:
					return config.getSettings().getScanIntervalMinutes();
				case UPLOAD:
					return config.getSettings().getUploadIntervalMinutes();
				default:
					return config.getSettings().getPerformanceTestIntervalMinutes();
			}
		}
	}

	private AlarmScheduler() {
	}

	static void scheduleScans(Context context, SdkConfig config) {
		schedule(context, Alarm.SCAN, config);
	}

	static void scheduleUploads(Context context, SdkConfig config) {
		schedule(context, Alarm.UPLOAD, config);
	}

	static void schedulePerformanceTests(Context context, SdkConfig config) {
		schedule(context, Alarm.PERFORMANCE_TEST, config);
	}

	/**
	 * An interval of 0 turns the alarm off.
	 */
	static void schedule(Context context, Alarm alarm, SdkConfig config) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int minutes = alarm.getIntervalMinutes(config);
		if (minutes <= 0) {
			manager.cancel(intent(context, alarm));
		} else {
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + minutes * 60000L, intent(context, alarm));
		}
	}

	static void cancelAll(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (Alarm alarm : Alarm.values()) {
			manager.cancel(intent(context, alarm));
		}
	}

	private static PendingIntent intent(Context context, Alarm alarm) {
		Intent intent = new Intent(context, AlarmReceiver.class)
				.putExtra(AlarmReceiver.PERIODIC_TYPE_KEY, alarm.name());
		return PendingIntent.getBroadcast(context, alarm.ordinal(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
