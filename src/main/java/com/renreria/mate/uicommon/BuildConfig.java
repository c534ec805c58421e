package com.renreria.mate.uicommon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renreria.mate.uicommon";
  public static final String BUILD_TYPE = "uploadBravetec";
  public static final String FLAVOR = "bravetecProduction";
  public static final String APP_ID = "com.bravetec.montblanchub";
  public static final boolean DEBUG_NO_DEVICE = false;
  public static final boolean SERVER_CONFIG_STAGING = false;
  public static final String APP_VERSION = "4.1.3.5";
  public static final String FLAVOR_app = "bravetec";
  public static final String FLAVOR_serverType = "production";
  public static final boolean DEBUG_BT = false;
  public static final boolean EASTER_EGG = false;
  public static final boolean LEAK_CANARY = false;
}
