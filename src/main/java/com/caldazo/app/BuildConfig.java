package com.caldazo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldazo.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.51";
    public static final int VERSION_CODE = 151;
}
