package com.selmevex.proxybeta;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
