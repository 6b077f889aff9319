package com.brilevex.viewer.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.brilevex.viewer.map.LayerType;
import com.brilevex.viewer.map.NetworkClass;
import com.brilevex.viewer.map.Operator;

import java.util.concurrent.TimeUnit;

/**
 * The app's own settings, kept in the default shared preferences.
 */
public final class AppPreferences {

    private static final String PREFIX = "com.brilevex.viewer.Preferences.";
    private static final String ONBOARDING_DONE = PREFIX + "OnboardingDone";
    private static final String SUNSET_SHOWN = PREFIX + "SunsetShown";
    private static final String PERMISSIONS_REQUESTED = PREFIX + "PermissionsRequested";
    private static final String PERMISSIONS_ANSWERED = PREFIX + "PermissionsAnswered";
    private static final String PHONE_STATE_PERMISSION = PREFIX + "PhoneStatePermission";
    private static final String STORAGE_REQUESTED = PREFIX + "StoragePermissionRequested";
    private static final String GDPR_APPLIES = PREFIX + "GdprApplies";
    private static final String TRACKING_ENABLED = PREFIX + "TrackingEnabled";
    private static final String PRIVACY_NOTICE_TIME = PREFIX + "PrivacyNoticeTime";
    private static final String SDK_ENABLED = PREFIX + "SdkEnabled";
    private static final String SDK_ID = PREFIX + "SdkId";
    private static final String TERMS_ACCEPTED = PREFIX + "TermsAccepted";
    private static final String CALL_NOTIFICATION = PREFIX + "CallNotification";
    public static final String LAST_SYNC = PREFIX + "LastSync";
    public static final String SYNC_INTERVAL_HOURS = PREFIX + "SyncIntervalHours";
    private static final String LAST_LATITUDE = PREFIX + "LastLatitude";
    private static final String LAST_LONGITUDE = PREFIX + "LastLongitude";
    private static final String LAST_ZOOM = PREFIX + "LastZoom";
    private static final String MAP_TYPE = PREFIX + "MapType";
    private static final String OPERATOR_ID = PREFIX + "OperatorId";
    private static final String NETWORK_CLASS = PREFIX + "NetworkClass";
    private static final String LAYER_TYPE = PREFIX + "LayerType";
    private static final String PENDING_TRIP_ERROR = PREFIX + "PendingTripError";
    private static final String ACCURACY_CHECK = PREFIX + "AccuracyCheck";

    private AppPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // Start path

    public static boolean isOnboardingDone(Context context) {
        return prefs(context).getBoolean(ONBOARDING_DONE, false);
    }

    public static void setOnboardingDone(Context context) {
        putBoolean(context, ONBOARDING_DONE, true);
    }

    public static boolean isSunsetShown(Context context) {
        return prefs(context).getBoolean(SUNSET_SHOWN, false);
    }

    public static void markSunsetShown(Context context) {
        putBoolean(context, SUNSET_SHOWN, true);
    }

    public static boolean werePermissionsRequested(Context context) {
        return prefs(context).getBoolean(PERMISSIONS_REQUESTED, false);
    }

    public static void setPermissionsRequested(Context context) {
        putBoolean(context, PERMISSIONS_REQUESTED, true);
    }

    public static void setPermissionsAnswered(Context context) {
        putBoolean(context, PERMISSIONS_ANSWERED, true);
    }

    public static boolean hasPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void setPhoneStatePermission(Context context, boolean granted) {
        putBoolean(context, PHONE_STATE_PERMISSION, granted);
    }

    public static boolean wasStoragePermissionRequested(Context context) {
        return prefs(context).getBoolean(STORAGE_REQUESTED, false);
    }

    public static void setStoragePermissionRequested(Context context) {
        putBoolean(context, STORAGE_REQUESTED, true);
    }

    public static boolean shouldShowStorageRationale(Context context) {
        return wasStoragePermissionRequested(context);
    }

    public static void markStoragePermissionRequested(Context context) {
        setStoragePermissionRequested(context);
    }

    // GDPR and tracking

    public static void setGdprApplies(Context context, boolean applies) {
        putBoolean(context, GDPR_APPLIES, applies);
    }

    public static boolean isTrackingEnabled(Context context) {
        return prefs(context).getBoolean(TRACKING_ENABLED, false);
    }

