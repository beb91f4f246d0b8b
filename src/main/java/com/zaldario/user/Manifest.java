/*
 * Holds the app's permission names as string constants in a nested permission class, so code can
 * refer to them by field instead of by literal.
 */
package com.zaldario.user;

/**
 * 自动生成的类文件，定义一些组件时用到的常量
 */
public final class Manifest {
    /**
     * 权限组件的常量定义
     */
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.zaldario.user.permission.MIPUSH_RECEIVE";
        public static final String MESSAGE = "com.zaldario.user.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "com.zaldario.user.permission.C2D_MESSAGE";
    }
}
