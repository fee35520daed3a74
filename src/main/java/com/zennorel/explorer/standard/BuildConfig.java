package com.zennorel.explorer.standard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
