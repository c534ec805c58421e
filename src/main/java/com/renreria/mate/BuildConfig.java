package com.renreria.mate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.renreria.mate";
  public static final String BUILD_TYPE = "uploadBravetec";
  public static final String APP_ID = "com.bravetec.montblanchub";
  public static final String APP_VERSION = "4.1.3.5";
  public static final boolean LEAK_CANARY = Boolean.parseBoolean("false");
  public static final boolean DEBUG_BT = Boolean.parseBoolean("false");
  public static final boolean DEBUG_NO_DEVICE = Boolean.parseBoolean("false");
  public static final boolean EASTER_EGG = Boolean.parseBoolean("false");
  public static final boolean SERVER_CONFIG_STAGING = Boolean.parseBoolean("false");
  // Fields from product flavor: bravetec
  public static final String FLAVOR_app = "bravetec";
  // Fields from product flavor: production
  public static final String FLAVOR_serverType = "production";
  public static final String FLAVOR = "bravetecProduction";
}
