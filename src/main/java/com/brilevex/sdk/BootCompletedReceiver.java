package com.brilevex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilevex.sdk.exceptions.BrilevexException;

public class BootCompletedReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d(getClass().toString(), "onReceive");
      if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ||
         "android.intent.action.LOCKED_BOOT_COMPLETED".equals(intent.getAction()) ||
         "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())){
         try {
            Log.d(getClass().toString(), "Phone boot or package replaced, starting SDK and forcing config update.");
            BrilevexSDK sdk = BrilevexSDK.getInstance(context);
            Log.d(getClass().toString(), "Got Instance of SDK");
            long timeOfLastSync = sdk.getLastSyncTime();
            if (
               (timeOfLastSync > 0)
                  &&
                  (System.currentTimeMillis() - timeOfLastSync) < 1000 * 60 * 10
               ) {
               Log.d(getClass().toString(), "SDK ALREADY INITIALIZED");
               return;
            }

            if (!sdk.isInitializing()) {
               Log.d(getClass().toString(), "CALLING SDK INIT");
               sdk.initWithListener(null, null, true);
            } else {
               Log.d(getClass().toString(), "SDK INIT ALREADY IN PROGRESS");
            }
         } catch (BrilevexException sze) {
            Log.d(getClass().toString(), "BRILEVEX FAILED TO START!", sze);
         }
      }

   }
}
