package com.brilevex.sdk;

final class AdminConfigObserver extends io.reactivex.observers.DisposableSingleObserver {
   private Admin activity;

   AdminConfigObserver(Admin activity){
      super();
      this.activity = activity;
   }

   @Override
   public final void onSuccess(Object value){
      SdkConfig config = (SdkConfig)value;
      String jsonConfig = new com.google.gson.GsonBuilder().setPrettyPrinting().setExclusionStrategies(new ConfigJsonRule()).create().toJson(config.getSettings());

      activity.configText.setText(jsonConfig);
   }

   @Override
   public final void onError(Throwable error) {
   }
}
