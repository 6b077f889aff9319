package com.brilevex.sdk;

import android.content.Intent;

/**
 * Keeps the app in the foreground while a map trip runs.
 */
public class MapTripService extends BaseBrilevexService {

    @Override
    final void onStartWork() {
    }

    @Override
    final void onHandleIntent(final Intent intent) {
    }

    @Override
    final int getNotificationId() {
        return 452;
    }

    @Override
    final int getServiceType() {
        return 8;
    }
}
