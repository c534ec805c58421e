package com.renreria.nimbus.authentication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.renreria.nimbus.authentication";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final String URL_ACTIVATE_APP_STREAM = "https://cloud-activation.example/";
    public static final String URL_AUTHORITY = "https://authority.example/";
    public static final String LEGACY_URL_AUTHORITY = "https://legacy-accounts.example/";
}
