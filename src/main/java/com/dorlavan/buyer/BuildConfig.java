package com.dorlavan.buyer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorlavan.buyer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://buyer-api.example/api";
  public static final String WECHAT_APP_ID = "";
}
