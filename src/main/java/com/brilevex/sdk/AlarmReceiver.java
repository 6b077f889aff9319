package com.brilevex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilevex.sdk.exceptions.BrilevexException;

import io.reactivex.CompletableSource;

public class AlarmReceiver extends BroadcastReceiver {
   public static final String PERIODIC_TYPE_KEY = "com.brilevex.sdk.AlarmReceiver.PeriodicType";

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.hasExtra(AlarmReceiver.PERIODIC_TYPE_KEY)) {
         String periodicTypeString = intent.getStringExtra(AlarmReceiver.PERIODIC_TYPE_KEY);

         AlarmScheduler.Alarm eventType = AlarmScheduler.Alarm.getEventType(periodicTypeString);

         BrilevexSDK brilevexSDK;
         try {
            brilevexSDK = BrilevexSDK.getInstance(context);
            final BroadcastReceiver.PendingResult asyncNotification = goAsync();

            final io.reactivex.Completable alarmTime = io.reactivex.Completable
               .create((io.reactivex.CompletableOnSubscribe) emitter -> handleEvent(eventType, brilevexSDK, emitter));
            final io.reactivex.functions.Predicate predicate = io.reactivex.internal.functions.Functions.alwaysTrue();
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(predicate, "predicate is null");
            final io.reactivex.internal.operators.completable.CompletableOnErrorComplete alarmTimeGuarded = new io.reactivex.internal.operators.completable.CompletableOnErrorComplete(alarmTime, predicate);

            final io.reactivex.Completable configChange = brilevexSDK
               .getSettingsObservable()
               .flatMapCompletable(PeriodicConfigHandler.create(brilevexSDK, eventType));
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(configChange, "other is null");

            final CompletableSource[] sources = {alarmTimeGuarded, configChange};
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(sources, "sources is null");
            final io.reactivex.Completable scanRequest = new io.reactivex.internal.operators.completable.CompletableConcatArray(sources);

            // finish the async broadcast once the combined work is done
            final io.reactivex.functions.Action onComplete = asyncNotification::finish;
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(onComplete, "onComplete is null");
            scanRequest.subscribe(new io.reactivex.internal.observers.CallbackCompletableObserver(throwable -> asyncNotification.finish(), onComplete));
         } catch (BrilevexException sze) {
         }
      }

   }

   private static void handleEvent(AlarmScheduler.Alarm eventType, BrilevexSDK sdk, io.reactivex.CompletableEmitter emitter) throws Exception {
      switch (eventType) {
         case SCAN:
            sdk.scanWithReason(WorkType.ScanReason.PERIODIC, emitter);
            return;
         case UPLOAD:
            sdk.upload(emitter);
            return;
         case PERFORMANCE_TEST:
            sdk.createScenario(true).start(emitter);
            break;
         default:
            break;
      }
   }
}
