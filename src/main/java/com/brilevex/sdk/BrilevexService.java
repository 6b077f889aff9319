/*
 * A concrete service on top of BaseBrilevexService whose start and intent hooks do nothing; it
 * only supplies a fixed notification id and service type.
 */
package com.brilevex.sdk;

import android.content.Intent;

public class BrilevexService extends BaseBrilevexService {

    @Override
    final void onStartWork() {
    }

    @Override
    final void onHandleIntent(final Intent intent) {
    }

    @Override
    final int getNotificationId() {
        return 451;
    }

    @Override
    final int getServiceType() {
        return 1;
    }
}
