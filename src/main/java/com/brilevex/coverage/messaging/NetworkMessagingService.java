package com.brilevex.coverage.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.TrafficStatsReader;
import com.brilevex.coverage.BaseService;
import com.brilevex.util.HttpClientFactory;

import telsavan.battery.BatteryPolicy;
import telsavan.common.Joiner;
import telsavan.hashing.HashFunction;
import telsavan.keys.SigningKey;
import telsavan.log.AppLogger;
import telsavan.signing.MessageSink;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import proguard.annotation.Keep;

public class NetworkMessagingService extends BaseService {
    private final static Set<String> knownTypes = new HashSet<String>();
    private static final String encodedKeyA = scrambleText("pfdk", 3);
    public static final String fromKey = scrambleText("myvt", -7);
    public static final String signatureKey = scrambleText("ukip4", -2);
    public static final String idKey = scrambleText("o^klbhg", 7);
    private static boolean senderReady = true;
    /**
     * Static list of keys for which strings we will attempt to compress the content before
     * sending them
     */
    private static final String[] compressibleKeys = new String[]{"ai"};
    private static String unavailableValue = "Unavailable";
    private boolean useHttps;
    private String basebandVersion;
    private String kernelVersion;
    private String hsxpaCategory;
    private String modemBoard;
    private String lteCategory;
    private String hsupaCategory;
    private String hsdpaCategory;
    private String buildHash;
    public ConnectivityManager connectivityManager;
    private MessageDbHelper dbHelper;
    private Bundle scanPrefsBundle;
    private Bundle buildInfoBundle;
    private long lastExtractId;
    private ExecutorService senderExecutor;

    private HttpClient httpClient;
    /**
     * Was the last batch of messages succesfully sent ?
     */
    private boolean lastBatchOk;
    /**
     * Millis timestamp of when the last batch was last sent
     */
    private long lastSendTime;
    /**
     * Url without the methods directing to it
     */
    private String baseUrl;
    /**
     * How many times have we failed to send in a row ? (for ex. if there is no network)
     */
    private int retryCount = 0;
    private int unsentStored = 0;
    private int storedCount = 0;
    private boolean paused = false;
    private boolean initialized = false;
    private String pendingValue = null;
    MessageSink cipher = new MessageSink(new HashFunction());
    private String tcpBufferSizes = null;
    private String subscriberId = null;
    private String deviceId = null;
    private String deviceIdPrefix = null;
    private String phoneNumber = null;

    public NetworkMessagingService() {
        knownTypes.add("ain");
        knownTypes.add("checkin");
        knownTypes.add("wp");
        knownTypes.add("wn");
        knownTypes.add("wnr");
    }

    /**
     * Creates an intent that can be used to start the NetworkMessagingService
     *
     * @param brilevexApplication the application
     * @param time
     * @param messageType
     * @return the intent
     */
    public static Intent buildSendIntent(BrilevexApplication brilevexApplication, long time,
                                         int messageType) {
        Intent intent;
        intent = new Intent(brilevexApplication, NetworkMessagingService.class);
        intent.putExtra("&messageType=", messageType);
        intent.putExtra("time", time);

        intent.putExtra("screen", "" + ScreenStateMonitor.getScreenState(brilevexApplication));
        intent.putExtra("scs", "" + ScreenStateMonitor.getScreenChangeState(brilevexApplication));
        putOptionalExtra(brilevexApplication, intent, "bl", BatteryPolicy.getBatteryLevel(brilevexApplication,
                (Intent) null));
        putOptionalExtra(brilevexApplication, intent, "bps", BatteryPolicy.getPluggedState(brilevexApplication));
        putOptionalExtra(brilevexApplication, intent, "bss", BatteryPolicy.getBatteryStatus(brilevexApplication));
        putOptionalExtra(brilevexApplication, intent, "bhs", BatteryPolicy.getBatteryHealth(brilevexApplication));

        TrafficStatsReader.getInstance().addExtras(brilevexApplication, intent, "");

        if (brilevexApplication.cachedTimestamp != null) {
            intent.putExtra("st_rI", brilevexApplication.cachedTimestamp);
        }

        if (brilevexApplication.startedAt > 0) {
            intent.putExtra("session", brilevexApplication.startedAt);
        }
        return intent;
    }

