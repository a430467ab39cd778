package com.vallavel.sdk.connect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vallavel.sdk.connect";
  public static final String BUILD_TYPE = "release";
}
