package com.lanravo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanravo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final long VERSION_CODE = 2L;
  public static final String VERSION_NAME = "2026.0.14";
  public static final String LOCAL_IP_ADDRESS = "127.0.0.1:8081";
  public static final String API_KEY = "YOUR_API_KEY";
}
