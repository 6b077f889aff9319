/*
 * Gathers static helpers that the app's components call with the BrilevexApplication instance:
 * they derive a stable phone identifier, the build environment, a server clock offset, collection
 * permissions and display labels. The identifier and the environment are computed once and cached
 * in static fields. The identifier is also persisted under "ANONYMOUS_id" in the app's shared
 * preferences, and how it is built is steered by manifest metadata and a fixed table of device
 * ids. The clock offset is measured on a background thread started through init, configure or
 * refreshTimeOffset, and getTimeOffset and isTimeOffsetTaskDone expect that thread's task to exist
 * already. The collection checks combine preference flags with defaults from the application's
 * configuration.
 */
package com.brilevex.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.brilevex.coverage.messaging.HttpDateParser;
import telsavan.common.Joiner;
import telsavan.log.AppLogger;

import proguard.annotation.Keep;

@Keep
public class CommonCONST {

    final public static Uri EMPTY_URI = Uri.parse("");

    public static final Charset UTF8 = Charset.forName("UTF-8");


    /**
     * Returns technology unchanged, including null, except when the home operator code is "20815"
     * and the roaming code is "20801": then the roaming label is appended, so "4G" becomes "4G
     * (itinérance)".
     */
    public static String appendRoamingLabel(String protocol, String technology, String roamOperCode, String homeOperCode) {
        String formattedTechno = null;
        if (technology == null) {
            formattedTechno = technology;
        } else if ("20815".equals(homeOperCode) && "20801".equals(roamOperCode)) {
            formattedTechno = String.format("%s (itinérance)", technology);
        } else {
            formattedTechno = technology;
        }
        return formattedTechno;
    }


    public static int[] signalLevelTable = {
            0,0,1,2,
            -1,-1,-1,-1,
            2,2,2,-1,
            -1,-1,-1,
            3,
    };

    public static int[] rssiLevelTable = {
            -1,-1,-1,-1,
            0,2,2,1,
            -1,-1,-1,2,
            -1,3,-1,
    };

    public static enum AppEnvironment {DEV, QA, PROD};
    /**
     * Set by the first getEnvironment call and never cleared, so the environment stays fixed for
     * the life of the process.
     */
    private static AppEnvironment cachedEnvironment;

    /**
     * The first result is cached for the process, so later calls ignore their argument. Packages
     * outside com.brilevex are always PROD. "ga" is tested before "a" because "ga" contains "a".
     * For example, "2.1ga" gives PROD, "2.1a3" gives DEV and "2.1" gives QA.
     */
    public static final AppEnvironment getEnvironment(BrilevexApplication app) {

        if (cachedEnvironment == null) {

            if (!app.getPackageName().startsWith("com.brilevex")) {
                cachedEnvironment = AppEnvironment.PROD;
                return cachedEnvironment;
            }

            if (app.getVersion().endsWith("ga")) {
                cachedEnvironment = AppEnvironment.PROD;
            } else if (app.getVersion().contains("a")) {
                cachedEnvironment = AppEnvironment.DEV;
            } else {
                cachedEnvironment = AppEnvironment.QA;
            }

        }

        return cachedEnvironment;
    }

    // throughput in megabits per second from a byte count and a duration in milliseconds
    public static double toMegabitsPerSecond(double bytes, double durationMillis) {
        // Bits over microseconds: 1,250,000 bytes in 1000 ms gives 8 × 1,250,000 × 1000 / (1000 ×
        // 1,000,000) = 10.0 Mbit/s.
        return 8.0 * bytes * 1000.0 / (durationMillis * 1000.0 * 1000.0);
    }

    public static int timeoutSeconds = 30;
    public static int retryCount = 15;

    public static final String[] dataTechNames = {
            "GPRS", "EDGE", "3G", "3G+ (HSPA+)"
    };

    public static final String[] voiceTechNames = {
            "Voice", "1x", "EVDO", "eHRPD", "4G"
    };

    public static final String[] fourGStatusNames = {"No 4G", "4G Available"};
    public static final String[] fourGAvailabilityNames = {"No 4G", "4G Available"};

    /**
     * Keys are compared with both the telephony device id and the ANDROID_ID. A hit makes
     * isKnownDevice true, and its value becomes the stored phone id in getAnonymousPhoneId.
     * Several keys share one value.
     */
    private static Map<String, String> deviceIdMappings = new HashMap<String, String>();

