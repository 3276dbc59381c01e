package com.obririo.thxieforandroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
