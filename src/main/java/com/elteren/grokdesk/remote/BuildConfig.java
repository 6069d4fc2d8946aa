package com.elteren.grokdesk.remote;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.elteren.grokdesk.remote";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.22.0";
    public static final int VERSION_CODE = 39;
}
