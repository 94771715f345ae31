package com.welromex.dbs.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ventadot.dbs.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.4";
  public static final String API_BASE_URL = "https://cards-api.example/";
  public static final String WS_BASE_URL = "wss://cards-api.example/";
}
