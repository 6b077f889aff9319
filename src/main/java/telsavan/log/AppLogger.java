/*
 * A process-wide singleton that writes timestamped, comma-separated lines to a text file on
 * external storage, opening that file lazily on the first line that passes the loggable check.
 * init(Context) or getInstance() builds the single instance under a shared lock. The context form
 * reads the package name and version that go into the file name. write() resolves a class from its
 * argument and hands off to log(), which opens the file through openLogFile() when needed and
 * queues lines in pendingLines while no file is available. openLogFile() replays that queue once
 * the writer exists.
 */
package telsavan.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import proguard.annotation.Keep;

public class AppLogger {

	/**
	 * Logcat tag for the messages about the missing writer and for write failures.
	 */
	private static String TAG = "FSLOG";

	private static String className;

	/**
	 * Capacity 10: offer() returns false and drops the line when ten are already waiting, instead
	 * of blocking the logging thread.
	 */
	private Queue<String> pendingLines = new LinkedBlockingQueue<String>(10);

	/**
	 * Static, so one open file serves the whole process until finalize closes it.
	 */
	private static PrintWriter writer = null;
	private final Collection<String> ignoredClasses = new HashSet<String>();
	private File file = null;
	private static AppLogger _this = null;
	private static Object lock = new Object();

	private String app = "netmapper";
	private String version = "";

	@SuppressWarnings("unused")
	private boolean debugMode = false;

	/**
	 * Set only by an unexpected exception in openLogFile, after which no further attempt to open
	 * the file is made.
	 */
	private boolean writerFailed = false;
	/**
	 * The Time objects are reused and mutated on each call, so they rely on the callers being
	 * synchronized.
	 */
	private Time date = new Time("Europe/Paris");
	private Time exceptionDate = new Time("Europe/Paris");
	/**
	 * Taken at construction and put into the file name, so each process instance writes to a file
	 * of its own.
	 */
	private final long initTime;

	/**
	 * If this runs before init, the instance is built without a context and keeps the fixed
	 * version string, because a later init finds _this set and does nothing.
	 */
	public static AppLogger getInstance() {
		if (AppLogger._this == null) {
			synchronized (lock) {
				if (AppLogger._this == null) {
					_this = new AppLogger(null);
				}
			}
		}
		return _this;
	}

	// we need to get the app version name
	public static void init(Context v) {
		// Only the first call that finds no instance takes effect, so it must come before any
		// getInstance call to capture the real package name and version.
		if (AppLogger._this == null) {
			synchronized (lock) {
				if (AppLogger._this == null) {
					_this = new AppLogger(v);
				}
			}
		}
	}

	/**
	 * Gets the app name and version
	 */
	private AppLogger(Context ctx) {
		// set the app name and version
		if (ctx != null) {
			try {
				final PackageManager packageManager = ctx.getPackageManager();

				String packageName = ctx.getPackageName();
				PackageInfo pkgInfo = packageManager.getPackageInfo(packageName,
						0);

				this.app = pkgInfo.packageName;
				this.version = pkgInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("SSDK", "Couldn't find info about self. Weird");
				// Fixed version used when no context is given or when the package lookup fails.
				this.version = "3.9.6.3ga";
			}
		} else {
			this.version = "3.9.6.3ga";
		}

		AppLogger.className = AppLogger.class.getName();

		initTime = System.currentTimeMillis();
		// preset some ignores
		ignoredClasses.add(String.class.getName());

		// Marker check: debugMode becomes true when netmapper.applog exists at the external
		// storage root. Any failure, such as unavailable storage, is only logged.
		try {
			final File root = Environment.getExternalStorageDirectory();
			if (new File(root, "netmapper.applog").exists()) {
				this.debugMode = true;
			}

		} catch (Throwable e) {
			Log.w("SSDK", "Unable to check for marker file");
		}

		ignoredClasses.add("com.brilevex.coverage.scan.CriteriaRules");
		ignoredClasses.add("com.brilevex.speed.scan.PerformanceTestService");
		ignoredClasses.add("com.brilevex.flattened.ListenerForScans");
		ignoredClasses.add("com.brilevex.coverage.scan.ScanningRules");
		ignoredClasses.add("com.brilevex.coverage.scan.PerfRules");
		ignoredClasses.add("com.brilevex.common.BrilevexGeofence");
		ignoredClasses.add("com.brilevex.common.BoundingBoxGeofence");
		ignoredClasses.add("com.brilevex.common.PointRadiusGeofence");
		ignoredClasses.add("com.brilevex.viewer.PublicApplication");
		ignoredClasses.add("com.brilevex.common.RemoteConfigUpdater");
		ignoredClasses.add("com.brilevex.common.TrackingSharedPreference.TrackingEditor");
		ignoredClasses.add("com.brilevex.coverage.scan.ScannerService");

	}

