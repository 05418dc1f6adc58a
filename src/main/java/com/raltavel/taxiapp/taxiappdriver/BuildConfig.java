package com.raltavel.taxiapp.taxiappdriver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.taxiapp.driverapk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.6.5";
  public static final int VERSION_CODE = 665;

}
