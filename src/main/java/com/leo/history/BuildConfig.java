package com.leo.history;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