    static {
        // Fill the map with the mappings here
        deviceIdMappings.put("f79ea343af47225f", "0000000000_0");
        deviceIdMappings.put("577876c627292487", "0000000001_0");
        deviceIdMappings.put("5f109c940cc7d788", "0000000002_0");
        deviceIdMappings.put("a673234b013c0b64", "0000000003_0");
        deviceIdMappings.put("f19098fa40a13a96", "0000000004_0");
        deviceIdMappings.put("5033aa78d6e5050c", "0000000005_0");
        deviceIdMappings.put("dcf28c26aab3b285", "0000000006_0");
        deviceIdMappings.put("354957030230513", "0000000000_0");
        deviceIdMappings.put("356513040667679", "0000000001_0");
        deviceIdMappings.put("353918050906888", "0000000003_0");
        deviceIdMappings.put("354436053461768", "0000000006_0");
        deviceIdMappings.put("012629000418022", "0000000007_0");
        deviceIdMappings.put("353845055974571", "0000000008_0");
        deviceIdMappings.put("355866053549288", "0000000009_0");
        deviceIdMappings.put("358240050611219", "000000000a_0");
        deviceIdMappings.put("358240051769073", "000000000b_0");
        deviceIdMappings.put("357945053033978", "000000000c_0");
        deviceIdMappings.put("353801069040578", "000000000d_0");
        deviceIdMappings.put("356100063867863", "000000000e_0");
        deviceIdMappings.put("356100063867889", "000000000f_0");
        deviceIdMappings.put("359872067441716", "0000000010_0");

    }

    /**
     * Checks the telephony device id first and falls back to the ANDROID_ID when there is no
     * TelephonyManager, no device id, or no mapping for it. The result is true only if one of them
     * is a key of deviceIdMappings.
     */
    public static boolean isKnownDevice(BrilevexApplication app) {
        TelephonyManager tel = ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        boolean known;
        if (tel == null || tel.getDeviceId() == null) {
            known = deviceIdMappings.containsKey(getAndroidId(app));
        } else {
            // Checking for both the deviceId and the ANDROID_ID
            known = deviceIdMappings.containsKey(tel.getDeviceId());
            if (!known) {
                known = deviceIdMappings.containsKey(getAndroidId(app));
            }
        }
        return known;
    }

