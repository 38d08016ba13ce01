package com.pelsavia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelsavia.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.9.0";
    public static final int VERSION_CODE = 16;
    public static final String API_BASE_URL = "https://app.example/api/";
    public static final String UPDATE_URL = "https://app.example/app-version.json";
}
