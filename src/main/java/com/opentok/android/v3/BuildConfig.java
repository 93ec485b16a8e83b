package com.opentok.android.v3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.opentok.android.v3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String BUILD_DATE = "20181120235548";
  public static final String BUILD_REVISION = "e9a8609e20df80c7d26289d898061a25f665b96c";
  public static final String LIB_NAME = "opentok";
  public static final String SDK_VERSION = "3.0.1";
  public static final String API_URL = "https://api.opentok.com";
}
