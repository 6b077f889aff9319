package com.brilevex.sdk;

import android.content.Context;

public interface CallNotificationDataSource {
   String getTitle(Context context, ScanResults data);
   String getMessage(Context context, ScanResults data);
   int getIcon();
   Class getIntentRecipient();
   String getChannelId();
}
