package com.fenvevo.fiberdroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