	private void openLogFile() {
		if (this.writerFailed) {
			return;
		}
		try {
			File root = Environment.getExternalStorageDirectory();

			File path = new File(root, "netmapper");

			file = new File(path, String.format("%s_%s_%d.log.txt", app,
					version, initTime));

			// The directories are created before the stream is opened, and the result is ignored.
			// If they cannot be created, the open fails with FileNotFoundException.
			path.mkdirs();

			writer = new PrintWriter(new BufferedOutputStream(
					new FileOutputStream(file)));
			String msg = String
					.format("Starting at %d - model %s display %s apiLevel %d",
							initTime, android.os.Build.DEVICE,
							android.os.Build.DISPLAY,
							android.os.Build.VERSION.SDK_INT);
			writer.println(msg);
		} catch (FileNotFoundException e) {
			// A missing file leaves writerFailed false, so the next loggable line tries to open
			// the file again.
			if (Environment.MEDIA_MOUNTED == Environment
					.getExternalStorageState()) {
			}

		} catch (Exception e) {
			// Any other error disables file logging for the lifetime of this instance.
			writer = null;
			this.writerFailed = true;
		}
		// Queued lines are replayed in arrival order after the header and then cleared. Errors
		// during the replay are swallowed.
		if (writer != null) {
			try {
				for (String msg : pendingLines) {
					writer.println(msg);
				}
				pendingLines.clear();
			} catch (Throwable e) {
				// failures while flushing pending messages are ignored
			}
		}
	}

	@Keep
	public synchronized void writeAppLog(String string, Object... _obj) {
	}

	@Keep
	public synchronized void write(Object classname, String string) {
		// Accepts either a Class or any object, in which case the object's runtime class is used.
		// A null argument throws NullPointerException before log is reached.
		if (classname instanceof Class) {
			log((Class<?>) classname, ((Class<?>) classname).getSimpleName(),
					string, false);
		} else {
			log(classname.getClass(), classname.getClass().getSimpleName()
					.toString(), string, false);
		}
	}

	private boolean isLoggable(String classname) {
		return false;
	}

	/**
	 * Writes a line to the log file, or queues it when no file is available.
	 */
	private synchronized void log(Class<?> clazz, String classname,
			String string, boolean logAnyway) {
		// The file line format is time,threadName(threadId),classname,message, with newlines
		// escaped so that each entry stays on one line: "a\nb" is written as a\nb with a literal
		// backslash. Every Throwable is caught and reported to Logcat.
		try {
			date.set(System.currentTimeMillis());

			boolean loggable = logAnyway || isLoggable(clazz.getName());
			if (loggable) {

				// serialize the log
				if (writer == null)
					openLogFile();
				if (writer != null) {
					writer.print(date);
					writer.print(",");
					writer.print(Thread.currentThread().getName());
					writer.print("(");
					writer.print(Thread.currentThread().getId());
					writer.print(")");
					writer.print(",");
					writer.print(clazz == null ? "" : classname);
					writer.print(",");
					writer.println(string == null ? ""
							: string.replace("\n", "\\n"));
					writer.flush();
				} else {
					// When storage is mounted but the writer is still null, the line is dropped.
					// Only when storage is not mounted is it queued for a later open.
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						Log.e("SSDK", "SDCard is mounted, cannot log message");
					} else {
						Log.e(AppLogger.TAG,
								"Log printwriter is null. Storing current message and attempting to create file");
						// The queued form leaves out the thread id, and offer drops the line
						// silently when the queue is full.
						pendingLines.offer(new StringBuffer(date.toString())
								.append(",")
								.append(Thread.currentThread().getName())
								.append(",").append(classname).append(",")
								.append(string).toString());
					}
				}

				// Every loggable line is mirrored to Logcat, at info level when forced and at
				// debug level otherwise.
				if (logAnyway) {
					Log.i(classname, Thread.currentThread().getName()
							+ " - " + string);
				} else {
					Log.d(classname, Thread.currentThread().getName()
							+ " - " + string);
				}

			}
		} catch (Throwable e) {
			Log.d(TAG, "Unable to write log", e);
		}
	}

	@Keep
	public synchronized void writeThrowable(Object classname, Throwable throwable) {
		// Forwards the runtime class of the given object to the Class overload.
		writeThrowable(classname.getClass(), throwable);
	}

	@Keep
	public synchronized void writeThrowable(Class<?> thread, Throwable throwable) {
		// Stamps exceptionDate with the current time. A failure is reported to Logcat under TAG.
		try {

			exceptionDate.set(System.currentTimeMillis());
		} catch (Throwable e) {
			Log.d(TAG, "Unable to write log", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (writer != null) {
			writer.close();
		}
		super.finalize();
	}

}
