/*
 * Sets MIUI status bar icons dark or light by looking up a window flag and setExtraFlags by name
 * at run time; a null window or any failed lookup returns false.
 */
package com.melveren.user.util;

import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * MIUI状态栏图标深色（dark=true）或浅色，返回是否设置成功
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The flag doubles as the mask, so dark sets those bits and light clears them without
            // touching other extra flags.
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
