/*
 * Singleton entry point that loads configuration through a settings repository and pushes it to
 * the scanner, network monitor, device status and cell collectors. It also drives scans, report
 * uploads, performance tests, test scenarios and map trips. Public calls build RxJava chains that
 * fetch settings through loadSettings on the io scheduler and deliver results on the main thread.
 * loadSettings chains applyConfig only when forced or when the last sync is over an hour old, and
 * applyConfig then schedules or cancels alarms and starts or stops the foreground service. Scan
 * results pass through createScanCallback to call notifications, the map trip manager or the scan
 * listener. Performance tests share pendingTestIds and runningPerformanceTests: an id is pending
 * until its test starts or is stopped, then running until it ends.
 */
package com.brilevex.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.util.Pair;

import timber.log.Timber;

import com.google.gson.Gson;
import com.brilevex.sdk.exceptions.BrilevexException;
import com.brilevex.sdk.report.Report;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reached only through getInstance; the private constructor keeps a single instance per process.
 */
public final class BrilevexSDK {

	/**
	 * Fixed id for the hang-up notification; the scan callback cancels and reposts under it, so at
	 * most one such notification shows at a time.
	 */
	private static final int NOTIFICATION_ID = BrilevexSDK.class.hashCode();
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static BrilevexSDK instance;
	private CallNotificationDataSource callNotificationDataSource;

	/**
	 * Runs the actual scan in runScan, with the scanner and the config paired with the location.
	 */
	WorkType scanController;
	NetworkMonitor networkMonitor;
	Scanner scanner;
	DeviceStatusProvider deviceStatusProvider;
	private ReportStore reportStore;
	/**
	 * Read by applyConfig: when true, alarms are cancelled, the foreground service is stopped and
	 * each component's configure gets true as its second argument.
	 */
	boolean started = false;
	/**
	 * Set true by initWithListener and cleared only by markSynced, that is, once a config has
	 * actually been applied.
	 */
	private boolean initializing = false;
	private UserPrefs userPrefs;
	private MapTripManager mapTripManager;
	private SettingsRepository settingsRepository;
	/**
	 * Milliseconds of the last applied config. Zero makes the next loadSettings apply the config,
	 * since the current time is far more than an hour past zero, and also passes applyConfig's
	 * five-second check.
	 */
	private long lastSyncTime = 0;
	/**
	 * Built in its initializer, before the constructor body runs, so it is already set when handed
	 * to Scanner and NetworkMonitor; it routes their work back into scanInternal.
	 */
	private ScanEventRelay eventRelay = new ScanEventRelay();
	/**
	 * backgroundScenario is created by createScenario(true) and stopped on alarms; currentScenario
	 * holds the latest app-created scenario.
	 */
	private PerformanceTestScenario backgroundScenario, currentScenario;
	/**
	 * Weak reference so registration does not keep the listener alive; null after
	 * unregisterScanListener.
	 */
	private WeakReference<BrilevexScanListener> scanListener;
	WeakReference<PerformanceTestListener> performanceTestListener;
	private WeakReference<PerformanceTestScenarioListener> scenarioListener;
	/**
	 * Last id handed out by nextTestId; guarded by that method's lock.
	 */
	private int testCounter = 0;
	/**
	 * Start time of the last scan that passed the checks, used for the five-second throttle in
	 * performScan.
	 */
	private long lastScanTime;
	/**
	 * Loaded from userPrefs in the constructor; while false, the first passive or active ping scan
	 * result sets it, saves it and triggers an upload.
	 */
	private boolean perfTestsPending;

	final Context context;
	/**
	 * Tests that have started, keyed by id; an entry is removed on success, on error or by
	 * stopPerformanceTest.
	 */
	HashMap<Integer, PerformanceTest> runningPerformanceTests;
	/**
	 * Ids handed out whose test has not started yet; stopPerformanceTest removes an id here so the
	 * test later runs with false.
	 */
	HashSet<Integer> pendingTestIds;
	CellDataCollector cellDataCollector;
	/**
	 * sessionId, uniqueDeviceId, the two URLs and dataVersion are written by applyConfig and
	 * passed to the init listener.
	 */
	String sessionId;
	String uniqueDeviceId;
	String networkApiUrl;
	String tileApiUrl;
	int dataVersion;
	private ScanSequencer scanSequencer;

