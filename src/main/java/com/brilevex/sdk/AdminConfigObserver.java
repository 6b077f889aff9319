package com.brilevex.sdk;

final class AdminConfigObserver extends io.reactivex.e.c {
   private Admin activity;

   AdminConfigObserver(Admin activity){
      super();
      this.activity = activity;
   }

   @Override
   public final void a(Object value){
      SdkConfig config = (SdkConfig)value;
      String jsonConfig = new com.google.gson.d().a().a(new ConfigJsonRule()).b().a(config.getSettings());

      activity.configText.setText(jsonConfig);
   }

   @Override
   public final void a(Throwable error) {
   }
}