    /**
     * Reads ANDROID_ID, swallowing any Throwable, and tries once more when the first attempt gives
     * null; returns null when both fail.
     */
    private static String getAndroidId(BrilevexApplication app) {
        String deviceId = null;
        try {
            deviceId = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
        }
        if(deviceId == null) {
            try {
                deviceId = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch(Throwable t) {
            }
        }
        return deviceId;
    }

    /**
     * Holds the id after the first getAnonymousPhoneId call; only that synchronized method reads
     * or writes it.
     */
    private static String anonymousIdCache = null;

    /**
     * Resolves the id in three layers: this static cache, then the "ANONYMOUS_id" preference, then
     * a fresh computation. After the first run the same value is therefore returned across
     * restarts until the preferences are cleared. The computation and the write of "flt" happen
     * only when no id is stored yet.
     */
    public synchronized static @Keep String getAnonymousPhoneId(BrilevexApplication app) {
        if (anonymousIdCache != null) {
            return anonymousIdCache;
        }

        SharedPreferences prefs = app.getSharedPrefs();
        String id = prefs.getString("ANONYMOUS_id", null);
        if (id != null ) {
            anonymousIdCache = id;
            return id;
        }

        // Calculate and save this ID value for further use
        long firstLaunchTime = System.currentTimeMillis();
        // Devices in deviceIdMappings get their mapped value, but only under a com.brilevex
        // package. Everywhere else the manifest metadata chooses between a generated id and the
        // raw ANDROID_ID.
        if (isKnownDevice(app)
                && app.getPackageName().startsWith("com.brilevex")) {

            id = getAndroidId(app);
            TelephonyManager tm = ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
            String deviceId = tm != null ? tm.getDeviceId() : null;
            // The device id mapping wins. The ANDROID_ID mapping is used only when the device id
            // is missing or unmapped, and the raw ANDROID_ID stays when neither is mapped.
            if (tm == null || deviceId == null ||
                    deviceIdMappings.get(deviceId) == null) {

                if (deviceIdMappings.get(id) != null) {
                    id = deviceIdMappings.get(id);
                }
            } else {
                id = deviceIdMappings.get(tm.getDeviceId());
            }
        } else {
            if (usesAnonymousId(app)) {
                id = generateAnonymousId(app, getAnonymousIdType(app), firstLaunchTime);
            } else {
                id = getAndroidId(app);
            }
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putString("ANONYMOUS_id", id);
        e.putLong("flt", firstLaunchTime);
        // commit writes synchronously, so the id is on disk before it is sent and cached.
        e.commit();

        // sendMeasurement receives the id only on this first computation, never on cached or
        // stored lookups.
        app.sendMeasurement(id);
        anonymousIdCache = id;
        return id;
    }

    /**
     * For "pseudonymous" and "pseudonymoussha1", hashes a device identifier with a salt, so the
     * same device and seed always give the same hex id. For "hardwareid", "not_anonymous" and
     * "imei_only", returns the ANDROID_ID. Any other type, including null and "anonymous", falls
     * through to a time-based random id.
     */
    private static String generateAnonymousId(BrilevexApplication app, String anonIDType, long timeStamp) {
        if ("pseudonymous".equals(anonIDType) ||
                "pseudonymoussha1".equals(anonIDType)) {

            String digestAlgo = "pseudonymoussha1".equals(anonIDType) ? "SHA1" : "MD5";

            TelephonyManager tm = ((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE));
            String rez;
            String id;
            if (tm != null) {
                id = tm.getDeviceId();
                // An empty device id is treated like a missing one and replaced by the ANDROID_ID.
                if (id == null ||
                        "".equals(id)) {
                    id = getAndroidId(app);
                }
            } else {
                id = getAndroidId(app);
            }

            // add an app-specific salt to the device id
            id = id + app.getPseudoAnonymousSeed();
            try {
                MessageDigest mdt = MessageDigest.getInstance(digestAlgo);
                mdt.reset();
                mdt.update(id.getBytes("UTF8"));
                byte[] digest = mdt.digest();
                rez = Joiner.toHex(digest);
            } catch (Throwable t) {
                // Any digest failure, including an unknown algorithm or encoding, becomes a
                // RuntimeException, so getAnonymousPhoneId fails instead of storing a result.
                Log.wtf("BRILEVEX", "Cannot generate id because cannot Digest", t);
                throw new RuntimeException("Cannot generate pseudo-anonymous stable identifier because digest fails");
            }

            return rez;
        }

        if ("hardwareid".equals(anonIDType) ||
                "not_anonymous".equals(anonIDType) ||
                "imei_only".equals(anonIDType)) {
            return getAndroidId(app);
        }

        // The time-based id is the hex of the first-launch time, "_", then the hex of seven digits
        // taken from nanoTime, dropping its last digit. For example, timeStamp 4096 and nanoTime
        // 123456789012 give the substring "5678901", hex "56a735", and the id "1000_56a735".
        String firstLaunchTimeHex =  Long.toHexString(timeStamp);
        String rnd = String.valueOf(System.nanoTime());
        rnd = rnd.substring(rnd.length() - 8, rnd.length() - 1);
        String rndHex =  Long.toHexString(Long.valueOf(rnd));
        return firstLaunchTimeHex + "_" + rndHex;
    }

    /**
     * A non-null anonymous_id_type decides alone: every type except "not_anonymous" and
     * "imei_only" counts as anonymous. Only when the type is null, which happens when the metadata
     * bundle exists without that key, does the use_anonymous_id flag decide.
     */
    public static boolean usesAnonymousId(BrilevexApplication app) {

        String val = getAnonymousIdType(app);
        if (val != null) {
            return !"not_anonymous".equals(val) &&
                    !"imei_only".equals(val);
        }

        return isUseAnonymousIdEnabled(app);
    }

    /**
     * Also true for "imei_only". So only "not_anonymous", or a null type together with
     * use_anonymous_id false, gives false.
     */
    public static boolean usesAnonymousOrImei(BrilevexApplication app) {
        String val = getAnonymousIdType(app);
        return usesAnonymousId(app) || "imei_only".equals(val);
    }

    /**
     * Reads the boolean use_anonymous_id from the application's manifest metadata. It is true when
     * the metadata, the key or the package lookup is missing.
     */
    public static boolean isUseAnonymousIdEnabled(BrilevexApplication app) {
        boolean useAnonymousId = true;
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle m = ai.metaData;
            if (m != null )
                useAnonymousId = m.getBoolean("use_anonymous_id", useAnonymousId);
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen.

        }
        return useAnonymousId;
    }

    /**
     * Returns "anonymous" only when there is no metadata bundle or the lookup fails. With a bundle
     * present, the raw anonymous_id_type value is returned, which is null when the key is absent.
     */
    public static String getAnonymousIdType(BrilevexApplication app) {
        String type = "anonymous";
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle m = ai.metaData;
            if (m != null )
                type = m.getString("anonymous_id_type");
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen.

        }
        return type;
    }

