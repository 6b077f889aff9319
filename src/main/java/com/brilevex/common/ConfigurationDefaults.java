/*
 * Supplies the default value of each application setting through overridable getters, and on
 * construction moves those defaults into shared preferences in two one-time passes. The first
 * pass, guarded by the "cd_a8" marker, compares each stored value with its default and records a
 * "_USER_OVERRIDE2" flag for each value that differs. The second pass, guarded by "cd_b8", writes
 * the default into every listed key whose flag is not set, so differing values survive. After that
 * pass the stored combined battery-drainage cap is handed to BatteryPolicy. The remaining getters
 * return constants or delegate to one another, so overriding one getter also changes every alias
 * built on it.
 */
package com.brilevex.common;

import android.content.SharedPreferences;

import com.brilevex.NetworkType;
import proguard.annotation.Keep;
import telsavan.battery.BatteryPolicy;

/**
 * Getters are public and non-final, so a subclass can replace any default. The constructor calls
 * them, so a subclass override runs before that subclass's own field initializers and sees its
 * fields still at zero or null.
 */
@Keep
public class ConfigurationDefaults {

    /**
     * Each default goes into ed only when the key's "_USER_OVERRIDE2" flag is false in settings.
     * Flags are read from settings rather than from ed, so they must already be committed; the
     * constructor commits the first pass before calling this. Keys listed here but not in
     * applyDefaults ("allow_allcalls", "max_drainage_events", "max_drainage_combined",
     * "allow_keep_screen_on") get no flag from the first pass, so their defaults replace the
     * stored values unless a flag is already stored.
     */
    protected void applyOverridableDefaults(SharedPreferences settings, SharedPreferences.Editor ed) {
        putBooleanIfNotOverridden(settings, ed, "aggressive_mem_flush", confKeyAggressiveMemoryFlush());
        // Deprecated getters are still written to stored settings here, so changing their return
        // values still changes what gets stored.
        putBooleanIfNotOverridden(settings, ed, "allow_drops", allowDrops());
        putBooleanIfNotOverridden(settings, ed, "allow_allcalls", allowAllCalls());
        putBooleanIfNotOverridden(settings, ed, "allow_cell_scan", confKeyCollectIntensiveAllowCollectMobile());
        putBooleanIfNotOverridden(settings, ed, "events_collect", confKeyCollectEventsAllowed());
        putBooleanIfNotOverridden(settings, ed, "allow_wifi_scan", confKeyCollectIntensiveAllowCollectWifi());
        putBooleanIfNotOverridden(settings, ed, "allow_scans", confKeyCollectAnyAllowed());
        putIntIfNotOverridden(settings, ed, "min_battery_level_for_scan_new", confKeyCollectAnyMinimumBatteryLevel());
        putBooleanIfNotOverridden(settings, ed, "allow_auto_scan", confKeyCollectIntensivePassiveAllowed());
        putBooleanIfNotOverridden(settings, ed, "allow_auto_scan_on_car_dock", confKeyCollectIntensivePassiveAllowOnDocking());
        putBooleanIfNotOverridden(settings, ed, "allow_auto_scan_on_gps_fix", confKeyCollectIntensivePassiveAllowOnGpsFix());
        putIntIfNotOverridden(settings, ed, "max_drainage_passive", confKeyCollectPassiveMaxBatteryDrainage());
        putIntIfNotOverridden(settings, ed, "max_drainage_events", confKeyCollectEventsMaxBatteryDrainage());
        putIntIfNotOverridden(settings, ed, "max_drainage_combined", confKeyCollectAllMaxBackgroundBatteryDrainage());
        putIntIfNotOverridden(settings, ed, "max_passive_handles_per_day", getMaxPassiveHandlesPerDay());
        putIntIfNotOverridden(settings, ed, "min_move_during_int", getMinMoveDuringIntervalMeters());
        // "min_move_2start" is the only key stored as a float; a reader must use getFloat, or
        // SharedPreferences throws ClassCastException.
        putFloatIfNotOverridden(settings, ed, "min_move_2start", getMinMoveToStartMeters());
        putIntIfNotOverridden(settings, ed, "ms_2stop_no_pos_int", getMsToStopWithoutPosition());
        putIntIfNotOverridden(settings, ed, "ms_2_move_1_int", getMsMoveOneInterval());
        putIntIfNotOverridden(settings, ed, "ms_2_move_2_int", getMsMoveTwoInterval());
        putBooleanIfNotOverridden(settings, ed, "allow_auto_scan_on_plugged_in", confKeyCollectIntensivePassiveAllowOnPowerConnected());
        putBooleanIfNotOverridden(settings, ed, "allow_auto_scan_on_wake", confKeyCollectIntensivePassiveAllowOnWake());
        putIntIfNotOverridden(settings, ed, "auto_scan_period", confKeyCollectAllWakePeriod());
        putBooleanIfNotOverridden(settings, ed, "allow_turn_screen_on", confKeyCollectIntensiveAllowTurnOnScreen());
        putBooleanIfNotOverridden(settings, ed, "allow_keep_screen_on", confKeyCollectIntensiveAllowKeepScreenOn());
        putBooleanIfNotOverridden(settings, ed, "wifi_turnon_allowed", confKeyCollectIntensiveAllowTurnOnWifi());
        putBooleanIfNotOverridden(settings, ed, "allow_wake_for_send", confKeySendAttemptOnWakes());
        putBooleanIfNotOverridden(settings, ed, "chargingonly", confKeySendFordbiddenOnBattery());
        // Integer.MAX_VALUE is stored as an int, so no count held in an int can exceed it.
        putIntIfNotOverridden(settings, ed, "send_maxpending", confKeyCollectAllMaxPendingMessages());
        putBooleanIfNotOverridden(settings, ed, "sendwhileroaming", confKeySendAllowOnRoaming());
        putBooleanIfNotOverridden(settings, ed, "wifionly", confKeySendAllowOnlyOnWifi());
        putStringIfNotOverridden(settings, ed, "mode_of_operation", defaultModeOfOperation());
        putBooleanIfNotOverridden(settings, ed, "time_synced_speed_tests", confKeyPerformanceSynchronizeDevices());
    }

