package com.brilevex.sdk;

public final class BuildConfig {
   public static final boolean DEBUG = Boolean.parseBoolean("false");
   public static final String APPLICATION_ID = "com.brilevex.sdk";
   public static final String BUILD_TYPE = "internalRelease";
   public static final String FLAVOR = "";
   public static final int VERSION_CODE = 45401;
   public static final String VERSION_NAME = "4.5.4.1";
}