    /**
     * Both are shared by the background measuring thread and the callers of getTimeOffset.
     * timeOffset stays null until a run gets at least one sample, and it is reset to null when
     * getTimeOffset's wait fails.
     */
    private static FutureTask<Void> timeOffsetTask;
    private static Long timeOffset;

    /**
     * A new measuring thread starts only when no task exists yet, or when force is true and the
     * previous task has finished. A forced call while a run is in progress does nothing, so at
     * most one measurement runs at a time.
     */
    public synchronized static void refreshTimeOffset(boolean force, final BrilevexApplication app) {
        if (timeOffsetTask == null || (timeOffsetTask.isDone() && force)) {
            timeOffsetTask = new FutureTask<Void>(new java.lang.Runnable() {

                @Override
                public void run() {
                    // Long.MAX_VALUE marks that there is no sample yet, and it also makes the
                    // first non-null sample win the absolute-value comparison.
                    long bestKnownTimeDiff = Long.MAX_VALUE;
                    // take 5 samples and keep the best one
                    for (int i = 0; i < 5; i++) {
                        try {
                            Long result = fetchServerTimeOffset(app);
                            // we consider the best known time offset to be the one
                            // closest to zero
                            if (result != null) {
                                // Keeps the sample closest to zero: for samples 120, null, -40 and
                                // 300 ms, the result is -40.
                                if (Math.abs(bestKnownTimeDiff) > Math.abs(result)) {
                                    bestKnownTimeDiff = result;
                                }
                            }
                        } catch (Throwable e) {
                            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", e.getMessage());
                        }
                    }
                    // If every sample failed, both the in-memory and the stored offsets keep their
                    // previous values.
                    if (bestKnownTimeDiff != Long.MAX_VALUE) {
                        timeOffset = bestKnownTimeDiff;
                        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", timeOffset);
                        SharedPreferences prefs = app.getSharedPrefs();
                        // Persisted so that getTimeOffset can fall back to it after a restart or a
                        // failed run.
                        prefs.edit().putLong("com.brilevex.LKT", timeOffset).commit();
                    }
                }
            }, null);
            Thread t = new Thread(timeOffsetTask);
            t.start();
        }
    }

    /**
     * Returns the server clock minus the local clock in milliseconds, positive when the server is
     * ahead. It returns null on any failure or when the Date header is missing. The HTTP Date
     * header has one-second resolution, so a single sample is only accurate to about a second.
     */
    public static Long fetchServerTimeOffset(BrilevexApplication app) throws IOException {

        Long lastKnownTime = null;
        HttpClient client = null;

        try {

            HttpParams httpClientParams = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpClientParams, 2 * 1000); // we do not allow for more than 2 seconds to establish the connection
            HttpConnectionParams.setSoTimeout(httpClientParams, 2 * 1000); // we need to retrieve the headers quickly
            HttpConnectionParams.setStaleCheckingEnabled(httpClientParams, false);

            client = new DefaultHttpClient(httpClientParams);
            // the timestamp parameter keeps the server from sending cached content
            String uriraw = "http://m.google.com/?q=" + System.currentTimeMillis();

            HttpGet get = new HttpGet(uriraw);

            long initialTime = -System.currentTimeMillis();
            HttpResponse response = client.execute(get);
            initialTime += System.currentTimeMillis();

            // Only the first Date header is used.
            Header[] headers = response.getHeaders("Date");
            if (headers.length != 0) {
                // Sat, 16 Mar 2013 15:40:39 GMT
                Date date = HttpDateParser.parse(headers[0].getValue());

                long serverTime = date.getTime();
                if (serverTime != 0) {
                    // Local time is read after the response arrives, so the sample is lower than
                    // the true offset by the delay since the server stamped its Date header.
                    lastKnownTime = serverTime - (System.currentTimeMillis());
                }
            }

        } catch (Throwable t) {
            // even if the .get times out, we want not to affect the rest of the algo
        } finally {
            if (client != null) {
                // Runs on success and failure alike, releasing the client's connections.
                client.getConnectionManager().shutdown();
            }
        }

