package com.prirovel.mobile.verification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.prirovel.mobile.verification";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "2.1.0";

    public static final int MIN_SDK_VERSION = 16;

    public static final String BASE_URL = "https://rest-mobile.verify.example";
    public static final String BASE_URL_CN = "https://rest.verify-cn.example";
    public static final boolean DEBUG = false;
}