    /**
     * Keys that are missing or equal to their default get no flag, and no flag is ever cleared.
     * Example: a stored "auto_scan_period" of 30 against the default 15 sets
     * "auto_scan_period_USER_OVERRIDE2", so the second pass leaves 30 in place. A stored 15 gets
     * no flag and is rewritten as 15.
     */
    private void applyDefaults(SharedPreferences settings, SharedPreferences.Editor ed) {
        flagBooleanOverride(settings, ed, "aggressive_mem_flush", confKeyAggressiveMemoryFlush());
        flagBooleanOverride(settings, ed, "allow_drops", allowDrops());
        flagBooleanOverride(settings, ed, "allow_cell_scan", confKeyCollectIntensiveAllowCollectMobile());
        flagBooleanOverride(settings, ed, "events_collect", confKeyCollectEventsAllowed());
        flagBooleanOverride(settings, ed, "allow_wifi_scan", confKeyCollectIntensiveAllowCollectWifi());
        flagBooleanOverride(settings, ed, "allow_scans", confKeyCollectAnyAllowed());
        flagBooleanOverride(settings, ed, "allow_turn_screen_on", confKeyCollectIntensiveAllowTurnOnScreen());
        flagBooleanOverride(settings, ed, "wifi_turnon_allowed", confKeyCollectIntensiveAllowTurnOnWifi());
        flagIntOverride(settings, ed, "min_battery_level_for_scan_new", confKeyCollectAnyMinimumBatteryLevel());
        flagBooleanOverride(settings, ed, "allow_auto_scan", confKeyCollectIntensivePassiveAllowed());
        flagBooleanOverride(settings, ed, "allow_auto_scan_on_car_dock", confKeyCollectIntensivePassiveAllowOnDocking());
        flagBooleanOverride(settings, ed, "allow_auto_scan_on_gps_fix", confKeyCollectIntensivePassiveAllowOnGpsFix());
        flagBooleanOverride(settings, ed, "allow_auto_scan_on_plugged_in", confKeyCollectIntensivePassiveAllowOnPowerConnected());
        flagBooleanOverride(settings, ed, "allow_auto_scan_on_wake", confKeyCollectIntensivePassiveAllowOnWake());
        flagIntOverride(settings, ed, "max_drainage_passive", confKeyCollectPassiveMaxBatteryDrainage());
        flagIntOverride(settings, ed, "max_passive_handles_per_day", getMaxPassiveHandlesPerDay());
        flagIntOverride(settings, ed, "min_move_during_int", getMinMoveDuringIntervalMeters());
        flagFloatOverride(settings, ed, "min_move_2start", getMinMoveToStartMeters());
        flagIntOverride(settings, ed, "ms_2stop_no_pos_int", getMsToStopWithoutPosition());
        flagIntOverride(settings, ed, "ms_2_move_1_int", getMsMoveOneInterval());
        flagIntOverride(settings, ed, "ms_2_move_2_int", getMsMoveTwoInterval());
        flagIntOverride(settings, ed, "auto_scan_period", confKeyCollectAllWakePeriod());
        flagBooleanOverride(settings, ed, "allow_wake_for_send", confKeySendAttemptOnWakes());
        flagBooleanOverride(settings, ed, "chargingonly", confKeySendFordbiddenOnBattery());
        flagIntOverride(settings, ed, "send_maxpending", confKeyCollectAllMaxPendingMessages());
        flagBooleanOverride(settings, ed, "sendwhileroaming", confKeySendAllowOnRoaming());
        flagBooleanOverride(settings, ed, "wifionly", confKeySendAllowOnlyOnWifi());
        flagStringOverride(settings, ed, "mode_of_operation", defaultModeOfOperation());
        flagBooleanOverride(settings, ed, "time_synced_speed_tests", confKeyPerformanceSynchronizeDevices());
    }

