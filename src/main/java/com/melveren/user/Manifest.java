/*
 * Holds three custom permission names under the app's package as string constants, in a nested
 * permission class for reference from code.
 */
package com.melveren.user;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.melveren.user.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.melveren.user.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.melveren.user.permission.MIPUSH_RECEIVE";
    }
}
