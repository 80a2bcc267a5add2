package com.renlalin.fcl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "place.arx.craft";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.4";
  public static final int VERSION_CODE = 7;
}
