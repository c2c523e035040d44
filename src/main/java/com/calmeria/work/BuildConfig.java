package com.calmeria.work;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calmeria.work";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.31";
    public static final int VERSION_CODE = 131;
}
