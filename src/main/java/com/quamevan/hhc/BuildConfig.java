package com.quamevan.hhc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "6.1.19-rc.6";
    public static final int VERSION_CODE = 2741999;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "woya";
    public static final String APPLICATION_ID = "com.snslnk.hhc64.v6";
    public static final String DEEPSEEK_BASE_URL = "https://api.deepseek.com";
    public static final String DEEPSEEK_API_KEY = "YOUR_DEEPSEEK_API_KEY";
    public static final String DEEPSEEK_MODEL = "deepseek-flash";
}
