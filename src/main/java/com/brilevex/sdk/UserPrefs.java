package com.brilevex.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * Keeps user settings in memory and persists them to the preference store. Setters change only the
 * fields; nothing is written until save() runs. Renaming a key string orphans any value already
 * stored under the old one.
 */
class UserPrefs extends PrefsStore {

    /**
     * Utils.handleUncaughtException reads this key by its literal value, so a rename has to change
     * both places.
     */
    final public static String KEY_UNIQUE_DEVICE_ID = "uniqueDeviceId";
    final private static String KEY_CLIENT_KEY = "clientKey";
    final private static String KEY_FG_SERVICE_ICON = "fgServiceIcon";
    final private static String KEY_FG_SERVICE_MESSAGE = "fgServiceMessage";
    final private static String KEY_FG_SERVICE_NOTIFY_CLASSNAME = "fgServiceNotifyClassname";
    final private static String KEY_FG_MANUAL_START = "fgServiceManualStart";
    final private static String KEY_NOTIFY_ON_CALL = "notifyOnCall";
    final private static String KEY_UPLOAD_BATCH_SCALE = "uploadBatchScale";
    private static final String KEY_PERF_TESTS_RUN = "perfTestsRun";
    private static final String KEY_RETRIEVED_CONFIG = "retrievedConfig";
    private static final String KEY_SDK_ENABLED = "sdkEnabled";
    private static final String KEY_DISABLED_FIX = "sdkDisabledFix";
    private static final String KEY_BG_SCANNING_ENABLED = "bgScanningEnabled";

    private String uniqueDeviceId;
    private String clientKey;
    private String fgServiceMessage;
    private String fgServiceNotifyClassname;
    private Integer fgServiceIcon;
    private boolean fgServiceManualStart;
    private boolean notifyOnCall;
    private int uploadBatchScale;
    private boolean perfTestsRun;
    private boolean retrievedInitialConfig;
    private boolean sdkEnabled;
    private boolean sdkDisabledFix;
    private boolean bgScanningEnabled;

    String getClientKey() {
        return clientKey;
    }

    void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    String getUniqueDeviceId() {
        return uniqueDeviceId;
    }

    Integer getFgServiceIcon() {
        return fgServiceIcon;
    }

    void setFgServiceIcon(Integer fgServiceIcon) {
        this.fgServiceIcon = fgServiceIcon;
    }

    String getFgServiceMessage() {
        return fgServiceMessage;
    }

    void setFgServiceMessage(String fgServiceMessage) {
        this.fgServiceMessage = fgServiceMessage;
    }

    String getFgServiceNotifyClassname() {
        return fgServiceNotifyClassname;
    }

    void setFgServiceNotifyClassname(String fgServiceNotifyClassname) {
        this.fgServiceNotifyClassname = fgServiceNotifyClassname;
    }

    boolean getFgServiceManualStart() {
        return fgServiceManualStart;
    }

    void setFgServiceManualStart(boolean fgServiceManualStart) {
        this.fgServiceManualStart = fgServiceManualStart;
    }

    boolean getNotifyOnCall() {
        return notifyOnCall;
    }

    void setNotifyOnCall(boolean notifyOnCall) {
        this.notifyOnCall = notifyOnCall;
    }

    int getUploadBatchScale() {
        return uploadBatchScale;
    }

    /**
     * This lasts only in memory: save() always writes 1, so after the next load() this reads 1
     * again.
     */
    void setUploadBatchScale(int uploadBatchScale) {
        this.uploadBatchScale = uploadBatchScale;
    }

    boolean hasRunPerfTests() {
        return perfTestsRun;
    }

    void setPerfTestsRun(boolean perfTestsRun) {
        this.perfTestsRun = perfTestsRun;
    }

    boolean hasRetrievedInitialConfig() {
        return retrievedInitialConfig;
    }

    /**
     * This is one-way: nothing in this class clears it once set, and save() persists it.
     */
    void setRetrievedInitialConfig() {
        retrievedInitialConfig = true;
    }

    boolean getSDKEnabled() {
        return sdkEnabled;
    }

