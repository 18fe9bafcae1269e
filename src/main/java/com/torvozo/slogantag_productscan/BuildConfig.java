package com.torvozo.slogantag_productscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torvozo.slogantag_productscan_wo_brackets";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "text";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "6.5";
}
