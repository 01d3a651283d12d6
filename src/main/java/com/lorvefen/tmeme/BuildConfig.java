package com.lorvefen.tmeme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvefen.tmeme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taskApi";
  public static final int VERSION_CODE = 23091204;
  public static final String VERSION_NAME = "2.3.1";
}
