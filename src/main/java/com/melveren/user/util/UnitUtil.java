/*
 * Rounds dp·density to the nearest pixel, e.g. 10 dp at density 2.75: 27.5 + 0.5 = 28 px.
 */
package com.melveren.user.util;

import android.content.Context;

public class UnitUtil {

    /**
     * dp转px
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
