package com.jalreren.guide;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
