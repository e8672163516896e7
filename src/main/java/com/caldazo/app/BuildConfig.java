package com.caldazo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldazo.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.51";
    public static final int VERSION_CODE = 151;
    public static final boolean ANDROID_READY_PLAYER_ME_CAMERA_ENABLED = false;
    public static final boolean UNREAL_STREAMING_ENABLED = false;
}