    /**
     * Saving the user's choice also dates the privacy notice they have just been shown.
     */
    public static void setTrackingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(TRACKING_ENABLED, enabled)
                .putLong(PRIVACY_NOTICE_TIME, System.currentTimeMillis()).apply();
    }

    public static boolean isTrackingAllowed(Context context) {
        return !prefs(context).getBoolean(GDPR_APPLIES, true) || isTrackingEnabled(context);
    }

    public static boolean wasPrivacyNoticeShown(Context context) {
        return prefs(context).contains(PRIVACY_NOTICE_TIME);
    }

    public static long getPrivacyNoticeTime(Context context) {
        return prefs(context).getLong(PRIVACY_NOTICE_TIME, 0);
    }

    // SDK

    public static boolean isSdkEnabled(Context context) {
        return prefs(context).getBoolean(SDK_ENABLED, false);
    }

    public static void setSdkEnabled(Context context) {
        putBoolean(context, SDK_ENABLED, true);
    }

    public static void setSdkId(Context context, String id) {
        prefs(context).edit().putString(SDK_ID, id).apply();
    }

    public static boolean getCallNotificationState(Context context) {
        return prefs(context).getBoolean(CALL_NOTIFICATION, true);
    }

    public static void setCallNotificationEnabled(Context context, boolean enabled) {
        putBoolean(context, CALL_NOTIFICATION, enabled);
    }

    public static boolean isTermsAccepted(Context context) {
        return prefs(context).getBoolean(TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context context) {
        putBoolean(context, TERMS_ACCEPTED, true);
    }

    // Widgets

    public static long getLastSyncMillis(Context context) {
        return prefs(context).getLong(LAST_SYNC, 0);
    }

    public static void setLastSyncMillis(Context context, long millis) {
        prefs(context).edit().putLong(LAST_SYNC, millis).apply();
    }

    public static long getSyncIntervalMillis(Context context) {
        return TimeUnit.HOURS.toMillis(prefs(context).getInt(SYNC_INTERVAL_HOURS, 1));
    }

    // Map

    public static LatLng getLastLocation(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.contains(LAST_LATITUDE) || !p.contains(LAST_LONGITUDE)) {
            return null;
        }
        return new LatLng(p.getFloat(LAST_LATITUDE, 0), p.getFloat(LAST_LONGITUDE, 0));
    }

    public static void setLastLocation(Context context, LatLng location) {
        prefs(context).edit().putFloat(LAST_LATITUDE, (float) location.latitude)
                .putFloat(LAST_LONGITUDE, (float) location.longitude).apply();
    }

    public static void setCenter(Context context, LatLng center) {
        setLastLocation(context, center);
    }

    public static float getLastZoom(Context context, float defaultZoom) {
        return prefs(context).getFloat(LAST_ZOOM, defaultZoom);
    }

    public static void setLastZoom(Context context, float zoom) {
        prefs(context).edit().putFloat(LAST_ZOOM, zoom).apply();
    }

    public static void setZoom(Context context, float zoom) {
        setLastZoom(context, zoom);
    }

    public static int getMapType(Context context, int defaultType) {
        return prefs(context).getInt(MAP_TYPE, defaultType);
    }

    public static void setMapType(Context context, int mapType) {
        prefs(context).edit().putInt(MAP_TYPE, mapType).apply();
    }

    public static void setOperator(Context context, int operatorId, NetworkClass networkClass, LayerType layerType) {
        prefs(context).edit().putInt(OPERATOR_ID, operatorId)
                .putString(NETWORK_CLASS, networkClass.getName())
                .putString(LAYER_TYPE, layerType.getName()).apply();
    }

    /**
     * Stores the operator with its selected layer.
     */
    public static void setSelectedOperator(Context context, Operator operator) {
        Operator.Layer layer = operator.getSelectedLayer();
        setOperator(context, operator.getId(), layer.getNetworkClass(), layer.getType());
    }

    public static int getSelectedOperatorId(Context context) {
        return prefs(context).getInt(OPERATOR_ID, -1);
    }

    public static NetworkClass getSelectedNetworkClass(Context context) {
        String name = prefs(context).getString(NETWORK_CLASS, null);
        return name == null ? null : NetworkClass.fromName(name);
    }

    public static LayerType getSelectedLayerType(Context context) {
        String name = prefs(context).getString(LAYER_TYPE, null);
        return name == null ? LayerType.COVERAGE : LayerType.fromName(name);
    }

    // Map trip

    public static boolean hasPendingTripError(Context context) {
        return prefs(context).getBoolean(PENDING_TRIP_ERROR, false);
    }

    public static void setPendingTripError(Context context, boolean pending) {
        putBoolean(context, PENDING_TRIP_ERROR, pending);
    }

    public static boolean isAccuracyCheckEnabled(Context context) {
        return prefs(context).getBoolean(ACCURACY_CHECK, true);
    }

    public static void disableAccuracyCheck(Context context) {
        putBoolean(context, ACCURACY_CHECK, false);
    }
}
