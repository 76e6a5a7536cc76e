/*
 * Static screen helpers; the public metric fields are never assigned here and read 0 until other
 * code sets them.
 */
package com.jaldano.util;

import android.content.Context;

/**
 * 旧版的屏幕信息: 启动时记下的尺寸, 与 dip 到像素的换算
 */
public final class DensityUtil {
    public static int densityDpi;
    public static int heightDip;
    public static int widthDip;
    public static int screenWidth;
    public static int screenHeight;
    public static int statusBarHeight;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 3 dip at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private DensityUtil() {
    }
}
