package com.brilevex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.brilevex.sdk.exceptions.BrilevexException;

import io.reactivex.CompletableOnSubscribe;

public class BatteryReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      if(intent == null || intent.getAction() == null){
         return;
      }

      String intentAction = intent.getAction();
      boolean lowBattery = false;
      WorkType.ScanReason reason = null;
      Integer batteryLevel = null;

      switch(intentAction){
         case Intent.ACTION_BATTERY_LOW:
            reason = WorkType.ScanReason.BATTERY_LOW;
            lowBattery = true;
            break;
         case Intent.ACTION_BATTERY_OKAY:
            reason = WorkType.ScanReason.BATTERY_OK;
            break;
         case Intent.ACTION_POWER_CONNECTED:
            reason = WorkType.ScanReason.POWER_CONNECTED;
            break;
         case Intent.ACTION_POWER_DISCONNECTED:
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if(batteryIntent != null){
               int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
               int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

               batteryLevel = level * 100 / scale;

               if(batteryLevel <= 15){
                  lowBattery = true;
               }

            }

            reason = WorkType.ScanReason.POWER_DISCONNECTED;
         default:
            break;
      }
      BrilevexSDK sdk;

      try {
         sdk = BrilevexSDK.getInstance(context.getApplicationContext());

         LocationWork work = new LocationWork(reason);

         work.lowBattery = lowBattery;
         work.batteryLevel = batteryLevel;

         final boolean lowBatteryCopy = lowBattery;
         final BrilevexSDK brilevexSDK = sdk;

         io.reactivex.Completable scanCompletable = io.reactivex.Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(io.reactivex.CompletableEmitter e) throws Exception {
               brilevexSDK.performScan(work, null, e);
            }
         });

         scanCompletable.subscribe(new io.reactivex.observers.DisposableCompletableObserver() {
            @Override
            public void onComplete() {
               brilevexSDK.setStarted(lowBatteryCopy);
            }

            @Override
            public void onError(Throwable t) {
               brilevexSDK.setStarted(lowBatteryCopy);
            }
         });
      } catch (BrilevexException sze) {
      }
   }
}
