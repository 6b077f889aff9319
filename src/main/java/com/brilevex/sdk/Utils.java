package com.brilevex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import logging.log.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static helpers for crash reports and uploads. Instances hold one CDMA cell's identity and signal
 * values for Gson serialization, with unavailable values stored as null.
 */
class Utils {

    /**
     * Reports crashes originating in the SDK to the configured error upload URL,
     * then passes the exception on to the given handler
     */
    static void handleUncaughtException(Context context, Thread.UncaughtExceptionHandler handler, Thread thread,
                                        Throwable e) {
        StackTraceElement[] stackTrace = getRootCause(e).getStackTrace();
        // Only crashes whose root cause has its top frame in an SDK class are reported, and an
        // empty stack trace sends nothing. Either way the handler below still runs.
        if (stackTrace.length > 0 && stackTrace[0].getClassName().startsWith("com.brilevex.sdk")) {
            String packageName = context.getPackageName();
            SharedPreferences remotePrefs = context.getSharedPreferences("com.brilevex.sdk.brilevexRemote", 0);
            // These stores are read directly by file name in private mode (0), not through
            // UserPrefs, so the names and keys must match how those stores are written.
            SharedPreferences userPrefs = context.getSharedPreferences(packageName + ".brilevexUser", 0);
            String errorUploadUrl = remotePrefs.getString("errorUploadUrl", null);
            if (errorUploadUrl != null && !errorUploadUrl.isEmpty()) {
                String deviceId = userPrefs.getString("uniqueDeviceId", "UNKNOWN DEVICE ID");
                String configId = remotePrefs.getString("configID", "UNKNOWN CONFIG ID");
                Throwable rootCause = getRootCause(e);

                JsonObject error_object = new JsonObject();
                error_object.addProperty("deviceId", deviceId);
                error_object.addProperty("configId", configId);
                error_object.addProperty("rootCause", rootCause.getMessage());
                error_object.addProperty("stackTrace", Log.getStackTraceString(e));

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        (new Gson()).toJson(error_object));
                Request request = (new Request.Builder()).url(errorUploadUrl).post(body).build();
                // The request is queued asynchronously, so the handler below runs without waiting
                // for the report to go out.
                new OkHttpClient().newCall(request).enqueue(new Utils$1());
            }
        }
        handler.uncaughtException(thread, e);
    }

    /**
     * Returns the very root cause of a Throwable
     */
    private static Throwable getRootCause(Throwable t) {
        Throwable cause = t;
        // This follows getCause() to the end, and a throwable that is its own cause stops the
        // loop. E.g. A caused by B caused by C returns C, and a throwable with no cause returns
        // itself.
        while ((cause = cause.getCause()) != null && t != cause)
            t = cause;
        return t;
    }

    /**
     * Reads an int field
     *
     * @param fieldName the field name
     * @param target    the target object
     * @return The value or null if it doesn't exist
     */
    static Integer readIntField(String fieldName, Object target) {
        Integer val = null;

        try {
            // getDeclaredField sees only fields declared on the runtime class, not inherited ones,
            // and setAccessible opens private fields. Unlike readIntMethod, sentinels are not
            // filtered here.
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            val = f.getInt(target);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Only these two failures are caught and yield null. An IllegalArgumentException from
            // a non-int field reaches the caller.
            Logger.error(e.getMessage(), e);
        }

        return val;
    }

    static Integer readIntMethod(Object target, String methodName) {
        Integer val = null;

        try {
            // getMethod finds only public methods, inherited ones included. A missing or throwing
            // method yields null, but a result that is not an Integer throws ClassCastException to
            // the caller.
            Method f = target.getClass().getMethod(methodName);
            val = (Integer)f.invoke(target);
            val = Utils.filterSentinel(val);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Object[] format_args = {methodName, target.getClass().getCanonicalName()};
        }

        return val;
    }

    /**
     * Filters an android sentinel value as null
     *
     * @param value The integer to filter
     * @return Null if the integer is null or an android sentinel (Integer max, min or min + 1)
     * or the original value itself otherwise
     */
    static Integer filterSentinel(Integer value) {
        // The null test must come first, because the comparisons unbox value and would throw on
        // null. E.g. 2147483647, -2147483648 and -2147483647 map to null, while -95 is kept.
        return value == null ||
                value == Integer.MAX_VALUE ||
                value == Integer.MIN_VALUE ||
                value == -2147483647
                ? null : value;
    }

    /**
     * Returns null if the string is empty or null, the string itself otherwise
     */
    static String nonEmptyOrNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public enum NetworkType {
        WIFI, _4G, _3G, _2G, OTHER
    }

    static void uploadScans(SdkConfig sls, JsonArray scans) throws IOException {
        uploadScans(HttpClientProvider.getInstance(), sls, scans);
    }

    /**
     * Hashes the scan count, the device id and the scan time of the first scan with SHA-256.
     * Falls back to the device id if SHA-256 is unavailable.
     */
    private static String computeScanHash(JsonArray scans){
        try {
            final int firstScan = 0;
            JsonObject scan = scans.get(firstScan).getAsJsonObject();

            JsonObject phoneState = scan.get("phoneState").getAsJsonObject();
            String deviceId = phoneState.get("deviceId").getAsString();
            String scanTime = scan.get("scanTime").getAsString();

            try {
                // E.g. a batch of 3 scans joins "3", the device id and the scan time with a fixed
                // separator. Identical batches hash the same, and getBytes uses the platform
                // default charset.
                String hashBase = scans.size() + "\u0B06" + deviceId + "\u0B06" + scanTime;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(hashBase.getBytes());
                byte[] array = digest.digest();
                StringBuilder buffer = new StringBuilder();
                for (byte b : array) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps two with a
                    // leading zero: byte 0x0a gives "10a", then "0a". The result is 64 hex
                    // characters.
                    buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                }
                return buffer.toString();
            } catch (NoSuchAlgorithmException ignored) {
            }
            return deviceId;
        } catch (Exception ex) {
            // An empty array, a missing phoneState, deviceId or scanTime, or a non-object entry
            // all end up here.
            return "MalformedScan";
        }
    }


    private static void uploadScans(HttpClientProvider httpClient, SdkConfig sls,
                                    JsonArray scans) throws IOException {

        String url = sls.getServerSettings().getScanUploadUrl();
        // With no configured URL the upload is skipped silently instead of failing.
        if(TextUtils.isEmpty(url)){
            return;
        }

        if (scans.size() != 0) {
            new StringBuilder("Attempting to upload ").append(scans.size()).append(" scans...");

            JsonObject scan_object = new JsonObject();
            scan_object.add("scans", scans);
            scan_object.addProperty("uploadConfigId", sls.getServerSettings().getUploadConfigId());

            // The value comes from the batch content, so a retried batch carries the same value.
            String brilevexTxnHeader = computeScanHash(scans);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    (new Gson()).toJson(scan_object));

            Request request = (new Request.Builder()).url(url)
                    .addHeader("X-Brilevex-Txn", brilevexTxnHeader)
                    .post(body).build();
            try {
                // execute() is synchronous and blocks the calling thread until the response
                // arrives.
                Response response = httpClient.getClient(true).newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read to completion and discarded.
                    response.body().string();
                } else {
                    Logger.error("Status code other than 2xx");
                    String message = "Upload couldn't be completed successfully, status code: " +
                            response.code();
                    Logger.error(response.body().string());
                    Logger.error(response.message());
                    // A non-2xx response reaches the caller as an IOException carrying the status
                    // code, after the body and message are logged.
                    throw new IOException(message);
                }
            } catch (IOException e) {
                e.getMessage();
                throw e;
            }
        }
    }

    static void uploadReports(SdkConfig sls, JsonArray reports) throws IOException {
        uploadReports(HttpClientProvider.getInstance(), sls, reports);
    }

    /**
     * Same flow as uploadScans, but the body holds only "reports" without uploadConfigId, and the
     * report API key is sent instead of a scan hash.
     */
    private static void uploadReports(HttpClientProvider httpClient, SdkConfig sls,
                                      JsonArray reports) throws IOException {

        String url = sls.getServerSettings().getReportUploadUrl();
        if(TextUtils.isEmpty(url)){
            return;
        }

        if (reports.size() != 0) {
            new StringBuilder("Attempting to upload ").append(reports.size()).append(" reports...");

            JsonObject scan_object = new JsonObject();
            scan_object.add("reports", reports);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    (new Gson()).toJson(scan_object));

            Request request = (new Request.Builder()).url(url)
                    .addHeader("x-api-key", sls.getServerSettings().getReportApiKey())
                    .post(body).build();
            try {
                Response response = httpClient.getClient(true).newCall(request).execute();
                if (response.isSuccessful()) {
                    response.body().string();
                } else {
                    Logger.error("Status code other than 2xx");
                    String message = "Upload couldn't be completed successfully, status code: " +
                            response.code();
                    Logger.error(response.body().string());
                    Logger.error(response.message());
                    throw new IOException(message);
                }
            } catch (IOException e) {
                e.getMessage();
                throw e;
            }
        }
    }

    @SerializedName("bid")
    private Integer baseStationId;

    @SerializedName("registered")
    private Boolean registered;

    @SerializedName("nid")
    private Integer networkId;

    @SerializedName("sid")
    private Integer systemId;

    @SerializedName("latitude")
    private Integer latitude;

    @SerializedName("longitude")
    private Integer longitude;

    // CdmaCellSignalStrength
    @SerializedName("dbm")
    public final Integer dbm;

    @SerializedName("level")
    private Integer level;

    @SerializedName("asuLevel")
    private Integer asuLevel;

    @SerializedName("cdmaDbm")
    public final Integer cdmaDbm;

    @SerializedName("cdmaEcio")
    public final Integer cdmaEcio;

    @SerializedName("cdmaLevel")
    private Integer cdmaLevel;

    @SerializedName("evdoDbm")
    public final Integer evdoDbm;

    @SerializedName("evdoEcio")
    public final Integer evdoEcio;

    @SerializedName("evdoLevel")
    private Integer evdoLevel;

    @SerializedName("evdoSnr")
    public final Integer evdoSnr;

    @SerializedName("connectedStatus")
    private Integer connectedStatus;

    @SerializedName("cellInfoIndex")
    private Integer cellInfoIndex;

    /**
     * Every reading passes through filterSentinel, so values Android reports as unavailable become
     * null, which Gson leaves out by default.
     */
    Utils(CellInfoCdma cellInfo, int index, int status){
        cellInfoIndex = index;
        connectedStatus = -1;
        registered = cellInfo.isRegistered();

        CellIdentityCdma identityCdma = cellInfo.getCellIdentity();
        baseStationId = filterSentinel(identityCdma.getBasestationId());
        networkId = filterSentinel(identityCdma.getNetworkId());
        systemId = filterSentinel(identityCdma.getSystemId());
        latitude = filterSentinel(identityCdma.getLatitude());
        longitude = filterSentinel(identityCdma.getLongitude());

        CellSignalStrengthCdma signal = cellInfo.getCellSignalStrength();
        dbm = filterSentinel(signal.getDbm());
        level = filterSentinel(signal.getLevel());
        asuLevel = filterSentinel(signal.getAsuLevel());
        cdmaDbm = filterSentinel(signal.getCdmaDbm());
        cdmaEcio = filterSentinel(signal.getCdmaEcio());
        cdmaLevel = filterSentinel(signal.getCdmaLevel());
        evdoDbm = filterSentinel(signal.getEvdoDbm());
        evdoEcio = filterSentinel(signal.getEvdoEcio());
        evdoLevel = filterSentinel(signal.getEvdoLevel());
        evdoSnr = filterSentinel(signal.getEvdoSnr());
    }

    /**
     * The legacy cell location has no list position and no signal data, so the index is -1 and
     * registered and all strength fields stay null.
     */
    Utils(CdmaCellLocation cellLocation){
        cellInfoIndex = -1;
        connectedStatus = -1;
        baseStationId = filterSentinel(cellLocation.getBaseStationId());
        networkId = filterSentinel(cellLocation.getNetworkId());
        systemId = filterSentinel(cellLocation.getSystemId());
        latitude = filterSentinel(cellLocation.getBaseStationLatitude());
        longitude = filterSentinel(cellLocation.getBaseStationLongitude());
        dbm=null; registered=null; level=null; asuLevel=null; cdmaDbm=null; cdmaEcio=null;
        cdmaLevel=null; evdoDbm=null; evdoEcio=null; evdoLevel=null; evdoSnr=null;
    }
}
