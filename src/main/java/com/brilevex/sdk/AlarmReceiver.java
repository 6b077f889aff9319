package com.brilevex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilevex.sdk.exceptions.BrilevexException;

import io.reactivex.e_2;

public class AlarmReceiver extends BroadcastReceiver {
   public static final String PERIODIC_TYPE_KEY = "com.brilevex.sdk.AlarmReceiver.PeriodicType";

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.hasExtra(AlarmReceiver.PERIODIC_TYPE_KEY)) {
         String periodicTypeString = intent.getStringExtra(AlarmReceiver.PERIODIC_TYPE_KEY);

         PeriodicTask.EventType eventType = PeriodicTask.EventType.getEventType(periodicTypeString);

         BrilevexSDK brilevexSDK;
         try {
            brilevexSDK = BrilevexSDK.getInstance(context);
            final BroadcastReceiver.PendingResult asyncNotification = goAsync();

            final io.reactivex.a_2 alarmTime = io.reactivex.a_2
               .a((io.reactivex.d_2) emitter -> handleEvent(eventType, brilevexSDK, emitter));
            final io.reactivex.c.e predicate = io.reactivex.d.b.a_2.a();
            io.reactivex.d.b.b_2.a(predicate, "predicate is null");
            final io.reactivex.d.e.a.g alarmTimeGuarded = new io.reactivex.d.e.a.g(alarmTime, predicate);

            final io.reactivex.a_2 configChange = brilevexSDK
               .getSdkConfig()
               .b(PeriodicConfigHandler.create(brilevexSDK, eventType));
            io.reactivex.d.b.b_2.a(configChange, "other is null");

            final e_2[] sources = {alarmTimeGuarded, configChange};
            io.reactivex.d.b.b_2.a(sources, "sources is null");
            final io.reactivex.a_2 scanRequest = new io.reactivex.d.e.a.a_2(sources);

            // finish the async broadcast once the combined work is done
            final io.reactivex.c.a_2 onComplete = asyncNotification::finish;
            io.reactivex.d.b.b_2.a(onComplete, "onComplete is null");
            scanRequest.a(new io.reactivex.d.d.b_2(onComplete));
         } catch (BrilevexException sze) {
         }
      }

   }

   private static void handleEvent(PeriodicTask.EventType eventType, BrilevexSDK sdk, io.reactivex.b_2 emitter) throws Exception {
      switch (eventType) {
         case SCAN:
            sdk.scanForReason(ScanTrigger.Reason.PERIODIC, emitter);
            return;
         case UPLOAD:
            sdk.upload(emitter);
            return;
         case PERFORMANCE_TEST:
            sdk.getPerformanceTest(true).run(emitter);
            break;
         default:
            break;
      }
   }
}