    /**
     * Scrambles a text using caesar's cipher.
     *
     * @param text
     * @param shift
     * @return
     */
    public static String scrambleText(String text, int shift) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < text.length(); i++) {
            int chari = chars[i];
            if (chari >= 32 && chari <= 127) {
                chari = chari - 32;
                chari = (chari + shift) % 96;
                if (chari < 0) {
                    chari += 96;
                }
                chari += 32;
                chars[i] = (char) chari;
            }
        }


        return new String(chars);
    }

    /**
     * Is any sender (process or thread) actively sending messages over internet ?
     *
     * @return
     */
    public static boolean isSenderBusy() {
        return !NetworkMessagingService.senderReady;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    /**
     * Does the app have the permission to read logs ?
     *
     * @param brilevexApplication
     * @return
     */
    private boolean hasReadLogsPermission(BrilevexApplication brilevexApplication) {
        return brilevexApplication.checkCallingOrSelfPermission("android.permission.READ_LOGS") ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroy() {
        if (BrilevexApplication.lastUpdateCheck > 0) {
        }
        try {
            dbHelper.close();
        } catch (Throwable e) {
        }
        try {
            senderExecutor.shutdownNow();
        } catch (Throwable e) {
        }
        super.onDestroy();

        BrilevexApplication.backgroundServiceMode = false;
    }

    /**
     * Obtain the preferences
     *
     * @return
     */
    private SharedPreferences getPrefs() {
        return application.getSharedPrefs();
    }

    private String readKernelVersion() {
        try {
            BufferedReader reader = new BufferedReader(new
                    FileReader("/proc/version"), 256);
            String result = "";
            try {
                result = reader.readLine();
            } finally {
                reader.close();
            }
            Pattern kernelVersionParser =
                    Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*" +
                            "\\)\\s+\\(.*?(?:\\(.*?\\)).*?\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)");
            Matcher m = kernelVersionParser.matcher(result);
            final String KERNEL_VERSION_EXCEPTION = "Unavailable-";
            if (!m.matches()) {
                return KERNEL_VERSION_EXCEPTION + "!";
            } else if (m.groupCount() < 4) {
                return KERNEL_VERSION_EXCEPTION + m.groupCount();
            } else {
                return (new StringBuilder(m.group(1)).append("\n") //$NON-NLS-1$
                        .append(m.group(2)).append(" ") //$NON-NLS-1$
                        .append(m.group(3)).append("\n") //$NON-NLS-1$
                        .append(m.group(4))).toString();
            }
        } catch (IOException e) {
            AppLogger.getInstance().writeThrowable(this, e);
            return "Unavailable-" + e.getMessage();
        }
    }

    /**
     * Returns the URL for the service responsible for handling API messages.
     *
     * @return the url
     */
    private String getApiUrl() {
        return baseUrl + "/json/";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonCONST.init(false, application);
        connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        useHttps = application.getMetaBoolean("report_via_https", false);
        baseUrl = "http" + (useHttps ? "s" : "") + "://async" + application.getDomainForApis();
        try {
            SigningKey keyspec = new SigningKey(application
                    .getKey().getBytes("UTF-8"));
            cipher.init(keyspec);
        } catch (UnsupportedEncodingException e) {
            cipher = null;
        }
        lastSendTime = 0L;
        lastBatchOk = true;

        BrilevexApplication.backgroundServiceMode = true;
        httpClient = HttpClientFactory.create(application);
        senderExecutor = Executors.newFixedThreadPool(1);
        senderReady = true;

    }

    private void refreshCounters(SQLiteDatabase db) {
        long messages = dbHelper.countMessages(db, true);
        long replays = dbHelper.countMessages(db, false);
        saveCounters(messages, replays);
        BrilevexApplication.lastUpdateCheck = messages;
        BrilevexApplication.lastReportTime = replays;
    }

    private boolean sendPending(boolean useCurrentThread) {
        long sent = -1;
        boolean sentStuff = false;
        if (application.getSharedPrefs().getBoolean("nms_send", true) && senderReady) {
            try {
                final ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (isNetworkAllowed(application)) {
                    try {
                        sent = queueBatch();
                    } catch (Throwable e) {
                        AppLogger.getInstance().writeThrowable(this, e);
                    }
                }
                sentStuff = sent > 0;
            } catch (Throwable e) {
            }
        }
        return sentStuff;
    }

    public static boolean isNetworkAllowed(BrilevexApplication app) {
        boolean b;
        final ConnectivityManager cm = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
        b = cm.getBackgroundDataSetting();
        if (b) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.getState() == NetworkInfo.State.CONNECTED) {
                if (!BatteryPolicy.isCharging(app) &&
                        app.getSharedPrefs().getBoolean("chargingonly", app
                                .getConfigurationDefaults().confKeySendFordbiddenOnBattery())) {
                    b = false;
                } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (app.getSharedPrefs().getBoolean("wifionly", app
                            .getConfigurationDefaults().confKeySendAllowOnlyOnWifi())) {
                        b = false;
                    } else if (network.isRoaming()) {
                        b = app.getSharedPrefs().getBoolean("sendwhileroaming", false);
                    } else {
                        b = true;
                    }
                } else {
                    b = true;
                }
            } else {
                b = false;
            }
        }
        return b;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void handleServiceMessage(final Intent intent, final int startId) {
        if (intent == null) {
            return;
        }
        initDeviceInfo();

        reserved();

        StringBuilder uri = new StringBuilder();


        switch (intent.getExtras().getInt("&messageType=")) {
            case -9:
                deleteConfirmed(intent.getStringExtra("id"), intent.getStringExtra("confirmation"));
                return;
            case -8:
                acquireLock(intent.getStringExtra("confirmation"));
                recountMessages();
                return;
            case -7:
                @SuppressWarnings("unchecked") ArrayList<MessageParcelable> deletes = intent
                        .getExtras()
                        .getParcelableArrayList("deletes");
                @SuppressWarnings("unchecked") ArrayList<MessageParcelable> toReplay =
                        intent
                                .getExtras()
                                .getParcelableArrayList(
                                        "toreplay");
                int nbMessagesSent = deletes.size() + toReplay.size();

                deleteSent(deletes);
                incrementReplayCount(toReplay);
                senderReady = true;
                if (deletes.size() > 0 && shouldSendNow(false, false)) {
                    sendPending(false);
                }

                application
                        .getLocalBroadcastManager()
                        .sendBroadcast(
                                new Intent(NetworkMessagingService.this,
                                        NetworkMessagingService.class)
                                        .setAction("com.brilevex.nms.sp"));
                if (deletes != null) {
                    AppLogger.getInstance().writeAppLog("Items synced : " + deletes.size());
                }
                stopIfIdle(startId);
                return;
            case -6:
                cancelExtract();
                return;
            case -5:
                wipeUpToId(lastExtractId);
                return;
            case -4:
                extractToSdCard();
                return;
            case -3:
                paused = true;
                stopIfIdle(startId);
                return;
            case -2:
                application
                        .getLocalBroadcastManager()
                        .sendBroadcast(
                                new Intent(NetworkMessagingService.this,
                                        NetworkMessagingService.class)
                                        .setAction("com.brilevex.nms.sp"));

                paused = false;
                if (shouldSendNow(false, intent.getBooleanExtra("NMS.rw",
                        false))) {
                    sendPending(true);
                }
                stopIfIdle(startId);
                return;
            case -1:
                application
                        .getLocalBroadcastManager()
                        .sendBroadcast(
                                new Intent(NetworkMessagingService.this,
                                        NetworkMessagingService.class)
                                        .setAction("com.brilevex.nms.sp"));

                paused = false;
                if (shouldSendNow(true, intent.getBooleanExtra("NMS.rw",
                        false))) {
                    sendPending(false);
                }
                stopIfIdle(startId);
                return;

            case 1:
                uri.append("report_hotspot").append("?a=0");
                break;
            case 2:
                uri.append("report_error").append("?a=0");
                break;
            case 3:
                uri.append("scan_report").append("?a=0");
                intent.putExtras(scanPrefsBundle);
                break;
            case 5:
                uri.append("bulk.php").append("?a=0");
                if (application.getWhyStarted() != null) {
                    intent.putExtra("why", application.getWhyStarted().label);
                }
                break;
            case 6:
                uri.append("cdma.php").append("?a=0");
                if (application.getWhyStarted() != null) {
                    intent.putExtra("why", application.getWhyStarted().label);
                }
                break;
            case 7:
                uri.append("gsm.php").append("?a=0");
                if (application.getWhyStarted() != null) {
                    intent.putExtra("why", application.getWhyStarted().label);
                }
                break;
            case 9:
                uri.append("download.php").append("?a=0");
                break;
            case 10:
                uri.append("upload.php").append("?a=0");
                break;
            case 11:
                uri.append("cell_gsm.php").append("?a=0");
                break;
            case 12:
                uri.append("cell_cdma.php").append("?a=0");
                break;
            case 13:
                uri.append("download_recap.php").append("?a=0");
                break;
            case 14:
                uri.append("upload_recap.php").append("?a=0");
                break;
            case 15:
                uri.append("wimax").append("?a=0");
                if (application.getWhyStarted() != null) {
                    intent.putExtra("why", application.getWhyStarted().label);
                }
                break;
            case 16:
                uri.append("lte").append("?a=0");
                if (application.getWhyStarted() != null) {
                    intent.putExtra("why", application.getWhyStarted().label);
                }
                break;
            case 19:
                uri.append("uls").append("?a=0");
                break;
            case 20:
                uri.append("ulr").append("?a=0");
                break;
            case 21:
                uri.append("checkin").append("?a=0");
                break;
            case 22:
                uri.append("hrtrTEST").append("?a=0");
                break;
            case 23:
                uri.append("hrtsTEST").append("?a=0");
                break;
            case 25:
                uri.append("drtr").append("?a=0");
                break;
            case 26:
                uri.append("out").append("?a=0");
                break;
            case 27:
                uri.append("multidownload_recap").append("?a=0");
                break;
            case 28:
                uri.append("multidownload").append("?a=0");
                break;
            case 29:
                uri.append("multiupload_recap").append("?a=0");
                break;
            case 30:
                uri.append("multiupload").append("?a=0");
                break;
            case 31:
                uri.append("drop").append("?a=0");
                break;
            case 32:
                uri.append("run1").append("?a=0");
                break;
            case 33:
                uri.append("rnu").append("?a=0");
                break;
            case 34:
                uri.append("ip").append("?a=0");
                break;
            case 35:
                uri.append("f_ds").append("?a=0");
                break;
            case 36:
                uri.append("f_dr").append("?a=0");
                break;
            case 37:
                uri.append("f_us").append("?a=0");
                break;
            case 38:
                uri.append("f_ur").append("?a=0");
                break;
            case 39:
                uri.append("ain").append("?a=0");
                break;
            case 40:
                uri.append("htds").append("?a=0");
                break;
            case 41:
                uri.append("htdr").append("?a=0");
                break;
            case 42:
                uri.append("htus").append("?a=0");
                break;
            case 43:
                uri.append("htur").append("?a=0");
                break;
            case 44:
                uri.append("wp").append("?a=0");
                break;
            case 45:
                uri.append("wnr").append("?a=0");
                break;
            case 46:
                uri.append("wn").append("?a=0");
                break;
            case 47:
                uri.append("call").append("?a=0");
                break;
            case 48:
                uri.append("hp").append("?a=0");
                break;
            case 49:
                uri.append("hyp").append("?a=0");
                break;
            default:
                uri.append("report_error").append("?a=0");
                uri.append("error").append(URLEncoder
                        .encode("UKNOWN_MESSAGE_TYPE_" + intent.getExtras().getInt("&messageType=")));
                break;
        }

        intent.putExtra("os", 1);
        intent.putExtra("id", "and-" + phoneId);
        Long offset = CommonCONST.getTimeOffset(application);
        if (offset != null) {
            intent.putExtra("to", offset);
        }
        intent.putExtra("tzo", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        intent.putExtra(fromKey, application.getFrom());
        intent.putExtra(idKey, versionName);
        intent.putExtra("bh", buildHash);
        intent.putExtra("pm", Build.DEVICE);
        intent.putExtra("ssv", "3.9.6.3ga");
        intent.putExtra("avn", versionCode);
        intent.putExtra("pd", Build.DISPLAY);
        intent.putExtra("pl", Build.VERSION.SDK_INT);

        putOptionalExtra(application, intent, "rhdc", hsdpaCategory);
        putOptionalExtra(application, intent, "rhuc", hsupaCategory);
        putOptionalExtra(application, intent, "rlc", lteCategory);
        putOptionalExtra(application, intent, "rhx", hsxpaCategory);
        putOptionalExtra(application, intent, "nsb", SystemClock.uptimeMillis());

        putOptionalExtra(application, intent, "tac", deviceIdPrefix);
        putOptionalExtra(application, intent, "tdi", deviceId);
        putOptionalExtra(application, intent, "tsi", subscriberId);
        putOptionalExtra(application, intent, "tdm", phoneNumber);
        String key = application.getSharedPrefs().getString("c_i", null);
        if (key != null) {
            intent.putExtra("c_i", key);
        }
        for (String shouldHavePrefix : compressibleKeys) {
            String content = intent.getStringExtra(shouldHavePrefix);
            if (content != null && content.length() > 500) {
                String compressed = releaseLock(content);
                boolean b = compressed.length() < content.length();
                if (b) {
                    intent.putExtra(shouldHavePrefix + "z", compressed);
                    intent.removeExtra(shouldHavePrefix);
                }
            }
        }

        Set<String> prevKeySet = new HashSet<String>(intent.getExtras().keySet());
        prevKeySet.remove("&messageType=");
        prevKeySet.remove("lowpriority");
        prevKeySet.remove("highpriority");
        SortedSet<String> orderedKeySet = new TreeSet<String>(prevKeySet);
        StringBuffer signBuffer = new StringBuffer();
        boolean mergeVales = false;
        for (String string : prevKeySet) {
            Object obj = intent.getExtras().get(string);
            if (string.startsWith("&")) {
                mergeVales = true;
            }
            String value = obj == null ? "" : String.valueOf(obj);
            uri.append("&").append(string).append("=");
            uri.append(CommonCONST.encodeValue(value));
        }
        for (String key2 : orderedKeySet) {
            Object object = intent.getExtras().get(key2);
            String value = object == null ? "" : String.valueOf(object);
            signBuffer.append("\u0001").append(key2).append(value);
        }
        uri.append("&").append(signatureKey).append("=")
                .append(signBuffer(signBuffer));
        try {
            storeMessage(uri.toString(), intent.getExtras().getInt("&messageType="));
        } catch (Throwable e) {
            int sinceSentTime = intent.getExtras().getByte("STORE_REPLAY_COUNT");
            if (sinceSentTime < 10) {
                sinceSentTime++;
                startService(new Intent(this, NetworkMessagingService.class)
                        .putExtra("STORE_REPLAY_COUNT", (byte) sinceSentTime)
                        .putExtra("why", intent.getExtras().getString("why"))
                        .putExtra("START_DELAYED_MILLISECONDS", 1000 * 10));
            }
        }
        if (intent.getExtras().containsKey("highpriority")) {
            try {
                if (shouldSendNow(false, true)) {

                    sendPending(true);
                }
            } catch (Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
            }
        } else if (!paused &&
                (!intent.getExtras().containsKey("lowpriority") ||
                        BrilevexApplication.lastUpdateCheck >= application.getSharedPrefs()
                                .getInt("send_batchsize", application.getConfigurationDefaults()
                                        .confKeySendBatchSize())) &&
                shouldSendNow(true, true)) {

            try {
                sendPending(false);
            } catch (Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
            }
        }
        if (stopIfIdle(startId)) {
            return;
        }
    }

    private void sleepBeforeSend() {
        int sleep = application.getSharedPrefs().getInt("waitb4send", application
                .getConfigurationDefaults().confKeySendWaitBeforeSend());
        if (sleep != 0) {
            Random r = new Random();
            long shouldWait = (long) (r.nextInt(sleep)) * 1000;
            try {
                Thread.sleep(shouldWait);
            } catch (InterruptedException e) {
            }
        }
    }

    private boolean deleteConfirmed(String id, String token) {
        boolean deletedRecords = false;
        if (new StringBuilder(CommonCONST.getAnonymousPhoneId(application)).reverse().toString()
                .equals(token)
                && id != null && dbHelper != null) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (db.isOpen()) {
                    db.delete("freeboxwificonnect_messages", "id = ?", new String[]{id});
                    deletedRecords = true;
                }
            } catch (Throwable e) {
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return deletedRecords;
    }

    private boolean acquireLock(String token) {
        boolean deletedAll = false;
        if (new StringBuilder(CommonCONST.getAnonymousPhoneId(application)).reverse().toString()
                .equals(token)
                && dbHelper != null) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (db.isOpen()) {
                    execSql(db, "DELETE FROM freeboxwificonnect_messages", new Object[0]);
                    execSql(db, "vacuum", new Object[0]);
                    deletedAll = true;
                }
            } catch (Throwable e) {
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return deletedAll;
    }

    /**
     * Zips a string into a hex string, used to compress messages longer than 500 characters
     *
     * @param message
     * @return
     */
    private static String releaseLock(String message) {
        System.currentTimeMillis();
        String result = null;
        try {
            ByteArrayInputStream inStream = new
                    ByteArrayInputStream(message.toString().getBytes("UTF-8"));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutStream = new ZipOutputStream(outStream);
            zipOutStream.putNextEntry(new ZipEntry("f"));
            byte[] buffer = new byte[2048];
            int len;

            while ((len = inStream.read(buffer, 0, 2048)) != -1) {
                zipOutStream.write(buffer, 0, len);
            }
            inStream.close();
            zipOutStream.close();
            byte[] compressedMessage = outStream.toByteArray();
            result = Joiner.toHex(compressedMessage);

        } catch (IOException e) {

        }
        return result;
    }

    private void initDeviceInfo() {
        if (!initialized) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                if (!CommonCONST.isDeviceIdHidden(application)) {
                    this.deviceId = deviceId;
                    if (!CommonCONST.isSubscriberInfoHidden(application)) {
                        subscriberId = telephonyManager.getSubscriberId();
                        if (telephonyManager.getLine1Number() != null) {
                            phoneNumber =
                                    PhoneNumberUtils.formatNumber(telephonyManager.getLine1Number());
                        }
                    }
                }
                if (deviceId != null && deviceId.length() > 7) {
                    deviceIdPrefix = deviceId.substring(0, 7 + 1);
                }
            }
            lastExtractId = getPrefs().getLong("nms_max_id_last_extract", -1);

            basebandVersion = "";
            kernelVersion = "";
            hsupaCategory = "";
            hsdpaCategory = "";
            lteCategory = "";
            hsxpaCategory = "";
            modemBoard = "";
            tcpBufferSizes = "";
            try {
                Class<?> spClass = Class.forName("android.os.SystemProperties");
                Method getStringReflect = spClass.getMethod("get", String.class, String.class);
                String verison = (String) getStringReflect.invoke(null, "gsm.version.baseband", unavailableValue);
                if (unavailableValue.equals(verison)) {
                    verison = (String) getStringReflect
                            .invoke(null, "cdma.version.baseband", unavailableValue);
                }
                basebandVersion = verison;
                lteCategory = (String) getStringReflect.invoke(null, "ro.ril.lte.category", null);
                hsdpaCategory = (String) getStringReflect.invoke(null, "ro.ril.hsdpa.category", null);
                hsupaCategory = (String) getStringReflect.invoke(null, "ro.ril.hsupa.category", null);
                hsxpaCategory = (String) getStringReflect.invoke(null, "ro.ril.hsxpa", null);
                modemBoard = (String) getStringReflect.invoke(null, "ril.modem.board", null);
                if (null == modemBoard) {
                    modemBoard = (String) getStringReflect.invoke(null, "ro.board.platform", null);
                }
                String[] keys = {"default", "wifi", "gprs", "edge", "umts", "hsdpa", "hsupa", "hspa", "hspap",
                        "hspa+", "hspadc", "hspa dc", "lte", "cdma", "1x", "1xrtt", "evdo", "evdo_a", "evdoa",
                        "evdo_b", "evdob", "evdo_c", "evdoc", "ehrpd", "ehrpd_a", "ehrpd_b"};
                Map<String, String> buffers = new HashMap<String, String>();
                for (String key : keys) {
                    String projectionDimensions =
                            (String) getStringReflect.invoke(null,
                                    "net.tcp.buffersize." + key, null);
                    if (projectionDimensions != null && !"".equals(projectionDimensions)) {
                        projectionDimensions = projectionDimensions.replace(",", "|");
                        buffers.put(key, projectionDimensions);
                    }
                }
                if (!buffers.isEmpty()) {
                    tcpBufferSizes = buffers.toString().replace(" ", "");
                }

            } catch (Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
            }
            try {
                kernelVersion = readKernelVersion();
            } catch (Throwable e) {
            }
            MessageDigest crypt = null;
            buildHash = "-";
            StringBuilder build = new StringBuilder();
            build.append(Build.VERSION.SDK);
            build.append(Build.VERSION.RELEASE);
            build.append(Build.BRAND);
            build.append(Build.DEVICE);
            build.append(Build.DISPLAY);
            build.append(Build.ID);
            build.append(Build.MODEL);
            build.append(Build.PRODUCT);
            build.append(Build.TAGS);
            build.append(Build.TYPE);
            build.append(basebandVersion);
            build.append(kernelVersion);

            try {
                crypt = MessageDigest.getInstance("SHA");
                buildHash = Joiner.toHex(crypt.digest(build.toString().getBytes("UTF8")));
            } catch (Exception e) {
            }

            int sdk = Build.VERSION.SDK_INT;

            buildInfoBundle = new Bundle();
            buildInfoBundle.putString("rhdc", hsdpaCategory);
            buildInfoBundle.putString("rhuc", hsupaCategory);
            buildInfoBundle.putString("rlc", lteCategory);
            buildInfoBundle.putString("rhx", hsxpaCategory);
            buildInfoBundle.putString("rm", modemBoard);
            buildInfoBundle.putString("nbs", tcpBufferSizes);

            buildInfoBundle.putString("baseband_version", basebandVersion);
            buildInfoBundle.putString("kernel_version", kernelVersion);

            buildInfoBundle.putString("build.board", Build.BOARD);

            buildInfoBundle.putString("build.version.brand", Build.BRAND);

            buildInfoBundle.putString("build.version.device", URLEncoder.encode(Build.DEVICE));
            buildInfoBundle.putString("build.version.display", URLEncoder.encode(Build.DISPLAY));

            if (sdk >= 8) {
                buildInfoBundle.putString("build.hard",
                        (String) readBuildField(Build.class, "HARDWARE", true));
            }
            buildInfoBundle.putString("build.man", Build.MANUFACTURER);
            buildInfoBundle.putString("build.version.id", Build.ID);

            buildInfoBundle.putString("build.version.model", Build.MODEL);
            buildInfoBundle.putString("build.version.product", Build.PRODUCT);

            if (sdk >= 8 && sdk < 14) {
                buildInfoBundle.putString("build.r",
                        (String) readBuildField(Build.class, "RADIO", true));
            }
            if (sdk >= 14) {
                buildInfoBundle.putString("build.r",
                        (String) readBuildField(Build.class, "getRadioVersion", false));
            }

            buildInfoBundle.putString("build.version.release", Build.VERSION.RELEASE);
            buildInfoBundle.putString("build.version.sdk", Build.VERSION.SDK);
            buildInfoBundle.putString("build.version.tags", Build.TAGS);
            buildInfoBundle.putString("build.version.type", Build.TYPE);
            buildInfoBundle.putString("bh", buildHash);

            scanPrefsBundle = new Bundle();
            scanPrefsBundle.putAll(buildInfoBundle);
            scanPrefsBundle.putString("prefs.scan_wifi",
                    "" +
                            getPrefs().getBoolean("allow_wifi_scan", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensiveAllowCollectWifi()));
            scanPrefsBundle.putString("prefs.scan_mobile",
                    "" +
                            getPrefs().getBoolean("allow_cell_scan", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensiveAllowCollectMobile()));
            scanPrefsBundle.putString("wifi_turnon_allowed",
                    "" +
                            getPrefs().getBoolean("wifi_turnon_allowed", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensiveAllowTurnOnWifi()));
            scanPrefsBundle.putString("prefs.keep_screen_on",
                    "" +
                            getPrefs().getBoolean("allow_keep_screen_on", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensiveAllowKeepScreenOn()));
            scanPrefsBundle.putString("prefs.screen_on",
                    "" +
                            getPrefs().getBoolean("allow_turn_screen_on", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensiveAllowTurnOnScreen()));
            scanPrefsBundle.putString("prefs.allowscans",
                    "" +
                            getPrefs().getBoolean("allow_scans", application
                                    .getConfigurationDefaults().confKeyCollectAnyAllowed()));
            scanPrefsBundle.putString("prefs.batt_md",
                    "" +
                            getPrefs().getInt(
                                    "max_drainage_passive",
                                    application.getConfigurationDefaults()
                                            .confKeyCollectPassiveMaxBatteryDrainage()));
            scanPrefsBundle.putString("prefs.batt_mb",
                    ""
                            +
                            getPrefs().getInt(
                                    "min_battery_level_for_scan_new",
                                    application.getConfigurationDefaults()
                                            .confKeyCollectAnyMinimumBatteryLevel()));
            scanPrefsBundle.putString("prefs.scan",
                    "" +
                            getPrefs().getBoolean("allow_auto_scan", application
                                    .getConfigurationDefaults()
                                    .confKeyCollectIntensivePassiveAllowed()));
            scanPrefsBundle.putString("papwp",
                    ""
                            +
                            getPrefs().getInt("auto_scan_period", application
                                    .getConfigurationDefaults().confKeyCollectAllWakePeriod()));

            scanPrefsBundle.putString("prefs.events",
                    "" +
                            getPrefs().getBoolean("events_collect", application
                                    .getConfigurationDefaults().confKeyCollectEventsAllowed()));
            scanPrefsBundle.putString("prefs.breport",
                    ""
                            +
                            getPrefs().getBoolean("allow_wake_for_send", application
                                    .getConfigurationDefaults().confKeySendAttemptOnWakes()));
            scanPrefsBundle.putString("prefs.flushmem",
                    ""
                            +
                            getPrefs().getBoolean("aggressive_mem_flush", application
                                    .getConfigurationDefaults()
                                    .confKeyAggressiveMemoryFlush()));
            scanPrefsBundle.putString("prefs.sco",
                    "" +
                            getPrefs().getBoolean("chargingonly", application
                                    .getConfigurationDefaults()
                                    .confKeySendFordbiddenOnBattery()));
            scanPrefsBundle.putString("prefs.swo",
                    "" +
                            getPrefs().getBoolean("wifionly", application
                                    .getConfigurationDefaults().confKeySendAllowOnlyOnWifi()));
            scanPrefsBundle.putBoolean("rlg", hasReadLogsPermission(application));

            dbHelper = new MessageDbHelper(this);


            if (!getPrefs().getBoolean("1.4.5_upgraded_counters", false)) {
                recountMessages();
                getPrefs().edit().putBoolean("1.4.5_upgraded_counters", true).commit();
            } else {
                long[] cache = loadCounters(application);
                if (cache != null) {
                    long msgCount = cache[0] + cache[1];
                    if (msgCount < 1000) {
                        recountMessages();
                    }
                }
            }
            initialized = true;
        }
    }

    private static Object readBuildField(Class<?> tClass, String name, boolean isField) {
        Object value = null;
        try {
            value = isField ? tClass.getDeclaredField(name).get(null) :
                    tClass.getDeclaredMethod(name).invoke(null);
        } catch (Exception e) {
        }
        return value;
    }

    private void recountMessages() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            refreshCounters(db);
        } catch (SQLiteException e) {
            AppLogger.getInstance().writeThrowable(this, e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    private void reserved() {
    }

    @Override
    protected boolean stopIfIdle(int startId) {
        boolean b = !application.isScanRunning()
                && !application.isSpeedRunning()
                && NetworkMessagingService.senderReady && super.stopIfIdle(startId);
        return b;
    }

    private boolean shouldSendNow(boolean checkBatchSize, boolean asap) {
        boolean sendNow = false;
        boolean wifi = false;
        if (connectivityManager != null) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        }
        boolean modificationRead = !application.isLockAvailable("Network Messaging main thread");
        boolean postCall =
                application.timeSincePhoneCallEnd() <= application
                        .getSharedPrefs().getLong("send_veto_ms", application.getConfigurationDefaults()
                                .confKeySendVetoAfterCallEndedMs());
        sendNow =
                (wifi || !(postCall || application.isPhoneCallInProgress())) && !modificationRead && !paused
                        && senderReady
                        &&
                        (!checkBatchSize
                                || BrilevexApplication.lastUpdateCheck >= application
                                .getSharedPrefs()
                                .getInt("send_batchsize", application.getConfigurationDefaults()
                                        .confKeySendBatchSize()))
                        &&
                        (
                                lastBatchOk ||
                                        (!lastBatchOk && System.currentTimeMillis() - lastSendTime >
                                                retryCount * 1000 * 10));
        if (sendNow) {
            sleepBeforeSend();
        }
        return sendNow;
    }

    private void storeMessage(String urlToQuery, int messageType) {
        if (application.getSharedPrefs().getBoolean("nms_store", true)) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            execSql(db, "INSERT INTO freeboxwificonnect_messages VALUES (null,?,0)", urlToQuery);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            applyCounterDelta(new int[]{1, 0});
            unsentStored++;
            storedCount++;
        }
    }


    private void wipeUpToId(long maxId) {
        try {
            SQLiteDatabase db = null;
            try {
                try {
                    db = dbHelper.getWritableDatabase();
                    Toast.makeText(this, "Wipe in progress, this might take some time", Toast.LENGTH_LONG)
                            .show();
                    db.beginTransaction();
                    execSql(db, "DELETE FROM freeboxwificonnect_messages WHERE id<=?", lastExtractId);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    Toast.makeText(this, "Wipe complete", Toast.LENGTH_SHORT).show();
                    lastExtractId = -1;
                    getPrefs().edit().remove("nms_max_id_last_extract").commit();
                } catch (Throwable e) {
                    try {
                        db.endTransaction();
                    } catch (Throwable e2) {
                    }
                    Toast.makeText(this, "FAILED to wipe : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().writeThrowable(this, e);
                }
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Creates an extract file on the SD card and opens a writer on it.
     */
    private PrintWriter createExtractFile() throws FileNotFoundException {
        File parent = Environment.getExternalStorageDirectory();
        File extractDirectory = new File(parent, "coverage");
        File extractFile = new File(extractDirectory, "extract_" + System.currentTimeMillis() +
                ".csv");
        extractDirectory.mkdirs();
        return new PrintWriter(new BufferedOutputStream(new FileOutputStream(extractFile)));
    }

    /**
     * Extract message queue to SD card
     */

    private void extractToSdCard() {
        Pattern signaturePattern = Pattern.compile("&sign?=[^&]*(&|$)");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PrintWriter out = null;
        try {
            out = createExtractFile();
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                long[] cache = loadCounters(application);
                Toast.makeText(this, "Extracting to SD card, this may take a while", Toast.LENGTH_SHORT)
                        .show();
                int row = 0;
                long maxId = -1;
                long minId = Long.MAX_VALUE;
                long time = System.currentTimeMillis();
                cursor =
                        db.rawQuery(
                                "SELECT id,url,count FROM freeboxwificonnect_messages WHERE id>" + lastExtractId,
                                null);
                int idColumn = cursor.getColumnIndex("id");
                int urlColumn = cursor.getColumnIndex("url");
                int countColumn = cursor.getColumnIndex("count");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        minId = Math.min(minId, cursor.getLong(idColumn));
                        maxId = Math.max(maxId, cursor.getLong(idColumn));
                        Matcher matcher = signaturePattern.matcher(cursor.getString(urlColumn));

                        out.println(new StringBuffer()
                                .append(cursor.getLong(idColumn))
                                .append(",")
                                .append(matcher.replaceAll("&"))
                                .append(",")
                                .append(cursor.getInt(countColumn)));
                        row++;
                        if (row % 1000 == 0) {
                            Toast.makeText(
                                    this,
                                    (cache[0]
                                            + cache[1] - row)
                                            + " points restent à extraire", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } while (cursor.moveToNext());
                }
                out.println("device_id = " + phoneId);
                out.println("Count = " + row);
                out.println("Time = " + (System.currentTimeMillis() - time) / 1000 + "s");
                out.println("minId = " + minId);
                out.println("maxId = " + maxId);
                lastExtractId = maxId;
                getPrefs().edit()
                        .putLong("nms_max_id_last_extract", lastExtractId).commit();
                Toast.makeText(this,
                        "Extracted " + row + " data points into directory 'coverage' on the SD card",
                        Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Updating counters, this may take some time", Toast.LENGTH_LONG)
                        .show();
                refreshCounters(db);
            }
        } catch (Throwable e) {
            Toast
                    .makeText(
                            this,
                            "FAILED to extract, is the SD mounted on a computer ? If not, look " +
                                    "at the error in the 'coverage' directory",
                            Toast.LENGTH_LONG).show();
            if (out != null) {
                try {
                    e.printStackTrace(out);
                } catch (Throwable e2) {
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Cancel previous extract.
     */
    private void cancelExtract() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                Toast
                        .makeText(
                                this,
                                "Annulation de l'extraction vers la carte SD, ceci peut prendre" +
                                        " du temps",
                                Toast.LENGTH_SHORT).show();
                lastExtractId = -1;
                getPrefs().edit().putLong("nms_max_id_last_extract", lastExtractId).commit();
                Toast
                        .makeText(
                                this,
                                "Mise à jour des compteurs, ceci peut prendre du temps",
                                Toast.LENGTH_LONG)
                        .show();
                refreshCounters(db);
            }
        } catch (Throwable e) {
            Toast
                    .makeText(
                            this,
                            "ECHEC DE L'ANNULATION à cause d'une erreur, la carte SD est-elle en lecture sur un ordinateur ? Si non, voir l'erreur dans le répertoire 'coverage'",
                            Toast.LENGTH_LONG).show();
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable e) {
                }
            }
        }
    }


    /**
     * Increment replay counts for some messages.
     *
     * @param toReplay messages to increment
     */
    private void incrementReplayCount(ArrayList<MessageParcelable> toReplay) {
        int len = toReplay.size();
        if (len == 0) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                StringBuilder inList = new StringBuilder(String.valueOf(toReplay.get(0).getId()));

                for (int i = 0; i < len; i++) {
                    MessageParcelable parcelable = toReplay.get(i);
                    if (i != 0) {
                        inList.append(",").append(parcelable.getId());
                    }
                    switch (parcelable.getReplayCount()) {
                        case 0:
                            onSendFailure();
                            break;
                    }
                }
                execSql(db, "UPDATE freeboxwificonnect_messages SET count=count+1 WHERE id IN (" + inList +
                        ")");
            }
        } catch (Throwable e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    private void execSql(SQLiteDatabase db, String sql, Object... values) {
        try {
            db.execSQL(sql, values);
        } catch (SQLiteDiskIOException e) {
            showDbError("Disk IO Error");
        } catch (SQLiteDatabaseCorruptException e) {
            showDbError("Corrupt");
        } catch (Throwable e) {
            showDbError(e.getMessage());
        }
    }

    private void showDbError(String message) {
        Toast.makeText(this,
                "Cannot write to database (" + message +
                        ").\n\nPlease delete the app and re-install it", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Delete sent messages
     *
     * @param sent sent messages
     */
    private void deleteSent(ArrayList<MessageParcelable> sent) {
        int len = sent.size();
        if (len == 0) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                int deletedNegative = 0;
                int deletedPositive = 0;
                StringBuilder inList = new StringBuilder(String.valueOf(sent.get(0).getId()));
                ListIterator<MessageParcelable> iterator = sent.listIterator();
                while (iterator.hasNext()) {
                    MessageParcelable parcelable = iterator.next();
                    if (iterator.previousIndex() != -1) {
                        inList.append(",").append(parcelable.getId());
                    }

                    if (parcelable.getReplayCount() == 0) {
                        deletedNegative++;
                    } else {
                        deletedPositive++;
                    }
                }
                execSql(db, "DELETE FROM freeboxwificonnect_messages WHERE id IN (" + inList + ")");
                applyCounterDelta(new int[]{-deletedNegative, -deletedPositive});
            }
        } catch (Throwable e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Queues a batch of stored messages for sending.
     *
     * @return
     */
    private int queueBatch() {
        int len = 0;
        if (dbHelper != null) {
            ArrayList<MessageParcelable> toSend = new ArrayList<MessageParcelable>();
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (!db.isOpen()) {
                    return len;
                }
                loadCounters(application);
                String limit = "";
                if (lastExtractId != -1) {
                    limit = " AND id>" + lastExtractId;
                }
                Cursor cursor =
                        db.rawQuery(
                                BrilevexApplication.lastUpdateCheck > 1000 ?
                                        "SELECT id,url,count FROM freeboxwificonnect_messages" +
                                                " WHERE count=0 " +
                                                limit +
                                                " LIMIT " +
                                                application.getSharedPrefs().getInt(
                                                        "send_batchsize",
                                                        application.getConfigurationDefaults()
                                                                .confKeySendBatchSize()) : BrilevexApplication.lastReportTime > 1000 ?
                                        "SELECT id,url,count FROM freeboxwificonnect_messages" +
                                                " WHERE count!=0 " +
                                                limit +
                                                " LIMIT " +
                                                application.getSharedPrefs().getInt(
                                                        "send_batchsize",
                                                        application.getConfigurationDefaults()
                                                                .confKeySendBatchSize()) : "SELECT id,url,count " +
                                        "FROM " +
                                        "freeboxwificonnect_messages" +
                                        " WHERE 1=1 " +
                                        limit +
                                        " ORDER BY count ASC, id DESC LIMIT " +
                                        application.getSharedPrefs().getInt("send_batchsize",
                                                application.getConfigurationDefaults()
                                                        .confKeySendBatchSize()),
                                null);
                try {
                    int idColumn = cursor.getColumnIndex("id");
                    int urlColumn = cursor.getColumnIndex("url");
                    int countColumn = cursor.getColumnIndex("count");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String query = cursor.getString(urlColumn);
                            // throws on a stored url without the "?a=0" marker
                            query.substring(0, query.indexOf("?a=0"));
                            MessageParcelable msg =
                                    new MessageParcelable(cursor.getLong(idColumn), query,
                                            cursor.getInt(countColumn), true);
                            toSend.add(msg);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                return len;
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable t) {
                    }
                }
            }
            if (toSend.size() > 0
                    && application.isLockAvailable("Network messaging sender thread")) {
                try {
                    senderReady = false;
                    senderExecutor.submit(new SenderRunnable(toSend));
                    unsentStored = 0;
                } catch (RejectedExecutionException e) {
                    return len;
                }
            }
            len = toSend.size();
        }
        return len;
    }

    /**
     * Signs a buffer using the configured key.
     *
     * @param buffer the message
     * @return the cryptographic signature
     */
    private String signBuffer(StringBuffer buffer) {
        String result;
        if (cipher == null) {
            result = null;
        } else {
            try {
                byte[] signature = new byte[cipher.getMacSize()];
                byte[] bytedBuffer = buffer.toString().getBytes();
                cipher.update(bytedBuffer, 0, bytedBuffer.length);
                cipher.doFinal(signature, 0);
                result = Joiner.toHex(signature);
            } catch (Exception e) {
                result = "E1 " + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Retrieve the message counts from the preferences cache.
     *
     * @param ctx Application context
     * @return { new, replayed } message counts
     */
    public static long[] loadCounters(BrilevexApplication ctx) {
        SharedPreferences prefs = ctx.getSharedPrefs();
        long unsent = prefs.getLong("nms_message_count_replays_exceluded", 0);
        long sent = prefs.getLong("nms_message_count", 0);
        long[] counts = new long[]{unsent, sent};
        BrilevexApplication.lastUpdateCheck = unsent;
        BrilevexApplication.lastReportTime = sent;
        return counts;
    }

    @Keep
    public static long getNumberOfPendingMessages(BrilevexApplication ctx) {
        long[] cache = loadCounters(ctx);
        return cache[0] + cache[1];
    }

    @Keep
    public static void forceSend(BrilevexApplication ctx) {
        ctx.startService(new Intent(ctx, NetworkMessagingService.class)
                .putExtra("&messageType=", -2)
                .putExtra("NMS.rw", false));
    }

    @Keep
    public static void attemptSend(BrilevexApplication ctx, boolean sendIntensiveData) {
        ctx.startService(new Intent(ctx, NetworkMessagingService.class)
                .putExtra("&messageType=", -1)
                .putExtra("NMS.rw", sendIntensiveData));
    }

    /**
     * You should call this method whenever you store or delete a message.
     * Note that we won't check for overflows reaching maxint for sqlite rows, that's ok.
     *
     * @param deltas [0] : New messages to add (or remove if negative) | [1] : Replayed messages to
     *               add (or remove if negative)
     */
    public void applyCounterDelta(int[] deltas) {
        SharedPreferences.Editor e = getPrefs().edit();
        long[] counts = loadCounters(application);
        if (deltas[0] != 0) {
            e.putLong("nms_message_count_replays_exceluded", counts[0] + deltas[0]);
        }
        if (deltas[1] != 0) {
            e.putLong("nms_message_count", counts[1] + deltas[1]);
        }
        BrilevexApplication.lastUpdateCheck = counts[0] + deltas[0];
        BrilevexApplication.lastReportTime = counts[1] + deltas[1];
        if (BrilevexApplication.lastUpdateCheck < 0) {
            BrilevexApplication.lastUpdateCheck = 0;
        }
        if (BrilevexApplication.lastReportTime < 0) {
            BrilevexApplication.lastReportTime = 0;
        }
        if (BrilevexApplication.lastUpdateCheck + BrilevexApplication.lastReportTime == 0) {
            e.putLong("nms_last_all_sent", System.currentTimeMillis());
        }
        e.commit();
    }

    /**
     * Save counts in cache.
     *
     * @param unsent number of new messages
     * @param sent   number of replayed messages
     */
    public void saveCounters(long unsent, long sent) {
        getPrefs().edit().putLong("nms_message_count_replays_exceluded", unsent).commit();
        getPrefs().edit().putLong("nms_message_count", sent).commit();
    }

    public void onSendFailure() {
        applyCounterDelta(new int[]{-1, 1});
    }

    /**
     * Sends one stored message to the API.
     *
     * @param msg
     * @param timesToRetry attempt at which a failing request gives up
     * @return the outcome of the attempt
     */
    private SendResult postMessage(MessageParcelable msg, int timesToRetry) {
        SendResult result = SendResult.PLAY_LATER;
        AppLogger l = AppLogger.getInstance();
        synchronized (httpClient) {
            String url = null;
            String body = null;
            HttpGet httpGet = null;
            HttpPost httpPost = null;
            try {
                if (!msg.isPost()) {
                    url = getApiUrl() + msg.getUrl();
                    if (application.isFieldSent("replayCount")) {
                        url += "&replayCount=" + msg.getReplayCount();
                    }
                    url += "&dbId=" + msg.getId();
                    httpGet = new HttpGet(url);
                } else {
                    String postContent;
                    postContent = msg.getUrl();
                    if (application.isFieldSent("replayCount")) {
                        postContent += "&replayCount=" + msg.getReplayCount();
                    }
                    postContent += "&dbId=" + msg.getId();
                    String unversionedUrl =
                            msg.getUrl()
                                    .substring(0,
                                            msg.getUrl().indexOf("?a=0"));
                    url = getApiUrl() + unversionedUrl;
                    body = postContent.substring(unversionedUrl.length() + 1);
                    httpPost = new HttpPost(url);
                    httpPost.setEntity(new StringEntity(body));
                }
                if (!application.isLockAvailable("Network messaging sender thread")) {
                    result = SendResult.NETWORK_SEMAPHORE_UNAVAILABLE;
                } else {
                    HttpResponse response = null;
                    int tries = 0;
                    int maxTries = 10;
                    while (response == null && tries < maxTries) {
                        tries++;
                        try {
                            response = httpClient.execute((httpGet != null ? httpGet : httpPost));
                        } catch (Exception e) {
                            if (tries == timesToRetry) {
                                throw e;
                            }
                        }
                    }
                    if (response == null) {
                        result = SendResult.ERROR;
                    } else if (response.getStatusLine().getStatusCode() == 413) {
                        result = SendResult.ERROR;
                    } else if (response.getStatusLine().getStatusCode() != 200) {
                        result = SendResult.ERROR;
                    } else {
                        HttpEntity entity = response.getEntity();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        entity.writeTo(stream);
                        result =
                                stream.toString("UTF-8").contains("\"OK\"") ? SendResult.OK :
                                        SendResult.ERROR;
                    }
                }
            } catch (IllegalArgumentException e) {
                // a message rejected as malformed is dropped as if it had been sent
                result = SendResult.OK;
            } catch (IllegalStateException e) {
                result = SendResult.NO_CONNECTION;
            } catch (ClientProtocolException e) {
                result = SendResult.ERROR;
            } catch (Throwable e) {
                result = SendResult.NO_CONNECTION;
                l.writeThrowable(this, e);
            } finally {
                if (httpGet != null) {
                    httpGet.abort();
                }
                if (httpPost != null) {
                    httpPost.abort();
                }
            }
            if (msg.isPost()) {
                l.writeAppLog("APP_LOG_DISABLED", result, url, body);
            } else {
                l.writeAppLog("APP_LOG_DISABLED", result, url);
            }
            return result;
        }
    }

    private static enum SendResult {
        OK,
        PLAY_LATER,
        ERROR,
        NO_CONNECTION,
        NETWORK_SEMAPHORE_UNAVAILABLE
    }

    public static void putOptionalExtra(BrilevexApplication instance, Intent intent, String key,
                                        Integer value) {
        if (value != null && !"null".equals(value) && instance.isFieldSent(key)) {
            intent.putExtra(key, value);
        }
    }

    public static void putOptionalExtra(BrilevexApplication instance, Intent intent, String key,
                                        Long value) {
        if (value != null && !"null".equals(value) && instance.isFieldSent(key)) {
            intent.putExtra(key, value);
        }
    }

    public static void putOptionalExtra(BrilevexApplication instance, Intent intent, String key,
                                        String value) {
        if (value != null && !"null".equals(value) && instance.isFieldSent(key)) {
            intent.putExtra(key, value);
        }
    }

    public static void putOptionalExtra(BrilevexApplication instance, Intent intent, String key,
                                        Double value) {
        if (value != null && !"null".equals(value) && instance.isFieldSent(key)) {
            intent.putExtra(key, value);
        }
    }

    public static void putOptionalExtra(BrilevexApplication instance, Intent intent, String key,
                                        Boolean value) {
        if (value != null && !"null".equals(value) && instance.isFieldSent(key)) {
            intent.putExtra(key, value);
        }
    }

    /**
     * This class connects to the backend and actually sends data.
     */
    private class SenderRunnable implements Runnable {
        private ArrayList<MessageParcelable> batch;

        public SenderRunnable(ArrayList<MessageParcelable> batch) {
            this.batch = batch;
        }

        @Override
        public void run() {
            retryCount = 0;
            Thread.currentThread().setName("NetworkMessagingService.SenderRunnable");
            ArrayList<MessageParcelable> toDelete =
                    new ArrayList<MessageParcelable>(application.getSharedPrefs().getInt(
                            "send_batchsize", application.getConfigurationDefaults()
                                    .confKeySendBatchSize()));
            ArrayList<MessageParcelable> toReplay =
                    new ArrayList<MessageParcelable>(application.getSharedPrefs().getInt(
                            "send_batchsize", application.getConfigurationDefaults()
                                    .confKeySendBatchSize()));
            lastBatchOk = false;
            application.beginUse(this);
            try {
                int tries = 0;
                int sent = 0;
                ListIterator<MessageParcelable> i = batch.listIterator();

                while (i.hasNext() && retryCount < 3) {
                    MessageParcelable msg = i.next();
                    tries++;
                    sent++;
                    int tryThreshold = 1;
                    // only the first message of the batch gets a second attempt
                    if (tries == 1) {
                        tryThreshold = 2;
                    }

                    SendResult result = postMessage(msg, tryThreshold);

                    if (result == SendResult.OK) {
                        msg.markSent();
                        toDelete.add(msg);
                        retryCount = 0;

                        lastBatchOk = true;
                    } else if (result == SendResult.ERROR) {
                        toReplay.add(msg);
                    } else if (result == SendResult.PLAY_LATER) {
                        toReplay.add(msg);
                        retryCount++;
                    } else if (result == SendResult.NETWORK_SEMAPHORE_UNAVAILABLE) {
                    } else if (result == SendResult.NO_CONNECTION) {
                        toReplay.add(msg);
                        retryCount++;
                    }

                }

            } catch (Throwable e) {
                Thread.getDefaultUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), e);
            } finally {
                lastSendTime = System.currentTimeMillis();
                startService(new Intent(NetworkMessagingService.this, NetworkMessagingService.class)
                        .putExtra("&messageType=", -7)
                        .putExtra("deletes", toDelete)
                        .putExtra("toreplay", toReplay));
                application.endUse(this);
            }
        }
    }

    public class MessageDbHelper extends SQLiteOpenHelper {

        /**
         * All we need to do is to tell the helper our name and its version.
         *
         * @param context the application context
         */
        public MessageDbHelper(Context context) {
            super(context, "freeboxwificonnect", null, 2);
        }

        /**
         * Count unsent or sent messages
         *
         * @param db         the database
         * @param todoAction true if to send, false if replays
         * @return
         */
        public long countMessages(SQLiteDatabase db, boolean todoAction) {
            long count = -1;
            Cursor cursor = null;
            try {
                cursor =
                        db.rawQuery("SELECT COUNT(*) as total FROM freeboxwificonnect_messages WHERE id>" +
                                        lastExtractId +
                                        (todoAction ? " AND count=0" : " AND count!=0"),
                                new String[]{});
                cursor.moveToFirst();
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable e2) {
                    }
                }
                return count;
            }
            count = cursor.getLong(cursor.getColumnIndex("total"));
            try {
                cursor.close();
            } catch (Throwable e) {
            }
            return count;
        }

        /**
         * Create the messages table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_TABLE =
                    "CREATE TABLE freeboxwificonnect_messages (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "url TEXT,count INTEGER);";
            db.execSQL(CREATE_TABLE);

        }

        /**
         * Destroy the table, called when upgrading.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS freeboxwificonnect_messages");
            onCreate(db);
        }
    }
}
