package com.evvorix.couponclub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evvorix.couponclub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_production";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6.12";
}
