/*
 * The application object for the viewer: at process creation it sets up libraries, location
 * criteria and a Foursquare client. Between onStart and onStop it runs a foreground session.
 * onStart registers a receiver for scan-start failures, starts a manual scan and keeps a timer
 * that restarts the scan, while a background task refreshes configuration, news, the map list and
 * caches. onStop cancels the timer and receiver, stops the scan and reports the session's
 * foreground time and the event bits that screens set through addEventFlag. The speed-test
 * schedules are rebuilt from preferences, falling back to defaults defined here.
 */
package com.brilevex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.fenrenia.trace.ExceptionHandler;
import com.fenrenia.trace.TraceConfig;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.PrefsWrapper;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.messaging.PortalMessagingService;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.gcm.GCMCallbacks;
import com.brilevex.pairing.PairingService;
import com.brilevex.speed.scan.GenericDownloadTask;
import com.brilevex.speed.scan.GenericUploadTask;
import com.brilevex.speed.scan.PerformanceTestService;
import com.brilevex.speed.scan.PingTask;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.status.StatusService;
import com.brilevex.ui.AskForRatingActivity;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.WarnAboutBackgroundActivity;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;
import com.brilevex.wakes.WakeManager;

import fi.foyt.foursquare.api.FoursquareApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.UpdateManagerListener;

import proguard.annotation.Keep;

import telsavan.res.Res;
import telsavan.battery.BatteryPolicy;
import telsavan.common.TileCache;
import telsavan.log.AppLogger;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.ScanListener;
import telsavan.news.NewsDatabase;
import telsavan.prefs.DatabaseSharedPreferences;
import telsavan.imaging.ImageLoadListener;
import telsavan.imaging.ImageLoaderConfig;

/**
 * Abstract, so a concrete subclass is the real application. Location, address, speed-test phase
 * and carrier state are kept in fields here and shared by the screens.
 */
public abstract class ViewerApplication extends BrilevexApplicationWithGoogleAnalytics implements GCMCallbacks {

	/**
	 * Set to minus the start time in onStart; onStop adds the stop time, leaving the elapsed
	 * foreground time. For example, starting at 1,000 and stopping at 6,000 gives -1,000 + 6,000 =
	 * 5,000 ms.
	 */
	public long foregroundMillis=0L;


	/**
	 * Returns the client created in onCreate, so it is null before onCreate runs; getFoursquareApi
	 * forwards here.
	 */
	public FoursquareApi listenServiceState() {
		return foursquareApi;
	}

	/**
	 * Builds a new array on every call, so a caller may change its copy without affecting anyone
	 * else.
	 */
	public int[] getEnabledHomeIds() {
		return new int[]{Res.IdRes.real_home_container_maps, Res.IdRes.real_home_container_speedtest, Res.IdRes.real_home_container_check_network, Res.IdRes.real_home_container_maptrip};
	}

	/**
	 * The nine label resources follow the same order as the nine ids from getLeftMenuIds: home,
	 * maps, speedtest, activity and so on.
	 */
	public int[] loadSendFields(){
		return new int[]{Res.StringRes.v3_leftmenu_home, Res.StringRes.v3_leftmenu_maps,Res.StringRes.v3_leftmenu_speedtest, Res.StringRes.v3_leftmenu_activity, Res.StringRes.v3_leftmenu_maptrip, Res.StringRes.v3_leftmenu_compare, Res.StringRes.v3_leftmenu_details, Res.StringRes.v3_leftmenu_settings, Res.StringRes.v3_leftmenu_calibration};
	}

	public int[] getLeftMenuIds(){
		return new int[] {Res.IdRes.v3_leftmenu_id_home,Res.IdRes.v3_leftmenu_id_maps,Res.IdRes.v3_leftmenu_id_speedtest, Res.IdRes.v3_leftmenu_id_activity, Res.IdRes.v3_leftmenu_id_maptrip, Res.IdRes.v3_leftmenu_id_compare, Res.IdRes.v3_leftmenu_id_details, Res.IdRes.v3_leftmenu_id_settings, Res.IdRes.v3_leftmenu_id_calibration};
	}

	public int[] getDrawerIconIds(){
		return new int[] {Res.DrawableRes.v3_drawer_ic_home, Res.DrawableRes.v3_drawer_ic_maps, Res.DrawableRes.v3_drawer_ic_speedtest, Res.DrawableRes.v3_drawer_ic_history, Res.DrawableRes.v3_drawer_ic_maptrip, Res.DrawableRes.v3_drawer_ic_compare, Res.DrawableRes.v3_drawer_ic_details, Res.DrawableRes.v3_drawer_ic_settings, Res.DrawableRes.v3_drawer_ic_checkin, Res.DrawableRes.v3_drawer_ic_checkin,};
	}

