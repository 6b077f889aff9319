package telsavan.appinfo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;
import android.util.SparseArray;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.CommonCONST;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.usage.NetworkUsageService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telsavan.model2.AppInfo;
import telsavan.model2.UidTraffic;

/**
 * Lists the apps that have network traffic or a running process, one AppInfo per uid, for the
 * daily "ain" report and for check-ins.
 */
public class AppInfoCollector {

	public static boolean isEventAppInfoAllowed(BrilevexApplication app) {
		return isAppInfoAllowed(app) && CommonCONST.isEventCollectionAllowed(app) && app.getSharedPrefs().getBoolean(
				"events_with_appinfo", app.getConfigurationDefaults().confKeyCollectEventsIncludeAppInfoInReports());
	}

	private static boolean isAppInfoAllowed(BrilevexApplication app) {
		return app.getSharedPrefs().getBoolean("allow_appinfo", app.getConfigurationDefaults().confKeyAppInfosAllowed());
	}

	/**
	 * Puts every app as AppInfo.serialize text, each followed by the \u0a05 separator, under "apps".
	 */
	public static void attachAppInfoExtras(BrilevexApplication app, Intent intent) {
		StringBuilder apps = new StringBuilder();
		for (AppInfo info : collect(app)) {
			apps.append(AppInfo.serialize(info)).append('\u0a05');
		}
		intent.putExtra("apps", apps.toString());
	}

	/**
	 * Sends the apps as message type 39 at most once a local day, unless force is set. LSAI keeps
	 * the yyyyMMdd day of the last report.
	 */
	public static void sendDailyReport(NetworkUsageService service, boolean force) {
		BrilevexApplication app = (BrilevexApplication) service.getApplicationContext();
		if (!isAppInfoAllowed(app) || !CommonCONST.isFullCollectionAllowed(app)) {
			return;
		}
		SharedPreferences prefs = app.getSharedPrefs();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (!force && today.equals(prefs.getString("com.brilevex.LSAI", null))) {
			return;
		}
		Intent intent = NetworkMessagingService.buildSendIntent(app, System.currentTimeMillis(), 39);
		attachAppInfoExtras(app, intent);
		service.startService(intent);
		prefs.edit().putString("com.brilevex.LSAI", today).commit();
	}

	private static List<AppInfo> collect(Context context) {
		PackageManager pm = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// For a uid with several processes, the most important one (lowest value) is kept.
		SparseArray<RunningAppProcessInfo> running = new SparseArray<RunningAppProcessInfo>();
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (running.get(process.uid) == null || process.importance < running.get(process.uid).importance) {
					running.put(process.uid, process);
				}
			}
		}
		List<AppInfo> infos = new ArrayList<AppInfo>();
		for (PackageInfo pkg : pm.getInstalledPackages(0)) {
			AppInfo info = new AppInfo();
			info.uid = pkg.applicationInfo.uid;
			info.rxBytes = TrafficStats.getUidRxBytes(info.uid);
			info.txBytes = TrafficStats.getUidTxBytes(info.uid);
			RunningAppProcessInfo process = running.get(info.uid);
			// AppInfo equality is the uid, so a shared uid is listed once, under its first package.
			if (info.rxBytes <= 0 && info.txBytes <= 0 && process == null || infos.contains(info)) {
				continue;
			}
			info.name = pkg.packageName;
			info.label = pm.getApplicationLabel(pkg.applicationInfo);
			info.versionCode = pkg.versionCode;
			info.versionName = pkg.versionName;
			info.firstInstallTime = pkg.firstInstallTime;
			info.lastUpdateTime = pkg.lastUpdateTime;
			info.traffic = readUidTraffic(info.uid);
			if (process != null) {
				info.importance = process.importance;
				Debug.MemoryInfo memory = am.getProcessMemoryInfo(new int[] { process.pid })[0];
				info.memoryTotalPrivateDirty = memory.getTotalPrivateDirty();
				info.memoryTotalPss = memory.getTotalPss();
				info.memoryTotalSharedDirty = memory.getTotalSharedDirty();
			}
			infos.add(info);
		}
		return infos;
	}

	/**
	 * Reads the kernel's per-uid counters from /proc/uid_stat/uid. Null when the kernel has none
	 * for this uid; a counter file that is missing or unreadable stays -1.
	 */
	private static UidTraffic readUidTraffic(int uid) {
		File dir = new File("/proc/uid_stat/" + uid);
		if (!dir.isDirectory()) {
			return null;
		}
		UidTraffic traffic = new UidTraffic(uid);
		traffic.tcpRcv = readCounter(new File(dir, "tcp_rcv"));
		traffic.tcpSnd = readCounter(new File(dir, "tcp_snd"));
		traffic.udpRcv = readCounter(new File(dir, "udp_rcv"));
		traffic.udpSnd = readCounter(new File(dir, "udp_snd"));
		return traffic;
	}

	private static long readCounter(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return Long.parseLong(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Throwable t) {
			return -1;
		}
	}
}
