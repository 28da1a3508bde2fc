/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.welnora.apps.games.appvn.appstorevn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welnora.apps.games.appvn.appstorevn.permission.C2D_MESSAGE";
    }
}
