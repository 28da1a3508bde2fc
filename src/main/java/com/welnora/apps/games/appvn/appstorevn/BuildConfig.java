package com.welnora.apps.games.appvn.appstorevn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
