package com.melribex.brickguide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melribex.brickguide";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ad";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "6.0";
  public static final boolean SHOW_AD = true;
}