    /**
     * defValue must be non-null, since equals is called on it. A missing key returns defValue
     * itself and is not flagged. A non-string value stored under key makes getString throw
     * ClassCastException.
     */
    private void flagStringOverride(SharedPreferences settings, SharedPreferences.Editor ed, String key, String defValue) {
        if (!defValue.equals(settings.getString(key, defValue))) {
            ed.putBoolean(key + "_USER_OVERRIDE2", true);
        }
    }

    /**
     * The comparison is exact, so a stored 500.0 against the default 500 matches and sets no flag.
     * A value stored under key with another type makes getFloat throw ClassCastException.
     */
    private void flagFloatOverride(SharedPreferences settings, SharedPreferences.Editor ed, String key, float defValue) {
        if (settings.getFloat(key, defValue) != defValue) {
            ed.putBoolean(key + "_USER_OVERRIDE2", true);
        }
    }

    /**
     * An absent key yields defValue, so it never sets a flag; only a stored int that differs does.
     */
    private void flagIntOverride(SharedPreferences settings, SharedPreferences.Editor ed, String key, int defValue) {
        if (settings.getInt(key, defValue) != defValue) {
            ed.putBoolean(key + "_USER_OVERRIDE2", true);
        }
    }

    private void flagBooleanOverride(SharedPreferences settings, SharedPreferences.Editor ed, String key, boolean defValue) {
        // The contains check keeps an absent key from being flagged, whatever getBoolean would
        // return.
        if (settings.contains(key) && settings.getBoolean(key, defValue) != defValue) {
            ed.putBoolean(key + "_USER_OVERRIDE2", true);
        }
    }

