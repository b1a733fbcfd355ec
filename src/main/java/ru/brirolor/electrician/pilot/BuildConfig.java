package ru.brirolor.electrician.pilot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.brirolor.electrician.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.13.3";
  public static final String SERVER_URL = "https://server.example";
}
