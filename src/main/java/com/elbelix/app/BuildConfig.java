package com.elbelix.app;

/**
 * Automatic build config file
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.artistic.launcher.skull.king.theme";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "skullking";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1.3";
}
