/*
 * Adds Google Analytics tracking to the base application by routing the page views, events,
 * timings and stop requests that callers report into a bounded queue, which one background thread
 * drains and sends through a single tracker. Callers only enqueue, and a failed or full offer
 * never throws back to them. onCreate must run first to create the queue and, when a tracking id
 * is supplied, the tracker. onStart then starts the processor thread, and onStop queues a stop
 * message that makes the thread send a closing event, dispatch held hits and exit. The volatile
 * processorRunning flag, shared between the callers and the thread, prevents a second processor
 * from starting.
 */
package com.brilevex.common;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import proguard.annotation.Keep;
import telsavan.log.AppLogger;
import telsavan.prefs.DatabaseSharedPreferences;

/**
 * Specialization of BrilevexApplication implementing tracking of page views and
 * events using Google Analytics
 */
public abstract class BrilevexApplicationWithGoogleAnalytics extends BrilevexApplication implements AnalyticsSender {

	/**
	 * Created in onCreate only when getGoogleAnalyticsId returns non-null; while it is null,
	 * onStart starts no processor and queued messages are never sent.
	 */
	private Tracker analyticsTracker;
	/**
	 * Holds at most 100 messages; offer returns false and the message is dropped when it arrives
	 * while the queue is full.
	 */
	private BlockingQueue<AnalyticsMessage> eventQueue;
	private Thread processorThread;
	/**
	 * Set true in onStart before the thread starts, so a repeated onStart cannot launch a second
	 * processor; cleared when the thread finishes or fails.
	 */
	private volatile boolean processorRunning = false;
	
	@Override
	@Keep
	public void onCreate() {
		// Built before super.onCreate() so that any tracking call reached during the base setup
		// already finds a queue to offer into.
		eventQueue = new ArrayBlockingQueue<AnalyticsMessage>(100);
		super.onCreate();
		
		if (getGoogleAnalyticsId() != null) {
			analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(getGoogleAnalyticsId());
			GoogleAnalytics.getInstance(this).getLogger().setLogLevel(3);
			AppLogger.getInstance().write(this, "...done");
		}
	}

	@Override
	protected void runUpgradeTasks(String upgradeInfo) {
		super.runUpgradeTasks(upgradeInfo);
		// Records four settings joined by slashes, for example true/false/0/true; the boolean keys
		// fall back to the configuration defaults and events_report falls back to 0.
		String settings = String.format("%s/%s/%s/%s",
				getSharedPrefs().getBoolean("allow_scans", getConfigurationDefaults().confKeyCollectAnyAllowed()),
				getSharedPrefs().getBoolean("allow_auto_scan", getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed()),
				getSharedPrefs().getLong("events_report", 0L),
				getSharedPrefs().getBoolean("events_collect", getConfigurationDefaults().confKeyCollectEventsAllowed()));
		sendGAMessage(AnalyticsMessage.event("app", "upgrade " + version, settings, 1L));
	}

	/**
	 * Method to override providing Google Analytics tracking Id
	 */
	@Keep
	protected String getGoogleAnalyticsId() {
		// Returning null disables tracking; a subclass supplies its id here.
		return null;
	}

