package com.obrator.ylandsgoo;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obrator.ylandsgoo";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.4.0.167556";
    public static final int VERSION_CODE = 167556;

}