        return lastKnownTime;

    }

    /**
     * Expects refreshTimeOffset to have created the task, through init or configure.
     */
    public static boolean isTimeOffsetTaskDone() {
        return timeOffsetTask.isDone();
    }

    /**
     * Returns the in-memory offset when present, else the stored "com.brilevex.LKT" value, else
     * null; -1 is the preference default that marks no stored value. If a measurement is still
     * running, it waits up to 2 seconds while holding the class lock, so refreshTimeOffset and
     * getAnonymousPhoneId block meanwhile.
     */
    public synchronized static Long getTimeOffset(BrilevexApplication app) {
        if (timeOffsetTask.isDone()) {
            SharedPreferences prefs = app.getSharedPrefs();
            long val = prefs.getLong("com.brilevex.LKT", -1L);
            if ((timeOffset == null) && (val != -1L)) {
                return val;
            }
            return timeOffset;
        }
        try {
            // On a timeout or failure, the in-memory offset is cleared, so the value stored by an
            // earlier run is returned instead, or null if there is none.
            timeOffsetTask.get(2, TimeUnit.SECONDS);
        } catch (Throwable e) {
            AppLogger.getInstance().write(CommonCONST.class, "This is OK and accounted for, returning no timeoffset information (null)");
            AppLogger.getInstance().writeThrowable(CommonCONST.class, e);
            timeOffset = null;
        }
        SharedPreferences prefs = app.getSharedPrefs();
        long lastKnownTime = prefs.getLong("com.brilevex.LKT", -1L);
        if ((timeOffset == null) && (lastKnownTime != -1L)) {
            AppLogger.getInstance().write(CommonCONST.class, ".. returning last known time offset ="+lastKnownTime);
            return lastKnownTime;
        }
        AppLogger.getInstance().write(CommonCONST.class, ".. returning time offset ="+timeOffset);
        return timeOffset;
    }

    private static IntentFilter dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);

    /**
     * A null receiver registers nothing and returns the current sticky dock intent, if any.
     * defaultValue is returned when there is no such intent or it lacks the dock-state extra.
     */
    public static int getDockState(Context context, int defaultValue) {
        int dockState = defaultValue;
        Intent dock = context.registerReceiver(null, dockFilter);
        if (dock != null) {
            dockState = dock.getIntExtra(Intent.EXTRA_DOCK_STATE, dockState);
        }

        return dockState;
    }

    public static int getAirplaneMode(Context context) {

        // From API 17 the airplane-mode flag lives in Settings.Global, while older releases keep
        // it in Settings.System. Either way 0 is returned when the flag is unset.
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }

        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
    }

    /**
     * Maps each listed network-type code to a generation label. A code that is not listed is
     * wrapped in question marks, so 99 gives "?99?".
     */
    public static String getCoverageLabel(int coverage) {
        String coverageLabel;
        if (coverage == 0) {
            coverageLabel = "NO COVERAGE";
        } else if (coverage == 13) {
            coverageLabel = "LTE";
        } else if (
                coverage == 30 ||
                        coverage == 14 ||
                        coverage == 5 ||
                        coverage == 6 ||
                        coverage == 12 ||
                        coverage == 8 ||
                        coverage == 10 ||
                        coverage == 15 ||
                        coverage == 9 ||
                        coverage == 3) {
            coverageLabel = "3G";
        } else if (coverage == 16 ||
                coverage == 1 ||
                coverage == 2 ||
                coverage == 4 ||
                coverage == 7) {
            coverageLabel = "2G";
        } else {
            coverageLabel = "?" + coverage + "?";
        }

        return coverageLabel;
    }

    static public String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // This single-argument fallback uses the platform default encoding and runs only if
            // UTF8 is reported as unsupported.
            return URLEncoder.encode(string);
        }
    }

    /**
     * True when the package manager resolves an explicit intent for the class to at least one
     * service.
     */
    public static boolean isServiceRegistered(Context context, Class<?> service) {

        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentServices(new Intent(context, service), 0);
        if (infos.size() > 0)
            return true;
        return false;

    }

    /**
     * All three flags must be true. Each unset preference falls back to the matching default from
     * getConfigurationDefaults, and "allow_scans" is required by every collection and scan check
     * here.
     */
    public static boolean isFullCollectionAllowed(BrilevexApplication app) {
        SharedPreferences prefs = app.getSharedPrefs();
        return prefs.getBoolean("events_collect", app.getConfigurationDefaults().confKeyCollectEventsAllowed())
                && prefs.getBoolean("allow_scans", app.getConfigurationDefaults().confKeyCollectAnyAllowed())
                && prefs.getBoolean("consolidated_collect", app.getConfigurationDefaults().confKeyCollectConsolidatedAllowed());
    }

    /**
     * The same check as isFullCollectionAllowed, but without the consolidated_collect flag.
     */
    public static boolean isEventCollectionAllowed(BrilevexApplication app) {
        SharedPreferences prefs = app.getSharedPrefs();
        return (prefs.getBoolean("events_collect",
                app.getConfigurationDefaults().confKeyCollectEventsAllowed())
                && prefs.getBoolean("allow_scans",
                        app.getConfigurationDefaults().confKeyCollectAnyAllowed()));
    }

    /**
     * True when either kind of scan is allowed; both still depend on "allow_scans".
     */
    public static boolean isPassiveOrAutoScanAllowed(BrilevexApplication app) {
        return isPassiveScanAllowed(app) || isAutoScanAllowed(app);
    }

    public static boolean isPassiveScanAllowed(BrilevexApplication app) {
        return (app.getSharedPrefs()
                .getBoolean("perf_passive_allowed",
                        app.getConfigurationDefaults().confKeyCollectPassiveAllowed())
                && app.getSharedPrefs().getBoolean("allow_scans",
                        app.getConfigurationDefaults().confKeyCollectAnyAllowed()));
    }

    public static boolean isAutoScanAllowed(BrilevexApplication app) {
        return (app.getSharedPrefs()
                .getBoolean("allow_auto_scan",
                        app.getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed())
                && app.getSharedPrefs().getBoolean("allow_scans",
                        app.getConfigurationDefaults().confKeyCollectAnyAllowed()));
    }

    /**
     * Megabits per second from a byte count and a duration in milliseconds.
     */
    public static double toMbps(long bytes, long durationMillis) {
        // The longs are widened to double, so a durationMillis of 0 gives Infinity, or NaN for 0
        // bytes, rather than an ArithmeticException.
        return toMegabitsPerSecond(bytes, durationMillis);
    }

    public static String encodeValue(String value) {
        return urlEncode(value);
    }

    /**
     * Starts the server time offset fetch, once per process unless forced.
     */
    public static void init(boolean force, BrilevexApplication app) {
        refreshTimeOffset(force, app);
    }

    /**
     * Identical to init: both delegate to refreshTimeOffset with the same arguments.
     */
    public static void configure(boolean force, BrilevexApplication app) {
        refreshTimeOffset(force, app);
    }

    /**
     * Writes the latency and the duration of a finished test to the application log.
     */
    public static void reportTimes(long rangeLatencyMs, long durationMs) {
        AppLogger.getInstance().write(CommonCONST.class, String.format("latency %d ms, duration %d ms", rangeLatencyMs, durationMs));
    }

    /**
     * The device id stays out of reports whenever an anonymous id is used.
     */
    public static boolean isDeviceIdHidden(BrilevexApplication app) {
        return usesAnonymousId(app);
    }

    /**
     * Subscriber id and line number stay out of reports unless the real ids are allowed.
     */
    public static boolean isSubscriberInfoHidden(BrilevexApplication app) {
        return usesAnonymousOrImei(app);
    }

    /**
     * Alias of isDeviceIdHidden, and therefore of usesAnonymousId.
     */
    public static boolean isDeviceIdRestricted(BrilevexApplication app) {
        return isDeviceIdHidden(app);
    }

    /**
     * Alias of isSubscriberInfoHidden, and therefore of usesAnonymousOrImei.
     */
    public static boolean isSubscriberInfoRestricted(BrilevexApplication app) {
        return isSubscriberInfoHidden(app);
    }

    /**
     * Usage is monitored while events are collected.
     */
    public static boolean isUsageMonitoringEnabled(BrilevexApplication app) {
        return isEventCollectionAllowed(app);
    }

    /**
     * Coverage is monitored while passive or automatic scans are allowed.
     */
    public static boolean isCoverageMonitoringEnabled(BrilevexApplication app) {
        return isPassiveOrAutoScanAllowed(app);
    }

}
