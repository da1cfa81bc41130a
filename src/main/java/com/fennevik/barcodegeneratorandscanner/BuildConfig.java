package com.fennevik.barcodegeneratorandscanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fennevik.barcodegeneratorandscanner";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.0.1";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 41;
}
