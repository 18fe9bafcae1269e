package com.torvozo.slogantag_productscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated name that begins with the application id, so both change together.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.torvozo.slogantag_productscan_wo_brackets.permission.C2D_MESSAGE";
  }
}
