package com.brilevex.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * A foreground service of the SDK: it shows the app's notification, which opens the app's chosen
 * screen with the service's class name as "notificationType".
 */
abstract class BaseBrilevexService extends Service {

	private static final String EXTRA_NOTIFY_CLASSNAME = "com.brilevex.sdk.Service.NotifyClassname";
	private static final String EXTRA_MESSAGE = "com.brilevex.sdk.Service.Message";
	private static final String EXTRA_TITLE = "com.brilevex.sdk.Service.Title";
	private static final String EXTRA_ICON = "com.brilevex.sdk.Service.Icon";
	private static final String CHANNEL_ID = "foreground_service_notifications";

	abstract void onStartWork();

	abstract void onHandleIntent(Intent intent);

	abstract int getNotificationId();

	abstract int getServiceType();

	static void start(Context context, Class<? extends BaseBrilevexService> service, String notifyClassname,
			String message, String title, Integer icon) {
		Intent intent = new Intent(context, service)
				.putExtra(EXTRA_NOTIFY_CLASSNAME, notifyClassname)
				.putExtra(EXTRA_MESSAGE, message)
				.putExtra(EXTRA_TITLE, title)
				.putExtra(EXTRA_ICON, icon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	static void stop(Context context, Class<? extends BaseBrilevexService> service) {
		context.stopService(new Intent(context, service));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
			Intent open = new Intent().setComponent(new ComponentName(this, intent.getStringExtra(EXTRA_NOTIFY_CLASSNAME)))
					.putExtra("notificationType", getClass().getName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(this, getNotificationId(), open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String title = intent.getStringExtra(EXTRA_TITLE);
			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(intent.getIntExtra(EXTRA_ICON, android.R.drawable.stat_notify_sync))
					.setContentTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()))
					.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
					.setContentIntent(pending)
					.setOngoing(true)
					.build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(getNotificationId(), notification, getServiceType());
			} else {
				startForeground(getNotificationId(), notification);
			}
			onStartWork();
		}
		onHandleIntent(intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