	/**
	 * Waits up to five seconds, in one-second sleeps, for the processor to be running and returns
	 * whether it is; without a tracker it returns false at once. From the processor thread it
	 * returns immediately, because the flag is already set there.
	 */
	private boolean getConsolidatedSetting(String source) {
		boolean result = false;
		if (analyticsTracker != null) {
			int tries = 5;
			while ((tries-- > 0) && !processorRunning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			result = processorRunning;
			if (!processorRunning) {
			}
		}
		return result;
	}
	 	
	/**
	 * Track a page view with optional page title
	 * @param pageUrl Path of page view to track (incl. optional parameters)
	 * @param pageTitle Optional title for page view
	 */
	@Keep
	public void GA_trackPageView(String pageUrl, String pageTitle) {
		try {
				// Only enqueues; the hit is built and sent later on the processor thread.
				eventQueue.offer(AnalyticsMessage.page(pageUrl, pageTitle));
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}

	/**
	 * Track a page view
	 * @param pageUrl Path of page view to track (incl. optional parameters)
	 */
	@Keep
	public void GA_trackPageView(String pageUrl) {
		try {
				eventQueue.offer(AnalyticsMessage.page(pageUrl, null));
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}

	public void trackPageView(String pageUrl) {
		GA_trackPageView(pageUrl);
	}

	/**
	 * Track an event that has an associated (non-null) numeric label
	 * @param category Tracking category (Analytics)
	 * @param action Action name (Analytics)
	 * @param label Label (Analytics)
	 * @param value Non-null numeric value (Analytics)
	 */
	@Deprecated
	public void trackEventLegacy(String category, String action, String label, int value) {
		// Widens the int value to long and goes through the same queued path as GA_trackEvent.
		GA_trackEvent(category, action, label, (long)value);
	}
	
	/**
	 * Track an event that has an associated (non-null) numeric label
	 * @param category Tracking category (Analytics)
	 * @param action Action name (Analytics)
	 * @param label Label (Analytics)
	 * @param value Non-null numeric value (Analytics)
	 */
	@Keep
	public void GA_trackEvent(String category, String action, String label, Long value) {
		try {
				eventQueue.offer(AnalyticsMessage.event(category, action, label, value));
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}
	
	/**
	 * Track a timing
	 */
	@Keep
	public void GA_trackTiming(String category, String action, String label, Long value) {
		try {
				eventQueue.offer(AnalyticsMessage.timing(category, action, label, value));
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}

	@Override
	@Keep
	public void sendGAMessage(AnalyticsMessage m) {
		try {
				eventQueue.offer(m);
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}

	public void flushPageViews() {
		// Makes the library send the hits it holds locally, but only once the processor is
		// running.
		if (getConsolidatedSetting("GA_trackPageView"))
			GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
	}
	 	
	@Keep
	public void GA_end() {
		try {
			// STOP makes the processor leave its loop; anything offered after it stays queued for
			// the next processor that onStart starts.
			eventQueue.offer(AnalyticsMessage.stop());
		} catch(Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
	}
	
	protected void onTrackerStart() {}

	protected void onTrackerEvent(int what, String category, String action,	int nbBuckets) {}
	
	@Override
	@Keep
	protected void onStart(Activity prefsActivity) {
		super.onStart(prefsActivity);
		if ((analyticsTracker != null) && !processorRunning) {
			processorRunning = true;
			processorThread = new Thread("GA processor") {
				@Override
				public void run() {
					try {
						// Subclass hook, run on the processor thread before any message is
						// handled.
						onTrackerStart();
						processorRunning = true;
						
						// Queues the launch event, which this same thread sends on a later loop
						// pass after any messages already ahead of it.
						GA_trackEvent("app", "ui", "launch", 1L);
						while (true) {
							// The 15-second poll timeout doubles as a flush timer: each idle
							// timeout dispatches held hits, but only when the named lock is free.
							AnalyticsMessage msg = eventQueue.poll(15, TimeUnit.SECONDS);
							if (msg == null) {
								if (isLockAvailable("GA background thread")) {
									try { flushPageViews(); } catch(Throwable t) {};
								}
								continue;
							}
							else if (msg.type == AnalyticsMessage.Type.STOP)
								break;
							
							switch(msg.type) {
							case EVENT:
								analyticsTracker.send(new HitBuilders.EventBuilder()
										.setCategory(msg.category)
										.setAction(msg.action)
										.setLabel(msg.label)
										.setValue(msg.value).build());
								break;
							case PAGE:
								analyticsTracker.setScreenName(msg.pageUrl);
								// The title is carried in custom dimension 1; the screen name set
								// just before stays on the tracker for later hits as well.
								if (msg.pageTitle != null)
									analyticsTracker.send((new HitBuilders.ScreenViewBuilder()).setCustomDimension(1, msg.pageTitle).build());
								else
									analyticsTracker.send((new HitBuilders.ScreenViewBuilder()).build());
								break;
							case TIMING:
								// A timing hit carries the message's action as its variable name.
								analyticsTracker.send(new HitBuilders.TimingBuilder()
								  .setCategory(msg.category)
								  .setValue(msg.value)
								  .setVariable(msg.action)
								  .setLabel(msg.label).build());
								break;
							}
						}

						if (eventQueue.size() > 0) {
						}
						// The exit event goes straight to the tracker, because the queue loop has
						// already ended.
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("app")
								.setAction("ui")
								.setLabel("exit")
								.setValue(1L).build());
						// activeUseCount is raised for the final dispatch and lowered in finally,
						// so the count is restored even if the dispatch throws.
						++BrilevexApplication.activeUseCount;
						try {
							// Waits for the lock with a limit of 100; if it is not obtained, the
							// held hits are not dispatched here.
							if (tryAcquireLock("GA background thread", 100)) {
								try { GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits(); }
								finally { releaseLock("GA background thread"); }
							}
							processorRunning = false;
						} finally {
							--BrilevexApplication.activeUseCount;
						}
						flushMemory();
					} catch (Throwable t) {
						// Any failure ends the thread with the flag cleared, so a later onStart
						// can start a new processor.
						processorRunning = false;
						AppLogger.getInstance().writeThrowable(BrilevexApplicationWithGoogleAnalytics.this, t);
					}
				}
			};
			processorThread.start();
		}
	}
	
	@Override
	@Keep
	protected void onStop() {
		GA_end();
		super.onStop();
	}

	@Override
	public SharedPrefs getSharedPrefs() {
		// Double-checked creation: the outer check skips locking once the instance exists, and the
		// inner one stops two threads that both saw null from each creating one.
		if (sharedPrefsInstance == null) {
			synchronized(this) {
				if (sharedPrefsInstance == null) {
					sharedPrefsInstance = new SharedPrefs(DatabaseSharedPreferences.get(this), CommonCONST.getEnvironment(this), this);
				}
			}
		}
		return (SharedPrefs) sharedPrefsInstance;
	}	
}
