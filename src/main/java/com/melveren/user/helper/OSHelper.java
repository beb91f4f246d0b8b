/*
 * Tells which vendor system is running by reading system properties through reflection on
 * android.os.SystemProperties. Three checks count any non-empty value as a match, while isFlyme
 * looks for "flyme" in the build display id, ignoring case.
 */
package com.melveren.user.helper;

import java.lang.reflect.Method;

/**
 * 根据系统属性判断ROM类型
 */
public class OSHelper {

    public static boolean isMIUI() {
        return !getProp("ro.miui.ui.version.name").equals("");
    }

    public static boolean isEMUI() {
        return !getProp("ro.build.version.emui").equals("");
    }

    public static boolean isFlyme() {
        return getProp("ro.build.display.id").toLowerCase().contains("flyme");
    }

    public static boolean isYunOS() {
        return !getProp("ro.yunos.version").equals("");
    }

    private static String getProp(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, name, "");
        } catch (Exception e) {
            return "";
        }
    }
}
