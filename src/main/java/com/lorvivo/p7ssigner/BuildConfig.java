package com.lorvivo.p7ssigner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
