package com.gardalio.webtic2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.gardalio.ilregnodelcinema";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "regnodelcinemaGms";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.4.0";
  public static final String FLAVOR_env = "gms";
  public static final String FLAVOR_tier = "regnodelcinema";
  public static final String SERVICE_USED = "g";
}
