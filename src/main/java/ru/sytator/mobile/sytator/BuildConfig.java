package ru.sytator.mobile.sytator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.ipglaz.mobile.sytator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.8";
  public static final int VERSION_CODE = 8;

  public static final String GIT_HASH = "148c8f8";
  public static final String BUILD_TIME = "[14.08.2025|13-37]";
}
