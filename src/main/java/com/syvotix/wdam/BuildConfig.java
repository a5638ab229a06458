package com.syvotix.wdam;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvotix.wdam";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.1.19";
  public static final int VERSION_CODE = 2018100044;
}
