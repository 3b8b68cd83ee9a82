package io.peltenor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "io.peltenor.android";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "0.66";
  public final static int VERSION_CODE = 66;
}