	private FoursquareApi foursquareApi;

	/**
	 * Because this is null, the passive schedule gets no built-in default and stays empty unless
	 * the "perf_passive_scenario" preference holds a scenario.
	 */
	private static final String defaultPassiveScenario = null;

	@Keep
	protected String getDefaultPerformanceTestSchedule(boolean extended) {
		return !extended ? 
				"http_download\u0b06http_download\u0b06true\u0b065\u0b0610\u0b060\u0b06100\u0b061\u0a05http_upload\u0b06http_upload\u0b06true\u0b065\u0b0610\u0b060\u0b0650\u0b061\u0a05ping\u0b06ping\u0b06false\u0b0610\u0b0610\u0b065\u0b06203.0.113.20\u0b0610\u0b0656"
				: "http_download\u0b06http_download\u0b06true\u0b065\u0b0610\u0b060\u0b06100\u0b061\u0a05http_upload\u0b06http_upload\u0b06true\u0b065\u0b0610\u0b060\u0b0650\u0b061\u0a05ping\u0b06ping\u0b06false\u0b0610\u0b0610\u0b065\u0b06203.0.113.20\u0b0610\u0b0656\u0a05web_reliability\u0b06web_reliability\u0b06false\u0b061000\u0b0660\u0b063\u0b06http://www.youtube.com\u0b23http://www.facebook.com\u0b23http://www.wikipedia.org\u0b0610\u0b065\u0b061\u0b06false\u0b06";
	}

	/**
	 * Override this method to provide your own default
	 * 
	 * @return
	 */
	protected String getDefaultPassiveScenario() {
		return defaultPassiveScenario;
	}

	/**
	 * Override this method to perform additional conversion or the like
	 */
	@Override
	protected void buildSpeedTestSchedule() {

		// Each of the three lists is cleared before it is filled, so a rebuild replaces the tests
		// instead of appending to them. A null scenario, meaning the preference is absent and the
		// default is null, leaves that list empty.
		localPerformanceTestSchedule.clear();
		// A stored "perf_scenario" takes precedence over the built-in regular default, and its
		// tests are built in REGULAR mode.
		String perfScenario = getSharedPrefs().getString("perf_scenario",getDefaultPerformanceTestSchedule(false));
		if (perfScenario != null) {
			List<ThroughputTest> tests = PerformanceTestService.buildTests(this, ScanMode.REGULAR, perfScenario, null, -1, null, -1);
			localPerformanceTestSchedule.addAll(tests);
		}
		fullSchedule.clear();
		// With the null default, this branch runs only when "perf_passive_scenario" has been
		// stored.
		perfScenario = getSharedPrefs().getString("perf_passive_scenario",getDefaultPassiveScenario());
		if (perfScenario != null) {
			List<ThroughputTest> tests = PerformanceTestService.buildTests(this, ScanMode.PASSIVE, perfScenario, null, -1, null, -1);
			fullSchedule.addAll(tests);
		}
		localExtendedPerformanceTestSchedule.clear();
		// The extended list uses EXTENDED mode and the longer default string.
		perfScenario = getSharedPrefs().getString("perf_extended_scenario",getDefaultPerformanceTestSchedule(true));
		if (perfScenario != null) {
			List<ThroughputTest> tests = PerformanceTestService.buildTests(this, ScanMode.EXTENDED, perfScenario, null, -1, null, -1);
			localExtendedPerformanceTestSchedule.addAll(tests);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Disables HTTP keep-alive for HttpURLConnection across the whole process, so each request
		// opens a new connection.
		System.setProperty("http.keepAlive", "false");
		FontManager.initialize(this);
		ListenerManagement.updateListenerStates(this);
		if (Debug.isDebuggerConnected()) System.exit(1);
		// Flurry starts, with logging off, only when a custom tag exists; onStart and onStop open
		// and close Flurry sessions under the same condition.
		if (getCustomTag() != null) {
			com.flurry.android.FlurryAgent.setLogEnabled(false);
			com.flurry.android.FlurryAgent.init(this, getCustomTag());
		}

		// The crash handler is registered only while TraceConfig.FILES_PATH is unset. The stack
		// traces it saves are submitted by the background task that onStart launches.
		if (TraceConfig.FILES_PATH == null) {
			ExceptionHandler.register(this, this, REPORT_CRASHES_URL);
		}

		// The criteria ask for medium accuracy with no altitude, bearing or cost, and are kept in
		// locationCriteria.
		locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
		locationCriteria.setAltitudeRequired(false);
		locationCriteria.setBearingRequired(false);
		locationCriteria.setCostAllowed(false);

		foursquareApi = new FoursquareApi("YOUR_FOURSQUARE_CLIENT_ID","YOUR_FOURSQUARE_CLIENT_SECRET",
				"https://foursquare.com/oauth/foursquare.callbacks.app.example");
		foursquareApi.setSkipNonExistingFields(true);
		ApiRequest.init((BrilevexApplication) this);
		ApiRequest.init(this);
		// Runs once at creation, before any onStart background task opens a NewsDatabase to sync
		// news.
		NewsDatabase.copyDatabaseIfMissing(this);

		PortalMessagingService.schedule(this,false);

		StatusService.startIfEnabled(this);
	}


	/**
	 * Returns null here, so both HockeyApp checks below do nothing unless a subclass returns an
	 * app ID.
	 */
	public String getHockeyAppId() {
		return null;
	}

	private void checkForHockeyAppUpdates(Activity activity) {
		// Needs both an app ID and the "check_hockeyapp" preference, whose default comes from the
		// configuration defaults.
		if (getHockeyAppId() != null && getSharedPrefs().getBoolean("check_hockeyapp", getConfigurationDefaults().confKeyCollectHockeyAppCheck())) {
			UpdateManagerListener listener = new UpdateManagerListener() {

				@Override
				public void onUpdateAvailable() {
					// When an update is offered, a thread holds the application's keep-alive for
					// 60 seconds and then releases it. The thread object itself is the token
					// passed to both acquire and release. An interrupt ends the wait early, but
					// the keep-alive is still released.
					new Thread() {
						@Override
						public void run() {
							Thread.currentThread().setName("checkForUpdates 60s preventKill");
							ViewerApplication.this.acquireKeepAlive(this);
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e) {
							}
							ViewerApplication.this.releaseKeepAlive(this);
						}
					}.start();
				}				
			};

			// Registers against the activity that opened the session, so the check runs whenever
			// the UI starts.
			net.hockeyapp.android.UpdateManager.register(activity, getHockeyAppId(), listener,true);
		} 
	}

