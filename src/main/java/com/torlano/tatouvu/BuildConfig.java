package com.torlano.tatouvu;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torlano.tatouvu";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.7.1";
    public static final int VERSION_CODE = 20701;
}