	/**
	 * Throws on API levels below 19 (KITKAT) before anything is created. Only the first context
	 * passed in is used; later contexts are ignored once the instance exists.
	 */
	public static synchronized BrilevexSDK getInstance(Context context)
			throws BrilevexException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new BrilevexException(
					"Unsupported Android version. Requires >= 19.");
		} else {
			if (instance == null) {
				instance = new BrilevexSDK(context);
			}
			return instance;
		}
	}

	/**
	 * Keeps the application context so the singleton never holds an Activity. The settings
	 * repository is created before userPrefs is read, and the components are built after the prefs
	 * checks.
	 */
	private BrilevexSDK(Context context) throws BrilevexException {

		this.pendingTestIds = new HashSet<>();
		this.runningPerformanceTests = new HashMap<Integer, PerformanceTest>();
		this.perfTestsPending = true;

		this.context = context.getApplicationContext();

		// Wraps the existing default handler, so CrashHandler sits in front of whatever handler
		// was already installed.
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.wrap(this.context, Thread.getDefaultUncaughtExceptionHandler()));

		// Bit test on the application flags; true only for debuggable builds, which also get the
		// debug log tree.
		boolean debuggable = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		if (debuggable) {
			Timber.plant(new DebugLogTree());
		}

		this.settingsRepository = SettingsRepository.create(this.context, debuggable);

		this.userPrefs = settingsRepository.getUserPrefs();
		(new Object[1])[0] = this.userPrefs.getClientKey();
		// When the stored client key is the literal placeholder and the fix flag is not yet set,
		// the SDK is disabled once. The flag is saved with it, so a later enableSDK is not undone
		// on the next start.
		if (this.userPrefs.getClientKey().equals("YOUR_CLIENT_KEY") && !this.userPrefs.getSDKDisabledFix()) {
			this.userPrefs.setSdkEnabled(false);
			this.userPrefs.setSdkDisabledFix(true);
			this.userPrefs.save();
		}

		// Replaces the provisional true set above with the saved flag, so the one-time ping upload
		// in the scan callback happens only if it has not run before.
		this.perfTestsPending = userPrefs.hasRunPerfTests();

		this.deviceStatusProvider = new DeviceStatusProvider(this.context);
		this.scanner = new Scanner(this.context, eventRelay);
		this.scanController = new WorkType(this.context);
		this.reportStore = new ReportStore(this.context);
		this.networkMonitor = new NetworkMonitor(this.context, this.eventRelay);
		this.mapTripManager = new MapTripManager(this.context, this.deviceStatusProvider,
				settingsRepository);
		this.cellDataCollector = new CellDataCollector(this.context);

		this.scanSequencer = new ScanSequencer();

		// Notification channels exist only from Android O, so the foreground service channel is
		// registered there, silent with no lights or vibration. Creating it again on a later
		// construction reuses the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) this.context
					.getSystemService(this.context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				String name = "Foreground Services Channel";
				String id = "foreground_service_notifications";
				NotificationChannel mChannel = new NotificationChannel(id,
						name, NotificationManager.IMPORTANCE_NONE);
				mChannel.enableVibration(false);
				mChannel.enableLights(false);
				mChannel.setDescription("Shows running foreground services.");
				notificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	/**
	 * No network tag and no forcing, so the config is applied only if the last sync is more than
	 * an hour old; the first call after construction always applies, since lastSyncTime starts at
	 * zero.
	 */
	public final void init(BrilevexInitListener listener) {
		initWithListener(listener, null, false);
	}

	final void initWithListener(BrilevexInitListener listener,
			final String networkTag, final boolean forceSetting) {
		// Cleared by markSynced inside applyConfig; if applyConfig skips its work, the flag stays
		// set.
		setInitializing(true);
		// Weak reference: if the caller's listener is collected before settings load, the result
		// is silently dropped.
		WeakReference<BrilevexInitListener> listenerRef = new WeakReference<BrilevexInitListener>(
				listener);
		// ignoreElement drops the config itself; the init callback reads the applied values from
		// the SDK fields instead.
		loadSettings(networkTag, forceSetting).ignoreElement()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(createInitCallback(listenerRef));
	}

	/**
	 * Synchronized so the flag is read under the same lock that setStarted writes it with.
	 */
	final synchronized boolean isStarted() {
		return this.started;
	}

	/**
	 * Does nothing when the value is unchanged, so repeated calls with the same value trigger no
	 * reload.
	 */
	final synchronized void setStarted(boolean started) {
		if (this.started != started) {
			this.started = started;
			// Both callbacks are empty. The forced reload exists only to reapply the config with
			// the new started value; clearing the sync time lets applyConfig apply it even within
			// 5 seconds of the last sync.
			this.lastSyncTime = 0;
			loadSettings(null, true)
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.subscribe(new io.reactivex.observers.DisposableSingleObserver() {
						@Override
						public void onError(Throwable throwable) {
						}

						@Override
						public void onSuccess(Object o) {
						}
					});
		}
	}

	public final synchronized void disableSDK() {
		setSdkEnabledInternal(false);
	}

	public final synchronized void enableSDK() {
		setSdkEnabledInternal(true);
	}

	/**
	 * Writes and saves only on a real change. It does not reload settings; applyConfig picks up
	 * the enabled flag from the config's prefs on its next run.
	 */
	private synchronized void setSdkEnabledInternal(boolean enabled) {
		if (this.userPrefs.getSDKEnabled() != enabled) {
			this.userPrefs.setSdkEnabled(enabled);
			this.userPrefs.save();
		}
	}

	/**
	 * Saved at once and read by canScan on every scan, so it affects the next scan without a
	 * config reload.
	 */
	public final synchronized void setBackgroundScanningEnabled(boolean enabled) {
		this.userPrefs.setBackgroundScanningEnabled(enabled);
		this.userPrefs.save();
	}

	/**
	 * Unforced load: the config is applied only under the one-hour rule.
	 */
	final io.reactivex.Single<SdkConfig> getSettingsObservable() {
		return loadSettings(null, false);
	}

	// Applies the loaded configuration when forced or when the last sync is older than an hour.
	private synchronized io.reactivex.Single<SdkConfig> loadSettings(
			String networkTag, boolean forceSetting) {
		io.reactivex.Single<SdkConfig> snapshot = this.settingsRepository.fetchConfig(
				networkTag, forceSetting);
		// Example: with the last sync at minute 0, an unforced call at minute 30 returns the
		// fetched config unapplied, while one at minute 61 (3,660,000 ms > 3,600,000) chains the
		// apply step.
		if (forceSetting
				|| (System.currentTimeMillis() - getLastSyncTime()) > 1000 * 60 * 60) {
			snapshot = snapshot.flatMap(SnapshotFunction.create(this));
		}
		return snapshot;
	}

	/**
	 * Only stored; the values take effect the next time startFgServiceInternal launches the
	 * service.
	 */
	public final void configureFGService(Integer icon, String message,
			String notifyClassname) {
		this.userPrefs.setFgServiceIcon(icon);
		this.userPrefs.setFgServiceMessage(message);
		this.userPrefs.setFgServiceNotifyClassname(notifyClassname);
		this.userPrefs.save();
	}

	/**
	 * Held strongly and used only for hang-up scans when notify-on-call is enabled; null turns the
	 * notification off.
	 */
	public final void configureCallHook(CallNotificationDataSource delegate) {
		this.callNotificationDataSource = delegate;
	}

	public final void setCallNotificationState(boolean notifyOnCall) {
		this.userPrefs.setNotifyOnCall(notifyOnCall);
		this.userPrefs.save();
	}

	/**
	 * Wraps applyConfig into a Single via ApplyConfigSource; createSnapshot forwards to it.
	 */
	private synchronized io.reactivex.Single<SdkConfig> createSnapshotObservable(
			SdkConfig config) {
		return io.reactivex.Single.create(ApplyConfigSource.create(this, config));
	}

	// Pushes the configuration to all components, at most once every five seconds.
	static void applyConfig(BrilevexSDK sdk, SdkConfig config,
			io.reactivex.SingleEmitter emitter) throws Exception {
		// Within 5 seconds of the last applied sync, the config is passed through without
		// reconfiguring anything, even on a forced load. Two back-to-back forced loads apply only
		// once; setStarted clears the sync time, so a change of started is always applied.
		if (System.currentTimeMillis() - sdk.getLastSyncTime() > 5000L) {
			// The enabled flag comes from the config's prefs, not from this.userPrefs.
			boolean sdkEnabled = config.getUserPrefs().getSDKEnabled();
			sdk.networkApiUrl = config.getServerSettings().getNetworkApiUrl();
			sdk.tileApiUrl = config.getServerSettings().getTileApiUrl();
			// Each of the four components gets the same flag: true when already started or when
			// the SDK is disabled.
			sdk.deviceStatusProvider.configure(config, sdk.started || !sdkEnabled);
			sdk.cellDataCollector.configure(config, sdk.started || !sdkEnabled);
			sdk.networkMonitor.configure(config, sdk.started || !sdkEnabled);
			sdk.scanner.configure(config, sdk.started || !sdkEnabled);
			// Alarms run only when enabled and not started. Any other combination cancels every
			// alarm, so disabling the SDK also stops scheduled scans, uploads and tests.
			if (sdkEnabled && !sdk.started) {
				AlarmScheduler.scheduleScans(sdk.context, config);
				AlarmScheduler.scheduleUploads(sdk.context, config);
				AlarmScheduler.schedulePerformanceTests(sdk.context, config);
			} else {
				AlarmScheduler.cancelAll(sdk.context);
			}
			// Service kept only when enabled, not started, and either the server enables it or the
			// user started it manually. The stop passes false so the manual-start preference
			// survives.
			if (sdkEnabled && !sdk.isStarted()
					&& (config.getServerSettings().isFgServiceEnabled() || config.getUserPrefs().getFgServiceManualStart())) {
				sdk.startFgServiceInternal(false);
			} else {
				sdk.stopFgServiceInternal(false);
			}
			sdk.uniqueDeviceId = config.getUserPrefs().getUniqueDeviceId();
			sdk.dataVersion = config.getServerSettings().getDataVersion();
			sdk.sessionId = config.sessionId;
			// Last step, so lastSyncTime and initializing change only after every earlier step
			// returned normally; a throw before here leaves both as they were.
			sdk.markSynced();
		}
		// Reached whether or not the config was applied, so downstream always receives the config.
		emitter.onSuccess(config);
	}

	/**
	 * Defers the scheduling action until the Completable is subscribed.
	 */
	static CompletableSource scheduleAlarm(BrilevexSDK sdk, AlarmScheduler.Alarm alarm,
			SdkConfig config) throws Exception {
		Context context = sdk.context;
		return io.reactivex.Completable.fromAction(AlarmScheduleAction.create(alarm, context, config));
	}

	/**
	 * Clears initializing along with stamping the sync time; both change together under the lock.
	 */
	final synchronized void markSynced() {
		setInitializing(false);
		this.lastSyncTime = System.currentTimeMillis();
	}

	private synchronized void setInitializing(boolean initializing) {
		this.initializing = initializing;
	}

	final synchronized long getLastSyncTime() {
		return this.lastSyncTime;
	}

	final synchronized boolean isInitializing() {
		return this.initializing;
	}

	private synchronized long getLastScanTime() {
		return lastScanTime;
	}

	/**
	 * Stamped before the scan starts, so the throttle counts from the start of a scan, not its
	 * end.
	 */
	private synchronized void markScanTime() {
		this.lastScanTime = System.currentTimeMillis();
	}

	public final synchronized String getNetworkApiUrl() {
		return this.networkApiUrl;
	}

	public final synchronized String getTileApiUrl() {
		return this.tileApiUrl;
	}

	/**
	 * Requests a fresh location, since no reference is passed.
	 */
	public final void scan() {
		performScan(
				new LocationWork(WorkType.ScanReason.APP_INITIATED),
				null, null);
	}

	/**
	 * The empty location is passed as the reference, so performScan skips the location request.
	 */
	public final void scanWithoutLocation() {
		performScan(
				new LocationWork(WorkType.ScanReason.APP_INITIATED_NO_LOCATION),
				DeviceStatusProvider.emptyLocation(), null);
	}

	/**
	 * The emitter is completed or errored by performScan's checks or the scan callback.
	 */
	final void scanWithReason(WorkType.ScanReason reason,
			io.reactivex.CompletableEmitter callback) {
		performScan(new LocationWork(reason), null, callback);
	}

	final void scanInternal(LocationWork work) {
		performScan(work, null, null);
	}

	/**
	 * Shared path for every scan: checks the preferences and throttle, then zips settings with a
	 * location, runs the scan, stores it and hands the result to createScanCallback.
	 */
	final void performScan(LocationWork work, Location reference,
			io.reactivex.CompletableEmitter callback) {
		// Checks run in this order: disabled, then background not allowed, then throttled. The
		// first two pass an error to the callback. A throttled scan gets the same onComplete call as a
		// finished scan.
		if (!userPrefs.getSDKEnabled()) {
			if (callback != null) {
				callback.onError(new BrilevexException(
						"Cannot scan, SDK is disabled."));
			}
		} else if (!canScan(work.reason)) {
			if (callback != null) {
				callback.onError(new BrilevexException(
						"Cannot scan, background scanning is disabled."));
			}
		} else {
			// Periodic and background-location scans are throttled to one per five seconds
			if ((work.reason == WorkType.ScanReason.PERIODIC || work.reason == WorkType.ScanReason.BACKGROUND_LOCATION)
					&& System.currentTimeMillis() - getLastScanTime() < 5000) {
				if (callback != null) {
					callback.onComplete();
				}
			} else {
				// Stamped for every reason, not only throttled ones. Example: an app scan at t=0
				// makes a periodic scan at t=3 s throttled (3000 < 5000), while one at t=6 s runs.
				markScanTime();

				// Paired with endScan in both branches of the scan callback.
				scanner.beginScan();

				io.reactivex.Single<Location> location;
				if (reference == null) {
					location = deviceStatusProvider.requestLocation();
				} else {
					location = io.reactivex.Single.just(reference);
				}
				// A map trip scan carries the manager's status only when one exists; otherwise the
				// work keeps its own value.
				if (work.reason == WorkType.ScanReason.MAP_TRIP) {
					MapTripStatus status = mapTripManager.getStatus();
					if (status != null) {
						work.mapTripStatus = status;
					}
				}

				// Settings are loaded unforced, so a scan does not apply config unless the hour
				// has passed; the pair goes to runScan as (config, location).
				io.reactivex.Single scanner = io.reactivex.Single.zip(
						loadSettings(null, false), location, SettingsLocationCombiner.create()).flatMap(
						ScanFunction.create(this, work));

				ReportStore store = reportStore;

				// The scan result is stored through ReportStore before the callback sees it, so a
				// storage failure reaches onError.
				scanner.flatMap(StoreScanFunction.create(store))
						.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(createScanCallback(callback));
			}
		}
	}

	/**
	 * Config goes in first and location second, the order runScan reads them in.
	 */
	static Pair combine(SdkConfig config, Location location) throws Exception {
		return new Pair<>(config, location);
	}

	static io.reactivex.SingleSource runScan(BrilevexSDK sdk, LocationWork work, Pair pair) throws Exception {
		return sdk.scanController.scan(work, (Location) pair.second, sdk.scanner, (SdkConfig) pair.first);
	}

	/**
	 * User-initiated reasons are always allowed; other reasons need background scanning enabled.
	 */
	private boolean canScan(WorkType.ScanReason reason) {
		return userPrefs.isBackgroundScanningEnabled() || reason.isUserInitiated();
	}

	/**
	 * Serializes the report to JSON and saves it on the io scheduler; after a successful save it
	 * uploads all stored reports with no callback, so upload errors are only logged.
	 */
	public final void addReport(Report report) {
		Gson gson = new Gson();
		gson.toJson(report);
		final BrilevexSDK self = this;
		io.reactivex.Completable.fromAction(
				SaveReportAction.create(this.reportStore, gson.toJson(report))).subscribeOn(
				io.reactivex.schedulers.Schedulers.io()).observeOn(
				io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
			@Override
			public void onComplete() {
				self.upload(null);
			}

			@Override
			public void onError(Throwable error) {
				Timber.e("Error saving the report: ", error);
			}

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d) {
			}
		});

	}

	/**
	 * Stops any background scenario before the network monitor handles the alarm with unforced
	 * settings.
	 */
	final void handleAlarm(long node, Intent intentData) {
		stopBackgroundScenario();
		networkMonitor.onAlarm(loadSettings(null, false), node, intentData);
	}

	/**
	 * Opens the admin screen only for callers whose class name starts with the SDK package.
	 */
	public static void openAdmin(Context ctx) {

		Intent intent = new Intent(ctx, Admin.class);
		String name = ctx.getClass().getCanonicalName();
		// Starts the admin screen only for callers whose class is under com.brilevex.; otherwise
		// this does nothing.
		if (name.startsWith("com.brilevex.")) {
			ctx.startActivity(intent);
		}
	}

	public final void registerScanListener(BrilevexScanListener listener) {
		this.scanListener = new WeakReference<BrilevexScanListener>(listener);
	}

	public final void unregisterScanListener() {
		this.scanListener = null;
	}

	/**
	 * Builds the observer that ends the scan and routes each result to call notifications, the map
	 * trip manager or the scan listener, and to the one-time upload.
	 */
	private io.reactivex.observers.DisposableSingleObserver<ScanData> createScanCallback(
			final io.reactivex.CompletableEmitter callback) {
		final BrilevexSDK self = this;
		return new io.reactivex.observers.DisposableSingleObserver<ScanData>() {
			@Override
			public void onSuccess(ScanData trip) {
				// Ended before any callbacks so the scanner is released even if a listener throws.
				self.scanner.endScan();
				if (callback != null) {
					// The caller's emitter completes before notifications and listeners run.
					callback.onComplete();
				}
				new StringBuilder("Scan reason: ").append(trip.reason);
				// trip.reason holds an enum constant name, so it is converted back to test for a
				// hang-up reason.
				if (WorkType.ScanReason.valueOf(trip.reason).isHangUp()) {
					new StringBuilder("Notify on call: ").append(userPrefs.getNotifyOnCall());
					if (userPrefs.getNotifyOnCall()
							&& callNotificationDataSource != null) {
						ScanResults results = new ScanResults(trip);
						Intent i = new Intent(context,
								callNotificationDataSource.getIntentRecipient());
						i.putExtra("scan", results);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// replaces its extras with the newest results.
						PendingIntent pending = PendingIntent.getActivity(
								context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

						android.app.Notification notification = new android.support.v4.app.NotificationCompat.Builder(
								context, callNotificationDataSource
										.getChannelId())
								.setSmallIcon(callNotificationDataSource.getIcon())
								.setContentTitle(
										callNotificationDataSource.getTitle(
												context, results))
								.setContentText(
										callNotificationDataSource.getMessage(
												context, results))
								.setPriority(android.app.Notification.PRIORITY_DEFAULT)
								.setContentIntent(pending).setAutoCancel(true)
								.build();
						android.support.v4.app.NotificationManagerCompat notificationManager = android.support.v4.app.NotificationManagerCompat.from(context);
						// Cancelling first replaces any earlier hang-up notification under the
						// same id.
						notificationManager.cancel(NOTIFICATION_ID);
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
				// Map trip results go only to the map trip manager; every other reason goes to the
				// registered scan listener, if it is still alive.
				if (trip.reason.equals(WorkType.ScanReason.MAP_TRIP.toString())) {
					mapTripManager.onScanResult(trip);
				} else {
					if (scanListener != null) {
						BrilevexScanListener listener = scanListener.get();
						if (listener != null) {
							listener.onScanComplete(new ScanResults(trip));
						}
					}
				}
				// Example: with perfTestsPending false, a PING_PASSIVE result flips it to true,
				// saves the preference and uploads; later ping results skip this block.
				if (!perfTestsPending
						&& (trip.reason.equals(WorkType.ScanReason.PING_PASSIVE
								.toString()) || trip.reason
								.equals(WorkType.ScanReason.PING_ACTIVE
										.toString()))) {
					perfTestsPending = true;
					userPrefs.setPerfTestsRun(true);
					userPrefs.save();
					self.upload(null);
				}
			}

			@Override
			public void onError(Throwable throwable) {
				// A failed scan still completes the caller's emitter, so callers see success; only
				// the scan listener receives the error.
				self.scanner.endScan();
				Timber.e("Error during scan", throwable);
				if (callback != null) {
					callback.onComplete();
				}
				if (self.scanListener != null) {
					BrilevexScanListener listener = self.scanListener.get();
					if (listener != null) {
						listener.onScanError(throwable);
					}
				}
			}
		};
	}

	/**
	 * Uploads stored reports using the unforced settings; results are observed on the main thread
	 * and forwarded to the emitter when one is given.
	 */
	public final void upload(
			final io.reactivex.CompletableEmitter callback) {
		loadSettings(null, false)
				.flatMapCompletable(UploadReportsFunction.create(this.reportStore))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(new io.reactivex.observers.DisposableCompletableObserver() {
					@Override
					public void onComplete() {
						if (callback != null) {
							callback.onComplete();
						}
					}

					@Override
					public void onError(Throwable error) {
						Timber.e("Error during upload", error);
						if (callback != null) {
							callback.onError(error);
						}
					}
				});
	}

	/**
	 * Reports the fields written by applyConfig, so they hold the values from the last applied
	 * sync.
	 */
	private io.reactivex.observers.DisposableCompletableObserver createInitCallback(
			final WeakReference<BrilevexInitListener> listenerRef) {
		final BrilevexSDK sdk = this;
		return new io.reactivex.observers.DisposableCompletableObserver() {
			@Override
			public void onComplete() {
				BrilevexInitListener listener = listenerRef.get();
				if (listener != null) {
					listener.onSDKReady(sdk.uniqueDeviceId, sdk.dataVersion,
							sdk.sessionId);
				}
			}

			@Override
			public void onError(Throwable error) {
				Object[] causeDetails = {error.getClass().getCanonicalName(),
						error.getMessage()};
				BrilevexInitListener listener = listenerRef.get();
				if (listener != null) {
					listener.onSDKError(error);
				}
			}
		};
	}

	// Service
	public final void startFGService() {
		// Marks the start as manual, so later applyConfig runs keep the service up even when the
		// server setting is off.
		startFgServiceInternal(true);
	}

	/**
	 * Launches the service with the stored notification class, message and icon. Only manual calls
	 * save the flag, so config-driven starts do not change it.
	 */
	final void startFgServiceInternal(boolean manually) {
		BaseBrilevexService.start(context, BrilevexService.class,
				userPrefs.getFgServiceNotifyClassname(),
				userPrefs.getFgServiceMessage(), null,
				userPrefs.getFgServiceIcon());
		if (manually) {
			userPrefs.setFgServiceManualStart(true);
			userPrefs.save();
		}
	}

	public final void stopFGService() {
		stopFgServiceInternal(true);
	}

	/**
	 * A manual stop clears the flag, so applyConfig starts the service again only if the server
	 * enables it.
	 */
	final void stopFgServiceInternal(boolean manually) {
		BaseBrilevexService.stop(context, BrilevexService.class);
		if (manually) {
			userPrefs.setFgServiceManualStart(false);
			userPrefs.save();
		}
	}

	// TEST
	public final void registerPerformanceTestListener(
			PerformanceTestListener listener) {
		// Weak reference used as the fallback listener when a test is started without one.
		this.performanceTestListener = new WeakReference<PerformanceTestListener>(
				listener);
	}

	public final void unregisterPerformanceTestListener() {
		this.performanceTestListener = null;
	}

	/**
	 * Ids run from 1 to Integer.MAX_VALUE and then wrap back to 1; zero is never returned.
	 */
	private synchronized int nextTestId() {
		if (testCounter == Integer.MAX_VALUE) {
			testCounter = 0;
		}
		return ++testCounter;
	}

	public final int runDownloadPerformanceTest() {
		return runDownloadPerformanceTest(null);
	}

	/**
	 * Returns the id at once, before settings load, so the caller can cancel the test while it is
	 * still pending. On success the summary is recorded as a DOWN_ACTIVE scan; on error the id is
	 * dropped from both collections.
	 */
	public final int runDownloadPerformanceTest(PerformanceTestListener listener) {
		final int testId = nextTestId();
		pendingTestIds.add(testId);
		final BrilevexSDK self = this;
		loadSettings(null, false)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.flatMap(DownloadTestFunction.create(this, listener, testId))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new io.reactivex.observers.DisposableSingleObserver<PerformanceTestSummary>() {
					@Override
					public void onSuccess(PerformanceTestSummary results) {
						self.runningPerformanceTests.remove(testId);
						LocationWork work = new LocationWork(
								WorkType.ScanReason.DOWN_ACTIVE);
						work.setPerformanceTestSummary(results);
						self.scanInternal(work);
					}

					@Override
					public void onError(Throwable error) {
						self.runningPerformanceTests.remove(testId);
						self.pendingTestIds.remove(testId);
						Timber.e("Error during download performance test", error);
					}
				});
		return testId;
	}

	// A test still pending starts for real; a test stopped before it started runs with false.
	static io.reactivex.SingleSource startDownloadTest(BrilevexSDK sdk, PerformanceTestListener listener,
			int testId, SdkConfig config) throws Exception {
		// A test started without its own listener uses the registered one, if it is still alive.
		DownloadTest test = new DownloadTest(config);
		if (listener == null) {
			if (sdk.performanceTestListener != null) {
				listener = sdk.performanceTestListener.get();
			} else {
				listener = null;
			}
		}
		test.setListener(listener);
		// Only a still-pending id moves into the running map, where stopPerformanceTest can stop
		// it.
		if (sdk.pendingTestIds.contains(testId)) {
			sdk.pendingTestIds.remove(testId);
			sdk.runningPerformanceTests.put(testId, test);
			return test.run(true);
		}
		return test.run(false);
	}

	public final int runUploadPerformanceTest() {
		return runUploadPerformanceTest(null);
	}

	/**
	 * Same flow as the download test, recorded as an UP_ACTIVE scan on success.
	 */
	public final int runUploadPerformanceTest(PerformanceTestListener listener) {
		final int testId = nextTestId();
		pendingTestIds.add(testId);
		final BrilevexSDK self = this;
		loadSettings(null, false)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.flatMap(UploadTestFunction.create(this, listener, testId))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new io.reactivex.observers.DisposableSingleObserver<PerformanceTestSummary>() {
					@Override
					public void onSuccess(PerformanceTestSummary results) {
						self.runningPerformanceTests.remove(testId);
						LocationWork work = new LocationWork(
								WorkType.ScanReason.UP_ACTIVE);
						work.setPerformanceTestSummary(results);
						self.scanInternal(work);
					}

					@Override
					public void onError(Throwable error) {
						self.runningPerformanceTests.remove(testId);
						self.pendingTestIds.remove(testId);
						Timber.e("Error during upload performance test", error);
					}
				});
		return testId;
	}

	static io.reactivex.SingleSource startUploadTest(BrilevexSDK sdk, PerformanceTestListener listener,
			int testId, SdkConfig config) throws Exception {
		// A pending id moves into the running map and runs with true; a stopped one runs with
		// false.
		UploadTest test = new UploadTest(config);
		if (listener == null) {
			if (sdk.performanceTestListener != null) {
				listener = sdk.performanceTestListener.get();
			} else {
				listener = null;
			}
		}
		test.setListener(listener);
		if (sdk.pendingTestIds.contains(testId)) {
			sdk.pendingTestIds.remove(testId);
			sdk.runningPerformanceTests.put(testId, test);
			return test.run(true);
		}
		return test.run(false);
	}

	public final int runPingPerformanceTest() {
		return runPingPerformanceTest(null);
	}

	/**
	 * Same flow as the download test, recorded as a PING_ACTIVE scan, which can trigger the
	 * one-time upload in the scan callback.
	 */
	public final int runPingPerformanceTest(PerformanceTestListener listener) {
		final int testId = nextTestId();
		pendingTestIds.add(testId);
		final BrilevexSDK self = this;
		loadSettings(null, false)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.flatMap(PingTestFunction.create(this, listener, testId))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new io.reactivex.observers.DisposableSingleObserver<PerformanceTestSummary>() {
					@Override
					public void onSuccess(PerformanceTestSummary results) {
						self.runningPerformanceTests.remove(testId);
						LocationWork work = new LocationWork(
								WorkType.ScanReason.PING_ACTIVE);
						work.setPerformanceTestSummary(results);
						self.scanInternal(work);
					}

					@Override
					public void onError(Throwable error) {
						self.runningPerformanceTests.remove(testId);
						self.pendingTestIds.remove(testId);
						Timber.e("Error during ping performance test", error);
					}
				});
		return testId;
	}

	static io.reactivex.SingleSource startPingTest(BrilevexSDK sdk, PerformanceTestListener listener,
			int testId, SdkConfig config) throws Exception {
		// Same listener fallback and pending-to-running hand-off as the other two test starters.
		PingTest test = new PingTest(config);
		if (listener == null) {
			if (sdk.performanceTestListener != null) {
				listener = sdk.performanceTestListener.get();
			} else {
				listener = null;
			}
		}
		test.setListener(listener);
		if (sdk.pendingTestIds.contains(testId)) {
			sdk.pendingTestIds.remove(testId);
			sdk.runningPerformanceTests.put(testId, test);
			return test.run(true);
		}
		return test.run(false);
	}

	/**
	 * A pending id is just dropped, so its test later runs with false; a running test is stopped
	 * and removed; an unknown id is ignored.
	 */
	public final void stopPerformanceTest(int testId) {
		if (this.pendingTestIds.contains(testId)) {
			this.pendingTestIds.remove(testId);
		} else {
			if (this.runningPerformanceTests.containsKey(testId)) {
				PerformanceTest test = this.runningPerformanceTests
						.remove(testId);
				test.stop();
			}
		}
	}

	// TEST SCENARIOS
	public final void registerPerformanceTestScenarioListener(
			PerformanceTestScenarioListener listener) {
		scenarioListener = new WeakReference<PerformanceTestScenarioListener>(
				listener);
	}

	public final void unregisterPerformanceTestScenarioListener() {
		scenarioListener = null;
	}

	public final PerformanceTestScenario createPerformanceTestScenario() {
		return createScenario(false);
	}

	/**
	 * A background scenario gets a listener that stops it when it finishes; a foreground one takes
	 * the listeners registered at this moment.
	 */
	final PerformanceTestScenario createScenario(boolean isBackground) {
		if (isBackground) {
			final BrilevexSDK self = this;
			backgroundScenario = new PerformanceTestScenario(this, true)

			.setScenarioListener(new PerformanceTestScenarioListener() {
				@Override
				public void onScenarioWillStart() {

				}

				@Override
				public void onScenarioFinished(
						List<PerformanceTestSummary> tests) {
					self.stopBackgroundScenario();
				}
			});

			return backgroundScenario;
		}
		// Listeners are resolved now, so registering new ones later does not affect this scenario.
		this.currentScenario = new PerformanceTestScenario(this, false)
				.setScenarioListener(scenarioListener != null ? scenarioListener
						.get() : null)
				.setTestListener(
						performanceTestListener != null ? performanceTestListener
								.get() : null);
		return this.currentScenario;
	}

	/**
	 * False when no scenario has been created.
	 */
	public final boolean isPerformanceTestScenarioRunning() {
		return this.currentScenario != null && currentScenario.isRunning();
	}

	public final PerformanceTestScenario getCurrentPerformanceTestScenario() {
		return this.currentScenario;
	}

	/**
	 * Clears the field after stopping, so a second call does nothing.
	 */
	private void stopBackgroundScenario() {
		if (this.backgroundScenario != null) {
			this.backgroundScenario.stop();
			this.backgroundScenario = null;
		}
	}

	/**
	 * Loads settings unforced, then hands the config to runScenarioTests through
	 * RunScenarioConsumer.
	 */
	final void runScenario(PerformanceTestScenario scenario,
			io.reactivex.CompletableEmitter callback) {
		loadSettings(null, false)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(RunScenarioConsumer.create(this, scenario, callback));
	}

	// Runs the scenario's tests and turns each finished summary into a scan.
	static void runScenarioTests(final BrilevexSDK sdk, final PerformanceTestScenario scenario,
			final io.reactivex.CompletableEmitter callback, SdkConfig config) throws Exception {
		// ScenarioTestSource emits one summary per finished test; the checks guard the direct
		// construction of the observable.
		io.reactivex.ObservableOnSubscribe source = ScenarioTestSource.create(scenario, config);
		io.reactivex.internal.functions.ObjectHelper.requireNonNull(source, "source is null");
		new io.reactivex.internal.operators.observable.ObservableCreate<>(source)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(new io.reactivex.Observer() {
					@Override
					public void onNext(Object item) {
						PerformanceTestSummary summary = (PerformanceTestSummary) item;
						// Scenarios with a data limit record passive reasons; others record active
						// ones.
						boolean background = scenario.hasDataLimit();
						WorkType.ScanReason reason;
						if (summary instanceof UploadTestSummary) {
							reason = background ? WorkType.ScanReason.UP_PASSIVE : WorkType.ScanReason.UP_ACTIVE;
						} else if (summary instanceof DownloadTestSummary) {
							reason = background ? WorkType.ScanReason.DOWN_PASSIVE : WorkType.ScanReason.DOWN_ACTIVE;
						} else if (summary instanceof PingTestSummary) {
							reason = background ? WorkType.ScanReason.PING_PASSIVE : WorkType.ScanReason.PING_ACTIVE;
						} else {
							Timber.w("Unkown performance test summary!");
							reason = null;
						}
						LocationWork work = new LocationWork(reason);
						work.setPerformanceTestSummary(summary);
						sdk.scanInternal(work);
					}

					@Override
					public void onError(Throwable error) {
						Timber.e("Scenario test had an error!", error);
						error.printStackTrace();
						// The scenario error is wrapped before it reaches the caller's emitter.
						if (callback != null) {
							callback.onError(new BrilevexException("Scenario failed", error));
						}
					}

					@Override
					public void onComplete() {
						if (callback != null) {
							callback.onComplete();
						}
					}

					@Override
					public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					}
				});
	}

	// MAP TRIP
	public final void registerMapTripListener(BrilevexMapTripListener listener) {
		// Listener storage and dispatch are handled by the map trip manager.
		mapTripManager.setListener(listener);
	}

	public final void unregisterMapTripListener() {
		mapTripManager.removeListener();
	}

	public final void startMapTrip(String name, Integer txPower,
			String serverURL, String auth) {
		// Public starts are always of the MANUAL trip type.
		startMapTripInternal(name, txPower, serverURL, auth,
				MapTripManager.TripType.MANUAL);
	}

	final void startMapTripInternal(String name, Integer txPower,
			String serverURL, String auth, MapTripManager.TripType tripType) {
		mapTripManager.start(name, txPower, serverURL, auth, tripType);
	}

	public final void stopMapTrip() {
		// Public stops pass false for the clean flag.
		stopMapTripInternal(false);
	}

	final void stopMapTripInternal(boolean clean) {
		mapTripManager.stop(clean);
	}

	public final boolean isMapTripInProgress() {
		return mapTripManager.isInProgress();
	}

	public final MapTripStatus getMapTripStatus() {
		return mapTripManager.getStatus();
	}

	public final void clearMapTrip() {
		mapTripManager.clear();
	}

	/**
	 * Forwards to createSnapshotObservable, which wraps applyConfig.
	 */
	static io.reactivex.Single createSnapshot(BrilevexSDK sdk, SdkConfig config) {
		return sdk.createSnapshotObservable(config);
	}

	/**
	 * Relay given to the scanner and network monitor; both kinds of event are fed into
	 * scanInternal on the outer instance.
	 */
	final class ScanEventRelay implements Scanner.WorkListener, NetworkMonitor.Listener {
		private BrilevexSDK sdk = BrilevexSDK.this;

		@Override
		public void onWork(LocationWork workItem) {
			sdk.scanInternal(workItem);
		}

		@Override
		public void onNetworkTypesChanged(List<NetworkMonitor.NetworkTypeUpdate> networkTypeUpdates) {
			// Network type changes are recorded as a RAN_CHANGE scan carrying the list of updates.
			LocationWork workItem = new LocationWork(
					WorkType.ScanReason.RAN_CHANGE);
			if (workItem.reason == WorkType.ScanReason.RAN_CHANGE) {
				workItem.networkTypeUpdates = networkTypeUpdates;
			}
			sdk.scanInternal(workItem);
		}
	}

	/**
	 * Called on the main thread from the scan callback for every reason except map trips.
	 */
	public interface BrilevexScanListener {
		void onScanComplete(ScanResults results);

		void onScanError(Throwable error);
	}

	/**
	 * Package-private alias that adds no methods.
	 */
	interface ScanListenerAlias extends BrilevexScanListener {
	}

	/**
	 * onSDKReady receives the values written by the last applied config.
	 */
	public interface BrilevexInitListener {
		void onSDKReady(String deviceId, int dataVersion, String sessionId);

		void onSDKError(Throwable error);
	}

	/**
	 * Used both by single tests and by foreground scenarios.
	 */
	public interface PerformanceTestListener {
		void onPerformanceTestWillStart(PerformanceTestSummary results);

		void onPerformanceTestProgressUpdate(PerformanceTestSummary results);

		void onPerformanceTestFinished(PerformanceTestSummary results);
	}

	public interface PerformanceTestScenarioListener {
		void onScenarioWillStart();

		void onScenarioFinished(List<PerformanceTestSummary> tests);
	}

	/**
	 * Implemented by the app and held by the map trip manager.
	 */
	public interface BrilevexMapTripListener {
		void onMapTripStart();

		void onMapTripStatus(MapTripStatus status);

		void onMapTripComplete(MapTripStatus status);

		void onMapTripError(Throwable error);
	}

	/**
	 * Each constant carries an int code, exposed through getValue.
	 */
	enum AppMode {
		BLIND(0), FIELD_TEST(1), CONSUMER(2), ADMIN(297);

		private final int value;

		private AppMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