    void setSdkEnabled(boolean enabled) { sdkEnabled = enabled; }

    boolean getSDKDisabledFix() {
        return sdkDisabledFix;
    }

    void setSdkDisabledFix(boolean enabled) { sdkDisabledFix = enabled; }

    boolean isBackgroundScanningEnabled() {
        return bgScanningEnabled;
    }

    void setBackgroundScanningEnabled(boolean enabled) { bgScanningEnabled = enabled; }

    /**
     * A stored id always wins over the passed one. The passed id is used only when none is stored,
     * and a random UUID only when the passed id is also null or empty. save() then keeps the id
     * stable for later instances.
     */
    UserPrefs(Context context, String name, String uniqueDeviceId) {
        super(context, name);
        // This must run first so the check below sees the persisted id. load() yields "" when no
        // id is stored, which the isEmpty test catches.
        load();
        if (this.uniqueDeviceId == null || this.uniqueDeviceId.isEmpty()) {
            if (uniqueDeviceId == null || uniqueDeviceId.isEmpty()) {
                uniqueDeviceId = UUID.randomUUID().toString();
            }
            this.uniqueDeviceId = uniqueDeviceId;
        }
        save();
    }

    @Override
    void load() {
        uniqueDeviceId = prefs.getString(KEY_UNIQUE_DEVICE_ID, "");
        clientKey = prefs.getString(KEY_CLIENT_KEY, "");
        fgServiceIcon = prefs.getInt(KEY_FG_SERVICE_ICON, R.drawable.common_google_signin_btn_icon_light);
        fgServiceMessage = prefs.getString(KEY_FG_SERVICE_MESSAGE, "Brilevex RAN Change Listener");
        fgServiceNotifyClassname = prefs.getString(KEY_FG_SERVICE_NOTIFY_CLASSNAME,
                "com.brilevex.sdk.ForegroundService");
        fgServiceManualStart = prefs.getBoolean(KEY_FG_MANUAL_START, false);
        notifyOnCall = prefs.getBoolean(KEY_NOTIFY_ON_CALL, false);
        uploadBatchScale = prefs.getInt(KEY_UPLOAD_BATCH_SCALE, 1);
        perfTestsRun = prefs.getBoolean(KEY_PERF_TESTS_RUN, false);
        retrievedInitialConfig = prefs.getBoolean(KEY_RETRIEVED_CONFIG, false);
        sdkEnabled = prefs.getBoolean(KEY_SDK_ENABLED, false);
        sdkDisabledFix = prefs.getBoolean(KEY_DISABLED_FIX, false);
        // Unlike the other flags, background scanning defaults to enabled.
        bgScanningEnabled = prefs.getBoolean(KEY_BG_SCANNING_ENABLED, true);
    }

    /**
     * fgServiceIcon must be non-null here, since putInt unboxes it. apply() updates the in-memory
     * store at once and writes to disk in the background.
     */
    @Override
    void save() {
        // The upload batch scale is always stored as 1
        prefs.edit()
                .putString(KEY_UNIQUE_DEVICE_ID, uniqueDeviceId)
                .putString(KEY_CLIENT_KEY, clientKey)
                .putInt(KEY_FG_SERVICE_ICON, fgServiceIcon)
                .putString(KEY_FG_SERVICE_MESSAGE, fgServiceMessage)
                .putString(KEY_FG_SERVICE_NOTIFY_CLASSNAME, fgServiceNotifyClassname)
                .putBoolean(KEY_FG_MANUAL_START, fgServiceManualStart)
                .putBoolean(KEY_NOTIFY_ON_CALL, notifyOnCall)
                .putInt(KEY_UPLOAD_BATCH_SCALE, 1)
                .putBoolean(KEY_PERF_TESTS_RUN, perfTestsRun)
                .putBoolean(KEY_RETRIEVED_CONFIG, retrievedInitialConfig)
                .putBoolean(KEY_SDK_ENABLED, sdkEnabled)
                .putBoolean(KEY_DISABLED_FIX, sdkDisabledFix)
                .putBoolean(KEY_BG_SCANNING_ENABLED, bgScanningEnabled)
                .apply();
    }
}
