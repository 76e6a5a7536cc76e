/*
 * Reads pixel sizes from the context's current display metrics; dpToPx multiplies by density
 * without rounding, so 16 dp at density 2.0 gives 32.0f.
 */
package com.jaldano.avl.util;

import android.content.Context;

public final class DpUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