	@Override
	public void finishedDailyWake() {
		super.finishedDailyWake();
		// Uses the same app-ID and preference gate as the foreground check, but it runs after each
		// daily wake and against the application context.
		if (getHockeyAppId() != null && getSharedPrefs().getBoolean("check_hockeyapp", getConfigurationDefaults().confKeyCollectHockeyAppCheck())) {
			// query the hockeyapp server in the background and show a notification if an update is available
			UpdateManagerListener listener = new UpdateManagerListener() {

				@Override
				public void onNoUpdateAvailable() {
					super.onNoUpdateAvailable();
				}

				@Override
				public void onUpdateAvailable() {
					super.onUpdateAvailable();
					// The title announces the update and the text shows the app name. The
					// notification is ongoing but auto-cancels, so it stays until the user taps
					// it.
					NotificationCompat.Builder builder = new NotificationCompat.Builder(ViewerApplication.this);
					builder.setAutoCancel(true);
					builder.setContentText(getString(Res.StringRes.app_name));
					builder.setContentTitle(getString(Res.StringRes.hockey_app_update_available));
					builder.setOngoing(true);
					builder.setSmallIcon(Res.DrawableRes.icon);
					Intent i = new Intent(ViewerApplication.this, V3HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// 748334 serves as both the pending-intent request code and the notification
					// id, so a later update replaces this notification instead of adding a second
					// one. The vibration pattern that follows passes -1, so it plays once without
					// repeating.
					builder.setContentIntent( PendingIntent.getActivity(ViewerApplication.this, 748334, i, PendingIntent.FLAG_UPDATE_CURRENT ));
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(748334,  builder.build());
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 250, 200, 250, 150, 150, 75, 150,75,150}, -1);
					// Unregisters after the first available update, so each registration notifies
					// at most once.
					net.hockeyapp.android.UpdateManager.unregister();
				}				
			};
			net.hockeyapp.android.UpdateManager.registerForBackground(this, getHockeyAppId(), listener);
		} 
	}


	/**
	 * The GCM registration id is not stored here, and onUnregistered likewise does nothing.
	 */
	@Override
	public void onRegistered(String s) {

	}

	@Override
	public void onUnregistered(String s) {

	}

	/**
	 * Sets the image loader's retries, its 10,000 ms timeout, and its pool, queue and cache sizes.
	 * onStart calls this, so the values are applied again in every session.
	 */
	private void applyTimingConfig() {
		ImageLoaderConfig.setMaxRetries(3);
		ImageLoaderConfig.setTimeoutMillis(10000);
		ImageLoadListener.setPoolSize(20);
		ImageLoadListener.setMaxRetries(3);
		ImageLoadListener.setQueueSize(20);
		ImageLoadListener.setCacheSize(1000000);
	}

	@Override
	protected void runUpgradeTasks(String oldVersion) {
		super.runUpgradeTasks(oldVersion);
		if (oldVersion!=null && "3.6".compareTo(oldVersion) > 0) {
			// All three collection switches take the current passive-scan permission.
			setEventsAllowed(getArePassiveScansAllowed());
			setAllowDrops(getArePassiveScansAllowed());
			setAllowAllCalls(getArePassiveScansAllowed());

			BatteryPolicy.resetDrainageSettings(this);
			// A stored drainage of 10 or 7 is removed; 10 is also what a missing key reads as. Any
			// other value, such as 12, is carried into BatteryPolicy after the reset.
			int oldValue = getSharedPrefs().getInt("max_drainage", 10);
			if (oldValue!=10 && oldValue!=7) {
				BatteryPolicy.setMaxBackgroundDrainage(this, oldValue);
			} else getSharedPrefs().edit().remove("max_drainage").commit();


			// Refreshes the listeners because the switches above have just changed.
			ListenerManagement.updateListenerStates(this);
		}
		if (oldVersion!=null && "3.6.0.9".compareTo(oldVersion) > 0) {
			// Applies only when the user has not set "events_collect" themselves.
			if (!PrefsWrapper.hasUserOverride(this.getSharedPrefs(), "events_collect"))			
				setEventsAllowed(getArePassiveScansAllowed());
		}
		if (oldVersion!=null && "3.6.1.0".compareTo(oldVersion) > 0) {
			// Absent keys read as the configuration defaults. Only the exact combination 15/10/10
			// is migrated, with 15 becoming the single background drainage; any other combination
			// is left as it was.
			int oldCombined = getSharedPrefs().getInt("max_drainage_combined", getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage());
			int oldPassiveScan = getSharedPrefs().getInt("max_drainage_passive", getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage());
			int oldEvents = getSharedPrefs().getInt("max_drainage_events", getConfigurationDefaults().confKeyCollectEventsMaxBatteryDrainage());

			if (oldCombined==15 
					&& oldPassiveScan==10 
					&& oldEvents==10) {
				BatteryPolicy.setMaxBackgroundDrainage(this, oldCombined);
			}

		}
		if (oldVersion!=null && "3.6.1.1".compareTo(oldVersion) > 0) {
			int oldCombined = getSharedPrefs().getInt("max_drainage_combined", getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage());
			int oldPassiveScan = getSharedPrefs().getInt("max_drainage_passive", getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage());
			int oldEvents = getSharedPrefs().getInt("max_drainage_events", getConfigurationDefaults().confKeyCollectEventsMaxBatteryDrainage());

			if (oldCombined==15 
					&& oldPassiveScan==10 
					&& oldEvents==10) {
				// Runs the same 15/10/10 test as the block above, but this time deletes the three
				// old keys before applying 15, so only the single setting remains.
				getSharedPrefs().edit().remove("max_drainage_combined").remove("max_drainage_events").remove("max_drainage_passive").commit();
				BatteryPolicy.setMaxBackgroundDrainage(this, oldCombined);
			}

		}
		if (oldVersion!=null && "3.7.0.7".compareTo(oldVersion) > 0) {
			// only cleared while no call is ongoing
			final TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// If there is no telephony service, the two keys stay in the "ntb-12" preferences.
			if ((tm!=null) && (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
				getSharedPreferences("ntb-12", Context.MODE_PRIVATE).edit().remove("brilevex.CCI_NUS").remove("brilevex.CCT_NUS").commit();
			}
		}
	}

	/**
	 * Copies a stream to another until the input reaches end-of-stream.
	 * 
	 * @return the number of bytes copied
	 */
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		// Copies through a 2048-byte buffer and neither closes nor flushes either stream, so the
		// caller owns both. The count is a long, so totals past 2 GB still fit. For example, reads
		// returning 2048, 2048 and 904 and then -1 write three chunks and return 5,000.
		byte[] buf = new byte[2048];
		int len;
		long byteCount = 0;
		while (-1 != (len = input.read(buf))) {
			output.write(buf, 0, len);
			byteCount += len;
		}
		return byteCount;
	}

	@Override
	protected void onTrackerStart() {
		super.onTrackerStart();
		// Logs the scan and auto-scan permissions as one label, for example "true/false".
		onTrackerEvent(5, "permissions", V3PermissionsActivity.isScanAllowed(this) + "/" + V3PermissionsActivity.isAutoScanAllowed(this), 2);
	}

	@Override
	public void uiIsNoLongerRunning(Object reason) {
		super.uiIsNoLongerRunning(reason);
	}

	@Override
	public void setScanRunning(boolean running) {
		super.setScanRunning(running);
	}

	@Override
	protected void onStart(final android.app.Activity activity) {	
		// Also clears eventMask, so the bits reported in onStop describe only this session.
		foregroundMillis=-System.currentTimeMillis();
		eventMask=0L;
		super.onStart(activity);

		if (getCustomTag() != null) {			
			com.flurry.android.FlurryAgent.onStartSession(this);
		}
		CommonCONST.refreshTimeOffset(false, this);
		// Reapplies the image loader limits at the start of each session.
		applyTimingConfig();

		IntentFilter iff = new IntentFilter();
		iff.addAction("com.brilevex.ACTION_FAILED_TO_START_SCAN");
		// For a stop reason named X, looks up the string "stopreason_explanation_X". getIdentifier
		// returns 0 when there is no such string, and the reason's own text is shown instead. A
		// toast appears only for scans whose trigger was BACKGROUND.
		scanFailureReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				STOP_REASON sr = (STOP_REASON) i.getSerializableExtra("p_scan_sr");
				int i18nID = getResources().getIdentifier("stopreason_explanation_" + sr, "string", getPackageName());
				String extra = String.valueOf(sr);
				if (i18nID != 0) {
					extra = getString(i18nID);
				}
				CollectTrigger trigger = (CollectTrigger) i.getSerializableExtra("why");
				if (CollectTrigger.BACKGROUND.equals(trigger)) {
					UiUtils.showSmallToast(ViewerApplication.this, getString(Res.StringRes.brilevex_toast_cannot_scan_title), extra, true, true);
				}
			}
		};

		// The receiver is registered with the local broadcast manager; onStop unregisters it and
		// clears the field.
		getLocalBroadcastManager().registerReceiver(scanFailureReceiver, iff);
		// Starts a silent map scan right away unless one is already running or
		// backOffAutoRestartScan is set; reporting stays off while the scan starts.
		if (!isScanRunning() && (!backOffAutoRestartScan)) {
			reportingEnabled = false;
			startManualScan(CollectTrigger.MAP, true);
		}

		// A daemon timer, so it does not keep the process alive. It first checks after 5 s and
		// then every 60 s: it enables reporting when a scan is running or backoff is set, and
		// otherwise restarts the scan. Scheduling and onStop's cancel both lock the same timer.
		scanTimer = new Timer(true);
		synchronized (scanTimer) {
			scanTimer.schedule(new TimerTask() {

				private long startedAt = System.currentTimeMillis();

				@Override
				public void run() {
					if (isScanRunning() || backOffAutoRestartScan) {
						reportingEnabled = true;
					} else {
						reportingEnabled = false;
						startManualScan(CollectTrigger.MAP, true);
					}
				}
			}, 5000, 60000);
		}

		AsyncTask<Void, Void, Void> at = new BaseAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return doWork(params);
			}

			protected Void doWork(Void... params) {
				super.doInBackground(params);

				// Any result other than "UNCHANGED" makes the task resend "crs" to
				// PerformanceTestService, refresh the listeners, resync network usage and redo
				// pairing setup.
				String ts = updateConfigurationRemotely("UI_LAUNCH",false);

				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", ts);
				if (!"UNCHANGED".equals(ts)) {
					startService(new Intent(ViewerApplication.this,
							PerformanceTestService.class).putExtra("command",
									"crs"));
					ListenerManagement.updateListenerStates(ViewerApplication.this);
					NetworkUsageService.requestResync(ViewerApplication.this);

					PairingService.setupInBackgroundAll(ViewerApplication.this);
				}
				// Syncs news and closes the database straight away, so no handle outlives this
				// task.
				NewsDatabase db = new NewsDatabase(ViewerApplication.this);
				db.syncNews(ViewerApplication.this);
				db.close();
				long lastModificationTime = ApiRequest.getLastModificationTime(ViewerApplication.this);
				long lastUpdateTime = ViewerApplication.this.getSharedPrefs().getLong("lastMapListUpdateTimeOnPhone", -1);
				// Marks the map list for update when the server time is unknown (-1) or newer than
				// the phone's, whose time reads -1 if never stored. For example, 2,000 against
				// 1,500 gives true, and 1,500 against 2,000 gives false.
				if (lastModificationTime == -1 || (lastModificationTime > lastUpdateTime)) ApiRequest.mapListUpdateNeeded = true;
				else ApiRequest.mapListUpdateNeeded = false;
				ApiRequest l = new ApiRequest(ViewerApplication.this);
				// The listener's onRange always returns false, while onStart and onMessage only
				// write to the app log.
				l.updateMapList(ViewerApplication.this, getFrom(), version, false, ViewerApplication.this, new ScanListener() {

					@Override
					public void onStop() {


					}

					@Override
					public void onStart() {
						AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");

					}

					@Override
					public boolean onRange(int min, int max) {
						return false;

					}

					@Override
					public void onMessage(String message) {
						AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");

					}
				}, getExcludedFields(), false);
				l.close();
				// Force sending of pending messages
				NetworkMessagingService.forceSend(ViewerApplication.this);
				try {
					// Evicts with a limit of Integer.MAX_VALUE and deletes temp files, closing the
					// cache in finally. Any Throwable is swallowed, so a cache failure cannot stop
					// the stack-trace submission that follows.
					TileCache tileCache = new TileCache(ViewerApplication.this, 0);
					try {
						tileCache.evict(Integer.MAX_VALUE);
						tileCache.deleteTempFiles();
					} finally {
						tileCache.close();
					}
				} catch (Throwable t) {
				}
				ExceptionHandler.submitStackTraces(ViewerApplication.this);
				return null;
			}
		};
		// From API 11 on, plain execute() runs tasks one at a time on a single thread, so the
		// thread-pool executor lets this task run alongside others.
		if (Build.VERSION.SDK_INT < 11) {
			at.execute();
		} else {
			at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Pairing setup runs here on every start, and runs again inside the task when the
		// configuration changed.
		PairingService.setupInBackgroundAll(ViewerApplication.this);

		checkForHockeyAppUpdates(activity);
	}



	@Override
	protected void onStop() {
		if (getCustomTag() != null) {
			com.flurry.android.FlurryAgent.onEndSession(this);
		}
		// The warning activity opens only if a background-triggered scan is still running and
		// WarnAboutBackgroundActivity agrees it should be shown.
		if (isScanRunning() && (CollectTrigger.BACKGROUND == getWhyStarted()) && (WarnAboutBackgroundActivity.shouldShowWarning(this))) {
			Intent h = new Intent(ViewerApplication.this, WarnAboutBackgroundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(h);
		}
		if (scanTimer != null) {
			// Cancels under the same lock used for scheduling. Both fields are then nulled, so a
			// repeated onStop skips them.
			synchronized (scanTimer) {
				scanTimer.cancel();
			}
			scanTimer = null;
		}
		if (scanFailureReceiver != null) {
			getLocalBroadcastManager().unregisterReceiver(scanFailureReceiver);
			scanFailureReceiver = null;
		}
		try {
			// Waits 500 ms before stopping the scan; an interrupt only shortens the wait.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		// Stops the scan with APP_EXIT and clears the backoff flag, so the next onStart may start
		// a scan again.
		stopScan(STOP_REASON.APP_EXIT, null);
		backOffAutoRestartScan = false;
		AskForRatingActivity.maybeShowRating(this);

		WakeManager.resetNextWake(this.toString(), this, true, false, false);
		ListenerManagement.updateListenerStates(this);
		DatabaseSharedPreferences.initialize();
		super.onStop();
		// Completes the foreground duration after super.onStop, then reports it with the event
		// bits unless stopFlag is set.
		foregroundMillis+=System.currentTimeMillis();
		if (!stopFlag) {
			CheckinHelper.reportUiUsage(this,eventMask,foregroundMillis);
		}
	}

	/**
	 * Holds this session's UI event bits: cleared in onStart, filled by the screens and sent in
	 * onStop.
	 */
	private long eventMask=0L;

	/**
	 * Takes a bit number, not a mask. Passing 3 ORs in 8, and setting the same bit again leaves
	 * the mask unchanged.
	 */
	public void addEventFlag(long mask) {
		eventMask|=(1<<(int)mask);
	}

	/**
	 * The screens record what the user did during the session as bits of the UI usage report (see
	 * addEventFlag).
	 */
	public void addEventFlags(long bit) {
		addEventFlag(bit);
	}

	/**
	 * setSelectedSection, setActiveFlags, trackAction and trackEvent(long) all forward to
	 * addEventFlag, so each of them expects a bit number.
	 */
	public void setSelectedSection(long bit) {
		addEventFlag(bit);
	}

	public void setActiveFlags(long bit) {
		addEventFlag(bit);
	}

	public void trackAction(long bit) {
		addEventFlag(bit);
	}

	public void trackEvent(long bit) {
		addEventFlag(bit);
	}

	/**
	 * The four-argument form goes to the legacy tracker and leaves the bit mask untouched.
	 */
	public void trackEvent(String category, String action, String label, int value) {
		trackEventLegacy(category, action, label, value);
	}

	/**
	 * Does the same as startManualScan.
	 */
	public void startScan(CollectTrigger trigger, boolean silent) {
		startManualScan(trigger, silent);
	}

	public void startManualScan(CollectTrigger trigger, boolean silent) {
		// Everything here depends on the "allow_scans" preference. When scans are not allowed,
		// reporting is switched on and nothing starts.
		if (getSharedPrefs().getBoolean("allow_scans", getConfigurationDefaults().confKeyCollectAnyAllowed())) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setAutoCancel(false);
			builder.setContentText(getString(Res.StringRes.brilevex_app_scanner_ongoing));
			builder.setContentTitle(getString(Res.StringRes.brilevex_manual_scanner_title));
			builder.setOngoing(true);
			builder.setSmallIcon(Res.DrawableRes.icon);
			builder.setTicker(getString(Res.StringRes.brilevex_manual_scanner_title));
			// Tapping the notification opens the home screen on the maptrip section, passed
			// through EXTRA_START_FRAGMENTID_FROM_NOTIFICATION.
			builder.setContentIntent(PendingIntent.getActivity( this, 0,  new Intent(this, V3HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION", Res.IdRes.v3_leftmenu_id_maptrip),
					PendingIntent.FLAG_UPDATE_CURRENT ));
			// A silent start puts null in place of the notification. The trigger travels under
			// "why", and IS_SCREEN_ON is always true from here.
			Intent i = new Intent(this, com.brilevex.coverage.scan.ScannerService.class).putExtra("command", "CMD_START_SCAN").putExtra("why", trigger).putExtra("IS_SCREEN_ON", Boolean.TRUE).putExtra("s_s_n_i", silent ? null : builder.build());
			ScannerService.startCarto(this, i);
		} else {
			reportingEnabled = true;
		}
	}

	public void stopScan(STOP_REASON mapEndReason, String extra) {
		// Sends the stop reason under "WHY_STOP" and the optional text under "usr"; onStop passes
		// null for the text.
		ScannerService.stopCarto(this, false, new Intent(this, ScannerService.class).putExtra("command", "COMMAND_STOP").putExtra("WHY_STOP", mapEndReason).putExtra("usr", extra));
	}

	@Override
	public Intent getScreenOffWarningActivityIntent() {
		return new Intent(this, ScreenOffWarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	@Override
	public android.app.Notification getPassiveScanNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(false);
		builder.setContentText(getString(Res.StringRes.brilevex_scanner_ongoing));
		builder.setContentTitle(getString(Res.StringRes.brilevex_scanner_ongoing_title));
		builder.setOngoing(true);
		builder.setSmallIcon(Res.DrawableRes.icon);
		// VISIBILITY_SECRET keeps the notification off the lock screen.
		builder.setVisibility(Notification.VISIBILITY_SECRET);
		builder.setTicker(getString(Res.StringRes.brilevex_scanner_ongoing));
		// Tapping opens MyWhatIsPassiveScanActivity instead of the home screen.
		builder.setContentIntent(PendingIntent.getActivity( this, 0,  new Intent(this, MyWhatIsPassiveScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS),
					PendingIntent.FLAG_UPDATE_CURRENT ));
		return builder.build();
	}

	@Override
	public android.app.Notification getActiveTestOngoingNotification(int successCount, int totalCount) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setAutoCancel(false);
		builder.setContentText(getString(Res.StringRes.app_name));
		builder.setContentTitle(getString(Res.StringRes.brilevex_oob_ongoing_notification_text, successCount, totalCount));
		builder.setOngoing(true);
		builder.setSmallIcon(Res.DrawableRes.icon);
		builder.setVisibility(Notification.VISIBILITY_SECRET);
		// A determinate bar filled successCount of totalCount, so 3 of 10 shows it 30% full.
		builder.setProgress(totalCount, successCount, false);
		builder.setTicker(getString(Res.StringRes.brilevex_oob_ongoing_notification_text, successCount, totalCount));
		return builder.build();
	}

	@Override
	public Notification getActiveTestEndNotification(int successCount) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setAutoCancel(false);
		builder.setContentText(getString(Res.StringRes.app_name));
		builder.setContentTitle(getString(Res.StringRes.brilevex_oob_finished_notification_text, successCount));
		// Not ongoing and without a content intent, so the user can swipe it away and tapping does
		// nothing.
		builder.setOngoing(false);
		builder.setVisibility(Notification.VISIBILITY_SECRET);
		builder.setSmallIcon(Res.DrawableRes.icon);
		builder.setTicker(getString(Res.StringRes.brilevex_oob_finished_notification_text, successCount));
		return builder.build();            
	}

	public Intent createHomeIntent(Context context) {
		// Unlike the notification intents, this one does not add FLAG_ACTIVITY_CLEAR_TOP.
		return new Intent(context, V3HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	public Location lastLocation;
	public Address lastAddress;
	private Address address;
	public long lastUpdateTime;
	public Address fallbackAddress;
	/**
	 * Starts as Carrier.UNKNOWN. setScanState and setSelectedCarrier write this same field, and
	 * both getters read it.
	 */
	private Carrier scanState=Carrier.UNKNOWN;
	private Criteria locationCriteria;
	public Location currentLocation=null;


	/**
	 * The private address is set through setAddress or setCurrentAddress, which is an alias.
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}

	public void setCurrentAddress(Address address) {
		setAddress(address);
	}

	public FoursquareApi getFoursquareApi() {
		return listenServiceState();
	}

	public LocalBroadcastManager getBroadcastManager() {
		return getLocalBroadcastManager();
	}

	/**
	 * Delegates to the base class. Passing false gives the regular schedule, which scheduled()
	 * searches.
	 */
	public List<ThroughputTest> getTests(boolean extended) {
		return getTestList(extended);
	}

	public ThroughputTest getTest(boolean extended, int index) {
		return getScheduledTest(extended, index);
	}

	/** The OLD speed test's state: the phase running, speeds in KB/s and the last result, written by its tasks. */
	public boolean pingPhase, downloadPhase, uploadPhase;
	public Float downloadSpeed, downloadResultSpeed, uploadSpeed;
	public ThroughputResult lastResult;

	/** The OLD check-in's stand-in for a level of -2, which the radio listener (currentNetworkType) never reports: unknown. */
	public final int fallbackLevel = -1;

	/** Whether the speed-test schedule (pref "perf_scenario", as the V3 speed test runs it) holds a test of the type. */
	private boolean scheduled(Class<?> type) {
		// Returns true on the first test of the given type. An empty schedule returns false, so
		// all three isXEnabled checks report false.
		for (ThroughputTest test : getTests(false))
			if (type.isInstance(test))
				return true;
		return false;
	}

	public boolean isPingEnabled() {
		return scheduled(PingTask.class);
	}

	public boolean isDownloadEnabled() {
		return scheduled(GenericDownloadTask.class);
	}

	public boolean isUploadEnabled() {
		return scheduled(GenericUploadTask.class);
	}

	public boolean isUploadRunning() {
		// Reports the upload phase flag that the speed test's tasks write.
		return uploadPhase;
	}

	/** The download task sets its result speed when it ends; the ping task clears it when a run starts. */
	public boolean hasDownloadResult() {
		return downloadResultSpeed != null;
	}

	/**
	 * Whether the map server rolls network families up into one overlay ("rollup_families").
	 */
	public String getRollupFamilies() {
		// Returns the text "true" when the preference is unset, and the caller parses the string.
		return getSharedPrefs().getString("rollup_families", "true");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// After the base class's handling, trims the image loader's memory.
		ImageLoadListener.trimMemory();
	}

	/**
	 * Created in onStart, then cancelled and cleared in onStop.
	 */
	private Timer scanTimer;

	/**
	 * Registered in onStart and unregistered in onStop, so it exists only during a session.
	 */
	private BroadcastReceiver scanFailureReceiver;

	public void setScanState(Carrier type) {
		scanState = type;
	}

	public Carrier getScanState() {
		return scanState;
	}

	public void setSelectedCarrier(Carrier carrier) {
		setScanState(carrier);
	}

	public Carrier getSelectedCarrier() {
		return getScanState();
	}

}
