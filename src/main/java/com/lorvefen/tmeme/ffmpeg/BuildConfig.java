package com.lorvefen.tmeme.ffmpeg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvefen.tmeme.ffmpeg";
  public static final String BUILD_TYPE = "release";
}
