package com.evmelia.ironicons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmelia.ironicons";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1901;
  public static final String VERSION_NAME = "8.332";
}