    private void putBooleanIfNotOverridden(SharedPreferences settings, SharedPreferences.Editor ed, String key, boolean value) {
        // A key with no stored flag reads as false and is written. The write lands only in ed and
        // takes effect when the caller commits.
        if (!settings.getBoolean(key + "_USER_OVERRIDE2", false)) {
            ed.putBoolean(key, value);
        }
    }

    private void putIntIfNotOverridden(SharedPreferences settings, SharedPreferences.Editor ed, String key, int value) {
        if (!settings.getBoolean(key + "_USER_OVERRIDE2", false)) {
            ed.putInt(key, value);
        }
    }

    private void putStringIfNotOverridden(SharedPreferences settings, SharedPreferences.Editor ed, String key, String value) {
        // The string comes straight from the getter, so an override of defaultModeOfOperation
        // decides what is stored under "mode_of_operation".
        if (!settings.getBoolean(key + "_USER_OVERRIDE2", false)) {
            ed.putString(key, value);
        }
    }

    private void putFloatIfNotOverridden(SharedPreferences settings, SharedPreferences.Editor ed, String key, float value) {
        if (!settings.getBoolean(key + "_USER_OVERRIDE2", false)) {
            ed.putFloat(key, value);
        }
    }

    /**
     * The marker for each pass is committed together with that pass's writes, so a pass that has
     * been committed is not repeated on later constructions.
     */
    @Keep
    public ConfigurationDefaults(BrilevexApplication app) {
        // settings is passed where SharedPreferences is expected, so reads in both passes go
        // through the same object that hands out the editors.
        PrefsWrapper settings = app.getSharedPrefs();

        if (!settings.getBoolean("cd_a8", false)) {
            // This commit has to finish before the second pass starts. That pass reads the
            // override flags from settings, and uncommitted editor changes would not be visible to
            // it.
            SharedPreferences.Editor editor = settings.editWithoutOverride();
            applyDefaults(settings, editor);
            editor.putBoolean("cd_a8", true);
            editor.commit();
        }


        if (!settings.getBoolean("cd_b8", false)) {
            SharedPreferences.Editor editor = settings.editWithoutOverride();
            applyOverridableDefaults(settings, editor);
            editor.putBoolean("cd_b8", true);
            editor.commit();

            // This runs only in the same construction as the second pass. It reads the
            // "max_drainage_combined" value just committed, which is 15 unless that key was
            // overridden. The fallback comes from the application's defaults object.
            BatteryPolicy.applyMaxDrainage(
                    app,
                    app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage())
            );
        }
    }

    public boolean isDefaultEnabled() {
        return true;
    }



    @Keep
    public boolean confKeyAggressiveMemoryFlush() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowTurnOnWifi() {
        return false;
    }

    @Keep
    public boolean confKeyPerformanceSynchronizeDevices () {
        return false;
    }

    @Keep
    public boolean confKeyCollectAnyAllowed() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowed() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowOnPowerConnected() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowOnGpsFix() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowOnDocking() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowOnWake() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensivePassiveAllowOnPush() {
        return true;
    }

    public boolean isAllowedByDefault() {
        return true;
    }

    public boolean isForecastOnTapDefault() {
        return false;
    }



    @Deprecated
    public boolean allowDrops() {
        return false;
    }

    @Deprecated
    public boolean allowAllCalls() {
        return false;
    }



    @Keep
    public int confKeyCollectEventsMaxBatteryDrainage() {
        // The events cap of 10 and the passive cap of 5 add up to the combined cap of 15 below.
        return 10;
    }

    @Keep
    public int confKeyCollectPassiveMaxBatteryDrainage() {
        return 5;
    }


    @Keep
    public int confKeyCollectAllMaxBackgroundBatteryDrainage() {
        return 15;
    }

    @Keep
    public int confKeyCollectAllWakePeriod() {
        // The High and SuperHigh variants are built on this value, so overriding it also changes
        // them.
        return 15;
    }

    @Keep
    public int confKeyCollectAllWakePeriodHigh() {
        // Integer division: 15 / 2 gives 7, not 7.5.
        return confKeyCollectAllWakePeriod()/2;
    }

    @Keep
    public int confKeyCollectAllWakePeriodSuperHigh() {
        // This returns the High value, 7 by default, and follows any override of
        // confKeyCollectAllWakePeriodHigh.
        return confKeyCollectAllWakePeriodHigh();
    }


    @Keep
    public int confKeyCollectAnyMinimumBatteryLevel() {
        // Stored as an int under "min_battery_level_for_scan_new".
        return 20;
    }

    @Keep
    public boolean confKeySendAttemptOnWakes() {
        return true;
    }

    @Keep
    public boolean confKeySendFordbiddenOnBattery() {
        return false;
    }

    @Keep
    public boolean confKeySendAllowOnlyOnWifi() {
        return false;
    }

    @Keep
    public boolean confKeySendAllowOnRoaming() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowCollectWifi() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowCollectMobile() {
        return true;
    }

    /**
     * Stored under "send_maxpending"; the MAX_VALUE default leaves that count without a practical
     * bound.
     */
    @Keep
    public int confKeyCollectAllMaxPendingMessages() {
        return Integer.MAX_VALUE;
    }



    @Keep
    public boolean confKeyCollectEventsAllowed() {
        return true;
    }

    @Keep
    public boolean confKeyCollectEventsReportWifiSSID() {
        return false;
    }

    public String defaultModeOfOperation() {
        // The value must stay non-null, because flagStringOverride calls equals on it.
        // getModeOfOperation returns it too.
        return "schedule";
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowTurnOnScreen() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowKeepScreenOn() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensiveAllowActiveKeepScreenOn() {
        return true;
    }


    public float getMinMoveToStartMeters() {
        // Returned as a float because it is stored with putFloat under "min_move_2start".
        return 500;
    }

    public int getMinMoveDuringIntervalMeters() {
        return 20;
    }

    public int getMsToStopWithoutPosition() {
        // 60*1000 is computed in int arithmetic, giving 60000 ms, and is stored under
        // "ms_2stop_no_pos_int". Two alias getters below return the same number.
        return 60*1000;
    }

    public int getMsMoveOneInterval() {
        // 25*1000 gives 25000 ms, stored under "ms_2_move_1_int".
        return 25*1000;
    }

    public int getMsMoveTwoInterval() {
        // 90*1000 gives 90000 ms, stored under "ms_2_move_2_int" and returned by getMoveWindowMs.
        return 90*1000;
    }

    public int getMaxPassiveHandlesPerDay() {
        return 400;
    }


    @Keep
    public boolean confKeyAppInfosAllowed() {
        return false;
    }

    public boolean isSensorFusionAllowed() {
        return true;
    }



    /**
     * The enum references are compared with ==, so a null networkType falls through to the last
     * branch instead of throwing. WIMAX shares the LTE string. Each result holds eight
     * comma-separated values.
     */
    public String getDefaultCutoffs(NetworkType networkType) {
        if (NetworkType.LTE == networkType || NetworkType.WIMAX == networkType) {
            return "5,30,15,30,3,1,25,10";
        } else if (NetworkType.WIFI == networkType) {
            return "8,12,0.5,2,3,1,20,10";
        } else {
            return "3,6,1,3,3,1,100,50";
        }
    }

    @Keep
    public long confKeySendVetoAfterCallEndedMs() {
        // 300000 ms is five minutes.
        return 300000;
    }

    @Deprecated
    public boolean isLegacyOptionM() {
        return false;
    }

    @Deprecated
    public boolean isLegacyOptionN() {
        return false;
    }

    @Keep
    public boolean confKeyPortalShouldPairPrefix(String portalAction) {
        return false;
    }

    public boolean isDefaultConfigurationListener() {
        return true;
    }

    public boolean isUploadPaused() {
        return false;
    }

    public boolean isBackgroundSendDisabled() {
        return false;
    }

    public boolean shouldSkipSetup(BrilevexApplication application) {
        return false;
    }

    @Deprecated
    public boolean isDebugMode() {
        return false;
    }

    @Keep
    public long confKeyCollectIntensivePassiveMaxScreenOffMs() {
        // 15*1000 is computed as an int, giving 15000, and then widened to long.
        return 15*1000;
    }

    @Keep
    public boolean confKeyCollectIntensiveShowPassiveNotification() {
        return true;
    }

    @Keep
    public boolean confKeyCollectIntensiveShowActiveNotification() {
        return true;
    }

    @Deprecated
    public boolean isLegacySendEnabled() {
        return false;
    }


    /**
     * Only the base getter is shown; confKeyCollectEventsIncludeWifiInReports, further down,
     * returns true.
     */
    @Keep
    public boolean confKeyCollectEventsIncludeAllWifiInReports() {
        return false;
    }

    @Keep
    public int confKeySendBatchSize() {
        return 15;
    }

    public int getMaxRetries() {
        return 2;
    }

    public boolean isDebugModeLegacy() {
        return false;
    }


    public int getMaxConcurrentSends() {
        return 2;
    }

    public boolean isTestingMode() {
        return false;
    }

    @Keep
    public boolean confKeyCollectEventsIncludeAppInfoInReports() {
        return false;
    }

    @Keep
    public boolean confKeyCollectEventsIncludeWifiInReports() {
        return true;
    }
    
    public boolean isWifiScanAllowed() {
        return true;
    }

    @Keep
    public boolean confKeyCollectEventsWithWakes() {
        return true;
    }



    /**
     * A ratio of 2 matches the events cap of 10 divided by the passive cap of 5 above.
     */
    public float confKeyDrainageEventsToPassiveRatio() {
        return 2;
    }

    public int getWindowSize() {
        return 25;
    }

    public boolean isPerformanceTestEnabled() {
        return true;
    }

    @Keep
    public boolean confKeyPortalPairAllowed() {
        return false;
    }



    public boolean isMobileDataOnly() {
        return false;
    }

    public int getRetryDelayIndex() {
        return 0;
    }

    public boolean isSyncAllowed() {
        return true;
    }

    public boolean isLocationRequired() {
        return true;
    }

    public boolean isAutoUpdateDisabled() {
        return false;
    }

    public boolean isTelemetryDisabled() {
        return false;
    }

    @Keep
    public boolean confKeyCollectPerformancePassiveAllowOnPowerConnected() {
        return true;
    }

    @Keep
    public boolean confKeyCollectPerformancePassiveAllowOnGpsFix() {
        return true;
    }

    @Keep
    public boolean confKeyCollectPerformancePassiveAllowOnDocking() {
        return true;
    }

    @Keep
    public boolean confKeyCollectPerformancePassiveAllowOnWake() {
        return true;
    }

    @Keep
    public boolean confKeyCollectPerformancePassiveAllowOnPush() {
        return true;
    }

    public boolean isSecureUploadEnabled() {
        return true;
    }

    public float getPerfMinMoveToStart() {
        // At 1000 this is twice the 500 returned by getMinMoveToStartMeters, and no stored key is
        // written for it.
        return 1000;
    }

    public long getPassiveMinSecs() {
        return 600L;
    }

    public int getBurstLimit() {
        return 20;
    }

    public int getBufferSize() {
        return 100;
    }

    public String getDaytimeRangesPassive() {
        return null;
    }

    public boolean isDebugLogEnabled() {
        return false;
    }

    public long getMaxCacheBytes() {
        return 2078718L;
    }

    public long getMaxDiskBytes() {
        return 52410170L;
    }

    public long getMinFreeBytes() {
        return 0;
    }

    public long getLimitOverride() {
        return -1;
    }

    public String getAutoPerfCriteriaBssid() {
        return null;
    }

    public String getAutoPerfCriteriaMccMnc() {
        return null;
    }

    public String getAutoPerfCriteriaScreenOn() {
        return null;
    }

    public Boolean getAutoPerfCriteriaRoaming() {
        return null;
    }

    public String getAutoPerfCriteriaSsid() {
        return null;
    }

    public int getAutoPerfCriteriaNetworkType() {
        return -1;
    }

    public int getAutoPerfCriteriaNetworkSubtype() {
        return -1;
    }

    public int getAutoPerfCriteriaRadio() {
        return -1;
    }

    public int getAutoPerfCriteriaPlugged() {
        return -1;
    }

    public String getDefaultControlServer() {
        return "203.0.113.10";
    }

    public int getDefaultControlPort() {
        return 4998;
    }

    public boolean isSslEnabled() {
        return true;
    }

    public int getRetryLimitIndex() {
        return -1;
    }

    /** "mode_of_operation" */
    public String getModeOfOperation() {
        // Delegates, so an override of defaultModeOfOperation changes both this result and the
        // stored default.
        return defaultModeOfOperation();
    }

    /**
     * Same setting as getMsToStopWithoutPosition ("ms_2stop_no_pos_int").
     */
    public int getMsToStopNoPositionInterval() {
        // All three no-position getters return 60000 by default. Overriding only an alias leaves
        // the stored key unchanged, because the constructor writes it from
        // getMsToStopWithoutPosition.
        return getMsToStopWithoutPosition();
    }

    public int getNoPositionStopMs() {
        // A second alias of getMsToStopWithoutPosition that behaves like the one above.
        return getMsToStopWithoutPosition();
    }

    /** "ms_2_move_2_int" */
    public int getMoveWindowMs() {
        // Overriding only this alias leaves the stored "ms_2_move_2_int" value at what
        // getMsMoveTwoInterval returns.
        return getMsMoveTwoInterval();
    }

    /** "min_move_2start" */
    public float getMinMoveToStart() {
        // Returns the float 500 by default, the same value the constructor stores.
        return getMinMoveToStartMeters();
    }

    /** "min_move_during_int" */
    public int getMinMoveDuringMeters() {
        // Returns 20 by default; the stored value comes from getMinMoveDuringIntervalMeters, not
        // from this alias.
        return getMinMoveDuringIntervalMeters();
    }

    public String getCutoffDefault(NetworkType networkType) {
        // Both cutoff aliases return the same string that getDefaultCutoffs picks for the network
        // type.
        return getDefaultCutoffs(networkType);
    }

    public String getCutoffsDefault(NetworkType networkType) {
        return getDefaultCutoffs(networkType);
    }

    /** "allow_auto_scan_on_tx_rep": the EVENT trigger's scan permission. */
    public boolean allowAutoScanOnTxRep() {
        // True by default; follows any override of isAllowedByDefault.
        return isAllowedByDefault();
    }

    /** "allow_auto_perf_on_tx_rep": the EVENT trigger's performance test permission. */
    public boolean allowAutoPerfOnTxRep() {
        // Follows isSecureUploadEnabled, so it is true by default, and overriding that getter
        // changes this permission too.
        return isSecureUploadEnabled();
    }

    /** "allow_allcalls_ho" */
    public boolean confKeyAllowAllCallsHo() {
        // False by default through isLegacyOptionM.
        return isLegacyOptionM();
    }

    /** "allow_call_pn": phone numbers stay out of call reports. */
    public boolean confKeyAllowCallPn() {
        return false;
    }

    /** "callend_withgps": no GPS fix is taken when a call ends. */
    public boolean confKeyCallendWithGps() {
        return false;
    }

    @Keep
    public boolean confKeyAllowAllCallsHoLoc() {
        return false;
    }

    @Keep
    public boolean confKeyCollectConsolidatedAllowed() {
        return true;
    }

    /** "perf_passive_allowed" */
    @Keep
    public boolean confKeyCollectPassiveAllowed() {
        // Follows isPerformanceTestEnabled, so it is true by default; isPassiveAllowed returns the
        // same result.
        return isPerformanceTestEnabled();
    }

    public boolean isPassiveAllowed() {
        // Dispatches through confKeyCollectPassiveAllowed, so a subclass overriding either method
        // changes this result.
        return confKeyCollectPassiveAllowed();
    }

    @Keep
    public boolean confKeyCollectEventsLowPriority() {
        return false;
    }

    @Keep
    public boolean confKeyCollectEventsWithEnv() {
        return false;
    }

    @Keep
    public boolean confKeyCollectEventsWithInOut() {
        return false;
    }

    @Keep
    public boolean confKeyCollectIntensiveWarnIfScreenOff() {
        return true;
    }

    public boolean getMobileFilterScreenOffDefault() {
        return false;
    }

    /** "perf_use_gps" */
    public boolean getDefaultUseGps() {
        // True by default; follows any override of isLocationRequired.
        return isLocationRequired();
    }

    /** "drainage_events_maxvalue": 100 leaves the events share uncapped. */
    @Keep
    public int confKeyDrainageEventsMaxValue() {
        // Used together with the events drainage cap of 10 from
        // confKeyCollectEventsMaxBatteryDrainage.
        return 100;
    }

    @Keep
    public boolean confKeyPassiveQuietRequired() {
        return false;
    }

    @Keep
    public int confKeyPassiveQuietHours() {
        // Both quiet-hour counts default to 2, but the matching confKey...QuietRequired getters
        // default to false.
        return 2;
    }

    @Keep
    public boolean confKeyEventsQuietRequired() {
        return false;
    }

    @Keep
    public int confKeyEventsQuietHours() {
        return 2;
    }

    /** "waitb4send", in seconds; 0 sends at once. */
    @Keep
    public int confKeySendWaitBeforeSend() {
        return 0;
    }

    /** "perf_passive_max_per_day" */
    public int getPassiveMaxPerDay() {
        return 20;
    }

    /** "perf_passive_max_pct_scroff": battery percent drained since screen off. */
    public int getScreenOffMaxPct() {
        return 5;
    }

    /** "events_mask": every event kind is collected once events are allowed. */
    public long eventsMask() {
        // -1L has all 64 bits set, so a test of any single bit against this mask succeeds.
        return -1L;
    }

    /** "events_report": every collected kind is reported. */
    public long eventsReport() {
        // -1L again sets all 64 bits.
        return -1L;
    }

    /** No event starts a passive scan or test by default. */

    public long eventsMaskIntensivePassive() {
        // 0L has no bits set, so no bit test against either passive mask succeeds.
        return 0L;
    }

    public long eventsMaskPerformancePassive() {
        return 0L;
    }

    /**
     * Options an application turns on by overriding (see ViewerConfigurationDefaults).
     */
    public boolean isEnabledFor(BrilevexApplication application) {
        // isAllowed delegates here, so overriding this one method turns on both results.
        return false;
    }

    /** "check_hockeyapp" */
    @Keep
    public boolean confKeyOptionEnabled() {
        return false;
    }

    @Keep
    public boolean confKeySettingEnabled() {
        return false;
    }

    /** "eula.required" */
    @Keep
    public boolean confKeyFlagEnabled() {
        return false;
    }

    public boolean isAllowed(BrilevexApplication application) {
        // False by default, through isEnabledFor.
        return isEnabledFor(application);
    }

    public boolean confKeyCollectHockeyAppCheck() {
        // Follows confKeyOptionEnabled and is false by default.
        return confKeyOptionEnabled();
    }

    public boolean isAskForRatingEnabled() {
        // Follows confKeySettingEnabled and is false by default.
        return confKeySettingEnabled();
    }

    public boolean isEulaRequired() {
        // Follows confKeyFlagEnabled, so overriding that getter is enough to require the EULA.
        return confKeyFlagEnabled();
    }
}
