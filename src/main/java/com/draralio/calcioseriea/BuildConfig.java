package com.draralio.calcioseriea;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
