/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.talderix.android.apps.authenticator2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talderix.android.apps.authenticator2.permission.C2D_MESSAGE";
    }
}
