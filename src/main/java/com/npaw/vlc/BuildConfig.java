package com.npaw.vlc;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.npaw.vlc";
    public static final String VERSION_NAME = "7.2.38";
    public static final String BUILD_TYPE = "release";
}
